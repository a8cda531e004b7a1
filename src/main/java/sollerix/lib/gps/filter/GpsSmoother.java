package sollerix.lib.gps.filter;

import sollerix.lib.settings.Preferences;
import sollerix.lib.tracking.TrackPoint;
import sollerix.lib.tracking.TrackPointList;

import java.util.ArrayDeque;

/**
 * Generalizes a track (Douglas-Peucker): points that lie within the tolerance, in metres, of the
 * line through the points kept around them are dropped. The first and last point always stay.
 * The result is a new list; the given one is not changed.
 */
public class GpsSmoother
{
    /**
     * With the generalization chosen for recorded tracks.
     */
    public static TrackPointList smooth(TrackPointList points)
    {
        return smooth(Preferences.getInstance().getGpsTrackGeneralization(), points);
    }

    public static TrackPointList smooth(int generalization, TrackPointList points)
    {
        return smooth((float) generalization, points);
    }

    public static TrackPointList smooth(float tolerance, TrackPointList points)
    {
        TrackPointList result = new TrackPointList();
        int size = points.size();
        if (tolerance <= 0 || size < 3)
        {
            result.addAll(points);
            return result;
        }

        boolean[] keep = new boolean[size];
        keep[0] = true;
        keep[size - 1] = true;
        ArrayDeque<int[]> ranges = new ArrayDeque<int[]>();
        ranges.push(new int[]{0, size - 1});
        while (!ranges.isEmpty())
        {
            int[] range = ranges.pop();
            double maxDistance = 0;
            int index = -1;
            for (int i = range[0] + 1; i < range[1]; i++)
            {
                double distance = offset(points.get(i), points.get(range[0]), points.get(range[1]));
                if (distance > maxDistance)
                {
                    maxDistance = distance;
                    index = i;
                }
            }
            if (index > 0 && maxDistance > tolerance)
            {
                keep[index] = true;
                ranges.push(new int[]{range[0], index});
                ranges.push(new int[]{index, range[1]});
            }
        }
        for (int i = 0; i < size; i++)
            if (keep[i]) result.add(points.get(i));
        return result;
    }

    // Distance in metres from p to the segment a-b, on a local flat projection around a.
    private static double offset(TrackPoint p, TrackPoint a, TrackPoint b)
    {
        double scale = Math.cos(Math.toRadians(a.getLatitude())) * 111320.0;
        double bx = (b.getLongitude() - a.getLongitude()) * scale, by = (b.getLatitude() - a.getLatitude()) * 110540.0;
        double px = (p.getLongitude() - a.getLongitude()) * scale, py = (p.getLatitude() - a.getLatitude()) * 110540.0;
        double length = bx * bx + by * by;
        double t = length == 0 ? 0 : Math.max(0, Math.min(1, (px * bx + py * by) / length));
        return Math.hypot(px - t * bx, py - t * by);
    }
}
