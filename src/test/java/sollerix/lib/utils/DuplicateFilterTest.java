/*
 * Runs DuplicateFilter's zip and unzip on temporary files. A backup of several paths restores each
 * file under its bare name, and of two files with the same name only the first file's content
 * comes back. A missing input makes zip return false and leaves a reason naming the path in
 * getLastError, which the next successful zip clears. Entries whose names hold folders, including
 * "..", are written by their last name inside the target folder.
 */
package sollerix.lib.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class DuplicateFilterTest {
    /**
     * Gives each test a fresh directory that JUnit deletes afterwards.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Writes the text as UTF-8, replacing any file already there.
     */
    private static File write(File dir, String name, String text) throws Exception {
        File file = new File(dir, name);
        Files.write(file.toPath(), text.getBytes("UTF-8"));
        return file;
    }

    private static String read(File dir, String name) throws Exception {
        return new String(Files.readAllBytes(new File(dir, name).toPath()), "UTF-8");
    }

    @Test
    public void aBackupUnzipsToEachFileOnceByItsName() throws Exception {
        File data = tmp.newFolder("data");
        File main = write(data, "adventures", "main database");
        File signs = write(data, "signs", "second database");
        File sameName = write(tmp.newFolder("other"), "adventures", "another file");
        String zip = new File(tmp.getRoot(), "backup.zip").getPath();

        DuplicateFilter filter = new DuplicateFilter();
        // The null entry and the second file named "adventures" are passed on purpose; the
        // restored "adventures" must hold the first file's text.
        assertTrue(filter.zip(new String[] {main.getPath(), null, signs.getPath(), sameName.getPath()}, zip));
        File restore = tmp.newFolder("restore");
        // An existing "signs" in the restore folder is expected to be overwritten by the backup's
        // copy.
        write(restore, "signs", "older database");
        filter.unzip(zip, restore.getPath());

        String[] names = restore.list();
        Arrays.sort(names);
        // Only two names come back, so the same-named file produced no third entry.
        assertArrayEquals(new String[] {"adventures", "signs"}, names);
        assertEquals("main database", read(restore, "adventures"));
        assertEquals("second database", read(restore, "signs"));
    }

    @Test
    public void aFileThatCannotBeReadFailsTheZipWithTheReason() throws Exception {
        DuplicateFilter filter = new DuplicateFilter();
        String zip = new File(tmp.getRoot(), "backup.zip").getPath();
        // The path does not exist, so zip returns false and the reason must mention "gone".
        assertFalse(filter.zip(new String[] {new File(tmp.getRoot(), "gone").getPath()}, zip));
        assertTrue(filter.getLastError(), filter.getLastError().contains("gone"));

        assertTrue(filter.zip(new String[] {write(tmp.getRoot(), "here", "x").getPath()}, zip));
        // A later successful zip leaves getLastError empty.
        assertEquals("", filter.getLastError());
    }

    @Test
    public void entriesWithFoldersLandInTheTargetFolderOnly() throws Exception {
        File zip = new File(tmp.getRoot(), "foreign.zip");
        // The archive is built by hand so that entry names can carry folder parts such as "..".
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
        for (String name : new String[] {"../outside", "maps/inner"}) {
            out.putNextEntry(new ZipEntry(name));
            out.write(name.getBytes("UTF-8"));
            out.closeEntry();
        }
        out.close();
        File target = tmp.newFolder("target");
        new DuplicateFilter().unzip(zip.getPath(), target.getPath());

        // Each entry's content is its own name, so this shows which entry landed at which file.
        assertEquals("../outside", read(target, "outside"));
        assertEquals("maps/inner", read(target, "inner"));
        // Nothing is written in the target's parent folder.
        assertFalse(new File(tmp.getRoot(), "outside").exists());
    }
}
