// Stand-in for the VTM map library (org.oscim): AndroidBitmap (obfuscated name), wraps android.graphics.Bitmap.
package org.oscim.android.canvas;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;

public class a implements org.oscim.backend.canvas.a {
    private final Bitmap bitmap;

    public a(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    @Override
    public int b() {
        return bitmap.getWidth();
    }

    @Override
    public int c() {
        return bitmap.getHeight();
    }

    /** PNG encoded pixels. */
    public byte[] e() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }
}
