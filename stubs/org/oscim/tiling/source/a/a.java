// Stand-in for the VTM map library (org.oscim): a tile source whose data comes from a provider set with a().
package org.oscim.tiling.source.a;

public class a extends org.oscim.tiling.d {
    private org.oscim.tiling.c provider;

    /** Sets the provider of the tile data. */
    public void a(org.oscim.tiling.c provider) {
        this.provider = provider;
    }

    @Override
    public org.oscim.tiling.c createDataSource() {
        return provider;
    }
}
