// Stand-in for the VTM map library (org.oscim): AndroidAssets (obfuscated name), the asset reader on Android.
package org.oscim.android;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.IOException;
import java.io.InputStream;

public class a_2 extends org.oscim.backend.a {
    private final AssetManager assets;

    private a_2(Context context) {
        assets = context.getApplicationContext() != null
                ? context.getApplicationContext().getAssets() : context.getAssets();
    }

    /** Sets up asset reading and the display density. */
    public static void a(Context context) {
        g = new a_2(context);
        org.oscim.backend.b.b_3 = context.getResources().getDisplayMetrics().densityDpi;
    }

    @Override
    protected InputStream openStream(String path) throws IOException {
        return assets.open(path);
    }
}
