/*
 * Adds a waypoint from the map's floating menu after a second GPS fix and fills in the point
 * dialog, choosing the GPS position and sharing. It checks that the wpoints row holds the name,
 * the comment and that fix's coordinates and altitude, and that the chooser's KML file contains
 * the point.
 */
package sollerix.lib.tracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;

import sollerix.lib.R;
import sollerix.lib.activities.ActivityMap;
import sollerix.lib.database.DatabaseManager;

@RunWith(RobolectricTestRunner.class)
public class WaypointTest {

    @Test
    public void pointAddedOnTheMapIsSavedAtTheGpsFixAndShared() throws Exception {
        ActivityMap map = TrackRecordingTest.startMap(37.5, 22.4);
        // Differs from the start position, so the stored coordinates show which fix was used.
        TrackRecordingTest.fix(37.51, 22.41, 321);
        TrackRecordingTest.clickMenu(map, R.drawable.ic_float_menu_point_add);

        AlertDialog dialog = (AlertDialog) ((android.support.v4.app.DialogFragment)
                map.getSupportFragmentManager().findFragmentByTag("Point")).getDialog();
        ((TextView) dialog.findViewById(R.id.txtName)).setText("Spring");
        ((TextView) dialog.findViewById(R.id.txtComment)).setText("cold water");
        ((RadioButton) dialog.findViewById(R.id.radioGps)).setChecked(true);
        ((CheckBox) dialog.findViewById(R.id.chkShare)).setChecked(true);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the work posted by the positive button before the database is queried.
        ShadowLooper.idleMainLooper();

        Cursor point = DatabaseManager.getMainReadable().rawQuery("select name, comment, lat, lon, alt from wpoints", null);
        assertEquals(1, point.getCount());
        point.moveToFirst();
        assertEquals("Spring", point.getString(0));
        assertEquals("cold water", point.getString(1));
        assertEquals(37.51, point.getDouble(2), 1e-9);
        assertEquals(22.41, point.getDouble(3), 1e-9);
        assertEquals(321, point.getInt(4));

        Intent chooser = shadowOf(map).getNextStartedActivity();
        Uri kml = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM);
        String content = new String(Files.readAllBytes(new File(kml.getPath()).toPath()), "UTF-8");
        // As in the track KML, coordinates are longitude first with six decimals, and the altitude
        // has one decimal.
        assertTrue(content, content.contains("<name>Spring</name>") && content.contains("22.410000,37.510000,321.0"));
    }
}
