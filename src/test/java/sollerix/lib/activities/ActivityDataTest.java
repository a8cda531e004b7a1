/*
 * Drives ActivityData from import to deletion, using the helpers of ActivityAdventuresTest. A GPX
 * file is picked and imported, and the track and waypoint it holds are edited through their
 * dialogs. The track is then checked, exported to KML, hidden and deleted, and each change is
 * verified in the main database. The result intent reports track, point and boundary changes to
 * the map. A second test rebuilds the screen while the point dialog is open. Both tests clear the
 * waypoints they leave behind, since the database outlives each test.
 */
package sollerix.lib.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static sollerix.lib.activities.ActivityAdventuresTest.*;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.nio.file.Files;

import sollerix.lib.AppBase;
import sollerix.lib.R;
import sollerix.lib.Shared;
import sollerix.lib.database.DatabaseManager;
import sollerix.lib.exchange.ExchangeFormat;
import sollerix.lib.tracking.Track;
import sollerix.lib.tracking.Waypoint;

@RunWith(RobolectricTestRunner.class)
public class ActivityDataTest {

    /**
     * One waypoint and a three-point track are given; the last track point lies on the waypoint's
     * coordinates.
     */
    private static final String GPX = "<?xml version=\"1.0\"?><gpx version=\"1.1\" creator=\"test\">"
            + "<wpt lat=\"37.0797\" lon=\"22.3663\"><name>Castle gate</name></wpt>"
            + "<trk><name>Castle walk</name><trkseg>"
            + "<trkpt lat=\"37.0735\" lon=\"22.3775\"><ele>330</ele></trkpt>"
            + "<trkpt lat=\"37.0766\" lon=\"22.3719\"><ele>480</ele></trkpt>"
            + "<trkpt lat=\"37.0797\" lon=\"22.3663\"><ele>620</ele></trkpt>"
            + "</trkseg></trk></gpx>";

    /**
     * A fresh row view is built from the adapter, so clicks on its children run the listeners the
     * adapter sets.
     */
    private static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    /**
     * The edit dialogs live in the support fragment manager under their tags; the colour picker is
     * found in the framework manager instead.
     */
    private static AlertDialog dialogOf(ActivityData data, String tag) {
        return (AlertDialog) ((DialogFragment) data.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    /** Opened by the map: import a GPX file, edit, check, export, hide and delete; the map hears what changed. */
    @Test
    public void importEditExportDelete() throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        AppBase.getConfig();
        File gpx = new File(RuntimeEnvironment.getApplication().getCacheDir(), "castle.gpx");
        Files.write(gpx.toPath(), GPX.getBytes("UTF-8"));

        ActivityData data = open(ActivityData.class, new Intent(), ActivityMap.class);
        ListView list = (ListView) data.findViewById(R.id.list);
        // The list is empty only while the tables are, which the cleanup in the other test keeps
        // true.
        assertEquals(0, list.getAdapter().getCount());

        shadowOf(data).clickMenuItem(R.id.action_import_data);
        ShadowActivity.IntentForResult pick = shadowOf(data).getNextStartedActivityForResult();
        // The pick result carries the file's URI, as a file chooser would return it.
        shadowOf(data).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(gpx)));
        idle();
        assertEquals(4, list.getAdapter().getCount()); // tracks header, track, waypoints header, waypoint
        Track track = (Track) list.getAdapter().getItem(1);
        assertEquals("Castle walk", track.getName());
        assertEquals("Castle gate", ((Waypoint) list.getAdapter().getItem(3)).getName());
        // replace strips the row end, turning "3;" into "3".
        assertEquals("3", query("select count(*) from trackpoints where track_id = " + track.getId()).replace(";", ""));

        // the track: rename and recolour through the edit dialog and its colour picker
        list.performItemClick(row(list, 1), 1, 1);
        idle();
        AlertDialog edit = dialogOf(data, "Track");
        ((EditText) edit.findViewById(R.id.txtName)).setText("Castle walk 2");
        edit.findViewById(R.id.rangeColors).performClick();
        idle();
        AlertDialog picker = (AlertDialog) ((android.app.DialogFragment) data.getFragmentManager().findFragmentByTag("ColorChange")).getDialog();
        ViewGroup palette = (ViewGroup) shadowOf(picker).getView();
        ((ViewGroup) palette.getChildAt(2)).getChildAt(0).performClick(); // first colour of the second row
        picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        edit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // The picked colour prints as the signed int -2818048, the form the query returns from the
        // color column.
        assertEquals("Castle walk 2," + 0xFFD50000 + ";", query("select name, color from tracks"));

        // the waypoint: rename through the point dialog
        list.performItemClick(row(list, 3), 3, 3);
        idle();
        AlertDialog point = dialogOf(data, "Point");
        ((EditText) point.findViewById(R.id.txtName)).setText("Castle gate 2");
        point.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("Castle gate 2;", query("select name from wpoints"));

        // check only the track, export the checked items to KML, hide it, delete it
        shadowOf(data).clickMenuItem(R.id.action_select_none);
        row(list, 1).findViewById(R.id.imgCheck).performClick();
        assertEquals("1;", query("select checked from tracks"));
        shadowOf(data).clickMenuItem(R.id.action_data_export);
        File[] exported = ExchangeFormat.directoryFor(Shared.ExchangeFile.KML).listFiles();
        assertTrue(new String(Files.readAllBytes(exported[0].toPath()), "UTF-8").contains("Castle walk 2"));
        // Confirming the export dialog goes on to a share chooser.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(data).getNextStartedActivity().getAction());

        row(list, 1).findViewById(R.id.imgVisible).performClick();
        assertEquals("0;", query("select visible from tracks"));
        shadowOf(data).clickMenuItem(R.id.action_delete_data);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("", query("select * from tracks"));
        assertEquals("0;", query("select count(*) from trackpoints"));
        // Deleting the checked track removes its trackpoints too, leaving the waypoints header and
        // the waypoint.
        assertEquals(2, list.getAdapter().getCount());

        data.onBackPressed();
        Intent result = shadowOf(data).getResultIntent();
        assertTrue(result.getBooleanExtra("TRACK_CHANGE", false));
        assertTrue(result.getBooleanExtra("POINT_CHANGE", false));
        // A boundary command is sent back so the map can redraw the changed area.
        assertNotNull(result.getStringExtra("BOUNDARY_COMMAND"));
    }

    /** The point dialog keeps its point when the system rebuilds the screen, and saves it then. */
    @Test
    public void pointDialogSurvivesRecreation() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        AppBase.getConfig();
        SQLiteDatabase db = DatabaseManager.getMainWritable();
        db.delete("wpoints", null, null); // the database outlives each test of this class
        Waypoint gate = new Waypoint(37.0797, 22.3663);
        gate.setName("Castle gate");
        // The waypoint is saved directly, so the screen loads it with no import.
        gate.save(db);
        db.close();
        ActivityController<ActivityData> controller = Robolectric.buildActivity(ActivityData.class).setup();
        idle();
        ListView list = (ListView) controller.get().findViewById(R.id.list);
        list.performItemClick(row(list, 1), 1, 1); // waypoints header, waypoint
        idle();

        // recreate destroys the activity and builds a new one, and the dialog fragment is restored
        // by the fragment manager.
        controller.recreate();
        idle();
        // controller.get() is now the new instance, which owns the restored dialog.
        AlertDialog point = dialogOf(controller.get(), "Point");
        assertEquals("Castle gate", ((EditText) point.findViewById(R.id.txtName)).getText().toString());
        ((EditText) point.findViewById(R.id.txtName)).setText("Castle gate 2");
        point.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("Castle gate 2;", query("select name from wpoints"));
        // The waypoints are removed again so that importEditExportDelete finds an empty list if it
        // runs later.
        db = DatabaseManager.getMainWritable();
        db.delete("wpoints", null, null);
        db.close();
    }
}
