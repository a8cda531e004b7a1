/*
 * Runs one export as a background task behind an indeterminate progress dialog, then swaps that
 * dialog for a message giving the result. setExportData must be called before the dialog starts,
 * because onStart launches the task and export reads those fields on the worker thread. For
 * databook formats the selected projects become one TML file under the data directory; for the
 * other formats every stored track and waypoint, plus those of the selected projects as chosen, go
 * to ExchangeFormat.exportFile. The retained instance keeps its task reference, so a rotation does
 * not start a second export.
 */
package sollerix.lib.exchange;

import sollerix.lib.R;
import sollerix.lib.Shared.ExchangeFile;
import sollerix.lib.database.DatabaseManager;
import sollerix.lib.exchange.tml.TmlExporter;
import sollerix.lib.files.Storage;
import sollerix.lib.signs.Work;
import sollerix.lib.signs.WorkList;
import sollerix.lib.tracking.TrackList;
import sollerix.lib.tracking.WaypointList;
import sollerix.lib.utils.FileUtils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;

import java.io.File;

/**
 * Exports the selected projects: DBK, DBZ and DBX as a TML databook, the other formats as their
 * tracks and waypoints. Shows progress, then where the file went and offers to share it.
 */
public class ExportDialog extends DialogFragment
{
	private ExchangeFile exchangeFile;
	private String fileName;
	private boolean withTracks;
	private boolean withWaypoints;
	private ExportTask task;

	/**
	 * website is accepted for the callers' sake; the app has nowhere to send exports.
	 */
	public void setExportData( ExchangeFile exchangeFile, String fileName, boolean withTracks, boolean withWaypoints, boolean website )
	{
		this.exchangeFile = exchangeFile;
		this.fileName = fileName;
		this.withTracks = withTracks;
		this.withWaypoints = withWaypoints;
	}

	@Override
	public void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		// Being retained keeps the task and export settings through activity recreation; the
		// dialog cannot be dismissed by the user while the export runs.
		setRetainInstance( true );
		setCancelable( false );
	}

	@Override
	public Dialog onCreateDialog( Bundle savedInstanceState )
	{
		ProgressDialog dialog = new ProgressDialog( getActivity() );
		dialog.setMessage( getString( R.string.label_exporting ) );
		dialog.setIndeterminate( true );
		return dialog;
	}

	@Override
	public void onStart()
	{
		super.onStart();
		if (task == null)
		{
			task = new ExportTask();
			task.execute();
		}
	}

	private boolean isDatabook()
	{
		return (exchangeFile == ExchangeFile.DBK) || (exchangeFile == ExchangeFile.DBZ) || (exchangeFile == ExchangeFile.DBX);
	}

	// Null when nothing could be written.
	private String export()
	{
		// Each selected work loads its children from both databases, and the databases are closed
		// straight after, so the steps below work only on what was loaded.
		WorkList works = WorkList.loadSelected();
		SQLiteDatabase mainDb = DatabaseManager.getMainWritable();
		SQLiteDatabase extraDb = DatabaseManager.getExtraWritable();
		for (Work work : works)
			work.loadChildren( mainDb, extraDb );
		mainDb.close();
		extraDb.close();

		if (isDatabook())
		{
			File dir = new File( Storage.getDataDirectory(), "TML" );
			dir.mkdirs();
			// The name is made by the format's toSafeFileName, the same call the failure message
			// uses, so the message names this file.
			File file = new File( dir, exchangeFile.toSafeFileName( fileName ) );
			if (!new TmlExporter( exchangeFile ).exportDatabook( file, works ))
				return null;
			FileUtils.scanFile( file );
			return file.getAbsolutePath();
		}

		// The lists start from all stored tracks and waypoints, and the two flags decide whether
		// the selected works' own items are added on top.
		TrackList tracks = TrackList.loadAll();
		WaypointList waypoints = WaypointList.loadAll();
		for (Work work : works)
		{
			if (withTracks)
				tracks.addAll( work.getTracks() );
			if (withWaypoints)
				waypoints.addAll( work.getWayPoints() );
		}
		// The returned value is used as the path; null leads onExportFinished to show the failure
		// message.
		return ExchangeFormat.exportFile( exchangeFile, null, tracks, waypoints, fileName );
	}

	private void onExportFinished( final String path )
	{
		final Activity activity = getActivity();
		// Dismissed first; if the fragment is no longer attached, getActivity gave null and no
		// result message is shown.
		dismissAllowingStateLoss();
		if (activity == null)
			return;

		AlertDialog.Builder builder = new AlertDialog.Builder( activity ).setTitle( R.string.app_name );
		if (path == null)
		{
			builder.setMessage( activity.getString( R.string.label_export_signs_failed, exchangeFile.toSafeFileName( fileName ) ) )
				.setPositiveButton( android.R.string.ok, null );
		}
		else
		{
			builder.setMessage( activity.getString( R.string.label_export_all_success, path ) )
				.setPositiveButton( R.string.label_yes, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick( DialogInterface dialog, int which )
					{
						// Shares the written file as a generic binary stream, letting the user
						// pick the receiving app from a chooser.
						Intent intent = new Intent( Intent.ACTION_SEND );
						intent.setType( "application/octet-stream" );
						intent.putExtra( Intent.EXTRA_STREAM, Uri.fromFile( new File( path ) ) );
						activity.startActivity( Intent.createChooser( intent, activity.getString( R.string.label_share_choose ) ) );
					}
				} )
				.setNegativeButton( R.string.label_no, null );
		}
		builder.show();
	}

	private class ExportTask extends AsyncTask<Void, Void, String>
	{
		@Override
		protected String doInBackground( Void... params )
		{
			return export();
		}

		@Override
		protected void onPostExecute( String path )
		{
			onExportFinished( path );
		}
	}
}
// end class
