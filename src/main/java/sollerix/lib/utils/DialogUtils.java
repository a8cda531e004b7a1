/*
 * Builds a horizontal title row with an optional square icon left of the text, for
 * AlertDialog.Builder.setCustomTitle. The three public overloads differ only in where the icon
 * comes from (none, a drawable resource or a bitmap), and all hand off to createTitle.
 */
package sollerix.lib.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Custom dialog titles: an optional icon beside the title text.
 */
public class DialogUtils {

    public static View createTitleView(LayoutInflater inflater, String title) {
        return createTitle(inflater.getContext(), null, title);
    }

    public static View createTitleView(LayoutInflater inflater, int iconResId, String title) {
        ImageView icon = new ImageView(inflater.getContext());
        icon.setImageResource(iconResId);
        return createTitle(inflater.getContext(), icon, title);
    }

    public static View createTitleView(LayoutInflater inflater, Bitmap bitmap, String title) {
        ImageView icon = null;
        // A null bitmap yields the text-only row, the same as the overload without an icon.
        if (bitmap != null) {
            icon = new ImageView(inflater.getContext());
            icon.setImageBitmap(bitmap);
        }
        return createTitle(inflater.getContext(), icon, title);
    }

    private static View createTitle(Context context, ImageView icon, String title) {
        // Sizes are in dp scaled by screen density: at density 2 the padding is 24 px on each side
        // and the icon 64 px square, with a 24 px gap before the text.
        float density = context.getResources().getDisplayMetrics().density;
        int padding = (int) (12 * density);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        layout.setPadding(padding, padding, padding, padding);
        if (icon != null) {
            int size = (int) (32 * density);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
            params.rightMargin = padding;
            icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
            layout.addView(icon, params);
        }
        TextView text = new TextView(context);
        text.setText(title);
        text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        // Width 0 with weight 1 lets the text take all the width the icon and padding leave.
        layout.addView(text, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        return layout;
    }
}
