/*
 * Renders a progress card whose percentage is the larger of the caller's reported progress and an
 * estimate from the start time, so the number keeps moving between updates. One infinite 1.7 s
 * animator drives both the shimmer sweep and recompute, so while attached every frame refreshes
 * the estimate and redraws. Attach starts the animator and detach cancels it. bottomInset shrinks
 * the area in which the text and bar are laid out.
 */
package cn.tortator.qidianoffice;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.view.View;
import android.view.animation.LinearInterpolator;

import java.util.Locale;

/** Generation progress card with a moving shimmer band, percentage, elapsed time and progress bar. */
final class LoadingShimmer extends View {
    private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint band = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint track = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint bar = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint percent = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint label = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF box = new RectF();
    private final RectF barBox = new RectF();
    private final ValueAnimator animator;
    private final float radius;
    /**
     * Animator value from 0 to 1, placing the shimmer band.
     */
    private float phase;
    private int bottomInset;
    private boolean queued;
    /**
     * Percentage actually drawn, refreshed by recompute.
     */
    private int shown;
    /**
     * Wall-clock start in milliseconds; zero means unknown, which disables the estimate and shows
     * 00:00.
     */
    private long startedAt;
    private int upstream;

    LoadingShimmer(Context context) {
        super(context);
        radius = NativeDesign.dp(context, 16);
        track.setColor(0xffdfe4f6); bar.setColor(0xff5a60e8);
        percent.setColor(0xff2f3585); percent.setTextAlign(Paint.Align.CENTER);
        percent.setFakeBoldText(true); percent.setTextSize(NativeDesign.dp(context, 26));
        label.setColor(0xff727aa2); label.setTextAlign(Paint.Align.CENTER); label.setTextSize(NativeDesign.dp(context, 11));
        band.setShader(new LinearGradient(0, 0, NativeDesign.dp(context, 140), 0, new int[]{0x00ffffff, 0x5cffffff, 0x00ffffff}, new float[]{0, .5f, 1}, Shader.TileMode.CLAMP));
        animator = ValueAnimator.ofFloat(0, 1); animator.setDuration(1700); animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setInterpolator(new LinearInterpolator());
        // Recomputing on every frame lets the time-based estimate advance without new progress
        // calls.
        animator.addUpdateListener(a -> { phase = (float) a.getAnimatedValue(); recompute(); invalidate(); });
    }

    void setStartedAt(long startedAt) {
        // Non-positive values are ignored and the previous start is kept, but the display still
        // refreshes.
        if (startedAt > 0) this.startedAt = startedAt;
        recompute();
        invalidate();
    }

    void setProgress(int progress) {
        // Clamped to 0..99 so reported progress never shows 100%; without an invalidate here, the
        // new value appears on the next animator frame.
        upstream = Math.max(0, Math.min(99, progress));
        recompute();
    }

    void setQueued(boolean queued) {
        this.queued = queued;
        invalidate();
    }

    void setBottomInset(int inset) {
        bottomInset = Math.max(0, inset);
        invalidate();
    }

    /** Shows whichever is further along: the reported progress or the time-based estimate. */
    private void recompute() {
        int estimate = startedAt <= 0 ? 0 : fakeProgress(System.currentTimeMillis() - startedAt);
        shown = Math.max(upstream, estimate);
    }

    /** Piecewise-linear progress estimate from elapsed milliseconds, clamped to 2..99. */
    static int fakeProgress(long elapsed) {
        // E.g. 30 s falls in the second segment: (30 − 10) × 26 / 50 + 12 = 22.4, shown as 22%.
        double sec = Math.max(0L, elapsed) / 1000.0;
        // Segments meet at 12% at 10 s, 38% at 60 s and 72% at 180 s, and reach 99% at 300 s; the
        // first segment is simply seconds + 2.
        double value = sec < 10 ? sec * 10.0 / 10.0 + 2.0
                : sec < 60 ? (sec - 10.0) * 26.0 / 50.0 + 12.0
                : sec < 180 ? (sec - 60.0) * 34.0 / 120.0 + 38.0
                : sec < 300 ? (sec - 180.0) * 27.0 / 120.0 + 72.0 : 99.0;
        return (int) Math.min(99.0, Math.max(2.0, value));
    }

    static String clock(long elapsed) {
        long sec = Math.max(0L, elapsed) / 1000L;
        // Minutes are not wrapped into hours, e.g. 3,725,000 ms gives "62:05".
        return String.format(Locale.ROOT, "%02d:%02d", sec / 60L, sec % 60L);
    }

    /**
     * The guard avoids restarting, which would jump the shimmer back to its start.
     */
    void start() { if (!animator.isStarted()) animator.start(); }
    void stop() { animator.cancel(); }
    @Override protected void onAttachedToWindow() { super.onAttachedToWindow(); start(); }
    @Override protected void onDetachedFromWindow() { stop(); super.onDetachedFromWindow(); }

    @Override protected void onDraw(Canvas canvas) {
        int w = getWidth(), h = getHeight(); if (w <= 0 || h <= 0) return;
        box.set(0, 0, w, h);
        fill.setShader(new LinearGradient(0, 0, w, h, new int[]{0xfff2f4fd, 0xffe8ecfa, 0xfff5f6ff}, null, Shader.TileMode.CLAMP));
        canvas.drawRoundRect(box, radius, radius, fill); fill.setShader(null);
        // The band slides from fully left of the card (x = −span) to fully right of it (x = w);
        // e.g. w = 300 gives span 186 and x running from −186 to 300.
        canvas.save(); canvas.clipRect(box); float span = .62f * w; float x = -span + (w + span) * phase;
        band.setShader(new LinearGradient(x, 0, x + span, h, new int[]{0x00ffffff, 0x4dffffff, 0x00ffffff}, null, Shader.TileMode.CLAMP));
        canvas.drawRect(0, 0, w, h, band); canvas.restore();
        // Text and bar are laid out only in the height above the bottom inset.
        int content = Math.max(0, h - bottomInset);
        float centerX = w / 2f, top = content * .44f;
        canvas.drawText(shown + "%", centerX, NativeDesign.dp(getContext(), 9) + top, percent);
        long elapsed = startedAt > 0 ? System.currentTimeMillis() - startedAt : 0L;
        // The queued message replaces the timer, and reaching 99% switches to the wording for
        // nearly done.
        String text = queued ? "已提交，正在排队"
                : (shown >= 99 ? "即将完成 · 已用 " : "正在生成 · 已用 ") + clock(elapsed);
        canvas.drawText(text, centerX, top + NativeDesign.dp(getContext(), 30), label);
        float inset = NativeDesign.dp(getContext(), 16), thick = NativeDesign.dp(getContext(), 5);
        // The bar sits 14 dp above the content bottom but never closer to the top than 12 dp plus
        // its thickness.
        float bottom = Math.max(NativeDesign.dp(getContext(), 12) + thick, content - NativeDesign.dp(getContext(), 14));
        barBox.set(inset, bottom - thick, w - inset, bottom);
        canvas.drawRoundRect(barBox, thick, thick, track);
        // A 3% minimum keeps a stub of the bar visible at 0%.
        float ratio = Math.max(.03f, shown / 100f);
        barBox.right = barBox.left + (w - 2f * inset) * ratio;
        bar.setShader(new LinearGradient(inset, 0, barBox.right, 0, new int[]{0xff7d83f2, 0xff464ddb}, null, Shader.TileMode.CLAMP));
        canvas.drawRoundRect(barBox, thick, thick, bar); bar.setShader(null);
    }
}
