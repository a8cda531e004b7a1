/*
 * Fetches a packed tile file for the configured default map and unpacks it into the tile store,
 * each on a background thread reporting to one DownloadListener. download deletes any old file,
 * then MapDownloadThread streams the server copy to disk; checkExisting starts MapVerifyThread,
 * which reads that file record by record, writes each tile through MapTileWriter and then deletes
 * the file. Both threads read the static cancelled flag, so cancel stops whichever one is running
 * and onFinished still fires, with false.
 */
package sollerix.lib.download;

import sollerix.lib.AppBase;
import sollerix.lib.Shared;
import sollerix.lib.maps.map.source.TileSource;
import sollerix.lib.maps.providers.MapTileWriter;
import sollerix.lib.net.WebClient;
import sollerix.lib.settings.Preferences;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class MapDownloader
{
	/**
	 * onStarted runs on the caller's thread; onProgress and onFinished run on the worker thread.
	 */
	public interface DownloadListener
	{
		public void onStarted();
		public void onProgress( long max_size, long current_size );
		public void onFinished( boolean success );
	}
	
	private class MapDownloadThread extends Thread
	{
		private MapDownloader owner;
		private File file;
		private long totalBytes;
		
		MapDownloadThread( MapDownloader p_owner, File p_file ) 
		{
			owner = p_owner;
			file = p_file;
		}
		
		public void run() 
		{
			android.os.Process.setThreadPriority( android.os.Process.THREAD_PRIORITY_BACKGROUND );
			boolean success = false;
			InputStream input = null;
			FileOutputStream output = null;
			HttpURLConnection connection = null;
			
            try {
            	// The file name built in the constructor is appended to the base URL, which then
            	// goes through WebClient.serverUrl.
            	URL url = WebClient.serverUrl( new URL( "http://www.mapserver.example/map_zip/" + owner.fileName ) );
               
               connection = (HttpURLConnection) url.openConnection();
               connection.setFollowRedirects( false );
               connection.setUseCaches( false );
               connection.setConnectTimeout( 15000 );
               connection.setReadTimeout( 30000 );

               // this will be useful so that you can show a typical 0-100% progress bar
               totalBytes = connection.getContentLength();

               input = connection.getInputStream();
               output = new FileOutputStream( file );

               byte data[] = new byte[1024];
               long total = 0;
               int count;

               // Progress is reported after every chunk of up to 1024 bytes; when the server sends
               // no length, max_size is -1.
               while ( ( count = input.read( data ) ) != -1 ) {
            	   if ( cancelled )
            		   break;
            	   
                   total += count;
                   output.write( data, 0, count );
                   
                   owner.notifyProgress( totalBytes, total );
               }

               input.close();
               output.close();
               
               // A cancelled or failed download deletes the partial file so it is not left for
               // checkExisting.
               if ( cancelled ) {
            	   file.delete();
            	   success = false;
               }
               else
            	   success = true;
           }
           catch ( Exception e ) {
        	   success = false;
               e.printStackTrace();
               file.delete();
           }
           finally {
               try {
                   if ( input != null )
                       input.close();
               }
               catch ( IOException e ) {
                   e.printStackTrace();
               }
               try {
                   if ( output != null )
                       output.close();
               }
               catch ( IOException e ) {
                   e.printStackTrace();
               }
               if ( connection != null )
                   connection.disconnect();
           }
            
            // Runs after the streams are closed, on success and failure alike.
            owner.notifyFinished( success );
		}
		
	}
	
	private class MapVerifyThread extends Thread
	{
		private MapDownloader owner;
		private File file;
		private long totalBytes;
		
		MapVerifyThread( MapDownloader p_owner, File p_file ) 
		{
			owner = p_owner;
			file = p_file;
		}
		
		/**
		 * File layout: int total size, int header length, UTF-8 header, then records of int row,
		 * col, zoom and size followed by size bytes; a row of 0 ends the stream.
		 */
		public void run() 
		{
			android.os.Process.setThreadPriority( android.os.Process.THREAD_PRIORITY_BACKGROUND );
			boolean success = false;
			FileInputStream fis = null;
			DataInputStream inFile = null; 
			int row;
			int col;
			int zoom;
			int data_size;
			int max_zoom = owner.mapInfo.getMaxNativeZoom();
			
			totalBytes = file.length();
			MapTileWriter writer = new MapTileWriter();
			
            try {
            	fis = new FileInputStream( file );
            	inFile = new DataInputStream( fis );
				
				owner.totalBytes = inFile.readInt();
				
				int header_size = inFile.readInt();
				
				// available() on a file stream gives the bytes left, so a header length beyond the
				// file is rejected before the array is allocated.
				if ( header_size < 0  ||  header_size > fis.available() )
					throw new IOException( "Invalid header size: " + header_size );
				
				byte[] header = new byte[header_size];
				inFile.readFully( header, 0, header_size );
				owner.header = new String( header, "UTF-8" );

				while ( fis.available() > 0 ) {
					switch ( row = inFile.readInt() ) {
					case 0: 
    					row = -1;
        				break;                                   			
					default:
    					col = inFile.readInt();
    					zoom = inFile.readInt();
    					data_size = inFile.readInt();
    					
    					// A tile shorter than the 8-byte signature or longer than the rest of the
    					// file aborts the whole pass.
    					if ( data_size < pngSignature.length  ||  data_size > fis.available() )
    						throw new IOException( "Invalid tile size: " + data_size );
    					
    					byte[] data = new byte[data_size];
    					
    					inFile.readFully( data, 0, data_size );
    					
    					// The first 8 bytes of each tile are overwritten with the PNG signature
    					// before storing.
    					for ( int i = 0; i < pngSignature.length; ++i )
    						data[i] = pngSignature[i];
    					
    					writer.store( data, max_zoom, zoom, col, row );

    					// Progress is bytes consumed: file length minus bytes still unread.
    					owner.notifyProgress( totalBytes, totalBytes - fis.available() );
        				break;             
					}
					
					if ( row == -1  ||  cancelled )
						break;
				}
				
				success = !cancelled;
           }
           catch ( Exception e ) {
        	   success = false;
               e.printStackTrace();
           }
            finally {
            	// release all resources...
            	if ( inFile != null ) {
            		try {
            			inFile.close();
            		}
            		catch ( IOException e ) {
            			e.printStackTrace();
            		}
            	}
            	
            	if ( fis != null ) {
            		try {
            			fis.close();
            		}
            		catch ( IOException e ) {
            			e.printStackTrace();
            		}
            	}
            }
			
            // The packed file is removed whether or not unpacking succeeded, so a later
            // checkExisting reports false until download runs again.
            file.delete();
            
            owner.notifyFinished( success );
		}
		
	}
	
	private TileSource mapInfo;
	private DownloadListener listener;
	private String fileName;
	private String header;
	
	private int totalBytes;
	/**
	 * Static, so it is shared by all instances; download and checkExisting reset it to false
	 * before starting.
	 */
	private static volatile boolean cancelled;
	
	private final static byte[] pngSignature = 
	{
		(byte)137,  // 0x89
		(byte) 80,  // 0x50
		(byte) 78,  // 0x4e
		(byte) 71,  // 0x47
		(byte) 13,  // 0x0d
		(byte) 10,  // 0x0a
		(byte) 26,  // 0x1a
		(byte) 10
    };         
	                        
	public MapDownloader( TileSource p_map_info )
	{
		this.mapInfo = p_map_info;
		
		// E.g. default map X at native zoom 16 gives "X_16.map", used both for the URL and the
		// local file.
		this.fileName = Shared.AppConfig.getDefaultMap() + "_" + this.mapInfo.getMaxNativeZoom() + ".map";
	}
	
	public static void cancel()
	{
		cancelled = true;
	}
	
	private void notifyProgress( long p_max_size, long p_current_size )
	{
		if ( listener != null )
			listener.onProgress( p_max_size, p_current_size );
	}
	
	private void notifyFinished( boolean p_success )
	{
		if ( listener != null )
			listener.onFinished( p_success );
	}
	
	private void notifyStarted()
	{
		if ( listener != null )
			listener.onStarted();
	}
	
	private File resolveFile()
	{
		return new File( Preferences.getActiveMapPath() + File.separator + this.fileName );
	}
	
	public void download( DownloadListener p_listener )
	{
		cancelled = false;
		
		this.listener = p_listener;
		
		notifyStarted();
		
		File file = resolveFile();
		
		// Parent directories are created only when the file is absent; an existing file implies
		// they exist.
		if ( file.exists() )
			file.delete();
		else
			file.getParentFile().mkdirs();
		
        new MapDownloadThread( this, file ).start();
	}
	
	public void checkExisting( DownloadListener p_listener )
	{
		cancelled = false;
		
		this.listener = p_listener;
		
		notifyStarted();
		
		File file = resolveFile();
		
        // A missing file reports failure at once, on the caller's thread.
        if ( !file.exists() )
        	notifyFinished( false );
        else
        	new MapVerifyThread( this, file ).start();
	}
}
