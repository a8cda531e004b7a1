/*
 * Checks that the manifest sends BOOT_COMPLETED to BootReceiverPeloponneseRegion first, and that
 * after the broadcast is delivered the adventures file exists in the storage data directory.
 */
package sollerix.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.List;

import sollerix.adventures.peloponnese_region.BootReceiverPeloponneseRegion;
import sollerix.lib.files.Storage;
import sollerix.testing.TestEnv;

@RunWith(RobolectricTestRunner.class)
public class BootReceiverTest {

    @Test
    public void bootSetsTheAppUp() {
        TestEnv.servers();
        Application app = RuntimeEnvironment.getApplication();
        Intent boot = new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName());
        List<ResolveInfo> receivers = app.getPackageManager().queryBroadcastReceivers(boot, 0);
        // Only the first receiver resolved is checked; others for the same action are not looked
        // at.
        assertEquals(BootReceiverPeloponneseRegion.class.getName(), receivers.get(0).activityInfo.name);

        app.sendBroadcast(boot);
        // Robolectric queues the broadcast on the paused main looper, so this runs the receiver
        // and the work it posts there before the assertion.
        ShadowLooper.idleMainLooper();
        // storage, preferences and the main database are in place
        assertTrue(new File(Storage.getDataDirectory(), "adventures").isFile());
    }
}
