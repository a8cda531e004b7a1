package sollerix.lib.fcm;

import android.content.Intent;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public abstract class FcmService extends FirebaseMessagingService {

    @Override
    public void onDeletedMessages() {
        super.onDeletedMessages();
    }

    @Override
    public void handleIntent(Intent intent) {
        super.handleIntent(intent);
    }

    /**
     * Called when message is received.
     *
     * @param remoteMessage Object representing the message received from Firebase Cloud Messaging.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        handleData(remoteMessage.getData());
    }

    @Override
    public void a(String s) {
        super.a(s);
    }

    /**
     * Called if a message fails to send.
     */
    @Override
    public void onSendError(String s, Exception e) {
        super.onSendError(s, e);
    }

    protected abstract void handleData(Map<String, String> data);

}
