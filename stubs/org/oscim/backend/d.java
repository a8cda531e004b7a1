// Stand-in for the VTM map library (org.oscim): GLAdapter (obfuscated name).
package org.oscim.backend;

public final class d {
    public static final GL a_4 = new GL();

    private d() {
    }
}
