/*
 * Supplies a spinner with one row per SignIcon from a SignIconList filled at construction. Each
 * row shows the icon type's image, and the item id is the icon type's id. indexOfType maps a type
 * id back to a row position.
 */
package sollerix.lib.signs;

import sollerix.lib.R;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.SpinnerAdapter;

public class SignIconAdapter extends BaseAdapter implements SpinnerAdapter {
	
	private LayoutInflater inflater;
	
	private SignIconList icons;
	
	/**
	 * Searches the icons one by one; an unknown type falls back to position 0, so the first icon
	 * is chosen instead of failing.
	 */
	public int indexOfType(int type) {
		for (int i = 0 ; i < icons.size() ; i++) {
			if (icons.get(i).getIconType().getId() == type) return i;
		}
		return 0;
	}

	public SignIconAdapter(Context context) {
		
		inflater = LayoutInflater.from(context);
		icons = new SignIconList();

	}

	@Override
	public int getCount() {
		return icons.size();
	}

	@Override
	public Object getItem(int position) {
		return icons.get(position);
	}

	@Override
	public long getItemId(int position) {
		return icons.get(position).getIconType().getId();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		SignIcon icon = icons.get(position);
		
		View view = convertView;
		// A recycled row is reused as given; only when none is passed is a fresh row inflated from
		// combo_item_sign.
		if (view == null) {
			view = inflater.inflate(R.layout.combo_item_sign, null);
		}
		
		ImageView icv = (ImageView)view.findViewById(R.id.imgSignType);
		icv.setImageResource(icon.getIconType().getImageResource());
		
		return view;
	}

}
