// Stand-in for the VTM map library (org.oscim): MapElement (obfuscated name), a tile's geometry with tags.
package org.oscim.core;

public class d extends GeometryBuffer {
}
