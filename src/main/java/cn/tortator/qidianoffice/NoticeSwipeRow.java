/*
 * Wraps a notice view in a row that slides left to reveal a delete action behind it.
 * onInterceptTouchEvent watches gestures aimed at children and claims a horizontal drag.
 * onTouchEvent tracks the drag, moves the spring directly, and on release settles the row open or
 * closed from velocity and distance. A spring value of 0 means closed and -1 fully open. Events
 * hears when a row starts opening, finishes settling, or asks to be deleted, and failed re-arms
 * the row after an unsuccessful delete.
 */
package cn.tortator.qidianoffice;

import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.FrameLayout;
import android.widget.TextView;

/** Drag-owned horizontal delete action. Vertical motion restores its ancestors to scrolling. */
final class NoticeSwipeRow extends FrameLayout {
interface Events {
	void delete(); void opening(NoticeSwipeRow active); void settled(NoticeSwipeRow row);
}

final Events events;
final View front;
final TextView delete;
final NativeMotion.Spring spring;
final int slop, actionWidth;
/**
 * start is the front's translation at touch-down, so a drag that begins on an open row continues
 * from -actionWidth rather than from zero.
 */
float downX, downY, start, previousX, velocity;
/**
 * deleting blocks touch and further delete requests until failed clears it; settling is true while
 * the spring runs toward a settle target.
 */
boolean dragging, vertical, opened, settling, deleting;
long previousTime;

NoticeSwipeRow(Context context, View content, Events listener) {
	super(context); events = listener; front = content;
	actionWidth = NativeDesign.dp(context, 82f);
	slop = ViewConfiguration.get(context).getScaledTouchSlop();
	setBackground(NativeDesign.surface(context, 0xfff5f6fa, 0xfff5f6fa, 12, 0));
	setClipToOutline(true); setContentDescription("通知，左滑可删除");
	delete = new TextView(context); NativeDesign.type(delete, 14, 0xffffffff, true);
	delete.setText("删除"); delete.setBackgroundColor(0xffd63854);
	delete.setGravity(Gravity.CENTER); delete.setContentDescription("删除这条通知");
	delete.setEnabled(false); delete.setOnClickListener(ignored -> {
		if (!deleting) { deleting = true; delete.setEnabled(false); delete.setText("删除"); events.delete(); }
	});
	addView(delete, new FrameLayout.LayoutParams(actionWidth, -1, Gravity.RIGHT));
	addView(front, new FrameLayout.LayoutParams(-1, -2));
	// The value scales by actionWidth to give the translation, and the action fades in as the row
	// opens: at -0.5 the front shifts 41dp left and delete is half opaque.
	spring = new NativeMotion.Spring(this, 0, value -> {
		front.setTranslationX(actionWidth * value);
		delete.setAlpha(Math.min(1, Math.max(0, -value)));
	});
	delete.setAlpha(0);
	setAccessibilityDelegate(new AccessibilityDelegate() {
		@Override public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfo info) {
			super.onInitializeAccessibilityNodeInfo(host, info);
			info.addAction(new AccessibilityNodeInfo.AccessibilityAction(android.R.id.checkbox, "删除这条通知"));
		}
		@Override public boolean performAccessibilityAction(View host, int action, Bundle values) {
			if (action == android.R.id.checkbox && !deleting) {
				deleting = true; delete.setText("删除"); delete.setEnabled(false); events.delete(); return true;
			}
			return super.performAccessibilityAction(host, action, values);
		}
	});
}

void parent(boolean value) {
	if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(value);
}

@Override public boolean onInterceptTouchEvent(MotionEvent event) {
	if (deleting) return false;
	switch (event.getActionMasked()) {
	case MotionEvent.ACTION_DOWN:
		// Touch-down stops any running settle and records the starting point. It also asks
		// ancestors not to intercept, so a scrolling parent cannot take the first moves before the
		// direction is known; the event itself still goes to the children.
		spring.stop(); settling = false; downX = previousX = event.getX(); downY = event.getY();
		previousTime = event.getEventTime(); start = front.getTranslationX(); velocity = 0;
		dragging = false; vertical = false; parent(true); return false;
	case MotionEvent.ACTION_MOVE:
		float dx = event.getX() - downX, dy = event.getY() - downY;
		// Claims the gesture when horizontal movement passes slop and is more than 1.2 times the
		// vertical movement; a rightward drag counts only when the row started open.
		if (!vertical && Math.abs(dx) > slop && Math.abs(dx) > Math.abs(dy) * 1.2f &&
				(dx < 0 || start < 0)) { dragging = true; events.opening(this); parent(true); return true; }
		// Once vertical movement wins, ancestors may intercept again so the list can scroll.
		if (Math.abs(dy) > slop && Math.abs(dy) >= Math.abs(dx)) { vertical = true; parent(false); }
		return false;
	default: return false;
	case MotionEvent.ACTION_UP:
	case MotionEvent.ACTION_CANCEL:
		parent(false); return false;
	}
}

@Override public boolean onTouchEvent(MotionEvent event) {
	if (deleting) return true;
	switch (event.getActionMasked()) {
	case MotionEvent.ACTION_DOWN:
		return true;
	case MotionEvent.ACTION_MOVE:
		// Repeats the direction test for gestures that reach this view directly, for example when
		// no child consumed the down event.
		if (!dragging) {
			float x = event.getX() - downX, y = event.getY() - downY;
			if (Math.abs(y) > slop && Math.abs(y) >= Math.abs(x)) { vertical = true; parent(false); return true; }
			if (vertical || !(Math.abs(x) > slop) || !(Math.abs(x) > Math.abs(y) * 1.2f) ||
					!(x < 0 || start < 0)) return true;
			dragging = true; events.opening(this); parent(true);
		}
		long elapsed = event.getEventTime() - previousTime;
		// Velocity is in pixels per second from the last two move samples; a zero-time step keeps
		// the previous value.
		if (elapsed > 0) velocity = (event.getX() - previousX) * 1000f / elapsed;
		previousX = event.getX(); previousTime = event.getEventTime();
		// The drag follows the finger, clamped to [-actionWidth, 0]. With an 82dp action, a 100dp
		// leftward drag from closed stops at -82dp, which is a spring value of -1.
		float value = Math.max(-actionWidth, Math.min(0, start + event.getX() - downX));
		spring.snap(value / actionWidth); delete.setEnabled(false); return true;
	case MotionEvent.ACTION_UP:
	case MotionEvent.ACTION_CANCEL:
		// A tap or vertical gesture that ends on an opened row closes it.
		parent(false); if (!dragging) { if (opened) close(); return true; }
		// A pause over 120ms before lift discards stale velocity, so position alone decides. The
		// row opens on a leftward fling faster than 650dp/s, or, short of a 650dp/s rightward
		// fling, when dragged past 40% of actionWidth. A cancel always closes it.
		if (event.getEventTime() - previousTime > 120L) velocity = 0;
		boolean open = event.getActionMasked() != MotionEvent.ACTION_CANCEL && (velocity < -NativeDesign.dp(getContext(), 650f) ||
				velocity < NativeDesign.dp(getContext(), 650f) && front.getTranslationX() < -actionWidth * .4f);
		dragging = false; settle(open); return true;
	default:
		return true;
	}
}

void settle(boolean open) {
	// Delete stays disabled while the row moves. The completion callback re-enables it only if the
	// row ended open and no delete is in progress.
	opened = open; settling = true; if (open) events.opening(this); delete.setEnabled(false);
	spring.to(open ? -1 : 0, 0, () -> {
		settling = false; delete.setEnabled(opened && !deleting); events.settled(this);
	});
}
void close() { if (!deleting) settle(false); }
void failed() { deleting = false; delete.setText("删除"); delete.setEnabled(opened); }
boolean interacting() { return dragging || opened || settling || deleting; }
@Override protected void onDetachedFromWindow() { spring.stop(); parent(false); super.onDetachedFromWindow(); }
}
