package sollerix.lib.net;

/**
 * The client side a RequestMessage is sent from. It carries nothing of its own yet.
 */
public class RequestClient {
}
