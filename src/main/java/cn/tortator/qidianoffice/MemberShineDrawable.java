/*
 * Draws a gold rounded gradient through a GradientDrawable and, when motion was enabled at
 * construction, a translucent diagonal band sweeping across it, clipped to the same rounded rect.
 * setBounds sizes both the base and the band's gradient, so draw shows only the base until bounds
 * have been set. setVisible starts or cancels a repeating 3.8 s ValueAnimator, whose updates store
 * the phase and invalidate the drawable.
 */
package cn.tortator.qidianoffice;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Outline;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.animation.LinearInterpolator;

final class MemberShineDrawable extends Drawable implements ValueAnimator.AnimatorUpdateListener {
	private final GradientDrawable base;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF rect = new RectF();
	private final Path clip = new Path();
	private final float radius;
	private final boolean motion;
	private Shader sweep;
	private ValueAnimator animator;
	private float phase;

	MemberShineDrawable(Context context, float radius) {
		this.radius = radius;
		motion = NativeMotion.enabled(context);
		base = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[] {0xFFF9ECD2, 0xFFECD3A0});
		base.setCornerRadius(radius);
		// The border is 9% of the radius, rounded, and at least 1 px; a radius of 20 gives a 2 px
		// stroke.
		base.setStroke(Math.max(1, Math.round(radius * 0.09f)), 0xFFDCBF8A);
	}

	@Override public void draw(Canvas canvas) {
		base.draw(canvas);
		if (!motion || sweep == null) return;
		float width = rect.width();
		if (width <= 0) return;
		// Smoothstep easing slows the band at both ends; phase 0.25 gives 0.15625.
		float eased = phase * phase * (3f - 2f * phase);
		// The band is 0.55 of the width wide and its left edge travels from -0.95w to 1.10w, so it
		// starts fully off the left and ends fully past the right.
		float x = -width * 0.95f + eased * width * 2.05f;
		canvas.save();
		clip.reset();
		clip.addRoundRect(rect, radius, radius, Path.Direction.CW);
		canvas.clipPath(clip);
		// The clip is applied before the translate, so the rounded outline stays fixed while only
		// the band moves.
		canvas.translate(x, 0f);
		paint.setShader(sweep);
		canvas.drawRect(0f, rect.top, width * 0.55f, rect.bottom, paint);
		paint.setShader(null);
		canvas.restore();
	}

	@Override public void setBounds(int left, int top, int right, int bottom) {
		super.setBounds(left, top, right, bottom);
		rect.set(left, top, right, bottom); base.setBounds(left, top, right, bottom);
		// Sizes are held at 1 or more so the gradient never collapses to a point. The gradient
		// runs from the corner to 0.55w by h, matching the band, and peaks in alpha at its
		// midpoint.
		float cx = Math.max(1, right - left), cy = Math.max(1, bottom - top);
		sweep = new LinearGradient(0, 0, cx * 0.55f, cy,
		new int[] {0x00FFFFFF, 0x4DFFF6DF, 0x00FFFFFF}, new float[] {0f, 0.50f, 1f}, Shader.TileMode.CLAMP);
	}

	@Override public void setAlpha(int alpha) { base.setAlpha(alpha); paint.setAlpha(alpha); }
	@Override public void setColorFilter(android.graphics.ColorFilter colorFilter) { base.setColorFilter(colorFilter); paint.setColorFilter(colorFilter); }
	@Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
	@Override public void getOutline(android.graphics.Outline outline) { base.getOutline(outline); }
	@Override public boolean setVisible(boolean visible, boolean restart) {
		boolean changed = super.setVisible(visible, restart);
		// Any hide cancels the animator, but showing restarts it only when motion was enabled at
		// construction.
		if (visible && motion) start(); else stop();
		return changed;
	}

	private void start() {
		if (animator == null) {
			animator = ValueAnimator.ofFloat(0f, 1f);
			animator.setDuration(3800L);
			animator.setRepeatCount(ValueAnimator.INFINITE);
			animator.setInterpolator(new LinearInterpolator());
			animator.addUpdateListener(this);
		}
		// The isStarted check keeps repeated show calls from restarting a sweep that is already
		// running.
		if (!animator.isStarted()) animator.start();
	}

	private void stop() {
		if (animator != null && animator.isStarted()) animator.cancel();
	}

	@Override public void onAnimationUpdate(ValueAnimator value) {
		phase = (Float) value.getAnimatedValue();
		invalidateSelf();
	}
}
