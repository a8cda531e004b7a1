/*
 * Adventure service for this app, with no additions to the shared base service.
 */
package sollerix.adventures.peloponnese_region;

import sollerix.lib.maps.data.adventures.tasks.AdventureService;

public class AdventureServicePeloponneseRegion extends AdventureService {

}
