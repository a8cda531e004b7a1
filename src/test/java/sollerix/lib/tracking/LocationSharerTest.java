/*
 * Registers an account through the authentication screen, switches on location sharing in the
 * account preferences, then records on the map and checks that the test server received the fix
 * taken while recording, with its coordinates, altitude and time in seconds. It then picks the
 * first entry of the sharing condition and interval lists and checks that each row's summary shows
 * the chosen text. The map, the menu clicks and the GPS fixes come from TrackRecordingTest's
 * static helpers, so this test shares that class's LocationManager and clock.
 */
package sollerix.lib.tracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceActivity;
import android.widget.EditText;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;

import sollerix.lib.R;
import sollerix.lib.activities.ActivityMap;
import sollerix.lib.authentication.ActivityAuthentication;
import sollerix.lib.settings.ActivityPreference;
import sollerix.lib.settings.ActivityPreferenceTest;
import sollerix.lib.settings.PreferenceAccount;
import sollerix.servers.Servers;
import sollerix.testing.TestEnv;

@RunWith(RobolectricTestRunner.class)
public class LocationSharerTest {
    /**
     * The address used both to register and to look up the positions the server stored for that
     * account.
     */
    static final String MAIL = "anna@mail.test";

    /**
     * Polls up to 100 times, 50 ms apart, running the main looper between polls so that results
     * posted by background work get delivered; after about 5 s it returns without failing, which
     * is why each caller asserts the condition again afterwards.
     */
    static void await(java.util.concurrent.Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 100 && !condition.call(); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
    }

    @Test
    public void positionIsSharedWhileTrackingOnceTheSettingIsOn() throws Exception {
        Servers servers = TestEnv.servers();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivityAuthentication.class);
        intent.putExtra("args_from_settings", true);
        // setup() takes the activity through create, start and resume, so its views exist before
        // they are clicked.
        final ActivityAuthentication auth = Robolectric.buildActivity(ActivityAuthentication.class, intent).setup().get();
        // Switches the screen to the registration form whose fields are filled next.
        auth.findViewById(R.id.linkRegister).performClick();
        ((EditText) auth.findViewById(R.id.txtNameFirst)).setText("Anna");
        ((EditText) auth.findViewById(R.id.txtNameLast)).setText("Pappa");
        ((EditText) auth.findViewById(R.id.txtMail)).setText(MAIL);
        ((EditText) auth.findViewById(R.id.txtPassword)).setText("secret");
        ((EditText) auth.findViewById(R.id.txtPasswordVerify)).setText("secret");
        auth.findViewById(R.id.btnRegister).performClick();
        // Registration completes asynchronously, and the activity finishing is the sign that it
        // went through.
        await(() -> auth.isFinishing());
        assertTrue(auth.isFinishing());

        Intent settings = new Intent(RuntimeEnvironment.getApplication(), ActivityPreference.class);
        // EXTRA_SHOW_FRAGMENT makes the preference screen open straight on the account fragment,
        // which is why the first fragment in the manager can be cast to PreferenceAccount below.
        settings.putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, PreferenceAccount.class.getName());
        ActivityPreference preferences = Robolectric.buildActivity(ActivityPreference.class, settings).setup().get();
        // Runs the pending fragment transaction, so getFragments is not empty.
        ShadowLooper.idleMainLooper();
        PreferenceAccount account = (PreferenceAccount) preferences.getFragmentManager().getFragments().get(0);
        CheckBoxPreference share = (CheckBoxPreference) account.findPreference("shareLocation");
        // The test expects the sharing checkbox to be enabled once registration has finished.
        assertTrue(share.isEnabled());
        share.setChecked(true);

        // The map's first fix at 37.5/22.4 is taken before recording starts; only the fix after
        // play is expected on the server.
        ActivityMap map = TrackRecordingTest.startMap(37.5, 22.4);
        TrackRecordingTest.clickMenu(map, R.drawable.ic_float_menu_play);
        TrackRecordingTest.fix(37.501, 22.402, 140);
        // The upload happens off the main thread, so the test waits until at least one position
        // has arrived.
        await(() -> servers.getAccounts().getPositions(MAIL).size() > 0);

        // only the fix taken while tracking is shared (the default condition)
        List<JSONObject> positions = servers.getAccounts().getPositions(MAIL);
        assertEquals(1, positions.size());
        assertEquals(37.501, positions.get(0).getDouble("latitude"), 1e-9);
        assertEquals(22.402, positions.get(0).getDouble("longitude"), 1e-9);
        assertEquals(140, positions.get(0).getInt("altitude"));
        // fix() adds 10 s to the shared clock before stamping each location, so
        // TrackRecordingTest.time still holds this fix's time in milliseconds; the server keeps
        // seconds, hence the division by 1000.
        assertEquals(TrackRecordingTest.time / 1000, positions.get(0).getLong("time"));

        // "Always" and "every second", chosen in their rows, show there at once
        ActivityPreferenceTest.click(account, "shareLocationCondition");
        // choose(0) picks the first entry of the list dialog that the click before it opened.
        ActivityPreferenceTest.choose(0);
        ActivityPreferenceTest.click(account, "shareLocationInterval");
        ActivityPreferenceTest.choose(0);
        // endsWith allows text in the summary before the chosen entry's label.
        assertTrue(account.findPreference("shareLocationCondition").getSummary().toString().endsWith(preferences.getString(R.string.tracking_upload_when_1)));
        assertTrue(account.findPreference("shareLocationInterval").getSummary().toString().endsWith(preferences.getString(R.string.tracking_upload_time_interval_1)));
    }
}
