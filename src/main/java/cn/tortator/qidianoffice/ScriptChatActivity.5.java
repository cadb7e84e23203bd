/*
 * Builds the per-clip cards of a segmented video script flow and the dialogs that act on one clip.
 * clipCard reads a clip's JSON status and picks one of three bodies: an inline player, a progress
 * shimmer or a static note. It then adds a row of actions that depends on the status and on
 * pendingClip. Those actions open playClip, editClipPrompt or rejectClip, or call flowSegment and
 * flowVideoReview directly. The edit and reject dialogs send the trimmed prompt through the
 * callback form of flowSegment and close only when it reports success.
 */
package cn.tortator.qidianoffice;

import android.app.AlertDialog;
import android.graphics.Color;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import java.util.HashMap;
import java.util.function.Supplier;
import org.json.JSONObject;

public final class ScriptChatActivity extends NativeActivity {
    /**
     * Passed to CreationDownloads.one by each card's download button.
     */
    NativeApi api;
    /**
     * Inline players created by clipCard, keyed "clip-" plus the zero-based position; a later card
     * for the same position replaces the entry.
     */
    final HashMap<String, ClipPlayer> clipPlayers = new HashMap<>();
    /**
     * Flow-level JSON used only by playClip to size the dialog player; when null, an empty
     * JSONObject goes to clipHeight instead.
     */
    JSONObject flowInfo;
    /**
     * Zero-based position of the one draft or failed clip whose main button is live; every other
     * draft or failed clip gets a waiting button naming pendingClip + 1. The default -1 matches no
     * position.
     */
    int pendingClip = -1;
    /**
     * Read by playClip's delayed autoplay, which skips toggle once this is set.
     */
    boolean closed;

    /**
     * Builds a compact single-line button. When strong, it has white text on a filled surface with
     * zero stroke; otherwise it has ink text on white with a light border. Callers that need their
     * own listener pass an empty Runnable and call setOnClickListener afterwards, which replaces
     * this one.
     */
    TextView tiny(String label, boolean strong, int ink, Runnable action) {
        TextView view = text(label, 13, true);
        view.setGravity(Gravity.CENTER);
        view.setSingleLine(true);
        view.setMinHeight(dp(42));
        view.setTextColor(strong ? Color.WHITE : ink);
        view.setPadding(dp(4), dp(10), dp(4), dp(10));
        view.setBackground(NativeDesign.surface(this, strong ? 0xFF494FDF : Color.WHITE, strong ? 0xFF494FDF : Color.WHITE, 12, strong ? 0 : 0xFFDDE1EC));
        view.setOnClickListener(ignored -> action.run());
        NativeMotion.bind(view);
        return view;
    }

    /**
     * Renders one clip card. pos is the zero-based list position, and the shown number comes from
     * the item's index, falling back to pos + 1, so pos 0 without an index shows 1. A status that
     * matches none of the flags reaches the final action branch.
     */
    LinearLayout clipCard(JSONObject job, JSONObject item, int pos) {
        String status = item.optString("status", "draft");
        boolean approved = status.equals("approved");
        boolean pendingReview = status.equals("awaiting_review");
        boolean draft = status.equals("draft");
        boolean failed = status.equals("failed");
        // doing covers every in-progress state; these cards get a shimmer and no action row at
        // all.
        boolean doing = status.equals("generating") || status.equals("queued") || status.equals("awaiting_prompt_review");
        int index = item.optInt("index", pos + 1);
        LinearLayout card = col();
        card.setPadding(dp(12), dp(11), dp(12), dp(12));
        card.setBackground(NativeDesign.surface(this, Color.WHITE, approved ? 0xFFFBFDFA : Color.WHITE, 14, approved ? 0xFFDCEAD6 : 0xFFE8EBF4));

        LinearLayout head = row();
        // Pads one-digit numbers with a leading zero: index 7 becomes 07, while index 12 stays 12.
        TextView dot = text((index < 10 ? "0" : "") + index, 10, true);
        dot.setTextColor(approved ? 0xFF0E9A6E : 0xFF494FDF);
        dot.setGravity(Gravity.CENTER);
        dot.setBackground(NativeDesign.surface(this, approved ? 0xFFEAF7F1 : 0xFFEEEFFF, approved ? 0xFFEAF7F1 : 0xFFE8EAFF, 8, 0));
        head.addView(dot, new LinearLayout.LayoutParams(dp(26), dp(23)));
        TextView label = text("\u7b2c " + index + " \u6bb5", 14, true);
        LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        labelParams.leftMargin = dp(9);
        head.addView(label, labelParams);
        TextView seconds = text(item.optInt("duration", 15) + " \u79d2", 11, false);
        seconds.setTextColor(0xFF8F95A5);
        head.addView(seconds);
        LinearLayout.LayoutParams statusParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        statusParams.leftMargin = dp(8);
        head.addView(chipSmall(clipLabel(status), clipInk(status), clipBg(status)), statusParams);
        card.addView(head);

        // Media wins over status: any clip with a mediaUrl gets an inline player and a download
        // button, even one still marked draft.
        String media = item.optString("mediaUrl", "");
        if (!media.isEmpty()) {
            // Registered in clipPlayers so the activity can reach inline players after the card is
            // built.
            ClipPlayer player = new ClipPlayer(media, item.optString("posterUrl", ""), clipHeight(job));
            clipPlayers.put("clip-" + pos, player);
            LinearLayout.LayoutParams mediaParams = new LinearLayout.LayoutParams(-1, player.height);
            mediaParams.topMargin = dp(10);
            card.addView(player.frame, mediaParams);
            gap(card, 9);
            card.addView(tiny("\u4e0b\u8f7d\u7b2c " + index + " \u6bb5", false, 0xFF494FDF, () -> CreationDownloads.one(this, api, job.optString("id"), item, true)));
        } else if (!draft) {
            gap(card, 10);
            if (doing) {
                LoadingShimmer shimmer = new LoadingShimmer(this);
                shimmer.setProgress(item.optInt("progress", 0));
                long started = item.optLong("startedAt", 0);
                // A missing or zero startedAt falls back to now, so elapsed time counts from when
                // the card is drawn.
                shimmer.setStartedAt(started > 0 ? started : System.currentTimeMillis());
                shimmer.setQueued(status.equals("queued"));
                card.addView(shimmer, new LinearLayout.LayoutParams(-1, dp(96)));
            } else {
                LinearLayout waiting = row();
                waiting.setPadding(dp(11), dp(10), dp(11), dp(10));
                waiting.setBackground(NativeDesign.surface(this, 0xFFF4F6FB, 0xFFF6F8FC, 10, 0xFFE4E8F2));
                // The message and its colour depend only on failed; every other non-doing status
                // without media shares the second message.
                TextView empty = text(failed ? "\u8fd9\u6bb5\u6ca1\u6709\u751f\u6210\u6210\u529f" : "\u8fd9\u6bb5\u8fd8\u6ca1\u63d0\u4ea4", 11, false);
                empty.setTextColor(failed ? 0xFFB3183C : 0xFF5B6173);
                waiting.addView(empty, new LinearLayout.LayoutParams(0, -2, 1));
                card.addView(waiting);
            }
        }

        // Collapses every whitespace run, newlines included, into one space so the two-line
        // preview is not broken by blank lines; the stored prompt is left as it is for editing and
        // copying.
        String desc = item.optString("prompt", "").replaceAll("\\s+", " ").trim();
        if (!desc.isEmpty()) {
            gap(card, 10);
            TextView prompt = text(desc, 11, false);
            prompt.setTextColor(0xFF5F6577);
            prompt.setLineSpacing(dp(2), 1);
            prompt.setMaxLines(2);
            prompt.setEllipsize(TextUtils.TruncateAt.END);
            // Tapping the preview opens the same editor as the edit button.
            prompt.setOnClickListener(ignored -> editClipPrompt(item, pos));
            card.addView(prompt);
        }

        // In-progress clips get no actions, so nothing can be edited or resubmitted while a clip
        // is generating.
        if (!doing) {
            gap(card, 11);
            // A Supplier instead of one shared view because each branch needs its own fresh
            // TextView, and a view can have only one parent.
            Supplier<TextView> down = () -> tiny("\u7f16\u8f91\u5206\u955c", false, 0xFF494FDF, () -> editClipPrompt(item, pos));
            if (pendingReview) {
                LinearLayout actions = row();
                actions.addView(down.get(), new LinearLayout.LayoutParams(0, -2, 1));
                LinearLayout.LayoutParams mid = new LinearLayout.LayoutParams(0, -2, 1);
                mid.leftMargin = dp(8);
                actions.addView(tiny("\u4e0d\u901a\u8fc7\uff0c\u91cd\u505a", false, 0xFFB3183C, () -> rejectClip(item, pos)), mid);
                card.addView(actions);
                gap(card, 8);
                // Approval calls flowVideoReview directly with empty trailing arguments and no
                // confirmation step.
                card.addView(tiny("\u786e\u8ba4\u901a\u8fc7", true, Color.WHITE, () -> flowVideoReview("video", "approve", pos, "", "", "")));
            } else if (draft) {
                LinearLayout actions = row();
                actions.addView(down.get(), new LinearLayout.LayoutParams(0, -2, 1));
                LinearLayout.LayoutParams mid = new LinearLayout.LayoutParams(0, -2, 1);
                mid.leftMargin = dp(8);
                // Only the gated clip may submit. For example, with pendingClip 2 the card at pos
                // 2 gets the submit button, and every other draft gets a waiting button that
                // refers to 3.
                if (pos == pendingClip) {
                    // Submits the stored prompt unchanged; a changed prompt goes through
                    // editClipPrompt instead.
                    actions.addView(tiny("\u63d0\u4ea4\u751f\u6210", true, Color.WHITE, () -> flowSegment(pos, "submit", item.optString("prompt", ""), "")), mid);
                } else {
                    actions.addView(tiny("\u7b49\u7b2c " + (pendingClip + 1) + " \u6bb5", false, 0xFF9AA0B0, () -> NativeDesign.notice(this, "\u8bf7\u5148\u5b8c\u6210\u7b2c " + (pendingClip + 1) + " \u6bb5\uff0c\u518d\u63d0\u4ea4\u8fd9\u4e00\u6bb5")), mid);
                }
                card.addView(actions);
            } else if (failed) {
                LinearLayout actions = row();
                actions.addView(down.get(), new LinearLayout.LayoutParams(0, -2, 1));
                LinearLayout.LayoutParams mid = new LinearLayout.LayoutParams(0, -2, 1);
                mid.leftMargin = dp(8);
                if (pos == pendingClip) {
                    // Retrying a failed clip opens the editor, whose failed mode sends redo.
                    actions.addView(tiny("\u91cd\u65b0\u751f\u6210", true, Color.WHITE, () -> editClipPrompt(item, pos)), mid);
                } else {
                    actions.addView(tiny("\u7b49\u7b2c " + (pendingClip + 1) + " \u6bb5", false, 0xFF9AA0B0, () -> NativeDesign.notice(this, "\u8bf7\u5148\u5b8c\u6210\u7b2c " + (pendingClip + 1) + " \u6bb5\uff0c\u518d\u5904\u7406\u8fd9\u4e00\u6bb5")), mid);
                }
                card.addView(actions);
            } else {
                LinearLayout actions = row();
                actions.addView(down.get(), new LinearLayout.LayoutParams(0, -2, 1));
                LinearLayout.LayoutParams mid = new LinearLayout.LayoutParams(0, -2, 1);
                mid.leftMargin = dp(8);
                if (!media.isEmpty()) {
                    actions.addView(tiny("\u67e5\u770b\u89c6\u9891", false, 0xFF494FDF, () -> playClip(item, pos)), mid);
                    LinearLayout.LayoutParams tail = new LinearLayout.LayoutParams(0, -2, 1);
                    tail.leftMargin = dp(8);
                    actions.addView(tiny("\u590d\u5236", false, 0xFF5B6173, () -> copyText("\u7b2c" + index + "\u6bb5\u63cf\u7ed8\u8bcd", item.optString("prompt", ""))), tail);
                } else {
                    actions.addView(tiny("\u590d\u5236\u63cf\u7ed8\u8bcd", false, 0xFF5B6173, () -> copyText("\u7b2c" + index + "\u6bb5\u63cf\u7ed8\u8bcd", item.optString("prompt", ""))), mid);
                }
                card.addView(actions);
            }
        }
        return card;
    }

    /**
     * Multi-line editor shared by both dialogs. The LengthFilter caps input at 1800 characters,
     * and a null initial becomes empty text.
     */
    EditText promptEditor(String initial) {
        EditText editText = new EditText(this);
        editText.setText(initial == null ? "" : initial);
        editText.setGravity(Gravity.TOP | Gravity.START);
        editText.setMinLines(8);
        editText.setMaxLines(14);
        editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(1800)});
        NativeDesign.input(editText);
        NativeDesign.scrollableEditor(editText);
        return editText;
    }

    /**
     * Opens a dialog holding a new ClipPlayer for one clip, separate from the inline one in
     * clipPlayers. Without a mediaUrl it only shows a notice.
     */
    void playClip(JSONObject item, int pos) {
        String media = item.optString("mediaUrl", "");
        if (media.isEmpty()) {
            NativeDesign.notice(this, "这段视频还没有生成好，稍后再看");
            return;
        }
        int index = item.optInt("index", pos + 1);
        LinearLayout column = col();
        column.setPadding(dp(12), dp(10), dp(12), dp(12));
        LinearLayout head = row();
        head.setPadding(dp(4), dp(2), dp(2), dp(8));
        head.addView(text("第 " + index + " 段 · " + item.optInt("duration", 15) + " 秒", 14, true), new LinearLayout.LayoutParams(0, -2, 1));
        TextView close = text("关闭", 12, true);
        close.setTextColor(0xFF505A63);
        close.setPadding(dp(14), dp(6), dp(8), dp(6));
        head.addView(close);
        column.addView(head);
        // Height comes from flowInfo rather than a job object, which is the argument clipHeight
        // gets in clipCard.
        ClipPlayer player = new ClipPlayer(media, item.optString("posterUrl", ""), clipHeight(flowInfo == null ? new JSONObject() : flowInfo));
        column.addView(player.frame, new LinearLayout.LayoutParams(-1, player.height));
        gap(column, 10);
        TextView hint = text("点画面播放或暂停；需要原片可以到「成品存档」下载。", 10, false);
        hint.setTextColor(0xFF505A63);
        column.addView(hint);
        AlertDialog dialog = new AlertDialog.Builder(this).setView(column).create();
        close.setOnClickListener(ignored -> dialog.dismiss());
        // Releases the player however the dialog closes: the close text, the back key or a tap
        // outside.
        dialog.setOnDismissListener(ignored -> player.release());
        dialog.show();
        // Guarded because getWindow may return null. After show, the dialog is widened to 94% of
        // the screen width, so a 1080 px screen gives (int) 1015.2 = 1015 px.
        if (dialog.getWindow() != null) {
            WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
            params.width = (int) (getResources().getDisplayMetrics().widthPixels * 0.94f);
            dialog.getWindow().setAttributes(params);
        }
        // Autoplay waits 280 ms after the dialog is shown and is skipped if closed was set in the
        // meantime.
        player.frame.postDelayed(() -> { if (!closed) player.toggle(); }, 280);
    }

    /**
     * Edit dialog whose mode follows the clip status. nextSubmit covers drafts and queued clips
     * without a jobId, while reviewRedo and failedRedo cover the two redo states. Every other
     * status gets a save-only dialog.
     */
    void editClipPrompt(JSONObject item, int pos) {
        int index = item.optInt("index", pos + 1);
        String status = item.optString("status", "draft");
        // A queued clip with an empty jobId is treated like a draft, so it can still be submitted.
        boolean nextSubmit = status.equals("draft") || (status.equals("queued") && item.optString("jobId").isEmpty());
        boolean reviewRedo = status.equals("awaiting_review");
        boolean failedRedo = status.equals("failed");
        LinearLayout column = col();
        column.setPadding(dp(18), dp(16), dp(18), dp(8));
        column.addView(text("编辑第 " + index + " 段分镜", 15, true));
        gap(column, 6);
        TextView tip = text(nextSubmit ? "改完点「保存并提交」，系统会按新描绘词生成这一段，其他片段不动。" : reviewRedo ? "改完点「保存并重做」，这一段的旧视频作废，按新描绘词重新生成。" : failedRedo ? "改完点「保存并重新生成」，会重新排队制作这一段。" : "这段已经通过。保存只更新这里的描绘词，不会影响已经生成好的视频。", 11, false);
        tip.setTextColor(0xFF505A63);
        tip.setLineSpacing(dp(2), 1);
        column.addView(tip);
        gap(column, 10);
        EditText editText = promptEditor(item.optString("prompt", ""));
        ScrollView scrollView = new ScrollView(this);
        scrollView.addView(editText);
        column.addView(scrollView, new LinearLayout.LayoutParams(-1, dp(300)));
        gap(column, 12);
        // One-element array so lambdas built before the dialog exists can dismiss it. holder[0] is
        // filled right after create, and the null checks cover any earlier click.
        AlertDialog[] holder = new AlertDialog[1];
        LinearLayout actions = row();
        actions.addView(tiny("取消", false, 0xFF5B6173, () -> { if (holder[0] != null) holder[0].dismiss(); }), new LinearLayout.LayoutParams(0, -2, 1));
        LinearLayout.LayoutParams midParams = new LinearLayout.LayoutParams(0, -2, 1);
        midParams.leftMargin = dp(8);
        // Save is the strong button only in save-only mode; otherwise it sits beside the strong
        // action. The empty Runnable is replaced by the listener below.
        TextView leftBox = tiny("保存", !nextSubmit && !reviewRedo && !failedRedo, 0xFF5B6173, () -> {});
        leftBox.setOnClickListener(ignored -> {
            String clean = editText.getText().toString().trim();
            // A trimmed prompt under 30 characters is refused before any request: 29 characters
            // after trimming shows a notice and the dialog stays open.
            if (clean.length() < 30) { NativeDesign.notice(this, "描绘词太短，请补全后再保存"); return; }
            // Disabled while the request runs, to block double submits; the callback re-enables it
            // and restores its label on failure.
            leftBox.setEnabled(false); leftBox.setText("正在保存…");
            flowSegment(pos, "save", clean, "", ok -> {
                // Success closes the dialog; failure keeps the edited text so the user can retry.
                if (ok) { if (holder[0] != null) holder[0].dismiss(); return; }
                leftBox.setEnabled(true); leftBox.setText("保存");
            });
        });
        actions.addView(leftBox, midParams);
        // Empty in save-only mode, which leaves the dialog with only cancel and save.
        String second = nextSubmit ? "保存并提交" : reviewRedo ? "保存并重做" : failedRedo ? "保存并重新生成" : "";
        if (!second.isEmpty()) {
            LinearLayout.LayoutParams last = new LinearLayout.LayoutParams(0, -2, 1);
            last.leftMargin = dp(8);
            // Both redo modes send redo; only nextSubmit sends submit.
            String action = nextSubmit ? "submit" : "redo";
            TextView rightBox = tiny(second, true, Color.WHITE, () -> {});
            rightBox.setOnClickListener(ignored -> {
                String clean = editText.getText().toString().trim();
                if (clean.length() < 30) { NativeDesign.notice(this, "描绘词太短，请补全后再提交"); return; }
                rightBox.setEnabled(false); rightBox.setText("正在提交…");
                // The note is always empty here; only rejectClip sends a reason.
                flowSegment(pos, action, clean, "", ok -> {
                    if (ok) { if (holder[0] != null) holder[0].dismiss(); return; }
                    rightBox.setEnabled(true); rightBox.setText(second);
                });
            });
            actions.addView(rightBox, last);
        }
        column.addView(actions);
        AlertDialog dialog = new AlertDialog.Builder(this).setView(column).create();
        holder[0] = dialog;
        dialog.show();
        // Clearing focus and requesting STATE_HIDDEN keeps the keyboard from opening with the
        // dialog, and ADJUST_RESIZE shrinks the window once the keyboard does appear.
        editText.clearFocus();
        if (dialog.getWindow() != null) dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE | WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
    }

    /**
     * Reject dialog for a clip awaiting review. It always sends redo with the edited prompt, plus
     * an optional one-line reason as the note.
     */
    void rejectClip(JSONObject item, int pos) {
        int index = item.optInt("index", pos + 1);
        LinearLayout column = col();
        column.setPadding(dp(18), dp(16), dp(18), dp(8));
        column.addView(text("第 " + index + " 段不通过", 15, true));
        gap(column, 6);
        TextView tip = text("可以直接改下面的描绘词，也可以只写一句不满意的原因，重新生成时会带上这条意见。", 11, false);
        tip.setTextColor(0xFF505A63);
        tip.setLineSpacing(dp(2), 1);
        column.addView(tip);
        gap(column, 10);
        EditText editText = promptEditor(item.optString("prompt", ""));
        ScrollView scrollView = new ScrollView(this);
        scrollView.addView(editText);
        column.addView(scrollView, new LinearLayout.LayoutParams(-1, dp(230)));
        gap(column, 10);
        // The reason may stay empty; it is trimmed and passed as flowSegment's note.
        EditText reason = new EditText(this);
        reason.setHint("不满意的原因（可不填），例如：人物表情太僵");
        reason.setSingleLine(true); reason.setMaxLines(1); reason.setMinHeight(dp(46));
        NativeDesign.input(reason);
        column.addView(reason);
        gap(column, 12);
        AlertDialog[] holder = new AlertDialog[1];
        LinearLayout actions = row();
        actions.addView(tiny("取消", false, 0xFF5B6173, () -> { if (holder[0] != null) holder[0].dismiss(); }), new LinearLayout.LayoutParams(0, -2, 1));
        LinearLayout.LayoutParams last = new LinearLayout.LayoutParams(0, -2, 1);
        last.leftMargin = dp(8);
        TextView regen = tiny("重新生成", true, Color.WHITE, () -> {});
        regen.setOnClickListener(ignored -> {
            String clean = editText.getText().toString().trim();
            // Same 30-character minimum as the editor, checked on the prompt only and not on the
            // reason.
            if (clean.length() < 30) { NativeDesign.notice(this, "描绘词太短，请补全后再重新生成"); return; }
            regen.setEnabled(false); regen.setText("正在提交…");
            flowSegment(pos, "redo", clean, reason.getText().toString().trim(), ok -> {
                if (ok) { if (holder[0] != null) holder[0].dismiss(); return; }
                regen.setEnabled(true); regen.setText("重新生成");
            });
        });
        actions.addView(regen, last);
        column.addView(actions);
        AlertDialog dialog = new AlertDialog.Builder(this).setView(column).create();
        holder[0] = dialog;
        dialog.show();
        editText.clearFocus();
        if (dialog.getWindow() != null) dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE | WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
    }

    /**
     * Overload used by the card buttons. It passes a null callback, so the caller gets no success
     * or failure signal.
     */
    void flowSegment(int pos, String action, String prompt, String note) {
        flowSegment(pos, action, prompt, note, null);
    }
}
