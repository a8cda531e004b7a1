// Stand-in for the VTM map library (org.oscim): Point (obfuscated name).
package org.oscim.core;

public class f {
    public double a;
    public double b;

    public f() {
    }
}
