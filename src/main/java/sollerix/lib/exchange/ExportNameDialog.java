/*
 * Builds the export prompt in code: a spinner over a fixed list of formats and a one-line name
 * field whose hint is the current time. On OK, the spinner position indexes TYPES to pick the
 * format, and the trimmed name, or the hint when the name is blank, goes to the listener with
 * website false. A listener set through setListener takes priority; otherwise the host activity is
 * used when it implements the interface.
 */
package sollerix.lib.exchange;

import sollerix.lib.R;
import sollerix.lib.Shared.ExchangeFile;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Asks for the format and the name of an export. A blank name takes the current date and time.
 */
public class ExportNameDialog extends DialogFragment
{
	public interface ExportNameListener
	{
		void onExportChosen( ExchangeFile exportType, String fileName, boolean website );
	}

	/**
	 * The order matters: the spinner labels are built in this order, and the selected position
	 * indexes back into this array.
	 */
	private static final ExchangeFile[] TYPES = { ExchangeFile.KML, ExchangeFile.KMZ, ExchangeFile.ZIP, ExchangeFile.GPX,
		ExchangeFile.DBK, ExchangeFile.DBZ, ExchangeFile.DBX };

	private ExportNameListener listener;

	public void setListener( ExportNameListener listener )
	{
		this.listener = listener;
	}

	@Override
	public Dialog onCreateDialog( Bundle savedInstanceState )
	{
		Activity activity = getActivity();
		if (listener == null && activity instanceof ExportNameListener)
			listener = (ExportNameListener) activity;

		String[] labels = new String[TYPES.length];
		for (int i = 0; i < TYPES.length; i++)
			labels[i] = getString( TYPES[i].getLabelResId() );

		final Spinner typeSpinner = new Spinner( activity );
		ArrayAdapter<String> adapter = new ArrayAdapter<String>( activity, android.R.layout.simple_spinner_item, labels );
		adapter.setDropDownViewResource( android.R.layout.simple_spinner_dropdown_item );
		typeSpinner.setAdapter( adapter );

		final EditText nameInput = new EditText( activity );
		nameInput.setSingleLine( true );
		// The hint has the form year_month_day_hour_minute with zero-padded fields; Locale.ENGLISH
		// keeps the digits ASCII whatever the device language.
		nameInput.setHint( new SimpleDateFormat( "yyyy_MM_dd_HH_mm", Locale.ENGLISH ).format( new Date() ) );

		LinearLayout layout = new LinearLayout( activity );
		layout.setOrientation( LinearLayout.VERTICAL );
		// 16dp converted by density and truncated to whole pixels; there is no bottom padding.
		int padding = (int) (16 * activity.getResources().getDisplayMetrics().density);
		layout.setPadding( padding, padding, padding, 0 );
		layout.addView( typeSpinner );
		layout.addView( nameInput );

		return new AlertDialog.Builder( activity )
			.setTitle( R.string.label_export_name )
			.setView( layout )
			.setPositiveButton( android.R.string.ok, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick( DialogInterface dialog, int which )
				{
					// The hint is fixed when the dialog is built, so a blank name takes the time
					// the dialog opened, not the time OK was pressed.
					String name = nameInput.getText().toString().trim();
					if (name.length() == 0)
						name = nameInput.getHint().toString();
					// The app has no website to send exports to, so they always stay on the device.
					if (listener != null)
						listener.onExportChosen( TYPES[typeSpinner.getSelectedItemPosition()], name, false );
				}
			} )
			.setNegativeButton( android.R.string.cancel, null )
			.create();
	}
}
// end class
