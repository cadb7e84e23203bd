/*
 * Draws an indeterminate progress ring: a faint full circle with a solid 96° arc rotated on top. A
 * self-reposting Runnable advances the angle 9° about every 16ms. The loop runs only while the
 * view is attached and visible, and a spinning flag stops it.
 */
package cn.tortator.qidianoffice;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

/** 进行中的状态环：淡色整圈上旋转一段实心弧。 */
public final class RunningRing extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private final float stroke;
    private float angle;
    private boolean spinning;

    /**
     * At 9° per step, one full turn takes 40 steps, or about 0.64s at 16ms each.
     */
    private final Runnable tick = new Runnable() {
        @Override public void run() {
            if (!spinning) return;
            // The modulo keeps the angle within [0, 360).
            angle = (angle + 9f) % 360f;
            invalidate();
            postDelayed(this, 16);
        }
    };

    public RunningRing(Context context, int color, float strokeDp) {
        super(context);
        stroke = NativeDesign.dp(context, strokeDp);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(stroke);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setColor(color);
    }

    @Override protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        spinning = true;
        postDelayed(tick, 16);
    }

    @Override protected void onDetachedFromWindow() {
        spinning = false;
        removeCallbacks(tick);
        super.onDetachedFromWindow();
    }

    @Override protected void onVisibilityChanged(View changed, int visibility) {
        super.onVisibilityChanged(changed, visibility);
        spinning = visibility == VISIBLE;
        // The pending tick is removed before a new one is posted, so repeated visibility changes
        // never stack two tick chains.
        removeCallbacks(tick);
        if (spinning) postDelayed(tick, 16);
    }

    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Subtracting the stroke keeps the half-stroke on each side inside the view. For example,
        // a 48x40 view with a 4px stroke gives size 36, left 6 and top 2.
        float size = Math.min(getWidth(), getHeight()) - stroke;
        float left = (getWidth() - size) / 2f;
        float top = (getHeight() - size) / 2f;
        oval.set(left, top, left + size, top + size);
        // An alpha of 46 of 255 (about 18%) draws the faint background track.
        paint.setAlpha(46);
        canvas.drawArc(oval, 0, 360, false, paint);
        paint.setAlpha(255);
        canvas.save();
        canvas.rotate(angle, getWidth() / 2f, getHeight() / 2f);
        // The arc starts at -90°, which is twelve o'clock, before the canvas rotation is applied.
        canvas.drawArc(oval, -90, 96, false, paint);
        canvas.restore();
    }
}
