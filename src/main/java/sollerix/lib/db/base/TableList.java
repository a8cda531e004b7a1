/*
 * Ordered list of table definitions that a database returns from getTables.
 */
package sollerix.lib.db.base;

import java.util.ArrayList;

public class TableList extends ArrayList<TableBase> {
}
