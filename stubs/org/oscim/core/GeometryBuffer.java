// Stand-in for the VTM map library (org.oscim): geometry of a map element.
package org.oscim.core;

public class GeometryBuffer {
    public enum GeometryType {
        NONE, POINT, LINE, POLY, TRIS
    }

    public GeometryType e = GeometryType.NONE;
}
