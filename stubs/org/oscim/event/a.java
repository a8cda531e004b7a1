// Stand-in for the VTM map library (org.oscim): Event (obfuscated name), the kind of a map event.
package org.oscim.event;

public final class a {
    private final String name;

    public a(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
