/*
 * Draws an altitude-versus-distance profile of a Track into an off-screen bitmap, which onDraw
 * then copies to the screen. setTrack and onSizeChanged store the track's altitude range and
 * distance and drop the cached bitmap. The next onDraw calls renderBitmap, which sizes the plot
 * area (computeBounds) and picks round grid steps (computeScale). It then draws a gradient fill
 * under the profile, an altitude grid labelled on the left, a distance grid labelled along the
 * bottom, the profile line, and markers at the lowest and highest points. The bitmap is reused
 * until the size or the track changes.
 */
package sollerix.lib.controls;

import sollerix.lib.R;
import sollerix.lib.tracking.Track;
import sollerix.lib.tracking.TrackPoint;
import sollerix.lib.tracking.Tracker;
import sollerix.lib.tracking.TrackingData;
import sollerix.lib.tracking.TrackPointList;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

/**
 * A view to present the altitude profile of the track.
 * 
 */

@SuppressWarnings("deprecation")
public class TrackGragh extends View {

	// cached Bitmap of the track shape
	private Bitmap cachedBitmap;

	/**
	 * View size in pixels, set in onSizeChanged; both stay 0 until the first layout, and
	 * renderBitmap builds nothing while either is 0.
	 */
	private int width;
	private int height;

	// ruler options and positioning
	private final int margin = 5;
	/**
	 * Altitude between horizontal grid lines and distance between vertical ones, both picked by
	 * computeScale from a fixed list of round values.
	 */
	private double gridStep;
	private double distanceStep;
	private RectF plotBounds; // plot area, excluding margins

	// paints
	private Paint backgroundPaint;
	private Paint tickPaint;
	private Paint gridPaint;
	private Paint labelPaint;
	private Paint trackPaint;

	// pre-calculated values also used to render the lines
	private Path areaPath;
	private Path linePath;

	// interval record
	private double minAltitude = Double.MAX_VALUE;
	/**
	 * Altitude range used for scaling. setTrack and onSizeChanged load it from the track, and
	 * computeScale then rounds and pads it in place, so it has to be reloaded before each
	 * recompute or the padding would pile up.
	 */
	private double maxAltitude = Double.MIN_VALUE;
	/**
	 * Track length from setTrack; each point's x is its running distance divided by this, times
	 * the plot width.
	 */
	private double totalDistance;

	private Track track;

	private final static Typeface typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL);
	/**
	 * Label text size in pixels from a dimension resource; createTextPaint copies it, so it must
	 * be read before any text paint is built.
	 */
	private int textSize;

	// Marker
	private final int strokeColor = 0xff4a0f00;
	private final int gradientStartColor = 0xfa8b4513;
	private final int gradientEndColor = 0xb222a622;
	/**
	 * markerTextPaint draws the marker's line, dot and label, and markerPaint draws the same
	 * shapes underneath, wider and light, as an outline.
	 */
	private Paint markerTextPaint;
	private Paint markerPaint;

	public TrackGragh(Context context) {
		super(context);
		initPaints(context);
	}

	public TrackGragh(Context context, AttributeSet attrs) {
		super(context, attrs);
		initPaints(context);
	}

	public TrackGragh(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initPaints(context);
	}

	@SuppressLint("NewApi")
	public TrackGragh(Context context, AttributeSet attrs, int defStyleAttr,
			int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		initPaints(context);
	}

	/***
	 * Draw methods
	 ***/

	private Paint createBlackPaint() {
		return createTextPaint(0xff000000, 1, true);
	}

	private Paint createGradientPaint(float top) {
		Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		fillPaint.setAntiAlias(true);
		fillPaint.setDither(true);
		fillPaint.setStyle(Style.FILL);
		fillPaint.setShader(new LinearGradient(0, top, 0, height,
				gradientStartColor, gradientEndColor, Shader.TileMode.CLAMP));
		return fillPaint;
	}

	private Paint createTextPaint(int rgb, int width, boolean fillAndStroke) {
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(rgb);
		paint.setAntiAlias(true);
		paint.setDither(true);
		paint.setStrokeWidth(width);
		paint.setTextSize(textSize);
		paint.setTypeface(typeface);
		if (fillAndStroke) {
			paint.setStyle(Style.FILL_AND_STROKE);
		} else {
			paint.setStyle(Style.STROKE);
		}
		return paint;
	}

	private void initPaints(Context context) {
		plotBounds = new RectF();

		// Loaded first because createBlackPaint and createTextPaint, called just after, read
		// textSize.
		textSize = context.getResources().getDimensionPixelSize(
				R.dimen.adventure_graph_text_size);

		int tickColor = Color.argb(100, 0, 0, 0);
		labelPaint = createBlackPaint();
		backgroundPaint = createStrokePaint(tickColor, 1, false);
		gridPaint = createStrokePaint(tickColor, 1, false);
		tickPaint = createStrokePaint(tickColor, 1, false);
		trackPaint = createStrokePaint(strokeColor, 2, false);
		trackPaint.setStyle(Style.STROKE);

		areaPath = new Path();
		linePath = new Path();

		markerTextPaint = createTextPaint(0xff0076a4, 2, true);
		markerPaint = createTextPaint(0xffe4e4e4, 6, false);
	}

	private void drawPathSafely(Canvas canvas, Path path, Paint paint) {
		if (paint != null) {
			try {
				canvas.drawPath(path, paint);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	/**
	 * Draws a 100 px vertical leader from pos to a formatted altitude label. Normally it points
	 * down, with the label 25 px past its end. When the test below holds, it points up, with the
	 * label 5 px beyond its upper end. Each shape is drawn first with markerPaint (width 6) and
	 * then with markerTextPaint (width 2), so the thinner colour sits inside a light outline.
	 */
	private void drawMarker(Canvas canvas, PointF pos, double value) {

		String str = TrackingData.formatMeters(value);

		int direction = 1;
		int offset = 25;

		// Flip the marker upwards when it would run past the plot bottom
		if (pos.y + 2 * 50 + 2 * 50 + textSize >= plotBounds.bottom) {
			direction = -1;
			offset = -5;
		}

		float w = markerTextPaint.measureText(str) / 2;

		// The outline line runs 2 px further than the line drawn over it.
		canvas.drawLine(pos.x, pos.y, pos.x, pos.y + direction * 100 + 2,
				markerPaint);
		canvas.drawCircle(pos.x, pos.y, 4, markerPaint);

		canvas.drawCircle(pos.x, pos.y, 4, markerTextPaint);
		canvas.drawLine(pos.x, pos.y, pos.x, pos.y + direction * 100,
				markerTextPaint);

		// Centres the label on pos.x, then clamps it inside the plot. For example, a 60 px label
		// (w = 30) at pos.x = plotBounds.left + 10 would start 20 px left of the plot, so it is
		// moved to plotBounds.left.
		float left = pos.x - w;
		if (left < plotBounds.left)
			left = plotBounds.left;
		if (left > plotBounds.right - w * 2)
			left = plotBounds.right - w * 2;

		canvas.drawText(str, left, pos.y + direction * 100 + offset, markerPaint);
		canvas.drawText(str, left, pos.y + direction * 100 + offset,
				markerTextPaint);
	}

	private Paint createStrokePaint(int rgb, int width, boolean fillAndStroke) {
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(rgb);
		paint.setAntiAlias(true);
		paint.setDither(true);
		paint.setStrokeWidth(width);
		paint.setStrokeJoin(Paint.Join.ROUND);
		paint.setStrokeCap(Paint.Cap.ROUND);
		if (fillAndStroke) {
			paint.setStyle(Style.FILL_AND_STROKE);
		} else {
			paint.setStyle(Style.STROKE);
		}
		return paint;
	}

	// Calculates the paintable track area given the view size and text size
	private void computeBounds() {

		// Calculate plot bounds
		plotBounds.left = 0;
		plotBounds.right = width;
		plotBounds.bottom = height;

		// The left edge leaves room for altitude labels as wide as "0000." in labelPaint, and the
		// bottom leaves one text line plus margin for distance labels; the top stays 0.
		plotBounds.left = labelPaint.measureText("0000.");

		plotBounds.bottom = height - textSize - margin;
	}

	/**
	 * Builds the plot once and caches it; later calls return the cache until setTrack or
	 * onSizeChanged clears it.
	 */
	private Bitmap renderBitmap() {
		// Check for Bitmap cached values
		if (cachedBitmap != null) {
			return cachedBitmap;
		}

		// Check for zero values
		if (width == 0 || height == 0) {
			return null;
		}

		// Create the Bitmap to draw and plot onto
		cachedBitmap = Bitmap
				.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(cachedBitmap);

		// Compute the right scale and bounds
		computeBounds();
		computeScale();

		// Because the plot top is 0, areaHeight is also the plot's bottom y; x positions start at
		// left.
		float areaWidth = width - plotBounds.left;
		float areaHeight = plotBounds.bottom;
		float left = plotBounds.left;
		c.drawRect(left, 0, width - 1, areaHeight - 1, backgroundPaint);

		if (track == null) {
			return null;
		}

		double dist = 0;
		PointF minAlt = new PointF();
		PointF maxAlt = new PointF();

		areaPath.reset();
		linePath.reset();

		TrackPointList points = track.getPoints();
		if (points.size() == 0) {
			// No points in this track yet. Abort!
			return cachedBitmap;
		}

		// Loop through each point
		boolean first = true;
		float gradientTop = Integer.MAX_VALUE;
		for (TrackPoint pt : points) {

			dist += pt.getSegmentDistance();

			// For example, areaWidth 400, left 40 and dist 2000 of 8000 give x = 40 + 400 * 2000 /
			// 8000 = 140.
			float x = (float) ((areaWidth * dist) / totalDistance) + left;
			float y = toScreenY(areaHeight, pt.getAltitude(), maxAltitude,
					minAltitude);

			// Each marker ends up at the last point whose altitude equals the track's min or max;
			// if no point matches, it stays at (0,0).
			if (pt.getAltitude() == track.getMinAltitude()) {
				minAlt.x = x;
				minAlt.y = y;
			}

			if (pt.getAltitude() == track.getMaxAltitude()) {
				maxAlt.x = x;
				maxAlt.y = y;
			}

			// Smallest y seen, which is the screen position of the highest point; the fill
			// gradient starts from here.
			gradientTop = (gradientTop > y) ? y : gradientTop;

			// Extend the area and line paths
			if (first) {
				areaPath.moveTo(x, y);
				linePath.moveTo(x, y);
				first = false;
			} else {
				areaPath.lineTo(x, y);
				linePath.lineTo(x, y);
			}
		}

		// Close the paths
		areaPath.lineTo(width - 1, areaHeight - 1);
		// With the bottom-right corner added just before, this corner and close() turn the profile
		// into a region under the curve for the gradient fill.
		areaPath.lineTo(left, areaHeight - 1);
		areaPath.close();

		// Plot the area and lines
		gradientTop += (height + gradientTop) / 12;
		// The gradient start is pushed below the highest point by a twelfth of (height +
		// gradientTop); height 240 and top 40 give 40 + 280 / 12 ≈ 63.3.
		Paint paint = createGradientPaint(gradientTop);
		drawPathSafely(c, areaPath, paint);

		// Pixel spacing of the horizontal lines: gridStep 100, areaHeight 200 and a scaled range
		// of 100..1200 give 100 * 200 / 1100 ≈ 18.2 px. NaN is mapped to 0, which skips the grid
		// below.
		float gridStepH = (float) ((gridStep * areaHeight) / (maxAltitude - minAltitude));
		gridStepH = Double.isNaN(gridStepH) ? 0 : gridStepH;

		boolean drawText = true;
		int alt = (int) minAltitude;

		// Draw y grid
		if (gridStepH != 0) {
			
			// Lines go upward from the bottom, one gridStep apart, with labels counting up from
			// the scaled minimum. Only every other line gets a label, and a label is skipped if
			// its text would rise past the top.
			for (float i = areaHeight - gridStepH; i >= 0; i -= gridStepH, drawText = !drawText) {
				alt += gridStep;
				c.drawLine(left, i, width, i, gridPaint);

				if (drawText && i - textSize / 2 > 0) {
					String text = Integer.toString(alt);
					float z = left - labelPaint.measureText(text);
					c.drawText(text, z - margin,
							i + textSize / 2 - margin, labelPaint);
				}
			}
		}
		
		// Draw x grid
		boolean xAxisVisibleLabel = true;
		// Below a total of 1200, labels use formatShortDistance or formatMeters, otherwise
		// formatLongDistance or formatKilometers. The first label drawn uses the first of each
		// pair, and every later label the second.
		boolean shortScale = totalDistance < 1200;
		float gridStepW = (float) ((distanceStep * areaWidth) / totalDistance);
		double stepDistanceLen = distanceStep;
		double stepDistanceLenSum = 0;
		float indexX = left;

		// Steps right one distanceStep at a time, drawing a tick at each step and labelling every
		// other tick. The alternation carries on from the drawText value the altitude grid left
		// behind, and a label is drawn only if it ends left of the view's right edge.
		while (true) {
			stepDistanceLenSum += stepDistanceLen;
			indexX += gridStepW;

			// Stop at the right edge, or when the step cannot advance
			if (indexX > width || !(gridStepW > 0)) {
				break;
			}

			c.drawLine(indexX, 0, indexX, areaHeight, tickPaint);

			if (drawText) {
				String str = xAxisVisibleLabel ? (shortScale ? TrackingData
						.formatShortDistance(stepDistanceLenSum) : TrackingData.formatLongDistance(
						stepDistanceLenSum, false))
						: ((shortScale ? TrackingData.formatMeters(stepDistanceLenSum)
								: TrackingData.formatKilometers(stepDistanceLenSum)));
				float w = labelPaint.measureText(str) / 2;

				if (indexX + w < width) {
					c.drawText(str, indexX - w, height - margin, labelPaint);
					xAxisVisibleLabel = false;
				}
			}

			drawText = !drawText;
		}

		// The line goes on after the fill and grids so it stays on top, and the markers go over
		// everything.
		drawPathSafely(c, linePath, trackPaint);

		// Altitudes are cut to whole units for the marker labels.
		drawMarker(c, minAlt, (int) track.getMinAltitude());
		drawMarker(c, maxAlt, (int) track.getMaxAltitude());

		return cachedBitmap;
	}

	// calculate a good range based on the data.
	private void computeScale() {

		// With no points there is nothing to scale, and the fields keep their current values.
		if (track == null || track.getPoints().size() == 0) {
			return;
		}

		// heights
		final double range = (maxAltitude - minAltitude) / 4;
		// Descending round step sizes. The first one strictly below a quarter of the altitude
		// range becomes gridStep (default 1). The first below a tenth of the distance becomes
		// distanceStep, which keeps its earlier value (0 at first) if that tenth is 1 or less. For
		// example, range 200..1000 gives 200, so gridStep is 100, and distance 8000 gives 800, so
		// distanceStep is 750.
		int[] ratios = { 5000, 4000, 3000, 2000, 1000, 750, 500, 400, 300, 200,
				100, 50, 25, 10, 5, 2, 1 };

		gridStep = 1;
		for (int ratio : ratios) {
			if (range > ratio) {
				gridStep = ratio;
				break;
			}
		}

		// distance
		double distance = totalDistance / 10;
		for (int ratio : ratios) {
			if (distance > ratio) {
				distanceStep = ratio;
				break;
			}
		}

		// Round minAltitude and maxAltitude to full steps
		minAltitude = minAltitude - (minAltitude % gridStep);
		maxAltitude = maxAltitude - (maxAltitude % gridStep);

		minAltitude = Double.isNaN(minAltitude) ? 0 : minAltitude;
		maxAltitude = Double.isNaN(maxAltitude) ? 0 : maxAltitude;

		// The bounds were cut down to multiples of gridStep and are now padded by two steps above
		// and one below, so 200..1000 with step 100 becomes 100..1200.
		maxAltitude += 2 * gridStep;
		minAltitude -= gridStep;

		// Safety scaling while no data points
		if (maxAltitude == 0 && minAltitude == 0) {
			maxAltitude = 1;
			minAltitude = -1;
		}
	}

	/**
	 * Linear mapping that puts minValue at height (the plot bottom) and maxValue at 0; height 200,
	 * range 100..1200 and value 650 give y = 100.
	 */
	protected float toScreenY(final float height, final double value,
			final double maxValue, final double minValue) {
		return -((float) ((value - minValue) * height / (maxValue - minValue)) - height);
	}

	/**
	 * Frees the cached bitmap's pixel memory when the view is garbage collected.
	 */
	@Override
	protected void finalize() throws Throwable {
		if (cachedBitmap != null) {
			cachedBitmap.recycle();
			cachedBitmap = null;
		}

		super.finalize();
	}

	/**
	 * @return the track plotted on the <code>TrackGraph</code>.
	 */
	public Track getTrack() {
		return track;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Nothing is drawn when renderBitmap returns null.
		Bitmap b = renderBitmap();
		if (b != null) {
			canvas.drawBitmap(b, 0, 0, null);
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);

		this.width = w;
		this.height = h;
		// Drops the cache and reloads the raw altitude range, since computeScale has already
		// rounded and padded the fields for the old size.
		cachedBitmap = null;
		if (track != null) {
			maxAltitude = track.getMaxAltitude();
			minAltitude = track.getMinAltitude();
		}

	}

	/**
	 * Plot a new track.
	 * 
	 * @param track
	 *            the track to plot
	 */
	public void setTrack(Track track) {
		// track must not be null, as it is dereferenced just below.
		this.track = track;
		// The plot of the previous track is dropped, so the next draw plots this one.
		cachedBitmap = null;
		// Statistics are recomputed first so the min, max and distance read next reflect the
		// track's current points.
		this.track.computeStats(Tracker.trackTolerance);
		maxAltitude = this.track.getMaxAltitude();
		minAltitude = this.track.getMinAltitude();
		totalDistance = this.track.getDistance();
		super.invalidate();
	}

}
