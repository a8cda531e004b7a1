/*
 * Registers this device with a remote tracking endpoint. registerDevice does nothing once a stored
 * flag says the server has accepted the token. Otherwise postDeviceInfo builds an "addDevice"
 * request with device and app details and posts it asynchronously. Only the response handler sets
 * that flag, so a failed or rejected post leaves it unset and a later registerDevice call tries
 * again.
 */
package sollerix.lib.fcm;

import sollerix.lib.AppBase;
import sollerix.lib.Shared;
import sollerix.lib.authentication.UserAccount;
import sollerix.lib.db.base.RequestMessage;
import sollerix.lib.init.AppInitializer;
import sollerix.lib.net.WebClient;
import sollerix.lib.net.WebResponse;
import sollerix.lib.settings.Preferences;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;

import org.json.JSONObject;

public class DeviceRegistrar {

    public void registerDevice() {
        // The flag is set only in onRegisterResponse, so this check is what stops repeated calls
        // from posting again.
        if (Preferences.isFirebaseTokenValidated()) {
            return;
        }
        String fcmToken = FirebaseInstanceId.getInstance().c();
        // A null or empty value means there is nothing to register yet, so the method returns
        // without posting.
        if (fcmToken == null || fcmToken.length() == 0) {
            return;
        }
        postDeviceInfo(fcmToken);
    }

    /**
     * Can be called directly, which skips the validated-flag check. When buildRequest returns null
     * (no app id, or a required mail with no account), nothing is sent.
     */
    public void postDeviceInfo(final String registrationId) {
        RequestMessage request = buildRequest(registrationId);
        if (request != null) {
            WebClient client = new WebClient();
            client.setResponseListener(new WebClient.ResponseListener() {
                @Override
                public void onResponse(WebResponse response) {
                    onRegisterResponse (registrationId, response);
                }
            });
            String url = "https://203.0.113.10/wms/mobileApps/trackUser.php";
            client.post(url, request);
        }
    }

    /**
     * The token is marked validated only after an OK transport status and a parseable body whose
     * "response" is not "error". Both "ok" and any other value fall through to the flag. "error"
     * logs a non-empty message and returns. A body that is not JSON, or that lacks "response" (or
     * "message" on error), is caught and returns with the flag unset.
     */
    protected void onRegisterResponse(String registrationId, WebResponse webResponse) {
        if (webResponse.getStatusCode() != WebResponse.StatusCodeType.OK) {
            return;
        }
        // done
        try {
            JSONObject response = new JSONObject(webResponse.getContent());
            if (response != null) {
                String status = response.getString("response");
                if (!status.equals("ok")) {
                    if (status.equals("error")) {
                        String message = response.getString("message");
                        if (message.length() > 0) {
                            Log.e("AppLog", message);
                        }
                        return;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        // mark as validated
        Preferences.setFirebaseTokenValidated(true);
    }

    /**
     * Returns null when the config has no FCM app id, or when there is no user account and the
     * config requires a mail. Otherwise the literal "empty" is sent as the mail when no account
     * exists.
     */
    protected RequestMessage buildRequest(String cloudMessagingId) {
        RequestMessage result = null;
        // build request
        Context context = AppBase.getAppContext();
        AppInitializer.init(context);
        // the config is read on first use; a token refresh may come before any screen
        AppBase.getConfig();
        String appId = Shared.AppConfig.getFcmAppId();
        if (appId == null) {
            return null;
        }
        String userMail = "empty";
        // userMail
        UserAccount userAccount = UserAccount.getInstance();
        if (userAccount == null) {
            if (Shared.AppConfig.isFcmMailRequired()) {
                return result;
            }
        } else {
            userMail = userAccount.getEmail();
        }
        // create request
        result = new RequestMessage (userMail, "addDevice");
        result.put("deviceId", AppInitializer.getDeviceId());
        // Manufacturer and model are joined with a single space.
        String deviceName = Build.MANUFACTURER + " " + Build.MODEL;
        result.put("deviceName", deviceName);
        String deviceVersion = Build.VERSION.RELEASE;
        result.put("deviceVersion", deviceVersion);
        result.put("deviceType", "Android");
        result.put("cloudMessagingID", cloudMessagingId);
        result.put("receiveMessages", true);
        // appId
        result.put("application", appId);
        return result;
    }

}
