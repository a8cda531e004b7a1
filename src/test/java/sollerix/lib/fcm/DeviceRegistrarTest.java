/*
 * Follows a push token from the service that receives it, through the server, to the settings
 * screen that removes the account and with it the device. The test first registers a user through
 * a raw post and adds the account to the account store. It then starts the token-event service
 * named in the manifest, and checks that the token is validated and that this device is on the
 * server. After the account is removed in the settings, the device list must be empty and the flag
 * cleared. Last, it feeds the registrar canned answers to pin down which one validates.
 */
package sollerix.lib.fcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Collections;
import java.util.concurrent.Callable;

import sollerix.lib.authentication.UserAccount;
import sollerix.lib.db.base.RequestMessage;
import sollerix.lib.init.AppInitializer;
import sollerix.lib.net.WebClient;
import sollerix.lib.net.WebResponse;
import sollerix.lib.settings.ActivityPreference;
import sollerix.lib.settings.PreferenceAccount;
import sollerix.lib.settings.Preferences;
import sollerix.servers.Servers;
import sollerix.testing.TestEnv;

@RunWith(RobolectricTestRunner.class)
public class DeviceRegistrarTest {

    /**
     * A new token reaches the server through the manifest's service (in a process where no screen has run yet);
     * removing the account in the settings removes the device. Then: without an account no request is built
     * (this app needs the mail), and only an "ok" answer validates the token.
     */
    @Test
    public void tokenRefreshRegistersAndAccountRemovalUnregisters() throws Exception {
        // Starts the test servers, whose account store is queried below for the user's devices.
        final Servers servers = TestEnv.servers();
        final String mail = "eleni@mail.gr";
        Context app = RuntimeEnvironment.getApplication();
        // Registers the user on the server first, so the later device request names a known
        // account.
        post(new RequestMessage(mail, "register"), "password", "pw");
        UserAccount user = new UserAccount();
        user.setEmail(mail);
        user.setPassword("pw");
        // Puts the same mail and password into the platform account store, with the user's data as
        // the bundle.
        AccountManager.get(app).addAccountExplicitly(new Account(mail, "sollerix.account"), "pw", UserAccount.toBundle(user));
        UserAccount.clearCurrent();

        Intent event = new Intent("com.google.firebase.INSTANCE_ID_EVENT").setPackage(app.getPackageName());
        // Looks up the service class by the token event, as the system would, rather than naming
        // it, so the test follows the manifest.
        String name = app.getPackageManager().resolveService(event, 0).serviceInfo.name;
        // Creating and starting the service in a fresh process stands in for the token refresh;
        // registration then runs off the main thread.
        Robolectric.buildService(Class.forName(name).asSubclass(Service.class), event).create().startCommand(0, 1);
        await(new Callable<Boolean>() {
            public Boolean call() {
                return Preferences.isFirebaseTokenValidated();
            }
        });
        assertTrue(Preferences.isFirebaseTokenValidated());
        // The server must hold exactly one device for the mail, and it must be this app's device
        // id.
        assertEquals(Collections.singletonList(AppInitializer.getDeviceId()), servers.getAccounts().getDevices(mail));

        // Opens the preference screen with the account fragment shown directly, through the
        // platform's show-fragment extra.
        Activity settings = Robolectric.buildActivity(ActivityPreference.class, new Intent(app, ActivityPreference.class)
                .putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, PreferenceAccount.class.getName())).setup().get();
        Preference edit = ((PreferenceFragment) settings.getFragmentManager().getFragments().get(0)).findPreference("edit_account");
        edit.getOnPreferenceClickListener().onPreferenceClick(edit);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(new Callable<Boolean>() {
            public Boolean call() {
                return servers.getAccounts().getDevices(mail).isEmpty();
            }
        });
        assertTrue(servers.getAccounts().getDevices(mail).isEmpty());
        assertFalse(Preferences.isFirebaseTokenValidated());
        // Removing the account in the settings also drops it from the platform account store.
        assertEquals(0, AccountManager.get(app).getAccountsByType("sollerix.account").length);

        DeviceRegistrar registrar = new DeviceRegistrar();
        // With the account gone there is no mail, so no request is built.
        assertNull(registrar.buildRequest("token"));
        registrar.onRegisterResponse("token", new WebResponse(WebResponse.StatusCodeType.NoConnection, "refused"));
        registrar.onRegisterResponse("token", new WebResponse(WebResponse.StatusCodeType.Failed, null));
        // A transport error, a failed call and an OK reply whose body says error all leave the
        // token unvalidated.
        registrar.onRegisterResponse("token", new WebResponse(WebResponse.StatusCodeType.OK, "{\"response\":\"error\",\"message\":\"No device id\"}"));
        assertFalse(Preferences.isFirebaseTokenValidated());
        // Only an OK reply whose response field is ok sets the flag.
        registrar.onRegisterResponse("token", new WebResponse(WebResponse.StatusCodeType.OK, "{\"response\":\"ok\"}"));
        assertTrue(Preferences.isFirebaseTokenValidated());
    }

    /**
     * Adds one field to the message, posts it and blocks until the listener has fired; the
     * one-slot array lets the anonymous listener hand the answer out.
     */
    private static void post(RequestMessage message, String key, String value) throws Exception {
        message.put(key, value);
        final WebResponse[] answer = new WebResponse[1];
        WebClient client = new WebClient();
        client.setResponseListener(new WebClient.ResponseListener() {
            public void onResponse(WebResponse response) {
                answer[0] = response;
            }
        });
        client.post("http://203.0.113.10/wms/mobileApps/trackUser.php", message);
        await(new Callable<Boolean>() {
            public Boolean call() {
                return answer[0] != null;
            }
        });
    }

    /** Lets worker threads reach the server and post back to the main thread until the condition holds (at most 3 s). */
    private static void await(Callable<Boolean> done) throws Exception {
        // Gives up after 150 rounds of 20 ms, about 3 s, without failing, so the asserts that
        // follow report the timeout. Idling the main looper runs the callbacks that workers posted
        // to it.
        for (int i = 0; i < 150 && !done.call(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
