package sollerix.testing;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;

import sollerix.lib.tracking.TrackingService;
import sollerix.servers.Servers;

/**
 * What the tests share: the server replacements, and the binding of the tracking service that a
 * device does by itself. Each test class runs in a JVM of its own (surefire reuseForks=false),
 * since the app keeps its state in statics, one process as on a device.
 */
public final class TestEnv {
    private static Servers servers;

    private TestEnv() {
    }

    /** Starts the server replacements once and points the app at them through its setting. */
    public static synchronized Servers servers() {
        if (servers == null) {
            try {
                servers = Servers.start(new File("stubs/sollerix/servers/data"), 0);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            System.setProperty("sollerix.server", servers.getUrl());
        }
        return servers;
    }

    /** Creates the tracking service and hands its binder to whoever binds it, as Android does. */
    public static TrackingService bindTrackingService() {
        Context context = RuntimeEnvironment.getApplication();
        TrackingService service = Robolectric.buildService(TrackingService.class).create().get();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(context, TrackingService.class),
                new ComponentName(context, TrackingService.class), service.onBind(null));
        return service;
    }
}
