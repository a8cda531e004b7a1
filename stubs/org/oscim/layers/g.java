// Stand-in for the VTM map library (org.oscim): TileGridLayer (obfuscated name), a grid over the tiles.
package org.oscim.layers;

public class g extends d {
    private final int color;
    private final float width;
    private final int repeat;

    public g(org.oscim.map.b map, int color, float width, int repeat) {
        super(map);
        this.color = color;
        this.width = width;
        this.repeat = repeat;
    }
}
