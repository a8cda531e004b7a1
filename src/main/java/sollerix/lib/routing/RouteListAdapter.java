/*
 * Adapts a RouteList for a list view, one row per route with the type's icon and title and a line
 * of length and travel time. The list is read live on each call, so a change to it shows only once
 * the adapter is notified.
 */
package sollerix.lib.routing;

import sollerix.lib.R;
import sollerix.lib.tracking.TrackingData;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Locale;

/**
 * The routes offered by the server: type, length and travel time.
 */
public class RouteListAdapter extends BaseAdapter {

    private final LayoutInflater inflater;
    private final Activity activity;
    private final RouteList routes;

    public RouteListAdapter(Activity activity, RouteList routes) {
        this.activity = activity;
        this.inflater = LayoutInflater.from(activity);
        this.routes = routes;
    }

    @Override
    public int getCount() {
        return routes.size();
    }

    @Override
    public Object getItem(int position) {
        return routes.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // A recycled view is reused as is; every field below is set again on each call, so
            // nothing from the earlier row stays.
            convertView = inflater.inflate(R.layout.list_item_route, parent, false);
        }
        Route route = routes.get(position);
        // Seconds to whole minutes, then hours and minutes: 3725 seconds give 62 minutes, shown as
        // 1:02.
        long minutes = route.getDuration() / 60;
        ((ImageView) convertView.findViewById(R.id.imgRouteType)).setImageResource(route.getType().getIconResource());
        ((TextView) convertView.findViewById(R.id.txtRouteName)).setText(activity.getString(route.getType().getTitleResource()));
        ((TextView) convertView.findViewById(R.id.txtRouteInfo)).setText(TrackingData.formatLongDistance(route.getLength())
                + String.format(Locale.getDefault(), ", %d:%02d", minutes / 60, minutes % 60));
        return convertView;
    }
}
