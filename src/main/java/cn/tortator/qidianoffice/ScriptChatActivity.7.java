/*
 * Renders the character-image and video sections of a script job's creation flow from the flowInfo
 * JSON, and handles redrawing a single character image. buildImageBody and buildVideoBody each
 * fill a layout passed in by the caller, reading the "images", "videos" and "status" fields of
 * flowInfo; clipTrack draws one coloured segment per clip. An edit runs from editCharacter, which
 * opens the dialog and checks guards, to editCharacterSave, which posts on the single-thread io
 * executor. On the UI thread it then replaces flowInfo, clears last and calls bind(job) so the
 * panel is rebuilt. busy blocks a second edit while one is in flight, and once closed is set,
 * responses no longer touch the views.
 */
package cn.tortator.qidianoffice;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ScriptChatActivity extends NativeActivity {
    NativeApi api;
    TextView status;
    GenerationSettings genSettings;
    JSONObject job, flowInfo;
    /**
     * Set to the current time after a successful image edit.
     */
    long lastFlowSync = 0;
    /**
     * last is reset to empty after a successful image edit, just before bind(job).
     */
    String jobId = "", last = "";
    /**
     * busy is true only while an image-edit request is running, and editCharacter refuses to open
     * while it is set.
     */
    boolean busy, closed;
    /**
     * A single thread keeps network calls off the UI thread and runs them one at a time, in the
     * order they were submitted.
     */
    final ExecutorService io = Executors.newSingleThreadExecutor();
    /**
     * Starts at -1, and buildVideoBody overwrites it with firstPendingClip on every render that
     * has clips.
     */
    int pendingClip = -1;

    /**
     * With no flowInfo or an empty images array, only a tip is shown. Otherwise it shows a count
     * line, a sideways strip of tiles and, during image review, the approve and copy buttons.
     */
    void buildImageBody(LinearLayout c) {
        JSONArray images = flowInfo == null ? null : flowInfo.optJSONArray("images");
        if (images == null || images.length() == 0) {
            TextView tip = text("还没有人物图。分镜通过后会按人物表逐张生成。", 12, false);
            tip.setTextColor(0xFF505A63);
            c.addView(tip);
            return;
        }
        // Null entries still count toward the total but never as done, so 3 entries with one null
        // and one "done" show "共 3 张 · 已完成 1 张".
        int done = 0;
        for (int i = 0; i < images.length(); i++) {
            JSONObject im = images.optJSONObject(i);
            if (im != null && "done".equals(im.optString("status"))) done++;
        }
        TextView summary = text("共 " + images.length() + " 张 · 已完成 " + done + " 张", 11, false);
        summary.setTextColor(0xFF505A63);
        c.addView(summary);
        gap(c, 10);
        // 横向滚动的图带：点缩略图预览，点「编辑/重画」改这一张。
        HorizontalScrollView strip = new HorizontalScrollView(this);
        strip.setHorizontalScrollBarEnabled(false);
        LinearLayout row = row();
        strip.addView(row, new FrameLayout.LayoutParams(-2, -2));
        for (int i = 0; i < images.length(); i++) {
            JSONObject im = images.optJSONObject(i);
            // A null entry gets no tile, but i stays the JSON array position, so the index sent
            // for an edit matches the server's array and not the visible order.
            if (im == null) continue;
            LinearLayout tile = col();
            tile.setPadding(0, 0, dp(10), 0);
            FrameLayout frame = new FrameLayout(this);
            frame.setBackground(NativeDesign.surface(this, 0xFFF1F2F7, 0xFFF4F5FA, 12, 0xFFE4E6EF));
            frame.setClipToOutline(true);
            ImageView image = new ImageView(this);
            image.setScaleType(ImageView.ScaleType.FIT_CENTER);
            frame.addView(image, new FrameLayout.LayoutParams(-1, -1));
            frame.setOnClickListener(v -> previewImage(im));
            tile.addView(frame, new LinearLayout.LayoutParams(dp(168), dp(126)));
            TextView label = text("人物" + im.optInt("number") + " · " + im.optString("name"), 11, true);
            label.setGravity(Gravity.CENTER);
            label.setPadding(0, dp(6), 0, 0);
            tile.addView(label);
            TextView edit = text("编辑 / 重画", 10, true);
            edit.setTextColor(0xFF494FDF);
            edit.setGravity(Gravity.CENTER);
            edit.setPadding(dp(8), dp(4), dp(8), dp(4));
            edit.setBackground(NativeDesign.surface(this, 0xFFEEEFFF, 0xFFEEEFFF, 8, 0));
            LinearLayout.LayoutParams eParams = new LinearLayout.LayoutParams(-2, -2);
            eParams.topMargin = dp(4);
            eParams.gravity = Gravity.CENTER_HORIZONTAL;
            final JSONObject target = im;
            // The loop index is copied into a final local so the click lambda can capture it; it
            // becomes the "index" field of the edit request.
            final int index = i;
            edit.setOnClickListener(v -> editCharacter(target, index));
            tile.addView(edit, eParams);
            row.addView(tile);
            String previewUrl = im.optString("mediaUrl", "");
            // Only finished images with a non-empty mediaUrl get a thumbnail; the others keep the
            // plain framed background.
            if ("done".equals(im.optString("status")) && !previewUrl.isEmpty()) loadImageInto(image, previewUrl);
        }
        c.addView(strip);
        // flowInfo cannot be null here, because a non-empty images array requires it.
        if (flowInfo.optString("status", "").equals("awaiting_images_review")) {
            gap(c, 12);
            LinearLayout actions = row();
            actions.addView(pill("审核通过", true, this::approveImages), new LinearLayout.LayoutParams(0, -2, 1));
            LinearLayout.LayoutParams copyParams = new LinearLayout.LayoutParams(0, -2, 1);
            copyParams.leftMargin = dp(8);
            actions.addView(pill("复制设定", false, () -> copyCharacters(images)), copyParams);
            c.addView(actions);
        }
    }

    LinearLayout clipTrack(JSONArray videos) {
        // 整集进度轨道：每段一格，颜色表示状态。
        LinearLayout track = row();
        // Every non-null clip gets an equal-weight segment 5dp tall, so the track always spans the
        // full width whatever the clip count.
        for (int i = 0; i < videos.length(); i++) {
            JSONObject clip = videos.optJSONObject(i);
            if (clip == null) continue;
            String state = clip.optString("status", "draft");
            // A missing status counts as draft, and any status outside the four named ones, such
            // as a generating state, falls through to the accent blue.
            int color = state.equals("approved") ? 0xFF0E9A6E
                    : state.equals("awaiting_review") ? 0xFFD59A2A
                    : state.equals("failed") ? 0xFFC8355A
                    : state.equals("draft") ? 0xFFE6E8F1 : 0xFF494FDF;
            View seg = new View(this);
            GradientDrawable drawable = new GradientDrawable();
            drawable.setCornerRadius(dp(3));
            drawable.setColor(color);
            seg.setBackground(drawable);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, dp(5), 1);
            // The margin is keyed on the array index, so if entry 0 is null, the first drawn
            // segment still gets a left gap.
            if (i > 0) params.leftMargin = dp(4);
            track.addView(seg, params);
        }
        return track;
    }

    void previewImage(JSONObject image) {
        // 弹窗查看大图，点任意处关闭。
        String url = image.optString("mediaUrl", "");
        // No mediaUrl means nothing can be shown, so only a notice appears and no dialog opens.
        if (url.isEmpty()) { NativeDesign.notice(this, "这张人物图还没生成好，稍后再看"); return; }
        FrameLayout frame = new FrameLayout(this);
        frame.setBackground(NativeDesign.surface(this, 0xFF0F1016, 0xFF0B0C11, 16, 0));
        ImageView image2 = new ImageView(this);
        image2.setScaleType(ImageView.ScaleType.FIT_CENTER);
        frame.addView(image2, new FrameLayout.LayoutParams(-1, dp(300)));
        TextView label = text("人物" + image.optInt("number") + " · " + image.optString("name") + "　点任意处关闭", 11, true);
        label.setTextColor(0xFFFFFFFF);
        label.setPadding(dp(12), dp(8), dp(12), dp(8));
        label.setBackgroundColor(0x66000000);
        frame.addView(label, new FrameLayout.LayoutParams(-2, -2, Gravity.TOP | Gravity.START));
        AlertDialog dialog = new AlertDialog.Builder(this).setView(frame).create();
        // The dialog is created before this listener so the lambda can dismiss it; a tap anywhere
        // on the frame closes it.
        frame.setOnClickListener(v -> dialog.dismiss());
        dialog.show();
        // The width is applied after show(), at 94% of the screen width, so a 1080 px screen gives
        // (int) 1015.2 = 1015 px.
        if (dialog.getWindow() != null) {
            WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
            params.width = (int) (getResources().getDisplayMetrics().widthPixels * 0.94f);
            dialog.getWindow().setAttributes(params);
        }
        // The large image is loaded only after the dialog is up, into the dialog's own ImageView.
        loadImageInto(image2, url);
    }

    void editCharacter(JSONObject img, int index) {
        // 改一张人物图的设定，只重画这一张。
        if (flowInfo == null || busy) return;
        String flowId = flowInfo.optString("id", "");
        if (flowId.isEmpty()) return;
        String flowStatus = flowInfo.optString("status", "");
        // Any step that is still generating, queued or submitting blocks editing, so a redraw can
        // never overlap running work.
        if (flowStatus.endsWith("_generating") || flowStatus.endsWith("_queued") || flowStatus.endsWith("_submitting")
                || flowStatus.equals("videos_generating")) {
            NativeDesign.notice(this, "请等当前制作步骤结束后再改人物设定");
            return;
        }
        // The number is only used for the title; without a "number" field, position 0 shows as
        // 人物1.
        int number = img.optInt("number", index + 1);
        LinearLayout body = col();
        body.setPadding(dp(18), dp(16), dp(18), dp(8));
        body.addView(text("人物" + number + " · 编辑设定", 15, true));
        gap(body, 6);
        TextView tip = text("改完点「保存并重画」，只重画这一张人物图；其他人物不动。已经有通过的视频片段时会先清空视频，改完再按顺序重新生成。", 11, false);
        tip.setTextColor(0xFF505A63);
        tip.setLineSpacing(dp(2), 1);
        body.addView(tip);
        gap(body, 10);
        EditText prompt = promptEditor(img.optString("description", ""));
        ScrollView scroll = new ScrollView(this);
        scroll.addView(prompt);
        body.addView(scroll, new LinearLayout.LayoutParams(-1, dp(240)));
        gap(body, 12);
        // A one-slot array lets the cancel and save lambdas, built before the dialog exists, reach
        // the dialog assigned further down.
        AlertDialog[] holder = new AlertDialog[1];
        LinearLayout buttons = row();
        buttons.addView(tiny("取消", false, 0xFF5B6173, () -> { if (holder[0] != null) holder[0].dismiss(); }),
                new LinearLayout.LayoutParams(0, -2, 1));
        // A no-op action is used at first because the real handler needs to refer to save itself,
        // so it is attached on the next line.
        TextView save = tiny("保存并重画", true, 0xFFFFFFFF, () -> {});
        save.setOnClickListener(v -> {
            String description = prompt.getText().toString().trim();
            // Text shorter than 6 characters after trimming is rejected locally and no request is
            // sent.
            if (description.length() < 6) { NativeDesign.notice(this, "人物设定太短，请补全后再重画"); return; }
            // The button stays disabled while the request runs to stop double submits; the failure
            // callback enables it again and restores the label.
            save.setEnabled(false);
            save.setText("正在提交…");
            editCharacterSave(flowId, index, description, done -> {
                if (done) { if (holder[0] != null) holder[0].dismiss(); return; }
                save.setEnabled(true);
                save.setText("保存并重画");
            });
        });
        LinearLayout.LayoutParams saveParams = new LinearLayout.LayoutParams(0, -2, 1);
        saveParams.leftMargin = dp(8);
        buttons.addView(save, saveParams);
        body.addView(buttons);
        AlertDialog dialog = new AlertDialog.Builder(this).setView(body).create();
        holder[0] = dialog;
        dialog.show();
        // Focus is cleared and the keyboard starts hidden, so the dialog opens showing the text
        // rather than the keyboard; ADJUST_RESIZE keeps the buttons visible once typing starts.
        prompt.clearFocus();
        if (dialog.getWindow() != null) dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }

    void editCharacterSave(String flowId, int index, String description, Consumer<Boolean> done) {
        // busy is set on the UI thread before the request is queued, so the guard in editCharacter
        // takes effect at once.
        busy = true;
        status.setText("正在重画人物图…");
        // Sends flowInfo's current revision (0 if it is absent) together with the array index and
        // the new description.
        JSONObject body = obj("revision", flowInfo.optInt("revision"), "index", index, "description", description);
        io.execute(() -> {
            try {
                // If the response has no "flow" object, saved is null and the old flowInfo is
                // kept.
                JSONObject saved = api.post("creative-flows/" + flowId + "/image-edit", body).optJSONObject("flow");
                runOnUiThread(() -> {
                    // busy is cleared before the closed check, so the flag resets even when the
                    // screen is gone.
                    busy = false;
                    if (closed) return;
                    status.setText("");
                    if (saved != null) flowInfo = saved;
                    NativeDesign.notice(this, "已提交，正在重画这张人物图");
                    lastFlowSync = System.currentTimeMillis();
                    // The timestamp is set and last is cleared before bind(job) re-renders from
                    // the updated flowInfo.
                    last = "";
                    if (done != null) done.accept(true);
                    if (job != null) bind(job);
                });
            } catch (Exception e) {
                runOnUiThread(() -> {
                    busy = false;
                    if (closed) return;
                    status.setText("");
                    // On failure the flow is left as it was, and done(false) restores the dialog's
                    // save button so the user can retry.
                    NativeDesign.notice(this, UserMessages.error(e));
                    if (done != null) done.accept(false);
                });
            }
        });
    }

    void buildVideoBody(LinearLayout c) {
        String flowStatus = flowInfo == null ? "" : flowInfo.optString("status", "");
        JSONArray clips = flowInfo == null ? null : flowInfo.optJSONArray("videos");
        if (clips == null || clips.length() == 0) {
            // With no clips, the setup state offers to build the clip list; every other state
            // shows only a waiting tip.
            if (flowStatus.equals("awaiting_video_setup")) {
                // flowInfo is non-null here, because the status only equals this value when
                // flowInfo exists.
                JSONArray models = flowInfo.optJSONArray("videoModels");
                // The model is chosen from the flow's videoModels, with the user's generation
                // setting passed in as the preference.
                String firstModel = pickFlowModel(models, genSettings != null ? genSettings.videoId : "");
                String firstRatio = pickFlowRatio(models, firstModel);
                String firstModelName = firstModel;
                if (models != null) {
                    // The display name comes from the matching entry, the last match wins, and the
                    // id is used when no entry matches.
                    for (int i = 0; i < models.length(); i++) {
                        JSONObject modelItem = models.optJSONObject(i);
                        if (modelItem != null && firstModel.equals(modelItem.optString("id"))) firstModelName = modelItem.optString("name", firstModel);
                    }
                }
                TextView tip = text(firstModel.isEmpty() ? "暂无可用的视频模型，请到顶部「生成参数」选好视频模型。" : "模型 " + firstModelName + " · 画幅 " + firstRatio + "。先建立片段列表，之后每一段都能单独改描绘词、单独提交。", 11, false);
                tip.setTextColor(0xFF5A6072);
                tip.setLineSpacing(dp(2), 1);
                c.addView(tip);
                gap(c, 10);
                c.addView(compact("准备片段列表", true, () -> {
                    if (firstModel.isEmpty()) { NativeDesign.notice(this, "请先到「生成参数」选择可用的视频模型"); return; }
                    // The flow's setup step is approved with clip index -1, meaning no particular
                    // clip, using the chosen model and ratio.
                    flowVideoReview("video_setup", "approve", -1, "", firstModel, firstRatio);
                }));
            } else {
                TextView tip = text("还没有视频。人物图通过后可以逐段生成。", 12, false);
                tip.setTextColor(0xFF505A63);
                c.addView(tip);
            }
            return;
        }
        int approvedCount = approvedVideos(clips);
        // pendingClip is refreshed on every render so that it follows the latest clip list.
        pendingClip = firstPendingClip(clips);
        // 最上面是全集进度：已通过段数和进度轨道。
        LinearLayout progressRow = row();
        TextView progress = text("已通过 " + approvedCount + " / " + clips.length(), 12, true);
        progress.setTextColor(approvedCount == clips.length() ? 0xFF0E9A6E : 0xFF494FDF);
        progressRow.addView(progress);
        // The hint is picked in order: all approved, then waiting on review, then the default; for
        // example, 2 of 5 approved during awaiting_video_review shows "等待你确认".
        TextView hint = text(approvedCount == clips.length() ? "全部完成" : flowStatus.equals("awaiting_video_review") ? "等待你确认" : "逐段制作、逐段确认", 11, false);
        hint.setTextColor(0xFF8F95A5);
        hint.setGravity(Gravity.END);
        progressRow.addView(hint, new LinearLayout.LayoutParams(0, -2, 1));
        c.addView(progressRow);
        gap(c, 8);
        c.addView(clipTrack(clips), new LinearLayout.LayoutParams(-1, dp(5)));
        // 流程失败时显示失败原因和重试入口。
        if (flowStatus.equals("failed") && !flowInfo.optString("error", "").isEmpty()) {
            gap(c, 10);
            LinearLayout errorCard = col();
            errorCard.setPadding(dp(12), dp(10), dp(12), dp(10));
            errorCard.setBackground(NativeDesign.surface(this, 0xFFFDF7F8, 0xFFFDF7F8, 11, 0xFFF4D8E0));
            TextView title = text(flowInfo.optBoolean("uncertain") ? "结果待确认" : "这一段没有生成成功", 12, true);
            title.setTextColor(0xFFB3183C);
            errorCard.addView(title);
            gap(errorCard, 4);
            TextView detail = text(flowInfo.optString("error"), 11, false);
            detail.setTextColor(0xFF7C5B66);
            detail.setLineSpacing(dp(2), 1);
            detail.setMaxLines(4);
            detail.setEllipsize(TextUtils.TruncateAt.END);
            errorCard.addView(detail);
            gap(errorCard, 9);
            errorCard.addView(compact(flowInfo.optBoolean("uncertain") ? "联系客服核实" : "重试当前制作步骤", true, () -> {
                // When the outcome is uncertain, the button only shows a notice and never calls
                // flowVideoRetry, so that generation is not repeated.
                if (flowInfo.optBoolean("uncertain")) { NativeDesign.notice(this, "这次提交结果待确认，不能重复生成，请联系客服核实"); return; }
                flowVideoRetry();
            }));
            c.addView(errorCard);
        }
        gap(c, 12);
        for (int i = 0; i < clips.length(); i++) {
            JSONObject clip = clips.optJSONObject(i);
            if (clip == null) continue;
            c.addView(clipCard(flowInfo, clip, i), new LinearLayout.LayoutParams(-1, -2));
            // The gap test uses the array index, so a null last entry still leaves a trailing gap
            // after the previous card.
            if (i < clips.length() - 1) gap(c, 9);
        }
        // Only when every clip is approved does a link open CreativeFlowActivity, passing jobId as
        // "scriptJobId".
        if (approvedCount == clips.length()) {
            gap(c, 10);
            c.addView(compact("查看成片详情", false, () -> startActivity(new Intent(this, CreativeFlowActivity.class).putExtra("scriptJobId", jobId))));
        }
    }
}
