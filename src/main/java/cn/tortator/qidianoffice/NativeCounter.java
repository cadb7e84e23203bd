/*
 * A bold number that, on each change, rolls the old value up and out while the new one rises in
 * from below, fading between them over 460 ms. value stores old and new, sets the text at once and
 * drives progress; onDraw draws both numbers by hand until progress reaches 1, then falls back to
 * normal TextView drawing.
 */
package cn.tortator.qidianoffice;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.view.animation.DecelerateInterpolator;
import android.widget.TextView;

final class NativeCounter extends TextView {
    private float progress = 1F;
    private long old, current;
    private ValueAnimator animator;

    NativeCounter(Context context) {
        super(context);
        setTextSize(27);
        setTextColor(0xFF191C1F);
        setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        setMinWidth(NativeMotion.dp(context, 64));
        setIncludeFontPadding(false);
        setText("0");
    }

    void value(long value) {
        // current starts at 0, matching the initial "0", so setting 0 first does nothing.
        if (current == value) return;
        if (animator != null) animator.cancel();
        old = current;
        current = value;
        // The text is set at once so measurement and accessibility see the new value; only the
        // drawing is animated.
        setText(Long.toString(value));
        if (!NativeMotion.enabled(getContext())) { progress = 1F; invalidate(); return; }
        progress = 0F;
        animator = ValueAnimator.ofFloat(0F, 1F);
        animator.setDuration(460);
        animator.setInterpolator(new DecelerateInterpolator(2.2F));
        animator.addUpdateListener(animation -> { progress = (float) animation.getAnimatedValue(); invalidate(); });
        animator.start();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // At progress 0.5, the old value sits half a height up and the new one half a height down,
        // each at alpha 127.
        if (progress >= 1F) { super.onDraw(canvas); return; }
        Paint style = getPaint();
        int alpha = style.getAlpha();
        float lift = getHeight();
        canvas.save();
        // Clipping to the view's bounds hides the parts of each number that are shifted outside
        // it.
        canvas.clipRect(0, 0, getWidth(), getHeight());
        style.setAlpha((int) (255 * (1F - progress)));
        canvas.drawText(Long.toString(old), getPaddingLeft(), getBaseline() - lift * progress, style);
        style.setAlpha((int) (255 * progress));
        canvas.drawText(Long.toString(current), getPaddingLeft(), getBaseline() + lift * (1F - progress), style);
        // The paint is the TextView's own, so its alpha must be restored for later normal draws.
        style.setAlpha(alpha);
        canvas.restore();
    }

    @Override
    protected void onDetachedFromWindow() {
        if (animator != null) animator.cancel();
        // Snaps to the final value, so a reattached view draws plain text.
        progress = 1F;
        super.onDetachedFromWindow();
    }
}
