package sollerix.lib.exchange;

/**
 * The content a format's parser builds from a file (GpxDocument, KmlDocument).
 */
public interface ExchangeDocument
{
}
