/*
 * Fills a ListView with mixed favorites rows: section headers, an empty-list notice, and rows for
 * POIs, tracks, waypoints, adventures, routes and sites, all taken from an ItemList built in the
 * constructor. getView picks a layout and holder for each entry and passes item entries to the
 * bind method for their type. Each bind method inflates or reuses the row view and fills it.
 * Tapping a favorite icon or a popup entry writes the new flag to the pois, tracks, wpoints,
 * adventures, routes or sites table, updates the object and asks the list to redraw. The shared
 * heading and currentLocation fields drive the bearing arrows and distances on POI and site rows.
 */
package sollerix.lib.maps.data.list;

import sollerix.lib.R;
import sollerix.lib.database.DatabaseManager;
import sollerix.lib.maps.data.adventures.Adventure;
import sollerix.lib.maps.data.adventures.Poi;
import sollerix.lib.maps.layers.SvgBitmap;
import sollerix.lib.routing.Route;
import sollerix.lib.sites.Site;
import sollerix.lib.tracking.Track;
import sollerix.lib.tracking.TrackPoint;
import sollerix.lib.tracking.TrackingData;
import sollerix.lib.tracking.TrailSigns;
import sollerix.lib.tracking.Waypoint;
import sollerix.lib.tracking.WaypointIcons;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.text.NumberFormat;
import java.util.Locale;

/**
 * Custom list adapter for displaying entries
 */
public class FavoritesAdapter extends BaseAdapter {
    /**
     * Accepts item selection from the list
     */
    public interface PoiSelectionListener {
        /**
         * Called on item selection
         * @param poi selected
         */
        void onPoiSelected(Poi poi);
    }

    /**
     * Used after construction only to build the popup menu of POI rows.
     */
    private Context context;
    private ItemList items;
    private LayoutInflater inflater;
    private PoiSelectionListener listener;
    /**
     * Degrees subtracted from each item's bearing to turn the arrows; it stays 0 until setHeading
     * is called.
     */
    private float heading;
    /**
     * Stays null until setCurrentLocation receives a non-null point. The constructor's location
     * goes only to the item list, so POI and site rows hide bearing and distance until then.
     */
    private TrackPoint currentLocation;
    /**
     * Menu titles are read once from resources so that each popup can reuse them.
     */
    private String addFavoriteText;
    private String removeFavoriteText;
    private String showOnMapText;
    /**
     * Format patterns: lengthLabel takes one formatted number, durationLabel takes three fields
     * and ascentLabel takes two, matching formatDuration and formatAscent.
     */
    private String lengthLabel;
    private String durationLabel;
    private String ascentLabel;
    /**
     * Set up in the constructor to print whole numbers only.
     */
    private NumberFormat numberFormat;
    /**
     * Maps a waypoint symbol to a drawable ID in bindWaypointView.
     */
    private WaypointIcons pointIcons;

    // Base of all view holders, keeps the ID of the displayed entry
    private abstract class ViewHolder {
        /**
         * Set only when a holder is created; getView compares it with the entry's ID.
         */
        public long itemId;
    }

    // View holder class for Poi display elements
    private class PoiHolder extends ViewHolder {
        public ImageView typeIcon;
        public TextView nameView;
        public TextView distanceView;
        public ImageView bearingIcon;
        public ImageView menuIcon;
        public ImageView favoriteIcon;
        public ImageView infoIcon;
    }

    /**
     * Views of the list_item_track_fav layout, looked up once per inflated row.
     */
    private class TrackHolder extends ViewHolder {
        public ImageView typeIcon;
        public TextView nameView;
        public TextView lengthView;
        public TextView ascentView;
        public ImageView colorIcon;
        public ImageView favoriteIcon;
    }

    private class WaypointHolder extends ViewHolder {
        public ImageView typeIcon;
        public TextView nameView;
        public TextView commentView;
        public ImageView favoriteIcon;
    }

    private class HeaderHolder extends ViewHolder {
        public TextView titleView;
    }

    // View holder class for Adventure display elements
    private class AdventureHolder extends ViewHolder {
        public ImageView typeIcon;
        public ImageView signIcon;
        public ImageView directionIcon;
        public TextView nameView;
        public TextView lengthView;
        public TextView timeView;
        public TextView ascentView;
        /**
         * The layout may lack the ascent and descent views, so bindAdventureView checks both for
         * null.
         */
        public TextView descentView;
        public ImageView favoriteIcon;
    }

    private class RouteHolder extends ViewHolder {
        ImageView typeIcon;
        TextView nameView;
        TextView lengthView;
        TextView timeView;
        ImageView colorIcon;
        ImageView favoriteIcon;
    }

    /**
     * When there is no location, bearingIcon and distanceView are set to GONE here, while POI rows
     * use INVISIBLE.
     */
    private class SiteHolder extends ViewHolder {
        ImageView icon;
        TextView nameView;
        TextView regionView;
        ImageView bearingIcon;
        TextView distanceView;
        ImageView favoriteIcon;
    }

    /**
     * Holds the text view that shows an entry whose isEmptyNotice is true.
     */
    private class EmptyHolder extends ViewHolder {
        public TextView titleView;
    }

    /**
     * Creates a new instance of the adapter
     * @param context for accessing system services
     * @param currentLocation location of user position
     * @param getWhat selection passed to the item list
     */
    public FavoritesAdapter(Context context, TrackPoint currentLocation, int getWhat) {
        // currentLocation is handed only to the ItemList, and getWhat is passed through unchanged.
        this.context = context;
        inflater = LayoutInflater.from(context);
        items = new ItemList(context, currentLocation, getWhat);
        addFavoriteText = context.getString(R.string.action_favorites_add);
        removeFavoriteText = context.getString(R.string.action_favorites_remove);
        showOnMapText = context.getString(R.string.action_show_to_map);
        lengthLabel = context.getString(R.string.label_length);
        durationLabel = context.getString(R.string.label_duration_time);
        ascentLabel = context.getString(R.string.label_ascent_time);
        // Uses the default locale's grouping with zero fraction digits, so a track distance of
        // 12345.6 prints as 12,346 in an English locale.
        numberFormat = NumberFormat.getInstance(Locale.getDefault());
        numberFormat.setMinimumFractionDigits(0);
        numberFormat.setMaximumFractionDigits(0);
        pointIcons = new WaypointIcons(context, false);
    }

    /**
     * Splits a count into whole groups of 60 and a remainder, with no third field. For example,
     * 3725 gives 62 and 5, so the first field can go above 59.
     */
    private String formatAscent(long rawTime) {
        int mSeconds = (int) (rawTime % 60);
        int mMinutes = (int) (rawTime / 60);
        return String.format(ascentLabel, mMinutes, mSeconds);
    }

    /**
     * Splits a count into three fields by dividing by 60 twice. For example, 3725 leaves 5, then
     * 62 splits into 2 and 1, so the label receives 1, 2 and 5.
     */
    private String formatDuration(long rawTime) {
        int mSeconds = (int) (rawTime % 60);
        rawTime /= 60;
        int mMinutes = (int) (rawTime % 60);
        int mHours = (int) (rawTime / 60);
        return String.format(durationLabel, mHours, mMinutes, mSeconds);
    }

    /**
     * Marks the object first, then writes favorite = 1 to the pois row whose _id is the POI's ID.
     * With no writable database the object stays marked, nothing is written and no redraw is
     * requested.
     */
    private void addPoiFavorite(Poi poi) {
        poi.setFavorite(true);
        SQLiteDatabase db = DatabaseManager.getMainWritable();
        if (db != null) {
            String query = "update pois" +
                    " set favorite = 1" +
                    " where _id = " + poi.getId();
            db.execSQL(query);
            db.close();
            // The redraw makes the row show the new favorite icon.
            super.notifyDataSetChanged();
        }
    }

    /**
     * Mirrors addPoiFavorite but writes favorite = 0 and clears the object's flag.
     */
    private void removePoiFavorite(Poi poi) {
        poi.setFavorite(false);
        SQLiteDatabase db = DatabaseManager.getMainWritable();
        if (db != null) {
            String query = "update pois" +
                    " set favorite = 0" +
                    " where _id = " + poi.getId();
            db.execSQL(query);
            db.close();
            super.notifyDataSetChanged();
        }
    }

    /**
     * Does nothing until setListener has supplied a listener.
     */
    private void notifyPoiSelected(Poi poi) {
        if (listener != null) {
            listener.onPoiSelected(poi);
        }
    }

    /**
     * Picks the write from the current flag: a favorite POI is removed and any other POI is added.
     */
    private void togglePoiFavorite(Poi poi) {
        if (poi.isFavorite())
            removePoiFavorite(poi);
        else
            addPoiFavorite(poi);
    }

    /**
     * Uses the sites database and keys the row by getRowId. The new flag is computed first but
     * stored on the site only after the update runs, so with no database neither the row nor the
     * object changes.
     */
    private void toggleSiteFavorite(Site site) {
        SQLiteDatabase db = DatabaseManager.getSitesWritable();
        if (db != null) {
            // This is the inverted value, so a site that is a favorite gets 0 written.
            boolean isFavorite = !site.isFavorite();
            String query = "update sites" +
                    " set favorite = " +
                     (isFavorite ? "1" : "0") +
                    " where _id = " + site.getRowId();
            db.execSQL(query);
            site.setFavorite(isFavorite);
            super.notifyDataSetChanged();
        }
    }

    /**
     * Flips the object's flag before the database check, then writes the new value, so the SQL
     * matches the object. With no writable database only the object changes.
     */
    private void toggleTrackFavorite(Track track) {
        track.setFavorite(!track.isFavorite());
        SQLiteDatabase db = DatabaseManager.getMainWritable();
        if (db != null) {
            String query = "update tracks" +
                    " set favorite = " +
                    (track.isFavorite() ? "1" : "0") +
                    " where _id = " + track.getId();
            db.execSQL(query);
            db.close();
            super.notifyDataSetChanged();
        }
    }

    /**
     * Same pattern as toggleTrackFavorite, applied to the wpoints table and keyed by getDbId.
     */
    private void toggleWaypointFavorite(Waypoint waypoint) {
        waypoint.setFavorite(!waypoint.isFavorite());
        SQLiteDatabase db = DatabaseManager.getMainWritable();
        if (db != null) {
            String query = "update wpoints" +
                    " set favorite = " +
                    (waypoint.isFavorite() ? "1" : "0") +
                    " where _id = " + waypoint.getDbId();
            db.execSQL(query);
            db.close();
            super.notifyDataSetChanged();
        }
    }

    /**
     * Same pattern as toggleTrackFavorite, applied to the adventures table and keyed by getRowId.
     */
    private void toggleAdventureFavorite(Adventure adventure) {
        adventure.setFavorite(!adventure.isFavorite());
        SQLiteDatabase db = DatabaseManager.getMainWritable();
        if (db != null) {
            String query = "update adventures" +
                    " set favorite = " +
                    (adventure.isFavorite() ? "1" : "0") +
                    " where _id = " + adventure.getRowId();
            db.execSQL(query);
            db.close();
            super.notifyDataSetChanged();
        }
    }

    /**
     * Same pattern as toggleTrackFavorite, applied to the routes table and keyed by getId.
     */
    private void toggleRouteFavorite(Route route) {
        route.setFavorite(!route.isFavorite());
        SQLiteDatabase db = DatabaseManager.getMainWritable();
        if (db != null) {
            String query = "update routes" +
                    " set favorite = " +
                    (route.isFavorite() ? "1" : "0") +
                    " where _id = " + route.getId();
            db.execSQL(query);
            db.close();
            super.notifyDataSetChanged();
        }
    }

    /**
     * Called when a POI is removed or added to favorites
     * @param poiId ID of modified POI
     * @param favorite true if the POI is added to favorites
     */
    public void setPoiFavoriteById(long poiId, boolean favorite) {
        // Walks the entries in order and updates only the first POI whose ID matches, then
        // redraws. Nothing is written to the database, and when no POI matches nothing is redrawn.
        for (ListEntry entry : items) {
            if (entry.getItem() instanceof Poi) {
                Poi poi = (Poi) entry.getItem();
                if (poi.getId() == poiId) {
                    poi.setFavorite(favorite);
                    super.notifyDataSetChanged();
                    break;
                }
            }
        }
    }

    /**
     * Called when an adventure is removed or added to favorites
     * @param adventureId ID of modified adventure
     * @param favorite true if the adventure is added to favorites
     */
    public void setAdventureFavoriteById(long adventureId, boolean favorite) {
        // Matches on getAdventureId, while toggleAdventureFavorite keys its update by getRowId. It
        // stops at the first match and redraws only then.
        for (ListEntry entry : items) {
            if (entry.getItem() instanceof Adventure) {
                Adventure adventure = (Adventure) entry.getItem();
                if (adventure.getAdventureId() == adventureId) {
                    adventure.setFavorite(favorite);
                    super.notifyDataSetChanged();
                    break;
                }
            }
        }
    }

    /**
     * Updates the list items due to location change
     * @param location current location
     */
    public void setCurrentLocation(TrackPoint location) {
        // A null location is ignored, so rows keep the last bearing and distance they were given.
        if (location != null) {
            this.currentLocation = location;
            // The item list receives the same point before the redraw.
            items.setCurrentLocation(location);
            super.notifyDataSetChanged();
        }
    }

    /**
     * Updates bearing arrow directions
     * @param heading in degrees
     */
    public void setHeading(float heading) {
        // A heading equal to Float.MIN_VALUE leaves the stored heading and the rows unchanged.
        if (heading != Float.MIN_VALUE) {
            this.heading = heading;
            super.notifyDataSetChanged();
        }
    }

    /**
     * Sets POI selection listener
     * @param listener to set
     */
    public void setListener(PoiSelectionListener listener) {
        this.listener = listener;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The ID comes from the list entry, not from the item it wraps.
        return items.get(position).getId();
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        // Header and empty-notice entries are built here with their own holders. Item entries are
        // dispatched by type to a bind method.
        final ListEntry entry = items.get(position);

        if (view != null) { // no holder is both a header and an empty holder, so a recycled view is always dropped
            // The cast expects the recycled view's tag to be a ViewHolder subclass.
            ViewHolder holder = (ViewHolder) view.getTag();
            if (!(holder instanceof HeaderHolder) || holder.itemId != entry.getId())
                view = null;
            if (!(holder instanceof EmptyHolder) || holder.itemId != entry.getId())
                view = null;
        }

        // The header check comes first, so a header entry never reaches the type dispatch below.
        if (entry.isHeader()) {
            HeaderHolder holder;
            if (view == null) {
                // Inflating without a parent means the layout's root layout parameters are not
                // applied here.
                view = inflater.inflate(R.layout.list_item_header, null);
                holder = new HeaderHolder();
                holder.itemId = entry.getId();
                holder.titleView = (TextView) view.findViewById(R.id.txtName);
                view.setTag(holder);
            } else
                holder = (HeaderHolder) view.getTag();
            holder.titleView.setText(entry.getTitle());
        } else if (entry.isEmptyNotice()) {
            EmptyHolder empty;
            if (view == null) {
                view = inflater.inflate(R.layout.list_item_no_favorites, null);
                empty = new EmptyHolder();
                empty.itemId = entry.getId();
                empty.titleView = (TextView) view.findViewById(R.id.txtTitle);
                view.setTag(empty);
            } else {
                empty = (EmptyHolder) view.getTag();
            }
            empty.titleView.setText(entry.getTitle());
        } else {
            if (entry.getItem() instanceof Poi) {
                // The dispatch passes on the view as it stands after the recycle check above.
                view = bindPoiView(view, (Poi) entry.getItem());
            } else if (entry.getItem() instanceof Track) {
                view = bindTrackView(view, (Track) entry.getItem());
            } else if (entry.getItem() instanceof Waypoint) {
                view = bindWaypointView(view, (Waypoint) entry.getItem());
            } else if (entry.getItem() instanceof Adventure) {
                view = bindAdventureView(view, (Adventure) entry.getItem());
            } else if (entry.getItem() instanceof Route) {
                view = bindRouteView(view, (Route) entry.getItem());
            } else if (entry.getItem() instanceof Site) {
                view = bindSiteView(view, (Site) entry.getItem());
            }
        }

        return view;
    }

    /**
     * Binds POI data to item in ListView
     * @param view current view
     * @param poi POI
     * @return new view
     */
    public View bindPoiView(View view, final Poi poi) {
        // When a view is passed in, its tag is reused as a PoiHolder, so that view must have come
        // from this method. itemId keeps the ID of the first POI bound to it.
        final PoiHolder poiHolder;

        if (view == null) {
            view = inflater.inflate(R.layout.list_item_poi, null);

            poiHolder = new PoiHolder();
            poiHolder.itemId = poi.getId();
            poiHolder.typeIcon = (ImageView) view.findViewById(R.id.imgType);
            poiHolder.nameView = (TextView) view.findViewById(R.id.txtName);
            poiHolder.bearingIcon = (ImageView) view.findViewById(R.id.imgBearing);
            poiHolder.distanceView = (TextView) view.findViewById(R.id.txtDistance);
            poiHolder.menuIcon = (ImageView) view.findViewById(R.id.imgMenu);
            poiHolder.favoriteIcon = (ImageView) view.findViewById(R.id.imgFavorite);
            poiHolder.infoIcon = (ImageView) view.findViewById(R.id.imgInfo);
            // The layout decides the mode. If imgMenu exists, actions go through a popup;
            // otherwise the favorite and info icons take taps directly and get the transparent
            // button background.
            if (poiHolder.menuIcon != null) {
                poiHolder.menuIcon.setBackgroundResource(R.drawable.button_background_transparent);
            } else {
                poiHolder.favoriteIcon.setBackgroundResource(R.drawable.button_background_transparent);
                poiHolder.infoIcon.setBackgroundResource(R.drawable.button_background_transparent);
            }

            view.setTag(poiHolder);
        }
        else
            poiHolder = (PoiHolder) view.getTag();

        poiHolder.typeIcon.setImageResource(poi.getTypeIcon());
        poiHolder.nameView.setText(poi.getName());

        // INVISIBLE keeps the space in the row while hiding bearing and distance.
        if (currentLocation == null) {
            poiHolder.bearingIcon.setVisibility(View.INVISIBLE);
            poiHolder.distanceView.setVisibility(View.INVISIBLE);
        }
        else {
            float meters = poi.getDistance();
            // The arrow colour depends on distance: over 100000 is plain, over 50000 green, over
            // 1000 blue, otherwise red. For example, 75000 gives green and exactly 1000 gives red.
            if (meters > 100000)
                poiHolder.bearingIcon.setImageResource(R.drawable.ic_bearing_arrow);
            else if (meters > 50000)
                poiHolder.bearingIcon.setImageResource(R.drawable.ic_bearing_arrow_green);
            else if (meters > 1000)
                poiHolder.bearingIcon.setImageResource(R.drawable.ic_bearing_arrow_blue);
            else
                poiHolder.bearingIcon.setImageResource(R.drawable.ic_bearing_arrow_red);

            poiHolder.distanceView.setText(TrackingData.formatLongDistance(meters));
            poiHolder.distanceView.setVisibility(View.VISIBLE);
            // Rotation is the item's bearing minus the device heading. For example, a bearing of
            // 90 with a heading of 30 turns the arrow 60 degrees.
            poiHolder.bearingIcon.setRotation(poi.getBearing() - heading);
            poiHolder.bearingIcon.setVisibility(View.VISIBLE);
        }

        if (poiHolder.menuIcon != null) {
            // layout with a menu button: show favorites status and offer actions in a popup menu
            poiHolder.favoriteIcon.setImageResource(poi.isFavorite() ? R.drawable.ic_favorite_on : R.drawable.ic_favorite_off);
            // The listener captures this row's poi, so it is set again on every bind to follow the
            // item now shown.
            poiHolder.menuIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The menu is built on each tap, so it reflects the favorite state at that
                    // moment. The show-on-map entry appears only for POIs that have a location.
                    final PopupMenu menu = new PopupMenu(context, v);
                    if (poi.hasLocation())
                        menu.getMenu().add(Menu.NONE, R.id.action_location_center, Menu.NONE, showOnMapText);
                    if (poi.isFavorite())
                        menu.getMenu().add(Menu.NONE, R.id.action_favorites_remove, Menu.NONE, removeFavoriteText);
                    else
                        menu.getMenu().add(Menu.NONE, R.id.action_favorites_add, Menu.NONE, addFavoriteText);
                    menu.show();
                    menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            // Any chosen item is reported as handled; each handled ID maps to one
                            // adapter action.
                            int id = item.getItemId();
                            if (id == R.id.action_favorites_add)
                                addPoiFavorite(poi);
                            else if (id == R.id.action_favorites_remove)
                                removePoiFavorite(poi);
                            else if (id == R.id.action_location_center)
                                notifyPoiSelected(poi);
                            return true;
                        }
                    });
                }
            });
        } else {
            // layout without a menu button: favorites and info icons act directly
            poiHolder.favoriteIcon.setImageResource(poi.isFavorite() ? R.drawable.ic_favorite_on_big : R.drawable.ic_favorite_off_big);
            // In this mode a tap toggles the flag directly, with no menu.
            poiHolder.favoriteIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    togglePoiFavorite(poi);
                }
            });
            poiHolder.infoIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    notifyPoiSelected(poi);
                }
            });
        }

        return view;
    }

    /**
     * Binds track data to the list item
     * @param view current list view
     * @param track data to display
     * @return new list view
     */
    public View bindTrackView(View view, final Track track) {
        // Same reuse pattern as bindPoiView, using the list_item_track_fav layout.
        TrackHolder trackHolder;
        if (view == null) {
            view = inflater.inflate(R.layout.list_item_track_fav, null);

            trackHolder = new TrackHolder();
            trackHolder.typeIcon = (ImageView) view.findViewById(R.id.imgType);
            trackHolder.nameView = (TextView) view.findViewById(R.id.txtName);
            trackHolder.lengthView = (TextView) view.findViewById(R.id.txtLength);
            trackHolder.ascentView = (TextView) view.findViewById(R.id.txtAscent);
            trackHolder.colorIcon = (ImageView) view.findViewById(R.id.imgColor);
            trackHolder.favoriteIcon = (ImageView) view.findViewById(R.id.imgFavorite);
            trackHolder.favoriteIcon.setBackgroundResource(R.drawable.button_background_transparent);

            trackHolder.itemId = track.getId();

            view.setTag(trackHolder);
        } else
            trackHolder = (TrackHolder) view.getTag();

        int index = track.getAdventureType();
        // fall back to the default type when none is set
        if (index == 0)
            index = track.getActivityType();
        // The chosen type and the track's difficulty select the big SVG icon.
        trackHolder.typeIcon.setImageBitmap(SvgBitmap.loadIconBitmap(index, track.getDifficulty(), SvgBitmap.ViewType.Big));

        trackHolder.nameView.setText(track.getName());
        // The distance is rounded to a whole number by numberFormat and then inserted into
        // lengthLabel.
        trackHolder.lengthView.setText(String.format(lengthLabel, numberFormat.format(track.getDistance())));
        // ascentView shows the three-field duration from formatDuration, so 3725 appears as 1, 2
        // and 5.
        trackHolder.ascentView.setText(formatDuration(track.getDuration()));
        trackHolder.favoriteIcon.setImageResource(track.isFavorite() ? R.drawable.ic_favorite_on_big : R.drawable.ic_favorite_off_big);
        trackHolder.favoriteIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleTrackFavorite(track);
            }
        });
        // The colour swatch is the view's background, not its image.
        trackHolder.colorIcon.setBackgroundColor(track.getColor());

        return view;
    }

    /**
     * Fills a list_item_point_fav row with the symbol icon, name, comment and a favorite toggle.
     */
    public View bindWaypointView(View view, final Waypoint waypoint) {
        WaypointHolder pointHolder;
        if (view == null) {
            view = inflater.inflate(R.layout.list_item_point_fav, null);

            pointHolder = new WaypointHolder();
            pointHolder.typeIcon = (ImageView) view.findViewById(R.id.imgType);
            pointHolder.nameView = (TextView) view.findViewById(R.id.txtName);
            pointHolder.commentView = (TextView) view.findViewById(R.id.txtComment);
            pointHolder.favoriteIcon = (ImageView) view.findViewById(R.id.imgFavorite);
            pointHolder.favoriteIcon.setBackgroundResource(R.drawable.button_background_transparent);

            pointHolder.itemId = waypoint.getDbId();

            view.setTag(pointHolder);
        } else
            pointHolder = (WaypointHolder) view.getTag();

        // A lookup result of 0 leaves the image unchanged, so the row keeps whatever icon it
        // already had.
        int icon = pointIcons.getDrawableId(waypoint.getSymbol());
        if (icon != 0)
            pointHolder.typeIcon.setImageResource(icon);

        pointHolder.nameView.setText(waypoint.getName());
        pointHolder.commentView.setText(waypoint.getComment());
        pointHolder.favoriteIcon.setImageResource(waypoint.isFavorite() ? R.drawable.ic_favorite_on_big : R.drawable.ic_favorite_off_big);
        pointHolder.favoriteIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleWaypointFavorite(waypoint);
            }
        });

        return view;
    }

    /**
     * Fills a list_item_adventure_short row; this holder's itemId is not set.
     */
    public View bindAdventureView(View view, final Adventure adventure) {
        AdventureHolder holder;

        if (view == null) {
            view = inflater.inflate(R.layout.list_item_adventure_short, null);

            holder = new AdventureHolder();
            holder.typeIcon = (ImageView) view.findViewById(R.id.imgType);
            holder.signIcon = (ImageView) view.findViewById(R.id.imgSign);
            holder.directionIcon = (ImageView) view.findViewById(R.id.imgAdventureDirectionBig);
            holder.nameView = (TextView) view.findViewById(R.id.txtName);
            holder.lengthView = (TextView) view.findViewById(R.id.txtLength);
            holder.timeView = (TextView) view.findViewById(R.id.txtTime);
            holder.ascentView = (TextView) view.findViewById(R.id.txtAscent);
            holder.descentView = (TextView) view.findViewById(R.id.txtDescent);
            holder.favoriteIcon = (ImageView) view.findViewById(R.id.imgFavorite);
            view.setTag(holder);
        }
        else {
            holder = (AdventureHolder) view.getTag();
        }

        holder.nameView.setText(adventure.getName());
        holder.lengthView.setText(TrackingData.formatDistance(adventure.getLength()));
        // The time uses formatAscent's two-field form, so 3725 shows as 62 and 5.
        holder.timeView.setText(formatAscent(adventure.getDuration()));
        holder.typeIcon.setImageBitmap(SvgBitmap.getAdventureBitmap(adventure, SvgBitmap.ViewType.Big));
        holder.signIcon.setImageDrawable(TrailSigns.getSignDrawable(adventure.getSign()));
        holder.directionIcon.setImageResource(adventure.getDirection().getIconResource());
        // The ascent and descent views are optional in this layout, hence the null checks.
        if (holder.ascentView != null)
            holder.ascentView.setText(TrackingData.formatElevation((double) adventure.getAscent()));
        if (holder.descentView != null)
            holder.descentView.setText(TrackingData.formatElevation((double) Math.abs(adventure.getDescent())));

        // The adventure supplies its own favorite drawable, unlike the other row types.
        holder.favoriteIcon.setImageResource(adventure.getFavoriteIcon());
        holder.favoriteIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleAdventureFavorite(adventure);
            }
        });

        return view;
    }

    /**
     * Fills a list_item_route_fav row; the type icon is set as a background rather than an image.
     */
    public View bindRouteView(View view, final Route route) {
        RouteHolder holder;
        if (view == null) {
            view = inflater.inflate(R.layout.list_item_route_fav, null);
            holder = new RouteHolder();
            holder.itemId = route.getId();
            holder.typeIcon = (ImageView) view.findViewById(R.id.imgType);
            holder.nameView = (TextView) view.findViewById(R.id.txtName);
            holder.lengthView = (TextView) view.findViewById(R.id.txtLength);
            holder.timeView = (TextView) view.findViewById(R.id.txtTime);
            holder.colorIcon = (ImageView) view.findViewById(R.id.imgColor);
            holder.favoriteIcon = (ImageView) view.findViewById(R.id.imgFavorite);
            view.setTag(holder);
        } else
            holder = (RouteHolder) view.getTag();

        holder.typeIcon.setBackgroundResource(route.getType().getIconResource());
        holder.nameView.setText(route.getName());
        holder.colorIcon.setBackgroundColor(route.getColor());
        // The length uses the long-distance format, and the time uses formatAscent's two fields.
        holder.lengthView.setText(TrackingData.formatLongDistance(route.getLength()));
        holder.timeView.setText(formatAscent(route.getDuration()));
        holder.favoriteIcon.setImageResource(route.isFavorite() ? R.drawable.ic_favorite_on_big : R.drawable.ic_favorite_off_big);
        holder.favoriteIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleRouteFavorite(route);
            }
        });

        return view;
    }

    public View bindSiteView(View view, final Site site) {
        SiteHolder holder;
        if (view == null) {
            view = inflater.inflate(R.layout.list_item_site, null);
            holder = new SiteHolder();
            holder.itemId = site.getRowId();
            holder.icon = (ImageView) view.findViewById(R.id.imgSite);
            holder.nameView = (TextView) view.findViewById(R.id.txtName);
            holder.regionView = (TextView) view.findViewById(R.id.txtRegion);
            holder.bearingIcon = (ImageView) view.findViewById(R.id.imgBearing);
            holder.distanceView = (TextView) view.findViewById(R.id.txtDistance);
            holder.favoriteIcon = (ImageView) view.findViewById(R.id.imgFavorite);
            view.setTag(holder);
        } else
            holder = (SiteHolder) view.getTag();

        holder.icon.setImageDrawable(site.getMarkerDrawable());
        holder.nameView.setText(site.getName());
        // Region parts are joined in reverse order with a comma and a space, so parts a, b, c
        // become "c, b, a". An empty array leaves the text empty.
        String[] parse = site.getRegionParts();
        String region = "";
        for (int i = parse.length - 1; i >= 0; i--) {
            if (region.length() > 0)
                region = region + ", ";
            region = region + parse[i];
        }
        holder.regionView.setText(region);
        holder.favoriteIcon.setImageResource(site.isFavorite() ? R.drawable.ic_favorite_on : R.drawable.ic_favorite_off);
        holder.favoriteIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleSiteFavorite(site);
            }
        });

        // GONE collapses the space so the row shrinks when there is no location.
        if (currentLocation == null) {
            holder.bearingIcon.setVisibility(View.GONE);
            holder.distanceView.setVisibility(View.GONE);
        }
        else {
            float meters = site.getDistance();
            if (meters > 100000)
                holder.bearingIcon.setImageResource(R.drawable.ic_bearing_arrow);
            else if (meters > 50000)
                holder.bearingIcon.setImageResource(R.drawable.ic_bearing_arrow_green);
            else if (meters > 1000)
                holder.bearingIcon.setImageResource(R.drawable.ic_bearing_arrow_blue);
            else
                holder.bearingIcon.setImageResource(R.drawable.ic_bearing_arrow_red);
            // Distances under 500 use formatDistance and all others use formatLongDistance. The
            // arrow colours follow the same thresholds as POI rows.
            if (meters < 500)
                holder.distanceView.setText(TrackingData.formatDistance(meters));
            else
                holder.distanceView.setText(TrackingData.formatLongDistance(meters));
            holder.distanceView.setVisibility(View.VISIBLE);
            holder.bearingIcon.setRotation(site.getBearing() - heading);
            holder.bearingIcon.setVisibility(View.VISIBLE);
        }

        return view;
    }
}
