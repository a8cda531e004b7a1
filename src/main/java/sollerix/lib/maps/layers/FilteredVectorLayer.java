/*
 * Decides per map element whether a tile keeps it: polygon geometry is always accepted, and other
 * elements are accepted once any entry in filters accepts them.
 */
package sollerix.lib.maps.layers;

import org.oscim.core.GeometryBuffer;
import org.oscim.layers.tile.MapTile;

public class FilteredVectorLayer extends org.oscim.layers.tile.vector.a
{
	private org.oscim.utils.c.a.a_2<org.oscim.utils.c.b<org.oscim.layers.tile.vector.a.a_2>> filters = new org.oscim.utils.c.a.a_2<>();

	public FilteredVectorLayer(org.oscim.map.b map, org.oscim.tiling.d l)
	{
		super(map, l);
	}

	// override

	@Override
	public boolean a(MapTile t, org.oscim.renderer.bucket.g b, org.oscim.core.d mapData)
	{
		if (mapData.e == GeometryBuffer.GeometryType.POLY)
		{
			return true;
		}

		// Walks from filters.h() through each node's s; an empty list rejects every non-polygon
		// element.
		for (org.oscim.utils.c.b it = filters.h(); it != null; it = (org.oscim.utils.c.b)it.s)
		{
			if (((org.oscim.layers.tile.vector.a.a_2)it.a).a(t, b, mapData))
			{
				return true;
			}
		}

		return false;
	}
}
