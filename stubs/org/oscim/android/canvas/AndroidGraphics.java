// Stand-in for the VTM map library (org.oscim): turns Android drawables into map bitmaps.
package org.oscim.android.canvas;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

public final class AndroidGraphics {
    private AndroidGraphics() {
    }

    public static org.oscim.backend.canvas.a drawableToBitmap(Drawable drawable) {
        if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null)
            return new a(((BitmapDrawable) drawable).getBitmap());
        // Sizes below 1, such as the -1 reported for no intrinsic size, become 1, because
        // Bitmap.createBitmap throws on them.
        int w = Math.max(1, drawable.getIntrinsicWidth());
        int h = Math.max(1, drawable.getIntrinsicHeight());
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, w, h);
        drawable.draw(canvas);
        return new a(bitmap);
    }

    public static org.oscim.backend.canvas.a drawableToBitmap(Resources res, int resId) {
        return drawableToBitmap(res.getDrawable(resId));
    }
}
