package sollerix.lib.gps;

/**
 * Satellites seen by the receiver at one moment, and how many of them the fix uses.
 */
public class GpsStatus
{
    private final int satellites;
    private final int satellitesUsed;

    public GpsStatus(int satellites, int satellitesUsed)
    {
        this.satellites = satellites;
        this.satellitesUsed = satellitesUsed;
    }

    public int getSatellites()
    {
        return satellites;
    }

    public int getSatellitesUsed()
    {
        return satellitesUsed;
    }
}
