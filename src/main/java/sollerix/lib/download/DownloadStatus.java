/*
 * Keeps a static map-download state (a version triple, an enabled flag and an app version limit)
 * and persists it in preferences as one comma string "major,minor,patch,enabled,versionLimit".
 * setEnabled and save write that string, load parses it back, and the getters read the fields.
 */
package sollerix.lib.download;

import sollerix.lib.AppBase;
import sollerix.lib.settings.Preferences;

public class DownloadStatus
{
	private static int major = 1;
	private static int minor = 0;
	private static int patch = 0;
	private static boolean enabled = false;
	/**
	 * Highest app version code for which the enabled flag may stay set; load clears enabled when
	 * the running app is newer.
	 */
	private static int versionLimit = 1;
	
	private static int parseIntOrZero( String p_value )
	{
		int r_value = 0;
		
		try {
			r_value = Integer.parseInt( p_value );
		}
		catch( Exception e ) {
			r_value = 0;
		}
		
		return r_value;
	}
	
	/**
	 * versionLimit keeps its value.
	 */
	public static void reset() 
	{
		major = 0;
		minor = 0;
		patch = 0;
		enabled = false;
	}

	public static void save( int p_major, int p_minor, int p_patch )
	{
		major = p_major;
		minor = p_minor;
		patch = p_patch;
		
		String status = enabled ? "1" : "0";
		
		Preferences.getInstance().setLastDownload( Integer.toString( major ) + "," +
				  								   Integer.toString( minor ) + "," +
				  								   Integer.toString( patch ) + "," + 
				  								   status + "," +
				  								   Integer.toString( versionLimit ) );
	}
	
	public static void setEnabled( boolean p_enabled )
	{
		enabled = p_enabled;
		versionLimit = AppBase.getConfig().getVersionCode();
		
		if ( p_enabled ) {
			// Stores a zero version with the flag set, so isConfigured stays false until save
			// records a real version.
			String date = "0,0,0,1," + Integer.toString( versionLimit );
			Preferences.getInstance().setLastDownload( date );
		}
		else
			Preferences.getInstance().setLastDownload( "" );
	}
	
	public static void load()
	{
		String date = Preferences.getInstance().getLastDownload();
		
		if ( date != null ) {
			String[] parts = date.split(",");
			
			// An empty preference splits to one empty part, so it lands here and clears the state.
			if ( parts.length < 4 ) 
				reset();
			else {
				major = parseIntOrZero( parts[0] );
				minor = parseIntOrZero( parts[1] );
				patch = parseIntOrZero( parts[2] );
				enabled = parseIntOrZero( parts[3] ) == 1;
				
				// The limit is optional; with only four parts the field keeps its current value.
				// E.g. "2,1,0,1,30" with app version 31 loads 2.1.0 but disabled.
				if ( parts.length > 4 )
					versionLimit = parseIntOrZero( parts[4] );
				
				if ( versionLimit > 0  &&  AppBase.getConfig().getVersionCode() > versionLimit )
					enabled = false;
			}
		}
	}
	
	public static boolean isConfigured()
	{
		return major != 0   ||  minor != 0  ||  patch != 0; 
	}
	
	public static int getMajor() { if ( major < 0 ) load(); return major; }
	public static int getMinor() { if ( major < 0 ) load(); return minor; }
	public static int getPatch() { if ( major < 0 ) load(); return patch; }
	
	public static boolean isEnabled() { return enabled; }
}
