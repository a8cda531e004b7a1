package sollerix.lib.controls;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * The direction arrow of the navigation panels. It is updated on every position fix, so a
 * resource that is already shown is not decoded again.
 */
public class ImageDirection extends ImageView {

	private int imageResId;

	public ImageDirection(Context context) {
		super(context);
	}

	public ImageDirection(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ImageDirection(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setImageResId(int resId) {
		if (resId != imageResId) {
			imageResId = resId;
			super.setImageResource(resId);
		}
	}

	@Override
	public void setImageBitmap(Bitmap bitmap) {
		imageResId = 0;
		super.setImageBitmap(bitmap);
	}
}
