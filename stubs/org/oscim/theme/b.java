// Stand-in for the VTM map library (org.oscim): IRenderTheme (obfuscated name), a loaded render theme. Its rules
// are not applied (nothing is drawn); it keeps the map background colour and the chosen style.
package org.oscim.theme;

public class b {
    private final int mapBackground;
    private String style;

    b(int mapBackground) {
        this.mapBackground = mapBackground;
    }

    /** Chooses the theme's style by its id. */
    public void a(String styleId) {
        style = styleId;
    }

    public String getStyle() {
        return style;
    }

    public int getMapBackground() {
        return mapBackground;
    }
}
