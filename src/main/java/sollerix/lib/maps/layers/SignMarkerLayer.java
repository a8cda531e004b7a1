/*
 * Shows work-item sign markers that load on a background thread, and routes tap and long-press
 * gestures to a SignListener. The constructor calls load(), which clears the list, records a new
 * SignLoader as currentLoader and starts it. The loader adds the visible items of the current
 * project through addSignFrom, and it stops as soon as a newer loader has replaced it. When the
 * loader finishes, a Handler message leads to refreshLater, which calls d() 250 ms later. Signs
 * sit in a CopyOnWriteArrayList that gesture handling reads while the loader thread appends.
 */
package sollerix.lib.maps.layers;

import sollerix.lib.maps.providers.MapBubble;
import sollerix.lib.signs.Work;
import sollerix.lib.signs.work.PoiBubble;
import sollerix.lib.signs.work.WorkItem;
import sollerix.lib.signs.work.WorkItemList;
import sollerix.lib.signs.work.WorkItemMarker;

import android.os.Handler;
import android.os.Message;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.oscim.android.MapView;
import org.oscim.event.Gesture;
import org.oscim.layers.marker.MarkerSymbol;
import org.slf4j.LoggerFactory;

public class SignMarkerLayer<Item extends org.oscim.layers.marker.c> extends org.oscim.layers.marker.d implements org.oscim.event.d {
	public interface SignListener<T> {
		/**
		 * Callbacks always receive the marker as a WorkItemMarker; the type parameter is not used
		 * by the methods.
		 */
		boolean onTap(int index, WorkItemMarker signItem);
		boolean onLongPress(int index, WorkItemMarker signItem);
	}

	static final org.slf4j.Logger log = LoggerFactory.getLogger(SignMarkerLayer.class);

	private List<Item> signs;
	private final org.oscim.core.f tmpPoint = new org.oscim.core.f();

	private int          maxCount = Integer.MAX_VALUE;
	private SignListener<WorkItemMarker> listener;
	private MapBubble    provider;
	private MapView      mapView;
	private SignLoader   currentLoader;

	public SignMarkerLayer(MapView mapView, SignListener<WorkItemMarker> listener) {
		// The default symbol is null, so the hit test needs a symbol on every marker; addSign sets
		// one on each marker it creates.
		super(mapView.a(), null);
		this.mapView = mapView;
		signs = new CopyOnWriteArrayList<Item>();
		this.listener = listener;
		provider = new PoiBubble(mapView);
		load();
	}

	@Override
	public boolean a(Gesture e, org.oscim.event.e mev) {
		if (e instanceof Gesture.Tap) {
			return handleHit(mev, tapHandler);
		} else if (e instanceof Gesture.LongPress) {
			return handleHit(mev, longPressHandler);
		}
		return false;
	}

	private final ItemMarkerLayer.IndexAction tapHandler = new ItemMarkerLayer.IndexAction() {
		@Override
		public boolean perform(int index) {
			if (listener == null) {
				return false;
			}
			// For a WorkItemMarker the tap is always consumed: if the listener declines it,
			// updateLayerPosition is called when c or b_3 is a non-empty string. Any other item
			// falls through to onSignTap, which returns false.
			Item item = signs.get(index);
			if (item instanceof WorkItemMarker) {
				if (onSignTap(index, item)) {
					return true;
				}
				if ((item.c != null && item.c.length() != 0)
				 || (item.b_3 != null && item.b_3.length() != 0)) {
					((WorkItemMarker) item).updateLayerPosition(provider, mapView);
				}

				return true;
			}
			return onSignTap(index, item);
		}
	};

	protected boolean onSignTap(int index, Item marker) {
		if (marker instanceof WorkItemMarker) {
			return listener.onTap(index, (WorkItemMarker) marker);
		}
		return false;
	}

	private final ItemMarkerLayer.IndexAction longPressHandler = new ItemMarkerLayer.IndexAction() {
		@Override
		public boolean perform(int index) {
			// The listener check short-circuits; onSignLongPress then casts the item, which must
			// be a WorkItemMarker.
			return (listener != null && onSignLongPress(index, signs.get(index)));
		}
	};

	protected boolean onSignLongPress(int index, Item marker) {
		return listener.onLongPress(index, (WorkItemMarker) marker);
	}

	/**
	 * Follows the same selection rules as ItemMarkerLayer.handleHit: a contained marker with the
	 * largest projected y wins, otherwise the nearest one within 50 pixels. Items that are not
	 * WorkItemMarker are skipped, and there is no default symbol to fall back on.
	 */
	protected boolean handleHit(org.oscim.event.e mev, ItemMarkerLayer.IndexAction action) {

		final int numItems = signs.size();

		if (numItems == 0) {
			return false;
		}

		int eventX = (int) mev.b() - b_3.a() / 2;
		int eventY = (int) mev.c() - b_3.b() / 2;

		// nearest marker to event position
		int nearest = -1;
		double minDist = Double.MAX_VALUE;
		double minY = -Double.MAX_VALUE;

		// check marker bounding boxes if 'point' is inside.
		// select from candidates the marker with
		// 'y' closer to event 'y'
		int select = -1;

		// max distance (squared) of event to a marker
		double maxDistance = 50 * 50;

		org.oscim.core.a bbox = b_3.a(128);
		org.oscim.map.d mapPosition = b_3.i();
		for (int i = 0; i < numItems; i++) {
			Item item = signs.get(i);
			if (!(item instanceof WorkItemMarker)) {
				continue;
			}
			// check if visible
			if (!bbox.a(item.d)) {
				continue;
			}

			// get screen coordinates
			mapPosition.a(item.a(), tmpPoint);
			float dx = (float) (tmpPoint.a - eventX);
			float dy = (float) (tmpPoint.b - eventY);

			MarkerSymbol it = item.h();

			// check if 'point' is inside
			if (it.a(dx, dy)) {
				if (tmpPoint.b > minY) {
					minY = tmpPoint.b;
					select = i;
				}
			}
			if (select >= 0) {
				// found a touched marker
				continue;
			}

			double currentDist = (dx * dx) + (dy * dy);
			// get closest marker to event position
			if (currentDist > maxDistance) {
				continue;
			} else {
				// check if current marker is closer to event
				if (currentDist <= minDist) {
					minDist = currentDist;
					nearest = i;
				}
			}
		}

		if (select < 0)
			select = nearest;

		if (select >= 0) {
			if (action.perform(select)) {
				d_4.a();
				b_3.c();
				return true;
			}
		}

		return false;
	}

	private static class SignLoader implements Runnable {
		private ExecutorService executor;
		/**
		 * The owner field is static, so it holds the layer passed to the most recently constructed
		 * SignLoader, and the static handler refreshes that layer.
		 */
		private static SignMarkerLayer owner;

		SignLoader(SignMarkerLayer overlay) {
			owner = overlay;
		}

		private void start() {
			// Each start creates its own single-thread executor, and run shuts it down when it
			// finishes.
			executor = Executors.newFixedThreadPool(1);
			executor.execute(this);
		}

		@Override
		public void run() {
			try {
				long projectId = Work.currentId();
				WorkItemList workItems = new WorkItemList();
				for (WorkItem workItem: workItems) {
					// A project id of 0 loads items of every project; hidden items are skipped.
					if (projectId == 0 || projectId == workItem.getProjectId()) {
						if (workItem.isVisible()) {
							// A false return means load() has installed a newer loader, so this
							// one stops adding.
							if (!owner.addSignFrom(this, workItem)) {
								break;
							}
						}
					}
				}
				// Both the success and failure paths send a message, and handleMessage ignores its
				// contents and only calls refreshLater.
				Message msg = handler.obtainMessage(-1, workItems);
				handler.sendMessage(msg);
			} catch (Exception e) {
				log.error("Loading work items failed", e);
				handler.sendEmptyMessage(-1);
			}
			// Exceptions are caught, so the executor is shut down even when loading fails.
			executor.shutdown();
			executor = null;
		}

		private static Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				owner.refreshLater();
			}
		};
	}

	/**
	 * A null item is ignored; the new marker gets a symbol centered on its hotspot, built from the
	 * item's RoundMap bitmap. Unlike removeSign, this method does not call d().
	 */
	private synchronized void addSign(WorkItem workItem) {
		if (workItem == null) {
			return;
		}
		WorkItemMarker marker = new WorkItemMarker(workItem);
		marker.a(new MarkerSymbol(workItem.getBitmap(SvgBitmap.ViewType.RoundMap), MarkerSymbol.HotspotPlace.CENTER));
		marker.setTitle(workItem.getName());
		signs.add((Item) marker);
	}

	/**
	 * Shares the instance lock with load(), so changing currentLoader and adding a sign never
	 * interleave.
	 */
	private synchronized boolean addSignFrom(SignLoader loader, WorkItem workItem) {
		if (loader != currentLoader) {
			return false;
		}
		addSign(workItem);
		return true;
	}

	public boolean removeSign(final Item marker) {
		final boolean res = signs.remove(marker);
		d();

		return res;
	}

	@Override
	protected org.oscim.layers.marker.b b(final int position) {
		return getItem(position);
	}

	protected Item getItem(final int position) {
		return signs.get(position);
	}

	public synchronized void load() {
		// The list is cleared before the new loader is recorded, and an older loader stops at its
		// next item.
		signs.clear();
		SignLoader loader = new SignLoader(this);
		currentLoader = loader;
		loader.start();
	}

	private void refreshLater() {
		// The handler is created on the thread that calls refreshLater, which here is the thread
		// where the static handler's messages are delivered.
		final Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				d();
			}
		}, 250);
	}

	/**
	 * Keeps the last match because the loop has no break, removes it, then always adds the freshly
	 * loaded item whether or not it is visible.
	 */
	public synchronized void updateSign(long workId) {
		Item update = null;
		for (Item item: signs) {
			if (((WorkItemMarker) item).getItem().getId() == workId) {
				update = item;
			}
		}
		if (update != null) {
			removeSign(update);
		}
		addSign(WorkItem.load(workId));
		super.d();
	}

	public synchronized void removeSignById(long workId) {
		Item update = null;
		for (Item item: signs) {
			if (((WorkItemMarker) item).getItem().getId() == workId) {
				update = item;
			}
		}
		// d() runs inside removeSign and super.d() runs again after it, both only when a match was
		// found.
		if (update != null) {
			removeSign(update);
			super.d();
		}
	}

	@Override
	public int c_() {
		return Math.min(signs.size(), maxCount);
	}

}
