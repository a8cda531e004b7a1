/*
 * Checks that the map's share action sends the current GPS position both by SMS and through a
 * share chooser. Location and phone-state permissions are granted and a SIM serial is set, so the
 * share dialog offers the SMS choice. A GPS fix is then simulated and the map is idled. The
 * expected text is built from the same string resource and coordinate formatter the app uses, so
 * both intents must carry exactly that body.
 */
package sollerix.lib.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import sollerix.lib.R;
import sollerix.lib.Shared;
import sollerix.lib.gps.CoordinateFormat;

/** Share position from the floating menu: with a SIM the user picks SMS or sharing; both carry the position. */
@RunWith(RobolectricTestRunner.class)
public class SharePositionTest {

    @Test
    public void positionGoesOutBySmsOrShare() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.READ_PHONE_STATE);
        // A non-empty SIM serial makes the device count as having a SIM, which is what brings up
        // the choice between SMS and sharing.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimSerialNumber("8930");
        ActivityMap map = MapScreen.open(null);

        // a fix from the GPS
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(37.0741);
        fix.setLongitude(22.3748);
        fix.setAccuracy(5);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        // Gives the map time to take the simulated fix before the body is compared.
        MapScreen.idle(2000);
        // Latitude is formatted with true and longitude with false, both in decimal degrees, in
        // the order the resource's arguments expect.
        String body = map.getString(R.string.label_share_body,
                CoordinateFormat.formatCoordinate(Shared.CoordinatesType.DD, 37.0741, true),
                CoordinateFormat.formatCoordinate(Shared.CoordinatesType.DD, 22.3748, false));

        MapScreen.floatingItem(map, R.drawable.ic_menu_share);
        ShadowDialog.getLatestDialog().findViewById(R.id.txtSms).performClick();
        Intent sms = shadowOf(map).getNextStartedActivity();
        assertEquals("sms:", sms.getDataString());
        assertEquals(body, sms.getStringExtra("sms_body"));

        MapScreen.floatingItem(map, R.drawable.ic_menu_share);
        ShadowDialog.getLatestDialog().findViewById(R.id.txtMail).performClick();
        Intent chooser = shadowOf(map).getNextStartedActivity();
        // The share goes through a chooser, so the real ACTION_SEND intent is the chooser's
        // EXTRA_INTENT.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(body, share.getStringExtra(Intent.EXTRA_TEXT));
        // Besides the text, the share attaches a stream whose URI ends in .kml.
        assertTrue(share.getParcelableExtra(Intent.EXTRA_STREAM).toString().endsWith(".kml"));
    }
}
