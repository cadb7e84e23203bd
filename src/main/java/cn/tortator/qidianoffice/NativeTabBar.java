/*
 * Lays out tabs in a horizontal row and paints a gradient pill behind the chosen one. select
 * records the target index and drives a spring whose callback stores the animated position in
 * selected and invalidates the view. dispatchDraw reads that fractional position to place the pill
 * between two neighbouring children, then draws the children on top of it.
 */
package cn.tortator.qidianoffice;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.view.View;
import android.widget.LinearLayout;

/** Tab row that draws a spring-animated rounded indicator behind the selected tab. */
final class NativeTabBar extends LinearLayout {
private final Paint indicator = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
private final NativeMotion.Spring spring;

/**
 * Index last passed to select; it is -1 until the first call, which makes that call snap instead
 * of animate.
 */
private int target = -1;
private float selected;

NativeTabBar(Context c) {
	super(c);
	setOrientation(HORIZONTAL);
	setWillNotDraw(false);
	spring = new NativeMotion.Spring(this, 0, value -> {
		selected = value;
		invalidate();
	});
}

void select(int index) {
	if (target == index) return;
	boolean initial = target < 0;
	target = index;
	if (initial || !isLaidOut()) spring.snap(index);
	else spring.to(index, 0, null);
}

@Override
protected void dispatchDraw(Canvas canvas) {
	int count = getChildCount();
	if (count > 0) {
		int last = count - 1;
		// Clamping keeps an overshooting spring or a shrunk child count inside the row. With
		// selected 1.25 and three tabs, left is 1, right is 2, and x is 75% of tab 1's centre plus
		// 25% of tab 2's.
		float clamped = Math.max(0, Math.min(last, selected));
		int left = (int) clamped;
		int right = Math.min(last, left + 1);
		View fromView = getChildAt(left), toView = getChildAt(right);
		float x = (fromView.getLeft() + fromView.getRight()) * .5f * (1 - (clamped - left)) +
				(toView.getLeft() + toView.getRight()) * .5f * (clamped - left),
				width = Math.min(NativeMotion.dp(getContext(), 62f), Math.max(1,
						fromView.getWidth() - NativeMotion.dp(getContext(), 8f))), top = fromView.getTop();
		indicator.setColor(0xffffffff);
		indicator.setShader(new LinearGradient(0, top, 0, top + NativeMotion.dp(getContext(), 32f),
				new int[]{0xff666bf0, 0xff494fdf}, null, Shader.TileMode.CLAMP));
		canvas.drawRoundRect(x - width / 2, top, x + width / 2,
				top + NativeMotion.dp(getContext(), 32f), NativeMotion.dp(getContext(), 16f),
				NativeMotion.dp(getContext(), 16f), indicator);
	}
	super.dispatchDraw(canvas);
}

@Override
protected void onDetachedFromWindow() {
	spring.snap(spring.target);
	super.onDetachedFromWindow();
}
}
