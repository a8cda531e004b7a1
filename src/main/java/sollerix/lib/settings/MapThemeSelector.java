/*
 * List preference for picking a vector map theme from the Themes enum in a dialog of radio rows.
 * The constructors fill two parallel arrays, theme keys (themeNames) and titles (themeValues), and
 * read the stored theme. onPrepareDialogBuilder builds the rows. A row click closes the dialog as
 * a positive result, so onDialogClosed saves the chosen key.
 */
package sollerix.lib.settings;

import sollerix.lib.R;
import sollerix.lib.theme.Themes;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.ListPreference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RadioButton;
import android.widget.TextView;

public class MapThemeSelector extends ListPreference {

	public MapThemeSelector(Context context, AttributeSet attrs) {
		super(context, attrs);
		initThemes(context);
	}

	public MapThemeSelector(Context context) {
		super(context);
		initThemes(context);
	}

	@SuppressLint("NewApi")
	public MapThemeSelector(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initThemes(context);
	}

	@SuppressLint("NewApi")
	public MapThemeSelector(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
		super(context, attrs, defStyle, defStyleRes);
		initThemes(context);
	}

	private Context context;
	private String[] themeNames;
	private String[] themeValues;

	/**
	 * themeNames[i] holds the key and themeValues[i] the title of the same theme, so one index
	 * ties a row to its key.
	 */
	private void initThemes(Context context) {
		this.context = context;
		Preferences preferences = Preferences.getInstance();
		this.selectedTheme = preferences.getVectorMapTheme().getKey();

		Themes[] themes = Themes.values();
		this.themeNames = new String[themes.length];
		this.themeValues = new String[themes.length];
		for (int i = 0; i < themes.length; i ++) {
			themeNames[i] = themes[i].getKey();
			themeValues[i] = themes[i].getTitle();
		}
	}

	/**
	 * Index of the clicked row; it stays 0 until a row is clicked.
	 */
	private int selectedIndex;
	/**
	 * Key of the current theme, compared case-insensitively with each row's key to set that row's
	 * radio button.
	 */
	private String selectedTheme;

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		super.onDialogClosed(positiveResult);
		// The key is written to Preferences, passed to change listeners and stored as this
		// preference's value; selectedTheme is updated so the next opening checks the new row.
		if (positiveResult && (selectedIndex >= 0) && (themeNames != null)) {
			String result = themeNames[selectedIndex].toString();
			Preferences.getInstance().setVectorMapTheme(result);
			super.callChangeListener(result);
			super.setValue(result);
			selectedTheme = result;
		}
	}

	@Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
		// Titles become the shown entries and keys the stored entry values.
		super.setEntries(themeValues);
		super.setEntryValues(themeNames);

		ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, R.layout.list_item_sdcard, themeNames) {
			public View getView(final int position, View convertView, ViewGroup parent) {
				LayoutInflater lif = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

				ViewHolder holder;
				// Recycled rows reuse the holder kept in their tag instead of looking up views
				// again.
				if (convertView == null) {
					convertView = lif.inflate(R.layout.list_item_theme, null);
					holder = new ViewHolder();
					holder.label = (TextView)convertView.findViewById(R.id.txtMapTheme);
					holder.radio = (RadioButton)convertView.findViewById(R.id.chkMapTheme);
					convertView.setTag(holder);
				} else
					holder = (ViewHolder)convertView.getTag();
				holder.label.setText(themeValues[position]);
				holder.radio.setChecked(selectedTheme.equalsIgnoreCase(themeNames[position]));

				return convertView;
			}
			class ViewHolder {
				TextView label;
				RadioButton radio;
			}
		};

		// A row click records its index and calls onClick with BUTTON_POSITIVE, so onDialogClosed
		// sees a positive result before the dialog is dismissed; with no positive button, a row
		// click is the only way to save.
		builder.setSingleChoiceItems(adapter, 0, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				selectedIndex = which;
				MapThemeSelector.this.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
				dialog.dismiss();		
			}
		});
		builder.setPositiveButton(null, null);
	}
}
