/*
 * Boot receiver for this app, with no additions to the shared base receiver.
 */
package sollerix.adventures.peloponnese_region;

import sollerix.lib.BootReceiver;

public class BootReceiverPeloponneseRegion extends BootReceiver {
}
