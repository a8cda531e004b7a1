/*
 * Draws one string rotated 90 degrees counter-clockwise, so it reads bottom to top, with a stroke
 * outline drawn over the fill. init applies the text, colours, size and boldness from layout
 * attributes. onMeasure swaps the text bounds, using their height for the view width and their
 * width for the view height, and records the font ascent. onDraw uses that ascent to place the
 * baseline, then translates and rotates the canvas before drawing the fill and stroke passes.
 */
package sollerix.lib.controls;

import sollerix.lib.R;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A rotated TextView located on the left of the TrackGraph.
 * 
 */

public class VerticalTextView extends View {

	private TextPaint fillPaint;

	// NOTE : All initialization for text paint should happen in the init method
	private TextPaint strokePaint;
	/**
	 * Bounds of the text in strokePaint, refreshed in onMeasure only while text is non-null;
	 * otherwise they keep their last value, empty at first.
	 */
	private Rect textBounds = new Rect();

	/**
	 * Font ascent of fillPaint, which is negative; onDraw subtracts it so the baseline sits one
	 * ascent in from the left padding.
	 */
	private int ascentOffset;

	private String text;

	public VerticalTextView(Context context) {
		super(context);
		this.init(context, null);
	}

	public VerticalTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.init(context, attrs);
	}

	public VerticalTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.init(context, attrs);
	}

	@SuppressLint("NewApi")
	public VerticalTextView(Context context, AttributeSet attrs,
			int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		this.init(context, attrs);
	}

	/**
	 * With EXACTLY the spec size is used; otherwise the width is the text height plus the
	 * horizontal padding, capped by the spec size under AT_MOST. For example, height 12 and
	 * padding 4 + 4 give 20.
	 */
	private int measureWidth(int measureSpec) {
		int result = 0;
		int specMode = MeasureSpec.getMode(measureSpec);
		int specSize = MeasureSpec.getSize(measureSpec);

		if (specMode != MeasureSpec.EXACTLY) {
			result = this.textBounds.height() + super.getPaddingLeft()
					+ super.getPaddingRight();

			if (specMode == MeasureSpec.AT_MOST) {
				result = Math.min(result, specSize);
			}
		} else {
			result = specSize;
		}
		return result;
	}

	private final void initPaints() {
		this.fillPaint = new TextPaint();
		this.fillPaint.setAntiAlias(true);
		this.fillPaint.setTextSize(15f);
		this.fillPaint.setColor(0xff000000);
		this.fillPaint.setTextAlign(Align.LEFT);

		this.strokePaint = new TextPaint();
		this.strokePaint.setAntiAlias(true);
		this.strokePaint.setTextSize(15f);
		this.strokePaint.setColor(0xFFffffff);
		this.strokePaint.setTextAlign(Align.LEFT);
		this.strokePaint.setStyle(Paint.Style.STROKE);
		this.strokePaint.setStrokeWidth(2f);
	}

	private int measureHeight(int measureSpec) {
		int result = 0;
		int specMode = MeasureSpec.getMode(measureSpec);
		int specSize = MeasureSpec.getSize(measureSpec);

		// Captured here because onDraw reads it, so correct drawing relies on a measure pass
		// having run first.
		this.ascentOffset = (int) this.fillPaint.ascent();

		if (specMode != MeasureSpec.EXACTLY) {
			result = this.textBounds.width() + super.getPaddingTop()
					+ super.getPaddingBottom();

			if (specMode == MeasureSpec.AT_MOST) {
				result = Math.min(result, specSize);
			}
		} else {
			result = specSize;
		}
		// 10 px is added in every mode, EXACTLY included, matching the 10 px onDraw adds to its
		// shift along the text.
		result += 10;
		return result;
	}

	private void setStrokeColor(int color) {
		this.strokePaint.setColor(color);
		super.invalidate();
	}

	/**
	 * Paints are created before any setter runs, since each setter writes into them. A textSize
	 * attribute that is absent or 0 leaves the 15 px default, because setTextSize ignores 0.
	 */
	public void init(Context context, AttributeSet attributes) {
		this.initPaints();

		if (attributes != null) {
			TypedArray typedArray = context.obtainStyledAttributes(attributes,
					R.styleable.VerticalTextView);

			CharSequence text = typedArray
					.getString(R.styleable.VerticalTextView_text);
			if (text != null) {
				this.setText(text.toString());
			}

			this.setTextColor(typedArray.getColor(
					R.styleable.VerticalTextView_textColor, 0xFF000000));

			this.setStrokeColor(typedArray.getColor(
					R.styleable.VerticalTextView_strokeColor, 0xffffffff));

			this.setTextSize(typedArray.getDimensionPixelOffset(
					R.styleable.VerticalTextView_textSize, 0));

			this.setTextBold(typedArray.getBoolean(
					R.styleable.VerticalTextView_textBold, false));

			typedArray.recycle();
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		if (this.text != null) {
			float translateX = super.getPaddingTop()
					+ this.textBounds.width() + 10;
			float translateY = super.getPaddingLeft() - this.ascentOffset;

			// The arguments are passed as (translateY, translateX). The x shift is paddingLeft minus
			// the ascent, and the y shift is paddingTop plus the text width plus 10, so after
			// rotating -90 degrees the text runs upward.
			canvas.translate(translateY, translateX);
			canvas.rotate(-90);

			// The stroke pass comes after the fill, so the outline sits on top of the glyphs.
			canvas.drawText(this.text, 0, 0, this.fillPaint);
			canvas.drawText(this.text, 0, 0, this.strokePaint);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (this.text != null) {
			this.strokePaint.getTextBounds(this.text, 0, this.text.length(),
					this.textBounds);
		}
		super.setMeasuredDimension(measureWidth(widthMeasureSpec),
				measureHeight(heightMeasureSpec));

	}

	/**
	 * Sets the text to display
	 * 
	 * @param value
	 *            the text
	 */
	public void setText(String value) {
		// requestLayout is needed because new text changes the bounds and therefore the measured
		// size.
		this.text = value;

		super.requestLayout();
		super.invalidate();
	}

	/**
	 * Sets the style of the text
	 * 
	 * @param value
	 *            true for bold
	 */
	public void setTextBold(boolean value) {
		// Typeface.create keeps the current family and changes only the style; layout is requested
		// because bold glyphs change the text bounds.
		this.fillPaint.setTypeface(Typeface.create(
				this.fillPaint.getTypeface(), value ? Typeface.BOLD
						: Typeface.NORMAL));
		this.strokePaint.setTypeface(Typeface.create(
				this.strokePaint.getTypeface(), value ? Typeface.BOLD
						: Typeface.NORMAL));

		super.requestLayout();
		super.invalidate();
	}

	/**
	 * Set the text color represented by a int
	 * 
	 * @param value
	 *            the integer representing the color
	 */
	public void setTextColor(int value) {
		// Only the fill changes, while the outline colour comes from setStrokeColor; no layout is
		// needed because the size stays the same.
		this.fillPaint.setColor(value);
		super.invalidate();
	}

	/**
	 * Set the text size in pixel
	 * 
	 * @param value
	 *            the size
	 */
	public void setTextSize(int value) {
		// Both paints get the same size so the outline stays aligned with the fill.
		if (value != 0) {
			this.fillPaint.setTextSize(value);
			this.strokePaint.setTextSize(value);
			super.requestLayout();
			super.invalidate();
		}
	}
}
