/*
 * Keeps a list of waypoint markers and turns tap and long-press gestures into listener callbacks
 * that carry the index of the hit marker. The gesture method sends the event to handleHit, which
 * picks one marker and runs an IndexAction (tapHandler or longPressHandler) on its index. Each
 * handler casts the item to TrackMarkerItem before calling the listener. The items list is shared
 * by the hit test, the add and remove methods, updateItem and reload, and reload rebuilds it from
 * the stored waypoints of the current project. Each public mutator calls d() after changing the
 * list.
 */
package sollerix.lib.maps.layers;

import java.util.ArrayList;
import java.util.List;

import sollerix.lib.signs.Work;
import sollerix.lib.tracking.Waypoint;
import sollerix.lib.tracking.WaypointIcons;
import sollerix.lib.tracking.WaypointList;

import org.oscim.event.Gesture;
import org.oscim.layers.marker.MarkerSymbol;
import org.slf4j.LoggerFactory;

public class ItemMarkerLayer<Item extends org.oscim.layers.marker.c> extends org.oscim.layers.marker.d implements org.oscim.event.d {
	/**
	 * Runs a gesture action for the marker at a list index; a true result makes handleHit consume
	 * the event.
	 */
	public interface IndexAction {
		boolean perform(final int index);
	}

	public interface ItemListener<T> {
		boolean onTap(int index, T markerInterface);
		boolean onLongPress(int index, T markerInterface);
	}

	static final org.slf4j.Logger log = LoggerFactory.getLogger(ItemMarkerLayer.class);

	private final MarkerSymbol defaultSymbol;
	private final List<Item> items;
	private final org.oscim.core.f tmpPoint = new org.oscim.core.f();

	/**
	 * Caps the count returned by c_(); nothing here changes it, so the full list size is reported.
	 */
	private int maxCount = Integer.MAX_VALUE;
	private WaypointIcons       tracker;
	private ItemListener<TrackMarkerItem> listener;

	public ItemMarkerLayer(final org.oscim.map.b map, WaypointIcons tracker, ItemListener<TrackMarkerItem> listener) {
		this(map, new ArrayList<Item>(), tracker, listener);
	}

	/**
	 * The given list is stored as is, and later add, remove and clear calls change that same list;
	 * tracker must be non-null because its default symbol is read at once.
	 */
	public ItemMarkerLayer(final org.oscim.map.b map, final List<Item> markerItems, WaypointIcons tracker, ItemListener<TrackMarkerItem> listener) {
		super(map, tracker.getDefaultSymbol());
		this.tracker = tracker;
		defaultSymbol = tracker.getDefaultSymbol();
		items = markerItems;
		this.listener = listener;
		d();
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

	private final IndexAction tapHandler = new IndexAction() {
		@Override
		public boolean perform(int index) {
			// The null check short-circuits, so onItemTap never runs without a listener and the
			// tap is then not consumed.
			return (listener != null && onItemTap(index, items.get(index)));
		}
	};

	protected boolean onItemTap(int index, Item marker) {
		// Every item must be a TrackMarkerItem, or this cast throws ClassCastException.
		return listener.onTap(index, (TrackMarkerItem) marker);
	}

	private final IndexAction longPressHandler = new IndexAction() {
		@Override
		public boolean perform(int index) {
			return (listener != null && onItemLongPress(index, items.get(index)));
		}
	};

	protected boolean onItemLongPress(int index, Item marker) {
		return listener.onLongPress(index, (TrackMarkerItem) marker);
	}

	protected boolean handleHit(org.oscim.event.e mev, IndexAction action) {

		final int numItems = items.size();

		if (numItems == 0) {
			return false;
		}

		// The event position is shifted by half of b_3.a() and b_3.b() so it can be compared with
		// the marker points projected below.
		int eventX = (int) mev.b() - b_3.a() / 2;
		int eventY = (int) mev.c() - b_3.b() / 2;

		// nearest marker to event position
		int nearest = -1;
		double minDist = Double.MAX_VALUE;
		// Starts at the lowest double so that the first marker whose symbol contains the event is
		// always selected.
		double minY = -Double.MAX_VALUE;

		// check marker bounding boxes if 'point' is inside.
		// select from candidates the marker with
		// 'y' closer to event 'y'
		int select = -1;

		// max distance (squared) of event to a marker
		double maxDistance = 50 * 50;

		org.oscim.core.a bbox = b_3.a(128);
		for (int i = 0; i < numItems; i++) {
			Item item = items.get(i);
			// check if visible
			if (!bbox.a(item.d))
				continue;

			// get screen coordinates
			b_3.i().a(item.a(), tmpPoint);
			float dx = (float) (tmpPoint.a - eventX);
			float dy = (float) (tmpPoint.b - eventY);

			MarkerSymbol it = item.h();
			// A marker without its own symbol is hit-tested with the layer's default symbol.
			if (it == null)
				it = defaultSymbol;

			// check if 'point' is inside
			if (it.a(dx, dy)) {
				if (tmpPoint.b > minY) {
					minY = tmpPoint.b;
					select = i;
				}
			}
			// Once any symbol contains the event, later markers are only tested for containment
			// and no longer for distance, so a direct hit always beats a nearby miss.
			if (select >= 0) {
				// found a touched marker
				continue;
			}

			// Squared screen distance: dx=30, dy=40 gives 2500, which equals maxDistance and still
			// counts; because of <=, a tie goes to the later index.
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

		// Only when the action returns true are d_4.a() and b_3.c() called and the gesture
		// reported as consumed.
		if (select >= 0) {
			if (action.perform(select)) {
				d_4.a();
				b_3.c();
				return true;
			}
		}

		return false;
	}

	/**
	 * Returns the list's own result, but d() runs even when nothing was added.
	 */
	public boolean addAll(final List<Item> list) {
		final boolean res = items.addAll(list);
		d();

		return res;
	}

	public boolean addItem(final Item marker) {
		final boolean res = items.add(marker);
		d();

		return res;
	}

	public boolean removeItem(final Item marker) {
		final boolean res = items.remove(marker);
		d();

		return res;
	}

	@Override
	protected org.oscim.layers.marker.b b(final int position) {
		return getItem(position);
	}

	protected Item getItem(final int position) {
		return items.get(position);
	}

	/**
	 * With doPopulate false the list is emptied without calling d().
	 */
	public void clearItems(boolean doPopulate) {
		items.clear();
		if (doPopulate) { d(); }
	}

	public void reload() {
		items.clear();
		// A project id of 0 disables filtering, so every stored waypoint is added.
		long projectId = Work.currentId();
		WaypointList waypoints = new WaypointList(true);
		for (Waypoint w: waypoints) {
			if (projectId != 0 && projectId != w.getProjectId()) {
				continue;
			}
			// Each item goes through addItem, so d() runs once per waypoint and once more after
			// the loop.
			addItem((Item) new TrackMarkerItem(w));
		}
		super.d();

	}

	public void refresh() {
		clearItems(true);
	}

	/**
	 * Matches on getDbId and replaces the first match; a summary that is not visible is only
	 * removed, while a visible one gets its symbol from tracker and is appended.
	 */
	public synchronized void updateItem(TrackMarkerItem data) {
		Item update = null;
		for (Item item: items) {
			if (((TrackMarkerItem) item).getSummary().getDbId() == data.getSummary().getDbId()) {
				update = item;
				break;
			}
		}
		if (update != null) {
			removeItem(update);
		}
		if (data.getSummary().isVisible()) {
			data.a(tracker.getSymbol(data.getSummary().getSymbol()));
			addItem((Item) data);
		}
	}

	/**
	 * Returns false when no item has the same getDbId; otherwise it removes the first match.
	 */
	public boolean removeById(TrackMarkerItem data) {
		Item update = null;
		for (Item item: items) {
			if (((TrackMarkerItem) item).getSummary().getDbId() == data.getSummary().getDbId()) {
				update = item;
				break;
			}
		}
		if (update == null) {
			return false;
		}
		removeItem(update);
		return true;
	}

	@Override
	public int c_() {
		return Math.min(items.size(), maxCount);
	}

}
