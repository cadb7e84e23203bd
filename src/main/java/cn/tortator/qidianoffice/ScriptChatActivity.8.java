/*
 * Shows one production job as a four-stage pipeline (script, storyboard, images, video) and keeps
 * it current by polling. load fetches the job on a background executor and hands it back to the UI
 * thread, where bind applies it only if the activity is open, the generation token is unchanged
 * and the requested id is still the current one. bind resets per-job state when the id changes,
 * refreshes the status line, and rebuilds the message list only when the job JSON text differs
 * from the last seen; renderWorkspace draws the stage cards into that list. Every bind reschedules
 * the poll runnable, and submit either revises the current script or starts a new job.
 */
package cn.tortator.qidianoffice;

import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ScriptChatActivity extends NativeActivity {
    /**
     * One worker thread, so network requests run one at a time off the UI thread and their results
     * come back in request order.
     */
    final ExecutorService io = Executors.newSingleThreadExecutor();
    /**
     * Bound to the looper of the thread that constructs the activity; the poll runnable is always
     * posted and removed through this handler, so removeCallbacks(poll) cancels any pending
     * refresh.
     */
    final Handler timer = new Handler();
    NativeApi api;
    LinearLayout messages;
    ScrollView scroll;
    TextView status, durationButton, send;
    LinearLayout progressBody;
    View progressChevron;
    EditText input;
    JSONObject job, flowInfo;
    /**
     * closed makes delayed callbacks do nothing after teardown; busy blocks load, submit and the
     * retry button while another action is in flight.
     */
    boolean busy, visible, closed, plainMode, resultScrolled;
    boolean scrollToVideo, videoAutoScrolled, wantVideoAnchor;
    /**
     * generation is read by load before each request and compared again when the response arrives,
     * so a response with a stale token is dropped.
     */
    int reviewTotalSeconds = 120, scriptSeconds = 120, generation;
    boolean progressOpen = true;
    /**
     * last holds the previous job JSON text so an unchanged poll skips the rebuild; boundJobId is
     * the job whose skill selection has already been applied.
     */
    String flowJobId = "", jobId = "", last = "", boundJobId = "";
    String selectedSkill = "family-satire";
    final Runnable poll = () -> load();

    /**
     * Appends the four stage cards to messages, deriving each card's status and summary from the
     * job status and from flowInfo, then schedules one delayed scroll.
     */
    void renderWorkspace(JSONObject job) {
        JSONObject artifacts = job.optJSONObject("artifacts");
        JSONObject s = artifacts == null ? null : artifacts.optJSONObject("script");
        boolean hasScript = s != null;
        // Prefers plainScript and falls back to screenplayMarkdown; with no script the text is
        // empty and only the status strings are used.
        String plain = hasScript ? s.optString("plainScript", s.optString("screenplayMarkdown")) : "";
        String st = job.optString("status");
        String flowStatus = flowInfo == null ? "" : flowInfo.optString("status", "");
        String storyboard = flowInfo == null ? "" : flowInfo.optString("storyboard", "");
        JSONArray images = flowInfo == null ? null : flowInfo.optJSONArray("images");
        JSONArray videos = flowInfo == null ? null : flowInfo.optJSONArray("videos");
        int imageCount = images == null ? 0 : images.length();
        int videoCount = videos == null ? 0 : videos.length();
        int approvedVideos = approvedVideos(videos);
        int storyboardRows = 0;
        // Counts lines that begin with 片段 plus a number, in multiline mode: "片段1 …\n片段 2 …" gives
        // 2 rows.
        Matcher sb = Pattern.compile("(?m)^片段\\s*\\d+").matcher(storyboard);
        while (sb.find()) storyboardRows++;

        // When a script exists its label comes from the job status (awaiting_review, failed,
        // anything else); without one it depends only on whether the job is queued or running.
        String scriptStatus = hasScript ? st.equals("awaiting_review") ? "待确认" :
                st.equals("failed") ? "未完成" : "已完成" : running() ? "进行中" : "未开始";
        // Length after removing all whitespace, so "ab c\n" counts as 3 characters.
        String scriptDesc = hasScript ? plain.replaceAll("\\s", "").length() + " 字 · " + durationLabel(scriptSeconds)
                : running() ? "正在编写剧本" : "还没有生成剧本";
        String storyStatus = storyboard.isEmpty() ? flowStatus.startsWith("storyboard_") ? "进行中" : "未开始" :
                flowStatus.equals("awaiting_storyboard_review") ? "待审核" : "已完成";
        String storyDesc = storyboard.isEmpty() ? flowStatus.startsWith("storyboard_") ? "正在制作分镜" : "等待剧本确认" :
                storyboardRows + " 段描绘词 · " + storyboard.replaceAll("\\s", "").length() + " 字";
        String imageStatus = imageCount == 0 ? flowStatus.startsWith("images_") ? "进行中" : "未开始" :
                flowStatus.equals("awaiting_images_review") ? "待审核" : flowStatus.startsWith("images_") ? "进行中" : "已完成";
        String imageDesc = imageCount == 0 ? flowStatus.startsWith("images_") ? "正在生成人物图" : "等待分镜通过" : imageCount + " 张人物图";
        // Checked in order: done, failed, awaiting_video_review, then awaiting_video_setup with no
        // approved clips; awaiting_video_setup with one or more approved clips, like any other
        // status, falls through to in progress.
        String videoStatus = videoCount == 0 ? flowStatus.equals("videos_generating") ? "进行中" : "未开始" :
                flowStatus.equals("done") ? "已完成" : flowStatus.equals("failed") ? "未完成" :
                        flowStatus.equals("awaiting_video_review") ? "待确认" :
                                flowStatus.equals("awaiting_video_setup") && approvedVideos <= 0 ? "待处理" : "进行中";
        String videoDesc = videoCount == 0 ? "等待人物图通过" : "共 " + videoCount + " 段 · 已通过 " + approvedVideos + " 段";

        gap(messages, 16);
        LinearLayout pipeline = col();
        LinearLayout scriptContent = col();
        buildScriptBody(scriptContent, job, s, plain);
        LinearLayout scriptCard = sectionCard("script", "01", "剧本", scriptDesc, scriptStatus, scriptContent, defaultSectionOpen("script"));
        pipeline.addView(scriptCard, new LinearLayout.LayoutParams(-1, -2));
        gap(pipeline, 10);

        LinearLayout storyContent = col();
        buildStoryboardBody(storyContent);
        pipeline.addView(sectionCard("storyboard", "02", "分镜", storyDesc, storyStatus, storyContent, defaultSectionOpen("storyboard")), new LinearLayout.LayoutParams(-1, -2));
        gap(pipeline, 10);

        LinearLayout imageContent = col();
        buildImageBody(imageContent);
        pipeline.addView(sectionCard("image", "03", "图片", imageDesc, imageStatus, imageContent, defaultSectionOpen("image")), new LinearLayout.LayoutParams(-1, -2));
        gap(pipeline, 10);

        LinearLayout videoContent = col();
        buildVideoBody(videoContent);
        LinearLayout video = sectionCard("video", "04", "视频生成", videoDesc, videoStatus, videoContent, defaultSectionOpen("video"));
        pipeline.addView(video, new LinearLayout.LayoutParams(-1, -2));
        messages.addView(pipeline, new LinearLayout.LayoutParams(-1, -2));
        // Jumps to the video card only when a jump was requested and at least one video exists;
        // otherwise the first render of a job scrolls once to the pipeline top.
        boolean shouldVideoAnchor = (scrollToVideo || wantVideoAnchor) && videos != null && videos.length() > 0;
        if (shouldVideoAnchor) {
            scrollToVideo = false;
            wantVideoAnchor = false;
            videoAutoScrolled = true;
            // The delay lets layout finish so getTop is valid; the video card's top is relative to
            // pipeline, so both offsets are added, less a 6dp margin and clamped at 0.
            pipeline.postDelayed(() -> { if (!closed) scroll.smoothScrollTo(0,
                    Math.max(0, pipeline.getTop() + video.getTop() - dp(6))); }, 220);
        } else if (!videoAutoScrolled) {
            videoAutoScrolled = true;
            pipeline.postDelayed(() -> { if (!closed) scroll.smoothScrollTo(0, Math.max(0, pipeline.getTop() - dp(6))); }, 260);
        }
    }

    /**
     * Applies a fetched job to the screen; it is called for every poll result, so the
     * unchanged-signature path must stay cheap.
     */
    void bind(JSONObject object) {
        // A job is treated as replaced when none is bound yet or the id differs, and only then is
        // per-job UI state reset.
        boolean replaced = job == null || !object.optString("id").equals(job.optString("id"));
        if (replaced) {
            flowInfo = null; flowJobId = ""; resultScrolled = false; videoAutoScrolled = false; setConfigOpen(false);
            progressOpen = true;
            // Cancels any running collapse animation and restores the fully shown resting state,
            // so a new job starts with the progress panel expanded.
            if (progressBody != null) { progressBody.animate().cancel(); progressBody.setVisibility(View.VISIBLE);
                progressBody.setAlpha(1); progressBody.setTranslationY(0); }
            if (progressChevron != null) progressChevron.setRotation(270);
            JSONObject objectInput = object.optJSONObject("input");
            if (objectInput != null) {
                // Duration defaults to 120 seconds when the job input omits it; the review total
                // follows the same value.
                scriptSeconds = objectInput.optInt("durationSeconds", 120);
                reviewTotalSeconds = scriptSeconds;
                if (durationButton != null) durationButton.setText(durationLabel(scriptSeconds) + "  ›");
            }
        }
        // The skill is applied once per job id, so later polls of the same job do not overwrite a
        // skill the user picked locally.
        if (!object.optString("id").equals(boundJobId)) {
            JSONObject objectInput = object.optJSONObject("input");
            JSONObject objectSkill = objectInput == null ? null : objectInput.optJSONObject("scriptSkill");
            selectSkill(objectSkill == null ? "screenplay-spec" : objectSkill.optString("id", "screenplay-spec"),
                    objectSkill == null ? "规范原创剧本" : objectSkill.optString("name", "规范原创剧本"));
        }
        boundJobId = object.optString("id");
        job = object;
        jobId = object.optString("id");
        // Persists the id under jobKey() so the job can be found again later; load removes it when
        // the server reports the job missing.
        getPreferences(MODE_PRIVATE).edit().putString(jobKey(), jobId).apply();
        String st = object.optString("status");
        String phase = object.optString("phase");
        status.setText(running()
                ? phase.equals("analysis") ? "正在理解题材与表达…"
                : phase.equals("script") ? retried(object) > 0
                ? "第 " + retried(object) + " 轮重新生成中…" : "正在编写剧本…"
                : "正在准备成片…"
                : st.equals("awaiting_review")
                ? flowInfo == null ? "系统质检通过，可以确认这版剧本"
                : flowStageHint(flowInfo.optString("status", ""))
                : st.equals("done") ? "已完成"
                : st.equals("failed") ? "本次未完成，可重新发送创作要求"
                : "可以继续创作");
        // Sending stays disabled while an action is in flight or the job is queued or running.
        send.setEnabled(!busy && !running());
        renderSteps(object);
        // renderSteps and syncFlow run before the signature check, so they are refreshed even when
        // the JSON is unchanged.
        syncFlow(object);
        JSONObject artifacts = object.optJSONObject("artifacts");
        String signature = object.toString();
        // Identical JSON means nothing to redraw: only the next poll is rescheduled, 2 s while
        // running, 5 s while a flow step is pending.
        if (signature.equals(last)) {
            timer.removeCallbacks(poll);
            if (running() && visible) timer.postDelayed(poll, 2000);
            else if (visible && !plainMode && !st.equals("failed") && !st.equals("cancelled") && job != null
                    && flowPending()) timer.postDelayed(poll, 5000);
            return;
        }
        last = signature;
        // Scroll position and whether the view was within 100dp of the bottom are captured before
        // the list is cleared, so they can be restored afterwards.
        int before = scroll.getScrollY();
        boolean bottom = messages.getHeight() - before - scroll.getHeight() < dp(100);
        // Clips are released before their views are removed from messages.
        releaseClips();
        messages.removeAllViews();
        JSONObject input = object.optJSONObject("input");
        if (input != null) {
            String sourceUrl = input.optString("sourceUrl", "");
            // The heading text prefers sourceUrl, then topic, then brief; only a URL gets the
            // source label and a single line ellipsized in the middle.
            String label = sourceUrl.isEmpty() ? input.optString("topic", "") : sourceUrl;
            String topic = label.isEmpty() ? input.optString("brief", "") : label;
            boolean isUrl = !sourceUrl.isEmpty();
            LinearLayout requirement = col();
            requirement.setPadding(dp(16), dp(13), dp(16), dp(13));
            requirement.setBackground(NativeDesign.surface(this, -723461, -723461, 16, -1709837));
            TextView label14 = text(isUrl ? "来源 · 抖音链接" : "你的创作要求", 11, true);
            label14.setTextColor(-11972641);
            requirement.addView(label14);
            gap(requirement, 8);
            TextView topicText = text(topic, 15, false);
            topicText.setTextColor(-13881544);
            topicText.setLineSpacing(dp(4), 1.05f);
            if (isUrl) { topicText.setSingleLine(true); topicText.setEllipsize(TextUtils.TruncateAt.MIDDLE);
                topicText.setTextIsSelectable(true); }
            requirement.addView(topicText);
            messages.addView(requirement);
            gap(messages, 18);
        }
        renderWorkspace(object);
        if (st.equals("failed")) {
            String err = object.optString("error", "").trim();
            gap(messages, 14);
            LinearLayout fail = col();
            fail.setPadding(dp(13), dp(12), dp(13), dp(12));
            fail.setBackground(NativeDesign.surface(this, -134669, -134669, 12, -796707));
            fail.addView(text("这次没有生成完成", 13, true));
            gap(fail, 6);
            TextView explain = text(err.isEmpty() ? "系统在本次时长内没能把剧情收束好。" : err, 12, false);
            explain.setTextColor(-7586998);
            explain.setLineSpacing(dp(3), 1);
            explain.setMaxLines(6); explain.setEllipsize(TextUtils.TruncateAt.END);
            fail.addView(explain);
            JSONArray history = artifacts == null ? null : artifacts.optJSONArray("retryHistory");
            if (history != null && history.length() > 0) {
                gap(fail, 8);
                fail.addView(text("已自动重试 " + history.length() + " 轮，各轮未通过原因：", 10, true));
                // Shows at most the last three attempts while keeping their real round numbers:
                // with 5 entries, rounds 3, 4 and 5 are listed.
                for (int r = Math.max(0, history.length() - 3); r < history.length(); r++) {
                    JSONObject attempt = history.optJSONObject(r);
                    if (attempt == null) continue;
                    TextView reason = text("第" + (r + 1) + "轮：" + attempt.optString("reason"), 10, false);
                    reason.setTextColor(-7586998); reason.setLineSpacing(dp(2), 1);
                    reason.setMaxLines(3); reason.setEllipsize(TextUtils.TruncateAt.END);
                    fail.addView(reason);
                }
            }
            JSONArray tried = artifacts == null ? null : artifacts.optJSONArray("retryHistory");
            if (tried != null && tried.length() > 0) {
                gap(fail, 6);
                fail.addView(text("已自动重试 " + tried.length() + " 次（上限 3 次），仍未达到交付标准。", 10, false));
            }
            gap(fail, 8);
            // The retry button checks busy itself, because the card can outlive the moment it was
            // drawn.
            fail.addView(NativeDesign.button(this, "重新生成", false, () -> { if (!busy) action("retry", obj()); }));
            gap(fail, 8);
            TextView hint2 = text("可以直接调大下方「成片时长」，或把要求写得更聚焦后重新发送；剧本会保留在创作记录里。", 11, false);
            hint2.setTextColor(-6263946);
            hint2.setLineSpacing(dp(2), 1);
            fail.addView(hint2);
            messages.addView(fail);
        }
        // Effectively-final copy so the posted lambda can read it.
        boolean bottomFinal = bottom;
        // Runs after layout: scroll to the script result head on a new job or on the first time it
        // appears, to the top for a replaced idle job, to the bottom if the user was there, and
        // otherwise back to the saved position.
        scroll.post(() -> {
            View anchor = messages.findViewWithTag("script-result-head");
            if (anchor != null && (replaced || !resultScrolled)) {
                resultScrolled = true;
                scroll.smoothScrollTo(0, Math.max(0, anchor.getTop() - dp(6)));
            } else if (replaced && !running()) scroll.scrollTo(0, 0);
            else if (bottomFinal) scroll.smoothScrollTo(0, messages.getHeight());
            else scroll.scrollTo(0, before);
        });
        // Clearing first keeps at most one pending poll, whichever path scheduled it.
        timer.removeCallbacks(poll);
        if (running() && visible) timer.postDelayed(poll, 2000);
        else if (visible && !plainMode && !st.equals("failed") && !st.equals("cancelled") && job != null
                && flowPending()) timer.postDelayed(poll, 5000);
    }

    /**
     * Returns the script markdown cut to its first 1200 characters, or "" when there is no job,
     * script or markdown.
     */
    String seedText() {
        if (job == null) return "";
        JSONObject artifacts = job.optJSONObject("artifacts");
        if (artifacts == null) return "";
        JSONObject object = artifacts.optJSONObject("script");
        if (object == null) return "";
        String markdown = object.optString("screenplayMarkdown", "");
        return markdown.isEmpty() ? "" : markdown.length() > 1200 ? markdown.substring(0, 1200) : markdown;
    }

    /**
     * Fetches the current job in the background; it is skipped while closed, busy or with no job
     * id, so a new poll only starts after the previous one has been handled.
     */
    void load() {
        if (closed || busy || jobId.isEmpty()) return;
        // Id and generation are captured now and compared on return, so a response for an earlier
        // job or generation is never bound.
        String requested = jobId;
        int token = generation;
        io.execute(() -> {
            try {
                JSONObject result = api.productionGet("jobs/" + requested).getJSONObject("job");
                runOnUiThread(() -> { if (!closed && token == generation && requested.equals(jobId)) bind(result); });
            } catch (Exception error) {
                String message = String.valueOf(error.getMessage());
                // A not-found error is detected by substrings of the exception message; it clears
                // the saved id, the screen and the status, and polling stops because nothing is
                // rescheduled.
                if (message.contains("不存在") || message.contains("未找到") || message.contains("404")) {
                    runOnUiThread(() -> { if (closed) return; jobId = ""; boundJobId = "";
                        getPreferences(MODE_PRIVATE).edit().remove(jobKey()).apply(); last = "";
                        messages.removeAllViews(); guide(); status.setText(""); });
                    return;
                }
                // Any other failure retries after 5 s while the screen is visible;
                // Handler.postDelayed may be called from this worker thread.
                if (visible && !closed) timer.postDelayed(poll, 5000);
            }
        });
    }

    /**
     * Returns the furthest stage present in the job artifacts: 4 for any video, then 3 for
     * non-empty images, 2 for storyboard, 1 for script, and 0 for none or a null job.
     */
    int stepIndex(JSONObject object) {
        if (object == null) return 0;
        JSONObject artifacts = object.optJSONObject("artifacts");
        boolean script = artifacts != null && artifacts.optJSONObject("script") != null;
        boolean storyboard = artifacts != null && artifacts.optJSONObject("storyboard") != null;
        JSONArray images = artifacts == null ? null : artifacts.optJSONArray("images");
        boolean images2 = images != null && images.length() > 0;
        boolean video = artifacts != null &&
                (artifacts.optJSONObject("video") != null || (artifacts.optJSONArray("videos") != null &&
                        artifacts.optJSONArray("videos").length() > 0));
        if (video) return 4;
        return images2 ? 3 : storyboard ? 2 : script ? 1 : 0;
    }

    /**
     * Only queued and running count as active; a missing job or status is inactive.
     */
    boolean running() {
        String value = job == null ? "" : job.optString("status");
        return value.equals("queued") || value.equals("running");
    }

    /**
     * Sends the typed text, ignoring empty input, an action in flight and a job that is still
     * running.
     */
    void submit() {
        String value = input.getText().toString().trim();
        if (value.isEmpty() || busy) return;
        if (running()) { NativeDesign.notice(this, "当前正在创作，请完成后再发送修改意见"); return; }
        JSONObject object = job == null ? null : job.optJSONObject("input");
        JSONObject artifacts = job == null ? null : job.optJSONObject("artifacts");
        // A revision is sent only when the script is awaiting review and neither the skill nor the
        // duration has changed since the job was created; changing the duration from 120 to 180,
        // for example, starts a new job instead.
        if (job != null && job.optString("status").equals("awaiting_review")
                && selectedSkill.equals(jobSkill(job))
                && object != null && scriptSeconds == object.optInt("durationSeconds", 120)) {
            action("revise", obj("feedback", value, "scriptRevision",
                    artifacts == null ? 0 : artifacts.optInt("scriptRevision")));
        } else create(value);
    }

}
