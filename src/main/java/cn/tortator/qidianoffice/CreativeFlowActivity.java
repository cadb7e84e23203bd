/*
 * Shows either a list of creative-flow projects or the detail of one project, and polls a backend
 * every five seconds while the screen is visible. `load` runs requests on a single-thread
 * executor, then on the UI thread calls `renderList` or `renderDetail`, depending on whether the
 * response carries a "flow" object. A `generation` counter and the `busy` flag drop stale or
 * overlapping responses. `renderDetail` writes every section into `body`, then
 * `foldProjectSections` regroups them into navigation cards, or into a single full section when a
 * "section" extra is set. Images and video posters download lazily on a two-thread pool once their
 * view is actually shown, and review or delete actions post to the backend and re-render from the
 * returned flow.
 */
package cn.tortator.qidianoffice;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.transition.AutoTransition;
import android.transition.TransitionManager;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.VideoView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One activity serves two levels: without a "section" extra it shows the project list or a
 * project's folded overview, and with one (opened through `sectionIntent`) it shows only that
 * section of the project.
 */
public final class CreativeFlowActivity extends NativeActivity {
    NativeApi api;
    ScrollView scroll;
    LinearLayout auditFooter;
    LinearLayout body;
    Spinner videoRatio;
    EditText feedback;
    /**
     * Latest project JSON from the server, null while the list is shown; `renderDetail` and the
     * section helpers read it without a null check, so they may only run after `load` or `action`
     * has set it.
     */
    JSONObject flow;
    /**
     * An empty `flowId` means list mode. `chatFilter` and `scriptFilter` narrow both the auto-open
     * done by `load` and the items `renderList` shows.
     */
    String selectedModel = "", selectedVideoModel = "", flowId = "", chatFilter = "", scriptFilter = "";
    /**
     * Id of the project last rendered in detail; when a different project is rendered,
     * `expandedSections` is reset.
     */
    String sectionProject = "";
    /**
     * "id:revision" of the flow last rendered; polls that return the same key skip the rebuild,
     * and clearing it to "" forces the next detail response to render.
     */
    String renderKey = "";
    /**
     * Empty for the top-level page, otherwise a section id "01" to "05" whose content is shown
     * alone.
     */
    String activeSection = "";
    TextView reviewPageTitle;
    /**
     * Model and ratio preferences resolved in `renderDetail`; `selectedRatio` is the ratio
     * actually chosen for the video setup and is sent with retry and review requests.
     */
    String prefImage = "", prefVideo = "", prefRatio = "", selectedRatio = "";
    GenerationSettings genSettings;
    /**
     * `busy` allows one request at a time across `load`, `action` and project deletion; `closed`
     * is set in `onDestroy`; `visible` is true between `onResume` and `onPause` and gates polling.
     */
    boolean busy, closed, visible, videoRunning;
    /**
     * Bumped to invalidate in-flight loads: each `load` captures it, and the UI callback discards
     * the response if the value has changed since.
     */
    int generation;

    /**
     * Every `VideoView` created by `addClip` for the current render; callers clear it whenever
     * `body` is rebuilt.
     */
    final ArrayList<VideoView> clipPlayers = new ArrayList<>();
    /**
     * Per-player closure that restores the poster and play button; keyed by instance identity so
     * each player finds its own overlay.
     */
    final IdentityHashMap<VideoView, Runnable> clipResets = new IdentityHashMap<>();
    /**
     * Stops every clip and restores its overlay, but leaves both collections intact; the callers
     * that rebuild the page clear them afterwards.
     */
    void stopClips() {
        for (VideoView player : clipPlayers) {
            player.stopPlayback();
            Runnable reset = clipResets.get(player);
            if (reset != null) reset.run();
        }
    }

    /**
     * Returns the first argument that is non-null and not blank, trimmed, e.g. (null, "  ", " a ")
     * gives "a"; if every value is blank it returns "".
     */
    String firstFilled(String... values) {
        for (String value : values) if (value != null && !value.trim().isEmpty()) return value.trim();
        return "";
    }

    /**
     * Returns the model whose "id" equals `id`, otherwise falls back to the first entry; e.g. id
     * "x" with no match returns element 0. A null or empty array returns null, as does a first
     * entry that is not an object.
     */
    JSONObject pickModel(JSONArray models, String id) {
        if (models == null || models.length() == 0) return null;
        for (int i = 0; i < models.length(); i++) {
            JSONObject model = models.optJSONObject(i);
            if (model != null && id != null && id.equals(model.optString("id"))) return model;
        }
        return models.optJSONObject(0);
    }

    /**
     * Strict membership test with no fallback; a null or empty id is never present.
     */
    boolean hasModel(JSONArray models, String id) {
        if (models == null || id == null || id.isEmpty()) return false;
        for (int i = 0; i < models.length(); i++) {
            JSONObject model = models.optJSONObject(i);
            if (model != null && id.equals(model.optString("id"))) return true;
        }
        return false;
    }

    /**
     * Display name for a model id, falling back to the id itself when no entry matches or the
     * entry has no "name"; `id` must be non-null whenever `models` has entries, since `id.equals`
     * is called on it.
     */
    String modelName(JSONArray models, String id) {
        if (models != null) for (int i = 0; i < models.length(); i++) {
            JSONObject model = models.optJSONObject(i);
            if (model != null && id.equals(model.optString("id"))) return model.optString("name", id);
        }
        return id;
    }

    /**
     * Created while the activity is constructed on the main thread, so `poll` runs there and may
     * touch views.
     */
    final Handler timer = new Handler();
    /**
     * A single thread, so API calls run one after another in submit order.
     */
    final ExecutorService io = Executors.newSingleThreadExecutor();
    /**
     * Image and poster downloads run here, so they never queue behind API calls on `io`.
     */
    final ExecutorService media = Executors.newFixedThreadPool(2);

    /**
     * `foldContents` maps a section id to the column holding that section's views, in the order
     * the sections appear; `foldHeaders` holds the top-level navigation card for each id.
     */
    final HashSet<String> expandedSections = new HashSet<>();
    final LinkedHashMap<String, LinearLayout> foldContents = new LinkedHashMap<>();
    final LinkedHashMap<String, View> foldHeaders = new LinkedHashMap<>();

    /**
     * ImageView mapped to its deferred download. Entries are removed when run, so each view loads
     * at most once, and the map is cleared whenever the page is rebuilt so closures for detached
     * views never fire.
     */
    final IdentityHashMap<ImageView, Runnable> pendingImages = new IdentityHashMap<>();

    int dp(int value) { return NativeDesign.dp(this, value); }

    void gap(int value) { CreativeUI.gap(body, value); }

    /**
     * Builds a `JSONObject` from alternating keys and values. With an odd count, the last `pairs[i
     * + 1]` throws, the exception is swallowed and the pairs put so far are returned, e.g.
     * obj("a", 1, "b") gives {"a":1}.
     */
    JSONObject obj(Object... pairs) {
        JSONObject result = new JSONObject();
        try {
            for (int i = 0; i < pairs.length; i += 2) result.put(String.valueOf(pairs[i]), pairs[i + 1]);
        } catch (Exception ignored) {}
        return result;
    }

    /**
     * Reads the intent extras, defaulting nulls to "" so later `isEmpty`/`equals` calls cannot
     * fail, and builds the toolbar, scrolling body and footer. The first request comes from
     * `onResume`, which always follows `onCreate`.
     */
    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved);
        activeSection = getIntent().getStringExtra("section");
        if (activeSection == null) activeSection = "";
        genSettings = GenerationSettings.load(this);
        api = new NativeApi(this);
        flowId = getIntent().getStringExtra("flowId");
        chatFilter = getIntent().getStringExtra("chatId");
        scriptFilter = getIntent().getStringExtra("scriptJobId");
        if (flowId == null) flowId = "";
        if (chatFilter == null) chatFilter = "";
        if (scriptFilter == null) scriptFilter = "";

        LinearLayout root = CreativeUI.column(this);
        root.setBackgroundColor(0xfff4f6fb);
        root.setPadding(dp(18), dp(6), dp(18), dp(12));
        LinearLayout toolbar = CreativeUI.toolbar(this, activeSection.isEmpty() ? "成品存档" : sectionTitle(activeSection), "刷新", () -> load(true));
        // The cast assumes the toolbar's second child is the title `TextView`, and the next line
        // assumes its first child is the back control.
        reviewPageTitle = (TextView) toolbar.getChildAt(1);
        toolbar.getChildAt(0).setOnClickListener(ignored -> backToProjects());
        root.addView(toolbar);
        CreativeUI.rule(root);
        scroll = new ScrollView(this);
        body = CreativeUI.column(this);
        body.setPadding(0, dp(16), 0, dp(24));
        scroll.addView(body);
        // Zero height with weight 1 makes the scroll view take all space left above the footer.
        root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
        auditFooter = CreativeUI.column(this);
        root.addView(auditFooter, new LinearLayout.LayoutParams(-1, -2));
        body.addView(CreativeUI.text(this, "正在加载制作任务…", 14, 0xff505a63, false));
        setContentView(root);
        // After every layout pass, any pending image whose view has become shown starts loading.
        root.getViewTreeObserver().addOnGlobalLayoutListener(this::loadVisibleImages);
    }

    View flowHero(String title, String status) {
        LinearLayout panel = CreativeUI.paper(this);
        panel.addView(CreativeUI.text(this, "创作流程", 11, 0xff494fdf, true));
        CreativeUI.gap(panel, 14);
        TextView heading = CreativeUI.text(this, title, 24, 0xff191c1f, true);
        heading.setMaxLines(3);
        heading.setEllipsize(TextUtils.TruncateAt.END);
        panel.addView(heading);
        CreativeUI.gap(panel, 12);
        panel.addView(CreativeUI.text(this, status, 13, 0xff505a63, false));
        return panel;
    }

    /**
     * Maps a backend status to its Chinese label; unknown and empty statuses fall to the generic
     * label.
     */
    String label(String status) {
        switch (status) {
            case "script_generating": return "剧本修改中";
            case "awaiting_script_review": return "剧本待重新审核";
            case "awaiting_video_prompt_review": return "改写描绘词待审核";
            case "video_prompt_queued": case "video_prompt_generating": return "正在调整视频描绘词";
            case "storyboard_queued": case "storyboard_submitting": return "准备制作分镜";
            case "storyboard_generating": return "分镜制作中";
            case "awaiting_storyboard_review": return "分镜待审核";
            case "images_generating": return "人物图逐张生成中";
            case "awaiting_images_review": return "人物图待审核";
            case "awaiting_video_setup": return "人物已通过，待选择视频模型";
            case "videos_generating": return "视频逐段生成中";
            case "awaiting_video_review": return "视频片段待审核";
            case "done": return "全部视频审核通过";
            case "failed": return "需要处理";
            default: return "制作任务";
        }
    }

    /**
     * Fetches either the project list or one project. `force` bypasses the unchanged-revision
     * check; a call while `busy` or after close is ignored, so overlapping polls collapse into the
     * one already running.
     */
    void load(boolean force) {
        if (busy || closed) return;
        busy = true;
        int requestGeneration = generation;
        io.execute(() -> {
            try {
                JSONObject response;
                // With no project open, the list is fetched and the first item matching either
                // filter is opened directly; an empty filter never matches, so with both filters
                // empty the list itself is shown.
                if (flowId.isEmpty()) {
                    JSONArray items = api.get("creative-flows").optJSONArray("items");
                    JSONObject selected = null;
                    if (items != null) for (int i = 0; i < items.length(); i++) {
                        JSONObject item = items.optJSONObject(i);
                        if (item == null) continue;
                        if ((!chatFilter.isEmpty() && chatFilter.equals(item.optString("chatId")))
                                || (!scriptFilter.isEmpty() && scriptFilter.equals(item.optString("scriptJobId")))) {
                            selected = item;
                            break;
                        }
                    }
                    if (selected != null) {
                        // Assigned on the io thread, before the UI callback runs, so the detail
                        // request below uses it.
                        flowId = selected.optString("id");
                        response = api.get("creative-flows/" + flowId);
                    } else response = obj("items", items == null ? new JSONArray() : items);
                } else response = api.get("creative-flows/" + flowId);
                runOnUiThread(() -> {
                    busy = false;
                    // `busy` is cleared before the staleness check, so a discarded response still
                    // frees the next load.
                    if (closed || requestGeneration != generation) return;
                    JSONObject current = response.optJSONObject("flow");
                    if (current != null) {
                        flow = current;
                        // With "reviewCurrent" set, the page switches to the section the current
                        // status needs reviewed, falling back to "resumePhase" when the status
                        // maps to no section.
                        if (getIntent().getBooleanExtra("reviewCurrent", false)) {
                            String reviewSection = ReviewNotifications.reviewSection(current.optString("status"));
                            if (reviewSection.isEmpty()) reviewSection = ReviewNotifications.reviewSection(current.optString("resumePhase"));
                            if (!reviewSection.isEmpty()) activeSection = reviewSection;
                            if (reviewPageTitle != null) reviewPageTitle.setText(activeSection.isEmpty() ? "成品存档" : sectionTitle(activeSection));
                        }
                        // 相同 revision 的轮询结果不重新渲染整页，避免正在查看的内容被重置。
                        String nextKey = current.optString("id") + ":" + current.optInt("revision");
                        // Example: the last render was "abc:7" and a poll returns revision 7, so
                        // nothing is rebuilt; revision 8, or a forced load, rebuilds the page.
                        if (force || !nextKey.equals(renderKey)) { renderKey = nextKey; renderDetail(); }
                    } else renderList(response.optJSONArray("items"));
                    // Each completed, non-stale load queues the next poll, so polling is a chain
                    // of one pending load at a time.
                    schedule();
                });
            } catch (Exception error) { runOnUiThread(() -> {
                busy = false;
                if (!closed && requestGeneration == generation) {
                    NativeDesign.notice(this, UserMessages.error(error));
                    schedule();
                }
            }); }
        });
    }

    /**
     * Back press on a section page closes it. On the overview it is ignored while a request runs,
     * finishes the activity when no project is open, and otherwise resets to the list.
     */
    void backToProjects() {
        if (!activeSection.isEmpty()) { finish(); return; }
        // 请求进行中时保持当前项目。
        if (busy) return;
        if (flowId.isEmpty()) { finish(); return; }
        stopClips();
        clipPlayers.clear();
        clipResets.clear();
        // 使进行中的旧请求失效，返回列表后不再用旧数据覆盖画面。
        generation++;
        if (auditFooter != null) auditFooter.removeAllViews();
        flowId = "";
        chatFilter = "";
        scriptFilter = "";
        // Cleared so reopening the same project later renders it even if its revision is
        // unchanged.
        renderKey = "";
        flow = null;
        scroll.scrollTo(0, 0);
        // With `flowId` and both filters empty, this fetch selects nothing and renders the list.
        load(true);
    }
    @Override public void onBackPressed() { backToProjects(); }
    /**
     * Removing first keeps at most one poll queued; nothing is posted while the page is hidden or
     * closed.
     */
    void schedule() { timer.removeCallbacks(poll); if (visible && !closed) timer.postDelayed(poll, 5000); }
    /**
     * Polls are non-forced, so an unchanged revision leaves the page, its scroll position and its
     * players alone.
     */
    final Runnable poll = () -> load(false);

    /**
     * The sheet opens immediately with an empty column and gets its page once the fetch returns; a
     * failed fetch is swallowed and leaves it empty.
     */
    void showArchivedScripts() {
        NativeSheet sheet = new NativeSheet(this, "已归档剧本", CreativeUI.column(this));
        sheet.show();
        io.execute(() -> {
            try {
                JSONArray jobs = api.productionGet("jobs?archived=1").optJSONArray("jobs");
                runOnUiThread(() -> {
                    LinearLayout page = CreativeUI.column(this);
                    if (jobs == null || jobs.length() == 0) page.addView(CreativeUI.text(
                            this, "还没有归档的剧本。生成结果点「归档」后会出现在这里。", 14, 0xff505a63, false));
                    else for (int i = 0; i < jobs.length(); i++) {
                        JSONObject job = jobs.optJSONObject(i);
                        if (job == null) continue;
                        LinearLayout card = CreativeUI.column(this);
                        card.setPadding(dp(16), dp(14), dp(16), dp(14));
                        card.setBackground(NativeDesign.surface(this, 0xffffffff, 0xfffafbff, 14, 0xffe2e2e7));
                        JSONObject input = job.optJSONObject("input");
                        // The title prefers "brief", then "topic", then a default, and is cut to
                        // 40 characters plus "…" (a 45-character brief shows its first 40).
                        String title = input == null ? "剧本" : input.optString("brief", input.optString("topic", "剧本"));
                        if (title.length() > 40) title = title.substring(0, 40) + "…";
                        TextView heading = CreativeUI.text(this, title, 15, 0xff191c1f, true);
                        heading.setMaxLines(2);
                        card.addView(heading);
                        CreativeUI.gap(card, 6);
                        // Only status "done" shows as finished; every other status shows as
                        // awaiting review.
                        card.addView(CreativeUI.text(this, (job.optString("status").equals("done") ? "已完成" : "待审核") + " · 点此查看", 12, 0xff505a63, false));
                        String jobId = job.optString("id");
                        card.setOnClickListener(ignored -> {
                            sheet.dismiss();
                            startActivity(new Intent(this, ScriptChatActivity.class).putExtra("jobId", jobId));
                        });
                        NativeMotion.bind(card);
                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
                        params.bottomMargin = dp(10);
                        page.addView(card, params);
                    }
                    sheet.setPage("已归档剧本", page);
                });
            } catch (Exception ignored) {}
        });
    }

    // 列表顶部的剧本入口：只列出已有剧本产物的待确认或已确认任务。
    void renderScriptBlock(LinearLayout block) {
        // Fills `block` asynchronously; `getJSONArray` throws when "jobs" is missing, and the
        // catch then hides the block.
        io.execute(() -> {
            try {
                JSONArray jobs = api.productionGet("jobs").getJSONArray("jobs");
                runOnUiThread(() -> {
                    // Skips the update when the activity is closed or the block was detached
                    // because `body` was rebuilt meanwhile.
                    if (closed || block.getParent() == null) return;
                    block.removeAllViews();
                    int seen = 0;
                    if (jobs != null) for (int i = 0; i < jobs.length(); i++) {
                        JSONObject job = jobs.optJSONObject(i);
                        if (job == null) continue;
                        String status = job.optString("status");
                        JSONObject artifacts = job.optJSONObject("artifacts");
                        // Only jobs that already have a script artifact and are awaiting review or
                        // done are listed.
                        if (artifacts == null || artifacts.optJSONObject("script") == null) continue;
                        if (!status.equals("awaiting_review") && !status.equals("done")) continue;
                        JSONObject input = job.optJSONObject("input");
                        // Here "topic" takes precedence over "brief"; a blank value falls back to
                        // the default, and the result is trimmed and cut at 34 characters.
                        String topic = input == null ? "剧本" : input.optString("topic", input.optString("brief", "剧本"));
                        if (topic == null || topic.trim().isEmpty()) topic = "剧本";
                        topic = topic.trim();
                        if (topic.length() > 34) topic = topic.substring(0, 34) + "…";
                        String jobId = job.optString("id");
                        // The post-increment adds the section heading only before the first kept
                        // job.
                        if (seen++ == 0) { block.addView(CreativeUI.text(this, "剧本创作", 20, 0xff191c1f, true)); CreativeUI.gap(block, 10); }
                        block.addView(CreativeUI.idea(this, topic,
                                status.equals("done") ? "已确认剧本 · 点击查看" : "待确认剧本 · 点击查看", "doc",
                                () -> startActivity(new Intent(this, ScriptChatActivity.class).putExtra("jobId", jobId))));
                        CreativeUI.gap(block, 10);
                    }
                    // With no kept jobs the whole block is hidden; otherwise a trailing gap
                    // separates it from the project list.
                    if (seen == 0) block.setVisibility(View.GONE); else CreativeUI.gap(block, 12);
                });
            } catch (Exception ignored) {
                // 加载失败时隐藏剧本入口，不影响项目列表。
                runOnUiThread(() -> block.setVisibility(View.GONE));
            }
        });
    }

    /**
     * Rebuilds the list page. The script block is added first, so its asynchronously loaded
     * entries appear above the projects.
     */
    void renderList(JSONArray items) {
        if (auditFooter != null) auditFooter.removeAllViews();
        pendingImages.clear();
        body.removeAllViews();
        LinearLayout scriptBlock = CreativeUI.column(this);
        body.addView(scriptBlock);
        renderScriptBlock(scriptBlock);

        body.addView(CreativeUI.text(this, "我的创作项目", 25, 0xff191c1f, true));
        gap(12);
        TextView archivedButton = CreativeUI.text(this, "已归档剧本  ›", 12, 0xff494fdf, true);
        archivedButton.setPadding(dp(14), dp(12), dp(14), dp(12));
        archivedButton.setMinHeight(dp(44));
        archivedButton.setBackground(NativeDesign.surface(this, 0xffeeefff, 0xffeeefff, 10, 0));
        archivedButton.setOnClickListener(ignored -> showArchivedScripts());
        body.addView(archivedButton, new LinearLayout.LayoutParams(-2, -2));
        gap(18);
        int visibleFlows = 0;
        if (items != null) for(int i=0;i<items.length();i++){
            JSONObject f=items.optJSONObject(i);
            if (f==null) continue;
            // Unlike the auto-open in `load`, which needs either filter to match, an item here
            // must pass every non-empty filter.
            if (!chatFilter.isEmpty() && !chatFilter.equals(f.optString("chatId"))) continue;
            if (!scriptFilter.isEmpty() && !scriptFilter.equals(f.optString("scriptJobId"))) continue;
            visibleFlows++;
            View item = CreativeUI.idea(this, f.optString("title", "分镜与人物图"), label(f.optString("status")), "video", () -> {
                flowId = f.optString("id");
                // renderKey is cleared so the opened project renders even if its revision equals
                // the last one shown. A list poll still in flight is dropped, so it cannot refuse
                // this load.
                renderKey = "";
                generation++;
                busy = false;
                load(true);
            });
            // A long press asks to delete the project, including all its creations.
            item.setOnLongClickListener(ignored -> { deleteProject(f); return true; });
            body.addView(item);
            gap(10);
        }
        // Shown whenever no item passes the filters, including when the list is empty or missing.
        if (visibleFlows == 0) body.addView(CreativeUI.text(this, "暂时没有待审核制作。剧本审核通过或分镜制作完成后，会自动出现在这里。", 14, 0xff505a63, false));
        NativeMotion.bind(body);
    }

    /**
     * `busy` is checked both before showing the dialog and on confirm, because a poll may have
     * started while the dialog was open.
     */
    void deleteProject(JSONObject f) {
        if (busy) return;
        NativeUpdateNotice.show(this, "删除创作项目", "确认删除「" + f.optString("title", "创作项目") + "」及其剧本、分镜、人物图、视频和历史版本？删除后无法恢复。", "确认删除", () -> {
            if (busy) return;
            busy = true;
            // 通过消息删除接口连同创作内容一起删除。
            io.execute(() -> { try {
                // The id "creative:<id>:project" with deleteCreation true removes the project
                // through the notifications endpoint.
                JSONObject response=api.post("notifications/delete", obj("ids",new JSONArray().put("creative:" + f.optString("id") + ":project"),"deleteCreation",true));
                api.clearDeletedCreations(response);
                runOnUiThread(() -> {
                    busy = false;
                    if (closed) return;
                    // Reload with the current `flowId`, which is empty in list mode, so the list
                    // is fetched again.
                    NativeDesign.notice(this,"项目已删除"); load(true);
                });
            } catch (Exception error) { runOnUiThread(() -> {
                busy = false;
                if (!closed) NativeDesign.notice(this,UserMessages.error(error));
            }); } });
        }, "取消");
    }

    /**
     * Rebuilds the whole detail page from `flow`: it resolves model preferences, keeps the scroll
     * offset, renders sections 01 to 05 into `body`, then folds them for the current page level.
     */
    void renderDetail() {
        String savedImage = flow.optString("imageModel");
        String savedVideo = flow.optString("videoModel");
        String savedRatio = flow.optString("videoRatio");
        boolean settingsReady = genSettings != null && genSettings.savedAt > 0;
        String projectStatus = flow.optString("status");
        JSONArray savedVideos = flow.optJSONArray("videos");
        // True when any saved video segment is currently in status "generating".
        boolean activeVideoGeneration = savedVideos != null && java.util.stream.IntStream
                .range(0, savedVideos.length())
                .mapToObj(savedVideos::optJSONObject)
                .anyMatch(video -> video != null && "generating".equals(video.optString("status")));
        // A video prompt being queued or rewritten also counts as video work in progress.
        boolean videoGenerating = activeVideoGeneration || projectStatus.equals("video_prompt_queued")
                || projectStatus.equals("video_prompt_generating");
        videoRunning = videoGenerating;
        // 视频生成中沿用项目已保存的视频模型与画幅。
        prefImage = firstFilled(savedImage,
                settingsReady ? genSettings.imageId : flow.optString("preferredImageModel"));
        // The saved video model is preferred only while video work runs. Example: saved "v1",
        // settings "v2" gives "v2" when idle and "v1" while generating.
        prefVideo = firstFilled(videoGenerating ? savedVideo : "",
                settingsReady ? genSettings.videoId : flow.optString("preferredVideoModel"));
        prefRatio = firstFilled(videoGenerating ? savedRatio : "",
                settingsReady ? genSettings.ratio : flow.optString("preferredRatio"));
        // The ratio falls back to "4:3" when every source is blank.
        if (prefRatio.isEmpty()) prefRatio = "4:3";
        String scrollText = feedback == null ? "" : feedback.getText().toString();
        // The offset is restored by the post at the end, after the rebuilt views have been laid
        // out.
        int y = scroll.getScrollY();
        boolean firstRender = !sectionProject.equals(flow.optString("id"));
        if (firstRender) { sectionProject = flow.optString("id"); expandedSections.clear(); }
        pendingImages.clear();
        // Players are stopped and forgotten before their views are removed, so no detached clip
        // keeps playing.
        stopClips(); clipPlayers.clear(); clipResets.clear();
        body.removeAllViews();
        String status = flow.optString("status");
        body.addView(flowHero(flow.optString("title", "创作项目"), label(status)));
        gap(18);
        String resultNotice = "这里是成品存档，只做查看与下载；审核、修改、重新生成都请在「超级智能体」里完成。";
        body.addView(CreativeUI.text(this, "总时长 " + flow.optInt("totalSeconds", 60) + " 秒 · " + resultNotice, 12, 0xff505a63, false));
        gap(20);
        JSONArray flowImages = flow.optJSONArray("images");
        JSONArray flowVideos = flow.optJSONArray("videos");
        // The download-all button appears only when at least one image or video is ready for
        // download.
        int downloadable = CreationDownloads.ready(flowImages) + CreationDownloads.ready(flowVideos);
        if (downloadable > 0) {
            CreativeUI.gap(body, 4);
            body.addView(NativeDesign.button(this, "全部下载（" + downloadable + " 个成品）", true,
                    () -> downloadAllMedia(flowImages, flowVideos)));
            CreativeUI.gap(body, 12);
        }
        if (status.equals("failed")) {
            body.addView(CreativeUI.text(this, flow.optString("error", "制作未完成，已有成果已保留"), 14, 0xff505a63, false));
            gap(16);
            // Retry is hidden when the server marks the outcome uncertain; it sends the video
            // model and ratio left by the most recent video-setup render, or "" if none has run.
            if (!flow.optBoolean("uncertain")) body.addView(NativeDesign.button(this, "重试当前制作步骤", false, () -> action("retry", obj(
                    "revision", flow.optInt("revision"), "videoModel", selectedVideoModel, "videoRatio", selectedRatio))));
        }
        // Each `section` call inserts a tagged header that `foldProjectSections` later uses to
        // split `body`.
        section("01", "剧本");
        LinearLayout script = CreativeUI.paper(this);
        TextView scriptText = CreativeUI.text(this, flow.optString("script").isEmpty() ? "此项目从分镜开始制作，未关联独立剧本。" : flow.optString("script"), 15, 0xff191c1f, false);
        scriptText.setTextIsSelectable(true);
        NativeDesign.reading(scriptText);
        script.addView(scriptText);
        if (status.equals("awaiting_script_review")) {
            CreativeUI.gap(script, 14);
            JSONObject budget = flow.optJSONObject("dialogueBudget");
            int scriptMinSeconds = budget == null
                    ? flow.optInt("totalSeconds", 60)
                    : Math.max(flow.optInt("totalSeconds", 60), budget.optInt("recommendedSeconds", 60));
            script.addView(CreativeUI.text(this, "分镜总时长 · 完整保留对白", 13, 0xff505a63, false));
            script.addView(CreativeUI.text(this,
                    "这版剧本请在「超级智能体」里确认；确认后会自动开始制作分镜。", 13, 0xff494fdf, true));
        }
        body.addView(script);
        gap(20);

        section("02", "分镜描绘词");
        // 分镜对白核对未通过时，显示错误和完整对白的建议总时长。
        JSONObject integrity = flow.optJSONObject("dialogueIntegrity");
        JSONObject dialogueBudget = flow.optJSONObject("dialogueBudget");
        // "passed" defaults to true, so a flow without the flag shows no warning.
        if (integrity != null && !integrity.optBoolean("passed", true)) {
            LinearLayout warning = CreativeUI.paper(this);
            warning.addView(CreativeUI.text(this, "分镜对白需要重新核对", 16, 0xff494fdf, true));
            CreativeUI.gap(warning, 8);
            warning.addView(CreativeUI.text(this, integrity.optString("error"), 13, 0xff191c1f, false));
            if (dialogueBudget != null) warning.addView(CreativeUI.text(this,
                    "完整对白建议总时长约 " + dialogueBudget.optInt("recommendedSeconds") + " 秒。旧版成果保留，重新制作时不会自动删台词。", 12, 0xff505a63, false));
            body.addView(warning); gap(14);
        }
        String storyboard = flow.optString("storyboard");
        if (!storyboard.isEmpty()) {
            CreativeDocument storyboardDocument = new CreativeDocument(this, true);
            storyboardDocument.bind(storyboard, false);
            body.addView(storyboardDocument);
            body.addView(CreativeUI.text(this, "分镜的审核与修改请在「超级智能体」里完成。", 12, 0xff505a63, false));
        }
        else body.addView(CreativeUI.text(this, "分镜制作完成后会显示在这里。", 13, 0xff505a63, false));
        gap(18);
        // While the storyboard awaits review, the cost estimate is roles times points per image,
        // e.g. 4 roles at 30 points shows 120.
        if (status.equals("awaiting_storyboard_review")) {
            gap(20);
            JSONArray imageModels = flow.optJSONArray("imageModels");
            boolean imageSelection = imageModels != null && imageModels.length() > 0;
            if (imageSelection) {
                JSONObject selectedImage = pickModel(imageModels, prefImage);
                // Stored for `review`, which sends it as "imageModel".
                selectedModel = selectedImage == null ? "" : selectedImage.optString("id");
                int roleCount = flow.optInt("characterCount");
                int priceEach = selectedImage == null ? 0 : selectedImage.optInt("pointsCost");
                body.addView(CreativeUI.text(this, "人物图使用创作开始时选好的图片模型", 16, 0xff191c1f, true));
                gap(8);
                body.addView(CreativeUI.text(this, modelName(imageModels, selectedModel)
                        + (prefImage.isEmpty() ? " · 未单独指定，按可用模型默认" : "") + "\n共 " + roleCount + " 个人物 · 预计 " + roleCount * priceEach + " 积分\n每个人物一张纯白全身三视图，逐张生成并按模型扣分。\n需要更换请回超级智能体「生成参数」里改，这里不再单独选择。", 12, 0xff505a63, false));
                if (!flow.optString("rosterError").isEmpty()) body.addView(CreativeUI.text(this, flow.optString("rosterError"), 13, 0xff494fdf, false));
                gap(16);
                body.addView(CreativeUI.text(this, "分镜通过请回「超级智能体」操作，通过后会自动生成人物图。", 13, 0xff494fdf, true));
            } else body.addView(CreativeUI.text(this, "图片模型暂不可用，请管理员先配置已定价的图片模型；分镜成果已保留。", 14, 0xff505a63, false));
        }

        section("03", "人物资产");
        JSONArray images = flow.optJSONArray("images");
        if (images != null && images.length() > 0) { CreativeUI.gap(body, 10); body.addView(NativeDesign.button(this, "全部下载人物图（" + images.length() + "）", false, () -> downloadAll(images, false))); }
        if (images == null || images.length() == 0) body.addView(CreativeUI.text(this, "人物图制作完成后会显示在这里。", 13, 0xff505a63, false));
        // Cards with a media URL get the image and its buttons; otherwise the status picks the
        // text: deleted, done without a preview, queued, failed, or still generating.
        for (int i = 0; images != null && i < images.length(); i++) {
            JSONObject image = images.optJSONObject(i);
            LinearLayout card = CreativeUI.paper(this);
            card.addView(CreativeUI.text(this, "人物" + image.optInt("number") + " · " + image.optString("name"), 17, 0xff191c1f, true));
            CreativeUI.gap(card, 8);
            card.addView(CreativeUI.text(this, image.optString("description"), 13, 0xff505a63, false));
            CreativeUI.gap(card, 14);
            if (!image.optString("mediaUrl").isEmpty()) addImage(card, image);
            else {
                TextView pending = CreativeUI.text(this, image.optString("status").equals("deleted") ? "作品已删除，可填写修改意见重新制作" : image.optString("status").equals("done") ? "预览暂不可用，请刷新" : image.optString("status").equals("queued") ? "等待前一张完成" : image.optString("status").equals("failed") ? "生成未完成" : "正在生成人物三视图…", 14, 0xff494fdf, true);
                pending.setPadding(0, dp(30), 0, dp(30));
                pending.setGravity(Gravity.CENTER);
                card.addView(pending);
            }
            body.addView(card); gap(14);
        }
        if (status.equals("awaiting_images_review")) {
            LinearLayout imageReviewPanel = CreativeUI.paper(this);
            imageReviewPanel.addView(CreativeUI.text(this, "人物资产待审核", 18, 0xff191c1f, true));
            CreativeUI.gap(imageReviewPanel, 8);
            imageReviewPanel.addView(CreativeUI.text(this, "请核对全部人物的年龄、外貌、服装与三视图。", 13, 0xff505a63, false));
            CreativeUI.gap(imageReviewPanel, 16);
            imageReviewPanel.addView(CreativeUI.text(this, "核对完成后请在「超级智能体」里点审核通过。", 13, 0xff494fdf, true));
            body.addView(imageReviewPanel);
        } else if(flow.optLong("imagesApprovedAt")>0){
            body.addView(CreativeUI.badge(this,"人物资产已审核通过"));
            if(status.equals("awaiting_video_setup")) { gap(12); body.addView(NativeDesign.button(this,"按已选参数开始制作视频",true,()->startActivity(sectionIntent("04")))); }
        }

        section("04", "视频产出");
        if (status.equals("awaiting_video_setup")) {
            JSONArray videoModels = flow.optJSONArray("videoModels");
            boolean videoSelection = videoModels != null && videoModels.length() > 0;
            if (videoSelection) {
                JSONObject selectedVideo = pickModel(videoModels, prefVideo);
                selectedVideoModel = selectedVideo == null ? "" : selectedVideo.optString("id");
                JSONArray ratios = selectedVideo == null ? null : selectedVideo.optJSONArray("ratios");
                ArrayList<String> choices = new ArrayList<>();
                for (int i = 0; ratios != null && i < ratios.length(); i++) choices.add(ratios.optString(i));
                // Ratio choice: the preferred ratio if the model lists it, else "9:16", else the
                // first listed. E.g. ["16:9","9:16"] with preference "4:3" picks "9:16"; a model
                // with no ratios uses the preference or "9:16".
                int ratioIndex = choices.indexOf(prefRatio);
                if (ratioIndex < 0) ratioIndex = choices.indexOf("9:16");
                if (ratioIndex < 0) ratioIndex = 0;
                selectedRatio = choices.isEmpty() ? (prefRatio.isEmpty() ? "9:16" : prefRatio) : choices.get(ratioIndex);
                body.addView(CreativeUI.text(this, videoRunning ? "本段视频正在生成，沿用原模型" : "视频使用当前选好的模型与画幅", 16, 0xff191c1f, true));
                gap(8);
                int videoPointsEach = selectedVideo.optInt("pointsCost");
                body.addView(CreativeUI.text(this, selectedVideo.optString("name", selectedVideoModel)
                        + (prefVideo.isEmpty() ? " · 未单独指定，按可用模型默认" : "") + " · " + videoPointsEach + " 积分/段\n画幅 " + selectedRatio + " · 共 " + flow.optInt("segmentCount") + " 段，每段生成时扣分。第一段审核通过后才生成第二段。\n" + (videoRunning ? "这一段生成完成后，后续段落会按你在「生成参数」里的最新设置继续。" : "改参数立即生效：已完成的段落保持不变，后续段落按新模型生成。"), 12, 0xff505a63, false));
                gap(14); body.addView(CreativeUI.text(this, "视频生成请回「超级智能体」逐段提交。", 13, 0xff494fdf, true));

            } else body.addView(CreativeUI.text(this, flow.optString("videoError").isEmpty() ? "暂无支持当前分镜时长与参考图数量的视频模型，请先在后台配置。" : flow.optString("videoError"), 13, 0xff505a63, false));
        }
        JSONArray videos = flow.optJSONArray("videos");
        if (videos != null && videos.length() > 0) { CreativeUI.gap(body, 10); body.addView(NativeDesign.button(this, "全部下载视频（" + videos.length() + "）", false, () -> downloadAll(videos, true))); }
        if (videos == null || videos.length() == 0) body.addView(CreativeUI.text(this, "人物图通过后，视频将按分镜逐段制作。", 13, 0xff505a63, false));
        // Each segment card maps its status to a label; any unlisted status reads as waiting for
        // the previous segment.
        for (int i = 0; videos != null && i < videos.length(); i++) {
            JSONObject clip = videos.optJSONObject(i);
            LinearLayout card = CreativeUI.paper(this);
            String clipStatus = clip.optString("status");
            card.addView(CreativeUI.text(this, "第 " + clip.optInt("index") + " 段 · " + clip.optInt("duration") + " 秒", 17, 0xff191c1f, true));
            CreativeUI.gap(card, 8);
            card.addView(CreativeUI.text(this, clipStatus.equals("deleted") ? "作品已删除" : "awaiting_prompt_review".equals(clipStatus) ? "新描绘词待确认" : "approved".equals(clipStatus) ? "已成片 · 已通过" : "awaiting_review".equals(clipStatus) ? "已生成 · 待你在超级智能体确认" : "generating".equals(clipStatus) ? "正在生成" : "failed".equals(clipStatus) ? "生成未完成" : "等待上一段完成", 12, 0xff494fdf, true));
            CreativeUI.gap(card, 12); TextView prompt = CreativeUI.text(this, clip.optString("prompt"), 13, 0xff505a63, false); prompt.setTextIsSelectable(true); NativeDesign.reading(prompt); card.addView(prompt);
            if (clipStatus.equals("awaiting_prompt_review")) {
                CreativeUI.gap(card, 12);
                card.addView(CreativeUI.text(this, "这段的新描绘词要在「超级智能体」里确认后才会继续生成。", 12, 0xff505a63, false));
            }
            // `addClip` adds nothing when the segment has no media URL yet.
            addClip(card, clip);
            if(status.equals("awaiting_video_review") && clipStatus.equals("awaiting_review")){
                CreativeUI.gap(card,12);
                card.addView(CreativeUI.text(this,"这段已生成，可以在这里回看；通过或不通过请回「超级智能体」操作。",12,0xff494fdf,true));
            }
            body.addView(card); gap(14);
        }
        if (status.equals("done")) body.addView(CreativeUI.text(this, "所有视频片段均已审核通过。人物图和视频也保存在对应功能的作品列表中。", 14, 0xff505a63, false));

        // Archive is rendered last so section 05 follows section 04, then folding regroups
        // everything by section tag.
        renderArchive();
        foldProjectSections();
        renderAuditFooter();
        NativeMotion.bind(body);
        scroll.post(() -> scroll.scrollTo(0, y));
    }

    /**
     * Approve-only review of the images stage at the current revision.
     */
    private void approveImages(){
        action("review",obj("revision",flow.optInt("revision"),"stage","images","decision","approve","approveOnly",true));
    }

    void renderAuditFooter(){ if (auditFooter!=null) auditFooter.removeAllViews(); }

    /**
     * The gap added before the header ends up at the end of the previous section's column, because
     * folding starts a new column at the tagged view and discards the header itself.
     */
    void section(String id,String title){ gap(10); TextView header=CreativeUI.text(this,title,18,0xff191c1f,true); header.setTag("creative-section:"+id); body.addView(header); gap(12); }

    /**
     * One-line status summary for a section card; any id other than "01" to "04" reports the
     * archive count.
     */
    String sectionSummary(String id){
        String project=flow.optString("status");
        if(id.equals("01")) return project.equals("awaiting_script_review")?"待确认":project.equals("script_generating")?"正在修改":flow.optString("script").isEmpty()?"未关联独立剧本":"已保存";
        if(id.equals("02")) return project.equals("awaiting_storyboard_review")?"待审核":flow.optString("storyboard").isEmpty()?"等待制作":"查看完整描绘词";
        if(id.equals("03")){ JSONArray assets=flow.optJSONArray("images"); if(assets==null||assets.length()==0) return "等待制作";
            return "共 "+assets.length()+" 位人物 · "+(project.equals("awaiting_images_review")?"待审核":flow.optLong("imagesApprovedAt")>0?"已审核通过":"查看人物图"); }
        if(id.equals("04")){
            if(project.equals("awaiting_video_setup")) return "待选择模型 · 开始逐段制作";
            if(project.equals("awaiting_video_prompt_review")) return "改写描绘词待审核 · 通过后生成";
            JSONArray videoItems=flow.optJSONArray("videos"); if(videoItems==null||videoItems.length()==0) return "等待人物资产确认";
            // E.g. three segments with two approved gives "共 3 段 · 已通过 2 段".
            int approved=0; for(int i=0;i<videoItems.length();i++) if(videoItems.optJSONObject(i).optString("status").equals("approved")) approved++;
            return "共 "+videoItems.length()+" 段 · 已通过 "+approved+" 段";
        }
        JSONArray revisions=flow.optJSONArray("archive"); return (revisions==null?0:revisions.length())+" 次修改 · 查看旧版本";
    }

    String sectionTitle(String id){
        if(id.equals("01")) return "剧本";
        if(id.equals("02")) return "分镜描绘词";
        if(id.equals("03")) return "人物资产";
        if(id.equals("04")) return "视频产出";
        return "修改与历史版本";
    }

    /**
     * Opens another instance of this activity on one section, using the flow's id and falling back
     * to `flowId`.
     */
    Intent sectionIntent(String id){
        return new Intent(this,CreativeFlowActivity.class).putExtra("flowId",flow.optString("id",flowId)).putExtra("section",id);
    }

    void foldProjectSections(){
        ArrayList<View> detailViews=new ArrayList<>();
        // Children are copied first because `body` is emptied before they are redistributed.
        for(int i=0;i<body.getChildCount();i++) detailViews.add(body.getChildAt(i));
        body.removeAllViews();foldContents.clear();foldHeaders.clear();LinearLayout currentSection=null;
        for(View view:detailViews){
            Object tag=view.getTag();
            if(tag instanceof String && ((String)tag).startsWith("creative-section:")){
                // 17 is the length of "creative-section:", so the remainder is the section id.
                String id=((String)tag).substring(17);
                currentSection=CreativeUI.column(this);
                foldContents.put(id,currentSection);
            }else if(currentSection==null){
                // 首个分节前的项目头部只在一级页面显示。
                if(activeSection.isEmpty()) body.addView(view);
            }else currentSection.addView(view);
        }
        // 二级页面直接打开目标分节；一级页面只显示流程图入口。
        if(!activeSection.isEmpty()){
            // On a section page only the chosen column is attached, under the project title; the
            // other columns are dropped.
            LinearLayout fullSection=foldContents.get(activeSection);
            if(fullSection!=null){
                body.addView(CreativeUI.text(this,flow.optString("title"),14,0xff505a63,false));
                gap(16);
                body.addView(fullSection);
            }else body.addView(CreativeUI.text(this,"此分类暂无内容",14,0xff505a63,false));
            // Posted so the lazy load runs after the newly attached views have been laid out and
            // report themselves as shown.
            body.post(this::loadVisibleImages);
            return;
        }
        // Builds one navigation card per section in page order; "05" appears only when the flow
        // has archive entries.
        for(String id:foldContents.keySet()){
            LinearLayout nav=CreativeUI.paper(this);
            nav.setOrientation(LinearLayout.HORIZONTAL);nav.setGravity(Gravity.CENTER_VERTICAL);
            String iconName=id.equals("02")?"storyboard":id.equals("03")?"profile":id.equals("04")?"video":"doc";
            FeatureIcon icon=new FeatureIcon(this,iconName,0xff494fdf);nav.addView(icon,new LinearLayout.LayoutParams(dp(42),dp(42)));
            nav.addView(new View(this),new LinearLayout.LayoutParams(dp(12),1));
            LinearLayout text=CreativeUI.column(this);
            text.addView(CreativeUI.text(this,sectionTitle(id),17,0xff191c1f,true));
            CreativeUI.gap(text,5);text.addView(CreativeUI.text(this,sectionSummary(id),12,0xff505a63,false));
            nav.addView(text,new LinearLayout.LayoutParams(0,-2,1));
            nav.addView(new NativeIcon(this,"chevron",0xff505a63),new LinearLayout.LayoutParams(dp(18),dp(18)));
            nav.setContentDescription("查看"+sectionTitle(id));nav.setOnClickListener(ignored->startActivity(sectionIntent(id)));
            foldHeaders.put(id,nav);body.addView(nav);gap(12);
        }
        pendingImages.clear(); // 分节正文已整体移除；只有二级页面重新加载本次分节。
    }

    /**
     * Shown views are collected first, so the map is not changed while its keys are being
     * iterated; each closure is removed before it runs, so it fires at most once.
     */
    void loadVisibleImages(){
        ArrayList<ImageView> visible=new ArrayList<>();
        // `isShown` needs the view attached with every ancestor visible, so images inside a
        // collapsed archive panel wait until it opens.
        for(ImageView image:pendingImages.keySet()) if(image.isShown()) visible.add(image);
        for(ImageView image:visible){
            Runnable load=pendingImages.remove(image);
            if(load!=null) load.run();
        }
    }

    boolean editable(){
        // The server's "canRevise" wins when present; otherwise revision is allowed unless the
        // status is one of the in-progress steps or the flow is marked uncertain.
        return flow.optBoolean("canRevise",!Arrays.asList("script_generating","storyboard_queued","storyboard_submitting","storyboard_generating","images_generating","videos_generating","video_prompt_queued","video_prompt_generating").contains(flow.optString("status"))&&!flow.optBoolean("uncertain"));
    }
    /**
     * Without edit rights this adds a disabled button and a hint. Otherwise the button toggles a
     * hidden panel with feedback input, an optional duration picker and a submit button.
     */
    void revisionControl(LinearLayout parent,String stage,int target,String label){
        CreativeUI.gap(parent,12);
        if(!editable()){
            TextView disabled=NativeDesign.button(this,label,false,()->{});disabled.setEnabled(false);parent.addView(disabled);
            parent.addView(CreativeUI.text(this,"当前步骤处理完成后，可再次审核并提交修改原因。",12,0xff505a63,false));return;
        }
        LinearLayout panel=CreativeUI.column(this);panel.setVisibility(View.GONE);
        EditText input=new EditText(this);input.setHint(stage.equals("video")?"例如：情绪不够强烈，语气要更凶狠，目光和动作更有压迫感":"写下具体修改意见");
        input.setMinLines(3);input.setMaxLines(7);input.setGravity(Gravity.TOP);input.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        NativeDesign.input(input);NativeDesign.scrollableEditor(input);panel.addView(input);
        Spinner durationPicker=null;
        if(stage.equals("storyboard")||stage.equals("script")){
            CreativeUI.gap(panel,12);panel.addView(CreativeUI.text(this,"分镜总时长（完整保留对白）",13,0xff191c1f,true));
            ArrayList<String> labels=new ArrayList<>();
            // 默认选中当前时长与建议时长中较大的一档。
            int selectedTotal=flow.optInt("totalSeconds",60),selected=0;
            JSONObject played=flow.optJSONObject("dialogueBudget");
            int recommendedTotal=played==null?selectedTotal:Math.min(1800,Math.max(10,played.optInt("recommendedSeconds",selectedTotal)));
            // The `TreeSet` merges the current total, the recommendation (clamped to 10–1800) and
            // the presets, sorted without duplicates. E.g. 60 and 95 give 60, 95, 120 … 1800, with
            // 95 preselected as the larger of the two.
            TreeSet<Integer> choices=new TreeSet<>();choices.add(selectedTotal);choices.add(recommendedTotal);
            for(int option:new int[]{60,120,180,300,600,900,1200,1800})choices.add(option);
            int defaultTotal=Math.max(selectedTotal,recommendedTotal);
            for(int option:choices){if(option==defaultTotal)selected=labels.size();labels.add(option+" 秒");}
            durationPicker=NativeDesign.spinner(this,labels,selected);panel.addView(durationPicker);
        }
        CreativeUI.gap(panel,10);panel.addView(CreativeUI.text(this,stage.equals("video")?"先调整当前段描绘词，再重新生成视频；后续片段等待重新审核。":stage.equals("images")?"重做当前人物图，后续视频需要重新确认制作；旧成果保留在历史版本中。":"修改后，下游成果需要重新审核制作；旧版本会保留。",12,0xff505a63,false));
        CreativeUI.gap(panel,12);Spinner budgetForSubmit=durationPicker;panel.addView(NativeDesign.button(this,"未通过，提交修改",true,()->{
            String feedbackText=input.getText().toString().trim();
            // Feedback must be 3 to 1000 characters after trimming; otherwise the field shows an
            // error and nothing is sent.
            if(feedbackText.length()<3||feedbackText.length()>1000){input.setError("请填写3至1000字修改意见");return;}
            // The same target index is sent as both "imageIndex" and "segmentIndex", so the server
            // reads whichever fits the stage.
            JSONObject payload=obj("revision",flow.optInt("revision"),"stage",stage,"decision","revise","feedback",feedbackText,"imageIndex",target,"segmentIndex",target);
            // Parses the number before the space in a label such as "95 秒"; a malformed label is
            // skipped and no total is sent.
            if(budgetForSubmit!=null)try{payload.put("totalSeconds",Integer.parseInt(String.valueOf(budgetForSubmit.getSelectedItem()).split(" ")[0]));}catch(Exception malformedSelection){}
            action("review",payload);
        }));
        parent.addView(NativeDesign.button(this,label,false,()->{TransitionManager.beginDelayedTransition(parent,new AutoTransition().setDuration(180));panel.setVisibility(panel.getVisibility()==View.VISIBLE?View.GONE:View.VISIBLE);}));
        parent.addView(panel);
    }

    /**
     * Nothing is streamed until the play button is tapped: the tap pauses the other clips and sets
     * the URI, and the prepared callback hides the overlay and starts playback.
     */
    void addClip(LinearLayout parent,JSONObject clip){
        String url = clip.optString("mediaUrl");
        if (url.isEmpty()) return;
        CreativeUI.gap(parent,14);
        FrameLayout frame=new FrameLayout(this);
        frame.setBackground(NativeDesign.surface(this,0xffececf3,0xfff5f3fa,12,0xffe2e2e7));
        frame.setClipToOutline(true);
        VideoView player=new VideoView(this);
        clipPlayers.add(player);
        frame.addView(player,new FrameLayout.LayoutParams(-1,-1,Gravity.CENTER));
        ImageView poster=new ImageView(this); poster.setScaleType(ImageView.ScaleType.FIT_CENTER);
        frame.addView(poster,new FrameLayout.LayoutParams(-1,-1));
        TextView playButton=NativeDesign.button(this,"点击播放",true,()->{});
        frame.addView(playButton,new FrameLayout.LayoutParams(-2,-2,Gravity.CENTER));
        // This reset is what `stopClips` runs after stopping the player.
        clipResets.put(player,()->{ poster.setVisibility(View.VISIBLE); playButton.setText("点击播放");playButton.setVisibility(View.VISIBLE); });
        player.setOnPreparedListener(mp->{ poster.setVisibility(View.GONE); playButton.setVisibility(View.GONE); player.start(); });
        player.setOnCompletionListener(mp->{ poster.setVisibility(View.VISIBLE); playButton.setText("再次播放"); playButton.setVisibility(View.VISIBLE); });
        // Returning true marks the error as handled, so only the retry label is shown.
        player.setOnErrorListener((mp,what,extra)->{ poster.setVisibility(View.VISIBLE); playButton.setText("点击重试"); playButton.setVisibility(View.VISIBLE); return true; });
        playButton.setOnClickListener(ignored->{
            for(VideoView other:clipPlayers) if(other!=player) other.pause();
            playButton.setText("正在加载");
            MediaController controls=new MediaController(this);
            controls.setAnchorView(frame);
            player.setMediaController(controls);
            player.setVideoURI(Uri.parse(url));
        });
        parent.addView(frame,new LinearLayout.LayoutParams(-1,dp(230)));
        // The poster source is "posterUrl", then "originalUrl", then the clip URL itself.
        String thumbnail = clip.optString("posterUrl", clip.optString("originalUrl", url));
        pendingImages.put(poster,()->media.execute(()->{
            try {
                // "preview=1" is appended unless already present, e.g. "…/a.mp4" becomes
                // "…/a.mp4?preview=1" and "…/a?x=1" becomes "…/a?x=1&preview=1".
                URL requestUrl = new URL(thumbnail.contains("preview=1")?thumbnail:thumbnail+(thumbnail.contains("?")?"&":"?")+"preview=1");
                HttpURLConnection connection=(HttpURLConnection)requestUrl.openConnection();connection.setConnectTimeout(12000);connection.setReadTimeout(20000);
                try(InputStream input=connection.getInputStream()){ Bitmap bitmap=BitmapFactory.decodeStream(input); runOnUiThread(()->{ if(!closed) poster.setImageBitmap(bitmap); }); }
                finally{ connection.disconnect(); }
            } catch(Exception ignored){ /* 缩略图不阻断播放 */ }
        }));
        mediaActions(parent,clip,true);
    }

    /**
     * Download and delete buttons side by side, with equal weights splitting the row width.
     */
    void mediaActions(LinearLayout parent,JSONObject item,boolean video){
        LinearLayout row=CreativeUI.column(this);row.setOrientation(LinearLayout.HORIZONTAL);
        TextView download=NativeDesign.button(this,"下载",false,()->downloadAsset(item,video));
        TextView delete=NativeDesign.button(this,"删除",false,()->deleteAsset(item,video));
        LinearLayout.LayoutParams first=new LinearLayout.LayoutParams(0,dp(46),1);first.rightMargin=dp(10);row.addView(download,first);row.addView(delete,new LinearLayout.LayoutParams(0,dp(46),1));CreativeUI.gap(parent,10);parent.addView(row);
    }

    // 一键下载项目的全部成品。
    void downloadAllMedia(JSONArray images, JSONArray videos) {
        // The button's count comes from the arrays, but the download itself is keyed only by the
        // project id.
        CreationDownloads.all(this, api, flow.optString("id"), false);
    }

    void downloadAll(JSONArray assets, boolean video) {
        if (video) CreationDownloads.all(this, api, flow.optString("id"), true); // 视频同样走一键全下载
        else CreationDownloads.images(this, api, flow.optString("id"));
    }

    void downloadAsset(JSONObject asset, boolean video) {
        CreationDownloads.one(this, api, flow.optString("id"), asset, video);
    }

    void deleteAsset(JSONObject asset, boolean video) {
        if (busy) return;
        // After confirmation the asset is deleted at the current revision, identified by its kind
        // and "jobId".
        NativeUpdateNotice.show(this, "删除作品", "删除后无法恢复，已消耗积分不退回。", "删除", () -> action("asset-delete", obj("revision", flow.optInt("revision"), "kind", video?"video":"image", "jobId", asset.optString("jobId"))), "取消");
    }

    /**
     * Archive entries are shown newest first by walking the array backwards.
     */
    void renderArchive(){
        JSONArray revisions=flow.optJSONArray("archive");
        if(revisions==null||revisions.length()==0) return;
        gap(22); section("05","修改与历史版本");
        for(int i=revisions.length()-1;i>=0;i--){
            JSONObject r=revisions.optJSONObject(i);
            String stage=r.optString("stage");
            String stageName=stage.equals("script")?"剧本":stage.equals("storyboard")?"分镜":stage.equals("images")?"人物图":"视频";
            LinearLayout card=CreativeUI.paper(this);
            card.addView(CreativeUI.text(this,stageName+"修改 · "+DateFormat.format("MM-dd HH:mm",r.optLong("at")),14,0xff191c1f,true));
            CreativeUI.gap(card,8);card.addView(CreativeUI.text(this,r.optString("reason"),13,0xff505a63,false));
            LinearLayout previous=CreativeUI.column(this);previous.setVisibility(View.GONE);
            // The earlier version is built on the first tap only; later taps just toggle its
            // visibility.
            card.addView(NativeDesign.button(this,"查看修改前版本",false,()->{
                if(previous.getChildCount()==0){
                    // Script revisions show the old "script" text; every other stage shows the old
                    // "storyboard" text.
                    String text=r.optString(stage.equals("script")?"script":"storyboard");
                    if(!text.isEmpty()){TextView view=CreativeUI.text(this,text,14,0xff191c1f,false);view.setTextIsSelectable(true);previous.addView(view);}
                    // Old images go through `addImage`, so they join `pendingImages` and load once
                    // the panel is shown.
                    JSONArray oldImages=r.optJSONArray("images");if(oldImages!=null)for(int j=0;j<oldImages.length();j++){JSONObject image=oldImages.optJSONObject(j);previous.addView(CreativeUI.text(this,"人物"+image.optInt("number")+" · "+image.optString("name"),14,0xff191c1f,true));if(!image.optString("mediaUrl").isEmpty())addImage(previous,image);}
                    JSONArray oldVideos=r.optJSONArray("videos");if(oldVideos!=null)for(int j=0;j<oldVideos.length();j++)addClip(previous,oldVideos.optJSONObject(j));
                }
                previous.setVisibility(previous.getVisibility()==View.VISIBLE?View.GONE:View.VISIBLE);
            }));
            card.addView(previous);
            body.addView(card);gap(12);
        }
    }
    /**
     * Replaces the shared `feedback` field that `review` reads for its revise text.
     */
    void addFeedback(String placeholder){
        gap(18);
        feedback=new EditText(this);
        feedback.setHint(placeholder);
        feedback.setMinLines(3);
        feedback.setMaxLines(6);
        feedback.setGravity(Gravity.TOP);
        feedback.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        NativeDesign.input(feedback);
        NativeDesign.scrollableEditor(feedback);
        body.addView(feedback);
        gap(12);
    }
    /**
     * Sheet for redoing one character image: validates the text, closes the sheet, then posts a
     * revise review with that image index.
     */
    void imageFeedback(int index){
        LinearLayout panel=CreativeUI.column(this);
        panel.addView(CreativeUI.text(this,"仅重做这一个人物，按图片模型重新扣分，其余图片保留。",13,0xff505a63,false));CreativeUI.gap(panel,14);
        EditText input=new EditText(this);input.setHint("填写这张人物图需要调整的地方");input.setMinLines(3);input.setGravity(Gravity.TOP);NativeDesign.input(input);NativeDesign.scrollableEditor(input);panel.addView(input);
        NativeSheet sheet=new NativeSheet(this,"修改人物图",panel);
        panel.addView(NativeDesign.button(this,"提交重做",true,()->{
            String feedbackText=input.getText().toString().trim();
            if(feedbackText.length()<3||feedbackText.length()>1000){input.setError("请填写3至1000字修改意见");return;}
            sheet.dismiss();
            action("review",obj("revision",flow.optInt("revision"),"stage","images","decision","revise","imageIndex",index,"feedback",feedbackText));
        }));sheet.show();
    }
    /**
     * Same flow as `imageFeedback`, but revises one video segment by its index.
     */
    void videoFeedback(int index){
        LinearLayout panel=CreativeUI.column(this);
        panel.addView(CreativeUI.text(this,"只重做当前片段，按所选模型重新扣分。通过审核后才继续下一段。",13,0xff505a63,false));CreativeUI.gap(panel,14);
        EditText input=new EditText(this);input.setHint("填写本段需要修改的内容");input.setMinLines(3);NativeDesign.input(input);NativeDesign.scrollableEditor(input);panel.addView(input);
        NativeSheet sheet=new NativeSheet(this,"修改视频片段",panel);
        panel.addView(NativeDesign.button(this,"提交修改并重新生成",true,()->{
            String feedbackText=input.getText().toString().trim();
            if(feedbackText.length()<3||feedbackText.length()>1000){input.setError("请填写3至1000字修改意见");return;}
            sheet.dismiss();
            action("review",obj("revision",flow.optInt("revision"),"stage","video","decision","revise","segmentIndex",index,"feedback",feedbackText));
        }));sheet.show();
    }
    /**
     * Feedback is required only for "revise"; other decisions send "", along with the currently
     * selected models and ratio.
     */
    void review(String stage,String decision,int index){
        String text=decision.equals("revise")&&feedback!=null?feedback.getText().toString().trim():"";
        if(decision.equals("revise")&&(text.length()<3||text.length()>1000)){feedback.setError("请填写3至1000字修改意见");return;}
        action("review",obj("revision",flow.optInt("revision"),"stage",stage,"decision",decision,"feedback",text,"imageModel",selectedModel,"videoModel",selectedVideoModel,"videoRatio",selectedRatio,"segmentIndex",index));
    }
    /**
     * Posts to "creative-flows/<flowId>/<path>". On success it renders the returned flow at once,
     * then forces a reload; clearing `renderKey` first makes that reload render too.
     */
    void action(String path,JSONObject body){if(busy)return;busy=true;io.execute(()->{
        try{JSONObject response=api.post("creative-flows/"+flowId+"/"+path,body);if(path.equals("asset-delete"))api.clearDeletedCreations(response);runOnUiThread(()->{busy=false;if(closed)return;flow=response.optJSONObject("flow");renderKey="";if(flow!=null)renderDetail();NativeDesign.notice(this,path.equals("asset-delete")?"作品已删除":"已保存审核结果");load(true);});}
        catch(Exception error){runOnUiThread(()->{busy=false;if(!closed)NativeDesign.notice(this,UserMessages.error(error));});}
    });}
    /**
     * Adds the image frame and its buttons right away; only URLs with the expected media prefix
     * are queued for download, and any other URL leaves an empty frame.
     */
    void addImage(LinearLayout parent,JSONObject image){
        String url=image.optString("mediaUrl");
        ImageView view=new ImageView(this);view.setScaleType(ImageView.ScaleType.FIT_CENTER);
        view.setBackgroundColor(0xfff4f4f7);parent.addView(view,new LinearLayout.LayoutParams(-1,dp(230)));view.setContentDescription("人物图");
        mediaActions(parent,image,false);
        if(!url.startsWith("https://app.example/api/video/media/"))return;
        pendingImages.put(view,()->media.execute(()->{
            // The read stops with an `IOException` once more than 30 MiB has been buffered, and
            // that failure is swallowed like any other.
            try(InputStream stream=new URL(url).openStream()){ByteArrayOutputStream output=new ByteArrayOutputStream();byte[]buffer=new byte[8192];for(int length;(length=stream.read(buffer))!=-1;){output.write(buffer,0,length);if(output.size()>30*1024*1024)throw new IOException();}
                byte[]bytes=output.toByteArray();BitmapFactory.Options bounds=new BitmapFactory.Options();bounds.inJustDecodeBounds=true;BitmapFactory.decodeByteArray(bytes,0,bytes.length,bounds);
                // `inSampleSize` doubles until the decoded width is at most 1400, e.g. a width of
                // 4000 gives 4 (4000, 2000, 1000).
                bounds.inSampleSize=1;while(bounds.outWidth/bounds.inSampleSize>1400)bounds.inSampleSize*=2;bounds.inJustDecodeBounds=false;final Bitmap bitmap=BitmapFactory.decodeByteArray(bytes,0,bytes.length,bounds);runOnUiThread(()->{if(!closed)view.setImageBitmap(bitmap);});
            }catch(Exception ignored){}
        }));
    }
    /**
     * Marks the activity closed, invalidates in-flight loads, drops queued polls and interrupts
     * both pools, so late callbacks find `closed` set and return.
     */
    @Override protected void onDestroy(){ pendingImages.clear(); closed=true; generation++; timer.removeCallbacksAndMessages(null); io.shutdownNow(); media.shutdownNow(); super.onDestroy(); }
    /**
     * Stops playback and polling while hidden; `visible` false keeps `schedule` from re-posting.
     */
    @Override protected void onPause(){ stopClips(); visible=false; timer.removeCallbacks(poll); super.onPause(); }
    /**
     * Settings are reloaded because they may have changed on another screen, and the non-forced
     * load also serves as the first load after `onCreate`.
     */
    @Override protected void onResume(){ super.onResume(); visible=true; genSettings=GenerationSettings.load(this); load(false); }
}
