/*
 * A hand-drawn horizontal percentage slider that holds its value as a 0..1 fraction and reports
 * whole percents through Changed. Dragging moves the knob live with a haptic tick every 10%, but
 * the callback fires only on release, and a cancelled gesture restores the starting value.
 * Accessibility services see it as a SeekBar ranged 0..100. They can step it by 10% with scroll
 * actions, which animate the knob when motion is enabled.
 */
package cn.tortator.qidianoffice;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.SeekBar;

final class NativeSlider extends View {
    interface Changed {
        void value(int value);
    }

    private final Paint sliderPaint = new Paint(Paint.ANTI_ALIAS_FLAG
            | Paint.FILTER_BITMAP_FLAG);
    private final Changed changed;
    private float value;
    private float startValue;
    /**
     * Last 10% step that gave haptic feedback; it starts at -1 so the first touch always buzzes.
     */
    private int lastTick = -1;
    private ValueAnimator animator;

    NativeSlider(Context context, int feedback, Changed changed) {
        super(context);
        this.changed = changed;
        // The constructor takes a percent, so 35 becomes 0.35.
        value = feedback / 100f;
        setFocusable(true);
        setContentDescription("反馈强度 " + feedback + "%");
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        // Takes whatever width the parent offers and a fixed 62dp height.
        setMeasuredDimension(MeasureSpec.getSize(widthSpec), NativeMotion.dp(getContext(), 62));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float density = getResources().getDisplayMetrics().density;
        float left = 12 * density;
        // The track runs from 12dp in to 58dp short of the right edge, leaving room for the
        // percent label drawn at width minus 43dp.
        float right = getWidth() - 58 * density;
        float y = getHeight() * .54f;
        float x = left + (right - left) * value;
        sliderPaint.setStrokeCap(Paint.Cap.ROUND);
        sliderPaint.setStrokeWidth(5 * density);
        sliderPaint.setColor(0xFFE5E5EA);
        canvas.drawLine(left, y, right, y, sliderPaint);
        sliderPaint.setColor(0xFF494FDF);
        canvas.drawLine(left, y, x, y, sliderPaint);
        sliderPaint.setColor(0x187365EF);
        canvas.drawCircle(x, y, 14 * density, sliderPaint);
        sliderPaint.setColor(0xFFFFFFFF);
        canvas.drawCircle(x, y, 10 * density, sliderPaint);
        sliderPaint.setColor(0xFF494FDF);
        canvas.drawCircle(x, y, 5 * density, sliderPaint);
        sliderPaint.setTextSize(13 * getResources().getDisplayMetrics().scaledDensity);
        sliderPaint.setTypeface(Typeface.DEFAULT_BOLD);
        canvas.drawText(Math.round(value * 100) + "%", getWidth() - 43 * density,
                y - (sliderPaint.ascent() + sliderPaint.descent()) / 2f, sliderPaint);
    }

    /**
     * Clamps to 0..1 and keeps the spoken description matching the shown percent.
     */
    private void set(float next) {
        value = Math.max(0, Math.min(1, next));
        setContentDescription("反馈强度 " + Math.round(value * 100) + "%");
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Any touch stops a running accessibility animation so it cannot overwrite the finger's
        // value.
        if (animator != null) animator.cancel();
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) startValue = value;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                getParent().requestDisallowInterceptTouchEvent(true);
                set((event.getX() - NativeMotion.dp(getContext(), 12))
                        / (getWidth() - NativeMotion.dp(getContext(), 70)));
                // Haptics fire only when the rounded tenth changes; moving from 0.44 to 0.46 goes
                // from tick 4 to 5.
                int tick = Math.round(value * 10);
                if (tick != lastTick) {
                    lastTick = tick;
                    NativeMotion.haptic(this, 0);
                }
                return true;
            case MotionEvent.ACTION_UP:
                // Only release reports a value; drag positions before it are never sent.
                changed.value(Math.round(value * 100));
                getParent().requestDisallowInterceptTouchEvent(false);
                performClick();
                return true;
            case MotionEvent.ACTION_CANCEL:
                set(startValue);
                getParent().requestDisallowInterceptTouchEvent(false);
                return true;
        }
        return false;
    }

    @Override
    public boolean performClick() {
        super.performClick();
        return true;
    }

    @Override
    public void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo info) {
        super.onInitializeAccessibilityNodeInfo(info);
        info.setClassName(SeekBar.class.getName());
        info.setRangeInfo(AccessibilityNodeInfo.RangeInfo.obtain(
                AccessibilityNodeInfo.RangeInfo.RANGE_TYPE_INT, 0, 100,
                Math.round(value * 100)));
        info.addAction(AccessibilityNodeInfo.ACTION_SCROLL_FORWARD);
        info.addAction(AccessibilityNodeInfo.ACTION_SCROLL_BACKWARD);
    }

    @Override
    public boolean performAccessibilityAction(int action, Bundle args) {
        if (action != AccessibilityNodeInfo.ACTION_SCROLL_FORWARD
                && action != AccessibilityNodeInfo.ACTION_SCROLL_BACKWARD)
            return super.performAccessibilityAction(action, args);
        // end() jumps an in-flight step to its target, so repeated actions step from the last
        // requested value.
        if (animator != null && animator.isRunning()) animator.end();
        float next = Math.max(0, Math.min(1,
                value + (action == AccessibilityNodeInfo.ACTION_SCROLL_FORWARD
                        ? .1f : -.1f)));
        if (NativeMotion.enabled(getContext())) {
            animator = ValueAnimator.ofFloat(value, next);
            animator.setDuration(220);
            animator.setInterpolator(NativeMotion.EASE);
            animator.addUpdateListener(value -> set((float) value.getAnimatedValue()));
            animator.start();
        } else {
            set(next);
        }
        // The final value is reported at once, even while the knob is still animating toward it.
        changed.value(Math.round(next * 100));
        return true;
    }

    @Override
    protected void onDetachedFromWindow() {
        // Ending rather than cancelling leaves the value at the animation's target after detach.
        if (animator != null && animator.isRunning()) animator.end();
        super.onDetachedFromWindow();
    }
}
