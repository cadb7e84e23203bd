/*
 * Shows and drives the video stage of a creative flow tied to a script job: it renders a card of
 * clips from flowInfo, derives counts and the current clip from its "videos" array, and sends
 * params, review and retry requests. Every network post runs on the single-thread executor io, and
 * its result is applied back on the UI thread only while closed is false. The busy flag keeps
 * review and retry submissions from overlapping. After a successful submit, flowInfo, lastFlowSync
 * and last are reset before load() is called.
 */
package cn.tortator.qidianoffice;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ScriptChatActivity extends NativeActivity {
    NativeApi api;

    LinearLayout messages;

    TextView status;

    TextView paramsValue;

    ScrollView scroll;

    String jobId = "";

    /**
     * Set to empty each time flowInfo is replaced or dropped, just before bind(job) or load()
     * runs.
     */
    String last = "";

    JSONObject job;

    /**
     * JSON of the current flow. Every method here reads it, and it is set to null after a
     * successful review or retry.
     */
    JSONObject flowInfo;

    GenerationSettings genSettings;

    long lastFlowSync = 0;

    /**
     * Set on the UI thread before a post and cleared in both its success and failure callbacks, so
     * only one review or retry is in flight at a time.
     */
    boolean busy;

    /**
     * Checked in every UI-thread callback and delayed scroll, so no work touches the screen once
     * it is set.
     */
    boolean closed;

    boolean plainMode;

    /**
     * One-shot request, consumed by the next renderVideoReview, to scroll to the bottom of
     * messages.
     */
    boolean scrollToVideo;

    boolean wantVideoAnchor;

    /**
     * Once true, the automatic scroll to the clip card is not repeated on later renders.
     */
    boolean videoAutoScrolled;

    /**
     * A single thread, so posts are sent one at a time in the order they were queued.
     */
    final ExecutorService io = Executors.newSingleThreadExecutor();

    /**
     * Players keyed by string; releaseClips releases all of them and empties the map.
     */
    final HashMap<String, ClipPlayer> clipPlayers = new HashMap<String, ClipPlayer>();

    /**
     * Reloads the saved generation settings and shows their summary, then pushes the video model,
     * ratio and image model to the flow's params endpoint when a flow with an id exists.
     */
    void pushFlowParams() {
        genSettings = GenerationSettings.load(this);
        if (paramsValue != null) paramsValue.setText(genSettings.summary() + "  ›");
        refreshConfigSummary();
        // The flow is captured in a final local, so the background post uses the id seen now even
        // if flowInfo changes meanwhile.
        final JSONObject flow = flowInfo;
        if (flow == null) return;
        final String id = flow.optString("id");
        if (id.isEmpty()) return;
        // Null settings are sent as empty strings, so all three keys are always present in the
        // body.
        final JSONObject body = obj(
                "videoModel", genSettings.videoId == null ? "" : genSettings.videoId,
                "videoRatio", genSettings.ratio == null ? "" : genSettings.ratio,
                "imageModel", genSettings.imageId == null ? "" : genSettings.imageId
        );
        io.execute(() -> {
            try {
                JSONObject response = api.post("creative-flows/" + id + "/params", body);
                JSONObject nextFlow = response.optJSONObject("flow");
                final String warning = response.optString("warning", "");
                runOnUiThread(() -> {
                    // A response without "flow" changes nothing, and its warning is then not shown
                    // either.
                    if (closed || nextFlow == null) return;
                    flowInfo = nextFlow;
                    last = "";
                    if (!warning.isEmpty()) NativeDesign.notice(this, warning);
                    if (job != null) bind(job);
                });
            } catch (Exception e) {
                // On failure only a notice is shown, and flowInfo keeps its old value.
                runOnUiThread(() -> {
                    if (!closed) NativeDesign.notice(this, UserMessages.error(e));
                });
            }
        });
    }

    /**
     * Index of the first non-null entry whose status is not "approved", with a missing status
     * counting as pending. For example, [approved, draft, approved] gives 1. The result is -1 for
     * a null array or when every entry is approved.
     */
    int firstPendingClip(JSONArray videos) {
        if (videos == null) return -1;
        for (int index = 0; index < videos.length(); index++) {
            JSONObject entry = videos.optJSONObject(index);
            if (entry != null && !"approved".equals(entry.optString("status"))) return index;
        }
        return -1;
    }

    /**
     * Counts entries with status "approved" and skips null entries. A null array gives 0.
     */
    int approvedVideos(JSONArray videos) {
        int count = 0;
        if (videos == null) return count;
        for (int index = 0; index < videos.length(); index++) {
            JSONObject entry = videos.optJSONObject(index);
            if (entry != null && "approved".equals(entry.optString("status"))) count++;
        }
        return count;
    }

    /**
     * Finds the model whose id equals modelId. If it lists ratios, the preferred ratio from
     * settings is returned when it is among them, and the first ratio otherwise. For example,
     * ratios ["16:9","9:16"] with "9:16" preferred gives "9:16", and with "1:1" preferred gives
     * "16:9". When no model matches or the match has no ratios, the saved ratio is used, or "4:3"
     * without settings.
     */
    String pickFlowRatio(JSONArray models, String modelId) {
        if (models != null) for (int index = 0; index < models.length(); index++) {
            JSONObject entry = models.optJSONObject(index);
            if (entry == null || !modelId.equals(entry.optString("id"))) continue;
            JSONArray ratios = entry.optJSONArray("ratios");
            String preferred = genSettings == null ? "" : genSettings.ratio;
            if (ratios != null && ratios.length() > 0) {
                for (int cursor = 0; cursor < ratios.length(); cursor++)
                    if (preferred.equals(ratios.optString(cursor))) return preferred;
                return ratios.optString(0);
            }
        }
        return genSettings == null ? "4:3" : genSettings.ratio;
    }

    /**
     * Null or whitespace-only text only shows a notice. Any exception from the clipboard call
     * shows the manual-copy hint instead of failing.
     */
    void copyText(String label, String value) {
        if (value == null || value.trim().isEmpty()) {
            NativeDesign.notice(this, "暂无可复制的内容");
            return;
        }
        try {
            ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
            clipboard.setPrimaryClip(ClipData.newPlainText(label, value));
            NativeDesign.notice(this, "已复制" + label);
        } catch (Exception e) {
            NativeDesign.notice(this, "复制失败，请长按文字手动复制");
        }
    }

    /**
     * Posts a review decision for the given stage, carrying the flow's revision so it is tied to
     * the flow state it was made against. It does nothing while busy or without a flow id.
     */
    void flowVideoReview(String stage, String decision, int segmentIndex, String feedback, String videoModel, String videoRatio) {
        final JSONObject flow = flowInfo;
        if (flow == null) return;
        final String id = flow.optString("id");
        if (id.isEmpty() || busy) return;
        busy = true;
        status.setText("正在提交…");
        final JSONObject body = obj(
                "revision", flow.optInt("revision"),
                "stage", stage,
                "decision", decision,
                "feedback", feedback,
                "videoModel", videoModel,
                "videoRatio", videoRatio,
                "segmentIndex", segmentIndex
        );
        io.execute(() -> {
            try {
                api.post("creative-flows/" + id + "/review", body);
                runOnUiThread(() -> {
                    busy = false;
                    if (closed) return;
                    // The notice is chosen by stage: "video_setup", "video_prompt", or any other
                    // stage.
                    NativeDesign.notice(this,
                            stage.equals("video_setup") ? "已开始生成第 1 段视频"
                                    : stage.equals("video_prompt") ? "已确认，正在按新描绘词重新生成"
                                    : "已确认，继续下一段");
                    // Only a review of the "video" stage asks for the video anchor. Every other
                    // stage clears the request.
                    wantVideoAnchor = "video".equals(stage);
                    // With the old flow dropped and the sync time and last zeroed, the screen no
                    // longer holds the pre-review flow while load() runs.
                    flowInfo = null;
                    lastFlowSync = 0;
                    last = "";
                    load();
                });
            } catch (Exception e) {
                runOnUiThread(() -> {
                    busy = false;
                    if (closed) return;
                    status.setText("");
                    NativeDesign.notice(this, UserMessages.error(e));
                });
            }
        });
    }

    /**
     * Re-runs the current step through the retry endpoint, with the same busy guard and
     * post-success reset as flowVideoReview. Model and ratio are sent empty.
     */
    void flowVideoRetry() {
        final JSONObject flow = flowInfo;
        if (flow == null) return;
        final String id = flow.optString("id");
        if (id.isEmpty() || busy) return;
        busy = true;
        status.setText("正在重试…");
        final JSONObject body = obj("revision", flow.optInt("revision"),
                "videoModel", "", "videoRatio", "");
        io.execute(() -> {
            try {
                api.post("creative-flows/" + id + "/retry", body);
                runOnUiThread(() -> {
                    busy = false;
                    if (closed) return;
                    NativeDesign.notice(this, "已重新开始，生成完这段会在这里出现确认按钮");
                    flowInfo = null;
                    lastFlowSync = 0;
                    last = "";
                    load();
                });
            } catch (Exception e) {
                runOnUiThread(() -> {
                    busy = false;
                    if (closed) return;
                    status.setText("");
                    NativeDesign.notice(this, UserMessages.error(e));
                });
            }
        });
    }

    void releaseClips() {
        // Iterates over a copy of the values, so a release() that touches clipPlayers cannot
        // disturb the loop. The map is cleared afterwards.
        for (ClipPlayer value : new ArrayList<ClipPlayer>(clipPlayers.values())) value.release();
        clipPlayers.clear();
    }

    TextView chipSmall(String label, int ink, int surface) {
        TextView chip = text(label, 10, true);
        chip.setTextColor(ink);
        chip.setGravity(Gravity.CENTER);
        chip.setPadding(dp(8), dp(3), dp(8), dp(3));
        // The same colour is passed twice, so the chip's fill and its second colour match.
        chip.setBackground(NativeDesign.surface(this, surface, surface, 8, 0));
        return chip;
    }

    /**
     * Maps a flow status to a one-line hint. Exact and prefix checks are tried in order, so the
     * first match wins. Null or empty means the script is confirmed, and any unknown status falls
     * to the generic in-progress text.
     */
    String flowStageHint(String stage) {
        if (stage == null || stage.isEmpty()) return "剧本已确认";
        if (stage.equals("awaiting_script_review")) return "剧本待确认，点「确认这版剧本」";
        if (stage.startsWith("script_") || stage.equals("script_generating")) return "正在编写剧本…";
        if (stage.startsWith("storyboard_") || stage.equals("awaiting_storyboard_review"))
            return "第 2 步 分镜 · 展开分栏审核";
        if (stage.startsWith("images_") || stage.equals("awaiting_images_review"))
            return "第 3 步 人物图 · 展开分栏审核";
        if (stage.equals("awaiting_video_setup")) return "第 4 步 视频 · 逐段提交生成";
        if (stage.startsWith("video_prompt")) return "第 4 步 视频 · 正在改写描绘词";
        if (stage.equals("videos_generating")) return "第 4 步 视频 · 正在生成";
        if (stage.equals("awaiting_video_review")) return "第 4 步 视频 · 待你确认";
        if (stage.equals("done")) return "全部完成，成片都在下面的分栏里";
        if (stage.equals("failed")) return "本次未完成，可在下面重试";
        return "制作进行中";
    }

    /**
     * Any status not listed, including "draft" or a missing one, falls to the last label.
     */
    String clipLabel(String stage) {
        if ("approved".equals(stage)) return "已通过";
        if ("awaiting_review".equals(stage)) return "待确认";
        if ("generating".equals(stage)) return "生成中";
        if ("queued".equals(stage)) return "排队中";
        if ("failed".equals(stage)) return "未完成";
        if ("awaiting_prompt_review".equals(stage)) return "描绘词待确认";
        return "待提交";
    }

    /**
     * Paired with clipBg by status. The heading chip in renderVideoReview reuses the same
     * approved, awaiting_review and failed pairs, plus the shared default.
     */
    int clipInk(String stage) {
        if ("approved".equals(stage)) return -15820178;
        if ("awaiting_review".equals(stage)) return -6264302;
        if ("failed".equals(stage)) return -5040068;
        if ("draft".equals(stage)) return -9735544;
        return -11839784;
    }

    int clipBg(String stage) {
        if ("approved".equals(stage)) return -1443599;
        if ("awaiting_review".equals(stage)) return -2592;
        if ("failed".equals(stage)) return -135439;
        if ("draft".equals(stage)) return -855048;
        return -1118209;
    }

    /**
     * Fits the clip to the screen width minus dp(48) and uses the flow's "videoRatio", then
     * "preferredRatio", then "4:3". A ratio that does not parse as "W:H" falls back to 16:9. The
     * height is clamped to [dp(140), dp(230)]. For example, at 1080 px width and density 3, the
     * width is 936. "16:9" gives 526, which stays, while "9:16" gives 1664, clamped to 690.
     */
    int clipHeight(JSONObject flow) {
        int width = getResources().getDisplayMetrics().widthPixels - dp(48);
        String ratio = flow.optString("videoRatio", flow.optString("preferredRatio", "4:3"));
        float aspect = 16f / 9f;
        try {
            String[] parts = ratio.split(":");
            aspect = Float.parseFloat(parts[0]) / Float.parseFloat(parts[1]);
        } catch (Exception ignored) {
        }
        int height = (int) (width / aspect);
        return Math.max(dp(140), Math.min(dp(230), height));
    }

    /**
     * Prefers the first clip awaiting review. Otherwise it takes the first clip with a non-empty
     * status other than approved or draft. For example, [approved, generating, awaiting_review]
     * gives 2 and [approved, failed, draft] gives 1. The result is -1 if there is none.
     */
    int currentClipIndex(JSONArray videos) {
        if (videos == null) return -1;
        for (int index = 0; index < videos.length(); index++) {
            JSONObject entry = videos.optJSONObject(index);
            if (entry != null && "awaiting_review".equals(entry.optString("status"))) return index;
        }
        for (int index = 0; index < videos.length(); index++) {
            JSONObject entry = videos.optJSONObject(index);
            if (entry == null) continue;
            String state = entry.optString("status");
            if (!state.isEmpty() && !"approved".equals(state) && !"draft".equals(state))
                return index;
        }
        return -1;
    }

    /**
     * Appends one card for the video stage to messages, and only for video-related statuses.
     * Heading, description and buttons are chosen by status, and a clip card is added for each
     * non-null entry.
     */
    void renderVideoReview() {
        if (plainMode) return;
        JSONObject flow = flowInfo;
        if (flow == null) return;
        String stage = flow.optString("status", "");
        boolean done = stage.equals("done");
        boolean setup = stage.equals("awaiting_video_setup");
        boolean editing = stage.equals("awaiting_video_prompt_review");
        boolean generating = stage.equals("videos_generating") || stage.startsWith("video_prompt");
        boolean review = stage.equals("awaiting_video_review");
        // A failed flow counts here only once images have an approval time or clips exist, so
        // failures in earlier steps show no video card.
        boolean failed = stage.equals("failed") && (flow.optLong("imagesApprovedAt") > 0 || flow.optJSONArray("videos") != null && flow.optJSONArray("videos").length() > 0);
        if (!done && !setup && !generating && !review && !failed && !editing) return;
        JSONArray videos = flow.optJSONArray("videos");
        // The total uses the larger of the clip count and segmentCount, so segments are counted
        // before their clips exist.
        int total = Math.max(videos == null ? 0 : videos.length(), flow.optInt("segmentCount"));
        int approved = approvedVideos(videos);
        gap(messages, 18);
        LinearLayout card = col();
        card.setPadding(dp(12), dp(12), dp(12), dp(12));
        card.setBackground(NativeDesign.surface(this, -591628, -394250, 14, -2300205));
        LinearLayout heading = row();
        heading.addView(text("视频片段 · 共 " + total + " 段", 15, true), new LinearLayout.LayoutParams(0, -2, 1));
        // Chip priority is done, then failed, then review, then in-progress.
        heading.addView(chipSmall(done ? "全部完成" : failed ? "已中断" : review ? "待确认" : "制作中",
                done ? -15820178 : failed ? -5040068 : review ? -6264302 : -11839784,
                done ? -1443599 : failed ? -135439 : review ? -2592 : -1118209));
        card.addView(heading);
        gap(card, 5);
        // The review text shows currentClipIndex as 1-based. The other texts show at least 1
        // segment when the total is 0.
        TextView desc = text(done ? "全部 " + (total > 0 ? total : 1) + " 段已确认。已通过的片段都保留在这里，点片段即可播放，也可以展开看它的分镜。"
                : failed ? "这一段没有生成成功：" + flow.optString("error", "已完成的片段不受影响。")
                : review ? "第 " + (currentClipIndex(videos) + 1) + " 段已生成，看完点「确认通过」，下一段再手动提交。"
                : setup && approved == 0 ? "共 " + (total > 0 ? total : 1) + " 段。可以先逐段改描绘词，改好点「提交生成」，生成完就在这里播放。"
                : "共 " + (total > 0 ? total : 1) + " 段 · 已通过 " + approved + " 段。生成完的片段会按顺序排在下面，已通过的不会消失。", 11, false);
        desc.setTextColor(-10985356);
        desc.setLineSpacing(dp(2), 1f);
        card.addView(desc);
        // The download button appears only when at least one clip or image is ready.
        int downloadable = CreationDownloads.ready(videos) + CreationDownloads.ready(flow.optJSONArray("images"));
        if (downloadable > 0) {
            gap(card, 12);
            card.addView(compact("一键下载作品（" + downloadable + " 个）", true, () -> CreationDownloads.all(this, api, flow.optString("id"), false)));
        }
        gap(card, 10);
        if (failed) {
            // An "uncertain" failed flow shows a contact message instead of retrying, so the same
            // submission is not generated twice.
            card.addView(compact(flow.optBoolean("uncertain") ? "结果待确认，请先联系客服" : "重试当前制作步骤", true, () -> {
                if (flow.optBoolean("uncertain")) {
                    NativeDesign.notice(this, "这次提交结果待确认，不能重复生成，请联系客服核实");
                    return;
                }
                flowVideoRetry();
            }));
            gap(card, 10);
        }
        if (videos == null || videos.length() == 0) {
            if (setup) {
                // No clips yet: offer to create the clip list with the chosen video model and ratio
                JSONArray videoModels = flow.optJSONArray("videoModels");
                // The chosen model, ratio and display name are computed once here and captured by
                // the button's action.
                String modelId = pickFlowModel(videoModels, genSettings == null ? "" : genSettings.videoId);
                String ratio = pickFlowRatio(videoModels, modelId);
                String modelName = modelId;
                if (videoModels != null) for (int index = 0; index < videoModels.length(); index++) {
                    JSONObject entry = videoModels.optJSONObject(index);
                    if (entry != null && modelId.equals(entry.optString("id")))
                        modelName = entry.optString("name", modelId);
                }
                LinearLayout pendingChoice = col();
                pendingChoice.setPadding(dp(12), dp(12), dp(12), dp(12));
                pendingChoice.setBackground(NativeDesign.surface(this, -1, -131333, 12, -1512465));
                TextView pendingTitle = text("共 " + (total > 0 ? total : flow.optInt("segmentCount")) + " 段", 12, true);
                pendingChoice.addView(pendingTitle);
                gap(pendingChoice, 5);
                TextView pendingDesc = text(modelId.isEmpty() ? "暂无可用的视频模型，请到顶部「生成参数」选好视频模型。" : "模型 " + modelName + " · 画幅 " + ratio + "。先建立片段列表，之后每一段都能单独改描绘词、单独提交。", 11, false);
                pendingDesc.setTextColor(-10854286);
                pendingDesc.setLineSpacing(dp(2), 1f);
                pendingChoice.addView(pendingDesc);
                gap(pendingChoice, 10);
                pendingChoice.addView(compact("准备片段列表", true, () -> {
                    // Without a usable model, the button only points to the settings.
                    if (modelId.isEmpty()) {
                        NativeDesign.notice(this, "请先到「生成参数」选择可用的视频模型");
                        return;
                    }
                    // A setup approval uses segment -1 and sends the resolved model and ratio.
                    flowVideoReview("video_setup", "approve", -1, "", modelId, ratio);
                }));
                card.addView(pendingChoice);
            }
        } else {
            for (int index = 0; index < videos.length(); index++) {
                JSONObject entry = videos.optJSONObject(index);
                if (entry == null) continue;
                card.addView(clipCard(flow, entry, index), new LinearLayout.LayoutParams(-1, -2));
                // A gap is added only between clips, not after the last index.
                if (index < videos.length() - 1) gap(card, 9);
            }
        }
        if (done) {
            gap(card, 10);
            // Opens the flow details screen for the same script job.
            card.addView(compact("查看成片详情", false,
                    () -> startActivity(new Intent(this, CreativeFlowActivity.class).putExtra("scriptJobId", jobId))));
        }
        messages.addView(card, new LinearLayout.LayoutParams(-1, -2));
        // The scrolls are posted with a delay so they run after the card is laid out. Before
        // layout, card.getTop() and the messages height are not yet valid.
        if (scrollToVideo) {
            scrollToVideo = false;
            videoAutoScrolled = true;
            card.postDelayed(() -> {
                if (!closed) scroll.smoothScrollTo(0, messages.getHeight());
            }, 220);
        } else if (!videoAutoScrolled && videos != null && videos.length() > 0) {
            videoAutoScrolled = true;
            card.postDelayed(() -> {
                if (!closed) scroll.smoothScrollTo(0, Math.max(0, card.getTop() - dp(4)));
            }, 260);
        }
    }
}
