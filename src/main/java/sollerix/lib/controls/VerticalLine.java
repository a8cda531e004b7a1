/*
 * Draws one translucent vertical line whose x position is position / max of the view width, both
 * set by setPosition, and redraws on each update.
 */
package sollerix.lib.controls;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.util.AttributeSet;
import android.view.View;

/**
 * Indicator for the current position on the track.
 * 
 */

public class VerticalLine extends View {

	private int viewWidth;
	private int viewHeight;
	private Paint linePaint;
	private double currentValue;
	private double maxValue;

	public VerticalLine(Context context) {
		super(context);
		initPaint();
	}

	public VerticalLine(Context context, AttributeSet attrs) {
		super(context, attrs);
		initPaint();
	}

	public VerticalLine(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initPaint();
	}

	@SuppressLint("NewApi")
	public VerticalLine(Context context, AttributeSet attrs, int defStyleAttr,
			int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		initPaint();
	}

	private void initPaint() {
		linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		linePaint.setColor(Color.argb(125, 255, 239, 200));
		linePaint.setAntiAlias(true);
		linePaint.setDither(true);
		linePaint.setStrokeWidth(6);
		linePaint.setStyle(Style.STROKE);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// Nothing is drawn until the first layout gives the view a size.
		if (viewWidth == 0 || viewHeight == 0) {
			return;
		}

		// Position 250 of max 1000 in a 400 px wide view puts the line at x = 100; it is inset 2
		// px from the top and bottom.
		float xPos = (float) ((currentValue * viewWidth) / maxValue);
		canvas.drawLine(xPos, 2, xPos, viewHeight - 2, linePaint);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		this.viewWidth = w;
		this.viewHeight = h;
	}

	/**
	 * Updates the current position on the track.
	 * 
	 * @param position
	 *            - current position
	 * @param max
	 *            - maximum value of the position
	 */
	public void setPosition(double position, double max) {
		// Only stores the values and schedules a redraw; no layout is requested, since the view's
		// size does not depend on them.
		currentValue = position;
		maxValue = max;
		invalidate();
	}
}
