/*
 * Shows a preview strip above a grid of palette swatches, five per row. Tapping a swatch stores
 * its color in the shared color field and repaints the preview, and the dialog buttons then report
 * that field. OK reports the current color, while Cancel, a back-press and an outside tap each
 * report a cancel. The neutral Reset button is added only when setup asked for it. setup and
 * setListener must run before the dialog is created, since onCreateDialog reads color and canReset
 * once.
 */
package sollerix.lib.activities;

import sollerix.lib.R;
import sollerix.lib.utils.DialogUtils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Picks a color from a palette. OK reports the chosen color, Cancel the cancel; the optional
 * Reset button asks the owner to restore its default color.
 */
public class ColorPickerDialog extends DialogFragment {

	public interface PointerColorListener {
		void onColorChanged(int color);

		default void onColorCancelled() {
		}

		default void onReset() {
		}
	}

	/**
	 * Twenty colors, laid out by onCreateDialog in rows of COLUMNS, which gives four full rows.
	 */
	private static final int[] PALETTE = {
		0xFF000000, 0xFF616161, 0xFF9E9E9E, 0xFFFFFFFF, 0xFF795548,
		0xFFD50000, 0xFFFF6D00, 0xFFFFD600, 0xFF64DD17, 0xFF00C853,
		0xFF00B8D4, 0xFF2962FF, 0xFF005CE6, 0xFF304FFE, 0xFF6200EA,
		0xFFAA00FF, 0xFFC51162, 0xFFFF4081, 0xFF33334C, 0xFF827717
	};
	private static final int COLUMNS = 5;

	private PointerColorListener listener;
	/**
	 * Preselected when setup is not called; it is also the value OK reports until a swatch is
	 * tapped.
	 */
	private int color = 0xFF005CE6;
	private boolean canReset;

	public void setListener(PointerColorListener listener) {
		this.listener = listener;
	}

	/**
	 * color is preselected; canReset adds the Reset button.
	 */
	public void setup(Activity activity, int color, boolean canReset) {
		this.color = color;
		this.canReset = canReset;
	}

	/**
	 * Each swatch takes an equal share of its row's width (width 0, weight 1) and the given height
	 * in pixels. A tap updates both the field that OK reads and the preview, so the preview shows
	 * what OK would report.
	 */
	private View createSwatch(final int swatchColor, final View preview, int size) {
		View swatch = new View(getActivity());
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, size, 1);
		params.setMargins(2, 2, 2, 2);
		swatch.setLayoutParams(params);
		swatch.setBackgroundColor(swatchColor);
		swatch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				color = swatchColor;
				preview.setBackgroundColor(swatchColor);
			}
		});
		return swatch;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// 40 dp converted to pixels, used for the swatch and preview height, with a quarter of it
		// as padding; at density 2.0 that is 80 px with 20 px padding.
		int size = (int) (40 * getResources().getDisplayMetrics().density);
		LinearLayout layout = new LinearLayout(getActivity());
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setPadding(size / 4, size / 4, size / 4, size / 4);
		View preview = new View(getActivity());
		preview.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, size));
		preview.setBackgroundColor(color);
		layout.addView(preview);
		LinearLayout row = null;
		for (int i = 0; i < PALETTE.length; i++) {
			// A new row starts at indices 0, 5, 10 and 15, so row is set before the first swatch
			// is added.
			if (i % COLUMNS == 0) {
				row = new LinearLayout(getActivity());
				layout.addView(row);
			}
			row.addView(createSwatch(PALETTE[i], preview, size));
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
				.setCustomTitle(DialogUtils.createTitleView(getActivity().getLayoutInflater(), R.drawable.ic_launcher, getString(R.string.color_picker_title)))
				.setView(layout)
				.setPositiveButton(R.string.label_ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (listener != null) {
							listener.onColorChanged(color);
						}
					}
				})
				.setNegativeButton(R.string.label_cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (listener != null) {
							listener.onColorCancelled();
						}
					}
				});
		if (canReset) {
			builder.setNeutralButton(R.string.color_picker_reset, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (listener != null) {
						listener.onReset();
					}
				}
			});
		}
		return builder.create();
	}

	/**
	 * Reached on a back-press or an outside tap, which the Cancel button's handler does not cover,
	 * so both ways of backing out report a cancel.
	 */
	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
		if (listener != null) {
			listener.onColorCancelled();
		}
	}
}
