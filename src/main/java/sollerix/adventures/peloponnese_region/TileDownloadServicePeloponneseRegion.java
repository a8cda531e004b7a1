/*
 * Tile download service for this app, with no additions to the shared base service.
 */
package sollerix.adventures.peloponnese_region;

import sollerix.lib.download.TileDownloadService;

public class TileDownloadServicePeloponneseRegion extends TileDownloadService {
}
