package sollerix.lib.tracking;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import sollerix.lib.R;
import sollerix.lib.activities.ActivityMap;
import sollerix.lib.activities.MapScreen;

/** The debug switches in debug.txt: a debug map screen whose GPS is the replay of a stored track, here backwards. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {

    @Test
    public void storedTrackIsReplayedAsTheGps() throws Exception {
        MapScreen.replay(new double[][]{{37.0735, 22.3775, 330}, {37.0741, 22.3748, 345}, {37.0750, 22.3718, 370},
                {37.0758, 22.3690, 400}}, "Debug = TRUE\ntrackreverse=true\ngpsstep=300");
        ActivityMap map = MapScreen.open(null);
        assertEquals("-- DEBUG --", map.getActionBar().getTitle());
        // recording takes the replayed points after the first, from the last one back: 370, 345, 330
        MapScreen.floatingItem(map, R.drawable.ic_float_menu_play);
        MapScreen.idle(3000);
        assertEquals("370m", MapScreen.text(map, R.id.txtAltitudeMax));
        assertEquals("330m", MapScreen.text(map, R.id.txtAltitudeMin));
    }
}
