/*
 * Lays out a review card for one script version. A version badge sits in the header. The approve
 * button runs the caller's action directly. The return button first checks the trimmed feedback
 * text and hands it to the Revision callback only when it is 3 to 1000 characters long. The
 * feedback box and both buttons are package-visible fields, so the caller can reach them after
 * construction.
 */
package cn.tortator.qidianoffice;

import android.app.Activity;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

final class ScriptReviewPanel extends LinearLayout {
    /**
     * Receives the trimmed feedback text, and only after it passes the length check.
     */
    interface Revision {
        void submit(String feedback);
    }

    final EditText feedback;
    final TextView approve;
    final TextView revise;

    /**
     * version is used only for the badge text.
     */
    ScriptReviewPanel(Activity activity, int version, Runnable approveAction, Revision revise) {
        super(activity);
        setOrientation(VERTICAL);
        setPadding(dp(20), dp(22), dp(20), dp(22));
        setBackground(NativeDesign.surface(activity, 0xffFFFFFF, 0xffFFFFFF, 12, 0xffDFE2EE));
        setContentDescription("剧本审核操作区");

        LinearLayout headingRow = new LinearLayout(activity);
        // 16 is Gravity.CENTER_VERTICAL.
        headingRow.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout headingText = CreativeUI.column(activity);
        headingText.addView(CreativeUI.text(activity, "内容审核", 18, 0xff191C1F, true));
        CreativeUI.gap(headingText, 6);
        headingText.addView(CreativeUI.text(activity, "核对情节、人物关系和对白", 12, 0xff68717F, false));
        headingRow.addView(headingText, new LayoutParams(0, -2, 1));
        headingRow.addView(CreativeUI.badge(activity, "第 " + version + " 版"));
        addView(headingRow);

        space(20);
        approve = NativeDesign.button(activity, "审核通过", true, approveAction);
        approve.setContentDescription("审核通过");
        addView(approve, new LayoutParams(-1, dp(50)));

        space(22);
        CreativeUI.rule(this);
        space(19);
        addView(CreativeUI.text(activity, "需要调整？", 15, 0xff191C1F, true));
        space(6);
        addView(CreativeUI.text(activity, "写下具体修改意见，编剧会继续完善这版内容。", 12, 0xff68717F, false));
        space(13);

        feedback = new EditText(activity);
        feedback.setHint("例如：冲突再直接一点，结尾保留讽刺感…");
        feedback.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        feedback.setGravity(Gravity.TOP);
        feedback.setMinLines(3);
        feedback.setMaxLines(7);
        feedback.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        NativeDesign.input(feedback);
        feedback.setTextSize(15);
        NativeDesign.scrollableEditor(feedback);
        feedback.setContentDescription("剧本修改意见");
        addView(feedback, new LayoutParams(-1, -2));

        space(16);
        // Inside the lambda, revise is the constructor's Revision parameter, which shadows the
        // field. this.revise is the button being created.
        this.revise = NativeDesign.button(activity, "退回修改", false, () -> {
            String text = feedback.getText().toString().trim();
            // length counts UTF-16 chars, so three Chinese characters pass. Whitespace-only input
            // trims to empty and is rejected.
            if (text.length() < 3 || text.length() > 1000) {
                feedback.setError("请填写3至1000字修改意见");
                feedback.requestFocus();
                return;
            }
            revise.submit(text);
        });
        this.revise.setTextColor(0xff494FDF);
        this.revise.setBackground(NativeDesign.surface(activity, 0xffF5F5FD, 0xffF5F5FD, 10, 0xffDFE1F3));
        addView(this.revise, new LayoutParams(-1, dp(48)));
        NativeMotion.bind(this);
    }

    /**
     * Converts a dp value using this view's context.
     */
    int dp(int value) {
        return NativeDesign.dp(getContext(), value);
    }

    /**
     * Adds an empty 1px-wide view as a vertical gap of the given dp height.
     */
    void space(int height) {
        addView(new View(getContext()), new LayoutParams(1, dp(height)));
    }
}
