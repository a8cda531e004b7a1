// Stand-in for Firebase Cloud Messaging (a push service this project can't run): the service that gets the
// messages. Each Intent it is started with goes to handleIntent, which hands a message to onMessageReceived.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null)
            handleIntent(intent);
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    /** Dispatches by the "message_type" extra: deleted messages, send event, send error, else a data message. */
    public void handleIntent(Intent intent) {
        Bundle extras = intent.getExtras() == null ? new Bundle() : intent.getExtras();
        String type = extras.getString("message_type");
        String messageId = extras.getString("google.message_id");
        if ("deleted_messages".equals(type))
            onDeletedMessages();
        else if ("send_event".equals(type))
            a(messageId);
        else if ("send_error".equals(type))
            onSendError(messageId, new Exception(extras.getString("error", "unknown error")));
        else
            onMessageReceived(new RemoteMessage(extras));
    }

    public void onMessageReceived(RemoteMessage message) {
    }

    public void onDeletedMessages() {
    }

    /** A message sent upstream was delivered (message id). */
    public void a(String messageId) {
    }

    public void onSendError(String messageId, Exception exception) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
