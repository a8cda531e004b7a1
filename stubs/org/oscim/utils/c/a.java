// Stand-in for the VTM map library (org.oscim): Inlist (obfuscated name), an item of a singly linked list.
package org.oscim.utils.c;

public class a<T extends a<T>> {
    /** Next item. */
    public T s;

    /** List (obfuscated name Inlist.List): a head and the items linked by s. */
    public static class a_2<T extends a<T>> {
        private T head;

        /** First item, or null. */
        public T h() {
            return head;
        }
    }
}
