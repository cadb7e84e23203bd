/*
 * Draws a placeholder shown while content loads: a translucent rounded card with grey blocks. The
 * blocks form either a list row (a small square and two bars) or a taller card (a larger square
 * and three bars). In card mode with motion enabled, a white gradient band sweeps across the card.
 * The band's position comes from an endless 1.3s animator that starts on attach and is cancelled
 * on detach.
 */
package cn.tortator.qidianoffice;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.view.View;

final class NativeSkeleton extends View {
    private final Paint skeletonPaint = new Paint(Paint.ANTI_ALIAS_FLAG
            | Paint.FILTER_BITMAP_FLAG);
    private final boolean rowMode;
    private float phase;
    private ValueAnimator animator;

    NativeSkeleton(Context context) {
        this(context, false);
    }

    NativeSkeleton(Context context, boolean rowMode) {
        super(context);
        this.rowMode = rowMode;
        // Hidden from accessibility because it carries no content.
        setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float density = getResources().getDisplayMetrics().density;
        skeletonPaint.setColor(0xBFFFFFFF);
        // The shader is cleared first so the base card is a plain fill even after a shimmer pass.
        skeletonPaint.setShader(null);
        canvas.drawRoundRect(0, 0, getWidth(), getHeight(), 18 * density, 18 * density,
                skeletonPaint);
        skeletonPaint.setColor(0xFFE2E2E7);
        // Row mode returns before the shimmer, so only the card layout gets the sweep.
        if (rowMode) {
            canvas.drawRoundRect(8 * density, 20 * density, 38 * density, 50 * density,
                    10 * density, 10 * density, skeletonPaint);
            canvas.drawRoundRect(55 * density, 21 * density, getWidth() * .78f,
                    33 * density, 4 * density, 4 * density, skeletonPaint);
            canvas.drawRoundRect(55 * density, 43 * density, getWidth() * .65f,
                    51 * density, 3 * density, 3 * density, skeletonPaint);
            return;
        }
        canvas.drawRoundRect(12 * density, 14 * density, 48 * density, 50 * density,
                11 * density, 11 * density, skeletonPaint);
        canvas.drawRoundRect(12 * density, 63 * density, getWidth() * .72f,
                75 * density, 4 * density, 4 * density, skeletonPaint);
        canvas.drawRoundRect(12 * density, 86 * density, getWidth() * .87f,
                93 * density, 3 * density, 3 * density, skeletonPaint);
        canvas.drawRoundRect(12 * density, 101 * density, getWidth() * .65f,
                108 * density, 3 * density, 3 * density, skeletonPaint);
        if (NativeMotion.enabled(getContext())) {
            // Phase 0..1 moves the band's start from one width left of the view to one width
            // right. For example, width 300 at phase 0.25 gives a band from -150 to 60,
            // transparent outside it.
            float offset = (phase * 2 - 1) * getWidth();
            skeletonPaint.setShader(new LinearGradient(offset, 0, offset + getWidth() * .7f,
                    0, new int[]{0x00FFFFFF, 0x77FFFFFF, 0x00FFFFFF}, null,
                    Shader.TileMode.CLAMP));
            canvas.drawRoundRect(0, 0, getWidth(), getHeight(), 18 * density, 18 * density,
                    skeletonPaint);
            skeletonPaint.setShader(null);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (NativeMotion.enabled(getContext())) {
            animator = ValueAnimator.ofFloat(0f, 1f);
            animator.setDuration(1300);
            animator.setRepeatCount(ValueAnimator.INFINITE);
            animator.addUpdateListener(value -> {
                phase = (float) value.getAnimatedValue();
                invalidate();
            });
            animator.start();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        if (animator != null) animator.cancel();
        super.onDetachedFromWindow();
    }
}
