/*
 * Wraps a Waypoint as a marker item, giving the superclass its name, comment and position and
 * keeping the waypoint for getSummary.
 */
package sollerix.lib.maps.layers;

import sollerix.lib.tracking.Waypoint;

public class TrackMarkerItem extends org.oscim.layers.marker.c {

    private Waypoint summary;

    public TrackMarkerItem(Waypoint wpt){
        super(wpt.getName(), wpt.getComment(), wpt.toLatLong());
        summary = wpt;
    }

    @Override
    public org.oscim.core.c a(){
        return summary.toLatLong();
    }

    public Waypoint getSummary(){
        return summary;
    }
}
