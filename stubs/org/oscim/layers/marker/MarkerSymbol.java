// Stand-in for the VTM map library (org.oscim): MarkerSymbol, a bitmap with its hotspot.
package org.oscim.layers.marker;

public class MarkerSymbol {
    public enum HotspotPlace {
        NONE, CENTER, BOTTOM_CENTER, TOP_CENTER, RIGHT_CENTER, LEFT_CENTER,
        UPPER_RIGHT_CORNER, LOWER_RIGHT_CORNER, UPPER_LEFT_CORNER, LOWER_LEFT_CORNER
    }

    private final org.oscim.backend.canvas.a bitmap;
    /** Hotspot inside the bitmap, 0..1 from the left and from the top. */
    private final float offsetX;
    private final float offsetY;

    public MarkerSymbol(org.oscim.backend.canvas.a bitmap, HotspotPlace hotspot) {
        this.bitmap = bitmap;
        switch (hotspot == null ? HotspotPlace.CENTER : hotspot) {
            case BOTTOM_CENTER: offsetX = 0.5f; offsetY = 1; break;
            case TOP_CENTER: offsetX = 0.5f; offsetY = 0; break;
            case RIGHT_CENTER: offsetX = 1; offsetY = 0.5f; break;
            case LEFT_CENTER: offsetX = 0; offsetY = 0.5f; break;
            case UPPER_RIGHT_CORNER: offsetX = 1; offsetY = 0; break;
            case LOWER_RIGHT_CORNER: offsetX = 1; offsetY = 1; break;
            case UPPER_LEFT_CORNER: offsetX = 0; offsetY = 0; break;
            case LOWER_LEFT_CORNER: offsetX = 0; offsetY = 1; break;
            default: offsetX = 0.5f; offsetY = 0.5f;
        }
    }

    public org.oscim.backend.canvas.a getBitmap() {
        return bitmap;
    }

    /**
     * True when a touch lies on the symbol's bitmap; dx, dy are the marker's screen point minus the touch point
     * (y down).
     */
    public boolean a(float dx, float dy) {
        int w = bitmap.b();
        int h = bitmap.c();
        return dx >= -(1 - offsetX) * w && dx <= offsetX * w && dy >= -(1 - offsetY) * h && dy <= offsetY * h;
    }
}
