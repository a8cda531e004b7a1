/*
 * Tile cache kept in an SQLite table keyed by zoom, x and y, with the image stored as a blob.
 * a(tile) hands out a writer wrapping a pooled byte buffer. When the writer's a(success) runs, the
 * bytes are stored only on success and the buffer goes back to the pool either way. b(tile) reads
 * one tile's blob into an in-memory stream. If the file is missing or fails to open, both a and b
 * return null.
 */
package sollerix.lib.maps.providers;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import org.oscim.core.Tile;

public class TileDatabase implements org.oscim.tiling.a {
    private final String tableName = "tiles";
    private final String columnName = "image";
    /**
     * Reused by every query. b is synchronized, so two calls cannot overwrite each other's
     * arguments.
     */
    private final String[] queryArgs = new String[3];
    private SQLiteDatabase database;
    /**
     * Stays null when the database did not open, and a() treats that as the sign to return null.
     */
    private ArrayList<ByteArrayOutputStream> outputPool;

    public TileDatabase(File dbFile) {
        if(dbFile.exists()) {
            try {
                // Opens only a file that already exists. An exception is swallowed and leaves
                // database null.
                this.database = SQLiteDatabase.openDatabase(dbFile.getAbsolutePath(), null, SQLiteDatabase.OPEN_READWRITE);
            } catch(Exception e) {

            }
            if(this.database != null) {
                outputPool = new ArrayList<ByteArrayOutputStream>();
            }
        }
    }

    /**
     * Opens the store at dbFile, first creating the file and its table when they are missing.
     */
    public static TileDatabase create(File dbFile) {
        // Failures here are printed and ignored, and the constructor then opens the file only if
        // it exists.
        try {
            File dir = dbFile.getParentFile();
            if (dir != null && !dir.exists()) {
                dir.mkdirs();
            }
            SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(dbFile, null);
            // The composite primary key lets INSERT OR REPLACE in writeTile overwrite the row for
            // the same z, x and y.
            db.execSQL("CREATE TABLE IF NOT EXISTS tiles (z INTEGER, x INTEGER, y INTEGER, image BLOB, PRIMARY KEY (z, x, y))");
            // Closed here so the constructor opens its own read-write handle.
            db.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return new TileDatabase(dbFile);
    }

    /**
     * Null when there is no database to write to.
     */
    @Override
    public org.oscim.tiling.a.b a(Tile tile) {
        if (outputPool == null) {
            return null;
        }
        ByteArrayOutputStream stream;
        // Locks on the pool itself, the same lock writeTile takes when returning buffers. An empty
        // pool gives a new 1 KB buffer; otherwise the last pooled one is reused.
        synchronized (outputPool) {
            if (outputPool.size() == 0)
                stream = new ByteArrayOutputStream(1024);
            else
                stream = outputPool.remove(outputPool.size() - 1);
        }
        return new TileWriter(tile, stream);
    }

    public void setMaxAge(long maxAge) {

    }

    /**
     * Stores the buffer as the tile's image when the tile was completed, and returns the buffer to
     * the pool either way.
     */
    public void writeTile(Tile tile, ByteArrayOutputStream buffer, boolean fromDownload) {
        if (fromDownload) {
            // Locks this object, the same lock the synchronized b holds, so writes and reads do
            // not overlap.
            synchronized (this) {
                this.database.execSQL("INSERT OR REPLACE INTO tiles (z, x, y, image) VALUES (?, ?, ?, ?)",
                        new Object[] { (int) tile.zoomLevel, tile.tileX, tile.tileY, buffer.toByteArray() });
            }
        }
        // reset empties the buffer but keeps its capacity before it is pooled.
        buffer.reset();
        synchronized (outputPool) {
            outputPool.add(buffer);
        }
    }

    @Override
    public synchronized org.oscim.tiling.a.a_2 b(Tile tile) {
        if (this.database == null) {
            return null;
        }
        this.queryArgs[0] = String.valueOf(tile.zoomLevel);
        this.queryArgs[1] = String.valueOf(tile.tileX);
        this.queryArgs[2] = String.valueOf(tile.tileY);

        // Only the first matching row is read. When no row matches, null is returned.
        Cursor cursor = this.database.rawQuery("SELECT image FROM tiles WHERE z=? AND x=? AND y=?", this.queryArgs);
        TileReader reader = null;
        if(!cursor.moveToFirst()) {
            cursor.close();
        } else {
            // The blob is copied into memory before the cursor is closed, so the stream stays
            // usable afterwards.
            ByteArrayInputStream bais = new ByteArrayInputStream(cursor.getBlob(0));
            cursor.close();
            reader = new TileReader(tile, bais);
        }
        return reader;
    }

    /**
     * Callers write the tile through a() and then call a(success), which stores and pools the
     * buffer.
     */
    class TileWriter implements org.oscim.tiling.a.b {
        final Tile tile;
        final ByteArrayOutputStream buffer;

        TileWriter(final Tile tile, final ByteArrayOutputStream buffer) {
            this.tile = tile;
            this.buffer = buffer;
        }

        @Override
        public OutputStream a() {
            return this.buffer;
        }

        @Override
        public void a(boolean success) {
            TileDatabase.this.writeTile(this.tile, this.buffer, success);
        }
    }

    class TileReader implements org.oscim.tiling.a.a_2 {
        final Tile tile;
        final InputStream stream;

        public TileReader(Tile tile, InputStream stream) {
            this.tile = tile;
            this.stream = stream;
        }

        @Override
        public InputStream a() {
            return this.stream;
        }
    }

    @Override
    protected void finalize() throws Throwable {
        // Closes the database when the object is finalized, if it is still open.
        if (this.database != null && this.database.isOpen()) {
            this.database.close();
        }
        super.finalize();
    }
}
