package sollerix.lib.activities;

import sollerix.lib.BaseActivity;
import sollerix.lib.R;
import sollerix.lib.maps.data.adventures.Adventure;
import sollerix.lib.maps.data.adventures.AdventureInfo;
import sollerix.lib.maps.data.adventures.Poi;
import sollerix.lib.maps.data.adventures.details.media.AdventureContent;
import sollerix.lib.maps.layers.SvgBitmap;
import sollerix.lib.tracking.TrackingData;
import sollerix.lib.tracking.TrailSigns;

import android.app.ActionBar;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;

/**
 * One adventure (extra adventure_id): its figures, description, photos and points of interest.
 * "Show on map" starts it on the map (ADVENTURES_SOURCE), a point of interest starts it there
 * (ADVENTURES_POI); opened from the map, the menu can ask it for the adventures list
 * (ADVENTURES_SHOW). The image viewer steps through the photos with getNextImage/getPreviousImage.
 */
public class ActivityAdventureDetails extends BaseActivity {

	private static ActivityAdventureDetails current;

	private Adventure adventure;
	private final ArrayList<AdventureContent> images = new ArrayList<>();
	private int imageIndex;

	/**
	 * The details screen that is open, or null.
	 */
	public static ActivityAdventureDetails getCurrent() {
		return current;
	}

	public boolean hasNextImage() {
		return imageIndex < images.size() - 1;
	}

	public boolean hasPreviousImage() {
		return imageIndex > 0;
	}

	public AdventureContent getNextImage() {
		if (!hasNextImage()) {
			return null;
		}
		imageIndex++;
		return images.get(imageIndex);
	}

	public AdventureContent getPreviousImage() {
		if (!hasPreviousImage()) {
			return null;
		}
		imageIndex--;
		return images.get(imageIndex);
	}

	@Override
	protected boolean shouldHandleBack() {
		return false;
	}

	private void openImage(int index) {
		imageIndex = index;
		AdventureContent content = images.get(index);
		Intent intent = new Intent(this, ActivityImageViewer.class);
		intent.putExtra("image_filename", content.getFilename());
		intent.putExtra("image_title", content.getTitle());
		intent.putExtra("image_description", content.getDescription());
		startActivity(intent);
	}

	/**
	 * Passes the extras to the map: as the result when the map (or a list) opened this screen,
	 * else by opening the map.
	 */
	private void deliver(Intent extras) {
		if (getCallingActivity() != null) {
			finishWithResultIntent(RESULT_OK, extras);
		} else {
			Intent intent = new Intent(this, ActivityMap.class);
			intent.putExtras(extras);
			startActivity(intent);
			finish();
		}
	}

	private void showOnMap(String poiId) {
		Intent extras = new Intent();
		extras.putExtra("ADVENTURES_SOURCE", adventure.getAdventureId());
		extras.putExtra("ADVENTURES_POI", poiId);
		deliver(extras);
	}

	private void showPhotos(LinearLayout layout) {
		int size = (int) (96 * getResources().getDisplayMetrics().density);
		for (AdventureInfo info : adventure.getInfos()) {
			File file = Adventure.getImageFile(info, false);
			BitmapDrawable thumbnail = file.exists() ? adventure.getImageDrawable(info, true) : null;
			if (thumbnail == null) {
				continue;
			}
			final int index = images.size();
			images.add(new AdventureContent(info.getTitle(), info.getDescription(), file.getAbsolutePath()));
			ImageView view = new ImageView(this);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
			params.setMargins(2, 2, 2, 2);
			view.setLayoutParams(params);
			view.setScaleType(ImageView.ScaleType.CENTER_CROP);
			view.setImageDrawable(thumbnail);
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					openImage(index);
				}
			});
			layout.addView(view);
		}
	}

	private void showPois(LinearLayout layout) {
		int padding = (int) (8 * getResources().getDisplayMetrics().density);
		for (final Poi poi : adventure.getPois()) {
			TextView view = new TextView(this);
			view.setText(poi.getName());
			view.setCompoundDrawablesWithIntrinsicBounds(poi.getIconRes(), 0, 0, 0);
			view.setCompoundDrawablePadding(padding);
			view.setPadding(0, padding / 2, 0, padding / 2);
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showOnMap(poi.getExternalId());
				}
			});
			layout.addView(view);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		long adventureId = getIntent().getLongExtra("adventure_id", 0);
		if (adventureId == 0) {
			finish();
			return;
		}
		current = this;
		adventure = new Adventure(adventureId);
		setContentView(R.layout.activity_adventure_details);
		ActionBar actionBar = getActionBar();
		actionBar.setTitle(R.string.menu_adventures);
		actionBar.setHomeButtonEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);

		((ImageView) findViewById(R.id.imgType)).setImageBitmap(SvgBitmap.getAdventureBitmap(adventure, SvgBitmap.ViewType.Big));
		((ImageView) findViewById(R.id.imgSign)).setImageDrawable(TrailSigns.getSignDrawable(adventure.getSign()));
		((ImageView) findViewById(R.id.imgDifficulty)).setImageResource(adventure.getDifficulty().getIconRes());
		((TextView) findViewById(R.id.txtName)).setText(adventure.getName());
		((TextView) findViewById(R.id.txtDetails)).setText(getString(R.string.adventure_details,
				TrackingData.formatLongDistance(adventure.getLength()),
				ActivityAdventures.formatDuration(adventure.getDuration()),
				TrackingData.formatElevation(adventure.getAscent()),
				TrackingData.formatElevation(Math.abs(adventure.getDescent())),
				adventure.getStars()));
		((TextView) findViewById(R.id.txtDescription)).setText(adventure.getDescription());

		final ImageView favoriteView = (ImageView) findViewById(R.id.imgFavorite);
		favoriteView.setImageResource(adventure.getFavoriteIcon());
		favoriteView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ActivityAdventures.setFavorite(adventure, !adventure.isFavorite());
				favoriteView.setImageResource(adventure.getFavoriteIcon());
			}
		});
		findViewById(R.id.btnStart).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showOnMap("");
			}
		});
		showPhotos((LinearLayout) findViewById(R.id.layoutPhotos));
		showPois((LinearLayout) findViewById(R.id.layoutPois));
	}

	@Override
	protected void onDestroy() {
		if (current == this) {
			current = null;
		}
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Only the map can show the adventures list in answer.
		if (getCallingActivity() != null && getCallingActivity().getClassName().equals(ActivityMap.class.getName())) {
			menu.add(Menu.NONE, R.id.action_adventures, Menu.NONE, R.string.menu_adventures);
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			return finishActivity();
		}
		if (item.getItemId() == R.id.action_adventures) {
			Intent extras = new Intent();
			extras.putExtra("ADVENTURES_SHOW", true);
			deliver(extras);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
