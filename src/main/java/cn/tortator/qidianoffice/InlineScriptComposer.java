/*
 * Shows a sheet where the user pastes a share link and a brief, submits a script-creation job,
 * then follows and acts on that job inline. Network calls run on one background executor, and
 * their results are posted back to the main thread. Each main-thread update first checks live(),
 * and usually a generation counter, so replies that arrive after the sheet closes, after the
 * session changes or after a newer request are dropped. post sends actions, load polls the current
 * job every 2.5 s while it is queued or running, and render rebuilds the results area from the job
 * JSON. Dismissing the sheet shuts the executor down, so show must not be called again on the same
 * instance.
 */
package cn.tortator.qidianoffice;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class InlineScriptComposer {
    private final Activity activity;
    private final NativeApi api;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    /**
     * The session is captured at construction; once the api reports a different session, live()
     * turns false and all pending results are ignored.
     */
    private final String session;
    private NativeSheet page;
    private LinearLayout results;
    private TextView notice;
    private TextView submit;
    /**
     * Set when the sheet is dismissed and never reset.
     */
    private boolean closed;
    /**
     * True while a post is in flight; it blocks further posts and polling.
     */
    private boolean busy;
    /**
     * Incremented on every post and on dismiss; async callbacks compare it with the value they
     * captured to discard stale replies.
     */
    private int generation;
    private String jobId = "";
    /**
     * Text of the last rendered job, used to skip rebuilding when nothing has changed.
     */
    private String fingerprint = "";
    /**
     * Idempotency key for a create request, paired with requestBody, the body it was generated
     * for.
     */
    private String requestId = "";
    private String requestBody = "";
    /**
     * The latest job received, read by running() even when render skips the rebuild.
     */
    private JSONObject current;
    /**
     * A single Runnable instance, so removeCallbacks can cancel a queued poll.
     */
    private final Runnable poll = this::load;

    InlineScriptComposer(Activity activity, NativeApi api) {
        this.activity = activity;
        this.api = api;
        session = api.sessionValue();
    }

    private LinearLayout column() {
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        return layout;
    }

    private TextView text(String value, int sp, boolean bold) {
        TextView view = new TextView(activity);
        NativeDesign.type(view, sp, -15131617, bold);
        view.setText(value);
        return view;
    }

    private void gap(LinearLayout layout, int dp) {
        layout.addView(new View(activity), new LinearLayout.LayoutParams(1, NativeDesign.dp(activity, dp)));
    }

    private EditText input(String hint) {
        EditText edit = new EditText(activity);
        edit.setHint(hint);
        edit.setSingleLine(false);
        edit.setMinLines(3);
        edit.setGravity(Gravity.TOP);
        NativeDesign.input(edit);
        return edit;
    }

    private void field(LinearLayout layout, String label, View input) {
        gap(layout, 16);
        layout.addView(text(label, 13, true));
        gap(layout, 8);
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT.
        layout.addView(input, new LinearLayout.LayoutParams(-1, -2));
    }

    /**
     * The UI may be touched only while every one of these conditions holds.
     */
    private boolean live() {
        return !closed && !activity.isFinishing() && !activity.isDestroyed()
                && session.equals(api.sessionValue()) && page != null && page.isShowing();
    }

    NativeSheet show(String title) {
        LinearLayout content = column();
        TextView cost = text("", 12, false);
        content.addView(cost);
        EditText linkInput = input("粘贴抖音分享链接");
        EditText briefInput = input("例如：保留原片讽刺意味，改写成职场故事，对白更有情绪");
        linkInput.setMinLines(2);
        linkInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI
                | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        field(content, "视频链接", linkInput);
        field(content, "创作要求", briefInput);
        gap(content, 20);
        submit = NativeDesign.button(activity, "开始创作", true, () -> {});
        content.addView(submit);
        notice = text("", 13, false);
        gap(content, 8);
        content.addView(notice);
        gap(content, 20);
        results = column();
        results.setContentDescription("剧本直接展示区域");
        content.addView(results);
        page = new NativeSheet(activity, title, content);
        // On dismiss, the generation bump invalidates callbacks already queued, removing handler
        // messages drops pending polls, and shutdownNow interrupts background work.
        page.setOnDismissListener(dialog -> {
            closed = true;
            generation++;
            handler.removeCallbacksAndMessages(null);
            io.shutdownNow();
        });
        page.show();
        submit.setOnClickListener(view -> {
            String link = linkInput.getText().toString().trim();
            String brief = briefInput.getText().toString().trim();
            if (link.isEmpty()) {
                linkInput.setError("请填写抖音视频链接");
                return;
            }
            JSONObject body = creationRequest(link, brief);
            String encoded = body.toString();
            // Reuse the idempotency key while the request body is unchanged.
            if (!encoded.equals(requestBody)) {
                // A changed link or brief gets a fresh key; an identical resubmission after a
                // failed post reuses the old one.
                requestId = UUID.randomUUID().toString();
                requestBody = encoded;
            }
            post("jobs", body, requestId, true);
        });
        // Captured before the background load, so a submit started in the meantime, which bumps
        // generation, takes precedence over the restored job.
        int ownerGeneration = generation;
        io.execute(() -> {
            try {
                JSONObject points = api.get("points");
                // If the "costs" object is missing, the estimate is 0 and the cost line shows the
                // free text.
                int estimate = points.optJSONObject("costs") == null ? 0 : points.optJSONObject("costs").optInt("script");
                handler.post(() -> {
                    if (live()) cost.setText(estimate > 0
                            ? "本次消耗 " + estimate + " 积分 · 可用 " + NativeDesign.points(points.opt("balance"))
                            : "本次免费");
                });
            } catch (Exception ignored) {
            }
            try {
                // Restores the job at index 0 of the list, so reopening the sheet continues
                // following it.
                JSONArray jobs = api.productionGet("jobs").optJSONArray("jobs");
                if (jobs == null || jobs.length() == 0) return;
                String recent = jobs.getJSONObject(0).getString("id");
                JSONObject job = api.productionGet("jobs/" + recent).getJSONObject("job");
                handler.post(() -> {
                    // Also skipped while busy, because an in-flight submission will render its own
                    // job.
                    if (!live() || ownerGeneration != generation || busy) return;
                    jobId = recent;
                    render(job);
                    schedule();
                });
            } catch (Exception error) {
                handler.post(() -> {
                    if (live() && ownerGeneration == generation && !busy)
                        notice.setText(UserMessages.error(error));
                });
            }
        });
        return page;
    }

    private void post(String suffix, JSONObject body, String key, boolean created) {
        // The busy check stops rapid taps from sending duplicate submissions.
        if (busy || !live()) return;
        busy = true;
        // Bumping generation here makes any load already in flight discard its reply.
        generation++;
        // Polling pauses during the post; schedule restarts it once the reply arrives.
        handler.removeCallbacks(poll);
        submit.setEnabled(false);
        notice.setText(created ? "正在提交创作…" : "正在提交…");
        io.execute(() -> {
            try {
                JSONObject response = api.productionPost(suffix, body, key);
                JSONObject job = response.optJSONObject("job");
                handler.post(() -> {
                    if (!live()) return;
                    busy = false;
                    notice.setText("");
                    if (created) {
                        // Clears the key after a successful create, so submitting the same text
                        // later starts a new job instead of replaying this one.
                        requestBody = "";
                        requestId = "";
                    }
                    if (job != null) {
                        jobId = job.optString("id");
                        render(job);
                    }
                    // Submit stays disabled while the returned job is queued or running.
                    submit.setEnabled(!running());
                    schedule();
                });
            } catch (Exception error) {
                handler.post(() -> {
                    if (!live()) return;
                    busy = false;
                    notice.setText(UserMessages.error(error));
                    submit.setEnabled(!running());
                    schedule();
                });
            }
        });
    }

    private boolean running() {
        // Only "queued" and "running" count as in progress; any other status, or no job at all,
        // stops polling.
        return current != null && Arrays.asList("queued", "running").contains(current.optString("status"));
    }

    private void schedule() {
        handler.removeCallbacks(poll);
        // Removing the old callback first keeps at most one poll pending.
        if (live() && running()) handler.postDelayed(poll, 2500);
    }

    private void load() {
        // Does nothing while a post is in flight or no job is known; the post's reply calls
        // schedule again.
        if (!live() || busy || jobId.isEmpty()) return;
        // The job id and generation are captured so that replies for a different job, or replies
        // arriving after a newer post, are discarded.
        String owner = jobId;
        int ownerGeneration = generation;
        io.execute(() -> {
            try {
                JSONObject job = api.productionGet("jobs/" + owner).getJSONObject("job");
                handler.post(() -> {
                    if (live() && ownerGeneration == generation && owner.equals(jobId)) {
                        notice.setText("");
                        render(job);
                        schedule();
                    }
                });
            } catch (Exception error) {
                handler.post(() -> {
                    if (live() && ownerGeneration == generation) {
                        // A failed poll keeps retrying at the same interval while the last known
                        // job still counts as running.
                        notice.setText("暂时未能同步，正在重试");
                        schedule();
                    }
                });
            }
        });
    }

    void render(JSONObject job) {
        current = job;
        String next = job.toString();
        // Identical JSON text skips the rebuild, so polling an unchanged job leaves the views as
        // they are.
        if (next.equals(fingerprint)) return;
        fingerprint = next;
        results.removeAllViews();
        String status = job.optString("status");
        String phase = job.optString("phase");
        // Maps status and phase to a stage label. A running job whose phase is neither "analysis"
        // nor "script" gets the third running label, and any unrecognised status gets the last
        // label.
        String stage = status.equals("queued") ? "排队中"
                : status.equals("running") ? (phase.equals("analysis") ? "正在分析素材"
                : phase.equals("script") ? "正在创作剧本" : "正在生成分镜")
                : status.equals("awaiting_review") ? "剧本待你审核"
                : status.equals("awaiting_source") ? "暂时无法读取视频，请更换链接重试"
                : status.equals("done") ? "已完成"
                : status.equals("cancelled") ? "已取消" : "创作未完成";
        results.addView(text("创作成果", 20, true));
        gap(results, 10);
        results.addView(text(stage, 14, true));
        submit.setEnabled(!busy && !running());
        JSONObject artifacts = job.optJSONObject("artifacts");
        // Revision is 0 when there are no artifacts, and the number is sent back with the approve
        // and revise actions.
        int revision = artifacts == null ? 0 : artifacts.optInt("scriptRevision");
        if (revision > 0) {
            gap(results, 8);
            results.addView(text("剧本第 " + revision + " 版", 12, false));
        }
        // The job error is shown for every status except awaiting_source, whose stage label
        // already describes the problem.
        if (!status.equals("awaiting_source") && !job.optString("error").isEmpty()) {
            gap(results, 10);
            results.addView(text(UserMessages.error(job.optString("error")), 14, false));
        }
        if (artifacts != null)
            results.addView(CreationResultView.build(activity, artifacts));
        // The copy button appears only when formatResult returns non-empty text.
        String copyable = ProductionActivity.formatResult(job);
        if (!copyable.isEmpty()) {
            gap(results, 22);
            results.addView(NativeDesign.button(activity, "复制全文", false, () -> {
                ClipboardManager clipboard = (ClipboardManager) activity
                        .getSystemService(Context.CLIPBOARD_SERVICE);
                clipboard.setPrimaryClip(ClipData.newPlainText("创作成果", copyable));
                Toast.makeText(activity, "已复制", Toast.LENGTH_SHORT).show();
            }));
        }
        String id = job.optString("id");
        if (status.equals("awaiting_review")) {
            gap(results, 24);
            // Review posts pass an empty key and created=false, so they leave the create key and
            // body untouched.
            results.addView(new ScriptReviewPanel(activity, revision,
                    () -> post("jobs/" + id + "/approve", obj("scriptRevision", revision), "", false),
                    feedback -> post("jobs/" + id + "/revise", obj(
                            "feedback", feedback, "scriptRevision", revision), "", false)),
                    new LinearLayout.LayoutParams(-1, -2));
        }
        // The cancel button is offered only while the job is queued or running.
        if (running()) {
            gap(results, 12);
            results.addView(NativeDesign.button(activity, "取消任务", false,
                    () -> post("jobs/" + id + "/cancel", obj(), "", false)));
        }
    }

    /**
     * Both fields are trimmed, and a blank brief is replaced with a default instruction.
     */
    static JSONObject creationRequest(String link, String brief) {
        return obj("sourceUrl", link.trim(), "brief",
                brief.trim().isEmpty() ? "分析参考内容并创作同类型原创剧本" : brief.trim());
    }

    // Builds a JSON object from alternating key/value arguments.
    private static JSONObject obj(Object... values) {
        // Even positions are keys, converted with toString. Example: obj("feedback", f,
        // "scriptRevision", 3) gives {"feedback":f,"scriptRevision":3}, and obj() gives {}.
        JSONObject object = new JSONObject();
        try {
            for (int index = 0; index < values.length; index += 2)
                object.put(values[index].toString(), values[index + 1]);
        } catch (JSONException ignored) {
        }
        return object;
    }
}
