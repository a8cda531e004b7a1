package sollerix.lib.utils;

import android.content.Context;
import android.text.format.DateFormat;

import java.util.Date;

/**
 * A point in time, shown in the device's date and time format.
 */
public class DateTime {
    private final long millis;

    public DateTime() {
        this(System.currentTimeMillis());
    }

    public DateTime(long millis) {
        this.millis = millis;
    }

    public long getMillis() {
        return millis;
    }

    /**
     * Date and time, for example "3/5/2015 9:07 AM" in US English.
     */
    public String format(Context context) {
        Date date = new Date(millis);
        return DateFormat.getDateFormat(context).format(date) + " " + DateFormat.getTimeFormat(context).format(date);
    }
}
