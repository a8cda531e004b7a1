package sollerix.lib.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Packs files into a zip archive and unpacks one (backups, KMZ and DBZ exports). Entries carry the
 * bare file name, and a name that is already in the archive is left out.
 */
public class DuplicateFilter {
    private String lastError = "";

    public String getLastError() {
        return lastError;
    }

    /**
     * Null paths are skipped. False, with the reason in getLastError, if a file cannot be read or
     * the archive cannot be written.
     */
    public boolean zip(String[] paths, String zipPath) {
        lastError = "";
        ZipOutputStream zos = null;
        try {
            zos = new ZipOutputStream(new FileOutputStream(zipPath));
            HashSet<String> names = new HashSet<>();
            byte[] buffer = new byte[8192];
            for (String path : paths) {
                if (path == null) {
                    continue;
                }
                File file = new File(path);
                if (!names.add(file.getName())) {
                    continue;
                }
                zos.putNextEntry(new ZipEntry(file.getName()));
                InputStream is = new FileInputStream(file);
                try {
                    int count;
                    while ((count = is.read(buffer)) != -1) {
                        zos.write(buffer, 0, count);
                    }
                } finally {
                    is.close();
                }
                zos.closeEntry();
            }
            zos.close();
            return true;
        } catch (Exception e) {
            lastError = String.valueOf(e.getMessage());
            try {
                if (zos != null) {
                    zos.close();
                }
            } catch (Exception ex) {
            }
            return false;
        }
    }

    /**
     * Every entry is written by its bare name into destDir, replacing a file of that name.
     */
    public void unzip(String zipPath, String destDir) throws Exception {
        File dir = new File(destDir);
        dir.mkdirs();
        ZipInputStream zis = new ZipInputStream(new FileInputStream(zipPath));
        try {
            byte[] buffer = new byte[8192];
            ZipEntry entry;
            while ((entry = zis.getNextEntry()) != null) {
                if (entry.isDirectory()) {
                    continue;
                }
                File target = new File(dir, new File(entry.getName()).getName());
                OutputStream os = new FileOutputStream(target);
                try {
                    int count;
                    while ((count = zis.read(buffer)) != -1) {
                        os.write(buffer, 0, count);
                    }
                } finally {
                    os.close();
                }
            }
        } finally {
            zis.close();
        }
    }
}
