/*
 * Builds the script-chat screen's collapsible work cards for the script and the storyboard, and
 * sends per-segment actions of a creative flow to the server. Requests run on a single-thread
 * executor, and their results are applied back on the UI thread. There, `busy` stops overlapping
 * requests and `closed` stops view updates once the screen has ended. `flowInfo` and `job` hold
 * the latest server state, and `defaultSectionOpen` reads them to choose which cards start open.
 * `sectionOpen` and `fullOpen` remember the user's toggles by key, so those choices survive when
 * the cards are built again.
 */
package cn.tortator.qidianoffice;

import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ScriptChatActivity extends NativeActivity {
    NativeApi api;
    /**
     * Set before a segment request and cleared on the UI thread on both success and failure; click
     * handlers check it and do nothing while a request is in flight.
     */
    boolean busy;
    /**
     * When true, the request callbacks clear `busy` and then return without touching views or
     * state.
     */
    boolean closed;
    JSONObject flowInfo;
    GenerationSettings genSettings;
    JSONObject job;
    boolean plainMode;
    boolean scrollToVideo;
    TextView status;
    /**
     * Fallback duration in seconds, used only when the job carries no `input.durationSeconds`.
     */
    int scriptSeconds = 120;
    /**
     * Stamped with the current time after each successful segment call.
     */
    long lastFlowSync = 0L;
    String jobId = "";
    String last = "";
    /**
     * Single thread, so network calls run one at a time in the order they were submitted.
     */
    final ExecutorService io = Executors.newSingleThreadExecutor();
    /**
     * Per-card open state chosen by the user; a missing key means the card's computed default
     * applies.
     */
    final HashMap<String, Boolean> sectionOpen = new HashMap<>();
    /**
     * Per-block "show full text" state; a missing key counts as collapsed.
     */
    final HashMap<String, Boolean> fullOpen = new HashMap<>();

    // 分段操作：提交 / 保存描绘词 / 重做，结果以服务器返回的 flow 为准
    void flowSegment(int i, String action, String reference, String reason, Consumer<Boolean> callback) {
        // Without a flow, or while another request is running, the callback gets false at once and
        // nothing is sent.
        if (flowInfo == null || busy) { if (callback != null) callback.accept(false); return; }
        // A flow with no id is treated the same as no flow.
        String flowId = flowInfo.optString("id"); if (flowId.isEmpty()) { if (callback != null) callback.accept(false); return; }
        boolean redo = "redo".equals(action);
        // Set here, before the background work starts, so a second tap during the request is
        // rejected by the guard above.
        busy = true;
        status.setText(action.equals("save") ? "正在保存…" : redo ? "正在重新排队…" : "正在提交生成…");
        // Sends the revision this screen last saw, together with the segment index and action; a
        // null reason becomes an empty feedback string.
        JSONObject body = obj("revision", flowInfo.optInt("revision"), "index", i, "action", action, "prompt", reference, "feedback", reason == null ? "" : reason);
        // Only the `flow` object of the response is kept, and it replaces `flowInfo` only when it
        // is present.
        io.execute(() -> { try { JSONObject data = api.post("creative-flows/" + flowId + "/segment", body).optJSONObject("flow"); runOnUiThread(() -> {
            // `busy` is cleared before the `closed` check, so the flag is never left set after the
            // screen ends.
            busy = false; if (closed) return;
            status.setText("");
            if (data != null) flowInfo = data;
            NativeDesign.notice(this, action.equals("submit") ? "已提交，正在生成这一段" : redo ? "已重新提交，正在重做这一段" : "描绘词已保存");
            // Every action except "save" asks the next render to scroll to the video area.
            if (!action.equals("save")) scrollToVideo = true;
            lastFlowSync = System.currentTimeMillis(); last = "";
            if (callback != null) callback.accept(true);
            // Redraws from the current job so the views reflect the updated flow.
            if (job != null) bind(job);
        }); } catch (Exception error) { runOnUiThread(() -> {
            busy = false; if (closed) return;
            status.setText("");
            NativeDesign.notice(this, UserMessages.error(error));
            if (callback != null) callback.accept(false);
        }); } });
    }

    /**
     * Picks a card's initial open state from the flow and job status. For example, flow status
     * "images_generating" opens "storyboard" but not "image", which opens only at
     * "awaiting_images_review" or at statuses starting with "video". Any other key falls through
     * to the video rule at the end.
     */
    boolean defaultSectionOpen(String key) {
        String flow = flowInfo == null ? "" : flowInfo.optString("status", "");
        String jobStatus = job == null ? "" : job.optString("status");
        // The script card also opens when there is no flow status yet, because `flow` becomes ""
        // when `flowInfo` is null.
        if (key.equals("script")) return running() || jobStatus.equals("awaiting_review") || flow.isEmpty();
        if (key.equals("storyboard")) return flow.startsWith("storyboard_") || flow.equals("awaiting_storyboard_review") || flow.startsWith("images_") || flow.equals("awaiting_images_review");
        if (key.equals("image")) return flow.equals("awaiting_images_review") || flow.startsWith("video");
        // Existing videos count only if the flow status is non-empty, as the final condition
        // requires.
        boolean workStarted = (flowInfo != null && flowInfo.optJSONArray("videos") != null && flowInfo.optJSONArray("videos").length() > 0);
        return flow.startsWith("video") || flow.equals("videos_generating") || flow.equals("awaiting_video_review") || flow.equals("done") || workStarted && !flow.equals("");
    }

    /**
     * Returns a pair of ARGB colors for a status label; a null or unrecognised label gets the last
     * pair.
     */
    int[] panelTone(String status) {
        // 返回 {徽标文字色, 徽标底色}
        if ("已完成".equals(status)) return new int[]{-15820178, -1443599};
        // These three waiting labels share one color pair.
        if ("待处理".equals(status) || "待审核".equals(status) || "待确认".equals(status)) return new int[]{-6264302, -2592};
        if ("进行中".equals(status)) return new int[]{-11839784, -1118209};
        if ("未完成".equals(status)) return new int[]{-5040068, -135439};
        return new int[]{-8682858, -855048};
    }

    /** 单个折叠块：内容默认收起到限定高度，“展开全文/收起”切换。 */
    LinearLayout foldBlock(String key, String label, View content, boolean lengthFold) {
        // Read once at build time; the click handler below reads the map again so that repeated
        // taps alternate correctly.
        final boolean full = java.lang.Boolean.TRUE.equals(fullOpen.get(key));
        final int collapsedH = dp(360);
        FrameLayout box = new FrameLayout(this);
        box.addView(content, new FrameLayout.LayoutParams(-1, -2));
        final View fade = new View(this);
        // Overlay runs from fully transparent to opaque white at the bottom edge of the box.
        GradientDrawable fadeBg = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{0x00FFFFFF, 0xFFFFFFFF});
        fade.setBackground(fadeBg);
        box.addView(fade, new FrameLayout.LayoutParams(-1, dp(52), Gravity.BOTTOM));

        LinearLayout wrap = col();
        // The height is capped at `collapsedH` only when folding applies and the block is not
        // expanded; otherwise it wraps its content.
        wrap.addView(box, new LinearLayout.LayoutParams(-1, lengthFold && !full ? collapsedH : -2));
        if (lengthFold) {
            final TextView tog = text(full ? "收起 ▴" : "展开全文 ▾", 11, true);
            tog.setTextColor(-11972641); tog.setGravity(Gravity.CENTER); tog.setPadding(dp(12), dp(7), dp(12), dp(7));
            tog.setBackground(NativeDesign.surface(this, -1118209, -1446913, 9, 0));
            LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(-2, -2); tp.topMargin = dp(8); tp.gravity = Gravity.CENTER_HORIZONTAL;
            wrap.addView(tog, tp);
            fade.setVisibility(full ? View.GONE : View.VISIBLE);
            tog.setContentDescription("展开或收起" + label);
            tog.setOnClickListener(v -> {
                // The new state comes from the map, not the captured `full`, which would go stale
                // after the first tap.
                boolean nextFull = !Boolean.TRUE.equals(fullOpen.get(key));
                fullOpen.put(key, nextFull);
                // Changes the existing layout params and sets them back so the box is laid out
                // again at the new height.
                LinearLayout.LayoutParams p = (LinearLayout.LayoutParams) box.getLayoutParams();
                p.height = nextFull ? -2 : collapsedH;
                box.setLayoutParams(p);
                fade.setVisibility(nextFull ? View.GONE : View.VISIBLE);
                tog.setText(nextFull ? "收起 ▴" : "展开全文 ▾");
                NativeMotion.select(v);
            });
            NativeMotion.bind(tog);
        }
        return wrap;
    }

    /** 可折叠工作卡片：徽标 + 标题 + 状态标签 + 展开箭头。
     *  badge：类别徽标字。 */
    LinearLayout sectionCard(String key, String badge, String title, String subtitle, String statusText, LinearLayout body, boolean openDefault) {
        // A choice stored earlier for this key takes priority over `openDefault`.
        boolean open = sectionOpen.containsKey(key) ? sectionOpen.get(key) : openDefault;
        LinearLayout card = col();
        card.setPadding(dp(12), dp(10), dp(12), dp(11));
        // Open and closed cards use different fill and border colors; the click handler repeats
        // this same choice.
        card.setBackground(NativeDesign.surface(this, -1, open ? -131585 : -328707, 14, open ? -3551760 : -1512718));

        LinearLayout head = row();
        TextView markTxt = text(badge, 10, true);
        markTxt.setTextColor(-11972641); markTxt.setGravity(Gravity.CENTER);
        markTxt.setBackground(NativeDesign.surface(this, -1118209, -1578497, 9, 0));
        head.addView(markTxt, new LinearLayout.LayoutParams(dp(26), dp(22)));
        LinearLayout titleBox = col();
        titleBox.addView(text(title, 14, true));
        if (subtitle != null && !subtitle.isEmpty()) {
            gap(titleBox, 2);
            TextView sub = text(subtitle, 11, false); sub.setTextColor(-11511197); sub.setSingleLine(true); sub.setEllipsize(TextUtils.TruncateAt.END);
            titleBox.addView(sub);
        }
        LinearLayout.LayoutParams tlp = new LinearLayout.LayoutParams(0, -2, 1); tlp.leftMargin = dp(10);
        head.addView(titleBox, tlp);
        int[] tone = panelTone(statusText);
        TextView stxt = text(statusText, 10, true); stxt.setTextColor(tone[0]); stxt.setGravity(Gravity.CENTER);
        stxt.setPadding(dp(8), dp(3), dp(8), dp(3));
        stxt.setBackground(NativeDesign.surface(this, tone[1], tone[1], 8, 0));
        head.addView(stxt);
        final NativeIcon chev = new NativeIcon(this, "chevron", -7630688);
        // 270 degrees means open and 90 means closed, matching the animated rotation in the click
        // handler.
        chev.setRotation(open ? 270 : 90);
        FrameLayout chevBox = new FrameLayout(this); chevBox.addView(chev, new FrameLayout.LayoutParams(dp(13), dp(13), Gravity.CENTER));
        LinearLayout.LayoutParams cl = new LinearLayout.LayoutParams(dp(22), dp(22)); cl.leftMargin = dp(8);
        head.addView(chevBox, cl);

        body.setVisibility(open ? View.VISIBLE : View.GONE);
        head.setContentDescription(title + (open ? "，点击收起" : "，点击展开"));
        head.setOnClickListener(v -> {
            // The new state is taken from the body's current visibility, then recorded in
            // `sectionOpen` for later rebuilds.
            boolean nowOpen = body.getVisibility() != View.VISIBLE;
            sectionOpen.put(key, nowOpen);
            body.setVisibility(nowOpen ? View.VISIBLE : View.GONE);
            chev.animate().rotation(nowOpen ? 270 : 90).setDuration(170).start();
            card.setBackground(NativeDesign.surface(this, -1, nowOpen ? -131585 : -328707, 14, nowOpen ? -3551760 : -1512718));
        });
        card.addView(head);
        LinearLayout.LayoutParams bodyLp = new LinearLayout.LayoutParams(-1, -2); bodyLp.topMargin = dp(11);
        card.addView(body, bodyLp);
        return card;
    }

    /** 卡片内的运行进度条：转环 + 当前状态 + 停止按钮。 */
    void runningStrip(LinearLayout parent) {
        // Adds nothing unless a job is running, so callers can call it unconditionally.
        if (!running()) return;
        LinearLayout strip = row();
        strip.setPadding(dp(10), dp(9), dp(10), dp(9));
        strip.setBackground(NativeDesign.surface(this, -526081, -723457, 10, -1841673));
        FrameLayout iconBox = new FrameLayout(this);
        iconBox.addView(new RunningRing(this, -11972641, 2.4f), new FrameLayout.LayoutParams(dp(18), dp(18), Gravity.CENTER));
        strip.addView(iconBox, new LinearLayout.LayoutParams(dp(20), dp(20)));
        LinearLayout box = col();
        // Copies the status text at build time; it does not follow later changes to `status`.
        box.addView(text(status.getText().toString(), 12, true));
        gap(box, 2);
        TextView hint = text("完成后自动进入下一步", 10, false); hint.setTextColor(-11511197);
        box.addView(hint);
        LinearLayout.LayoutParams bl = new LinearLayout.LayoutParams(0, -2, 1); bl.leftMargin = dp(10);
        strip.addView(box, bl);
        TextView stop = text("停止", 11, true); stop.setTextColor(-5040068); stop.setGravity(Gravity.CENTER);
        stop.setPadding(dp(12), dp(6), dp(12), dp(6));
        stop.setBackground(NativeDesign.surface(this, -134669, -134669, 10, 0));
        // Stop sends a "cancel" action with an empty payload.
        stop.setOnClickListener(v -> action("cancel", obj()));
        NativeMotion.bind(stop);
        strip.addView(stop, new LinearLayout.LayoutParams(-2, -2));
        parent.addView(strip); gap(parent, 10);
    }

    /**
     * `art` is only checked for null; the script shown comes from `body`'s `artifacts`, and
     * `script` must be non-null because it is measured below.
     */
    void buildScriptBody(LinearLayout panel, JSONObject body, JSONObject art, String script) {
        runningStrip(panel);
        if (art == null) {
            TextView wait = text(running() ? "正在生成剧本，完成后会显示在这里。" : "还没有生成剧本。写好题材后点发送即可开始。", 12, false); wait.setTextColor(-11511197); wait.setLineSpacing(dp(2), 1); panel.addView(wait);
            return;
        }
        JSONObject out = body.optJSONObject("artifacts");
        // A positive `archivedAt` replaces the script view with the archive notice and an
        // unarchive button.
        if (body.optLong("archivedAt", 0) > 0) {
            LinearLayout done = col();
            done.setPadding(dp(12), dp(10), dp(12), dp(10)); done.setBackground(NativeDesign.surface(this, -723462, -526084, 10, -1644304));
            done.addView(text("已归档到成品存档", 12, true)); gap(done, 3);
            TextView t = text("主界面不再显示这版结果，可在「成品存档 → 已归档剧本」继续查看或取消归档。", 11, false); t.setTextColor(-11511197); t.setLineSpacing(dp(2), 1); done.addView(t);
            gap(done, 8); TextView restore = text("取消归档", 11, true); restore.setTextColor(-11972641); restore.setGravity(Gravity.CENTER); restore.setPadding(dp(12), dp(6), dp(12), dp(6));
            restore.setBackground(NativeDesign.surface(this, -1118209, -1118209, 9, 0));
            restore.setOnClickListener(v -> { if (!busy) action("unarchive", obj()); });
            done.addView(restore, new LinearLayout.LayoutParams(-2, -2)); panel.addView(done);
        } else {
            JSONObject display = out;
            // 简洁模式下不展示剧本里的分析字段。
            if (plainMode && display != null) {
                // Round-trips through a string to get a separate copy, so removing "analysis"
                // leaves `body` unchanged; if that fails, the unmodified object is shown.
                try { display = new JSONObject(display.toString()); display.remove("analysis"); } catch (Exception ignored) {}
            }
            // Folds when the script has more than 420 non-whitespace characters; for example, 500
            // folds and 400 stays fully shown.
            panel.addView(foldBlock("script", "剧本", CreationResultView.build(this, display), script.replaceAll("\\s", "").length() > 420)); gap(panel, 10);
            LinearLayout actions = row();
            TextView copy = text("复制剧本", 11, true); copy.setTextColor(-11972641); copy.setGravity(Gravity.CENTER); copy.setPadding(dp(12), dp(7), dp(12), dp(7));
            copy.setBackground(NativeDesign.surface(this, -1118209, -1446913, 9, 0)); copy.setOnClickListener(v -> copyText("剧本", script)); actions.addView(copy);
            final TextView archive = text(plainMode ? "归档" : "归档这版", 11, true); archive.setTextColor(-9735547); archive.setGravity(Gravity.CENTER); archive.setPadding(dp(12), dp(7), dp(12), dp(7));
            archive.setBackground(NativeDesign.surface(this, -855048, -526084, 9, 0));
            // Does nothing while busy or without a job id; otherwise the label changes to a
            // pending text before the request.
            archive.setOnClickListener(v -> { if (busy || jobId.isEmpty()) return; archive.setText("归档中…"); action("archive", obj()); });
            LinearLayout.LayoutParams arcLp = new LinearLayout.LayoutParams(-2, -2); arcLp.leftMargin = dp(8); actions.addView(archive, arcLp); panel.addView(actions);
        }
        String st = body.optString("status");
        if (st.equals("awaiting_review")) {
            gap(panel, 10);
            TextView h = text("系统质检已通过。确认后这版剧本保留在本页，同时同步到「成品存档」。", 11, false); h.setTextColor(-11511197); h.setLineSpacing(dp(2), 1); panel.addView(h); gap(panel, 8);
            // The revision defaults to 0 when there are no artifacts; the duration falls back to
            // `scriptSeconds`, so a job with no input uses 120.
            JSONObject meta = body.optJSONObject("artifacts"); final int rev = meta == null ? 0 : meta.optInt("scriptRevision");
            JSONObject input = body.optJSONObject("input"); final int len = input == null ? scriptSeconds : input.optInt("durationSeconds", scriptSeconds);
            LinearLayout bs = row();
            LinearLayout.LayoutParams r1 = new LinearLayout.LayoutParams(0, -2, 1); bs.addView(compact("重新生成", false, () -> { if(!busy) promptRegenerate(rev, len); }), r1);
            // Approval sends the revision and duration captured when this view was built.
            LinearLayout.LayoutParams r2 = new LinearLayout.LayoutParams(0, -2, 1); r2.leftMargin = dp(8); bs.addView(compact("确认这版剧本", true, () -> { if(!busy) action("approve", obj("scriptRevision", rev, "totalSeconds", len)); }), r2); panel.addView(bs);
        } else if (st.equals("done") && !plainMode) { gap(panel, 10); panel.addView(compact("查看成品存档", false, () -> startActivity(new Intent(this, CreativeFlowActivity.class).putExtra("scriptJobId", jobId)))); }
    }

    void buildStoryboardBody(LinearLayout panel) {
        // With no flow, the brief is empty and the method shows the placeholder and returns.
        String brief = flowInfo == null ? "" : flowInfo.optString("storyboard", "");
        if (brief.isEmpty()) { TextView empty = text("还没有分镜。剧本确认后会自动制作分镜。", 12, false); empty.setTextColor(-11511197); panel.addView(empty); return; }
        TextView intro = text("每段第一行就是固定描绘词（画面流畅运镜流畅 · 8K超清写实 · 无字幕无配乐）。系统会逐段补齐，复制时一并带上。", 11, false); intro.setTextColor(-11511197); intro.setLineSpacing(dp(2), 1); panel.addView(intro); gap(panel, 10);
        // 分镜较长时默认收起到限定高度，展开全文才铺满。
        CreativeDocument doc = new CreativeDocument(this, true); doc.bind(brief, false);
        // Folds when the storyboard has more than 600 non-whitespace characters.
        panel.addView(foldBlock("storyboard", "分镜", doc, brief.replaceAll("\\s", "").length() > 600));
        // 分镜待审核时显示审核操作
        if (flowInfo.optString("status", "").equals("awaiting_storyboard_review")) {
            gap(panel, 10);
            // The chosen image model wins; an empty choice falls back to the flow's
            // `preferredImageModel`, and the result is matched against the flow's `imageModels`
            // list.
            String model = genSettings == null ? "" : genSettings.imageId; if (model.isEmpty()) model = flowInfo.optString("preferredImageModel", "");
            final String mimg = pickFlowModel(flowInfo.optJSONArray("imageModels"), model);
            panel.addView(compact("分镜审核通过，制作人物图", true, () -> flowReview("storyboard", "approve", -1, "", mimg))); gap(panel, 8);
            panel.addView(compact("未通过，填写修改意见", false, () -> promptFlowRevise()));
        }
    }

}
