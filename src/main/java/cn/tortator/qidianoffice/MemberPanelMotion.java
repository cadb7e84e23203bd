/*
 * Paints an animated panel background: a rounded clip, a radial wash whose centre drifts along the
 * top edge, rising dots, a faint border and a bright comet tail running around the outline. When
 * NativeMotion.enabled is true, each draw asks invalidateWhenVisible to post this object after 32
 * ms, and run then invalidates the host, which draws again, so frames keep coming only while the
 * host is attached, its window is visible and some of it is on screen. The queued flag keeps at
 * most one frame posted, and detaching cancels it. The static comet draws a separate dashed comet
 * for callers that supply their own phase.
 */
package cn.tortator.qidianoffice;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.PixelFormat;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.view.View;

final class MemberPanelMotion extends Drawable implements Runnable, View.OnAttachStateChangeListener {
	private final View host;
	private final int tint;
	private final float radius;
	private final android.graphics.Paint paint = new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG | android.graphics.Paint.FILTER_BITMAP_FLAG);
	private final android.graphics.Rect visible = new android.graphics.Rect();
	private boolean queued;

	MemberPanelMotion(View host, int tint, float radius) {
		this.host = host;
		this.tint = tint;
		this.radius = radius;
		host.addOnAttachStateChangeListener(this);
	}

	@Override public void draw(Canvas canvas) {
		Rect bounds = getBounds();
		if (bounds.isEmpty()) return;
		float density = host.getResources().getDisplayMetrics().density;
		// The radius is capped at 16 before scaling, so a radius of 24 on a density-2 screen gives
		// 32 px.
		float cornerRadius = Math.min(radius, 16f) * density;
		boolean moving = NativeMotion.enabled(host.getContext());
		// One lap takes 4.2 s, so an uptime of 6300 ms gives 2100/4200 = 0.5; with motion off the
		// frame stays frozen at 0.35.
		float progress = moving ? (SystemClock.uptimeMillis() % 4200L) / 4200f : .35f;
		RectF rect = new RectF(bounds);
		// The one-dp inset keeps the one-dp border stroke inside the bounds.
		rect.inset(density, density);
		Path clip = new Path();
		clip.addRoundRect(rect, cornerRadius, cornerRadius, Path.Direction.CW);
		canvas.save();
		canvas.clipPath(clip);
		paint.setStyle(android.graphics.Paint.Style.FILL);
		// The wash centre slides from 20% to 75% of the width, fading from the tint at low alpha
		// to transparent.
		paint.setShader(new RadialGradient(rect.left + rect.width() * (.20f + .55f * progress), rect.top, rect.width() * .80f,
		new int[] {tint & 0x00ffffff | 0x22000000, Color.WHITE & 0x00ffffff}, null, Shader.TileMode.CLAMP));
		canvas.drawRect(rect, paint);
		paint.setShader(null);
		if (moving) {
			long time = SystemClock.uptimeMillis();
			float field = (time % 6400L) / 6400f;
			for (int i = 0; i < 5; i++) {
				// Each of the five dots is 0.193 of a 6.4 s cycle behind the previous one, and a
				// dot climbs from bottom to top as seed goes from 0 to 1.
				float seed = (field + i * .193f) % 1f;
				float x = rect.left + rect.width() * (.68f + (float) Math.sin(i * 1.8) * .25f);
				float y = rect.top + rect.height() * (1f - seed);
				// Alpha follows a sine arch, so a dot is invisible at both ends and reaches 55 at
				// mid-height.
				int alpha = (int) (55 * Math.sin(seed * Math.PI));
				paint.setColor(tint);
				paint.setAlpha(alpha);
				canvas.drawCircle(x, y, (i % 2 == 0 ? 1.2f : .7f) * density, paint);
			}
			paint.setAlpha(255);
		}
		paint.setStyle(android.graphics.Paint.Style.STROKE);
		paint.setStrokeWidth(density);
		paint.setColor(tint & 0x00ffffff | 0x55000000);
			canvas.drawPath(clip, paint);
		PathMeasure pathMeasure = new PathMeasure(clip, false);
		float length = pathMeasure.getLength();
		// The head sits at progress times the outline length and the tail trails 18% behind; with
		// length 1000 and start 100 the tail spans 0..100 plus the wrapped piece 920..1000.
		float start = progress * length;
		float tail = length * .18f;
		Path comet = new Path();
		pathMeasure.getSegment(Math.max(0f, start - tail), start, comet, true);
		if (start < tail) pathMeasure.getSegment(start + length - tail, length, comet, true);
		paint.setStrokeWidth(1.6f * density);
		paint.setStrokeCap(android.graphics.Paint.Cap.ROUND);
		paint.setColor(tint);
		paint.setAlpha(185);
		canvas.drawPath(comet, paint);
		paint.setAlpha(255);
		paint.setStyle(android.graphics.Paint.Style.FILL);
		canvas.restore();
		// Only moving frames reschedule, so a static panel is drawn once per external
		// invalidation.
		if (moving) invalidateWhenVisible();
	}

	@Override public void setAlpha(int alpha) {}
	@Override public void setColorFilter(android.graphics.ColorFilter colorFilter) {}
	@Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }

	/**
	 * Draws 18 dashes, each 4 dp long and spaced 3 dp apart behind phase times the outline length,
	 * fading with distance from the head, then a tinted glow and a white core at the head.
	 */
	static void comet(Canvas canvas, View host, RectF rect, float radius, float phase, int tint) {
		android.graphics.Paint paint = new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG | android.graphics.Paint.FILTER_BITMAP_FLAG);
		float density = host.getResources().getDisplayMetrics().density;
		Path outline = new Path();
		outline.addRoundRect(rect, radius, radius, Path.Direction.CW);
		PathMeasure measure = new PathMeasure(outline, true);
		float length = measure.getLength();
		// An empty rect gives a zero-length path, and without this check the modulo below would
		// divide by zero.
		if (length <= 0f) return;
		float head = phase * length;
		int segmentCount = 18;
		for (int i = segmentCount; i > 0; i--) {
			// Adding length before the modulo keeps positions non-negative near the start; with
			// length 200, head 10, density 1 and i = 18 this gives (10 - 54 + 200) % 200 = 156.
			float stepEnd = (head - i * density * 3f + length) % length;
			float stepStart = (stepEnd - 4f * density + length) % length;
			Path segment = new Path();
			// A dash that crosses the path's start point is drawn as two pieces, end-of-path then
			// start-of-path.
			if (stepStart > stepEnd) {
				measure.getSegment(stepStart, length, segment, true);
				measure.getSegment(0f, stepEnd, segment, true);
			} else {
				measure.getSegment(stepStart, stepEnd, segment, true);
			}
			paint.setStyle(android.graphics.Paint.Style.STROKE);
			paint.setStrokeCap(android.graphics.Paint.Cap.ROUND);
			paint.setStrokeWidth((1f + i * .018f) * density);
			paint.setColor(tint);
			// Alpha falls with distance from the head: i = 1 gives 161, while i = 18 gives 8.
			paint.setAlpha((int) ((1f - i / 19f) * 170));
			canvas.drawPath(segment, paint);
		}
		float[] point = new float[2];
		measure.getPosTan(head, point, new float[2]);
		paint.setStyle(android.graphics.Paint.Style.FILL);
		paint.setAlpha(255);
		paint.setShader(new RadialGradient(point[0], point[1], 7f * density,
		new int[] {tint & 0x00ffffff | 0xAA000000, Color.WHITE & 0x00ffffff}, null, Shader.TileMode.CLAMP));
		canvas.drawCircle(point[0], point[1], 7f * density, paint);
		paint.setShader(null);
		paint.setColor(Color.WHITE);
		canvas.drawCircle(point[0], point[1], 1.5f * density, paint);
	}


	private void invalidateWhenVisible() {
		// Any of these conditions leaves the loop idle until the next draw or attach.
		if (queued || !host.isAttachedToWindow() || host.getWindowVisibility() != View.VISIBLE || !host.getGlobalVisibleRect(visible)) return;
		queued = true;
		host.postDelayed(this, 32);
	}

	@Override public void run() {
		// The flag is cleared first so the draw that follows can queue the next frame.
		queued = false;
		if (host.isAttachedToWindow() && host.getWindowVisibility() == View.VISIBLE && host.getGlobalVisibleRect(visible)) host.invalidate();
	}

	@Override public void onViewAttachedToWindow(View v) {
		// Invalidating on attach restarts a loop that stopped while detached.
		v.invalidate();
	}

	@Override public void onViewDetachedFromWindow(View v) {
		// Dropping the pending frame and resetting the flag lets a later attach schedule again.
		v.removeCallbacks(this);
		queued = false;
	}
}
