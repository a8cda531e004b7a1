/*
 * Lists work item types for a picker, each row showing an SVG icon and the type code. The list is
 * fetched once in the constructor. When p_special is set, the special types are used and
 * p_onlyParents is ignored; otherwise WorkItem.listAll filters by p_onlyParents. Rows keep a
 * WorkItemHolder as the view tag, following the same position-checked reuse as ListItemAdapter.
 */
package sollerix.lib.signs.work;

import sollerix.lib.R;
import sollerix.lib.maps.layers.SvgBitmap;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class WorkItemPickerAdapter extends BaseAdapter {
    private Context context;
    private LayoutInflater inflater;
    private ArrayList<WorkItem> items;

    public WorkItemPickerAdapter(Context p_context, boolean p_onlyParents, boolean p_special) {
        context = p_context;
        inflater = LayoutInflater.from(p_context);
        // Fetched only here, once per adapter; getView reads this list and never reloads it.
        items = p_special ? WorkItem.listSpecialTypes() : WorkItem.listAll(p_onlyParents);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int p_i) {
        return items.get(p_i);
    }

    @Override
    public long getItemId(int p_i) {
        // The position doubles as the id, so it does not identify a WorkItem once the list
        // changes.
        return p_i;
    }

    @Override
    public View getView(int p_position, View p_view, ViewGroup p_viewGroup) {
        WorkItemHolder holder = null;
        View v = p_view;
        // Read before the holder is settled, so both fresh and reused rows are filled from the
        // item at this position.
        WorkItem item = items.get(p_position);

        // A recycled view is only reused when it was created for the same position
        if (v != null) {
            holder = (WorkItemHolder) v.getTag();
            if (holder.position != p_position) {
                v = null;
            }
        }
        if (v == null) {
            v = inflater.inflate(R.layout.list_item_workitem, null);
            holder = new WorkItemHolder();
            holder.position = p_position;
            holder.icon = (ImageView) v.findViewById(R.id.img);
            holder.label = (TextView) v.findViewById(R.id.txt);
            v.setTag(holder);
        }

        // The icon is rendered from the item's SVG path at medium view size on every call, for
        // reused rows too.
        holder.icon.setImageBitmap(SvgBitmap.loadSvgBitmapForView(item.getIconPath(), SvgBitmap.ViewType.Medium));
        holder.label.setText(item.getTypeCode());
        return v;
    }

    private class WorkItemHolder {
        ImageView icon;
        TextView label;
        int position;
    }
}
