/*
 * Converts a Track into polylines to hand to a map layer. Hidden tracks and those with fewer than
 * two points produce nothing. Otherwise, solid tracks become one polyline in the track's color,
 * from points smoothed with the generalization preference. Banded styles smooth with a fixed 3.0
 * and split the points into runs colored by bandIndex and colorForBand. Callers check getReady
 * before getPolylines, which stays null when nothing was built.
 */
package sollerix.lib.maps.layers;

import sollerix.lib.Shared;
import sollerix.lib.gps.filter.GpsSmoother;
import sollerix.lib.settings.Preferences;
import sollerix.lib.tracking.Track;
import sollerix.lib.tracking.TrackPoint;
import sollerix.lib.tracking.TrackPointList;
import sollerix.lib.tracking.Tracker;

import java.util.ArrayList;

import org.oscim.backend.canvas.Paint;
import org.oscim.layers.a.a.c;
import org.oscim.layers.a.a.f;

public class TrackPolylines {

    private c[] polylines;
    private boolean ready;

    public TrackPolylines(Track track){
        if (track.isVisible() && track.getPoints().size() >= 2) {
            // Called before the min and max getters below are read.
            track.computeStats(Tracker.trackTolerance);

            int basePenWidth = track.getWidth();
            f.a baseStyler = createPaint(basePenWidth);
            if (track.getColorStyle() == Shared.TrackColor.Solid){
                // Solid color
                ArrayList<org.oscim.core.c> geoPoints = GpsSmoother.smooth(Preferences.getInstance().getViewTrackGeneralization(), track.getPoints()).toGeoPoints();
                baseStyler.a(track.getColor());
                c pl = new c(geoPoints);
                pl.a(baseStyler.a());
                polylines = new c[]{pl};
            }
            else {
                // band color
                int bandIndex;
                f.a pathStyler = baseStyler;
                int penWidth = basePenWidth;
                // Placeholder only; the first segment overwrites it before any comparison.
                int currentBand = -10;
                ArrayList<org.oscim.core.c> line = new ArrayList<org.oscim.core.c>();
                TrackPoint p1, p2;

                int cs = track.getColorStyle().getValue();
                ArrayList<c> pl = new ArrayList<c>();

                // A style value outside 1 to 5 leaves min and max at 0, so bucket is 0, every
                // segment gets -1 and the whole track is drawn as band 0.
                double min = 0, max = 0;
                switch (cs){
                    case 1: // speed
                        min = track.getMinSpeed();
                        max = track.getMaxSpeed();
                        break;
                    case 2: // grade
                        min = track.getMinGrade();
                        max = track.getMaxGrade();
                        break;
                    case 3: // altitude
                        min = track.getMinAltitude();
                        max = track.getMaxAltitude();
                        break;
                    case 4: // altitude change
                        min = track.getMinVerticalSpeed();
                        max = track.getMaxVerticalSpeed();
                        break;
                    case 5: // Accuracy
                        min = track.getMinAccuracy();
                        max = track.getMaxAccuracy();
                        break;
                }

                TrackPointList s = GpsSmoother.smooth(3.0f, track.getPoints());

                p1 = s.get(0);
                p2 = s.get(1);
                line.add(p1.toGeoPoint());
                line.add(p2.toGeoPoint());
                bandIndex = bandIndex(cs, p1, p2, min, max);
                // A first segment with no band (-1) starts in band 0.
                currentBand = (bandIndex == -1) ? 0 : bandIndex;

                for (int i = 2; i < s.size(); i++){
                    p1 = s.get(i - 1);
                    TrackPoint p3 = s.get(i);

                    // p2 is the last point at which a band was decided; points closer than 15 to
                    // it are appended without reclassifying, so closely spaced points never start
                    // a new piece.
                    if (p2.distanceTo(p3) < 15f)
                        line.add(p3.toGeoPoint());
                    else {
                        bandIndex = bandIndex(cs, p1, p3, min, max);

                        // A new piece starts only when the band changes, and -1 never splits. The
                        // finished piece gets the current band's color, and the new one begins at
                        // p1, the last point of the finished piece, so the pieces join without a
                        // gap, with a fresh styler from createPaint.
                        if (line.size() >= 2 && bandIndex != currentBand && bandIndex != -1){
                            // start a new polyline
                            pathStyler.a(colorForBand(currentBand));
                            c pline = new c(line);
                            pline.a(pathStyler.a());
                            pl.add(pline);

                            line = new ArrayList<org.oscim.core.c>();
                            line.add(p1.toGeoPoint());
                            line.add(p3.toGeoPoint());
                            pathStyler = createPaint(penWidth);
                            currentBand = bandIndex;
                        }
                        else
                            line.add(p3.toGeoPoint());

                        p2 = p3;
                    }
                }
                // finish path
                if (line.size() > 1){
                    pathStyler.a(colorForBand(currentBand));
                    c pline = new c(line);
                    pline.a(pathStyler.a());
                    pl.add(pline);
                }
                // convert polyline list to an array
                polylines = new c[pl.size()];
                for (int i = 0; i < pl.size(); i++)
                    polylines[i] = pl.get(i);
            }

            // False when nothing was built, including the hidden or too-short case where polylines
            // stays null.
            ready = !(polylines == null || polylines.length <= 0);
        }

    }

    public boolean getReady(){
        return ready;
    }

    public c[] getPolylines(){
        return polylines;
    }

    /**
     * Bands 1 to 4 each have their own color; band 0 and any other value, -1 included, share the
     * default.
     */
    private int colorForBand(int bandIndex){
        switch (bandIndex){
            case 1:
                return 0xff00923f;
            case 2:
                return 0xffe77817;
            case 3:
                return 0xffdd137b;
            case 4:
                return 0xffda251d;
            default:
                return 0xff84c225;
        }
    }

    /**
     * Returns the band index for a point that belongs to a colored track.
     *
     * @param bandType  The type of coloring to use on the track.
     * @param p1        The first point.
     * @param p2        The second point.
     * @param min       The minimum value used when calculating bands.
     * @param max       The maximum value used when calculating bands.
     * @return          An index in the range 0-4 for a point or -1 if the band index cannot be determind.
     */
    private int bandIndex(int bandType, TrackPoint p1, TrackPoint p2, double min, double max){
        double classifier = 0;
        double bucket = (max - min) / 5;   // five bands
        int startBand;

        // Equal min and max put every value in one band, reported as -1.
        if (bucket == 0){
            // only a single band
            return -1;
        }

        // get the segment classification factor
        switch (bandType){
            case 1: // speed
                classifier = (p1.getSpeed() + p2.getSpeed()) / 2.0d;
                break;
            case 2: // grade
            case 4: // vertical speed (vertical speed is same as grade, but units are different)
                double deltaD, deltaA;
                // The altitude change is p1 minus p2, so descending gives positive values. Grade
                // divides it by the distance over 100: altitudes 102 and 100 with distance 100
                // give 2 / 1 = 2. Vertical speed divides it by the time difference over 1000.
                if (bandType == 2)
                    deltaD = p1.distanceTo(p2) / 100.0;
                else
                    deltaD = (p2.getTime() - p1.getTime()) / 1000.0;
                // Identical positions or timestamps give a zero divisor, so no band is assigned.
                if (deltaD == 0)
                    return -1;
                deltaA = p1.getAltitude() - p2.getAltitude();
                classifier = deltaA / deltaD;
                break;
            case 3: // altitude
                classifier = (p1.getAltitude() + p2.getAltitude()) / 2.0d;
                break;
            case 5: // accuracy
                classifier = (p1.getAccuracy() + p2.getAccuracy()) / 2.0d;
                break;
            default:
                break;
        }

        // map the value onto one of the five bands
        startBand = (int) ((classifier - min) / bucket);
        if (startBand < 0)
            startBand = 0;
        else if (startBand > 4)
            startBand = 4;

        return startBand;
    }

    private f.a createPaint(int w) {
        f.a s = f.b();
        // w / 2 is integer division before the cast, so a width of 5 gives 2.0.
        s.a((float) (w / 2));
        s.a(Paint.Cap.ROUND);
        s.c(4);

        return s;
    }
}
