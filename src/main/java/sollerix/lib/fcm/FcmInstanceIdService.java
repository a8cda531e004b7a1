/*
 * On each token refresh, logs the string returned by FirebaseInstanceId and, when it is non-empty,
 * passes it to postDeviceInfo on the helper that AppBase provides, with no validated-flag check.
 */
package sollerix.lib.fcm;

import sollerix.lib.AppBase;

import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

public abstract class FcmInstanceIdService extends FirebaseInstanceIdService {

    @Override
    public void onTokenRefresh() {
        super.onTokenRefresh();
        String fcmToken = FirebaseInstanceId.getInstance().c();
        Log.d("AppLog", "Refreshed token: " + fcmToken);

        sendRegistrationToServer(fcmToken);
    }

    private void sendRegistrationToServer(String fcmToken) {
        if (fcmToken == null || fcmToken.length() == 0) {
            return;
        }
        AppBase.getInstance().getFcmHelper().postDeviceInfo(fcmToken);
    }

}
