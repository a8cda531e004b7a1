// Stand-in for the VTM map library (org.oscim): IRenderTheme (obfuscated name), a loaded render theme. Its rules
// are not applied (nothing is drawn); it keeps the map background colour and the text scale.
package org.oscim.theme;

public class b {
    private final int mapBackground;
    private float textScale = 1f;

    b(int mapBackground) {
        this.mapBackground = mapBackground;
    }

    /** Scales the theme's text size. */
    public void a(float scale) {
        textScale = scale;
    }

    public int getMapBackground() {
        return mapBackground;
    }
}
