/*
 * Draws the progress of a four-step pipeline (script, storyboard, images, video) from a script job
 * JSON in `job` and an optional linked flow JSON in `flowInfo`. `renderSteps` turns them into
 * per-step state codes through `stageStates`, builds one card per step, then calls
 * `updateProgress`. `updateProgress` redraws the segmented bar and summary and then calls
 * `updateScriptProgress`, which appends the script line to that summary. `syncFlow` runs on the
 * single background executor to find the flow whose `scriptJobId` matches the job. It then stores
 * the flow on the UI thread and rebinds when the flow's status or revision changes. In plain mode
 * only the script step is shown, and flow sync and downstream navigation are skipped.
 */
package cn.tortator.qidianoffice;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ScriptChatActivity extends NativeActivity {
    NativeApi api;
    JSONObject job;
    JSONObject flowInfo;
    String jobId = "";
    /**
     * Reset to empty in `syncFlow` right before the current job is bound again with a changed
     * flow.
     */
    String last = "";
    LinearLayout messages;
    TextView status;
    /**
     * Checked inside the UI callback of `syncFlow`, so a flow result that arrives after this flag
     * is set is dropped.
     */
    boolean closed;
    /**
     * When true, only step 0 is rendered, the progress card is hidden, `stageStates` leaves steps
     * 1–3 at 0 and `syncFlow` does nothing.
     */
    boolean plainMode;
    LinearLayout flowRow;
    LinearLayout progressBar;
    LinearLayout progressBody;
    LinearLayout progressCard;
    View progressChevron;
    TextView progressLabel;
    TextView progressState;
    LinearLayout scriptBar;
    LinearLayout scriptBlock;
    TextView scriptStage;
    /**
     * Drives both the body visibility and the chevron angle in `updateProgress`: 270 degrees when
     * open, 90 when closed.
     */
    boolean progressOpen = true;
    /**
     * Millisecond timestamp of the last accepted `syncFlow` call, used to allow at most one lookup
     * per 3000 ms.
     */
    long lastFlowSync = 0L;
    /**
     * Single thread, so flow lookups run one at a time in submission order.
     */
    final ExecutorService io = Executors.newSingleThreadExecutor();

    /**
     * Rebuilds the step row from scratch on every call and does nothing until `flowRow` exists.
     */
    void renderSteps(JSONObject state) {
        if (flowRow == null) return;
        flowRow.removeAllViews();
        int[] states = stageStates(state);
        if (plainMode) {
            // Plain mode shows only the script card, which then takes the whole row width.
            flowRow.addView(flowCard(0, states[0], "剧本生成"), new LinearLayout.LayoutParams(0, -2, 1.0F));
            updateProgress(states);
            return;
        }
        String[] titles = {"剧本生成", "分镜生成", "图片生成", "视频生成"};
        for (int index = 0; index < 4; index++) {
            // Dividers go only between cards, so four cards get three 1dp dividers with 3dp side
            // margins.
            if (index > 0) {
                View divider = new View(this);
                divider.setBackgroundColor(-1183498);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dp(1), dp(38));
                params.leftMargin = dp(3);
                params.rightMargin = dp(3);
                flowRow.addView(divider, params);
            }
            // Width 0 with weight 1 splits the row evenly among the cards, whatever the divider
            // count.
            flowRow.addView(flowCard(index, states[index], titles[index]), new LinearLayout.LayoutParams(0, -2, 1.0F));
        }
        updateProgress(states);
    }

    /* State codes: 0 not started, 1 running, 2 awaiting review, 3 done, 4 failed. */
    LinearLayout flowCard(int index, int state, String title) {
        boolean done = state == 3;
        boolean review = state == 2;
        boolean running = state == 1;
        boolean failed = state == 4;
        LinearLayout card = col();
        card.setGravity(Gravity.CENTER);
        card.setPadding(dp(2), dp(7), dp(2), dp(7));
        if (running) {
            card.setBackground(NativeDesign.surface(this, -723457, -723457, 12, -2104833));
        } else if (review) {
            card.setBackground(NativeDesign.surface(this, -1814, -1814, 12, -991043));
        } else if (failed) {
            card.setBackground(NativeDesign.surface(this, -134669, -134669, 12, -993828));
        }
        FrameLayout badge = new FrameLayout(this);
        GradientDrawable circle = new GradientDrawable();
        circle.setShape(GradientDrawable.OVAL);
        // Only one flag can be true because each tests a different code, so the chain order
        // matters only for reading.
        circle.setColor(done ? -1443599 : review ? -3626 : failed ? -269079 : running ? -11972641 : -854791);
        if (done) {
            circle.setStroke(dp(1), -3151138);
        }
        if (review) {
            circle.setStroke(dp(1), -991304);
        }
        badge.setBackground(circle);
        String icon = index == 0 ? "doc" : index == 1 ? "pen" : index == 2 ? "image" : "video";
        badge.addView(new NativeIcon(this, icon,
                done ? -15820178 : review ? -6264302 : failed ? -5040068 : running ? -1 : -6643276),
                new FrameLayout.LayoutParams(dp(18), dp(18), Gravity.CENTER));
        card.addView(badge, new LinearLayout.LayoutParams(dp(34), dp(34)));
        gap(card, 6);
        TextView name = text(title, 11, true);
        // The title is dimmed for not-started and also for failed steps; only done, running and
        // review titles use the dark color.
        name.setTextColor(!done && !running && !review ? -8551016 : -15131617);
        name.setGravity(Gravity.CENTER);
        name.setSingleLine(true);
        // Shrinks the title from 11sp down to 9sp in 1sp steps so long titles stay on one line.
        name.setAutoSizeTextTypeUniformWithConfiguration(9, 11, 1, TypedValue.COMPLEX_UNIT_SP);
        card.addView(name, new LinearLayout.LayoutParams(-1, -2));
        gap(card, 3);
        String label;
        if (state == 3) {
            label = "已完成";
        } else if (state == 2) {
            label = "待审核";
        } else if (state == 1) {
            label = "进行中";
        } else if (state == 4) {
            label = "未完成";
        } else {
            label = "待开始";
        }
        int labelColor = state == 3 ? -15820178 : state == 2 ? -6264302 : state == 1 ? -11972641
                : state == 4 ? -5040068 : -6051400;
        // Bold for every known state; only codes outside 1–4 get a regular-weight label.
        TextView stateText = text(label, 9, done || review || running || failed);
        stateText.setTextColor(labelColor);
        stateText.setGravity(Gravity.CENTER);
        stateText.setSingleLine(true);
        card.addView(stateText, new LinearLayout.LayoutParams(-1, -2));
        // For index 2, title "图片生成" and state 0, this reads "第3步 图片生成，待开始".
        card.setContentDescription("第" + (index + 1) + "步 " + title + "，" + label);
        card.setOnClickListener(view -> openStep(index));
        NativeMotion.bind(card);
        return card;
    }

    /**
     * Proceeds only when not in plain mode, the job has an `artifacts.script` object, the status
     * is `done` or `awaiting_review`, and the job id is non-empty.
     */
    void syncFlow(final JSONObject state) {
        if (plainMode || state == null || state.optJSONObject("artifacts") == null
                || state.optJSONObject("artifacts").optJSONObject("script") == null) return;
        final String status = state.optString("status");
        if (!status.equals("done") && !status.equals("awaiting_review")) return;
        final String sourceJobId = state.optString("id");
        if (sourceJobId.isEmpty()) return;
        long now = System.currentTimeMillis();
        // The timestamp is stored before the lookup starts, so a failed lookup still blocks
        // retries for 3 s. Calls at t=1000 and t=3500 give 2500 < 3000, so the second is skipped
        // and `lastFlowSync` stays 1000.
        if (now - lastFlowSync < 3000L) return;
        lastFlowSync = now;
        io.execute(() -> {
            try {
                // Lists all flows and keeps the first row whose `scriptJobId` equals the job id; a
                // missing items array ends the loop at once.
                JSONArray rows = api.get("creative-flows").optJSONArray("items");
                JSONObject matched = null;
                for (int index = 0; rows != null && index < rows.length(); index++) {
                    JSONObject row = rows.optJSONObject(index);
                    if (row != null && sourceJobId.equals((row.optString("scriptJobId")))) {
                        matched = row;
                        break;
                    }
                }
                // A second request loads the full flow for the matched id. With no match the
                // result is null, which clears `flowInfo` below.
                JSONObject full = matched == null ? null : api.get("creative-flows/" + matched.optString("id")).optJSONObject("flow");
                JSONObject result = full;
                runOnUiThread(() -> {
                    if (closed) return;
                    // Changes are detected by a "status:revision" string. Going from
                    // "images_generating:3" to "awaiting_images_review:4" triggers a rebind. An
                    // unchanged pair, or null both before and after (both ""), does not.
                    String before = flowInfo == null ? "" : flowInfo.optString("status") + ":" + flowInfo.optInt("revision");
                    flowInfo = result;
                    String after = result == null ? "" : result.optString("status") + ":" + result.optInt("revision");
                    if (!before.equals(after) && job != null) {
                        last = "";
                        bind(job);
                    }
                });
            } catch (Exception error) {
                // Flow lookup failures are ignored.
            }
        });
    }

    /* Opens the screen for the given downstream step. */
    void openStep(int stage) {
        // Step 0 has no target screen and returns silently.
        if (stage == 0) return;
        if (plainMode) {
            NativeDesign.notice(this, "剧本生成只产出剧本，不进入后续步骤");
            return;
        }
        String seedPrompt = seedText();
        // An empty seed means no script text is available yet, so navigation stops with a notice.
        if (seedPrompt.isEmpty()) {
            NativeDesign.notice(this, "先完成第 1 步剧本，再继续后面的步骤");
            return;
        }
        // Step 1 opens `LocalAIActivity` in storyboard mode with the full seed and the job id.
        // Step 2 opens image generation and any other stage opens video generation. Both of these
        // get the seed cut to its first 600 characters; a 1000-character script sends 600.
        Intent next = stage == 1
                ? new Intent(this, LocalAIActivity.class).putExtra("storyboardMode", true)
                .putExtra("featureId", "prompt").putExtra("seedPrompt", seedPrompt)
                .putExtra("scriptJobId", jobId)
                : stage == 2
                ? new Intent(this, ImageGenerationActivity.class).putExtra("featureId", "image-generation")
                .putExtra("seedPrompt", seedPrompt.length() > 600 ? seedPrompt.substring(0, 600) : seedPrompt)
                : new Intent(this, VideoGenerationActivity.class).putExtra("featureId", "video-generation")
                .putExtra("seedPrompt", seedPrompt.length() > 600 ? seedPrompt.substring(0, 600) : seedPrompt);
        startActivity(next);
    }

    /* True when no flow is known yet or the flow is still at an unfinished stage. */
    boolean flowPending() {
        // A missing flow counts as pending. A status of `done`, an empty status or any unlisted
        // value returns false.
        if (flowInfo == null) return true;
        String value = flowInfo.optString("status", "");
        return value.equals("awaiting_storyboard_review")
                || value.startsWith("storyboard_")
                || value.startsWith("images_")
                || value.equals("awaiting_images_review")
                || value.equals("awaiting_video_setup")
                || value.equals("videos_generating")
                || value.startsWith("video_")
                || value.equals("awaiting_video_review")
                || value.equals("awaiting_video_prompt_review");
    }

    /* Maps the script job and the linked flow to the four step states
     * (0 not started, 1 running, 2 awaiting review, 3 done, 4 failed). */
    int[] stageStates(JSONObject scriptJob) {
        int[] out = new int[]{0, 0, 0, 0};
        // With no job, all four steps stay at 0.
        if (scriptJob == null) return out;
        String stage = scriptJob.optString("status");
        JSONObject artifacts = scriptJob.optJSONObject("artifacts");
        boolean script = artifacts != null && artifacts.optJSONObject("script") != null;
        // `awaiting_review` without a script artifact is shown as running (1), not as review.
        // Statuses such as `cancelled` leave step 0 at 0.
        if (stage.equals("failed")) out[0] = 4;
        else if (stage.equals("awaiting_review")) out[0] = script ? 2 : 1;
        else if (stage.equals("done")) out[0] = 3;
        else if (stage.equals("queued") || stage.equals("running")) out[0] = 1;
        if (plainMode) return out;

        // Without a flow, the stage is empty and the counts are zero, so steps 1–3 can only stay
        // at 0.
        String flowStage = flowInfo == null ? "" : flowInfo.optString("status");
        boolean hasShots = flowInfo != null && !flowInfo.optString("storyboard").isEmpty();
        int imageCount = flowInfo == null || flowInfo.optJSONArray("images") == null ? 0 : flowInfo.optJSONArray("images").length();
        boolean imagesApproved = flowInfo != null && flowInfo.optLong("imagesApprovedAt") > 0L;
        int videoCount = flowInfo == null || flowInfo.optJSONArray("videos") == null ? 0 : flowInfo.optJSONArray("videos").length();
        boolean pastImages = flowStage.startsWith("images_") || flowStage.equals("awaiting_images_review")
                || flowStage.equals("awaiting_video_setup") || flowStage.startsWith("video_")
                || flowStage.equals("videos_generating") || flowStage.equals("awaiting_video_review")
                || flowStage.equals("done");
        boolean pastVideoSetup = flowStage.equals("awaiting_video_setup") || flowStage.startsWith("video_")
                || flowStage.equals("videos_generating") || flowStage.equals("awaiting_video_review")
                || flowStage.equals("done");

        // The storyboard step counts as done once the flow is past images, or as soon as the
        // storyboard text is non-empty. For example, status `storyboard_generating` with
        // storyboard text already present gives 3.
        if (pastImages || hasShots) out[1] = 3;
        else if (flowStage.equals("awaiting_storyboard_review")) out[1] = 2;
        else if (flowStage.startsWith("storyboard_")) out[1] = 1;

        // Order of precedence: past video setup or an approval timestamp, then review, then
        // generating or queued, and finally any existing images count as done. Status
        // `storyboard_generating` with 2 images gives 3.
        if (pastVideoSetup || imagesApproved) out[2] = 3;
        else if (flowStage.equals("awaiting_images_review")) out[2] = 2;
        else if (flowStage.equals("images_generating") || flowStage.equals("images_queued")) out[2] = 1;
        else if (imageCount > 0) out[2] = 3;

        // `awaiting_video_prompt_review` does not start with `video_prompt`, so it falls through
        // to the video-count check. When videos exist, this sets 2 because `out[3]` is still 0 at
        // that point.
        if (flowStage.equals("done")) out[3] = 3;
        else if (flowStage.equals("awaiting_video_review")) out[3] = 2;
        else if (flowStage.equals("videos_generating") || flowStage.startsWith("video_prompt")) out[3] = 1;
        else if (videoCount > 0) out[3] = Math.max(out[3], 2);
        return out;
    }

    /**
     * Appends a card under `messages` with a spinning ring, a title and a stop button that sends
     * the `cancel` action. The title copies the status text at call time and is not updated later.
     */
    void showRunningCard() {
        gap(messages, 16);
        LinearLayout card = col();
        card.setPadding(dp(14), dp(14), dp(12), dp(14));
        card.setBackground(NativeDesign.surface(this, -1, -328705, 16, -1578510));
        LinearLayout line = row();
        line.setGravity(Gravity.CENTER_VERTICAL);
        FrameLayout ringBox = new FrameLayout(this);
        GradientDrawable ringBackground = new GradientDrawable();
        ringBackground.setCornerRadius(dp(12));
        ringBackground.setColor(-920833);
        ringBox.setBackground(ringBackground);
        ringBox.addView(new RunningRing(this, -11972641, 2.6F), new FrameLayout.LayoutParams(dp(24), dp(24), Gravity.CENTER));
        line.addView(ringBox, new LinearLayout.LayoutParams(dp(40), dp(40)));
        LinearLayout texts = col();
        LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(0, -2, 1.0F);
        textParams.leftMargin = dp(12);
        TextView title = text(status.getText().toString(), 14, true);
        title.setTextColor(-15131617);
        title.setLineSpacing(dp(2), 1.0F);
        texts.addView(title);
        gap(texts, 4);
        TextView hint = text("完成后自动进入下一步", 11, false);
        hint.setTextColor(-11511197);
        texts.addView(hint);
        line.addView(texts, textParams);
        TextView stop = text("停止", 12, true);
        stop.setTextColor(-5040068);
        stop.setGravity(Gravity.CENTER);
        stop.setPadding(dp(14), dp(9), dp(14), dp(9));
        stop.setBackground(NativeDesign.surface(this, -134669, -134669, 12, 0));
        stop.setContentDescription("停止当前创作");
        LinearLayout.LayoutParams stopParams = new LinearLayout.LayoutParams(-2, -2);
        stopParams.leftMargin = dp(10);
        line.addView(stop, stopParams);
        stop.setOnClickListener(view -> action("cancel", obj()));
        NativeMotion.bind(stop);
        card.addView(line);
        messages.addView(card);
    }

    void updateScriptProgress() {
        // Does nothing until both the script block and its bar exist; once they do, the block is
        // always made visible.
        if (scriptBlock == null || scriptBar == null) return;
        scriptBlock.setVisibility(View.VISIBLE);
        int color = -6643276;
        // With no job, draws 0% and a single empty bar spanning the full width.
        if (job == null) {
            scriptStage.setText("0%");
            scriptStage.setTextColor(-6643276);
            scriptBar.removeAllViews();
            View empty = new View(this);
            GradientDrawable emptyShape = new GradientDrawable();
            emptyShape.setCornerRadius(dp(2));
            emptyShape.setColor(-1775632);
            empty.setBackground(emptyShape);
            scriptBar.addView(empty, new LinearLayout.LayoutParams(-1, dp(5)));
            return;
        }
        String state = job.optString("status");
        JSONObject artifacts = job.optJSONObject("artifacts");
        JSONArray retries = artifacts == null ? null : artifacts.optJSONArray("retryHistory");
        int retryCount = retries == null ? 0 : retries.length();
        int percent;
        String description;
        // Percent mapping: queued 8, running analysis 28, other running 68, review/done/failed
        // 100, cancelled and unknown 0.
        if (state.equals("queued")) {
            percent = 8;
            description = "排队等待开始";
        } else if (state.equals("running")) {
            if (job.optString("phase").equals("analysis")) {
                // The attempt number is the retry count plus one; two `retryHistory` entries show
                // "第 3 次尝试".
                description = retryCount > 0
                        ? "正在分析题材与事件结构 · 第 " + (retryCount + 1) + " 次尝试"
                        : "正在分析题材与事件结构";
                percent = 28;
            } else {
                description = retryCount > 0 ? "正在写剧本 · 第 " + (retryCount + 1) + " 次尝试"
                        : "正在写剧本";
                percent = 68;
            }
            color = -11972641;
        } else if (state.equals("awaiting_review")) {
            description = "剧本已生成，等待你确认";
            color = -2778582;
            percent = 100;
        } else if (state.equals("done")) {
            description = "剧本已确认";
            color = -15820178;
            percent = 100;
        } else if (state.equals("failed")) {
            description = "剧本未完成，可重新生成";
            color = -5040068;
            percent = 100;
        } else if (state.equals("cancelled")) {
            description = "已停止";
            percent = 0;
        } else {
            description = "等待开始";
            percent = 0;
            color = -1446925;
        }
        // Failed shows "中断" instead of a percentage.
        scriptStage.setText(state.equals("failed") ? "中断" : percent + "%");
        // The state color is used only at 100%; below that the text uses -11972641, the running
        // color.
        scriptStage.setTextColor(percent >= 100 ? color : -11972641);
        scriptStage.setContentDescription(description);
        // The retry suffix is added after the content description is set, so it appears only in
        // the progress summary line.
        if (retryCount > 0 && (state.equals("awaiting_review") || state.equals("done"))) {
            description = description + " · 自动重试 " + retryCount + " 次";
        }
        scriptBar.removeAllViews();
        View filled = new View(this);
        GradientDrawable filledShape = new GradientDrawable();
        filledShape.setCornerRadius(dp(2));
        filledShape.setColor(color);
        filled.setBackground(filledShape);
        // Weights split the bar: at 28% the filled part has 28 and the rest 72, with a 4dp gap. At
        // 0% the filled part gets weight 2 against 100, so a sliver still shows. At 100% no rest
        // view is added.
        scriptBar.addView(filled, new LinearLayout.LayoutParams(0, dp(5), Math.max(percent, 2)));
        if (percent < 100) {
            View rest = new View(this);
            GradientDrawable restShape = new GradientDrawable();
            restShape.setCornerRadius(dp(2));
            restShape.setColor(-1446925);
            rest.setBackground(restShape);
            LinearLayout.LayoutParams restParams = new LinearLayout.LayoutParams(0, dp(5), 100 - percent);
            restParams.leftMargin = dp(4);
            scriptBar.addView(rest, restParams);
        }
        // Appends to whatever `progressState` holds. `updateProgress` sets the summary first on
        // each render, so the script line is added once per render.
        progressState.setText(progressState.getText() == null ? ""
                : progressState.getText().toString() + "\n剧本：" + description);
    }

    void updateProgress(int[] states) {
        // Requires both the card and the bar; in plain mode the whole card is hidden.
        if (progressCard == null || progressBar == null) return;
        if (plainMode) {
            progressCard.setVisibility(View.GONE);
            return;
        }
        progressCard.setVisibility(View.VISIBLE);
        // Visibility and rotation are changed only when they differ from the wanted value.
        if (progressBody != null && progressBody.getVisibility() != (progressOpen ? View.VISIBLE : View.GONE)) {
            progressBody.setVisibility(progressOpen ? View.VISIBLE : View.GONE);
        }
        if (progressChevron != null && Math.round(progressChevron.getRotation()) != (progressOpen ? 270 : 90)) {
            progressChevron.setRotation(progressOpen ? 270.0F : 90.0F);
        }
        // `current` is the first step that is running, in review or failed, and done steps are
        // counted separately. For states {3,2,0,0} this gives doneCount 1 and current 1.
        int current = -1;
        int doneCount = 0;
        for (int index = 0; index < states.length; index++) {
            if (states[index] == 3) {
                doneCount++;
            } else if (current < 0 && (states[index] == 1 || states[index] == 2 || states[index] == 4)) {
                current = index;
            }
        }
        // The total is fixed at 4 steps.
        progressLabel.setText("已完成 " + doneCount + " / 4 步");
        progressBar.removeAllViews();
        for (int index = 0; index < 4; index++) {
            View segment = new View(this);
            GradientDrawable shape = new GradientDrawable();
            shape.setCornerRadius(dp(3));
            shape.setColor(states[index] == 3 ? -15820178
                    : states[index] == 2 ? -2778582 : states[index] == 1 ? -11972641
                    : states[index] == 4 ? -5040068 : -1446925);
            segment.setBackground(shape);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, dp(6), 1.0F);
            if (index > 0) {
                params.leftMargin = dp(5);
            }
            progressBar.addView(segment, params);
        }
        String[] titles = {"剧本生成", "分镜生成", "图片生成", "视频生成"};
        String summary;
        if (doneCount == 4) {
            summary = "全部完成，成片都在下面的分栏里，可以随时回看";
        } else if (current < 0) {
            // With no active step and some done, this points at the next title by done count; two
            // done steps name "图片生成".
            summary = doneCount > 0
                    ? "已完成 " + doneCount + " 步，点「" + titles[Math.min(doneCount, 3)] + "」继续下一步"
                    : job == null
                    ? "还没有开始创作：输入题材后，这里会显示每一步的进度。"
                    : "等待开始。输入题材后，四步会依次推进。";
        } else {
            // Code 2 reads as review, 1 as running and 4 as "未完成". Only these codes can make a
            // step current.
            String label = states[current] == 2 ? "待审核"
                    : states[current] == 1 ? "进行中" : "未完成";
            String head = "当前：第 " + (current + 1) + " 步 " + titles[current] + " · " + label;
            summary = states[current] == 2 ? head + "，展开下面的分栏直接审核"
                    : states[current] == 1 ? head + "，完成后会自动进入下一步"
                    : head + "，可直接重新生成";
        }
        progressState.setText(summary);
        // Must run after `setText(summary)` because it appends the script line to that summary.
        updateScriptProgress();
    }

}
