// Stand-in for the VTM map library (org.oscim): IRenderTheme (obfuscated name), a loaded render theme. Its rules
// are not applied (nothing is drawn); it keeps the map background colour.
package org.oscim.theme;

public class b {
    private final int mapBackground;

    b(int mapBackground) {
        this.mapBackground = mapBackground;
    }

    /** Scales the theme's text size; no text is drawn here, so nothing keeps it. */
    public void a(float scale) {
    }

    public int getMapBackground() {
        return mapBackground;
    }
}
