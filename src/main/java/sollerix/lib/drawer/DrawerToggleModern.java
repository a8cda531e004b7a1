/*
 * Keeps an ArrowDrawable as the action bar's home-as-up indicator and drives its progress from the
 * drawer: slide offsets move it, and open and close snap it to 1 and 0. The constructor only
 * builds the drawable, so syncState must be called before it is installed; syncState also sets the
 * progress from the drawer's current state. Reporting of row clicks stays with the base class
 * through onDrawerClosed.
 */
package sollerix.lib.drawer;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.widget.DrawerLayout;
import android.view.View;

/**
 * Drawer toggle for API 18 and above: the home indicator is drawn here and turns from three bars
 * into a back arrow as the drawer slides open.
 */
@TargetApi(18)
public class DrawerToggleModern extends DrawerToggle {

    private final ArrowDrawable arrow;

    public DrawerToggleModern(Activity activity, DrawerLayout drawerLayout) {
        super(activity, drawerLayout);
        arrow = new ArrowDrawable(activity.getResources().getDisplayMetrics().density);
    }

    @Override
    public void syncState() {
        // Matches the drawing to the drawer's current state, for example after a rotation when the
        // drawer is already open.
        arrow.setProgress(isOpen() ? 1f : 0f);
        ActionBar actionBar = activity.getActionBar();
        if (actionBar != null) {
            actionBar.setHomeAsUpIndicator(arrow);
        }
    }

    @Override
    public void onDrawerSlide(View drawerView, float slideOffset) {
        // slideOffset runs from 0 when closed to 1 when open, so the arrow follows the drawer as
        // it is dragged.
        arrow.setProgress(slideOffset);
    }

    @Override
    public void onDrawerOpened(View drawerView) {
        arrow.setProgress(1f);
    }

    @Override
    public void onDrawerClosed(View drawerView) {
        arrow.setProgress(0f);
        super.onDrawerClosed(drawerView);
    }

    /**
     * Three bars at progress 0, an arrow pointing to the drawer at progress 1; the line ends move
     * straight between the two shapes.
     */
    private static class ArrowDrawable extends Drawable {

        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final int size;
        private float progress;

        ArrowDrawable(float density) {
            // A 24dp square: at density 2 that is 48 px, with a 4 px stroke.
            size = (int) (24 * density);
            paint.setColor(Color.WHITE);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(2 * density);
            paint.setStrokeCap(Paint.Cap.SQUARE);
        }

        void setProgress(float value) {
            // Values outside 0..1 are clamped so the lines never overshoot either shape;
            // invalidateSelf asks the host view to redraw.
            progress = Math.max(0f, Math.min(1f, value));
            invalidateSelf();
        }

        @Override
        public void draw(Canvas canvas) {
            Rect bounds = getBounds();
            float cx = bounds.exactCenterX();
            float cy = bounds.exactCenterY();
            // With size 48, half is 18 and gap is 12, so the bars are 36 px long and 12 px apart.
            float half = size * 0.375f;
            float gap = size * 0.25f;
            float p = progress;
            // top bar: (-half, -gap)..(half, -gap) becomes (-half, 0)..(0, -half)
            canvas.drawLine(cx - half, cy - gap * (1 - p), cx + half * (1 - p), cy - gap - (half - gap) * p, paint);
            // The middle bar never moves and forms the arrow's shaft at every progress.
            canvas.drawLine(cx - half, cy, cx + half, cy, paint);
            // The bottom bar mirrors the top one, going from (-half, gap)..(half, gap) to (-half,
            // 0)..(0, half); with size 48 at p = 0.5 it runs from (cx - 18, cy + 6) to (cx + 9, cy
            // + 15).
            canvas.drawLine(cx - half, cy + gap * (1 - p), cx + half * (1 - p), cy + gap + (half - gap) * p, paint);
        }

        @Override
        public int getIntrinsicWidth() {
            return size;
        }

        @Override
        public int getIntrinsicHeight() {
            return size;
        }

        @Override
        public void setAlpha(int alpha) {
            paint.setAlpha(alpha);
        }

        @Override
        public void setColorFilter(ColorFilter filter) {
            paint.setColorFilter(filter);
        }

        @Override
        public int getOpacity() {
            // Reported as translucent because the strokes cover only part of the bounds.
            return PixelFormat.TRANSLUCENT;
        }
    }
}
