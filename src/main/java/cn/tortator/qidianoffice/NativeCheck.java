/*
 * A checkbox that hides the platform box and draws its own rounded box plus a check mark traced in
 * proportion to progress. setChecked moves progress toward 0 or 1, animated when laid out and
 * motion is on, and onDraw redraws the box and the partial tick from it. Detaching snaps progress
 * to the checked state so a reattached view never shows a half-drawn mark.
 */
package cn.tortator.qidianoffice;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.drawable.ColorDrawable;
import android.view.HapticFeedbackConstants;
import android.widget.CheckBox;

final class NativeCheck extends CheckBox {
    private ValueAnimator animation;
    private float progress;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

    NativeCheck(Context context) {
        super(context);
        // The transparent button drawable removes the system box; the 38 dp left padding leaves
        // room for the 21 dp box drawn 8 dp from the edge.
        setButtonDrawable(new ColorDrawable(Color.TRANSPARENT));
        setPadding(NativeMotion.dp(context, 38), NativeMotion.dp(context, 12), 0, NativeMotion.dp(context, 12));
        setTextColor(0xFF191C1F);
        setTextSize(14);
        setMinHeight(NativeMotion.dp(context, 48));
    }

    @Override
    public void setChecked(boolean checked) {
        // Compared before super, which updates isChecked; setting the same value skips the
        // animation.
        boolean changed = checked != isChecked();
        super.setChecked(checked);
        if (!changed) return;
        if (animation != null) animation.cancel();
        if (isLaidOut() && NativeMotion.enabled(getContext())) {
            // Starts from the current progress, so toggling mid-animation reverses smoothly
            // instead of restarting.
            animation = ValueAnimator.ofFloat(progress, checked ? 1F : 0F);
            animation.setDuration(210);
            animation.setInterpolator(NativeMotion.EASE);
            animation.addUpdateListener(value -> { progress = (float) value.getAnimatedValue(); invalidate(); });
            animation.start();
        } else {
            progress = checked ? 1F : 0F;
            invalidate();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float density = getResources().getDisplayMetrics().density, left = 8F * density, size = 21F * density;
        float top = getHeight() / 2F - size / 2F;
        paint.setStyle(Paint.Style.FILL);
        // Fill and border colors follow isChecked at once; only the tick is animated.
        paint.setColor(isChecked() ? 0xFF494FDF : 0xFFF4F4F4);
        canvas.drawRoundRect(left, top, left + size, top + size, 6F * density, 6F * density, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1.4F * density);
        paint.setColor(isChecked() ? 0xFF494FDF : 0xFFC6C6CC);
        canvas.drawRoundRect(left, top, left + size, top + size, 6F * density, 6F * density, paint);
        Path check = new Path();
        check.moveTo(left + 5F * density, getHeight() / 2F);
        check.lineTo(left + 9F * density, getHeight() / 2F + 4F * density);
        check.lineTo(left + 16F * density, getHeight() / 2F - 4F * density);
        PathMeasure measure = new PathMeasure(check, false);
        Path partial = new Path();
        // Draws the first progress fraction of the three-point tick path, so 0.5 shows half its
        // length and 0 shows nothing.
        measure.getSegment(0, measure.getLength() * progress, partial, true);
        paint.setColor(Color.WHITE);
        paint.setStrokeWidth(2F * density);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        canvas.drawPath(partial, paint);
    }

    @Override
    public boolean performClick() {
        NativeMotion.haptic(this, HapticFeedbackConstants.LONG_PRESS);
        return super.performClick();
    }

    @Override
    protected void onDetachedFromWindow() {
        if (animation != null) animation.cancel();
        // A cancelled animator leaves progress mid-way, so it is set to the final state here.
        progress = isChecked() ? 1F : 0F;
        super.onDetachedFromWindow();
    }
}
