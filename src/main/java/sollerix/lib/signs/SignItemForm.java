/*
 * Binds the plate fields of one inflated dialog_sign_item view and moves a SignItem's values into
 * and out of them. The constructor links the two name fields through AutoCompleteWatcher, so
 * picking a suggested name fills its stored translation into the other field. It also fills the
 * paths and icon lists. load then shows an item, and save writes the trimmed fields back and
 * passes the names to SearchData.remember. getArrow means something only when the form was built
 * with showArrow.
 */
package sollerix.lib.signs;

import sollerix.lib.R;
import sollerix.lib.signs.autocomplete.AutoCompleteView;
import sollerix.lib.signs.autocomplete.AutoCompleteWatcher;
import sollerix.lib.signs.autocomplete.SearchData;
import sollerix.lib.signs.work.ListItemAdapter;

import android.content.Context;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.Spinner;

/**
 * The fields of one sign plate in layout dialog_sign_item, shared by the sign dialogs. The arrow
 * row is shown only where a plate may point another way than its side.
 */
class SignItemForm {

	private Spinner arrowSpinner;
	private AutoCompleteView nameView;
	private AutoCompleteView nameEnView;
	private EditText commentView;
	private AutoCompleteTextView pathsView;
	private Spinner iconSpinner;
	private SignIconAdapter icons;

	SignItemForm(Context context, View view, boolean showArrow) {
		arrowSpinner = (Spinner) view.findViewById(R.id.spinArrow);
		nameView = (AutoCompleteView) view.findViewById(R.id.txtItemName);
		nameEnView = (AutoCompleteView) view.findViewById(R.id.txtItemNameEn);
		commentView = (EditText) view.findViewById(R.id.txtItemComment);
		pathsView = (AutoCompleteTextView) view.findViewById(R.id.txtItemPaths);
		iconSpinner = (Spinner) view.findViewById(R.id.spinIcon);

		// onModified is empty, so the fields are read only when save runs; the other field's
		// setText from onTranslation fires just that empty callback.
		nameView.addTextChangedListener(new AutoCompleteWatcher(SearchData.SearchType.Native, context, nameView,
				new AutoCompleteWatcher.AutoCompleteListener() {
					@Override
					public void onModified() {
					}

					@Override
					public void onTranslation(String text) {
						nameEnView.setText(text);
					}
				}));
		nameEnView.addTextChangedListener(new AutoCompleteWatcher(SearchData.SearchType.English, context, nameEnView,
				new AutoCompleteWatcher.AutoCompleteListener() {
					@Override
					public void onModified() {
					}

					@Override
					public void onTranslation(String text) {
						nameView.setText(text);
					}
				}));
		// Path suggestions come from a SignPathList and are shown through SignPath.toString, such
		// as "12a".
		pathsView.setAdapter(new ArrayAdapter<SignPath>(context, android.R.layout.simple_dropdown_item_1line, new SignPathList()));
		icons = new SignIconAdapter(context);
		iconSpinner.setAdapter(icons);

		if (showArrow) {
			// Position n is the direction with id n, n * 45 degrees.
			ListItemAdapter.ListItemCollection arrows = ListItemAdapter.ListItemCollection.create();
			for (int i = 0; i < 8; i++) {
				arrows.addItem(i, (i * 45) + "\u00b0");
			}
			arrowSpinner.setAdapter(new ListItemAdapter(context, arrows));
		} else {
			view.findViewById(R.id.rowArrow).setVisibility(View.GONE);
		}
	}

	/**
	 * A null item leaves the fields empty.
	 */
	void load(SignItem item, Sign.Direction arrow) {
		// A negative direction id leaves the arrow alone, and so does a form built without
		// showArrow, whose spinner never got an adapter.
		if (arrow.getId() >= 0 && arrowSpinner.getAdapter() != null) {
			arrowSpinner.setSelection(arrow.getId());
		}
		if (item != null) {
			nameView.setText(item.getNameNat());
			nameEnView.setText(item.getNameEn());
			commentView.setText(item.getComment());
			pathsView.setText(item.getPaths());
			// The stored icon index is an icon id; indexOfType turns it into a spinner position,
			// and save maps back through getItemId.
			iconSpinner.setSelection(icons.indexOfType(item.getIconIndex()));
		}
	}

	/**
	 * Only the two names count: comment, paths and icon alone still make the form empty.
	 */
	boolean isEmpty() {
		return nameView.getText().toString().trim().length() == 0
				&& nameEnView.getText().toString().trim().length() == 0;
	}

	/**
	 * Position n gives direction id n, matching the eight entries built in the constructor.
	 */
	Sign.Direction getArrow() {
		return Sign.Direction.fromId(arrowSpinner.getSelectedItemPosition());
	}

	/**
	 * Writes the fields into the item and remembers its names for later suggestions.
	 */
	void save(SignItem item) {
		item.setNameNat(nameView.getText().toString().trim());
		item.setNameEn(nameEnView.getText().toString().trim());
		item.setComment(commentView.getText().toString().trim());
		item.setPaths(pathsView.getText().toString().trim());
		// The adapter's item id of the selected row is stored, not the spinner position.
		item.setIconIndex((int) icons.getItemId(iconSpinner.getSelectedItemPosition()));
		SearchData.remember(item.getNameNat(), item.getNameEn());
	}

}
