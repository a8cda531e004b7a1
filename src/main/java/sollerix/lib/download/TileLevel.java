package sollerix.lib.download;

import sollerix.lib.gps.geo.GeoMath;

import java.util.Iterator;
import java.util.LinkedHashSet;

/**
 * The tiles of one zoom level: every tile of a box, plus single tiles marked one by one. nextTile
 * hands them out once each, the box first.
 */
public class TileLevel {
    private final int level;
    private final int maxIndex;
    private int minX;
    private int maxX;
    private int minY;
    private int maxY = -1;
    private int nextX;
    private int nextY;
    private final LinkedHashSet<Long> marked = new LinkedHashSet<>();
    private Iterator<Long> markedCursor;

    public TileLevel(int level) {
        this.level = level;
        this.maxIndex = (1 << level) - 1;
    }

    /**
     * Tile rows grow southward, so the northern edge gives the first row.
     */
    public TileLevel(int level, double minLat, double minLon, double maxLat, double maxLon) {
        this(level);
        this.minX = clamp((int) GeoMath.tileX(level, minLon));
        this.maxX = clamp((int) GeoMath.tileX(level, maxLon));
        this.minY = clamp((int) GeoMath.tileY(level, maxLat));
        this.maxY = clamp((int) GeoMath.tileY(level, minLat));
        this.nextX = this.minX;
        this.nextY = this.minY;
    }

    private int clamp(int index) {
        return Math.max(0, Math.min(maxIndex, index));
    }

    private boolean inBox(int x, int y) {
        return x >= minX && x <= maxX && y >= minY && y <= maxY;
    }

    public int getLevel() {
        return level;
    }

    public int getTileCount() {
        int boxCount = maxY < minY ? 0 : (maxX - minX + 1) * (maxY - minY + 1);
        return boxCount + marked.size();
    }

    /**
     * Tiles outside the world at this zoom, and tiles already in the box, are ignored.
     */
    public void markTile(int x, int y) {
        if (x < 0 || y < 0 || x > maxIndex || y > maxIndex || inBox(x, y)) {
            return;
        }
        marked.add(((long) x << 32) | y);
    }

    /**
     * Returns null once every tile was handed out.
     */
    public Tile nextTile() {
        if (nextY <= maxY) {
            Tile tile = new Tile(nextX, nextY, (byte) level);
            nextX++;
            if (nextX > maxX) {
                nextX = minX;
                nextY++;
            }
            return tile;
        }
        if (markedCursor == null) {
            markedCursor = marked.iterator();
        }
        if (!markedCursor.hasNext()) {
            return null;
        }
        long key = markedCursor.next();
        return new Tile((int) (key >>> 32), (int) key, (byte) level);
    }
}
