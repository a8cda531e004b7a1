/*
 * Checks that DateTime.format shows a fixed instant in the default time zone as a US short date
 * and time, switching from the 12-hour clock to the 24-hour clock once the system TIME_12_24
 * setting is "24".
 */
package sollerix.lib.utils;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Locale;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "en-rUS")
public class DateTimeTest {

    @Test
    public void showsTheInstantInTheDevicesZoneAndClockFormat() {
        // These defaults apply to the whole JVM and are not restored here.
        Locale.setDefault(Locale.US);
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Athens"));
        Context context = RuntimeEnvironment.getApplication();
        // 5 March 2015, 07:07 UTC, 09:07 in Athens
        DateTime time = new DateTime(1425539220000L);
        assertEquals("3/5/15 9:07 AM", time.format(context));
        // The same instant then gets the zero-padded 24-hour time with no AM/PM.
        Settings.System.putString(context.getContentResolver(), Settings.System.TIME_12_24, "24");
        assertEquals("3/5/15 09:07", time.format(context));
    }
}
