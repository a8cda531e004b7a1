// Stand-in for the VTM map library (org.oscim): LList (obfuscated name), a list item that holds data.
package org.oscim.utils.c;

public class b<T> extends a<b<T>> {
    /** The data. */
    public final T a;

    public b(T data) {
        a = data;
    }
}
