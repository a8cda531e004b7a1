/*
 * List preference for choosing the default mark type from five labelled options in a dialog of
 * radio rows. initItems fills the labels and the string values "0" to "4", and reads the stored
 * type as an index. A row click closes the dialog as a positive result, and onDialogClosed writes
 * that index back to Preferences.
 */
package sollerix.lib.settings;

import sollerix.lib.R;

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

public class MarkItemSelector extends ListPreference {

	public MarkItemSelector(Context context, AttributeSet attrs) {
		super(context, attrs);
		initItems(context);
	}

	public MarkItemSelector(Context context) {
		super(context);
		initItems(context);
	}

	@SuppressLint("NewApi")
	public MarkItemSelector(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initItems(context);
	}

	@SuppressLint("NewApi")
	public MarkItemSelector(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
		super(context, attrs, defStyle, defStyleRes);
		initItems(context);
	}

	private String emptyValue = "";
	private Context context;
	private String[] labels;
	private String[] values;

	/**
	 * Label i and value i describe the same type, and the stored default mark type is used
	 * directly as an index into labels.
	 */
	private void initItems(Context context) {
		this.context = context;

		this.labels = new String[5];
		this.labels[0] = context.getString(R.string.label_question);
		this.labels[1] = context.getString(R.string.label_mark_on_tree);
		this.labels[2] = context.getString(R.string.label_mark_on_pole);
		this.labels[3] = context.getString(R.string.label_mark_on_pole_power);
		this.labels[4] = context.getString(R.string.label_mark_on_rock);

		this.values = new String[5];
		this.values[0] = "0";
		this.values[1] = "1";
		this.values[2] = "2";
		this.values[3] = "3";
		this.values[4] = "4";

		// selectedItem is both the checked row and the value that gets saved; a stored type
		// outside 0 to 4 checks no row.
		selectedItem = Preferences.getInstance().getDefaultMarkType();
	}

	private int selectedItem;

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		super.onDialogClosed(positiveResult);
		// Only the index goes to Preferences; unlike the theme selector, no change listener is
		// called and the preference's own value is not set.
		if (positiveResult && (selectedItem >= 0) && (labels != null)) {
			String result = labels[selectedItem].toString();
			Preferences.getInstance().setDefaultMarkType(selectedItem);
		}
	}

	@Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
		// Entries and entry values come from the parallel arrays before the rows are built.
		super.setEntries(labels);
		super.setEntryValues(values);

		ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, R.layout.list_item_mark, labels) {
			public View getView(final int position, View convertView, ViewGroup parent) {
				LayoutInflater lif = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

				ViewHolder holder;
				if (convertView == null) {
					convertView = lif.inflate(R.layout.list_item_mark, null);
					holder = new ViewHolder();
					holder.label = (TextView)convertView.findViewById(R.id.txtType);
					holder.radio = (RadioButton)convertView.findViewById(R.id.chkType);
					convertView.setTag(holder);
				} else
					holder = (ViewHolder)convertView.getTag();
				holder.label.setText(labels[position]);
				// The radio follows selectedItem, so after a click the new row shows as checked
				// the next time the dialog opens.
				holder.radio.setChecked(position == selectedItem);

				return convertView;
			}
			class ViewHolder {
				TextView label;
				RadioButton radio;
			}
		};

		// A row click stores its index and calls onClick with BUTTON_POSITIVE so onDialogClosed
		// saves it, then dismisses; with no positive button, this is the only way to save.
		builder.setSingleChoiceItems(adapter, 0, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				selectedItem = which;
				MarkItemSelector.this.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
				dialog.dismiss();		
			}
		});
		builder.setPositiveButton(null, null);
	}
}
