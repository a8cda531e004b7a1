/*
 * Turns Tap, LongPress, DoubleTap and Press gestures into map coordinates and forwards them to the
 * GestureHandler set with setListener. a(Gesture, e) picks the handler by gesture type and returns
 * the listener's result, or false when no listener is set or the gesture is another kind; d_ drops
 * the listener before the superclass call.
 */
package sollerix.lib.maps.layers;

import sollerix.lib.maps.data.adventures.AdventurePoint;
import sollerix.lib.maps.providers.GestureHandler;

import org.oscim.event.Gesture;

public class GestureLayer extends org.oscim.layers.tile.a.a implements org.oscim.event.d
{
	private GestureHandler listener;

	public GestureLayer(org.oscim.map.b map, org.oscim.tiling.d l, int zoomLevel)
	{
		super(map, l);
		super.a(zoomLevel);
	}

	private AdventurePoint toMapPoint(org.oscim.event.e e)
	{
		// Builds the point from a() and b() of what b_3.i().b returns for e.b() and e.c().
		org.oscim.core.c l = b_3.i().b(e.b(), e.c());
		return new AdventurePoint(l.a(), l.b());
	}

	private boolean handleTap(org.oscim.event.e e)
	{
		// Each handle method converts the event only when a listener is present, and the
		// listener's result decides whether the gesture counts as consumed.
		boolean consumed = false;

		if (listener != null)
		{
			AdventurePoint point = toMapPoint(e);
			consumed = listener.onTap(point.getLongitude(), point.getLatitude(), e);
		}

		return consumed;
	}

	private boolean handleLongPress(org.oscim.event.e e)
	{
		boolean consumed = false;

		if (listener != null)
		{
			AdventurePoint point = toMapPoint(e);
			consumed = listener.onLongPress(point.getLongitude(), point.getLatitude(), e);
		}

		return consumed;
	}

	private boolean handleDoubleTap(org.oscim.event.e e)
	{
		boolean consumed = false;

		if (listener != null)
		{
			AdventurePoint point = toMapPoint(e);
			consumed = listener.onDoubleTap(point.getLongitude(), point.getLatitude(), e);
		}

		return consumed;
	}

	private boolean handlePress(org.oscim.event.e e)
	{
		boolean consumed = false;

		if (listener != null)
		{
			AdventurePoint point = toMapPoint(e);
			consumed = listener.onPress(point.getLongitude(), point.getLatitude(), e);
		}

		return consumed;
	}

	public void setListener(GestureHandler value)
	{
		listener = value;
	}

	// override

	@Override
	public boolean a(Gesture g, org.oscim.event.e e)
	{
		if (g instanceof Gesture.Tap)
		{
			return handleTap(e);
		}
		else if (g instanceof Gesture.LongPress)
		{
			return handleLongPress(e);
		}
		else if (g instanceof Gesture.DoubleTap)
		{
			return handleDoubleTap(e);
		}
		else if (g instanceof Gesture.Press)
		{
			return handlePress(e);
		}

		return false;
	}

	@Override
	public void d_()
	{
		listener = null;
		super.d_();
	}
}
