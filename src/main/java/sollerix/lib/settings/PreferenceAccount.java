/*
 * Account settings screen that shows the signed-in account or an add prompt, and enables the
 * location-sharing options only while an account exists. setupPreferences finds the preferences
 * and calls refreshAccount, which runs again after sign-in and after account removal to redraw
 * titles, summaries and enabled states. Tapping the account entry either starts authentication or,
 * after confirmation, removes the account through AccountManager and asks the server to drop this
 * device. Each stored preference change updates the matching summary or enabled state and reloads
 * LocationSharer.
 */
package sollerix.lib.settings;

import sollerix.lib.AppBase;
import sollerix.lib.R;
import sollerix.lib.authentication.ActivityAuthentication;
import sollerix.lib.authentication.UserAccount;
import sollerix.lib.db.base.RequestMessage;
import sollerix.lib.init.AppInitializer;
import sollerix.lib.net.WebClient;
import sollerix.lib.net.WebResponse;
import sollerix.lib.tracking.LocationSharer;
import sollerix.lib.utils.DialogUtils;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.view.View;

import org.json.JSONObject;

@SuppressWarnings({"deprecation", "ResultOfMethodCallIgnored"})
public class PreferenceAccount extends BasePreferenceFragment {

    // Shows the account name and email, or the add prompt; tapping it adds or removes an account.
    private Preference editAccountPreference;
    // Current user, or null when signed out; null disables every sharing option.
    private UserAccount account;
    private Preferences appPreferences;

    private CheckBoxPreference shareLocationPreference;
    private ListPreference shareConditionPreference;
    private ListPreference shareIntervalPreference;

    // Called after the local account is removed, so the account name is passed in rather than read
    // from the cleared account.
    private void removeDevice(String accountName) {

        AppInitializer.init(AppBase.getAppContext());
        RequestMessage request = new RequestMessage(accountName, "removeDevice");
        request.put("deviceId",  AppInitializer.getDeviceId());

        WebClient client = new WebClient();
        // The response changes no state here; a non-JSON body or a missing response key throws
        // inside the try and is only printed.
        client.setResponseListener(new WebClient.ResponseListener() {
            @Override
            public void onResponse(WebResponse webResponse) {
                try {
                    if (webResponse.getStatusCode() == WebResponse.StatusCodeType.OK) {
                        JSONObject jsonResponse = new JSONObject(webResponse.getContent());
                        if (jsonResponse != null) {
                            String resp = jsonResponse.getString("response");
                            if (resp.equals("ok")) {
                            } else if (resp.equals("error")) {
                                if (jsonResponse.getString("message").length() > 0) {
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });
        client.post("https://203.0.113.10/wms/mobileApps/trackUser.php", request);

    }

    private void updateSharingEnabled() {
        // Signed out disables all three sharing preferences; signed in enables the checkbox and
        // lets the condition and interval follow the stored sharing flag.
        if (account == null) {
            shareLocationPreference.setEnabled(false);
            shareConditionPreference.setEnabled(false);
            shareIntervalPreference.setEnabled(false);
        } else {
            shareLocationPreference.setEnabled(true);
            boolean enabled = appPreferences.isShareLocation();
            shareConditionPreference.setEnabled(enabled);
            shareIntervalPreference.setEnabled(enabled);
        }
    }

    private void refreshAccount() {
        // Read again on each call, so after sign-in or removal the screen matches the current
        // user.
        account = UserAccount.getInstance();
        if (account == null) {
            editAccountPreference.setTitle(R.string.prefs_account_add);
            editAccountPreference.setSummary(R.string.prefs_account_add_desc);
        } else {
            // trim drops the space left when one part of the name is empty, so an empty first name
            // shows just the last name.
            editAccountPreference.setTitle((account.getFirstName() + " " + account.getLastName()).trim());
            editAccountPreference.setSummary(account.getEmail());
        }
        // updateSharingEnabled runs last because it depends on the account just read.
        updateConditionSummary();
        updateIntervalSummary();
        updateSharingEnabled();
    }

    private void onEditAccountClicked() {
        if (account == null) {
            Intent intent = new Intent(super.getActivity(), ActivityAuthentication.class);
            intent.putExtra("args_from_settings", true);
            // Request code 10002 is matched in onActivityResult to refresh after sign-in.
            super.startActivityForResult(intent, 10002);
        } else {
            View title = DialogUtils.createTitleView(super.getActivity().getLayoutInflater(), R.drawable.ic_launcher, super.getString(R.string.app_name));
            new AlertDialog.Builder(super.getActivity())
                    .setMessage("\n" + super.getString(R.string.msg_remove_acount) + "\n")
                    .setPositiveButton(R.string.label_yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Removal happens only after the user confirms with yes.
                            removeAccount();
                        }
                    })
                    .setNegativeButton(R.string.label_no, null)
                    .setCustomTitle(title)
                    .show();
        }
    }

    private void removeAccount() {
        // The token validation flag is cleared even when no matching account is found below.
        Preferences.setFirebaseTokenValidated(false);
        AccountManager am = AccountManager.get(getActivity());
        // The name is captured before the async removal, since the callback clears the current
        // account.
        final String selection = account.getAccountName();
        Account[] accounts = am.getAccountsByType("sollerix.account");
        Account selectedAccount = null;
        // Looks for the system account of type sollerix.account with the same name; if none
        // matches, nothing is removed and the screen stays as it is.
        for (Account anotherAccount : accounts)
            if (anotherAccount.name.equals(selection)) {
                selectedAccount = anotherAccount;
                break;
            }
            if (selectedAccount != null) {
            // A null handler makes AccountManager run the callback on the main thread, where
            // refreshAccount can update the preferences.
            am.removeAccount(selectedAccount, new AccountManagerCallback<Boolean>() {
                @Override
                public void run(AccountManagerFuture<Boolean> future) {
                    try {
                        // Only a confirmed removal clears the current user, tells the server and
                        // redraws; a false result or an exception leaves the screen as it was.
                        if (future.getResult()) {
                            UserAccount.clearCurrent();
                            removeDevice(selection);
                            refreshAccount();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }, null);
        }
    }

    private void updateConditionSummary() {
        int condition = appPreferences.getShareLocationCondition();
        int messageId = 0;
        // Only 0 and 1 have a label; any other stored value leaves the summary text empty.
        switch (condition) {
            case 0:
                messageId = R.string.tracking_upload_when_1;
                break;
            case 1:
                messageId = R.string.tracking_upload_when_2;
                break;
        }
        String text = (messageId == 0) ? "" : super.getString(messageId);
        shareConditionPreference.setSummary(buildSummary(R.string.prefs_tracking_when_desc, text));
    }

    private void updateIntervalSummary() {
        int timeInterval = appPreferences.getShareLocationInterval();
        int messageId = 0;
        // Known intervals are 1, 5, 10, 15, 30, 60, 300 and 600; an unlisted value such as 45
        // leaves messageId at 0 and the summary text empty.
        switch (timeInterval) {
            case 1:
                messageId = R.string.tracking_upload_time_interval_1;
                break;
            case 5:
                messageId = R.string.tracking_upload_time_interval_5;
                break;
            case 10:
                messageId = R.string.tracking_upload_time_interval_10;
                break;
            case 15:
                messageId = R.string.tracking_upload_time_interval_15;
                break;
            case 30:
                messageId = R.string.tracking_upload_time_interval_30;
                break;
            case 60:
                messageId = R.string.tracking_upload_time_interval_60;
                break;
            case 300:
                messageId = R.string.tracking_upload_time_interval_300;
                break;
            case 600:
                messageId = R.string.tracking_upload_time_interval_600;
                break;
        }
        String text = (messageId == 0) ? "" : super.getString(messageId);
        shareIntervalPreference.setSummary(buildSummary(R.string.prefs_tracking_upload_interval_desc, text));
    }

    @Override
    protected int getPreferencesResource() {
        return R.xml.preferences_account;
    }

    @Override
    protected void onPreferenceValueChanged(SharedPreferences sharedPreferences, String key) {
        // Each key updates only the UI that depends on it.
        if (key.equals("shareLocation"))
            updateSharingEnabled();
        else if (key.equals("shareLocationCondition"))
            updateConditionSummary();
        else if (key.equals("shareLocationInterval"))
            updateIntervalSummary();
        // Reloaded after every preference change, whichever key changed.
        LocationSharer.load();
    }

    @Override
    protected void setupPreferences() {
        appPreferences = Preferences.getInstance();

        editAccountPreference = findPreference("edit_account");
        editAccountPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                onEditAccountClicked();
                return true;
            }
        });

        shareLocationPreference = (CheckBoxPreference)findPreference("shareLocation");
        shareConditionPreference = (ListPreference)findPreference("shareLocationCondition");
        shareIntervalPreference = (ListPreference)findPreference("shareLocationInterval");

        // The fields must be found before refreshAccount, which sets their titles, summaries and
        // enabled states.
        refreshAccount();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful return from authentication refreshes; a cancelled sign-in changes
        // nothing.
        if (requestCode == 10002)
            if (resultCode == Activity.RESULT_OK) {
                refreshAccount();
                LocationSharer.load();
            }
    }
}
