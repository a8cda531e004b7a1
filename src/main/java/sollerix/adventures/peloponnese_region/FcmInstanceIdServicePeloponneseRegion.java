package sollerix.adventures.peloponnese_region;

import sollerix.lib.fcm.FcmInstanceIdService;

/**
 * Gives this app its own token refresh service; it sends the new token to the server.
 */
public class FcmInstanceIdServicePeloponneseRegion extends FcmInstanceIdService {
}
