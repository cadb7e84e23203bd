/*
 * Wraps a single JewelIcon in a frame that, while NativeMotion.enabled is true, bobs it up and
 * down by up to 2 dp and tilts it by up to 4° about its centre. dispatchDraw posts run after 32 ms
 * and run invalidates, so the icon keeps redrawing itself while attached, visible and on screen.
 * Detaching or hiding the window cancels the pending frame.
 */
package cn.tortator.qidianoffice;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.SystemClock;
import android.widget.FrameLayout;

final class MemberPerkIcon extends FrameLayout implements Runnable {
	private final float offset;
	private final Rect visible = new Rect();
	private boolean queued;

	MemberPerkIcon(Context context, String kind, int tint) {
		super(context);
		// The low eight bits of the kind's hash shift the clock by 0 to about 6.2 s (255/41), so
		// icons of different kinds move out of step.
		offset = (kind.hashCode() & 255) / 41f;
		// Keeps the children from being clipped to their own bounds while the canvas is moved.
		setClipChildren(false);
		setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
		addView(new JewelIcon(context, kind, tint), new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	@Override protected void dispatchDraw(Canvas canvas) {
		boolean moving = NativeMotion.enabled(getContext());
		float time = moving ? SystemClock.uptimeMillis() / 1000f + offset : 0f;
		float density = getResources().getDisplayMetrics().density;
		canvas.save();
		if (moving) {
			canvas.translate(0, (float) Math.sin(time * 1.6) * density * 2f);
			canvas.rotate((float) Math.sin(time * 1.1) * 4f, getWidth() / 2f, getHeight() / 2f);
		}
		super.dispatchDraw(canvas);
		canvas.restore();
		// The queued flag keeps at most one frame pending; otherwise each draw would post another
		// callback.
		if (moving && !queued && isAttachedToWindow() && getWindowVisibility() == VISIBLE && getGlobalVisibleRect(visible)) {
			queued = true;
			postDelayed(this, 32);
		}
	}

	@Override public void run() {
		queued = false;
		if (isAttachedToWindow() && getWindowVisibility() == VISIBLE && getGlobalVisibleRect(visible)) invalidate();
	}

	@Override protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		invalidate();
	}

	@Override protected void onDetachedFromWindow() {
		removeCallbacks(this);
		queued = false;
		super.onDetachedFromWindow();
	}

	@Override protected void onWindowVisibilityChanged(int visibility) {
		super.onWindowVisibilityChanged(visibility);
		// A hidden window drops the pending frame, and becoming visible restarts the loop through
		// invalidate.
		if (visibility == VISIBLE) invalidate();
		else {
			removeCallbacks(this);
			queued = false;
		}
	}
}
