/*
 * Static factory helpers that build styled views for the creative screens: text views, cards,
 * dividers, spacers, badges, icon buttons, a toolbar, action pills, an empty state, a hero header
 * and idea rows, plus a clipboard helper. Every size argument is in dp and is converted through
 * NativeDesign.dp. Backgrounds and typography come from NativeDesign. Interactive views run the
 * supplied Runnable on click, and most of them also pass through NativeMotion.bind.
 */
package cn.tortator.qidianoffice;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.RippleDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

final class CreativeUI {
    /**
     * Shared colours: PAPER is white and fills cards, SOFT fills icon button backgrounds, and
     * FAINT is used for secondary text and the chevron.
     */
    static final int PAPER = 0xffffffff;
    static final int SOFT = 0xfff6f6fa;
    static final int FAINT = 0xff68717f;

    static int dp(Context context, int value) {
        return NativeDesign.dp(context, value);
    }

    static LinearLayout column(Context context) {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        return layout;
    }

    static void gap(LinearLayout layout, int height) {
        // The spacer is 1px wide and height dp tall, so it adds only vertical space in a vertical
        // column.
        layout.addView(new View(layout.getContext()), new LinearLayout.LayoutParams(1, dp(layout.getContext(), height)));
    }

    /**
     * Typography comes from NativeDesign.type first. Every text view then gets 5dp of extra line
     * spacing and a 1.04 multiplier, which callers such as CreativeDocument may override
     * afterwards.
     */
    static TextView text(Context context, String value, int size, int color, boolean bold) {
        TextView view = new TextView(context);
        NativeDesign.type(view, size, color, bold);
        view.setText(value);
        view.setLineSpacing(dp(context, 5), 1.04f);
        return view;
    }

    /**
     * A vertical column with 20dp padding on all sides and a NativeDesign.surface background built
     * from PAPER. CreativeDocument uses it for shot and cast cards.
     */
    static LinearLayout paper(Context context) {
        LinearLayout layout = column(context);
        int pad = dp(context, 20);
        layout.setPadding(pad, pad, pad, pad);
        layout.setBackground(NativeDesign.surface(context, PAPER, PAPER, 12, 0xffe6e7ee));
        return layout;
    }

    static void rule(LinearLayout layout) {
        View divider = new View(layout.getContext());
        divider.setBackgroundColor(0xffececf2);
        // -1 is MATCH_PARENT, so the divider spans the column. Math.max keeps it at least 1px tall
        // even if the conversion rounds 1dp down to 0.
        layout.addView(divider, new LinearLayout.LayoutParams(-1, Math.max(1, dp(layout.getContext(), 1))));
    }

    static TextView badge(Context context, String value) {
        TextView view = text(context, value, 11, 0xff494fdf, true);
        view.setGravity(Gravity.CENTER);
        view.setPadding(dp(context, 9), dp(context, 5), dp(context, 9), dp(context, 5));
        view.setBackground(NativeDesign.surface(context, 0xffeef0ff, 0xffeef0ff, 6, 0));
        return view;
    }

    /**
     * A focusable frame whose ripple sits over a SOFT surface, with a 19dp NativeIcon centred
     * inside. The label becomes the accessibility description, and a click runs action.
     */
    static View icon(Context context, String name, String label, Runnable action) {
        FrameLayout button = new FrameLayout(context);
        button.setContentDescription(label);
        button.setFocusable(true);
        button.setBackground(new RippleDrawable(ColorStateList.valueOf(0x18494fdf), NativeDesign.surface(context, SOFT, SOFT, 9, 0), null));
        button.addView(new NativeIcon(context, name, 0xff191c1f), new FrameLayout.LayoutParams(dp(context, 19), dp(context, 19), Gravity.CENTER));
        button.setOnClickListener(view -> action.run());
        NativeMotion.bind(button);
        return button;
    }

    /**
     * A back button that finishes the activity, a centred title of up to two lines that takes the
     * remaining width, and a right-hand text action at least 44dp square.
     */
    static LinearLayout toolbar(Activity activity, String title, String actionText, Runnable action) {
        LinearLayout bar = new LinearLayout(activity);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        bar.setPadding(0, dp(activity, 5), 0, dp(activity, 10));
        bar.addView(NativeDesign.back(activity, activity::finish));
        TextView heading = text(activity, title, 19, 0xff191c1f, true);
        heading.setMaxLines(2);
        heading.setGravity(Gravity.CENTER);
        bar.addView(heading, new LinearLayout.LayoutParams(0, dp(activity, 44), 1));
        TextView right = text(activity, actionText, 12, 0xff505a63, true);
        right.setGravity(Gravity.CENTER);
        right.setMinWidth(dp(activity, 44));
        right.setMinHeight(dp(activity, 44));
        right.setPadding(dp(activity, 12), 0, dp(activity, 12), 0);
        right.setContentDescription(actionText);
        right.setOnClickListener(view -> action.run());
        // Only this exact action text gets accent colour, wider padding, a tinted background and a
        // fixed 44dp height. Any other text is added with default wrap-content params.
        if ("记录".equals(actionText)) {
            right.setText("记录");
            right.setTextColor(0xff494fdf);
            right.setPadding(dp(activity, 14), 0, dp(activity, 14), 0);
            right.setBackground(NativeDesign.surface(activity, 0xffeeeefe, 0xfff5f4ff, 10, 0xffdedff5));
            bar.addView(right, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, dp(activity, 44)));
        } else {
            bar.addView(right);
        }
        NativeMotion.bind(right);
        return bar;
    }

    static TextView action(Context context, String value, Runnable action) {
        TextView view = text(context, value, 12, 0xff494fdf, true);
        view.setGravity(Gravity.CENTER);
        view.setMinHeight(dp(context, 44));
        view.setPadding(dp(context, 12), 0, dp(context, 12), 0);
        view.setBackground(NativeDesign.surface(context, 0xfff0f1ff, 0xfff5f6ff, 12, 0xffe2e5f5));
        view.setContentDescription(value);
        view.setOnClickListener(item -> action.run());
        NativeMotion.bind(view);
        return view;
    }

    /**
     * A centred empty state with a 56dp FeatureIcon in a 72dp box and a bold message. The hint and
     * the gap above it are added only when hint is non-null and non-empty.
     */
    static View empty(Context context, String icon, String message, String hint) {
        LinearLayout layout = column(context);
        layout.setGravity(Gravity.CENTER);
        layout.setPadding(dp(context, 20), dp(context, 32), dp(context, 20), dp(context, 32));
        FrameLayout circle = new FrameLayout(context);
        circle.addView(new FeatureIcon(context, icon, 0xff494fdf), new FrameLayout.LayoutParams(dp(context, 56), dp(context, 56), Gravity.CENTER));
        layout.addView(circle, new LinearLayout.LayoutParams(dp(context, 72), dp(context, 72)));
        gap(layout, 14);
        TextView messageView = text(context, message, 15, 0xff191c1f, true);
        messageView.setGravity(Gravity.CENTER);
        layout.addView(messageView);
        if (hint != null && !hint.isEmpty()) {
            gap(layout, 7);
            TextView hintView = text(context, hint, 12, 0xff505a63, false);
            hintView.setGravity(Gravity.CENTER);
            layout.addView(hintView);
        }
        return layout;
    }

    /**
     * The header shows an accent bar with a tag chosen by storyboard, the title, the description,
     * and a row of three numbered steps. The step labels also depend on storyboard.
     */
    static View hero(Context context, String title, String description, boolean storyboard) {
        LinearLayout layout = column(context);
        layout.setPadding(dp(context, 2), dp(context, 8), dp(context, 2), dp(context, 18));
        LinearLayout eyebrow = new LinearLayout(context);
        eyebrow.setGravity(Gravity.CENTER_VERTICAL);
        View mark = new View(context);
        mark.setBackgroundColor(0xff494fdf);
        eyebrow.addView(mark, new LinearLayout.LayoutParams(dp(context, 3), dp(context, 12)));
        TextView tag = text(context, storyboard ? "镜头创作" : "故事创作", 11, 0xff494fdf, true);
        tag.setPadding(dp(context, 8), 0, 0, 0);
        eyebrow.addView(tag);
        layout.addView(eyebrow);
        gap(layout, 15);
        layout.addView(text(context, title, 29, 0xff191c1f, true));
        gap(layout, 10);
        TextView info = text(context, description, 14, 0xff505a63, false);
        info.setLineSpacing(dp(context, 6), 1.08f);
        layout.addView(info);
        gap(layout, 22);
        LinearLayout metrics = new LinearLayout(context);
        String[] labels = storyboard
                ? new String[]{"人物设定", "动作与情绪", "分段描绘词"}
                : new String[]{"理解题材", "构建冲突", "原创剧本"};
        for (int i = 0; i < labels.length; ++i) {
            LinearLayout cell = column(context);
            TextView number = text(context, "0" + (i + 1), 10, FAINT, true);
            number.setLetterSpacing(0.06f);
            cell.addView(number);
            gap(cell, 5);
            cell.addView(text(context, labels[i], 12, 0xff191c1f, true));
            // Width 0 with weight 1 gives each step cell an equal share of the row. -2 is
            // WRAP_CONTENT.
            metrics.addView(cell, new LinearLayout.LayoutParams(0, -2, 1));
        }
        layout.addView(metrics);
        return layout;
    }

    /**
     * A clickable card row: a tinted icon box, a title with an optional subtitle, and a trailing
     * chevron. The copy column takes the leftover width through weight 1.
     */
    static View idea(Context context, String title, String subtitle, String icon, Runnable action) {
        LinearLayout row = new LinearLayout(context);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(dp(context, 15), dp(context, 15), dp(context, 14), dp(context, 15));
        row.setBackground(NativeDesign.surface(context, PAPER, PAPER, 11, 0xffe5e7ef));
        FrameLayout iconBox = new FrameLayout(context);
        iconBox.setBackground(NativeDesign.surface(context, 0xfff0f1ff, 0xfff0f1ff, 8, 0));
        iconBox.addView(new FeatureIcon(context, icon, 0xff494fdf), new FrameLayout.LayoutParams(dp(context, 34), dp(context, 34), Gravity.CENTER));
        row.addView(iconBox, new LinearLayout.LayoutParams(dp(context, 36), dp(context, 36)));
        LinearLayout copy = column(context);
        copy.setPadding(dp(context, 13), 0, dp(context, 10), 0);
        copy.addView(text(context, title, 14, 0xff191c1f, true));
        if (subtitle != null && !subtitle.isEmpty()) {
            gap(copy, 4);
            copy.addView(text(context, subtitle, 12, FAINT, false));
        }
        row.addView(copy, new LinearLayout.LayoutParams(0, -2, 1));
        row.addView(new NativeIcon(context, "chevron", FAINT), new LinearLayout.LayoutParams(dp(context, 15), dp(context, 15)));
        row.setOnClickListener(view -> action.run());
        row.setContentDescription(title);
        NativeMotion.bind(row);
        return row;
    }

    /**
     * Puts value on the system clipboard as plain text under label. It then shows a notice that
     * reuses the same label.
     */
    static void copy(Activity activity, String label, String value) {
        ((ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE))
                .setPrimaryClip(ClipData.newPlainText(label, value));
        NativeDesign.notice(activity, "已复制" + label);
    }
}
