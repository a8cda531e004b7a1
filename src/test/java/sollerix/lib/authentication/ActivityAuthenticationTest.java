/*
 * Drives the account screen under Robolectric against the test servers. One test registers from
 * the account settings and then logs in again; the other checks the messages shown for refused or
 * incomplete input. fill writes the five form fields in a fixed order. await and awaitDialog poll
 * in 20 ms steps for up to 100 rounds, so that answers from server threads reach the main thread.
 * Account state is checked through AccountManager under the type "sollerix.account", through
 * UserAccount and through the servers' device list.
 */
package sollerix.lib.authentication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import sollerix.lib.R;
import sollerix.lib.init.AppInitializer;
import sollerix.lib.settings.ActivityPreference;
import sollerix.lib.settings.PreferenceAccount;
import sollerix.servers.Servers;
import sollerix.testing.TestEnv;

@RunWith(RobolectricTestRunner.class)
public class ActivityAuthenticationTest {

    /** Register from the account settings, then log in again: the account is stored, the device registered. */
    @Test
    public void registerAndLoginFromSettings() throws Exception {
        Servers servers = TestEnv.servers();
        Activity settings = Robolectric.buildActivity(ActivityPreference.class, new Intent(RuntimeEnvironment.getApplication(),
                ActivityPreference.class).putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, PreferenceAccount.class.getName())).setup().get();
        // EXTRA_SHOW_FRAGMENT makes the settings screen show PreferenceAccount, so the first
        // fragment holds the edit_account preference.
        Preference edit = ((PreferenceFragment) settings.getFragmentManager().getFragments().get(0)).findPreference("edit_account");
        edit.getOnPreferenceClickListener().onPreferenceClick(edit);
        // The click starts the authentication screen for a result; this recorded intent is reused
        // for both forms below.
        Intent request = shadowOf(settings).getNextStartedActivityForResult().intent;
        assertEquals(ActivityAuthentication.class.getName(), request.getComponent().getClassName());

        Activity form = Robolectric.buildActivity(ActivityAuthentication.class, request).setup().get();
        // The register link switches the form to registration, which also reads the name and
        // verify fields.
        form.findViewById(R.id.linkRegister).performClick();
        fill(form, "Anna", "Pappa", "anna@mail.gr", "secret", "secret");
        form.findViewById(R.id.btnRegister).performClick();
        // Waits until the form finishes after the server's answer.
        await(form);
        assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());
        Account[] accounts = AccountManager.get(form).getAccountsByType("sollerix.account");
        assertEquals("anna@mail.gr", accounts[0].name);
        // The first name is stored as account user data under the key the app uses, spelled as it
        // stands.
        assertEquals("Anna", AccountManager.get(form).getUserData(accounts[0], "USER_ACOUNT_NAME_FIRST"));
        // With null there is no screen to watch, so this runs all 100 rounds, about 2 s, giving
        // the device registration time to reach the server.
        await(null);
        // The server lists the app's device id as the first device of the new account.
        assertEquals(AppInitializer.getDeviceId(), servers.getAccounts().getDevices("anna@mail.gr").get(0));

        // Passing the result back makes the settings screen refresh the preference summary to the
        // account's mail.
        shadowOf(settings).receiveResult(request, Activity.RESULT_OK, new Intent());
        assertEquals("anna@mail.gr", edit.getSummary());

        // logging in replaces the stored account with the server's names
        Activity login = Robolectric.buildActivity(ActivityAuthentication.class, request).setup().get();
        // A login needs only mail and password; the names are left empty and must come from the
        // server.
        fill(login, "", "", "anna@mail.gr", "secret", "");
        login.findViewById(R.id.btnLogin).performClick();
        await(login);
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        // There is still only one account of the type, so the login replaced the stored account
        // instead of adding another, and the last name is the server's.
        assertEquals(1, AccountManager.get(login).getAccountsByType("sollerix.account").length);
        assertEquals("Pappa", UserAccount.getInstance().getLastName());
    }

    /** A refused login shows the server's message; empty or mismatched fields never reach the server. */
    @Test
    public void errorsAreShown() throws Exception {
        TestEnv.servers();
        // Built directly with the args_from_settings flag instead of being opened through the
        // settings screen.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivityAuthentication.class).putExtra("args_from_settings", true);
        Activity form = Robolectric.buildActivity(ActivityAuthentication.class, intent).setup().get();
        fill(form, "", "", "nobody@mail.gr", "x", "");
        form.findViewById(R.id.btnLogin).performClick();
        // The server's refusal text is shown as the dialog message.
        assertEquals("Unknown e-mail address", awaitDialog(form));

        fill(form, "", "", "", "x", "");
        form.findViewById(R.id.btnLogin).performClick();
        // An empty mail is answered with the local msg_no_mail text.
        assertEquals(form.getString(R.string.msg_no_mail), awaitDialog(form));

        form.findViewById(R.id.linkRegister).performClick();
        fill(form, "A", "B", "a@mail.gr", "one", "two");
        form.findViewById(R.id.btnRegister).performClick();
        // Different password and verify values give the mismatch message; the form stays open and
        // no account is added.
        assertEquals(form.getString(R.string.msg_passwords_missmatch), awaitDialog(form));
        assertFalse(form.isFinishing());
        assertEquals(0, AccountManager.get(form).getAccountsByType("sollerix.account").length);
    }

    /**
     * ids and values are parallel arrays: index 0 is the first name, 1 the last name, 2 the mail,
     * 3 the password and 4 the verify field.
     */
    private static void fill(Activity form, String first, String last, String mail, String password, String verify) {
        int[] ids = {R.id.txtNameFirst, R.id.txtNameLast, R.id.txtMail, R.id.txtPassword, R.id.txtPasswordVerify};
        String[] values = {first, last, mail, password, verify};
        for (int i = 0; i < ids.length; i++) {
            ((EditText) form.findViewById(ids[i])).setText(values[i]);
        }
    }

    /** Lets the posts reach the server and their answers the main thread, until the screen finishes (or 2 s pass). */
    private static void await(Activity activity) throws InterruptedException {
        // Stops early once the activity is finishing; with null it always runs all 100 rounds.
        for (int i = 0; i < 100 && (activity == null || !activity.isFinishing()); i++) {
            Thread.sleep(20);
            // Each round sleeps so server threads can answer, then drains the main looper so their
            // callbacks run.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static String awaitDialog(Activity activity) throws InterruptedException {
        // Counts the dialogs already shown, so the loop waits for one more. After 100 rounds it
        // gives up and reads whichever dialog is the latest.
        int shown = ShadowDialog.getShownDialogs().size();
        for (int i = 0; i < 100 && ShadowDialog.getShownDialogs().size() == shown; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Dismissing the dialog keeps later waits from seeing it; its message view can still be
        // read afterwards and is trimmed.
        dialog.dismiss();
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString().trim();
    }
}
