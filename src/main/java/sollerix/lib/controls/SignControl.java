package sollerix.lib.controls;

import sollerix.lib.signs.Sign;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;

/**
 * A sign post seen from above: the pole in the middle and the places for its boards around it,
 * eight for a simple sign and four for a complex one. Boards that are set show their direction
 * icon. Tapping a place reports its direction in degrees (0 is up, clockwise); tapping the pole
 * clicks the control itself when it supports a photo, which is then shown on the pole.
 */
public class SignControl extends View {

	public interface SignControlListener {
		void onLocationClicked(int degrees);

		void onControlReady();
	}

	private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF rect = new RectF();
	private final SparseArray<Bitmap> icons = new SparseArray<Bitmap>();
	// Directions that hold a board, by degrees.
	private final SparseArray<Sign.Direction> boards = new SparseArray<Sign.Direction>();
	private int places = Sign.Type.Simple.getLimit();
	private boolean supportsPhoto;
	private Bitmap photo;
	private SignControlListener listener;
	private boolean ready;

	public SignControl(Context context) {
		super(context);
		init();
	}

	public SignControl(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public SignControl(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		linePaint.setStyle(Paint.Style.STROKE);
		linePaint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
		linePaint.setColor(0xFF5D4037);
	}

	public void setOnSignControlOnClickListener(SignControlListener listener) {
		this.listener = listener;
	}

	public void setType(Sign.Type type) {
		places = type.getLimit();
		invalidate();
	}

	/**
	 * Shows the sign's own direction as its only board.
	 */
	public void setSign(Sign sign) {
		boards.clear();
		addSign(sign);
	}

	/**
	 * Adds the board of a sub-sign at its direction; a board already there is replaced.
	 */
	public void addSign(Sign sign) {
		Sign.Direction direction = sign.getDirection();
		if (direction != null && direction != Sign.Direction.Null) {
			boards.put(direction.getDegrees(), direction);
		}
		invalidate();
	}

	public void setPhoto(Bitmap bitmap) {
		photo = bitmap;
		invalidate();
	}

	public void setSupportsPhoto(boolean value) {
		supportsPhoto = value;
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int max = (int) (320 * getResources().getDisplayMetrics().density);
		int width = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED ? max
				: MeasureSpec.getSize(widthMeasureSpec);
		int size = Math.min(width, max);
		if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.UNSPECIFIED) {
			size = Math.min(size, MeasureSpec.getSize(heightMeasureSpec));
		}
		setMeasuredDimension(resolveSize(size, widthMeasureSpec), resolveSize(size, heightMeasureSpec));
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// The listener hears once that the control has its size.
		if (!ready && w > 0 && h > 0) {
			ready = true;
			post(new Runnable() {
				@Override
				public void run() {
					if (listener != null) {
						listener.onControlReady();
					}
				}
			});
		}
	}

	private float size() {
		return Math.min(getWidth(), getHeight());
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float cx = getWidth() / 2f;
		float cy = getHeight() / 2f;
		float size = size();
		float ring = size * 0.36f;
		float cell = size * 0.12f;
		float pole = size * 0.18f;

		canvas.drawCircle(cx, cy, ring, linePaint);
		for (int i = 0; i < places; i++) {
			int degrees = i * 360 / places;
			double angle = Math.toRadians(degrees);
			float x = cx + (float) (ring * Math.sin(angle));
			float y = cy - (float) (ring * Math.cos(angle));
			Sign.Direction board = boards.get(degrees);
			Sign.Direction place = board != null ? board : Sign.Direction.fromDegrees(degrees);
			fillPaint.setColor(board != null ? 0xFFFFB300 : 0xFFF5F5F5);
			canvas.drawCircle(x, y, cell, fillPaint);
			canvas.drawCircle(x, y, cell, linePaint);
			// A set board shows its arrow; an empty place of a complex sign shows its side letter.
			int icon = board != null ? board.getIconResId() : (places == 4 ? place.getLetterIcon3() : 0);
			rect.set(x - cell * 0.7f, y - cell * 0.7f, x + cell * 0.7f, y + cell * 0.7f);
			drawIcon(canvas, icon, rect);
		}

		rect.set(cx - pole, cy - pole, cx + pole, cy + pole);
		if (supportsPhoto && photo != null) {
			canvas.drawBitmap(photo, null, rect, null);
		} else {
			fillPaint.setColor(0xFF8D6E63);
			canvas.drawCircle(cx, cy, pole, fillPaint);
		}
		canvas.drawCircle(cx, cy, pole, linePaint);
	}

	private void drawIcon(Canvas canvas, int resId, RectF target) {
		if (resId == 0) {
			return;
		}
		Bitmap bitmap = icons.get(resId);
		if (bitmap == null) {
			bitmap = BitmapFactory.decodeResource(getResources(), resId);
			if (bitmap == null) {
				return;
			}
			icons.put(resId, bitmap);
		}
		canvas.drawBitmap(bitmap, null, target, null);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled()) {
			return false;
		}
		if (event.getActionMasked() == MotionEvent.ACTION_UP) {
			float dx = event.getX() - getWidth() / 2f;
			float dy = event.getY() - getHeight() / 2f;
			float distance = (float) Math.hypot(dx, dy);
			float size = size();
			if (distance < size * 0.18f) {
				if (supportsPhoto) {
					performClick();
				}
			} else if (distance < size * 0.5f && listener != null) {
				// Angle from the up direction, clockwise, snapped to the nearest place.
				double angle = (Math.toDegrees(Math.atan2(dx, -dy)) + 360) % 360;
				int step = 360 / places;
				int index = (int) Math.round(angle / step) % places;
				listener.onLocationClicked(index * step);
			}
		}
		return true;
	}
}
