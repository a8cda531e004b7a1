/*
 * Shows saved tracks as polylines that can be toggled together. reload starts a TrackLoader on its
 * own one-thread executor, which reads the tracks and keeps those of the current project, or all
 * of them when the id is 0. The loader builds their polylines in the background and queues each
 * entry to a Handler that calls showEntry. Entries hold their polylines and a shown flag; methods
 * that change the list or the drawing synchronize on the layer, and a(boolean) shows or hides
 * every entry when the enabled state changes.
 */
package sollerix.lib.maps.layers;

import sollerix.lib.signs.Work;
import sollerix.lib.tracking.Track;
import sollerix.lib.tracking.TrackList;

import android.os.Handler;
import android.os.Message;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class TrackOverlayLayer extends org.oscim.layers.a.c {
    private org.oscim.map.b map;
    private TrackItemList tracks;
    private TrackLoader loader;

    public TrackOverlayLayer(org.oscim.map.b map){
        super(map);
        this.map = map;
        tracks = new TrackItemList();
        reload();
    }

    private void showEntry(TrackItem entry){
        // Entries arrive one by one, and each is drawn only while super.g() is true, the value
        // a(boolean) compares with the requested state. It is drawn only once, so a later showAll
        // skips it.
        if (super.g() && !entry.shown && entry.isShowable()) {
            entry.shown = true;
            for (org.oscim.layers.a.a.c pl : entry.polylines)
                super.a(pl);
            super.e();
        }
    }

    private synchronized void hideAll(){
        for (TrackItem entry : tracks)
            if (entry.shown){
                for (org.oscim.layers.a.a.c pl : entry.polylines)
                    super.b(pl);
                entry.shown = false;
            }
        super.e();
    }

    private synchronized void showAll(){
        for (TrackItem entry : tracks)
            if (!entry.shown && entry.isShowable()){
                for (org.oscim.layers.a.a.c pl : entry.polylines)
                    super.a(pl);
                entry.shown = true;
            }
        super.e();
    }

    /**
     * A hidden track is ignored; one whose polylines cannot be built is marked invisible and not
     * added, so addTrack only adds entries it has drawn.
     */
    public synchronized void addTrack(Track t){
        if (t.isVisible()){
            TrackPolylines pl = new TrackPolylines(t);
            if (pl.getReady()){
                TrackItem t1 = new TrackItem(t);
                t1.polylines = pl.getPolylines();
                t1.shown = true;
                for (org.oscim.layers.a.a.c p : t1.polylines)
                    super.a(p);
                super.e();
                tracks.add(t1);
            }
            else
                t.setVisible(false);
        }
    }

    @Override
    public void a(boolean enabled){
        // Acts only on a real change, so repeated calls with the same state do not redraw.
        if (super.g() != enabled){
            super.a(enabled);
            if (enabled)
                showAll();
            else
                hideAll();
        }
    }

    // Creates a loader and reloads all tracks
    public synchronized void reload(){
        // Flagging the old loader before clearing stops it from adding to the list being cleared,
        // because it checks the flag under the same lock this method holds.
        if (loader != null)
            loader.cancelled = true;
        clearTracks();
        loader = new TrackLoader(this);
        loader.start();
    }

    // Removes all tracks from the overlay
    public synchronized void clearTracks(){
        // Entries still queued for display belong to the cleared list and are dropped.
        TrackLoader.handler.removeMessages(-1);
        for (TrackItem entry : tracks)
            if (entry.shown){
                for (org.oscim.layers.a.a.c pl : entry.polylines)
                    super.b(pl);
            }
        tracks.clear();
        super.e();
    }

    /**
     * An entry in a track list.
     */
    private static class TrackItem {

        Track track;
        org.oscim.layers.a.a.c[] polylines;
        boolean shown;

        TrackItem(Track t){
            track = t;
        }

        boolean isShowable(){
            // polylines stays null when TrackPolylines was not ready, so such entries sit in the
            // list but are never drawn.
            return polylines != null && track.isVisible();
        }
    }

    private class TrackItemList extends ArrayList<TrackItem> {
    }

    private static class TrackLoader implements Runnable {

        private TrackItemList target;
        private ExecutorService executor;
        private TrackOverlayLayer layer;
        private volatile boolean cancelled;
        private static Handler handler;
        /**
         * Both are static and shared by every loader; each new TrackLoader overwrites owner, so
         * queued messages go to the layer that created the latest loader.
         */
        private static TrackOverlayLayer owner;

        static{
            handler= new Handler(){
                @Override
                public void handleMessage(Message message){
                    owner.showEntry((TrackItem) message.obj);
                }
            };
        }

        TrackLoader(TrackOverlayLayer target){
            owner = target;
            layer = target;
            this.target = target.tracks;
        }

        private void start(){
            executor = Executors.newFixedThreadPool(1);
            executor.execute(this);
        }

        @Override
        public void run() {
            // read and display visible tracks
            try {
                TrackList tracks = new TrackList(true);
                TrackPolylines pl;
                Message msg;
                long currentProject = Work.currentId();

                for (Track t : tracks){

                    if (currentProject == 0 || currentProject == t.getProjectId()) {
                        TrackItem t1 = new TrackItem(t);
                        // Polylines are built outside the lock; only the cancel check and the list
                        // update happen while holding it.
                        pl = new TrackPolylines(t);
                        synchronized (layer) {
                            if (cancelled)
                                break;
                            if (pl.getReady()) {
                                t1.polylines = pl.getPolylines();
                                msg = handler.obtainMessage(-1, t1);
                                handler.sendMessage(msg);
                            } else
                                t.setVisible(false);
                            target.add(t1);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Each loader owns a one-thread executor that is shut down after its single run.
            executor.shutdown();
            executor = null;
        }
    }
}
