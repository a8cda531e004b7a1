// Stand-in for the VTM map library (org.oscim): LabelLayer (obfuscated name), the labels of a vector layer.
package org.oscim.layers.tile.vector.labeling;

public class b extends org.oscim.layers.d {
    private final org.oscim.layers.tile.vector.a tileLayer;

    public b(org.oscim.map.b map, org.oscim.layers.tile.vector.a tileLayer) {
        super(map);
        this.tileLayer = tileLayer;
    }
}
