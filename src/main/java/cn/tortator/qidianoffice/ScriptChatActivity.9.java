/*
 * Drives a chat-style screen that sends a topic or link to a remote production service, then
 * retries, revises or advances the job that comes back. Every network call runs on the
 * single-thread executor `io` and posts its result back to the UI thread. There, `busy` blocks
 * overlapping submissions and `closed` stops view updates once the screen is gone. A successful
 * create stores the returned job id in preferences and calls `load`; with no job id the screen
 * falls back to `guide`. Skill and duration choices are saved under `key()` and fill in the body
 * of the next create.
 */
package cn.tortator.qidianoffice;

import android.content.Context;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ScriptChatActivity extends NativeActivity {
    /**
     * One worker thread, so submissions and the skill and history fetches run one at a time, in
     * the order they were queued.
     */
    final ExecutorService io = Executors.newSingleThreadExecutor();
    LinearLayout messages; EditText input; TextView status;
    /**
     * When true, `create` asks for script-only output and omits the model and aspect-ratio fields;
     * the texts in `guide` and the filtering in `history` also depend on it.
     */
    boolean plainMode;

    /**
     * `busy` is set before a request starts and cleared on the UI thread on both the success and
     * failure paths; `closed` makes those callbacks return without touching any view.
     */
    NativeApi api; boolean busy; boolean closed;
    /**
     * `reviewTotalSeconds` follows `scriptSeconds` whenever a script duration is picked, but
     * `chooseReviewDuration` can change it on its own afterwards.
     */
    int reviewTotalSeconds = 120, scriptSeconds = 120; TextView durationButton;
    /**
     * `last`, `flowInfo` and `lastFlowSync` are reset together after every successful submission,
     * just before `load` runs.
     */
    long lastFlowSync = 0L; String jobId = "", last = "", requestId = "";
    /**
     * Fingerprint of the last create request; `create` compares against it to decide whether a new
     * `requestId` is needed.
     */
    String draft = "";
    String boundJobId = "";
    JSONObject job;

    GenerationSettings genSettings; 
    JSONObject flowInfo; String selectedSkill = "family-satire"; String selectedSkillName = "中式家庭讽刺";
    JSONArray skillItems = new JSONArray(); TextView skillButton;

    void create(String topic) {
        if (busy) return;
        // The limit is checked on the raw topic, before the prefix is added.
        if (topic.length() > 2000) { NativeDesign.notice(this, "创作要求最多2000字"); return; }
        // Any topic that contains an https link is sent whole as the source URL, including the
        // text around the link.
        String link = topic.contains("https://") ? topic : "";
        String admirationPrefix = "理解原作的真正含义，借鉴题材与情绪机制，创作同类型的新故事。附加要求：";
        // The prefix can push a topic that passed the check above past 2000 characters; for a
        // 1990-character topic the brief is longer than 2000, and its tail is cut off.
        String brief = admirationPrefix + topic; if (brief.length() > 2000) brief = brief.substring(0, 2000);
        // A link gets the rewrite brief; a plain topic is sent as its own brief
        JSONObject body = link.isEmpty() ? obj("topic", topic, "brief", topic) : obj("sourceUrl", link, "brief", brief);
        try { body.put("skillId", selectedSkill); body.put("durationSeconds", scriptSeconds);
             body.put("autoStoryboard", false);
             body.put("scriptOnly", plainMode); body.put("shortVideoRules", true); 
            // With `genSettings` null, both model ids are sent empty and the ratio falls back to
            // "4:3".
            if (!plainMode) { body.put("imageModelId", genSettings == null ? "" : genSettings.imageId); body.put("videoModelId", genSettings == null ? "" : genSettings.videoId); body.put("aspectRatio", genSettings == null ? "4:3" : genSettings.ratio); } } catch (Exception ignored) {}
        // Same request keeps its id so a resend is not created twice
        String fp = topic + "\n" + selectedSkill + "\n" + scriptSeconds;
        // Example: sending the same topic, skill and duration again reuses the `requestId` as the
        // idempotency key, while changing 120 to 60 seconds creates a fresh UUID.
        if (!fp.equals(draft)) { requestId = UUID.randomUUID().toString(); draft = fp; }
        post("jobs", body, requestId, true);
    }

    /**
     * Opens a sheet with optional feedback; the input is only checked when the button is tapped.
     */
    void promptRegenerate(int version, int seconds) {
        if (busy) return;
        LinearLayout box = col(); box.addView(text("希望这一版怎么改？留空就直接重新生成一版。", 12, false));
        gap(box, 10); EditText feedback = new EditText(this);
        feedback.setHint("可选，例如：开头先让人物把期待说出来，结尾补上他的反应"); feedback.setMinLines(3); feedback.setMaxLines(6);
        feedback.setGravity(Gravity.TOP); feedback.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        NativeDesign.input(feedback); NativeDesign.scrollableEditor(feedback); box.addView(feedback);
        final NativeSheet sheet = new NativeSheet(this, "重新生成剧本", box);
        gap(box, 14); box.addView(NativeDesign.button(this, "重新生成", true, () -> {
            String text = feedback.getText().toString().trim();
            // Text that is too long keeps the sheet open and shows the error on the field.
            if (text.length() > 1000) { feedback.setError("最多 1000 字"); return; }
            sheet.dismiss(); regenerateScript(text, version, seconds);
        })); sheet.show();
    }

    /**
     * Empty feedback goes to the retry endpoint with only the revision and seconds; non-empty
     * feedback goes to revise and adds the feedback. No idempotency key is sent, and `jobId` is
     * left as it is, so success always reloads the current job.
     */
    void regenerateScript(String feedback, int version, int seconds) {
        if (jobId.isEmpty() || busy)  return;
        busy = true; status.setText("正在重新生成剧本…");
        // Example: jobId "abc" with empty feedback gives "jobs/abc/retry".
        final String path = "jobs/" + jobId + "/" + (feedback.isEmpty() ? "retry" : "revise");
        final JSONObject body = feedback.isEmpty() ? obj("scriptRevision", version, "totalSeconds", seconds) : obj("scriptRevision", version, "totalSeconds", seconds, "feedback", feedback);
        io.execute(() -> { try {api.productionPost(path, body, ""); runOnUiThread(() -> { busy = false; if (closed)  return;
            status.setText(""); last = ""; flowInfo = null; lastFlowSync = 0L; NativeDesign.notice(this, feedback.isEmpty() ? "已提交重新生成，完成后会在这里提示" : "已按你的意见重新生成，完成后会在这里提示");
            load(); }); } catch (Exception e) { runOnUiThread(() -> { busy = false; if (closed)  return; status.setText(""); NativeDesign.notice(this, UserMessages.error(e)); }); } });
    }

    /**
     * Runs a named action on the current job; a null body becomes an empty object, and the call is
     * not treated as a creation.
     */
    void action(String action, JSONObject body) {
        if (jobId.isEmpty() || busy)  return;
        post("jobs/" + jobId + "/" + action, body == null ? obj() : body, "", false);
    }

    /**
     * Shared submission path. With `created` true, the returned job.id becomes both `jobId` and
     * `boundJobId`, is saved under `jobKey()`, and the input box is cleared. Afterwards it loads
     * when a job id is known and shows the guide otherwise.
     */
    void post(String path, JSONObject body, String idempotencyKey, boolean created) {
        // Checked again here because `post` can be reached directly, not only through `create` and
        // `action`, which check it too.
        if (busy)  return; busy = true;
        status.setText(created ? "正在提交创作要求…" : "正在提交…");
        final JSONObject sent = body == null ? obj() : body;
        String safeKey = idempotencyKey == null ? "" : idempotencyKey;
        io.execute(() -> {
            try {
                JSONObject response = api.productionPost(path, sent, safeKey);
                JSONObject createdJob = response.optJSONObject("job");
                // A response with no job object gives an empty id, which leaves the previous
                // `jobId` in place.
                String firstId = createdJob == null ? "" : createdJob.optString("id");
                runOnUiThread(() -> { busy = false; if (closed)  return; status.setText(""); if (created) { if (!firstId.isEmpty()) { jobId = firstId; boundJobId = firstId; getPreferences(Context.MODE_PRIVATE).edit().putString(jobKey(), firstId).apply(); }
                    if (input != null) input.setText(""); } last = ""; flowInfo = null; lastFlowSync = 0L; if (!jobId.isEmpty()) load(); else guide(); });
            } catch (Exception e) { runOnUiThread(() -> { busy = false; if (closed)  return; status.setText(""); NativeDesign.notice(this, UserMessages.error(e)); }); }
        });
    }

    /**
     * Clears `messages` and rebuilds the empty-state help from scratch on every call.
     */
    void guide() {
        messages.removeAllViews(); LinearLayout header = col(); header.setPadding(dp(3), dp(12), dp(3), 0);
        header.addView(text("怎么用", 17, true)); gap(header, 5);
        TextView subtitle = text("一条链接或一句题材，就能开始。", 12, false); subtitle.setTextColor(0xFF68717F); header.addView(subtitle);
        messages.addView(header); gap(messages, 16);
        // The wording of the third step depends on `plainMode`.
        String[][] steps = {{"1", "贴抖音链接，或直接写你想拍的故事"}, {"2", "选好 Skill 和成片时长，点发送"}, {"3", plainMode ? "生成后可直接复制剧本，不会进入后续环节" : "拿到剧本后可继续分镜、图片、视频"}};
        for (String[] step : steps) {
            LinearLayout line = row(); TextView number = text(step[0], 10, true); number.setTextColor(0xFF494FDF);
            number.setGravity(Gravity.CENTER); number.setBackground(NativeDesign.surface(this, 0xFFEEEFFF, 0xFFEEEFFF, 11, 0));
            line.addView(number, new LinearLayout.LayoutParams(dp(20), dp(20))); TextView content = text(step[1], 13, false);
            content.setTextColor(0xFF4B5266); content.setLineSpacing(dp(3), 1); LinearLayout.LayoutParams par = new LinearLayout.LayoutParams(0, -2, 1);
            par.leftMargin = dp(10); line.addView(content, par); messages.addView(line); gap(messages, 9);
        }
        gap(messages, 18); messages.addView(text("试试这些题材", 13, true)); gap(messages, 10);
        String[][] examples = {{"家庭 · 现实讽刺", "家庭聚餐上，三兄妹为父亲的住院费争执，最后是平时最没话语权的小女儿拿出了钱。要有具体对白和反转，结尾不煽情。"}, {"职场 · 抢功反转", "公司庆功宴上，领导把实习生做的方案说成自己的，实习生没有争辩，只是把投屏切回了自己的版本。"}, {"婚恋 · 体面与算计", "相亲饭局，男方母亲反复强调门当户对，女方安静听完，拿出一张写着自己名字的房产证。"}};
        for (String[] item : examples) { final String targetTopic = item[1]; LinearLayout card = col(); card.setPadding(dp(14), dp(13), dp(14), dp(13));
            card.setBackground(NativeDesign.surface(this, 0xFFFFFFFF, 0xFFFAFBFF, 14, 0xFFE2E2E7)); TextView tag = text(item[0], 9, true);
            tag.setTextColor(0xFF494FDF); card.addView(tag); gap(card, 6); TextView summary = text(targetTopic, 12, false);
            summary.setTextColor(0xFF4B5266); summary.setLineSpacing(dp(3), 1); summary.setMaxLines(3); summary.setEllipsize(TextUtils.TruncateAt.END);
            // While `running()` is true a tap does nothing; otherwise the example is copied into
            // the input and the cursor is moved to its end.
            card.addView(summary); card.setOnClickListener(view -> { if (running())  return; if (input != null) { input.setText(targetTopic);
                input.setSelection(targetTopic.length()); } NativeDesign.notice(this, "已填入输入框，可直接发送或先改一改"); }); card.setContentDescription("示例题材：" + item[0]);
            NativeMotion.bind(card); messages.addView(card); gap(messages, 10);
        }
        gap(messages, 16); TextView note = text(plainMode ? "只写剧本，不进入分镜与视频。" : "剧本确认后会自动继续分镜、人物图和视频，每一步都能在这里审核。", 11, false);
        note.setTextColor(0xFF68717F); note.setLineSpacing(dp(2), 1); messages.addView(note);
    }

    /**
     * Counts the entries in artifacts.retryHistory; a null job or a missing object or array gives
     * 0.
     */
    int retried(JSONObject job) { JSONObject artifacts = job == null ? null : job.optJSONObject("artifacts"); JSONArray items = artifacts == null ? null : artifacts.optJSONArray("retryHistory"); return items == null ? 0 : items.length(); }

    /**
     * Falls back to "screenplay-spec" when input.scriptSkill is missing or has no id; `job` itself
     * must not be null here.
     */
    String jobSkill(JSONObject job) { JSONObject input = job.optJSONObject("input"); JSONObject skill = input == null ? null : input.optJSONObject("scriptSkill"); return skill != null ? skill.optString("id", "screenplay-spec") : "screenplay-spec"; }

    void selectSkill(String id, String name) {
        // Saved under `key()` with fixed suffixes, so the next screen opened with the same key
        // starts from this choice.
        selectedSkill = id; selectedSkillName = name; getPreferences(Context.MODE_PRIVATE).edit().putString(key() + "-skill", id).putString(key() + "-skill-name", name).apply();
        if (skillButton != null) skillButton.setText(name + "  ›"); refreshConfigSummary();
    }

    /**
     * Fetch errors are ignored and `skillItems` keeps its old value, so `chooseSkill` keeps asking
     * the user to try again.
     */
    void fetchSkills() { io.execute(() -> { try { JSONArray items = api.productionGet("skills").getJSONArray("items"); runOnUiThread(() -> { if (!closed) skillItems = items; }); } catch (Exception ignored) {} }); }

    void chooseScriptDuration() {
        if (busy || running())  { NativeDesign.notice(this, "本次时长已保存，创作完成后可调整"); return; }
        // Preselects the option equal to `scriptSeconds`, or the first one (15) when none matches.
        // Details fall into three groups: up to 60, up to 180, and longer; for example, 90 gets
        // the regular-length text.
        final int[] values = {15, 30, 45, 60, 90, 120, 180, 300, 600, 900, 1200, 1800}; String[] labels = new String[values.length];
                String[] details = new String[values.length]; int selected = 0; for (int index = 0; index < values.length; index++) {
                    labels[index] = durationLabel(values[index]); details[index] = values[index] <= 60 ? "短片段，节奏快" : values[index] <= 180 ? "常规短剧篇幅" : "长剧本，适合多场景"; if (values[index] == scriptSeconds)  selected = index; }
                ChoiceSheet.show(this, "选择成片时长", "决定剧本篇幅与对白密度，创作中不可修改", labels, details, selected, (c) -> { scriptSeconds = values[c];
                    reviewTotalSeconds = scriptSeconds; getPreferences(Context.MODE_PRIVATE).edit().putInt(key() + "-seconds", scriptSeconds).apply();
                    if (durationButton != null) durationButton.setText(durationLabel(scriptSeconds) + "  ›"); NativeDesign.notice(this, "成片时长已切换为 " + durationLabel(scriptSeconds)); refreshConfigSummary(); });
    }

    void chooseReviewDuration() {
        // The button matching `reviewTotalSeconds` is highlighted; a pick clears `last` and binds
        // the current job again so it re-renders with the new total. This value is not saved to
        // preferences.
        LinearLayout box = col(); final NativeSheet sheet = new NativeSheet(this, "分镜总时长", box); final int[] values = {15, 30, 45, 60, 90, 120, 180, 300, 600, 900};
        for (final int v : values) { box.addView(NativeDesign.button(this, v + "秒", v == reviewTotalSeconds, () -> { reviewTotalSeconds = v;
            sheet.dismiss(); last = ""; if (job != null) bind(job); })); gap(box, 8); }
        sheet.show();
    }

    void chooseSkill() {
        if (busy || running())  { NativeDesign.notice(this, "本次创作使用的 Skill 已保存，完成后可切换"); return; }
        // An empty list only starts an async fetch; the user has to open the chooser again once it
        // arrives.
        if (skillItems.length() == 0) { fetchSkills(); NativeDesign.notice(this, "正在加载 Skill，请稍后重试");
            return; }
        String[] labels = new String[skillItems.length()]; String[] details = new String[skillItems.length()]; int selected = 0;
        // Null entries get empty labels so indices stay aligned with `skillItems`, letting the
        // chosen index `c` map back to the same item.
        for (int index = 0; index < skillItems.length(); index++) { JSONObject item = skillItems.optJSONObject(index); if (item == null) { labels[index] = ""; details[index] = ""; continue; }
            labels[index] = item.optString("name"); details[index] = item.optString("description"); if (selectedSkill.equals(item.optString("id")))  selected = index; }
        ChoiceSheet.show(this, "选择剧本 Skill", "选择后立即应用，下次发送生效", labels, details, selected, (c) -> { JSONObject item = skillItems.optJSONObject(c); if (item == null)  return;
            // The extra notice appears only when the current job was created with a different
            // skill.
            String id = item.optString("id"); String name = item.optString("name"); selectSkill(id, name); if (job != null && !id.equals(jobSkill(job)))
                NativeDesign.notice(this, "已切换为「" + name + "」，下次发送将创建新剧本"); });
    }

    /** Loads the creation records and shows them in a sheet. */
    void history() { io.execute(() -> { try { JSONArray jobs = api.productionGet("jobs").getJSONArray("jobs"); final JSONArray visible = plainMode ? jobs : unfinished(jobs);
                // In plain mode every job is shown; otherwise the list first goes through
                // `unfinished`. The error path shows its notice without checking `closed`.
                runOnUiThread(() -> { if (closed)  return; LinearLayout box = col(); NativeSheet sheet = new NativeSheet(this, "创作记录", box); renderHistory(box, visible, sheet); sheet.show(); }); } catch (Exception e) { runOnUiThread(() -> NativeDesign.notice(this, UserMessages.error(e))); } }); }

    /**
     * Copies non-null job objects in their original order and stops at 30, without looking at
     * their state; a null list gives an empty array.
     */
    JSONArray unfinished(JSONArray jobs) { JSONArray items = new JSONArray(); if (jobs == null)  return items; for (int index = 0; index < jobs.length(); index++) {
        JSONObject item = jobs.optJSONObject(index); if (item == null)  continue; items.put(item); if (items.length() >= 30)  return items; } return items; }
}
