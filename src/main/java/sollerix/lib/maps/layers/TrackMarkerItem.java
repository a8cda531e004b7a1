package sollerix.lib.maps.layers;

import sollerix.lib.tracking.Waypoint;

import org.oscim.core.GeoPoint;
import org.oscim.layers.marker.MarkerItem;

public class TrackMarkerItem extends MarkerItem {

    private Waypoint summary;

    public TrackMarkerItem(Waypoint wpt){
        super(wpt.getName(), wpt.getComment(), wpt.toLatLong());
        summary = wpt;
    }

    @Override
    public GeoPoint a(){
        return summary.toLatLong();
    }

    public Waypoint getSummary(){
        return summary;
    }
}
