/*
 * Lists every route type with its icon and title, in the same row layout the route list uses, with
 * the info line hidden.
 */
package sollerix.lib.routing;

import sollerix.lib.R;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * The kinds of route a routing source can compute.
 */
public class RouteTypeAdapter extends BaseAdapter {

    private final LayoutInflater inflater;
    /**
     * The order of values() fixes the positions, so getItem(1) is Bicycle.
     */
    private final Route.RouteType[] types = Route.RouteType.values();

    public RouteTypeAdapter(Activity activity) {
        this.inflater = LayoutInflater.from(activity);
    }

    @Override
    public int getCount() {
        return types.length;
    }

    @Override
    public Object getItem(int position) {
        return types[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.list_item_route, parent, false);
        }
        ((ImageView) convertView.findViewById(R.id.imgRouteType)).setImageResource(types[position].getIconResource());
        ((TextView) convertView.findViewById(R.id.txtRouteName)).setText(types[position].getTitleResource());
        // Hidden on every call, since a bare type has no length or time to show.
        convertView.findViewById(R.id.txtRouteInfo).setVisibility(View.GONE);
        return convertView;
    }
}
