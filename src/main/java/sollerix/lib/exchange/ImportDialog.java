/*
 * init must be called before the dialog is shown, because onStart passes its uri to a background
 * task that is started only once. The task parses the file through ExchangeFormat.importFrom and,
 * when data was found, saves every track and waypoint in one transaction on the main database.
 * Back on the UI thread the dialog dismisses itself and tells the listener whether anything was
 * imported and, if so, the extent of the imported items.
 */
package sollerix.lib.exchange;

import sollerix.lib.R;
import sollerix.lib.database.DatabaseManager;
import sollerix.lib.download.GeoBounds;
import sollerix.lib.tracking.Track;
import sollerix.lib.tracking.Waypoint;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;

/**
 * Reads the GPX, KML or KMZ file of the intent's data and saves its tracks and waypoints in the main
 * database, showing progress meanwhile. The listener then gets the area of the imported items.
 */
public class ImportDialog extends DialogFragment
{
	public interface ImportListener
	{
		void onImportDone( boolean success, GeoBounds bounds );
	}

	private Uri uri;
	private ImportListener listener;
	private ImportTask task;

	public void init( Intent data, ImportListener listener )
	{
		this.uri = data.getData();
		this.listener = listener;
	}

	@Override
	public void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		// Kept across rotation, so the running import reports to this instance.
		setRetainInstance( true );
		setCancelable( false );
	}

	@Override
	public Dialog onCreateDialog( Bundle savedInstanceState )
	{
		ProgressDialog dialog = new ProgressDialog( getActivity() );
		dialog.setTitle( R.string.menu_import );
		dialog.setMessage( getString( R.string.label_importing ) );
		dialog.setIndeterminate( true );
		return dialog;
	}

	@Override
	public void onStart()
	{
		super.onStart();
		if (task == null)
		{
			// The application context outlives any one activity, which matters because the
			// retained task can outlast a rotation.
			task = new ImportTask( getActivity().getApplicationContext() );
			task.execute( uri );
		}
	}

	private void onImportFinished( ExchangeFormat.ImportResult result )
	{
		// A null result or one without data counts as a failure, and the listener then gets null
		// bounds.
		boolean success = (result != null) && result.hasData();
		// Without a fragment manager the fragment is detached, so dismissing is skipped, but the
		// listener is still told.
		if (getFragmentManager() != null)
			dismissAllowingStateLoss();
		if (listener != null)
			listener.onImportDone( success, success ? result.getExtent() : null );
	}

	private class ImportTask extends AsyncTask<Uri, Void, ExchangeFormat.ImportResult>
	{
		private final Context context;

		ImportTask( Context context )
		{
			this.context = context;
		}

		@Override
		protected ExchangeFormat.ImportResult doInBackground( Uri... uris )
		{
			ExchangeFormat.ImportResult result = ExchangeFormat.importFrom( uris[0], context );
			if ((result != null) && result.hasData())
			{
				SQLiteDatabase db = DatabaseManager.getMainWritable();
				// One transaction for the whole import: if any save throws, nothing is kept, and
				// the database is closed either way.
				db.beginTransaction();
				try
				{
					for (Track track : result.getTracks())
						track.save( db, true, null );
					for (Waypoint waypoint : result.getWaypoints())
						waypoint.save( db );
					db.setTransactionSuccessful();
				}
				finally
				{
					db.endTransaction();
					db.close();
				}
			}
			return result;
		}

		@Override
		protected void onPostExecute( ExchangeFormat.ImportResult result )
		{
			onImportFinished( result );
		}
	}
}
// end class
