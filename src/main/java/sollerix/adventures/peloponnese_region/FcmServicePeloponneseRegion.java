package sollerix.adventures.peloponnese_region;

import sollerix.lib.AppBase;
import sollerix.lib.R;
import sollerix.lib.Shared;
import sollerix.lib.fcm.FcmService;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import java.util.Map;

/**
 * Gets this app's push messages. When the app uses notifications, a message's "title" (else the
 * app's name) and "message" are shown as a notification that opens the app.
 */
public class FcmServicePeloponneseRegion extends FcmService {

    @Override
    protected void handleData(Map<String, String> data) {
        if (!AppBase.getInstance().usesNotifications())
            return;
        NotificationManager manager = (NotificationManager)super.getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            manager.createNotificationChannel(new NotificationChannel("messages", super.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "messages");
        builder.setSmallIcon(R.drawable.ic_launcher);
        builder.setContentTitle(data.containsKey("title") ? data.get("title") : super.getString(R.string.app_name));
        builder.setContentText(data.get("message"));
        builder.setAutoCancel(true);
        builder.setContentIntent(PendingIntent.getActivity(this, 0, new Intent(this, ActivityMain.class), PendingIntent.FLAG_IMMUTABLE));
        manager.notify(Shared.SecondRequestCode, builder.build());
    }
}
