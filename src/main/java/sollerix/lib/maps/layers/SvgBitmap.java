/*
 * Loads SVG icons from paths ending in .svg and turns them into bitmaps, drawables and marker
 * symbols sized for each view type. Each loader goes through loadSvgBitmap, which returns null
 * when no stream opens or decoding throws. Every wrapper passes that null on instead of building
 * an object. Adventure icons are picked by category and variant, with fixed fallbacks when no
 * adventure is given.
 */
package sollerix.lib.maps.layers;

import sollerix.lib.maps.data.adventures.Adventure;

import android.graphics.Bitmap;

import java.io.InputStream;

import org.oscim.android.a_2;
import org.oscim.android.canvas.a;
import org.oscim.layers.marker.MarkerSymbol;

public class SvgBitmap {

    private static PoiType defaultPoiType = PoiType.Osm;
    public enum PoiType {
        Sollerix,
        Osm
    }

    public enum ViewType {
        Big,
        Medium,
        Small,
        Map,
        RoundMap,
        Emulation,
        SiteButton
    }

    public static float getViewSize(ViewType viewType) {
        // Map and Medium both match the default of 30. Every enum value has a branch, so the final
        // 20 applies only to a null viewType.
        float viewSize = 30f;
        if (viewType == ViewType.Small)
            viewSize = 25f;
        else if (viewType == ViewType.Emulation)
            viewSize = 40f;
        else if (viewType == ViewType.Map)
            viewSize = 30f;
        else if (viewType == ViewType.RoundMap)
            viewSize = 35f;
        else if (viewType == ViewType.Big)
            viewSize = 60f;
        else if (viewType == ViewType.Medium)
            viewSize = 30f;
        else if (viewType == ViewType.SiteButton)
            viewSize = 350f;
        else
            viewSize = 20f;
        return viewSize;
    }

    public static Bitmap loadIconBitmap(int category, int variant, ViewType viewType) {
        String prefix = "map_";
        if (viewType == ViewType.Big)
            prefix = "view_";
        // For example, category 5 and variant 2 on Small give adventures/map_5_2. Only Big uses
        // the view_ prefix.
        String filePath = "adventures/" + prefix + category + "_" + variant;
        return loadSvgBitmapForView(filePath, viewType);
    }

    public static MarkerSymbol createMarkerSymbol(Adventure adventure, ViewType viewType) {
        Bitmap bitmap = getAdventureBitmap(adventure, viewType);
        if (bitmap == null)
            return null;

        MarkerSymbol.HotspotPlace place = MarkerSymbol.HotspotPlace.CENTER;
        // Emulation icons are anchored at their bottom centre, and all other view types at their
        // centre.
        if (viewType == ViewType.Emulation)
            place = MarkerSymbol.HotspotPlace.BOTTOM_CENTER;
        a bmpDrawable = new a(bitmap);
        return new MarkerSymbol(bmpDrawable, place);
    }

    public static a loadScaledBitmap(String filePath, float viewSize) {
        Bitmap bitmap = loadSvgBitmap(filePath, viewSize);
        if (bitmap == null)
            return null;

        return new a(bitmap);
    }

    public static a loadBitmapDrawable(String fileName, ViewType viewType) {
        Bitmap bitmap = loadSvgBitmapForView(fileName, viewType);
        if (bitmap == null)
            return null;

        return new a(bitmap);
    }

    public static Bitmap getAdventureBitmap(Adventure adventure, ViewType viewType) {
        // Without an adventure the icon is category 11, variant 1, or variant 0 for Emulation.
        // Emulation keeps variant 0 even when an adventure is given.
        int category = 11;
        int variant = 1;
        if (viewType == ViewType.Emulation)
            variant = 0;

        if (adventure != null) {
            category = adventure.getCategory().getId();
            if (viewType != ViewType.Emulation)
                variant = adventure.getVariant();
        }

        return SvgBitmap.loadIconBitmap(category, variant, viewType);
    }
    public static Bitmap loadSvgBitmap(String filePath, float viewSize) {
        Bitmap bitmap = null;
        InputStream is = a_2.b(filePath + ".svg");

        if (is == null) {
            bitmap = null;
        }
        else {
            float scale = org.oscim.backend.b.b_3 / 160f;
            // The size argument is the view size squared; for example, 30 gives 900.
            float size = viewSize * viewSize;

            try {
                // Any decoding exception is dropped and leaves bitmap null, and the finally block
                // closes the stream either way.
                bitmap = org.oscim.android.canvas.d.a(is, scale, size, 0, 0, 100);
            } catch (Exception e) {
            } finally {
                try {
                    is.close();
                } catch (Exception e) {
                }
            }
        }
        return bitmap;
    }

    public static Bitmap loadSvgBitmapForView(String filePath, ViewType viewType) {
        float viewSize = getViewSize(viewType);
        return loadSvgBitmap(filePath, viewSize);
    }
}
