// Stand-in for the VTM map library (org.oscim): MapFileTileSource (obfuscated name), a mapsforge .map file.
// Opening reads and checks the file header (magic, version, bounds, creation date); tiles are not decoded.
package org.oscim.tiling.source.mapfile;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class e extends org.oscim.tiling.d {
    private static final String MAGIC = "mapsforge binary OSM";

    private String mapFile;
    private String language;
    private org.oscim.core.a bounds;
    private long date;

    /** Sets the .map file; false when it isn't a readable file. */
    public boolean b(String path) {
        File file = new File(path);
        if (!file.isFile() || !file.canRead())
            return false;
        mapFile = path;
        return true;
    }

    /** Sets the preferred language of names. */
    public void c(String language) {
        this.language = language;
    }

    /** Opens the file and reads its header. */
    public org.oscim.tiling.d.a s() {
        if (mapFile == null)
            return new org.oscim.tiling.d.a("no map file set");
        try (DataInputStream in = new DataInputStream(new FileInputStream(mapFile))) {
            byte[] magic = new byte[MAGIC.length()];
            in.readFully(magic);
            if (!MAGIC.equals(new String(magic, "US-ASCII")))
                return new org.oscim.tiling.d.a("invalid magic bytes");
            int headerSize = in.readInt();
            if (headerSize < 70 || headerSize > 1000000)
                return new org.oscim.tiling.d.a("invalid header size: " + headerSize);
            int version = in.readInt();
            if (version < 3 || version > 5)
                return new org.oscim.tiling.d.a("unsupported file version: " + version);
            long fileSize = in.readLong();
            if (fileSize != new File(mapFile).length())
                return new org.oscim.tiling.d.a("invalid file size: " + fileSize);
            date = in.readLong();
            double minLat = in.readInt() / 1E6, minLon = in.readInt() / 1E6;
            double maxLat = in.readInt() / 1E6, maxLon = in.readInt() / 1E6;
            bounds = new org.oscim.core.a(minLat, minLon, maxLat, maxLon);
            return org.oscim.tiling.d.a.SUCCESS;
        } catch (IOException ex) {
            return new org.oscim.tiling.d.a(ex.getMessage());
        }
    }

    /** Closes the file. */
    public void t() {
        bounds = null;
    }

    /** Creation date of the open map file (ms since 1970). */
    public long u() {
        return date;
    }

    /** Bounds of the open map file, or null. */
    public org.oscim.core.a v() {
        return bounds;
    }

    @Override
    public org.oscim.tiling.c createDataSource() {
        return null;
    }
}
