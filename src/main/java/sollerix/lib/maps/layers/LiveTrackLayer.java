/*
 * Draws a track that grows one point at a time, rebuilding the whole drawing on every change. The
 * previous polylines are first handed back through super.b. A Track is then built from all points
 * in lineColor, turned into polylines by TrackPolylines and each is handed to super.a, with
 * super.e called after each batch. While suspended, points keep accumulating but nothing is
 * redrawn until drawing resumes.
 */
package sollerix.lib.maps.layers;

import sollerix.lib.AppBase;
import sollerix.lib.tracking.Track;
import sollerix.lib.tracking.TrackPoint;
import sollerix.lib.tracking.TrackPointList;

import android.graphics.Color;

public class LiveTrackLayer extends org.oscim.layers.a.c {

    private boolean suspended;
    /**
     * Holds what the last rebuild handed to super.a, or null when nothing is drawn, so
     * clearOverlay knows exactly what to hand back.
     */
    private org.oscim.layers.a.a.c[] renderedPolylines;
    private TrackPointList points;
    private int lineColor = Color.parseColor("#005CE6"); // default color is blue

    public LiveTrackLayer(org.oscim.map.b map) {
        super(map);
        points = new TrackPointList();
    }

    private void clearOverlay(){
        if (renderedPolylines != null){
            for (org.oscim.layers.a.a.c pl : renderedPolylines)
                super.b(pl);
            super.e();
            renderedPolylines = null;
        }
    }

    private void rebuild(){
        if (suspended)
            return;

        clearOverlay();

        // One point cannot form a line, so with fewer than two points the overlay stays empty.
        if (points.size() >= 2){
            Track t = new Track(points, lineColor);
            TrackPolylines pl = new TrackPolylines(t);
            if (pl.getReady()) {
                renderedPolylines = pl.getPolylines();
                for (org.oscim.layers.a.a.c p : renderedPolylines)
                    super.a(p);
                super.e();
            }
        }
    }

    /**
     * Set the track drawing color.
     */
    public void setLineColor(int value){
        lineColor = value;
        rebuild();
    }

    /**
     * Add a point to the polyline.
     */
    public void addPoint(TrackPoint position){
        if (position != null && position.isValid()){
            try {
                // add the point to the list
                synchronized (points){
                    points.add(position);
                }
                if (!suspended)
                    rebuild();
            } catch (Exception e) {
                // Failures while adding or rebuilding are logged and swallowed, so they never
                // reach the caller.
                AppBase.getInstance().getLogger().logException(e, LiveTrackLayer.class);
            }
        }
    }

    /**
     * Removes the drawn polyline and clears all points.
     */
    public void clear(){
        // Runs even while suspended, so the drawing disappears at once.
        clearOverlay();
        if (!points.isEmpty()){
            synchronized (points){
                points.clear();
            }
        }
    }

    /**
     * Suspends or resumes drawing of the polyline.
     */
    public void setSuspended(boolean suspended){
        this.suspended = suspended;
        rebuild();
    }
}
