// Stand-in for the VTM map library (org.oscim): a map tile address.
package org.oscim.core;

public class Tile {
    public static final int SIZE = 256;

    public final int tileX;
    public final int tileY;
    public final byte zoomLevel;

    public Tile(int tileX, int tileY, byte zoomLevel) {
        this.tileX = tileX;
        this.tileY = tileY;
        this.zoomLevel = zoomLevel;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Tile))
            return false;
        Tile t = (Tile) o;
        return t.tileX == tileX && t.tileY == tileY && t.zoomLevel == zoomLevel;
    }

    @Override
    public int hashCode() {
        return (tileX * 31 + tileY) * 31 + zoomLevel;
    }

    @Override
    public String toString() {
        return zoomLevel + "/" + tileX + "/" + tileY;
    }
}
