// Stand-in for the VTM map library (org.oscim): AssetAdapter (obfuscated name), opens files of the app's assets.
package org.oscim.backend;

import java.io.IOException;
import java.io.InputStream;

public abstract class a {
    protected static a g;

    protected abstract InputStream openStream(String path) throws IOException;

    /** Opens the asset at the path, or returns null when it can't be read. */
    public static InputStream b(String path) {
        if (g == null)
            return null;
        try {
            return g.openStream(path);
        } catch (IOException e) {
            return null;
        }
    }
}
