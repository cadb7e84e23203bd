/*
 * Draws two slowly drifting radial colour glows and, while motion is enabled, redraws itself about
 * every 40 ms. onDraw paints both glows and posts this view as a Runnable; run clears the pending
 * flag and invalidates, which calls onDraw again. onDetachedFromWindow removes the pending
 * callback, so the loop stops when the view leaves the window.
 */
package cn.tortator.qidianoffice;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.os.SystemClock;
import android.view.View;

final class HeroGlow extends View implements Runnable {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Animation time is measured from when the view was constructed.
     */
    private final long origin = SystemClock.uptimeMillis();
    private final int first;
    private final int second;
    /**
     * Allows at most one pending callback, because onDraw can also run for other reasons while a
     * frame is already queued.
     */
    private boolean scheduled;

    HeroGlow(Context context, int first, int second) {
        super(context);
        this.first = first;
        this.second = second;
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float width = getWidth();
        float height = getHeight();
        if (width <= 0 || height <= 0) return;
        boolean alive = NativeMotion.enabled(getContext());
        // With motion off, a fixed time of 1.2 s freezes the glows in one pose. Example: at time 0
        // with height 1000, y1 = 1000 * (0.34 + 1 * 0.05) = 390.
        float time = alive ? (SystemClock.uptimeMillis() - origin) / 1000f : 1.20f;
        // Sizing from the longer side lets the glows spread past the view edges.
        float radius = Math.max(width, height) * 0.62f;
        float y1 = height * (0.34f + (float) Math.cos(time * 0.17f) * 0.05f);
        float y2 = height * (0.78f + (float) Math.sin(time * 0.24f) * 0.04f);
        float aurorax = width * (0.72f + (float) Math.sin(time * 0.21f) * 0.05f);
        float x2 = width * (0.90f + (float) Math.cos(time * 0.18f) * 0.04f);
        glow(canvas, aurorax, y1, radius, first);
        glow(canvas, x2, y2, radius * 0.86f, second);
        // Rescheduling happens only while the view is visible, so the loop pauses off screen until
        // something else invalidates the view.
        if (alive && !scheduled && isAttachedToWindow() && isShown()) {
            scheduled = true;
            postDelayed(this, 40);
        }
    }

    private void glow(Canvas canvas, float x, float y, float radius, int color) {
        canvas.save();
        canvas.translate(x, y);
        // The gradient goes from full colour at the centre, to the same RGB at alpha 0x22 at half
        // the radius, to fully transparent at the edge.
        paint.setShader(new RadialGradient(0f, 0f, radius, new int[]{color, color & 0x00ffffff | 0x22000000, 0},
                new float[]{0f, 0.50f, 1f}, Shader.TileMode.CLAMP));
        canvas.drawCircle(0f, 0f, radius, paint);
        // Clears the shader so the shared paint does not keep the last gradient.
        paint.setShader(null);
        canvas.restore();
    }

    @Override public void run() {
        // The flag is reset before invalidating so the next onDraw is allowed to post again.
        scheduled = false;
        if (isAttachedToWindow() && isShown()) invalidate();
    }

    @Override protected void onDetachedFromWindow() {
        removeCallbacks(this);
        scheduled = false;
        super.onDetachedFromWindow();
    }
}
