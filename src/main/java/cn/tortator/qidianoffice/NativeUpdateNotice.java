/*
 * Builds small modal dialogs as a white card with an icon heading, used for confirm-style notices
 * and for a download progress view that cannot be cancelled. show and progress each assemble their
 * content through the text, card and heading helpers. They then hand the dialog to open, which
 * calls show before adjusting the window and runs the entrance animation.
 */
package cn.tortator.qidianoffice;

import android.app.Activity;
import android.app.Dialog;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

final class NativeUpdateNotice {
private static int dp(Activity a, int value) {
	return NativeDesign.dp(a, value);
}

private static TextView text(Activity a, String value, int sp, boolean bold) {
	TextView result = new TextView(a);
	NativeDesign.type(result, sp, 0xff191c1f, bold);
	result.setText(value);
	result.setLineSpacing(dp(a, 5), 1);
	return result;
}

private static LinearLayout card(Activity a) {
	LinearLayout result = new LinearLayout(a);
	result.setOrientation(LinearLayout.VERTICAL);
	result.setPadding(dp(a, 24), dp(a, 24), dp(a, 24), dp(a, 22));
	result.setBackground(NativeDesign.surface(a, 0xffffffff, 0xfffafbff, 20, 0xffe7e9f2));
	return result;
}

/**
 * Picks the icon from danger and the title text: destructive titles get the logout glyph if they
 * contain 退出 and trash otherwise, while other titles get update if they contain 更新 and check
 * otherwise. The title takes the remaining width by weight 1 and wraps to at most three lines.
 */
private static void heading(Activity a, LinearLayout root, String value, boolean danger) {
	LinearLayout row = new LinearLayout(a);
	row.setGravity(Gravity.CENTER_VERTICAL);
	FrameLayout icon = new FrameLayout(a);
	int bg = danger ? 0xffffeef2 : 0xffeef0ff;
	icon.setBackground(NativeDesign.surface(a, bg, bg, 12, 0));
	icon.addView(new NativeIcon(a, danger ? (value.contains("退出") ? "logout" : "trash") :
			(value.contains("更新") ? "update" : "check"), danger ? 0xffb04460 : 0xff494fdf),
			new FrameLayout.LayoutParams(dp(a, 21), dp(a, 21), Gravity.CENTER));
	row.addView(icon, new LinearLayout.LayoutParams(dp(a, 42), dp(a, 42)));
	TextView t = text(a, value, 19, true); t.setMaxLines(3);
	LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(0, -2, 1);
	p.leftMargin = dp(a, 12); row.addView(t, p);
	root.addView(row);
}

private static void open(Activity a, Dialog dialog, LinearLayout root) {
	dialog.setContentView(root); dialog.show();
	Window w = dialog.getWindow();
	// Dialog.getWindow may return null. When a window is present, the card is centred over a
	// transparent background with 30% dim. Its width is screen width minus 40dp, capped at 380dp:
	// a 1080px screen at density 3 gives 960px.
	if (w != null) {
		w.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		w.setDimAmount(.3f);
		w.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		w.setGravity(Gravity.CENTER); w.setLayout(Math.min(a.getResources()
				.getDisplayMetrics().widthPixels - dp(a, 40), dp(a, 380)), -2);
		NativeActivity.resize(w);
	}
	NativeMotion.bind(root);
	// The scale-and-fade entrance runs only when NativeMotion.enabled allows it; otherwise the
	// card appears at its final state.
	if (NativeMotion.enabled(a)) {
		root.setScaleX(.96f); root.setScaleY(.96f); root.setAlpha(0);
		root.animate().scaleX(1).scaleY(1).alpha(1).setDuration(220)
				.setInterpolator(NativeMotion.EASE).start();
	}
}

/**
 * A null okText falls back to a default label and a non-destructive heading. A null or empty
 * cancelText omits the cancel button, so confirm fills the row. Confirm dismisses the dialog
 * before running ok, and ok may be null.
 */
static Dialog show(Activity a, String title, String message, String okText, Runnable ok,
				   String cancelText) {
	Dialog dialog = new Dialog(a); dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
	LinearLayout root = card(a);
	heading(a, root, title, NativeDesign.destructive(okText == null ? "" : okText));
	TextView body = text(a, message, 14, false); body.setTextColor(0xff505a63);
	body.setTextIsSelectable(true); body.setPadding(0, dp(a, 18), 0, dp(a, 22));
	ScrollView scroll = new ScrollView(a); scroll.setVerticalScrollBarEnabled(false);
	// The body is measured at the width the card will give it: the window width minus 24dp of card
	// padding on each side, which is screen width minus 88dp capped at 332dp, with a floor of 1px.
	// The scroll view then gets a fixed height equal to the text's height, up to 38% of the screen
	// height, beyond which the text scrolls.
	scroll.addView(body); body.measure(View.MeasureSpec.makeMeasureSpec(Math.max(1, Math.min(
			a.getResources().getDisplayMetrics().widthPixels - dp(a, 88), dp(a, 332))),
			View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
	root.addView(scroll, new LinearLayout.LayoutParams(-1, Math.min(body.getMeasuredHeight(),
			(int) (a.getResources().getDisplayMetrics().heightPixels * .38f))));
	LinearLayout actions = new LinearLayout(a);
	if (cancelText != null && !cancelText.isEmpty()) {
		TextView cancel = NativeDesign.button(a, cancelText, false, dialog::dismiss);
		LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(0, dp(a, 48), 1);
		p.rightMargin = dp(a, 10); actions.addView(cancel, p);
	}
	TextView confirm = NativeDesign.button(a, okText == null ? "知道了" : okText, true, () -> {
		dialog.dismiss(); if (ok != null) ok.run();
	});
	confirm.setMaxLines(2);
	actions.addView(confirm, new LinearLayout.LayoutParams(0, dp(a, 48), 1));
	root.addView(actions); dialog.setCanceledOnTouchOutside(true); open(a, dialog, root);
	return dialog;
}

/**
 * The caller supplies bar and updates its progress. Back presses and outside taps cannot close
 * this dialog, so it stays until the returned Dialog is dismissed.
 */
static Dialog progress(Activity a, ProgressBar bar) {
	Dialog dialog = new Dialog(a); dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
	LinearLayout root = card(a); heading(a, root, "正在下载更新", false);
	TextView body = text(a, "下载完成并校验后，将打开系统安装界面", 13, false);
	body.setTextColor(0xff505a63); body.setPadding(0, dp(a, 18), 0, dp(a, 24));
	root.addView(body); bar.setProgressTintList(ColorStateList.valueOf(0xff494fdf));
	root.addView(bar, new LinearLayout.LayoutParams(-1, dp(a, 6))); dialog.setCancelable(false);
	dialog.setCanceledOnTouchOutside(false); open(a, dialog, root); return dialog;
}
}
