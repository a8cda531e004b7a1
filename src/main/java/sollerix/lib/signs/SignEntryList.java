/*
 * An ArrayList of SignEntry objects that adds no behaviour of its own.
 */
package sollerix.lib.signs;

import java.util.ArrayList;

public class SignEntryList extends ArrayList<SignEntry> {

}
