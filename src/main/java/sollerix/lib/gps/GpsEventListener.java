package sollerix.lib.gps;

/**
 * The source of GPS events, handed to every GpsListener callback as its sender. GpsManager is the
 * one implementation.
 */
public interface GpsEventListener
{
}
