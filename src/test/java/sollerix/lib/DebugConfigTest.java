/*
 * Writes a debug.txt into the app's storage root, reloads DebugConfig from it and checks the
 * values it ends up with. Then it starts the app's tile download service for an area and checks
 * that the service stops itself at once.
 */
package sollerix.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

import sollerix.lib.download.TileDownloadService;
import sollerix.lib.files.Storage;
import sollerix.testing.TestEnv;

/** debug.txt's rules: fake GPS only in debug mode, bad numbers keep the value before, and tilecomplete stops the tile download. */
@RunWith(RobolectricTestRunner.class)
public class DebugConfigTest {

    @Test
    public void switchesFollowTheirRules() throws Exception {
        // The config is set up before Storage is asked for its root directory, as the other tests
        // of this package do before touching storage.
        AppBase.getConfig();
        // The second trackid line cannot be parsed and the gpsstep value does not fit an int. The
        // "no setting" line has no '=', and the last key and value differ in case from the others.
        Files.write(new File(Storage.getRootDirectory(), "debug.txt").toPath(),
                "fakegps=true\ntrackid=12\ntrackid=twelve\ngpsstep=99999999999\nno setting\nTileComplete=True\n".getBytes("UTF-8"));
        DebugConfig.load();
        // There is no debug line in the file, so debug mode stays off and fakegps=true has no
        // effect.
        assertFalse(DebugConfig.isDebug());
        assertFalse(DebugConfig.isFakeGps());
        // "twelve" fails to parse, so the earlier trackid of 12 is kept.
        assertEquals(12, DebugConfig.getTrackId());
        // 99999999999 is out of range, so gpsstep keeps 1000, the value it had before.
        assertEquals(1000, DebugConfig.getGpsStep());

        // a tile download the map asks for ends at once
        TestEnv.servers();
        // The class comes from the application instead of being named, so the service the app
        // really registers is the one tested.
        Class<? extends Service> type = AppBase.getInstance().getTileDownloadServiceClass().asSubclass(Service.class);
        Intent area = new Intent().putExtra("args_boundary", "37.0,22.3,37.1,22.4");
        // startCommand(0, 1) runs onStartCommand with start id 1, after create.
        Service service = Robolectric.buildService(type, area).create().startCommand(0, 1).get();
        // The mixed-case TileComplete=True was taken as set, so the service called stopSelf.
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertFalse(TileDownloadService.isRunning());
    }
}
