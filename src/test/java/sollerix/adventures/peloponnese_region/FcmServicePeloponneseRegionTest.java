/*
 * Sends a Firebase messaging intent to whichever service the manifest resolves for it and checks
 * the notifications that service posts. Under the default application none appear; under
 * NotifyingApp, whose usesNotifications returns true, exactly one appears with the intent's title
 * and message and a content intent for ActivityMain.
 */
package sollerix.adventures.peloponnese_region;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FcmServicePeloponneseRegionTest {

    /** An app of this library that shows notifications. */
    public static class NotifyingApp extends App {
        @Override
        public boolean usesNotifications() {
            return true;
        }
    }

    /** A push message reaches the messaging service the manifest declares; this app uses no notifications, so it shows none. */
    @Test
    public void messageShowsNothingInThisApp() throws Exception {
        assertEquals(0, receive().size());
    }

    /** Where the app uses notifications, the message's title and text are shown, and a tap opens the app. */
    @Test
    @Config(application = NotifyingApp.class)
    public void messageIsNotifiedWhereTheAppUsesNotifications() throws Exception {
        List<Notification> shown = receive();
        assertEquals(1, shown.size());
        assertEquals("Trail closed", shown.get(0).extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Rockfall near Mystras", shown.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The saved intent behind the content PendingIntent shows which activity a tap would open.
        Intent open = shadowOf(shown.get(0).contentIntent).getSavedIntent();
        assertEquals(ActivityMain.class.getName(), open.getComponent().getClassName());
    }

    private static List<Notification> receive() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Intent message = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.getPackageName())
                .putExtra("from", "sender").putExtra("title", "Trail closed").putExtra("message", "Rockfall near Mystras");
        // The service class is looked up from the manifest rather than named, so the test follows
        // whatever service handles MESSAGING_EVENT in this app.
        String name = app.getPackageManager().resolveService(message, 0).serviceInfo.name;
        // startCommand with flags 0 and start id 1 delivers the message as a started service
        // receives it; notifications are then read from Robolectric's shadow NotificationManager.
        Robolectric.buildService(Class.forName(name).asSubclass(Service.class), message).create().startCommand(0, 1);
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }
}
