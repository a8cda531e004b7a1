/*
 * Checks under Robolectric that the start screen of a self-guided build keeps showing the
 * "Register" dialog until a well-formed mail is entered. The test application swaps in a config
 * class whose ApplicationType is "selfguided", while its other fields come from the region's
 * BuildConfig. Two helpers drive the check: ticks sends minute-tick broadcasts and runs the main
 * looper, and shownDialog reports the dialog only while it is showing. After each click the test
 * reads the registration state from AppBase and Preferences.
 */
package sollerix.lib.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import sollerix.adventures.peloponnese_region.App;
import sollerix.lib.AppBase;
import sollerix.lib.settings.Preferences;
import sollerix.testing.TestEnv;

/** A self-guided build of the app: it asks the user to register with a mail. */
@RunWith(RobolectricTestRunner.class)
@Config(application = RegisterDialogTest.SelfGuidedApp.class)
public class RegisterDialogTest {

    public static class SelfGuidedApp extends App {
        @Override
        public Class<?> getBuildConfigClass() {
            return SelfGuidedConfig.class;
        }
    }

    /**
     * ApplicationType is fixed to "selfguided", while the other three fields are copied from the
     * region's BuildConfig.
     */
    public static final class SelfGuidedConfig {
        public static final String ApplicationType = "selfguided";
        public static final String ApplicationProvider = sollerix.adventures.peloponnese_region.BuildConfig.ApplicationProvider;
        public static final String ApplicationTag = sollerix.adventures.peloponnese_region.BuildConfig.ApplicationTag;
        public static final int VERSION_CODE = sollerix.adventures.peloponnese_region.BuildConfig.VERSION_CODE;
    }

    /**
     * Runs pending fragment transactions first, so a dialog that was just shown or dismissed is
     * taken into account. Returns null when the "Register" fragment is absent, has no dialog, or
     * its dialog is hidden, so callers can assert null for "no nag".
     */
    private static AlertDialog shownDialog(ActivityStart start) {
        start.getFragmentManager().executePendingTransactions();
        DialogFragment fragment = (DialogFragment) start.getFragmentManager().findFragmentByTag("Register");
        return fragment == null || fragment.getDialog() == null || !fragment.getDialog().isShowing()
                ? null : (AlertDialog) fragment.getDialog();
    }

    /**
     * Each round broadcasts one ACTION_TIME_TICK, the minute tick, and idles the main looper so
     * the receiver runs before the next tick; a count of 10 means ten minutes.
     */
    private static void ticks(ActivityStart start, int count) {
        for (int i = 0; i < count; i++) {
            start.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
            ShadowLooper.idleMainLooper();
        }
    }

    @Test
    public void theStartScreenNagsUntilAValidMailIsRegistered() {
        TestEnv.servers();
        ActivityStart start = Robolectric.buildActivity(ActivityStart.class).setup().get();
        assertFalse(AppBase.isRegistered());
        // On a first start the nag is already showing after setup, so dialog is not null here.
        AlertDialog dialog = shownDialog(start);
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertNull(shownDialog(start));

        // again on every eleventh minute
        ticks(start, 10);
        // Ten ticks after the dismissal are not enough; the eleventh brings the dialog back.
        assertNull(shownDialog(start));
        ticks(start, 1);
        dialog = shownDialog(start);

        // The mail field is the first child of the dialog's custom view container.
        EditText mail = (EditText) ((ViewGroup) dialog.findViewById(android.R.id.custom)).getChildAt(0);
        mail.setText("not a mail");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Invalid text leaves the dialog open and nothing registered, so the positive button does
        // not dismiss on bad input.
        assertTrue(dialog.isShowing());
        assertFalse(AppBase.isRegistered());

        mail.setText("walker@mail.example");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(dialog.isShowing());
        assertTrue(AppBase.isRegistered());
        assertEquals("walker@mail.example", Preferences.getInstance().getTopoGuideMail());
        // Once registered, eleven more minutes pass without a new nag.
        ticks(start, 11);
        assertNull(shownDialog(start));
    }
}
