/*
 * Exports the selected works as a databook in three forms and checks each one. The test stores an
 * unselected work and a selected current work, a sign with a photo, and one closed track for each
 * work. The export helper then writes each form into one temporary folder. The plain text must
 * hold only the selected work, its track and its photo name. The archive must list the photo and
 * then the databook. Once the scrambled form is unmasked with its key, it must match the plain
 * text.
 */
package sollerix.lib.exchange.tml;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import sollerix.lib.AppBase;
import sollerix.lib.Shared;
import sollerix.lib.database.DatabaseManager;
import sollerix.lib.signs.ProjectsTest;
import sollerix.lib.signs.Sign;
import sollerix.lib.signs.Work;
import sollerix.lib.signs.WorkList;
import sollerix.lib.tracking.TrackPoint;

/**
 * The databook of the selected works in its three forms: plain (DBK), zipped with its photos (DBZ)
 * and scrambled (DBX).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ProjectsTest.SignsApp.class)
public class TmlExporterTest {

    /**
     * Loads every selected work before handing the list to the exporter, then returns the written
     * file's bytes. The exporter must report success or the test fails here.
     */
    static byte[] export(Shared.ExchangeFile format, File dir) throws Exception {
        WorkList works = WorkList.loadSelected();
        for (Work work : works) {
            work.load();
        }
        // The archive step below opens ridge.dbz in the same folder, so it expects the DBZ form to
        // give ridge.dbz as the safe name.
        File file = new File(dir, format.toSafeFileName("ridge"));
        assertTrue(new TmlExporter(format).exportDatabook(file, works));
        return Files.readAllBytes(file.toPath());
    }

    @Test
    public void databookHoldsOnlyTheSelectedWorksInEachForm() throws Exception {
        // Reading the config first sets up the app, so the works, sign and tracks below have a
        // database to land in.
        AppBase.getConfig();
        Work other = new Work("Other", "");
        other.persist();
        Work work = new Work("Ridge", "spring");
        work.setSelected(true);
        work.persist();
        Work.setCurrent(work);
        File photo = File.createTempFile("fork", ".jpg");
        Files.write(photo.toPath(), new byte[]{1, 2, 3});
        Sign sign = new Sign(Sign.Type.Simple, 0, new TrackPoint(37.07, 22.43));
        sign.setNameNat("Fork");
        sign.setPhoto(photo.getAbsolutePath());
        sign.save();
        SQLiteDatabase main = DatabaseManager.getMainWritable();
        // Tracks go in by hand with each work's id as project_id: one for the selected work and
        // one for the other, so the filter can be seen at work.
        main.execSQL("insert into tracks (name, closed, project_id) values ('ridge walk', 1, ?)", new Object[]{work.getId()});
        main.execSQL("insert into tracks (name, closed, project_id) values ('other walk', 1, ?)", new Object[]{other.getId()});
        main.close();

        File dir = Files.createTempDirectory("tml").toFile();
        String dbk = new String(export(Shared.ExchangeFile.DBK, dir), "UTF-8");
        String photoName = new File(sign.getPhoto()).getName();
        assertTrue(dbk, dbk.matches("(?s).*<PROJECT>\\s*<ID>" + work.getId() + "</ID>\\s*<NAME>Ridge</NAME>.*<POLYLINE>\\s*<NAME>ridge walk</NAME>.*<PHOTO>"
                + photoName + "</PHOTO>.*"));
        // Neither the unselected work's name nor its track may leak into the databook.
        assertFalse(dbk, dbk.contains("Other") || dbk.contains("other walk"));

        // DBZ: the databook and the photos in one archive
        export(Shared.ExchangeFile.DBZ, dir);
        ZipInputStream zip = new ZipInputStream(new FileInputStream(new File(dir, "ridge.dbz")));
        ArrayList<String> entries = new ArrayList<String>();
        for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
            entries.add(entry.getName());
        }
        zip.close();
        // Order matters: the photo entry must come before the databook entry.
        assertEquals(Arrays.asList(photoName, "ridge.dbk"), entries);

        // DBX: "DBX", version 1, a four byte key, then the databook xor the key
        byte[] dbx = export(Shared.ExchangeFile.DBX, dir);
        assertArrayEquals(new byte[]{'D', 'B', 'X', 1}, Arrays.copyOf(dbx, 4));
        // The first four bytes are the header and the next four the key, so the payload is eight
        // bytes shorter than the file.
        byte[] plain = new byte[dbx.length - 8];
        for (int i = 0; i < plain.length; i++) {
            // The key repeats every four bytes; for example, payload byte 5 is xored with key byte
            // 5 % 4 = 1, which is dbx[5].
            plain[i] = (byte) (dbx[8 + i] ^ dbx[4 + i % 4]);
        }
        // Both texts drop their lowercase name elements before the comparison, so the two
        // databooks need only match outside those.
        assertEquals(dbk.replaceAll("<name>[^<]*</name>", ""), new String(plain, "UTF-8").replaceAll("<name>[^<]*</name>", ""));
    }
}
