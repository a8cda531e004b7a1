/*
 * Extends Location with the columns of a trackpoints row, so one object moves between the GPS, the
 * database and Parcels. A point is built from a fix (copy constructor), from coordinates or from a
 * Cursor row, and written back with save, which also stamps the track id. VALUE_COLUMNS ties each
 * index of values to a column name, and the cursor constructor, save, setValue0..6 and hasWorkType
 * all index through it. Parcel writing and the CREATOR must handle the fields in the same order.
 * Of the GPS quality fields the database keeps only pdop, and it does not keep the step distance.
 */
package sollerix.lib.tracking;

import sollerix.lib.gps.GpsManager;
import sollerix.lib.gps.GpsStatus;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * A Location that is a point of a track: a row of trackpoints (track_id 0 is the recording
 * buffer), with the step distance from the previous point, the seven work values p_a..p_g of
 * sign projects and the fix quality of the GPS.
 */
public class TrackPoint extends Location
{
    /**
     * Provider of points that were not measured by a receiver.
     */
    public static final String PROVIDER = "fake";

    /**
     * Fixes less accurate than this many metres are not recorded.
     */
    private static final float MAX_ACCURACY = 50;

    /**
     * Index i of values is stored in column VALUE_COLUMNS[i]. The array length also fixes the size
     * of values and the upper bound of hasWorkType.
     */
    private static final String[] VALUE_COLUMNS = {"p_a", "p_b", "p_c", "p_d", "p_e", "p_f", "p_g"};

    private long trackId;
    private float distance;
    private int[] values = new int[VALUE_COLUMNS.length];
    protected double pdop;
    protected double hdop;
    protected double vdop;
    protected int fixType;
    protected int satellites;
    protected int satellitesUsed;

    /**
     * Rebuilds the Location part first, then reads the extra fields in exactly the order
     * writeToParcel writes them. Any change to one side must be made to the other.
     */
    public static final Parcelable.Creator<TrackPoint> CREATOR = new Parcelable.Creator<TrackPoint>()
    {
        @Override
        public TrackPoint createFromParcel(Parcel source)
        {
            TrackPoint point = new TrackPoint(Location.CREATOR.createFromParcel(source));
            point.trackId = source.readLong();
            point.distance = source.readFloat();
            // readIntArray fills the existing seven-slot array and fails with a RuntimeException
            // when the parcel holds a different length.
            source.readIntArray(point.values);
            point.pdop = source.readDouble();
            point.hdop = source.readDouble();
            point.vdop = source.readDouble();
            point.fixType = source.readInt();
            point.satellites = source.readInt();
            point.satellitesUsed = source.readInt();
            return point;
        }

        @Override
        public TrackPoint[] newArray(int size)
        {
            return new TrackPoint[size];
        }
    };

    public TrackPoint()
    {
        super(PROVIDER);
    }

    public TrackPoint(double latitude, double longitude)
    {
        super(PROVIDER);
        setLatitude(latitude);
        setLongitude(longitude);
    }

    public TrackPoint(double latitude, double longitude, double altitude)
    {
        this(latitude, longitude);
        setAltitude(altitude);
    }

    /**
     * A copy; a TrackPoint keeps its own fields too. Null gives an empty point.
     */
    public TrackPoint(Location location)
    {
        // The provider is chosen inline because the super call must come first. A null location or
        // a null provider falls back to PROVIDER.
        super(location == null || location.getProvider() == null ? PROVIDER : location.getProvider());
        // A null location yields a point at 0,0 with every extra field 0.
        if (location == null) return;
        set(location);
        // set copies only the Location fields, so the TrackPoint extras are copied here. values is
        // cloned so that setValueN on the copy leaves the source unchanged.
        if (location instanceof TrackPoint)
        {
            TrackPoint point = (TrackPoint) location;
            trackId = point.trackId;
            distance = point.distance;
            values = point.values.clone();
            pdop = point.pdop;
            hdop = point.hdop;
            vdop = point.vdop;
            fixType = point.fixType;
            satellites = point.satellites;
            satellitesUsed = point.satellitesUsed;
        }
    }

    /**
     * Reads only the columns save writes. hdop, vdop, the fix type, the satellite counts and the
     * step distance stay 0.
     */
    public TrackPoint(Cursor cursor, long trackId)
    {
        super(PROVIDER);
        this.trackId = trackId;
        setLatitude(cursor.getDouble(cursor.getColumnIndex("lat")));
        setLongitude(cursor.getDouble(cursor.getColumnIndex("lon")));
        setAltitude(cursor.getDouble(cursor.getColumnIndex("alt")));
        setBearing(cursor.getFloat(cursor.getColumnIndex("bearing")));
        setSpeed(cursor.getFloat(cursor.getColumnIndex("speed")));
        setTime(cursor.getLong(cursor.getColumnIndex("time")));
        setAccuracy(cursor.getFloat(cursor.getColumnIndex("accuracy")));
        pdop = cursor.getDouble(cursor.getColumnIndex("pdop"));
        for (int i = 0; i < values.length; i++)
            values[i] = cursor.getInt(cursor.getColumnIndex(VALUE_COLUMNS[i]));
    }

    public long save(SQLiteDatabase db, long trackId)
    {
        // Stamps the point with its track before the insert. insert returns the new row id, or -1
        // when the insert fails.
        this.trackId = trackId;
        ContentValues row = new ContentValues();
        row.put("track_id", trackId);
        row.put("lat", getLatitude());
        row.put("lon", getLongitude());
        row.put("alt", getAltitude());
        row.put("bearing", getBearing());
        row.put("speed", getSpeed());
        row.put("time", getTime());
        row.put("accuracy", getAccuracy());
        row.put("pdop", pdop);
        for (int i = 0; i < values.length; i++)
            row.put(VALUE_COLUMNS[i], values[i]);
        return db.insert("trackpoints", null, row);
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags)
    {
        super.writeToParcel(parcel, flags);
        parcel.writeLong(trackId);
        parcel.writeFloat(distance);
        parcel.writeIntArray(values);
        parcel.writeDouble(pdop);
        parcel.writeDouble(hdop);
        parcel.writeDouble(vdop);
        parcel.writeInt(fixType);
        parcel.writeInt(satellites);
        parcel.writeInt(satellitesUsed);
    }

    /**
     * Quality of the receiver's fix and satellites when this point was measured; either may be
     * null.
     */
    public void setGpsInfo(GpsManager.GpsFix fix, GpsStatus status)
    {
        if (fix != null)
        {
            pdop = fix.pdop;
            hdop = fix.hdop;
            vdop = fix.vdop;
            fixType = fix.fixType;
            satellitesUsed = fix.satellitesUsed;
        }
        // When both are given, the status counts run last and replace the fix's satellitesUsed.
        if (status != null)
        {
            satellites = status.getSatellites();
            satellitesUsed = status.getSatellitesUsed();
        }
    }

    /**
     * Distance in metres from the previous point (set while the track is measured).
     */
    public float getDistance()
    {
        return distance;
    }

    public void setDistance(float value)
    {
        distance = value;
    }

    /**
     * Returns the same stored step distance as getDistance.
     */
    public float getSegmentDistance()
    {
        return distance;
    }

    public boolean isSameLocation(TrackPoint point)
    {
        // Exact double comparison, so coordinates that differ only in the last bit count as
        // different places.
        return point != null && point.getLatitude() == getLatitude() && point.getLongitude() == getLongitude();
    }

    /**
     * The same fix delivered again: same place and same time.
     */
    public boolean isDuplicateOf(TrackPoint point)
    {
        return isSameLocation(point) && point.getTime() == getTime();
    }

    public boolean isAccurate()
    {
        // A point without accuracy counts as accurate. With accuracy, 50 m passes and 50.1 m does
        // not.
        return !hasAccuracy() || getAccuracy() <= MAX_ACCURACY;
    }

    public boolean isValid()
    {
        double latitude = getLatitude(), longitude = getLongitude();
        // 0,0 is taken as an unset position and rejected. For example, (0, 10) is valid, while
        // (91, 0) and (0, -181) are not.
        return !(latitude == 0 && longitude == 0) && Math.abs(latitude) <= 90 && Math.abs(longitude) <= 180;
    }

    /**
     * setValueN writes values[N] (column p_a for N=0), which hasWorkType reads as work type N+1.
     */
    public void setValue0(int value) { values[0] = value; }

    public void setValue1(int value) { values[1] = value; }

    public void setValue2(int value) { values[2] = value; }

    public void setValue3(int value) { values[3] = value; }

    public void setValue4(int value) { values[4] = value; }

    public void setValue5(int value) { values[5] = value; }

    public void setValue6(int value) { values[6] = value; }

    /**
     * Work types are 1 to 7, one per value column.
     */
    public boolean hasWorkType(int type)
    {
        // Type 1 reads values[0] and type 7 reads values[6]. A type of 0 or of 8 and more, or a
        // stored 0, gives false without indexing out of range.
        return type >= 1 && type <= values.length && values[type - 1] != 0;
    }

    /**
     * Position dilution of precision.
     */
    public double getPrecision()
    {
        return pdop;
    }

    public double getPdop()
    {
        return pdop;
    }

    public double getHdop()
    {
        return hdop;
    }

    public double getVdop()
    {
        return vdop;
    }

    public int getFixType()
    {
        return fixType;
    }

    public int getSatellites()
    {
        return satellites;
    }

    public int getSatellitesUsed()
    {
        return satellitesUsed;
    }

    /**
     * 0 when the receiver gives none.
     */
    public float getVerticalAccuracy()
    {
        return hasVerticalAccuracy() ? getVerticalAccuracyMeters() : 0;
    }

    public org.oscim.core.c toGeoPoint()
    {
        return new org.oscim.core.c(getLatitude(), getLongitude());
    }
}
