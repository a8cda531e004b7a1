// Stand-in for the VTM map library (org.oscim): ITileDataSource (obfuscated name), where a tile source's data
// comes from. The stand-in loads no tiles, so it calls nothing on it.
package org.oscim.tiling;

public interface c {
}
