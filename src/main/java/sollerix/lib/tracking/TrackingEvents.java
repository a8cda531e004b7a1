/*
 * Keeps a process-wide list of tracking listeners and sends each event to all of them in
 * registration order. Every method synchronizes on the class, so registration and delivery never
 * overlap across threads, and each listener runs while that lock is held. An exception thrown by
 * one listener is swallowed so that the remaining listeners are still called.
 */
package sollerix.lib.tracking;

import java.util.ArrayList;

public class TrackingEvents
{
  public interface TrackingListener
    {
    public void onTrackSelected ( long ix );
    public void onPointAdded ( long ix, int speed );
    public void onTimeUpdated ( long ix, long time );
    public void onTrackRemoved ( long ix );
    }
  
  /**
   * A listener added twice is called twice, and removeListener drops only one occurrence.
   */
  private static ArrayList<TrackingListener> listeners;
  
  static
    {
    listeners = new ArrayList<TrackingListener>();
    }
    
  public static synchronized void addListener ( TrackingListener listener )
    {
    listeners.add( listener );
    }

  public static synchronized void removeListener ( TrackingListener listener )
    {
    listeners.remove( listener );
    }

  public static synchronized void notifyTrackSelected ( long ix )
    {
    for ( TrackingListener el: listeners )
      {
      // Listeners must not add or remove listeners from inside a callback. Doing so changes the
      // list under this for-each, and ArrayList's iterator then throws
      // ConcurrentModificationException, which this catch does not cover.
      try { el.onTrackSelected( ix ); } catch ( Exception e ) {}
      }
    }
  
  public static synchronized void notifyPointAdded ( long ix, int speed )
    {
    for ( TrackingListener el: listeners )
      {
      try { el.onPointAdded( ix, speed ); } catch ( Exception e ) {}
      }
    }
    
  public static synchronized void notifyTimeUpdated ( long ix, long delta )
    {
    for ( TrackingListener el: listeners )
      {
      // The second value is passed unchanged as the listener's time argument.
      try { el.onTimeUpdated( ix, delta ); } catch ( Exception e ) {}
      }
    }
    
  public static synchronized void notifyTrackRemoved ( long ix )
    {
    for ( TrackingListener el: listeners )
      {
      try { el.onTrackRemoved( ix ); } catch ( Exception e ) {}
      }
    }
  }
