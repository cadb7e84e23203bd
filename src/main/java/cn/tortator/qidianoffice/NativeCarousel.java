/*
 * Shows three pages in a horizontally scrolling strip of five slots whose end slots hold copies of
 * the third and first page, so motion can wrap: once the scroll rests on a copy, normalize jumps
 * without animation to the matching real slot. Dot taps, swipes, d-pad keys, accessibility scroll
 * actions and the autoplay timer all end in settle, which updates index, dots and accessibility at
 * once and then springs the scroll to the slot. Autoplay is posted only while canPlay holds, and
 * the visibility, focus, attach, scroll and touch callbacks cancel or repost it.
 */
package cn.tortator.qidianoffice;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.accessibility.AccessibilityManager;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

final class NativeCarousel extends LinearLayout {
    interface Factory { View create(int kind); }
    /**
     * Selection is told the real index on every dot update, even when the index has not changed.
     */
    interface Selection { void changed(int kind); }
    final View[] pages = new View[5];
    final Dot[] dots = new Dot[3];
    final Pager pager;
    final LinearLayout strip;
    final Selection selection;
    /**
     * slot is the strip position 0–4 and index the real page 0–2, linked by index = (slot + 2) % 3
     * (slot 0 gives 2, slot 4 gives 0); width is the measured content width, which is one slot's
     * scroll distance.
     */
    int index, slot, width;
    /**
     * initial makes the next layout re-scroll to the current slot; queued mirrors whether autoplay
     * is posted; touching blocks autoplay during a gesture.
     */
    boolean active = true, initial = true, touching, queued, flung;
    /**
     * In uptime milliseconds; every user interaction pushes it 8 s ahead, which stretches the next
     * autoplay delay.
     */
    long pauseUntil;
    final Rect visible = new Rect();
    /**
     * Advances one slot when play is still allowed; otherwise it defers to schedule, which posts
     * nothing until some later callback finds play allowed.
     */
    final Runnable autoplay = () -> { queued = false; if (canPlay()) go(slot + 1, true); else schedule(); };
    /**
     * Fires on any scroll in the window, so scrolling the carousel mostly off screen stops
     * autoplay and scrolling it back restarts it.
     */
    final ViewTreeObserver.OnScrollChangedListener viewport = () -> { if (canSee()) schedule(); else cancelTick(); };
    ValueAnimator animation;

    NativeCarousel(Context context, int previous, Factory factory, Selection listener) {
        super(context);
        setOrientation(VERTICAL);
        // A stored index outside 0–2 is clamped, and the carousel starts on that page's real slot
        // (index 1 gives slot 2).
        index = Math.max(0, Math.min(2, previous));
        slot = index + 1;
        selection = listener;
        setContentDescription("首页轮播，第" + (index + 1) + "张，共3张");
        pager = new Pager(context);
        pager.setHorizontalScrollBarEnabled(false); pager.setOverScrollMode(OVER_SCROLL_NEVER); pager.setFillViewport(false); pager.setBackgroundColor(Color.TRANSPARENT); pager.setBackground(NativeDesign.surface(context, Color.WHITE, Color.WHITE, 16, 0)); pager.setClipToOutline(true);
        strip = new LinearLayout(context); strip.setOrientation(HORIZONTAL); pager.addView(strip, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
        for (int local = 0; local < pages.length; local++) {
            // Slots 0–4 get kinds 2, 0, 1, 2, 0: the ends copy the last and first page, so a move
            // past either edge lands on a look-alike before normalize jumps.
            pages[local] = factory.create((local + 2) % 3);
            // Page corners are flattened and their outline clipping is turned off because the
            // pager clips the whole strip to its own outline.
            if (pages[local].getBackground() instanceof GradientDrawable) ((GradientDrawable) pages[local].getBackground()).setCornerRadius(0F);
            pages[local].setClipToOutline(false);
            // Width 1 is a placeholder; onMeasure overwrites the width and height of every page,
            // as it does the pager's height of 1 below.
            strip.addView(pages[local], new LinearLayout.LayoutParams(1, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        addView(pager, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));
        LinearLayout row = new LinearLayout(context); row.setGravity(Gravity.CENTER);
        // A dot tap pauses autoplay for 8 s and animates to that dot's real slot, number + 1.
        for (int number = 0; number < 3; number++) { dots[number] = new Dot(context, number); dots[number].setContentDescription("切换到第" + (number + 1) + "张"); dots[number].setFocusable(true); int target = number; dots[number].setOnClickListener(view -> { pauseUntil = SystemClock.uptimeMillis() + 8000L; go(target + 1, true); }); row.addView(dots[number], new LinearLayout.LayoutParams(NativeDesign.dp(context, 30F), NativeDesign.dp(context, 24F))); }
        addView(row, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, NativeDesign.dp(context, 24F)));
        updateDots();
    }

    @Override protected void onMeasure(int widthSpec, int heightSpec) {
        int contentWidth = Math.max(1, MeasureSpec.getSize(widthSpec) - getPaddingLeft() - getPaddingRight()); int height = 0;
        // Each page is measured at the content width with unbounded height; all pages and the
        // pager then take the tallest height, so changing slides never resizes the carousel.
        for (View view : pages) { view.measure(MeasureSpec.makeMeasureSpec(contentWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)); height = Math.max(height, view.getMeasuredHeight()); }
        for (View view : pages) { LayoutParams parameters = (LayoutParams) view.getLayoutParams(); parameters.width = contentWidth; parameters.height = height; }
        pager.getLayoutParams().height = height;
        // A new width moves every slot's scroll offset, so initial makes the next layout jump back
        // to slot * width.
        if (width != contentWidth) { width = contentWidth; initial = true; }
        super.onMeasure(widthSpec, heightSpec);
    }

    /**
     * On the first layout, or the first after a width change, scrolls to the current slot, resets
     * page transforms and starts autoplay.
     */
    @Override protected void onLayout(boolean changed, int left, int top, int right, int bottom) { super.onLayout(changed, left, top, right, bottom); if (initial) { initial = false; pager.scrollTo(slot * width, 0); paintProgress(); schedule(); } }

    /**
     * True only when attached and shown in a visible window with at least half of the view's
     * height on screen; visible is reused as the output rectangle.
     */
    boolean canSee() { return isAttachedToWindow() && isShown() && getWindowVisibility() == VISIBLE && getGlobalVisibleRect(visible) && visible.height() >= getHeight() / 2; }

    boolean canPlay() {
        AccessibilityManager accessibility = (AccessibilityManager) getContext().getSystemService(Context.ACCESSIBILITY_SERVICE);
        // Autoplay also waits during a touch or a settle animation, without window focus, with
        // system motion off or while touch exploration is on.
        return active && !touching && animation == null && hasWindowFocus() && NativeMotion.enabled(getContext()) && (accessibility == null || !accessibility.isTouchExplorationEnabled()) && canSee();
    }

    void cancelTick() { removeCallbacks(autoplay); queued = false; }

    /**
     * The delay is at least 5 s, or the rest of an interaction pause when that is longer: after a
     * tap 2 s ago, 6 s of pause remain, so the next advance comes 6 s later.
     */
    void schedule() { cancelTick(); if (canPlay()) { queued = true; postDelayed(autoplay, Math.max(5000L, pauseUntil - SystemClock.uptimeMillis())); } }

    /**
     * Deactivating stops the timer and any animation and, once measured, snaps off a copy slot so
     * the view rests on a real page.
     */
    void setActive(boolean value) { active = value; if (!value) { cancelTick(); stopAnimation(); if (width > 0) normalize(); } else schedule(); }

    /**
     * The field is cleared before cancel, and the end listener's cancelled flag keeps a cancelled
     * run from calling normalize.
     */
    void stopAnimation() { if (animation != null) { ValueAnimator old = animation; animation = null; old.cancel(); } }

    /**
     * Slot 0 becomes 3 and slot 4 becomes 1; the unanimated scrollTo swaps to an identical-looking
     * page, then index, dots and timer are refreshed.
     */
    void normalize() { if (slot == 0) slot = 3; else if (slot == 4) slot = 1; pager.scrollTo(slot * width, 0); index = slot - 1; updateDots(); paintProgress(); schedule(); }

    /**
     * Only the page at slot is exposed to accessibility; the other four, including its copy, are
     * hidden together with their descendants.
     */
    void updateDots() { for (int number = 0; number < 3; number++) { dots[number].setSelected(number == index); dots[number].invalidate(); } for (int local = 0; local < pages.length; local++) pages[local].setImportantForAccessibility(local == slot ? IMPORTANT_FOR_ACCESSIBILITY_AUTO : IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS); setContentDescription("首页轮播，第" + (index + 1) + "张，共3张"); if (selection != null) selection.changed(index); }

    void go(int target, boolean smooth) { settle(target, smooth, 0F); }

    void settle(int target, boolean smooth, float velocity) {
        // Index, dots and listener update before any motion, so they show the target at once; with
        // no width yet, the scroll is left to the initial jump in onLayout.
        cancelTick(); stopAnimation(); slot = Math.max(0, Math.min(4, target)); index = (slot + 2) % 3; updateDots(); int destination = slot * width; if (width <= 0) return;
        float from = pager.getScrollX(), distance = destination - from;
        // Jumps straight there when no animation is wanted, when motion is off or when the scroll
        // is already within one pixel.
        if (!smooth || !NativeMotion.enabled(getContext()) || Math.abs(distance) < 1F) { pager.scrollTo(destination, 0); normalize(); return; }
        // Critically damped spring toward the destination, seeded with the release velocity
        float entry = Math.max(0F, Math.signum(distance) * velocity), speedLimit = Math.abs(distance) * 18F * .85F, entryVelocity = Math.signum(distance) * Math.min(entry, speedLimit);
        // The offset from the destination follows x(t) = (b + c·t)·e^(−18t), with b = −distance
        // and c = v0 + 18b; the duration is 360 ms plus up to 160 ms for a full page. For a 1000
        // px page with no velocity: 520 ms, c = −18000, and the residual x(T) is about −0.9 px.
        float span = Math.min(1F, Math.abs(distance) / width); int duration = Math.round(160F * span) + 360; float seconds = duration / 1000F, b = -distance, c = entryVelocity + 18F * b, finalProgress = (float) ((b + c * seconds) * Math.exp(-18F * seconds));
        animation = ValueAnimator.ofFloat(0F, 1F); animation.setDuration(duration); animation.setInterpolator(new LinearInterpolator());
        // Progress (x(t) + distance) / (x(T) + distance) is 0 at the start and exactly 1 at the
        // end, which rescales away that residual so the last frame lands on the slot.
        animation.addUpdateListener(value -> { float time = (Float) value.getAnimatedValue() * seconds; float current = (float) ((b + c * time) * Math.exp(-18F * time)); float progressValue = (current + distance) / (finalProgress + distance); progressValue = Math.max(0F, Math.min(1F, progressValue)); pager.scrollTo(Math.round(from + distance * progressValue), 0); });
        // A natural end normalizes, which also rearms autoplay; after a cancel, state is left to
        // whichever code cancelled.
        animation.addListener(new AnimatorListenerAdapter() { boolean cancelled; @Override public void onAnimationCancel(Animator unused) { cancelled = true; } @Override public void onAnimationEnd(Animator unused) { animation = null; if (!cancelled) normalize(); } });
        animation.start();
    }

    void paintProgress() {
        if (width <= 0) return; float progress = (float) pager.getScrollX() / width; NativeMotion.enabled(getContext());
        // Resets each page, and the first two children of FrameLayout pages, to identity scale,
        // alpha and translation, then redraws the dots so their weights follow the new scroll.
        for (int local = 0; local < pages.length; local++) { View page = pages[local]; if (page == null) continue; float distance = Math.abs(Math.max(-1F, Math.min(1F, local - progress))); page.setScaleX(1F); page.setScaleY(1F); page.setAlpha(1F); if (page instanceof FrameLayout && ((FrameLayout) page).getChildCount() >= 2) { ((FrameLayout) page).getChildAt(0).setTranslationX(0F); ((FrameLayout) page).getChildAt(1).setTranslationX(0F); } }
        for (Dot dot : dots) if (dot != null) dot.invalidate();
    }

    /**
     * The weight is 1 minus the distance in slots from the scroll position to the dot's slot,
     * floored at 0; dot 0 also counts slot 4 and dot 2 slot 0, their copies. At progress 1.5, dots
     * 0 and 1 weigh 0.5 each.
     */
    float dotWeight(int number) { if (width <= 0) return number == index ? 1F : 0F; float progress = (float) pager.getScrollX() / width, measure = Math.abs(progress - (number + 1)); if (number == 0) measure = Math.min(measure, Math.abs(progress - 4F)); if (number == 2) measure = Math.min(measure, Math.abs(progress)); return Math.max(0F, 1F - measure); }

    /**
     * Scheduling is posted so that it runs after attach completes, when visibility and focus can
     * be read.
     */
    @Override protected void onAttachedToWindow() { super.onAttachedToWindow(); getViewTreeObserver().addOnScrollChangedListener(viewport); post(this::schedule); }
    @Override public void onVisibilityAggregated(boolean visible) { super.onVisibilityAggregated(visible); if (visible) schedule(); else cancelTick(); }
    @Override protected void onWindowVisibilityChanged(int visibility) { super.onWindowVisibilityChanged(visibility); if (visibility == VISIBLE) post(this::schedule); else cancelTick(); }
    @Override public void onWindowFocusChanged(boolean focused) { super.onWindowFocusChanged(focused); if (focused) post(this::schedule); else cancelTick(); }
    /**
     * The scroll listener is removed only through a live observer, since a dead ViewTreeObserver
     * throws when used.
     */
    @Override protected void onDetachedFromWindow() { cancelTick(); stopAnimation(); if (getViewTreeObserver().isAlive()) getViewTreeObserver().removeOnScrollChangedListener(viewport); super.onDetachedFromWindow(); }

    /**
     * A horizontal scroller that snaps to single slots: it tracks the gesture itself and, on
     * release, passes the chosen slot to settle.
     */
    final class Pager extends HorizontalScrollView {
        VelocityTracker tracker; int startSlot, release; float startX;
        Pager(Context context) { super(context); }
        @Override public boolean dispatchTouchEvent(MotionEvent event) {
            int action = event.getActionMasked();
            // On down: start a gesture, block autoplay for 8 s, stop any settle where it stands
            // and take the nearest slot as the start.
            if (action == MotionEvent.ACTION_DOWN) { touching = true; release = 0; startX = event.getX(); startSlot = Math.round(getScrollX() / (float) Math.max(1, width)); pauseUntil = SystemClock.uptimeMillis() + 8000L; cancelTick(); stopAnimation(); if (tracker != null) tracker.recycle(); tracker = VelocityTracker.obtain(); }
            if (tracker != null) tracker.addMovement(event);
            // Scrolling during the drag is left to HorizontalScrollView.
            boolean handled = super.dispatchTouchEvent(event);
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                // release is in px/s, negated so that a positive value means toward higher slots,
                // with the finger moving left.
                if (tracker != null) { tracker.computeCurrentVelocity(1000); release = Math.round(-tracker.getXVelocity()); tracker.recycle(); tracker = null; }
                // On up, a fling faster than 800 dp/s moves one slot its way; otherwise a drag
                // longer than 30% of the width moves one slot; it never moves more than one. A
                // cancel settles back to the start slot with no velocity.
                touching = false; pauseUntil = SystemClock.uptimeMillis() + 8000L; int target = startSlot; float distance = event.getX() - startX; if (action == MotionEvent.ACTION_UP) { if (Math.abs(release) > NativeDesign.dp(getContext(), 800F)) target += release > 0 ? 1 : -1; else if (Math.abs(distance) > width * .3F) target += distance < 0 ? 1 : -1; }
                settle(target, true, action == MotionEvent.ACTION_UP ? release : 0F); schedule();
            }
            return handled;
        }
        @Override protected void onScrollChanged(int newL, int newT, int oldL, int oldT) { super.onScrollChanged(newL, newT, oldL, oldT); paintProgress(); }
        @Override protected void onDetachedFromWindow() { if (tracker != null) { tracker.recycle(); tracker = null; } super.onDetachedFromWindow(); }
        /**
         * Swallows the built-in fling so that only settle moves the strip after release; the
         * tracker's value replaces the stored one on the same up event.
         */
        @Override public void fling(int velocity) { release = velocity; }
        /**
         * Left and right d-pad keys move one slot, copies included, with normalize wrapping
         * afterwards, and pause autoplay.
         */
        @Override public boolean onKeyDown(int keyCode, KeyEvent event) { if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT || keyCode == KeyEvent.KEYCODE_DPAD_LEFT) { pauseUntil = SystemClock.uptimeMillis() + 8000L; go(slot + (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT ? 1 : -1), true); return true; } return super.onKeyDown(keyCode, event); }
        @Override public boolean performAccessibilityAction(int action, Bundle args) { if (action == AccessibilityNodeInfo.ACTION_SCROLL_FORWARD || action == AccessibilityNodeInfo.ACTION_SCROLL_BACKWARD) { pauseUntil = SystemClock.uptimeMillis() + 8000L; go(slot + (action == AccessibilityNodeInfo.ACTION_SCROLL_FORWARD ? 1 : -1), true); return true; } return super.performAccessibilityAction(action, args); }
    }

    final class Dot extends View {
        final int number; final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        Dot(Context context, int value) { super(context); number = value; }
        /**
         * Width grows from 5 dp to 16 dp and the color blends from the idle to the selected color
         * as dotWeight goes from 0 to 1, so the pill follows the scroll.
         */
        @Override protected void onDraw(Canvas canvas) { float dp = getResources().getDisplayMetrics().density, centerX = getWidth() / 2F, centerY = getHeight() / 2F, weight = dotWeight(number); paint.setColor(FeatureIcon.blend(0xFFCBD0DD, 0xFF494FDF, weight)); float width = 5F + weight * 11F, height = 5F; canvas.drawRoundRect(centerX - width * dp / 2F, centerY - height * dp / 2F, centerX + width * dp / 2F, centerY + height * dp / 2F, 3F * dp, 3F * dp, paint); }
    }
}
