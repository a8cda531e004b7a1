// Stand-in for the VTM map library (org.oscim): paint constants.
package org.oscim.backend.canvas;

public interface Paint {
    enum Cap {
        BUTT, ROUND, SQUARE
    }
}
