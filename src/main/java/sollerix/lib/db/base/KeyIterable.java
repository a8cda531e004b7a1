package sollerix.lib.db.base;

import java.util.Iterator;

/**
 * Lets a for-each loop walk an iterator, such as JSONObject.keys(). It can be walked once.
 */
public class KeyIterable implements Iterable<String> {

    private final Iterator<String> keys;

    public KeyIterable(Iterator<String> keys) {
        this.keys = keys;
    }

    @Override
    public Iterator<String> iterator() {
        return keys;
    }
}
