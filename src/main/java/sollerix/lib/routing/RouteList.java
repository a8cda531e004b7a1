/*
 * A plain list type for routes, with no members of its own.
 */
package sollerix.lib.routing;

import java.util.ArrayList;

public class RouteList extends ArrayList<Route> {
}
