/*
 * Draws its image through a matrix: resetZoom fits and centres the image and sets zoom to 1,
 * zoomBy scales around a focus point, and scrolls translate it, with applyMatrix then pulling the
 * image back over the view. The field zoom tracks the scale relative to the fitted size. It
 * decides whether a scroll pans (zoomed in) and whether a fling may close (not zoomed). A new
 * bitmap or a new view size starts again from the fitted state.
 */
package sollerix.lib.controls;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An image view that zooms with two fingers or a double tap and pans the zoomed image. A fast
 * vertical swipe over the unzoomed image is the close gesture.
 */
public class TouchImageView extends ImageView {

	public interface TouchEventListener {
		void onCloseGesture();
	}

	private static final float MAX_ZOOM = 4f;
	private static final float DOUBLE_TAP_ZOOM = 2.5f;

	private final Matrix matrix = new Matrix();
	private final RectF bounds = new RectF();
	private float zoom = 1f;
	private ScaleGestureDetector scaleDetector;
	private GestureDetector gestureDetector;
	private TouchEventListener listener;

	public TouchImageView(Context context) {
		super(context);
		init(context);
	}

	public TouchImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public TouchImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		setScaleType(ScaleType.MATRIX);
		scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				zoomBy(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
				return true;
			}
		});
		gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				// Claiming the down event lets the detector receive the rest of the gesture, which
				// scrolls, flings and double taps need.
				return true;
			}

			@Override
			public boolean onDoubleTap(MotionEvent e) {
				// A double tap toggles: any zoom returns to the fit, and the fitted image zooms
				// 2.5 times at the tapped point.
				if (zoom > 1f) {
					resetZoom();
				} else {
					zoomBy(DOUBLE_TAP_ZOOM, e.getX(), e.getY());
				}
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				if (zoom > 1f) {
					matrix.postTranslate(-distanceX, -distanceY);
					applyMatrix();
				}
				return true;
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				if (zoom <= 1f && e1 != null && listener != null) {
					float dx = e2.getX() - e1.getX();
					float dy = e2.getY() - e1.getY();
					// Closes only for a mostly vertical move longer than a quarter of the view
					// height, for example more than 250 px on a 1000 px tall view.
					if (Math.abs(dy) > Math.abs(dx) && Math.abs(dy) > getHeight() / 4f) {
						listener.onCloseGesture();
						return true;
					}
				}
				return false;
			}
		});
	}

	public void setOnTouchListener(TouchEventListener listener) {
		this.listener = listener;
	}

	@Override
	public void setImageBitmap(Bitmap bitmap) {
		super.setImageBitmap(bitmap);
		resetZoom();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		resetZoom();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		scaleDetector.onTouchEvent(event);
		// While two fingers scale, single-finger gestures are skipped so a pinch does not also pan
		// or fling.
		if (!scaleDetector.isInProgress()) {
			gestureDetector.onTouchEvent(event);
		}
		return true;
	}

	/**
	 * Fits the whole image into the view, centred.
	 */
	private void resetZoom() {
		zoom = 1f;
		matrix.reset();
		Drawable drawable = getDrawable();
		// Without a drawable or a laid-out size the matrix stays identity; the later call from
		// onSizeChanged fits it once the size is known.
		if (drawable != null && drawable.getIntrinsicWidth() > 0 && getWidth() > 0) {
			bounds.set(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
			matrix.setRectToRect(bounds, new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
		}
		setImageMatrix(matrix);
	}

	/**
	 * Zoom stays between the fitted size and MAX_ZOOM times it.
	 */
	private void zoomBy(float factor, float focusX, float focusY) {
		float target = Math.max(1f, Math.min(MAX_ZOOM, zoom * factor));
		// The factor is recomputed from the clamped zoom so the matrix gets only the allowed
		// change, for example zoom 3 with factor 2 clamps to 4 and scales by 4/3.
		factor = target / zoom;
		zoom = target;
		matrix.postScale(factor, factor, focusX, focusY);
		applyMatrix();
	}

	/**
	 * Keeps the image over the view: a side smaller than the view is centred, a larger one may
	 * not leave a gap at its edges.
	 */
	private void applyMatrix() {
		Drawable drawable = getDrawable();
		if (drawable != null) {
			bounds.set(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
			matrix.mapRect(bounds);
			matrix.postTranslate(correction(bounds.left, bounds.right, getWidth()),
					correction(bounds.top, bounds.bottom, getHeight()));
		}
		setImageMatrix(matrix);
	}

	private static float correction(float start, float end, float size) {
		// A side that fits is centred: a 200 px wide image starting at 10 in a 400 px view moves
		// by 90, so it spans 100 to 300.
		if (end - start <= size) {
			return (size - (end - start)) / 2 - start;
		}
		// A larger side is shifted so its edge meets the view edge, for example start 20 and end
		// 820 in a 400 px view moves by -20.
		if (start > 0) {
			return -start;
		}
		if (end < size) {
			return size - end;
		}
		return 0;
	}
}
