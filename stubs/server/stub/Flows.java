/*
 * Stand-in for the creative-flow service (app.example/api/creative-flows/…), the "super agent"
 * that turns an approved agent-mode script, or a finished storyboard chat, into a storyboard,
 * character images and video clips. A flow moves one step each time it is read while a step is
 * generating (storyboard_generating → awaiting_storyboard_review, images_generating →
 * awaiting_images_review, videos_generating → awaiting_video_review) and on each review; the
 * storyboard, image descriptions and clip prompts are plain text made from the script; images are
 * solid-colour PNGs and clips the placeholder video (Media), all under /api/video/media/. A clip longer than the chosen video
 * model's longest duration fails (points refunded) until a model that can make it is chosen.
 * `revision` grows with every change; earlier versions go to `archive`. Also answers GET
 * image/models and video/models (Models).
 */
package stub;

import static stub.StubServer.*;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

final class Flows implements StubServer.Area {
    static final String FORMULA = "画面流畅运镜流畅 · 8K超清写实 · 无字幕无配乐 · 演技真实自然 · 表演夸张外放 · 情绪层次饱满 · 冲突感强烈 · 冲击力十足";

    static final class Flow {
        String id = uuid(), owner, scriptJobId = "", chatId = "", title, status, script = "", storyboard = "", error = "", resumePhase = "";
        String imageModel = "", videoModel = "", videoRatio = "", preferredImageModel = "", preferredVideoModel = "", preferredRatio = "4:3";
        String feedback = "";
        int revision = 1, totalSeconds;
        long imagesApprovedAt;
        /** Per segment: its seconds and its text (scene, action, dialogue). */
        final List<Integer> seconds = new ArrayList<>();
        final List<String> segments = new ArrayList<>();
        /** Per character: name and look. */
        final List<String[]> roles = new ArrayList<>();
        JSONArray images = new JSONArray(), videos = new JSONArray(), archive = new JSONArray();
    }

    static final Map<String, Flow> FLOWS = new LinkedHashMap<>();

    Flows() {
        Hooks.scriptApproved = Flows::fromScript;
        Hooks.storyboardReady = Flows::fromStoryboard;
        Notices.DELETERS.put("creative", (a, ref) -> {
            JSONArray gone = new JSONArray().put("creative:" + ref);
            Flow flow = FLOWS.get(ref);
            if (flow == null || !flow.owner.equals(a.id)) return gone;
            FLOWS.remove(ref);
            Notices.of(a).removeIf(item -> item.optString("id").startsWith("creative:" + ref));
            for (JSONArray list : new JSONArray[]{flow.images, flow.videos}) forget(list);
            Production.Job job = Production.JOBS.get(flow.scriptJobId);
            if (job != null && job.owner.equals(a.id)) {
                Production.delete(a, job);
                gone.put("production:" + job.id);
            }
            return gone;
        });
    }

    /** An agent-mode job's approved script becomes a flow that starts with its storyboard. */
    static void fromScript(Accounts.Account a, JSONObject job) {
        if (job.optBoolean("scriptOnly", true)) return;
        for (Flow f : FLOWS.values()) if (f.scriptJobId.equals(job.getString("id"))) return;
        JSONObject script = job.getJSONObject("artifacts").getJSONObject("script");
        Flow flow = new Flow();
        flow.owner = a.id;
        flow.scriptJobId = job.getString("id");
        flow.title = job.optString("title", "创作项目");
        flow.script = script.optString("plainScript", script.optString("screenplayMarkdown"));
        flow.preferredImageModel = job.optString("imageModelId");
        flow.preferredVideoModel = job.optString("videoModelId");
        flow.preferredRatio = job.optString("aspectRatio", "4:3");
        JSONArray segments = script.getJSONArray("segments");
        for (int i = 0; i < segments.length(); i++) {
            JSONObject s = segments.getJSONObject(i);
            flow.seconds.add(s.optInt("durationSeconds", 15));
            flow.segments.add("场景：" + s.optString("scene") + "\n动作：" + s.optString("action") + "\n对白：" + s.optString("dialogue").replace("\n", " / "));
        }
        JSONArray characters = script.optJSONArray("characters");
        for (int i = 0; characters != null && i < characters.length(); i++)
            flow.roles.add(new String[]{characters.getJSONObject(i).optString("name"), characters.getJSONObject(i).optString("appearance")});
        start(flow, "storyboard_generating");
    }

    /** A storyboard chat's finished storyboard becomes (or renews) the flow linked to that chat. */
    static void fromStoryboard(Accounts.Account a, String chatId, String title, String storyboard) {
        Flow flow = null;
        for (Flow f : FLOWS.values()) if (f.owner.equals(a.id) && f.chatId.equals(chatId)) flow = f;
        if (flow != null) {
            flow.archive.put(version(flow, "storyboard", "对话里更新了分镜"));
            flow.revision++;
            flow.images = new JSONArray();
            flow.videos = new JSONArray();
            flow.imagesApprovedAt = 0;
        } else {
            flow = new Flow();
            flow.owner = a.id;
            flow.chatId = chatId;
        }
        flow.title = title == null || title.isEmpty() ? "分镜项目" : title;
        flow.storyboard = storyboard;
        flow.seconds.clear();
        flow.segments.clear();
        flow.roles.clear();
        String[] parts = storyboard.split("(?m)(?=^片段\\s*\\d+)");
        for (String part : parts) {
            if (!part.startsWith("片段")) continue;
            String body = part.trim().replaceFirst("^片段\\s*\\d+\\s*[：:、.]?", "").trim();
            java.util.regex.Matcher length = java.util.regex.Pattern.compile("本段时长[：:]\\s*(\\d+)").matcher(body);
            if (!body.isEmpty()) { flow.segments.add(body); flow.seconds.add(length.find() ? Integer.parseInt(length.group(1)) : 15); }
        }
        for (String role : Production.roles(storyboard)) flow.roles.add(new String[]{role, role + "，外形与分镜描述一致"});
        start(flow, "awaiting_storyboard_review");
        notice(a, flow, "storyboard", "分镜待审核", "「" + flow.title + "」的分镜已生成，等你审核");
    }

    static void start(Flow flow, String status) {
        flow.status = status;
        flow.totalSeconds = 0;
        for (int s : flow.seconds) flow.totalSeconds += s;
        FLOWS.put(flow.id, flow);
    }

    static void forget(JSONArray media) {
        for (int i = 0; i < media.length(); i++) {
            String url = media.getJSONObject(i).optString("mediaUrl");
            if (!url.isEmpty()) Media.ITEMS.remove(url.substring(url.lastIndexOf('/') + 1));
        }
    }

    static void notice(Accounts.Account a, Flow flow, String stage, String title, String summary) {
        settle(a, flow);
        Notices.add(a, "creative:" + flow.id + ":" + stage, "creative", flow.status, title, summary, flow.id, !flow.status.equals("done"));
    }

    /** Earlier review notices no longer wait for the user. */
    static void settle(Accounts.Account a, Flow flow) {
        for (JSONObject item : Notices.of(a))
            if (item.optString("id").startsWith("creative:" + flow.id + ":")) item.put("pending", false).put("notify", false);
    }

    static JSONObject version(Flow flow, String stage, String reason) {
        return new JSONObject().put("stage", stage).put("at", System.currentTimeMillis()).put("reason", reason)
                .put("script", flow.script).put("storyboard", flow.storyboard)
                .put("images", new JSONArray(flow.images.toString())).put("videos", new JSONArray(flow.videos.toString()));
    }

    static JSONArray offered(JSONArray models, boolean ratios) {
        JSONArray out = new JSONArray();
        for (int i = 0; i < models.length(); i++) {
            JSONObject m = models.getJSONObject(i);
            if (!m.getBoolean("enabled")) continue;
            JSONObject o = new JSONObject().put("id", m.get("id")).put("name", m.get("name")).put("pointsCost", m.get("pointsCost"));
            out.put(ratios ? o.put("ratios", m.get("ratios")) : o);
        }
        return out;
    }

    static JSONObject view(Flow f) {
        JSONObject out = new JSONObject().put("id", f.id).put("title", f.title).put("status", f.status).put("revision", f.revision)
                .put("totalSeconds", f.totalSeconds).put("script", f.script).put("storyboard", f.storyboard)
                .put("segmentCount", f.segments.size()).put("characterCount", f.roles.size())
                .put("images", f.images).put("videos", f.videos).put("archive", f.archive)
                .put("imagesApprovedAt", f.imagesApprovedAt).put("uncertain", false)
                .put("imageModel", f.imageModel).put("videoModel", f.videoModel).put("videoRatio", f.videoRatio)
                .put("preferredImageModel", f.preferredImageModel).put("preferredVideoModel", f.preferredVideoModel)
                .put("preferredRatio", f.preferredRatio)
                .put("imageModels", offered(Models.IMAGE, false)).put("videoModels", offered(Models.VIDEO, true));
        if (!f.scriptJobId.isEmpty()) out.put("scriptJobId", f.scriptJobId);
        if (!f.chatId.isEmpty()) out.put("chatId", f.chatId);
        if (!f.error.isEmpty()) out.put("error", f.error);
        if (!f.resumePhase.isEmpty()) out.put("resumePhase", f.resumePhase);
        return out;
    }

    @Override public Res handle(Req r) throws Exception {
        if (r.method.equals("GET") && (r.sub.equals("image/models") || r.sub.equals("video/models"))) {
            r.me();
            return ok(new JSONObject().put("models", r.sub.startsWith("image") ? Models.IMAGE : Models.VIDEO));
        }
        if (!r.sub.equals("creative-flows") && !r.sub.startsWith("creative-flows/")) return null;
        Accounts.Account a = r.me();
        String[] p = r.sub.split("/");
        if (p.length == 1 && r.method.equals("GET")) {
            List<Flow> list = new ArrayList<>(FLOWS.values());
            JSONArray items = new JSONArray();
            for (int i = list.size() - 1; i >= 0; i--) {
                Flow f = list.get(i);
                if (!f.owner.equals(a.id)) continue;
                JSONObject item = new JSONObject().put("id", f.id).put("title", f.title).put("status", f.status);
                if (!f.scriptJobId.isEmpty()) item.put("scriptJobId", f.scriptJobId);
                if (!f.chatId.isEmpty()) item.put("chatId", f.chatId);
                items.put(item);
            }
            return ok(new JSONObject().put("items", items));
        }
        Flow flow = p.length > 1 ? FLOWS.get(p[1]) : null;
        if (flow == null || !flow.owner.equals(a.id)) throw new Fail(404, "创作项目不存在或已删除");
        if (p.length == 2 && r.method.equals("GET")) {
            advance(a, flow);
            return ok(new JSONObject().put("flow", view(flow)));
        }
        if (p.length != 3 || !r.method.equals("POST")) return null;
        JSONObject b = r.json();
        if (b.has("revision") && b.optInt("revision") != flow.revision) throw new Fail(409, "项目已有更新，请刷新后再操作");
        String warning = "";
        switch (p[2]) {
            case "review": review(a, flow, b); break;
            case "segment": segment(a, flow, b); break;
            case "image-edit": imageEdit(a, flow, b); break;
            case "retry": retry(a, flow, b); break;
            case "params": warning = params(flow, b); break;
            case "asset-delete": assetDelete(flow, b); break;
            default: throw new Fail(404, "不支持的操作");
        }
        flow.revision++;
        JSONObject out = new JSONObject().put("flow", view(flow));
        return ok(warning.isEmpty() ? out : out.put("warning", warning));
    }

    /** A generating step finishes when the flow is next read. */
    static void advance(Accounts.Account a, Flow flow) {
        switch (flow.status) {
            case "storyboard_generating":
                flow.storyboard = storyboard(flow);
                flow.feedback = "";
                flow.status = "awaiting_storyboard_review";
                notice(a, flow, "storyboard", "分镜待审核", "「" + flow.title + "」的分镜已生成，等你审核");
                break;
            case "images_generating":
                for (int i = 0; i < flow.images.length(); i++) {
                    JSONObject image = flow.images.getJSONObject(i);
                    if (!image.optString("status").equals("generating")) continue;
                    String id = Media.image(a, 480, 640, Media.colour(image.getString("description")));
                    // Under /video/media/: the archive screen previews only that path; downloads take either.
                    image.put("status", "done").put("mediaUrl", Media.url("video", id)).put("mime", "image/png");
                }
                flow.status = "awaiting_images_review";
                notice(a, flow, "images", "人物图待审核", "「" + flow.title + "」的 " + flow.images.length() + " 张人物图已生成");
                break;
            case "videos_generating":
                for (int i = 0; i < flow.videos.length(); i++) {
                    JSONObject clip = flow.videos.getJSONObject(i);
                    if (!clip.optString("status").equals("generating")) continue;
                    JSONObject model = Models.pick(Models.VIDEO, flow.videoModel);
                    int longest = Models.longest(model);
                    if (clip.getInt("duration") > longest) {
                        a.points(model.getInt("pointsCost"), "第 " + clip.getInt("index") + " 段视频未生成，退回积分");
                        clip.put("status", "failed").remove("startedAt");
                        flow.status = "failed";
                        flow.resumePhase = "videos_generating";
                        flow.error = "第 " + clip.getInt("index") + " 段 " + clip.getInt("duration") + " 秒，超出「" + model.getString("name")
                                + "」最长 " + longest + " 秒，请在生成参数里换一个视频通道后重试";
                        notice(a, flow, "failed", "视频片段未完成", flow.error);
                        break;
                    }
                    String id = Media.video(a, 640, 480, Media.colour(clip.getString("prompt")));
                    clip.put("status", "awaiting_review").put("progress", 100).put("mediaUrl", Media.url("video", id))
                            .put("posterUrl", Media.url("video", id) + "?preview=1").put("mime", "video/mp4");
                }
                if (flow.status.equals("failed")) break;
                flow.status = "awaiting_video_review";
                notice(a, flow, "video", "视频片段待确认", "「" + flow.title + "」有一段视频已生成，等你确认");
                break;
            default:
                return;
        }
        flow.revision++;
    }

    static String storyboard(Flow flow) {
        StringBuilder out = new StringBuilder();
        String cast = "";
        for (String[] role : flow.roles) cast += (cast.isEmpty() ? "" : "、") + role[0];
        for (int i = 0, start = 0; i < flow.segments.size(); i++) {
            int length = flow.seconds.get(i);
            out.append("片段").append(i + 1).append("（").append(start).append("-").append(start + length).append("秒）")
                    .append(FORMULA).append("\n人物：").append(cast.isEmpty() ? "主角" : cast).append("\n").append(flow.segments.get(i)).append("\n");
            if (i == 0 && !flow.feedback.isEmpty()) out.append("调整：").append(flow.feedback).append("\n");
            out.append("\n");
            start += length;
        }
        return out.toString().trim();
    }

    /** The storyboard's block for one segment: what a clip is made from. */
    static String segmentText(Flow flow, int index) {
        String[] blocks = flow.storyboard.split("(?m)(?=^片段\\s*\\d+)");
        List<String> found = new ArrayList<>();
        for (String block : blocks) if (!block.trim().isEmpty()) found.add(block.trim());
        return index < found.size() ? found.get(index) : FORMULA + "\n" + flow.segments.get(index);
    }

    static void charge(Accounts.Account a, JSONObject model, int count, String what) {
        a.points(-(long) model.getInt("pointsCost") * count, what);
    }

    static void review(Accounts.Account a, Flow flow, JSONObject b) {
        String stage = b.optString("stage"), decision = b.optString("decision");
        switch (stage + ":" + decision) {
            case "storyboard:approve": {
                if (!flow.status.equals("awaiting_storyboard_review")) throw new Fail(409, "分镜不在待审核状态");
                JSONObject model = Models.pick(Models.IMAGE, b.optString("imageModel"), flow.preferredImageModel);
                if (flow.roles.isEmpty()) flow.roles.add(new String[]{"主角", "主角，外形与分镜描述一致"});
                charge(a, model, flow.roles.size(), "人物图 " + flow.roles.size() + " 张 · " + flow.title);
                flow.imageModel = model.getString("id");
                flow.images = new JSONArray();
                for (int i = 0; i < flow.roles.size(); i++)
                    flow.images.put(new JSONObject().put("number", i + 1).put("name", flow.roles.get(i)[0])
                            .put("description", flow.roles.get(i)[1] + "，纯白背景全身三视图").put("status", "generating").put("jobId", uuid()));
                flow.status = "images_generating";
                settle(a, flow);
                return;
            }
            case "storyboard:revise": {
                String feedback = b.optString("feedback").trim();
                if (!flow.status.equals("awaiting_storyboard_review")) throw new Fail(409, "分镜不在待审核状态");
                if (feedback.length() < 3 || feedback.length() > 1000) throw new Fail(400, "请填写3至1000字修改意见");
                flow.archive.put(version(flow, "storyboard", feedback));
                flow.feedback = feedback;
                flow.storyboard = "";
                flow.status = "storyboard_generating";
                settle(a, flow);
                return;
            }
            case "images:approve":
                if (!flow.status.equals("awaiting_images_review")) throw new Fail(409, "人物图不在待审核状态");
                flow.imagesApprovedAt = System.currentTimeMillis();
                flow.status = "awaiting_video_setup";
                notice(a, flow, "setup", "人物已通过，待制作视频", "「" + flow.title + "」可以开始逐段制作视频");
                return;
            case "video_setup:approve": {
                if (!flow.status.equals("awaiting_video_setup") || flow.videos.length() > 0) throw new Fail(409, "片段列表已经建立");
                useVideo(flow, b.optString("videoModel"), b.optString("videoRatio"));
                for (int i = 0; i < flow.segments.size(); i++)
                    flow.videos.put(new JSONObject().put("index", i + 1).put("status", "draft").put("duration", flow.seconds.get(i))
                            .put("prompt", segmentText(flow, i)).put("jobId", uuid()));
                return;
            }
            case "video:approve": {
                JSONObject clip = clip(flow, b.optInt("segmentIndex", -1));
                if (!clip.optString("status").equals("awaiting_review")) throw new Fail(409, "这一段不在待确认状态");
                clip.put("status", "approved");
                boolean all = true;
                for (int i = 0; i < flow.videos.length(); i++) all &= flow.videos.getJSONObject(i).optString("status").equals("approved");
                flow.status = all ? "done" : "awaiting_video_setup";
                if (all) notice(a, flow, "done", "全部视频已通过", "「" + flow.title + "」的 " + flow.videos.length() + " 段视频都已确认");
                else settle(a, flow);
                return;
            }
            default:
                throw new Fail(400, "暂不支持这项审核");
        }
    }

    /** Sets the flow's video model and a ratio that model offers; answers a warning when a choice couldn't be kept. */
    static String useVideo(Flow flow, String modelId, String ratio) {
        String warning = "";
        JSONObject model = Models.find(Models.VIDEO, modelId);
        if (!modelId.isEmpty() && model == null) warning = "所选视频通道暂不可用，已保留原设置";
        if (model == null) model = Models.pick(Models.VIDEO, flow.videoModel, flow.preferredVideoModel);
        JSONArray ratios = model.getJSONArray("ratios");
        String chosen = ratio.isEmpty() ? flow.videoRatio.isEmpty() ? flow.preferredRatio : flow.videoRatio : ratio;
        boolean offered = false;
        for (int i = 0; i < ratios.length(); i++) offered |= ratios.getString(i).equals(chosen);
        if (!offered) {
            if (!ratio.isEmpty()) warning = "「" + model.getString("name") + "」不支持 " + ratio + " 画幅，已改用 " + ratios.getString(0);
            chosen = ratios.getString(0);
        }
        flow.videoModel = model.getString("id");
        flow.videoRatio = chosen;
        return warning;
    }

    static JSONObject clip(Flow flow, int index) {
        if (index < 0 || index >= flow.videos.length()) throw new Fail(400, "没有这一段视频");
        return flow.videos.getJSONObject(index);
    }

    static boolean generating(Flow flow) { return flow.status.endsWith("_generating"); }

    static void segment(Accounts.Account a, Flow flow, JSONObject b) {
        JSONObject clip = clip(flow, b.optInt("index", -1));
        String action = b.optString("action"), prompt = b.optString("prompt").trim(), state = clip.optString("status");
        if (!prompt.isEmpty() && prompt.length() < 30) throw new Fail(400, "描绘词太短，请补全后再提交");
        if (action.equals("save")) {
            if (prompt.isEmpty()) throw new Fail(400, "描绘词太短，请补全后再保存");
            clip.put("prompt", prompt);
            return;
        }
        if (generating(flow)) throw new Fail(409, "请等当前片段生成完再提交");
        if (action.equals("submit")) {
            if (!state.equals("draft")) throw new Fail(409, "这一段已经提交过了");
            for (int i = 0; i < clip.getInt("index") - 1; i++)
                if (!flow.videos.getJSONObject(i).optString("status").equals("approved")) throw new Fail(409, "请先完成前面的片段");
        } else if (action.equals("redo")) {
            if (!state.equals("awaiting_review") && !state.equals("failed")) throw new Fail(409, "这一段现在不能重做");
            String feedback = b.optString("feedback").trim();
            flow.archive.put(version(flow, "video", "重做第 " + clip.getInt("index") + " 段" + (feedback.isEmpty() ? "" : "：" + feedback)));
        } else throw new Fail(400, "不支持的片段操作");
        if (!prompt.isEmpty()) clip.put("prompt", prompt);
        // A model chosen in the settings while an earlier clip was being made applies from this clip on.
        if (Models.find(Models.VIDEO, flow.preferredVideoModel) != null) useVideo(flow, flow.preferredVideoModel, "");
        JSONObject model = Models.pick(Models.VIDEO, flow.videoModel, flow.preferredVideoModel);
        flow.videoModel = model.getString("id");
        charge(a, model, 1, "第 " + clip.getInt("index") + " 段视频 · " + flow.title);
        clip.put("status", "generating").put("progress", 0).put("startedAt", System.currentTimeMillis()).put("jobId", uuid())
                .remove("mediaUrl");
        clip.remove("posterUrl");
        flow.error = "";
        flow.resumePhase = "";
        flow.status = "videos_generating";
        settle(a, flow);
    }

    static void imageEdit(Accounts.Account a, Flow flow, JSONObject b) {
        int index = b.optInt("index", -1);
        String description = b.optString("description").trim();
        if (index < 0 || index >= flow.images.length()) throw new Fail(400, "没有这张人物图");
        if (description.length() < 6) throw new Fail(400, "人物设定太短，请补全后再重画");
        if (generating(flow)) throw new Fail(409, "请等当前制作步骤结束后再改人物设定");
        JSONObject image = flow.images.getJSONObject(index);
        flow.archive.put(version(flow, "images", "修改人物" + image.optInt("number") + "设定"));
        charge(a, Models.pick(Models.IMAGE, flow.imageModel, flow.preferredImageModel), 1, "重画人物" + image.optInt("number") + " · " + flow.title);
        image.put("description", description).put("status", "generating").put("jobId", uuid()).remove("mediaUrl");
        flow.roles.set(index, new String[]{image.optString("name"), description});
        flow.imagesApprovedAt = 0;
        flow.videos = new JSONArray();
        flow.status = "images_generating";
        settle(a, flow);
    }

    static void retry(Accounts.Account a, Flow flow, JSONObject b) {
        if (!flow.status.equals("failed")) throw new Fail(409, "当前步骤没有失败，无需重试");
        useVideo(flow, b.optString("videoModel"), b.optString("videoRatio"));
        JSONObject model = Models.pick(Models.VIDEO, flow.videoModel);
        for (int i = 0; i < flow.videos.length(); i++) {
            JSONObject clip = flow.videos.getJSONObject(i);
            if (!clip.optString("status").equals("failed")) continue;
            charge(a, model, 1, "重试第 " + clip.getInt("index") + " 段视频 · " + flow.title);
            clip.put("status", "generating").put("progress", 0).put("startedAt", System.currentTimeMillis());
        }
        flow.status = flow.resumePhase.isEmpty() ? "videos_generating" : flow.resumePhase;
        flow.resumePhase = "";
        flow.error = "";
        settle(a, flow);
    }

    static String params(Flow flow, JSONObject b) {
        String image = b.optString("imageModel"), video = b.optString("videoModel"), ratio = b.optString("videoRatio");
        if (Models.find(Models.IMAGE, image) != null || image.isEmpty()) flow.preferredImageModel = image;
        if (Models.find(Models.VIDEO, video) != null || video.isEmpty()) flow.preferredVideoModel = video;
        if (!ratio.isEmpty()) flow.preferredRatio = ratio;
        // A clip being made keeps its model; the next ones follow the new choice.
        if (flow.status.equals("videos_generating")) return "";
        return useVideo(flow, video, ratio);
    }

    static void assetDelete(Flow flow, JSONObject b) {
        JSONArray list = b.optString("kind").equals("video") ? flow.videos : flow.images;
        String jobId = b.optString("jobId");
        for (int i = 0; i < list.length(); i++) {
            JSONObject item = list.getJSONObject(i);
            if (jobId.isEmpty() || !jobId.equals(item.optString("jobId"))) continue;
            forget(new JSONArray().put(item));
            item.put("status", "deleted").remove("mediaUrl");
            item.remove("posterUrl");
            return;
        }
        throw new Fail(404, "作品已更新或已删除，请刷新后重试");
    }
}
