/*
 * Drives the image viewer through Robolectric in two ways. In the first, an adventure's details
 * screen hands a downloaded photo to the viewer from its photo strip. In the second, direct
 * intents carry a GIF link or a local still. The first test needs the shared test servers and the
 * demo data loaded before the details screen opens; the second writes its files straight into
 * storage. Helpers come from the adventures test by static import, and text reads a label off the
 * viewer.
 */
package sollerix.lib.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;
import static sollerix.lib.activities.ActivityAdventuresTest.*;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import sollerix.lib.AppBase;
import sollerix.lib.R;
import sollerix.lib.files.Storage;
import sollerix.testing.TestEnv;

@RunWith(RobolectricTestRunner.class)
public class ActivityImageViewerTest {

    // two frames of one pixel, shown 100 ms and 200 ms
    private static final byte[] GIF = {
        'G', 'I', 'F', '8', '9', 'a', 1, 0, 1, 0, (byte) 0x80, 0, 0, 0, 0, 0, -1, -1, -1,
        0x21, (byte) 0xF9, 4, 0, 10, 0, 0, 0, 0x2C, 0, 0, 0, 0, 1, 0, 1, 0, 0, 2, 2, 0x44, 1, 0,
        0x21, (byte) 0xF9, 4, 0, 20, 0, 0, 0, 0x2C, 0, 0, 0, 0, 1, 0, 1, 0, 0, 2, 2, 0x44, 1, 0,
        0x3B
    };

    /**
     * The cast to TextView means an id of another view type fails with a ClassCastException rather
     * than giving a wrong value.
     */
    private static String text(ActivityImageViewer viewer, int id) {
        return ((TextView) viewer.findViewById(id)).getText().toString();
    }

    /** The details' photos (fetched by the photo queue) step forward and back in the viewer. */
    @Test
    public void stepsThroughAdventurePhotos() throws Exception {
        TestEnv.servers();
        // adventure 1001 with a second photo record on the same file
        JSONObject data = demo();
        JSONArray infos = data.getJSONObject("advs").getJSONObject("1001").getJSONArray("infos");
        // Round-tripping the first record through its JSON text gives an independent copy. Only
        // the title and description change, so both records keep the same file name and the strip
        // shows two entries for one download.
        infos.put(new JSONObject(infos.getJSONObject(0).toString()).put("title_en", "The town").put("descr_en", "Below the castle."));
        load(data);
        File photo = Storage.getFile("mystras_castle.png");
        // The download is queued through the controller with a base location built from the app
        // id. The await then polls until the file exists, because the assertions below need it on
        // disk and use its absolute path.
        AppBase.getInstance().getController().addDownload("mystras_castle.png", "http://203.0.113.10/topoguide_apps/" + AppBase.getAppId() + "/");
        await(photo::exists);

        ActivityAdventureDetails details = open(ActivityAdventureDetails.class, new Intent().putExtra("adventure_id", 1001L), null);
        ViewGroup photos = (ViewGroup) details.findViewById(R.id.layoutPhotos);
        assertEquals(2, photos.getChildCount());
        photos.getChildAt(0).performClick();
        Intent intent = shadowOf(details).getNextStartedActivity();
        // The details screen passes the file's absolute path, and the viewer is opened with that
        // same intent.
        assertEquals(photo.getAbsolutePath(), intent.getStringExtra("image_filename"));

        ActivityImageViewer viewer = open(ActivityImageViewer.class, intent, null);
        assertEquals("The castle", text(viewer, R.id.txtTitle));
        assertEquals("A view over the valley of Sparta.", text(viewer, R.id.txtDescription));
        // A non-null bitmap shows that the file really decoded, not only that some drawable was
        // set.
        assertNotNull(((BitmapDrawable) ((ImageView) viewer.findViewById(R.id.imageViewer)).getDrawable()).getBitmap());
        // At the first of the two photos only the next arrow is visible. After one step the roles
        // swap, and stepping back restores the first record's title.
        assertEquals(View.INVISIBLE, viewer.findViewById(R.id.imgPrevious).getVisibility());
        viewer.findViewById(R.id.imgNext).performClick();
        assertEquals("The town", text(viewer, R.id.txtTitle));
        assertEquals(View.INVISIBLE, viewer.findViewById(R.id.imgNext).getVisibility());
        viewer.findViewById(R.id.imgPrevious).performClick();
        assertEquals("The castle", text(viewer, R.id.txtTitle));
    }

    /** A GIF link by its bare name, as the pages give it, shows the frame titles in turn; a still file that does not decode is removed. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // real decoding: garbage gives no bitmap
    public void gifFramesAndBrokenStill() throws Exception {
        AppBase.getConfig();
        File gif = Storage.getFile("frames.gif");
        gif.getParentFile().mkdirs();
        Files.write(gif.toPath(), GIF);
        // The title "one!two" is split on "!" into one title per frame, so the first frame shows
        // "one".
        ActivityImageViewer viewer = open(ActivityImageViewer.class, new Intent().putExtra("image_filename", "gif://frames.gif").putExtra("image_title", "one!two"), null);
        assertEquals(View.VISIBLE, viewer.findViewById(R.id.gifViewer).getVisibility());
        assertEquals("one", text(viewer, R.id.txtTitle));
        // 150 ms passes the first frame's 100 ms but not the second frame's 200 ms, so the title
        // must now read "two" and must not have cycled back to "one".
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
        assertEquals("two", text(viewer, R.id.txtTitle));

        File broken = Storage.getFile("broken.jpg");
        Files.write(broken.toPath(), "not an image".getBytes("UTF-8"));
        // With is_local set, a file that fails to decode is deleted by the viewer, so the check
        // looks at the file rather than the screen.
        open(ActivityImageViewer.class, new Intent().putExtra("image_filename", broken.getPath()).putExtra("is_local", true), null);
        assertFalse(broken.exists());
    }
}
