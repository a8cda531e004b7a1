/*
 * Imports a map JSON file: adventures, the overall extent, POI groups and POIs are read from it,
 * saved through their own classes and recorded in preferences, and the loaded adventures plus
 * extent come back as a MapLoadResult.
 */
package sollerix.lib.download;

import sollerix.lib.database.DatabaseManager;
import sollerix.lib.db.base.KeyIterable;
import sollerix.lib.db.base.RecordBase;
import sollerix.lib.maps.data.adventures.Adventure;
import sollerix.lib.maps.data.adventures.AdventureList;
import sollerix.lib.maps.data.adventures.PoiGroups;
import sollerix.lib.maps.data.adventures.Pois;
import sollerix.lib.settings.Preferences;

import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONObject;

public class MapLoader
{
	public static class MapLoadResult
	{
		private AdventureList adventures;
		private GeoBounds extent;
		
		private MapLoadResult( AdventureList p_adventures, GeoBounds p_extent ) 
		{
			this.adventures = p_adventures;
			this.extent = p_extent;
		}
		
		public AdventureList getAdventures() { return this.adventures; }
		public GeoBounds getExtent() { return this.extent; }
	}

	/**
	 * Returns null only when readJson gives null; a missing section is skipped, while a section
	 * that is present but not a JSON object makes its cast throw out of load.
	 */
	public static MapLoadResult load( File p_map_file  ) 
	{
		MapLoadResult r_result = null;
		
		JSONObject data = RecordBase.readJson( p_map_file );   
		
		if ( data != null ) {
			ArrayList<Adventure> adventureList = new ArrayList<>();
			SQLiteDatabase db = DatabaseManager.getMainWritable();
			JSONObject advs = (JSONObject) getJsonValue( data, "advs" );
			
			if ( advs != null ) {
				// Each adventure is built separately; one that throws or has a non-positive id is
				// dropped without stopping the others.
				for ( String key : new KeyIterable( advs.keys() ) ) {
					try {
						JSONObject advJson = (JSONObject) advs.get( key );
						Adventure adv = new Adventure( db, advJson );
						
						if ( adv.getId() > 0 )
							adventureList.add( adv );
					}
					catch( Exception e ) { /* IGNORED */ }
				}
			}
			
			// Closed before the later sections, which save through their own classes.
			if ( db != null )
				db.close();
			
			GeoBounds extent = null;
			JSONObject json = (JSONObject) getJsonValue( data, "extent" );
			
			if ( json != null )
				extent = GeoBounds.fromJson( json );
			
			json = (JSONObject) getJsonValue( data, "poi_groups" );
			
			if ( json != null ) {
				PoiGroups poi_groups = new PoiGroups( json );
				
				poi_groups.prepare();
				poi_groups.save();
			}
			
			json = (JSONObject) getJsonValue( data, "pois" );
			
			if ( json != null ) {
				Pois pois = new Pois( json );
				
				pois.prepare();
				pois.save();
			}
			
			// The boundary preference keeps its old value when the file has no usable extent.
			if ( extent != null )
				Preferences.getInstance().setAdventureBoundary( extent );
			
			// The returned list is read again from the file, not from the entries parsed above;
			// its ids go to preferences as a long array in list order.
			AdventureList adventures = new AdventureList( p_map_file );
			
			if ( adventures.size() != 0 ) {
				adventures.setChanged( false );
				adventures.save();
				
				long[] advIds = new long[adventures.size()];
				
				for ( int i=0; i < advIds.length; i++ ) {
					Adventure adv = adventures.get( i );
					
					advIds[i] = adv.getId();
					adv.getBounds();
				}
				
				Preferences.getInstance().setAdventureIds( advIds );
			}
			
			r_result = new MapLoadResult( adventures, extent );
		}
		
		return r_result;
	}
	
	/**
	 * Null for a missing key, since the exception from get is swallowed.
	 */
	private static Object getJsonValue( JSONObject p_json, String p_key )
	{
		Object r_value = null;
		
		try {
			r_value = p_json.get( p_key );
		}
		catch( Exception e ) {
			// IGNORED
		}
		
		return r_value;
	}
}
