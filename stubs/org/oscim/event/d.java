// Stand-in for the VTM map library (org.oscim): GestureListener (obfuscated name). Layers that implement it
// get the map's gestures, top layer first, until one returns true.
package org.oscim.event;

public interface d {
    boolean a(Gesture g, e event);
}
