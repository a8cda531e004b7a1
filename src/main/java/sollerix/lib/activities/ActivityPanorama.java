package sollerix.lib.activities;

import sollerix.lib.BaseActivity;
import sollerix.lib.R;
import sollerix.lib.utils.FileUtils;

import android.app.ActionBar;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.widget.ImageView;

/**
 * A panorama photo of a point of interest, scrolled sideways. The extra image_panorama is its
 * link "name?title" as the info page gives it.
 */
public class ActivityPanorama extends BaseActivity {

	@Override
	protected boolean shouldHandleBack() {
		return false;
	}

	/**
	 * The photo scaled down by powers of two until it is at most twice the screen height.
	 */
	private Bitmap loadBitmap(String path) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		int maxHeight = 2 * getResources().getDisplayMetrics().heightPixels;
		int sampleSize = 1;
		while (options.outHeight / sampleSize > maxHeight) {
			sampleSize *= 2;
		}
		options = new BitmapFactory.Options();
		options.inSampleSize = sampleSize;
		return BitmapFactory.decodeFile(path, options);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String link = getIntent().getStringExtra("image_panorama");
		Bitmap bitmap = null;
		FileUtils file = null;
		if (!TextUtils.isEmpty(link)) {
			file = new FileUtils(link);
			bitmap = loadBitmap(file.getPath());
		}
		if (bitmap == null) {
			finish();
			return;
		}
		setContentView(R.layout.activity_panorama);
		((ImageView) findViewById(R.id.imgPanorama)).setImageBitmap(bitmap);

		ActionBar actionBar = getActionBar();
		actionBar.setTitle(file.getTitle().length() != 0 ? file.getTitle() : getString(R.string.app_name));
		actionBar.setHomeButtonEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return item.getItemId() == android.R.id.home ? finishActivity() : super.onOptionsItemSelected(item);
	}
}
