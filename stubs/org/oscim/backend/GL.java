// Stand-in for the VTM map library (org.oscim): the GL interface. Nothing is drawn here: the calls are dropped.
package org.oscim.backend;

public class GL {
    /** uniform1f */
    public void a(int location, float x) {
    }

    /** uniform2f */
    public void a(int location, float x, float y) {
    }

    /** drawArrays */
    public void a(int mode, int first, int count) {
    }
}
