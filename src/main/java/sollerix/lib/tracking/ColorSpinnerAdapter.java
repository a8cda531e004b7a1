/*
 * Feeds a spinner from the trackRenderTypes string array, each row showing one entry's text in the
 * list_item_track_color layout.
 */
package sollerix.lib.tracking;

import sollerix.lib.R;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

public class ColorSpinnerAdapter extends BaseAdapter implements SpinnerAdapter
{
	private String[] renderTypes;
	private LayoutInflater inflater;
	
	public ColorSpinnerAdapter(Context context)
	{
		inflater = LayoutInflater.from(context);
		Resources resources = context.getResources();
		renderTypes = resources.getStringArray(R.array.trackRenderTypes);
	}
	
	@Override
	public int getCount()
	{
		return renderTypes.length;
	}

	@Override
	public Object getItem(int position)
	{
		return renderTypes[position];
	}

	@Override
	public long getItemId(int position)
	{
		// The position doubles as the id, since the entries are a fixed array.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		View view = convertView;
		// A recycled row is reused and only its text is replaced; a fresh one is inflated without
		// a parent. BaseAdapter's getDropDownView delegates to getView, so drop-down rows look the
		// same.
		if (view == null)
			view = inflater.inflate(R.layout.list_item_track_color, null);
		((TextView)view.findViewById(R.id.txtValue)).setText(renderTypes[position]);
		return view;
	}
}
