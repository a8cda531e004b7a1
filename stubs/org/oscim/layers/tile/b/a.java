// Stand-in for the VTM map library (org.oscim): BuildingLayer (obfuscated name), extrudes buildings of a vector layer.
package org.oscim.layers.tile.b;

public class a extends org.oscim.layers.d {
    private final org.oscim.layers.tile.vector.a tileLayer;

    public a(org.oscim.map.b map, org.oscim.layers.tile.vector.a tileLayer) {
        super(map);
        this.tileLayer = tileLayer;
    }
}
