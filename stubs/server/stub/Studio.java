/*
 * Stand-in for the video and image studios' generation service: the points line (`points`), the
 * model lists (video/models, image/models, from Models.java), reference uploads
 * ({route}/assets-media), jobs per account and route with their drafts, and the My-works pages
 * ({route}/jobs?page=N). A job is paid from the account's points when it is made and moves one
 * step each time the account lists that route's jobs: queued → running → running → done. Its
 * result is made by Media (a solid-colour PNG of the asked ratio, or the placeholder clip with
 * such a poster), and a finished job adds a notice.
 */
package stub;

import static stub.StubServer.*;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

final class Studio implements StubServer.Area {
    /** The default cost of one job per route (a model's own pointsCost comes first). */
    static final JSONObject COSTS = new JSONObject().put("video", 20).put("image", 10);
    static final int PAGE = 50;

    static final class Upload { String id, owner, route, type, mime; byte[] bytes; }

    static final class Job {
        String id = uuid(), owner, route, status = "queued", prompt, model, modelName, ratio, requestKey, mediaId;
        int duration, progress;
        long createdAt, startedAt;
        JSONObject modelParams;
        JSONArray images, videos, audios;
    }

    static final Map<String, Upload> UPLOADS = new HashMap<>();
    /** account id + ":" + route → jobs, oldest first. */
    static final Map<String, List<Job>> JOBS = new HashMap<>();
    static long lastCreated;

    Studio() {
        for (String route : new String[]{"video", "image"})
            Notices.DELETERS.put(route, (a, ref) -> {
                Job job = find(a, route, ref);
                if (job == null) return new JSONArray();
                remove(a, job);
                return new JSONArray().put(route + "/jobs/" + ref);
            });
    }

    static List<Job> jobs(Accounts.Account a, String route) { return JOBS.computeIfAbsent(a.id + ":" + route, k -> new ArrayList<>()); }

    static Job find(Accounts.Account a, String route, String id) {
        for (Job job : jobs(a, route)) if (job.id.equals(id)) return job;
        return null;
    }

    static void remove(Accounts.Account a, Job job) {
        jobs(a, job.route).remove(job);
        Notices.of(a).removeIf(item -> item.optString("kind").equals(job.route) && item.optString("ref").equals(job.id));
    }

    static JSONArray models(String route) { return route.equals("video") ? Models.VIDEO : Models.IMAGE; }

    /** One step on: queued → running 30% → running 70% → done with its media and a notice. */
    static void advance(Accounts.Account a, Job job) {
        if (job.status.equals("queued")) {
            job.status = "running";
            job.progress = 30;
            job.startedAt = System.currentTimeMillis();
        } else if (job.status.equals("running") && job.progress < 70) {
            job.progress = 70;
        } else if (job.status.equals("running")) {
            String[] ratio = job.ratio.split(":");
            double w = Double.parseDouble(ratio[0]), h = Double.parseDouble(ratio[1]);
            int width = (int) Math.round(w >= h ? 640 : 640 * w / h), height = (int) Math.round(h >= w ? 640 : 640 * h / w);
            int colour = Media.colour(job.prompt);
            job.mediaId = job.route.equals("video") ? Media.video(a, width, height, colour) : Media.image(a, width, height, colour);
            job.status = "done";
            String title = job.route.equals("video") ? "视频生成完成" : "图片生成完成";
            Notices.add(a, job.route + ":" + job.id, job.route, "done", title,
                    job.modelName + " · " + (job.prompt.length() > 60 ? job.prompt.substring(0, 60) + "…" : job.prompt), job.id, false);
        }
    }

    /**
     * The job as the app reads it. Media lives under /api/video/media/ for both kinds (the
     * studio's image loader reads only that path); relative gives site paths, as My works reads them.
     */
    static JSONObject json(Job job, boolean relative) {
        JSONObject o = new JSONObject().put("id", job.id).put("status", job.status).put("prompt", job.prompt)
                .put("modelName", job.modelName).put("duration", job.duration).put("ratio", job.ratio).put("createdAt", job.createdAt);
        if (!job.status.equals("done")) o.put("progress", job.progress);
        if (job.startedAt > 0) o.put("startedAt", job.startedAt);
        if (job.mediaId != null) {
            String url = Media.url("video", job.mediaId);
            if (relative) url = url.substring(url.indexOf("/api/"));
            o.put("mediaUrl", url);
            if (job.route.equals("video")) o.put("posterUrl", url + "?preview=1");
            else o.put("mime", "image/png");
        }
        return o;
    }

    static String sniff(String type, byte[] b) {
        String head = new String(b, 0, Math.min(b.length, 12), StandardCharsets.ISO_8859_1);
        boolean ftyp = head.length() >= 8 && head.startsWith("ftyp", 4);
        if (type.equals("image")) {
            if (head.startsWith("\u0089PNG")) return "image/png";
            if (head.startsWith("\u00ff\u00d8\u00ff")) return "image/jpeg";
            if (head.startsWith("RIFF") && head.startsWith("WEBP", 8)) return "image/webp";
            throw new Fail(400, "参考图格式无效，请选择 JPG、PNG 或 WEBP 图片");
        }
        if (type.equals("video")) {
            if (ftyp) return "video/mp4";
            throw new Fail(400, "参考视频格式无效，请选择 MP4 视频");
        }
        if (head.startsWith("ID3") || b.length > 1 && (b[0] & 0xff) == 0xff && (b[1] & 0xe0) == 0xe0) return "audio/mpeg";
        if (head.startsWith("RIFF") && head.startsWith("WAVE", 8)) return "audio/wav";
        if (ftyp) return "audio/mp4";
        throw new Fail(400, "参考音频格式无效");
    }

    static JSONArray references(JSONObject body, String field, String type, String owner, String route, int limit) {
        JSONArray ids = body.optJSONArray(field);
        if (ids == null) ids = new JSONArray();
        for (int i = 0; i < ids.length(); i++) {
            Upload u = UPLOADS.get(ids.optString(i));
            if (u == null || !u.owner.equals(owner) || !u.route.equals(route) || !u.type.equals(type))
                throw new Fail(400, "参考素材不存在或已失效，请重新上传");
        }
        if (ids.length() > limit) throw new Fail(400, "参考素材超过当前模型的上限");
        return ids;
    }

    static Res submit(Req r, Accounts.Account a, String route) {
        JSONObject b = r.json();
        String key = b.optString("requestKey");
        if (!key.isEmpty()) for (Job old : jobs(a, route)) if (key.equals(old.requestKey)) return ok(new JSONObject().put("job", json(old, false)));
        String prompt = b.optString("prompt").trim();
        if (prompt.isEmpty()) throw new Fail(400, "请填写画面描述");
        if (prompt.length() > 10000) throw new Fail(400, "画面描述最多一万字");
        JSONObject model = Models.find(models(route), b.optString("model"));
        if (model == null || !model.optBoolean("enabled", true)) throw new Fail(400, "所选模型暂不可用，请换一个模型");
        int duration = b.optInt("duration", -1);
        if (!model.getJSONArray("durations").toList().contains(duration)) throw new Fail(400, "当前模型不支持这个时长");
        String ratio = b.optString("ratio");
        if (!model.getJSONArray("ratios").toList().contains(ratio)) throw new Fail(400, "当前模型不支持这个比例");
        JSONObject params = new JSONObject(), given = b.optJSONObject("modelParams");
        JSONArray definitions = model.getJSONArray("parameters");
        for (int i = 0; i < definitions.length(); i++) {
            JSONObject d = definitions.getJSONObject(i);
            String value = given == null ? d.getString("default") : given.optString(d.getString("name"), d.getString("default"));
            if (!d.getJSONArray("values").toList().contains(value)) throw new Fail(400, "生成参数无效，请重新选择");
            params.put(d.getString("name"), value);
        }
        if (given != null) for (String name : given.keySet()) if (!params.has(name)) throw new Fail(400, "生成参数无效，请重新选择");
        JSONArray images = references(b, "referenceIds", "image", a.id, route, model.optInt("maxImages"));
        JSONArray videos = references(b, "videoReferenceIds", "video", a.id, route, model.optInt("maxVideos"));
        JSONArray audios = references(b, "audioReferenceIds", "audio", a.id, route, model.optInt("maxAudios"));
        if (images.length() + videos.length() + audios.length() > 10) throw new Fail(400, "参考素材合计最多10个");
        int cost = model.optInt("pointsCost", COSTS.optInt(route));
        if (cost > 0) a.points(-cost, (route.equals("video") ? "视频生成 · " : "图片生成 · ") + model.getString("name"));
        Job job = new Job();
        job.owner = a.id;
        job.route = route;
        job.prompt = prompt;
        job.model = model.getString("id");
        job.modelName = model.getString("name");
        job.duration = duration;
        job.ratio = ratio;
        job.modelParams = params;
        job.images = images;
        job.videos = videos;
        job.audios = audios;
        job.requestKey = key;
        job.createdAt = lastCreated = Math.max(System.currentTimeMillis(), lastCreated + 1);
        jobs(a, route).add(job);
        return ok(new JSONObject().put("job", json(job, false)));
    }

    static JSONObject draft(Job job) {
        JSONArray previews = new JSONArray();
        for (JSONArray ids : new JSONArray[]{job.images, job.videos, job.audios})
            for (int i = 0; i < ids.length(); i++) {
                Upload u = UPLOADS.get(ids.getString(i));
                if (u != null) previews.put(new JSONObject().put("type", u.type).put("id", u.id)
                        .put("url", "https://app.example/api/video/assets-media/" + u.id));
            }
        return new JSONObject().put("model", job.model).put("prompt", job.prompt).put("duration", job.duration).put("ratio", job.ratio)
                .put("modelParams", job.modelParams).put("referenceIds", job.images).put("videoReferenceIds", job.videos)
                .put("audioReferenceIds", job.audios).put("referencePreviews", previews);
    }

    @Override public Res handle(Req r) throws Exception {
        if (r.is("GET", "points")) {
            Accounts.Account a = r.me();
            return ok(new JSONObject().put("balance", a.points).put("costs", COSTS));
        }
        String[] p = r.sub.split("/");
        if (p.length < 2 || !(p[0].equals("video") || p[0].equals("image"))) return null;
        String route = p[0];
        if (r.method.equals("GET") && p.length == 3 && p[1].equals("assets-media")) {
            Upload u = UPLOADS.get(p[2]);
            if (u == null) throw new Fail(404, "素材不存在或已删除");
            return new Res(u.bytes, u.mime);
        }
        Accounts.Account a = r.me();
        if (r.is("GET", route + "/models")) return ok(new JSONObject().put("models", models(route)));
        if (r.is("POST", route + "/assets-media")) {
            String type = r.q("type", "");
            JSONObject model = Models.find(models(route), r.q("model", ""));
            if (model == null) throw new Fail(400, "所选模型暂不可用，请换一个模型");
            int limit = type.equals("image") ? model.optInt("maxImages") : type.equals("video") ? model.optInt("maxVideos")
                    : type.equals("audio") ? model.optInt("maxAudios") : 0;
            if (limit <= 0) throw new Fail(400, "当前模型不支持这类参考素材");
            if (r.body.length == 0) throw new Fail(400, "上传未完成，请重试");
            if (r.body.length > (type.equals("image") ? 50L : 30L) * 1024 * 1024) throw new Fail(413, "文件过大，请重新选择");
            Upload u = new Upload();
            u.mime = sniff(type, r.body);
            u.id = uuid();
            u.owner = a.id;
            u.route = route;
            u.type = type;
            u.bytes = r.body;
            UPLOADS.put(u.id, u);
            return ok(new JSONObject().put("id", u.id));
        }
        if (r.is("GET", route + "/jobs")) {
            List<Job> all = jobs(a, route);
            for (Job job : all) advance(a, job);
            JSONArray out = new JSONArray();
            boolean paged = r.query.containsKey("page");
            int page = 0;
            try { page = Math.max(0, Integer.parseInt(r.q("page", "0"))); } catch (NumberFormatException e) { throw new Fail(400, "页码无效"); }
            for (int i = all.size() - 1 - (paged ? page * PAGE : 0), n = 0; i >= 0 && (!paged || n < PAGE); i--, n++)
                out.put(json(all.get(i), paged));
            return ok(new JSONObject().put("jobs", out));
        }
        if (r.is("POST", route + "/jobs")) return submit(r, a, route);
        if (p.length >= 3 && p[1].equals("jobs")) {
            Job job = find(a, route, p[2]);
            if (job == null) throw new Fail(404, "作品不存在或已删除");
            if (p.length == 4 && p[3].equals("draft") && r.method.equals("GET")) return ok(new JSONObject().put("draft", draft(job)));
            if (p.length == 3 && r.method.equals("DELETE")) {
                if (route.equals("video") && !job.status.equals("done") && System.currentTimeMillis() - job.createdAt < 3_600_000L)
                    throw new Fail(409, "视频仍在生成中，一小时后才能删除");
                remove(a, job);
                return ok();
            }
        }
        return null;
    }
}
