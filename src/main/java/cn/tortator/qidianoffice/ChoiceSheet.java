/*
 * Builds and shows a bottom-anchored single-choice dialog from parallel label and description
 * arrays, reporting the chosen index through Pick. show assembles a header with a close button, a
 * height-capped scrolling list of rows, a search field for long lists, an optional numeric
 * custom-entry row and a cancel line. The close button, cancel line, back press, a picked row and
 * an accepted custom value all run the same dismiss runnable from SheetDrag.collapseOf. A shared
 * closing flag turns row and confirm taps into no-ops once it is true.
 */
package cn.tortator.qidianoffice;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.Locale;

/** 底部单选弹层（专用 Dialog 窗口 + 拖拽收起）。 */
final class ChoiceSheet extends Dialog {
    /**
     * Receives the index into the labels array of the tapped row; it is called before the sheet
     * starts closing.
     */
    interface Pick { void onPick(int index); }
    /**
     * Gets the trimmed field text; returning null accepts it and closes the sheet, while any other
     * string is shown under the field as an error and the sheet stays open.
     */
    interface Custom { String onSubmit(String input); }

    /**
     * Set by show to the same dismiss runnable the buttons use, so a back press closes the sheet
     * the same way a tap does.
     */
    private Runnable closeAction;

    private ChoiceSheet(Activity activity) {
        super(activity, android.R.style.Theme_Material_Light_Dialog);
    }

    /**
     * Falls back to the default Dialog back handling only if closeAction was never set.
     */
    @Override public void onBackPressed() {
        if (closeAction != null) closeAction.run(); else super.onBackPressed();
    }

    /**
     * Variant without a custom-entry row: both customHint and custom are null, so the list gets
     * the larger height cap.
     */
    static void show(Activity a, String title, String subtitle, String[] labels, String[] descs, int selected, Pick pick) {
        show(a, title, subtitle, labels, descs, selected, null, null, pick);
    }

    static void show(Activity a, String title, String subtitle, String[] labels, String[] descs, int selected, String customHint, Custom custom, Pick pick) {
        ChoiceSheet d = new ChoiceSheet(a);
        d.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout root = new LinearLayout(a);
        root.setOrientation(LinearLayout.VERTICAL);
        GradientDrawable rd = new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[] {0xFFFFFFFF, 0xFFFAFBFF});
        float cr = dp(a, 22);
        // Radii come in pairs for top-left, top-right, bottom-right and bottom-left, so only the
        // top two corners are rounded.
        rd.setCornerRadii(new float[] {cr, cr, cr, cr, 0, 0, 0, 0});
        root.setBackground(rd);
        // A one-element array so the lambdas below can read a mutable flag; this class only reads
        // it, and it is handed to SheetDrag.collapseOf with the dialog and root.
        final boolean[] closing = new boolean[1];
        final Runnable dismiss = SheetDrag.collapseOf(d, root, closing);
        d.closeAction = dismiss;
        View handle = SheetDrag.handle(a);
        root.addView(handle, new LinearLayout.LayoutParams(-1, dp(a, 24)));

        LinearLayout head = new LinearLayout(a);
        head.setGravity(Gravity.CENTER_VERTICAL);
        head.setPadding(dp(a, 20), dp(a, 4), dp(a, 16), dp(a, 16));
        LinearLayout copy = new LinearLayout(a);
        copy.setOrientation(LinearLayout.VERTICAL);
        TextView t = label(a, title, 20, 0xFF191C1F, true);
        t.setMaxLines(2);
        copy.addView(t);
        if (subtitle != null && !subtitle.isEmpty()) {
            TextView s = label(a, subtitle, 12, 0xFF505A63, false);
            s.setLineSpacing(dp(a, 3), 1f);
            s.setPadding(0, dp(a, 6), dp(a, 8), 0);
            copy.addView(s);
        }
        head.addView(copy, new LinearLayout.LayoutParams(0, -2, 1));
        FrameLayout closeBtn = new FrameLayout(a);
        closeBtn.setContentDescription("关闭选择");
        closeBtn.setFocusable(true);
        closeBtn.setBackground(NativeDesign.surface(a, 0xFFF0F2F8, 0xFFF0F2F8, 12, 0));
        closeBtn.addView(new NativeIcon(a, "close", 0xFF505A63), new FrameLayout.LayoutParams(dp(a, 18), dp(a, 18), Gravity.CENTER));
        closeBtn.setOnClickListener(v -> dismiss.run());
        head.addView(closeBtn, new LinearLayout.LayoutParams(dp(a, 44), dp(a, 44)));
        root.addView(head);

        // 列表区：视口上限（约半屏，自定义时更小），超出即内部滚动。
        final int maxList = (int) ((a.getResources().getDisplayMetrics().heightPixels) * (custom == null ? 0.50f : 0.34f));
        ScrollView scroller = new ScrollView(a) {
            @Override protected void onMeasure(int wSpec, int hSpec) {
                // AT_MOST lets a short list wrap its content, while a longer one stops at maxList
                // and scrolls inside.
                super.onMeasure(wSpec, MeasureSpec.makeMeasureSpec(maxList, MeasureSpec.AT_MOST));
            }
        };
        scroller.setVerticalScrollBarEnabled(false);
        scroller.setClipToPadding(false);
        scroller.setFillViewport(false);
        LinearLayout listView = new LinearLayout(a);
        listView.setOrientation(LinearLayout.VERTICAL);
        listView.setPadding(dp(a, 16), 0, dp(a, 16), dp(a, 10));
        View selectedRow = null;
        // Rows are kept by index so the search watcher can show or hide each one against labels[i]
        // and descs[i].
        LinearLayout[] rows = new LinearLayout[labels.length];
        for (int i = 0; i < labels.length; i++) {
            boolean cur = i == selected;
            LinearLayout row = new LinearLayout(a);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setMinimumHeight(dp(a, 60));
            row.setPadding(dp(a, 16), dp(a, 14), dp(a, 14), dp(a, 14));
            row.setBackground(NativeDesign.surface(a, cur ? 0xFFEFF0FF : 0xFFF8F9FC, cur ? 0xFFF5F4FF : 0xFFF8F9FC, 14, cur ? 0xFFCDD1FB : 0xFFEDF0F5));
            LinearLayout rowCopy = new LinearLayout(a);
            rowCopy.setOrientation(LinearLayout.VERTICAL);
            TextView name = label(a, labels[i], 15, cur ? 0xFF494FDF : 0xFF191C1F, true);
            name.setMaxLines(3);
            name.setEllipsize(TextUtils.TruncateAt.END);
            name.setLineSpacing(dp(a, 3), 1f);
            rowCopy.addView(name);
            // descs may be null or shorter than labels; missing entries count as empty, so no
            // description line is added.
            String desc = descs != null && i < descs.length ? descs[i] : "";
            if (desc != null && !desc.isEmpty()) {
                TextView ds = label(a, desc, 12, 0xFF505A63, false);
                ds.setLineSpacing(dp(a, 3), 1f);
                ds.setPadding(0, dp(a, 5), 0, 0);
                rowCopy.addView(ds);
            }
            row.addView(rowCopy, new LinearLayout.LayoutParams(0, -2, 1));
            FrameLayout dot = new FrameLayout(a);
            GradientDrawable dd = new GradientDrawable();
            dd.setShape(GradientDrawable.OVAL);
            dd.setColor(cur ? 0xFF494FDF : Color.TRANSPARENT);
            if (!cur) dd.setStroke(dp(a, 1), 0xFFCDD2DF);
            dot.setBackground(dd);
            if (cur) dot.addView(new NativeIcon(a, "check", 0xFFFFFFFF), new FrameLayout.LayoutParams(dp(a, 14), dp(a, 14), Gravity.CENTER));
            LinearLayout.LayoutParams dlp = new LinearLayout.LayoutParams(dp(a, 22), dp(a, 22));
            dlp.leftMargin = dp(a, 14);
            row.addView(dot, dlp);
            row.setSelected(cur);
            row.setFocusable(true);
            row.setContentDescription(labels[i] + (cur ? "，已选" : ""));
            final int idx = i;
            // The pick callback runs before dismiss, and taps arriving while closing[0] is true
            // are ignored so a row cannot fire twice.
            row.setOnClickListener(v -> {
                if (closing[0]) return;
                if (pick != null) pick.onPick(idx);
                dismiss.run();
            });
            LinearLayout.LayoutParams rlp = new LinearLayout.LayoutParams(-1, -2);
            rlp.bottomMargin = dp(a, 8);
            listView.addView(row, rlp);
            rows[i] = row;
            if (cur) selectedRow = row;
        }
        // The text is fixed here: with no labels the "no options" text shows at once; otherwise
        // the view starts hidden and only the search watcher reveals it, with the "no match" text.
        TextView empty = label(a, labels.length == 0 ? "暂无可选项" : "没有找到匹配选项", 13, 0xFF505A63, false);
        empty.setGravity(Gravity.CENTER);
        empty.setPadding(0, dp(a, 30), 0, dp(a, 30));
        empty.setVisibility(labels.length == 0 ? View.VISIBLE : View.GONE);
        listView.addView(empty);
        // Search appears only for eight or more options; it is added to root before the scroller,
        // so it sits above the list.
        if (labels.length >= 8) {
            EditText search = new EditText(a);
            NativeDesign.input(search);
            search.setSingleLine(true);
            search.setHint("搜索选项");
            search.setContentDescription("搜索选项");
            search.setTextSize(14);
            search.setMinHeight(dp(a, 48));
            LinearLayout.LayoutParams slp = new LinearLayout.LayoutParams(-1, dp(a, 48));
            slp.setMargins(dp(a, 16), 0, dp(a, 16), dp(a, 12));
            root.addView(search, slp);
            search.addTextChangedListener(new TextWatcher() {
                @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
                @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Trimmed and lowercased; an empty query is contained in every string, so
                    // clearing the field shows every row again.
                    String q = s.toString().trim().toLowerCase(Locale.ROOT);
                    int visible = 0;
                    for (int i = 0; i < rows.length; i++) {
                        String desc = descs != null && i < descs.length && descs[i] != null ? descs[i] : "";
                        // Label and description are joined with a space and matched as one
                        // lowercased string, so a query can hit either part.
                        boolean match = (labels[i] + " " + desc).toLowerCase(Locale.ROOT).contains(q);
                        rows[i].setVisibility(match ? View.VISIBLE : View.GONE);
                        if (match) visible++;
                    }
                    empty.setVisibility(visible == 0 ? View.VISIBLE : View.GONE);
                    // Filtering can remove rows above the current scroll position, so the list
                    // returns to the top.
                    scroller.scrollTo(0, 0);
                }
                @Override public void afterTextChanged(Editable s) { }
            });
        }
        scroller.addView(listView);
        LinearLayout.LayoutParams splp = new LinearLayout.LayoutParams(-1, -2);
        root.addView(scroller, splp);

        // The custom row needs both a callback and a hint; with only one of them no row is built,
        // though the list still uses the smaller height cap whenever custom is non-null.
        if (custom != null && customHint != null) {
            LinearLayout customRow = new LinearLayout(a);
            customRow.setOrientation(LinearLayout.VERTICAL);
            customRow.setPadding(dp(a, 16), dp(a, 8), dp(a, 16), dp(a, 12));
            LinearLayout input = new LinearLayout(a);
            input.setGravity(Gravity.CENTER_VERTICAL);
            EditText field = new EditText(a);
            NativeDesign.input(field);
            field.setTextSize(14);
            field.setHint(customHint);
            field.setSingleLine(true);
            // Restricts the soft keyboard to digits.
            field.setInputType(android.text.InputType.TYPE_CLASS_NUMBER);
            input.addView(field, new LinearLayout.LayoutParams(0, dp(a, 48), 1));
            // Created with an empty action; the listener set below replaces any click listener the
            // button was given.
            TextView ok = NativeDesign.button(a, "确定", true, () -> {});
            ok.setPadding(dp(a, 14), 0, dp(a, 14), 0);
            LinearLayout.LayoutParams klp = new LinearLayout.LayoutParams(-2, dp(a, 48));
            klp.leftMargin = dp(a, 10);
            input.addView(ok, klp);
            customRow.addView(input);
            TextView error = label(a, "", 12, 0xFFB04460, false);
            error.setPadding(dp(a, 4), dp(a, 7), 0, 0);
            error.setVisibility(View.GONE);
            customRow.addView(error);
            field.addTextChangedListener(new TextWatcher() {
                @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
                // Any edit hides the previous error, so a stale message never sits under new
                // input.
                @Override public void onTextChanged(CharSequence s, int start, int before, int count) { error.setVisibility(View.GONE); }
                @Override public void afterTextChanged(Editable s) { }
            });
            ok.setOnClickListener(v -> {
                if (closing[0]) return;
                // A null result closes the sheet; otherwise the message is shown and focus goes
                // back to the field for correction.
                String message = custom.onSubmit(field.getText().toString().trim());
                if (message == null) dismiss.run();
                else { error.setText(message); error.setVisibility(View.VISIBLE); field.requestFocus(); }
            });
            root.addView(customRow);
        }

        TextView cancel = label(a, "取消", 14, 0xFF505A63, true);
        cancel.setGravity(Gravity.CENTER);
        cancel.setOnClickListener(v -> dismiss.run());
        root.addView(cancel, new LinearLayout.LayoutParams(-1, dp(a, 52)));

        SheetDrag.attach(root, dismiss, handle, copy);
        d.setContentView(root);
        // A tap outside cancels through Dialog's own handling, not through the dismiss runnable.
        d.setCanceledOnTouchOutside(true);
        // Window settings are applied once the dialog shows: a transparent background so the
        // rounded root is visible, a dim of 0.3, bottom gravity and full width with wrapped
        // height.
        d.setOnShowListener(dd -> {
            Window w = d.getWindow();
            if (w == null) return;
            w.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            w.setDimAmount(0.3f);
            w.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            w.setGravity(Gravity.BOTTOM);
            w.setLayout(-1, -2);
            NativeActivity.resize(w);
            // Root takes focus so the first input field does not grab it when the sheet opens.
            root.setFocusableInTouchMode(true);
            root.requestFocus();
            NativeMotion.bind(root);
            // When motion is enabled the sheet starts 32 dp lower at 0.65 alpha and eases into
            // place over 240 ms.
            if (NativeMotion.enabled(a)) {
                root.setTranslationY(dp(a, 32));
                root.setAlpha(0.65f);
                root.animate().translationY(0).alpha(1f).setDuration(240).setInterpolator(NativeMotion.EASE).start();
            }
        });
        d.show();
        // 选中项滚入视口。
        if (selectedRow != null) {
            final View sel = selectedRow;
            scroller.post(() -> scroller.scrollTo(0, Math.max(0, sel.getTop())));
        }
    }

    /**
     * Creates a TextView styled by NativeDesign.type with size in sp, color and weight, then sets
     * its text.
     */
    private static TextView label(Context ctx, String text, int sp, int color, boolean bold) {
        TextView view = new TextView(ctx);
        NativeDesign.type(view, sp, color, bold);
        view.setText(text);
        return view;
    }

    /**
     * Converts dp to pixels through NativeDesign so every size here follows one scale.
     */
    private static int dp(Context ctx, float v) {
        return NativeDesign.dp(ctx, v);
    }
}
