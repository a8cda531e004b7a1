/*
 * Checks tracking profiles, one per activity type, from two sides: edited through the profiles
 * list's dialog and colour picker, and built with no database at all. The edit test saves through
 * the dialogs and then reads the profile back with a new ActivityProfile, so the values must come
 * from storage. The second test swaps the static database field out by reflection. It restores the
 * field in finally, so later tests get the database back even if an assertion fails.
 */
package sollerix.lib.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static sollerix.lib.activities.ActivityAdventuresTest.*;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;

import sollerix.lib.R;
import sollerix.lib.database.DatabaseManager;
import sollerix.lib.tracking.ActivityProfile;
import sollerix.lib.tracking.TrackingActivity;

@RunWith(RobolectricTestRunner.class)
public class ActivityProfilesTest {

    /** A profile's intervals and colour (picked in the colour dialog) are stored and read back by tracking. */
    @Test
    public void editStoresProfile() throws Exception {
        load(demo());
        ActivityProfiles profiles = open(ActivityProfiles.class, new Intent(), null);
        ListView list = (ListView) profiles.findViewById(R.id.list);
        // Only the types used by the loaded adventures are listed, two of them here.
        assertEquals(2, list.getAdapter().getCount()); // the adventures' types: hike and walk

        list.performItemClick(null, 0, 0);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.txtTimeInterval)).setText("20");
        ((EditText) dialog.findViewById(R.id.txtDistanceInterval)).setText("1");
        // The colour dialog opens on a later looper pass, hence idle before it is looked up by its
        // tag.
        dialog.findViewById(R.id.imgColor).performClick();
        idle();
        AlertDialog picker = (AlertDialog) ((DialogFragment) profiles.getFragmentManager().findFragmentByTag("ProfileColor")).getDialog();
        ViewGroup palette = (ViewGroup) shadowOf(picker).getView();
        ((ViewGroup) palette.getChildAt(1)).getChildAt(0).performClick(); // black
        picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // 0xFF000000 is opaque black in ARGB. The swatch already shows the picked colour before
        // the profile dialog is confirmed.
        assertEquals(0xFF000000, ((ColorDrawable) dialog.findViewById(R.id.imgColor).getBackground()).getColor());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();

        ActivityProfile stored = new ActivityProfile(TrackingActivity.ActivityType.Hike);
        assertEquals(20, stored.getTimeInterval());
        // The entered 1 m is raised when stored, while the 20 s interval is kept as entered.
        assertEquals(3, stored.getDistanceInterval()); // at least 3 m
        assertEquals(0xFF000000, stored.getColor());
        // The list row's text is built from the stored values: seconds first, then metres.
        assertEquals("20 s, 3 m", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.txtDetails)).getText().toString());
    }

    /** Without a database a profile still has its type's defaults, which tracking scales its radii by. */
    @Test
    public void profileWithoutDatabaseHasItsTypeDefaults() throws Exception {
        Field mainDb = DatabaseManager.class.getDeclaredField("mainDb");
        mainDb.setAccessible(true);
        Object db = mainDb.get(null);
        // Nulling the static field leaves ActivityProfile with no database, so it must fall back
        // on the type's own values.
        mainDb.set(null, null);
        try {
            ActivityProfile profile = new ActivityProfile(TrackingActivity.ActivityType.Walk);
            assertEquals(TrackingActivity.ActivityType.Walk.getNameRes(), profile.getNameRes());
            assertEquals(TrackingActivity.ActivityType.Walk.getTimeInterval(), profile.getTimeInterval());
            assertEquals(TrackingActivity.ActivityType.Walk.getWeight(), profile.getWeight(), 0);
        } finally {
            mainDb.set(null, db);
        }
    }
}
