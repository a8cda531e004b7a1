// Stand-in for the VTM map library (org.oscim): ThemeFile (obfuscated name), a render theme's XML file.
package org.oscim.theme;

import java.io.InputStream;

public interface f {
    /** Menu callback for the theme's style menu, or null. */
    i c();

    /** Prefix of paths the theme names. */
    String d();

    /** The theme's XML. */
    InputStream e();
}
