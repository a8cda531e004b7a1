/*
 * Feeds a SiteList to a list view. Each row shows the site's marker, name, region parts in reverse
 * order and favorite star, plus a coloured bearing arrow and the distance once a current position
 * is known. Tapping the star writes the flipped flag to the sites table and then updates the site,
 * while setFavorite only updates a site already in memory. setCurrentPoint and setBearing change
 * what is drawn and ask the view to redraw.
 */
package sollerix.lib.sites;

import sollerix.lib.R;
import sollerix.lib.database.DatabaseManager;
import sollerix.lib.tracking.TrackPoint;
import sollerix.lib.tracking.TrackingData;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

public class SiteListAdapter extends BaseAdapter {

    private SiteList sites;
    private LayoutInflater inflater;
    /**
     * Stays null until setCurrentPoint receives a non-null point; while it is null, rows hide the
     * bearing and the distance.
     */
    private TrackPoint currentPoint;
    /**
     * Subtracted from each site's bearing so that the arrow turns relative to this heading.
     */
    private float bearing;

    public SiteListAdapter(Context context, SiteList sites) {
        super();
        this.inflater = LayoutInflater.from(context);
        this.sites = sites;
    }

    private void toggleFavorite(Site site) {
        SQLiteDatabase database = DatabaseManager.getSitesWritable();
        if (database != null) {
            // The database row is updated before the in-memory site. Nothing changes when the
            // database can't be opened.
            boolean favorite = !site.isFavorite();
            String fav = favorite ? "1" : "0";
            database.execSQL("update sites set favorite = " +
                    fav + " where " + BaseColumns._ID + " = " +
                    site.getRowId());
            database.close();
            site.setFavorite(favorite);
            super.notifyDataSetChanged();
        }
    }

    public void setBearing(float bearing) {
        this.bearing = bearing;
        super.notifyDataSetChanged();
    }

    /**
     * Changes only the in-memory flag of the first site with this row id, and redraws only when
     * such a site was found.
     */
    public void setFavorite(long siteId, boolean favorite) {
        boolean result = false;
        for (Site site : sites) {
            if (site.getRowId() == siteId) {
                site.setFavorite(favorite);
                result = true;
                break;
            }
        }
        if (result) {
            super.notifyDataSetChanged();
        }
    }

    public void setCurrentPoint(TrackPoint currentPoint) {
        // A null point is ignored, so once a point is set the distance columns can't be hidden
        // again.
        if (currentPoint != null) {
            this.currentPoint = currentPoint;
            this.sites.updatePosition(currentPoint);
            super.notifyDataSetChanged();
        }
    }

    @Override
    public int getCount() {
        return sites.size();
    }

    @Override
    public Object getItem(int position) {
        return sites.get(position);
    }

    @Override
    public long getItemId(int id) {
        return id;
    }

    private class ViewHolder {
        /**
         * The position this view was built for; getView compares it to decide whether to reuse the
         * view.
         */
        int position;
        TextView nameView;
        TextView regionView;
        ImageView imageView;
        ImageView bearingView;
        TextView distanceView;
        ImageView favoriteView;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup viewGroup) {
        final Site site = sites.get(position);

        View newView = null;
        ViewHolder holder = null;

        // only reuse a view that was created for the same position
        if (convertView != null) {
            holder = (ViewHolder)convertView.getTag();
            if (holder != null && holder.position != position) {
                holder = null;
            } else {
                newView = convertView;
            }
        }

        if (newView == null) {
            newView = inflater.inflate(R.layout.list_item_site, null);
            holder = new ViewHolder();
            holder.position = position;
            holder.imageView = (ImageView)newView.findViewById(R.id.imgSite);
            holder.nameView = (TextView)newView.findViewById(R.id.txtName);
            holder.regionView = (TextView)newView.findViewById(R.id.txtRegion);
            holder.bearingView = (ImageView)newView.findViewById(R.id.imgBearing);
            holder.distanceView = (TextView)newView.findViewById(R.id.txtDistance);
            holder.favoriteView = (ImageView)newView.findViewById(R.id.imgFavorite);
            newView.setTag(holder);
        }

        holder.imageView.setImageDrawable(site.getMarkerDrawable());
        holder.nameView.setText(site.getName());

        String[] parts = site.getRegionParts();

        // Region parts are joined in reverse order with commas, for example {"A", "B", "C"} gives
        // "C, B, A". An empty array gives an empty string.
        String region = "";
        for (int i = parts.length - 1; i >= 0; --i) {
            if (region.length() > 0) region += ", ";
            region += parts[i];
        }

        holder.regionView.setText(region);

        holder.favoriteView.setImageResource(site.isFavorite() ? R.drawable.ic_favorite_on : R.drawable.ic_favorite_off);

        // A new listener is set on every bind, so a reused row toggles the site it now shows.
        holder.favoriteView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SiteListAdapter.this.toggleFavorite(site);
            }
        });

        if (this.currentPoint == null) {
            holder.bearingView.setVisibility(View.GONE);
            holder.distanceView.setVisibility(View.GONE);
        } else {
            int bearingImg;
            float distance = site.getDistance();
            // Arrow colour by distance: above 100000 plain, above 50000 green, above 1000 blue,
            // otherwise red. For example, 75000 gives green and exactly 1000 gives red.
            if (distance > 100000.0f) {
                bearingImg = R.drawable.ic_bearing_arrow;
            } else if (distance > 50000.0f) {
                bearingImg = R.drawable.ic_bearing_arrow_green;
            } else if (distance > 1000.0f) {
                bearingImg = R.drawable.ic_bearing_arrow_blue;
            } else {
                bearingImg = R.drawable.ic_bearing_arrow_red;
            }
            holder.bearingView.setImageResource(bearingImg);

            // Below 500 the distance is formatted in meters and from 500 up in kilometers, so 499
            // and 500 go to different formatters.
            if (distance < 500.0f) {
                holder.distanceView.setText(TrackingData.formatDistanceMeters(distance));
            } else {
                holder.distanceView.setText(TrackingData.formatDistanceKilometers(distance));
            }

            holder.distanceView.setVisibility(View.VISIBLE);

            // The arrow's rotation is the site's bearing minus the current bearing, so 90 against
            // 30 turns it by 60.
            holder.bearingView.setRotation(site.getBearing() - bearing);
            holder.bearingView.setVisibility(View.VISIBLE);
        }

        return newView;
    }

}
