package sollerix.lib.activities;

import sollerix.lib.AppBase;
import sollerix.lib.BaseActivity;
import sollerix.lib.R;
import sollerix.lib.utils.FileUtils;
import sollerix.lib.controls.GifImageView;
import sollerix.lib.controls.TouchImageView;
import sollerix.lib.maps.data.adventures.details.media.AdventureContent;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class ActivityImageViewer extends BaseActivity implements TouchImageView.TouchEventListener {
	private ImageView previousButton;
	private ImageView nextButton;
	private TouchImageView imageViewer;
	private GifImageView gifViewer;
	private TextView titleView;
	private TextView descriptionView;
	/**
	 * Set once in onCreate and checked by every later showImage call, including those made by the
	 * previous and next buttons.
	 */
	private boolean isGif;
	/**
	 * The same title list is passed to every GIF shown by this activity.
	 */
	private String[] gifTitles;
	/**
	 * Chooses readFileBytes over FileUtils.readBytes when loading non-GIF files.
	 */
	private boolean isLocal;
	private ActivityAdventureDetails adventureDetails;

	@Override
	protected boolean shouldHandleBack() {
		return false;
	}

	/**
	 * Does nothing when there is no adventure details screen or it returns no next entry.
	 */
	protected void showNextImage() {
		if (adventureDetails != null) {
			AdventureContent content = adventureDetails.getNextImage();
			if (content != null) {
				showImage(content.getTitle(), content.getDescription(), content.getFilename());
			}
		}
	}

	protected void showPreviousImage() {
		if (adventureDetails != null) {
			AdventureContent content = adventureDetails.getPreviousImage();
			if (content != null) {
				showImage(content.getTitle(), content.getDescription(), content.getFilename());
			}
		}
	}

	@Override
	public void onCloseGesture() {
		super.finish();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			// May be null; navigation and updateNavButtons then act as if there were no
			// neighbouring images.
			adventureDetails = ActivityAdventureDetails.getCurrent();
			Intent intent = super.getIntent();
			if (intent == null) {
				super.finish();
				return;
			}
			
			String imageFile = intent.getStringExtra("image_filename");
			if (TextUtils.isEmpty(imageFile)) {
				super.finish();
				return;
			}
			isLocal = intent.getBooleanExtra("is_local", false);
			
			String imageTitle = intent.getStringExtra("image_title");
			if (imageTitle == null) {
				imageTitle = "";
			}
			
			String imageDescription;
			isGif = imageFile.startsWith("gif://");
			if (isGif) {
				imageFile = imageFile.substring(6);
				imageDescription = imageTitle;
				imageTitle = "";
				if (imageDescription != null && imageDescription.length() > 0) {
					gifTitles = imageDescription.split("!");
				}
				else {
					gifTitles = new String[0];
				}
			}
			
			// Window features must be requested before setContentView, or Android throws.
			super.requestWindowFeature(Window.FEATURE_NO_TITLE);
			super.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
			
			super.setContentView(R.layout.activity_image_viewer);
			
			previousButton = (ImageView)super.findViewById(R.id.imgPrevious);
			previousButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showPreviousImage();
				}
			});

			nextButton = (ImageView)super.findViewById(R.id.imgNext);
			nextButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showNextImage();
				}
			});
			
			imageViewer = (TouchImageView)super.findViewById(R.id.imageViewer);
			// Registers this activity so that onCloseGesture, which finishes it, receives the
			// view's close gesture.
			imageViewer.setOnTouchListener(this);

			gifViewer = (GifImageView)super.findViewById(R.id.gifViewer);
			// The listener reads titleView only when called, which is after titleView is assigned
			// below.
			gifViewer.setOnTitleChangeListener(new GifImageView.TitleChangeListener() {
				@Override
				public void onTitleChanged(String title) {
					titleView.setText(title);
				}
			});
			
			titleView = (TextView)super.findViewById(R.id.txtTitle);
			
			String imageDescription2 = intent.getStringExtra("image_description");
			if (imageDescription2 == null) {
				imageDescription2 = "";
			}

			descriptionView = (TextView)super.findViewById(R.id.txtDescription);
			descriptionView.setMovementMethod(ScrollingMovementMethod.getInstance());
			descriptionView.setSelected(true);
			descriptionView.setVerticalFadingEdgeEnabled(true);
			
			showImage(imageTitle, imageDescription2, imageFile);
		} catch (Exception e) {
			AppBase.getInstance().getLogger().logException(e, this.getClass());
		}
	}
	
	public void showImage(String title, String description, String filename) {
		this.titleView.setText(title);
		this.descriptionView.setText(description);
		
		boolean success = true;
		if (isGif) {
			gifViewer.showGif(filename, gifTitles);
			gifViewer.setVisibility(View.VISIBLE);
			imageViewer.setVisibility(View.INVISIBLE);
		}
		else {
			File file = new File(filename);
			// File.length() returns 0 for a missing file as well as an empty one, so both count as
			// a failure.
			if (file.length() != 0) {
				byte[] fileData = null;
				
				if (isLocal) {
					fileData = readFileBytes(file);
				}
				else {
					try {
						fileData = FileUtils.readBytes(file);
					}
					catch (Exception exc) {
					}
				}
				
				if (fileData != null && fileData.length > 0) {
					try {
						BitmapFactory.Options options = new BitmapFactory.Options();
						options.inPreferredConfig = Bitmap.Config.ARGB_8888;
						Bitmap bitmap = BitmapFactory.decodeByteArray(fileData, 0, fileData.length);
						// A null bitmap is still set, which clears the view, and the file is
						// marked for deletion.
						if (bitmap == null) {
							success = false;
						}
						
						imageViewer.setImageBitmap(bitmap);
					}
					catch (Exception exc) {
						success = false;
					}
				}
				else {
					imageViewer.setImageBitmap(null);
				}

				gifViewer.setVisibility(View.INVISIBLE);
				imageViewer.setVisibility(View.VISIBLE);
			}
			else {
				success = false;
			}
			
			// The navigation buttons are only refreshed on the bitmap path and not for GIFs.
			updateNavButtons();
			if (!success) {
				// Remove an empty or undecodable image.
				if (file.exists()) {
					file.delete();
				}
			}
		}
	}

	private void updateNavButtons() {
		previousButton.setVisibility((adventureDetails != null && adventureDetails.hasPreviousImage()) ? View.VISIBLE : View.INVISIBLE);
		nextButton.setVisibility((adventureDetails != null && adventureDetails.hasNextImage()) ? View.VISIBLE : View.INVISIBLE);
	}
	
	/**
	 * Allocates a buffer of the file's length and fills it with a single read, closing both
	 * streams in finally. Read and close errors are ignored, so the returned array is never null.
	 */
	private byte[] readFileBytes(File file) {
		FileInputStream stream = null;
		BufferedInputStream buf = null;
		int len = (int)file.length();
		byte[] fileData = new byte[len];
		try {
			stream = new FileInputStream(file);
			buf = new BufferedInputStream(stream);
			buf.read(fileData, 0, len);
		}
		catch (Exception exc) {
		}
		finally {
			if (buf != null) {
				try {
					buf.close();
				}
				catch (IOException e) {
				}
			}

			if (stream != null) {
				try {
					stream.close();
				}
				catch (IOException e) {
				}
			}
		}
		
		return fileData;
	}
}
