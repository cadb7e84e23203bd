/*
 * Builds modal sheets on NativeSheet: progress() places a caller's progress bar under a fixed
 * message in a sheet that cannot be cancelled, and show() builds a text notice with one or two
 * buttons. Both show the sheet and return it so the caller can dismiss it later.
 */
package cn.tortator.qidianoffice;

import android.app.Activity;
import android.app.Dialog;
import android.content.res.ColorStateList;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

final class NativeNotice {
    static Dialog progress(Activity activity, ProgressBar bar) {
        LinearLayout content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        TextView message = new TextView(activity);
        NativeDesign.type(message, 15, 0xff505a63, false);
        message.setText("下载完成并校验后，将打开系统安装界面");
        message.setLineSpacing(NativeDesign.dp(activity, 5), 1);
        message.setPadding(0, NativeDesign.dp(activity, 16), 0, NativeDesign.dp(activity, 28));
        content.addView(message);
        bar.setProgressTintList(ColorStateList.valueOf(NativeMotion.BLUE));
        content.addView(bar, new LinearLayout.LayoutParams(-1, NativeDesign.dp(activity, 6)));
        NativeSheet dialog = new NativeSheet(activity, "正在下载更新", content);
        dialog.setCancelable(false);
        dialog.show();
        return dialog;
    }

    static Dialog show(Activity activity, String title, String text, String primary, Runnable confirm,
                       String secondary) {
        // When the title contains 删除 or 退出 and both a confirm action and a secondary label are
        // given, NativeUpdateNotice builds the sheet instead.
        if (confirm != null && secondary != null && (title.contains("删除") || title.contains("退出")))
            return NativeUpdateNotice.show(activity, title, text, primary, confirm, secondary);
        LinearLayout content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        TextView body = new TextView(activity);
        NativeDesign.type(body, 15, 0xff191c1f, false);
        body.setText(text);
        body.setTextIsSelectable(true);
        NativeDesign.reading(body);
        content.addView(body, new LinearLayout.LayoutParams(-1, -2));

        NativeSheet dialog = new NativeSheet(activity, title, content);
        // Two buttons need a confirm action and a non-empty secondary label; an empty label leaves
        // only the primary button.
        boolean two = confirm != null && secondary != null && !secondary.isEmpty();
        LinearLayout row = new LinearLayout(activity);
        row.setGravity(Gravity.CENTER_VERTICAL);
        if (two) {
            TextView cancel = NativeDesign.button(activity, secondary, false, dialog::dismiss);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, -2, 1);
            lp.rightMargin = NativeDesign.dp(activity, 12);
            row.addView(cancel, lp);
        }
        row.addView(NativeDesign.button(activity, primary == null ? "知道了" : primary, true, () -> {
            // Closes the sheet first, so the action runs after this sheet is dismissed.
            dialog.dismiss();
            if (confirm != null) confirm.run();
        }), new LinearLayout.LayoutParams(0, -2, two ? 1.3f : 1));
        dialog.setFooter(row);
        dialog.show();
        return dialog;
    }
}
