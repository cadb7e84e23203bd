/*
 * Stand-in for the production service (app.example/api/production/…): script jobs per account
 * and their skills. A job moves one step each time the app reads it (queued → running/analysis →
 * running/script → awaiting_review); its analysis, script (segments adding up to the asked
 * duration, plainScript and screenplayMarkdown) and storyboard are plain text made from what was
 * sent. Approving a script calls Hooks.scriptApproved; a job awaiting review adds a notification
 * (kind "production", ref = job id). Creation is idempotent on the Idempotency-Key header.
 */
package stub;

import static stub.StubServer.*;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

final class Production implements StubServer.Area {
    static final class Job {
        String id = uuid(), owner, key = "", status = "queued", phase = "", error = "";
        String imageModelId = "", videoModelId = "", aspectRatio = "";
        boolean scriptOnly = true;
        long createdAt = System.currentTimeMillis(), archivedAt;
        JSONObject input = new JSONObject();
        JSONObject artifacts = new JSONObject();
        /** A revise or retry waiting for the next script pass. */
        String feedback = "";
    }

    /** id → job, in creation order. */
    static final Map<String, Job> JOBS = new LinkedHashMap<>();
    static final String[][] SKILLS = {
            {"family-satire", "中式家庭讽刺", "家庭饭桌上的面子与算计，冷幽默收尾"},
            {"screenplay-spec", "规范原创剧本", "标准场次结构，人物、场景、动作、对白齐全"},
            {"workplace-twist", "职场反转", "办公室里的抢功与翻盘，结尾反转"},
            {"romance-reality", "婚恋现实", "相亲与婚姻里的体面和算计"}};
    /** Role words looked for in a topic, longer ones first so 小女儿 wins over 女儿. */
    static final String[] ROLES = {"男方母亲", "女方母亲", "小女儿", "大女儿", "三兄妹", "实习生", "儿媳", "婆婆", "父亲", "母亲",
            "儿子", "女儿", "哥哥", "姐姐", "弟弟", "妹妹", "丈夫", "妻子", "爷爷", "奶奶", "领导", "老板", "同事", "经理", "客户",
            "老师", "学生", "医生", "邻居", "朋友", "男方", "女方"};
    static final Pattern LINK = Pattern.compile("https?://[^\\s，。！？、）)】]+");
    /** Seconds a story beat needs at least; a script that can't fit its beats fails. */
    static final int SECONDS_PER_BEAT = 5;

    Production() {
        Hooks.productionJobs = a -> JOBS.values().stream().filter(job -> job.owner.equals(a.id)).map(Production::view).collect(java.util.stream.Collectors.toList());
        Notices.DELETERS.put("production", (a, ref) -> {
            Job job = JOBS.get(ref);
            if (job != null && job.owner.equals(a.id)) delete(a, job);
            return new JSONArray().put("production:" + ref);
        });
    }

    static String skillName(String id) {
        for (String[] s : SKILLS) if (s[0].equals(id)) return s[1];
        return null;
    }

    static Job mine(Req r, String id) {
        Job job = JOBS.get(id);
        if (job == null || !job.owner.equals(r.me().id)) throw new Fail(404, "创作任务不存在");
        return job;
    }

    static void delete(Accounts.Account a, Job job) {
        JOBS.remove(job.id);
        Notices.of(a).removeIf(item -> item.optString("id").startsWith("production:" + job.id));
    }

    /** The job as the app reads it. */
    static JSONObject view(Job job) {
        JSONObject out = new JSONObject().put("id", job.id).put("status", job.status).put("input", job.input)
                .put("artifacts", job.artifacts).put("created_at", job.createdAt).put("createdAt", job.createdAt)
                .put("title", title(job));
        if (job.status.equals("running")) out.put("phase", job.phase);
        if (!job.error.isEmpty()) out.put("error", job.error);
        if (job.archivedAt > 0) out.put("archivedAt", job.archivedAt);
        return out;
    }

    static String title(Job job) {
        JSONObject script = job.artifacts.optJSONObject("script");
        if (script != null) return script.optString("title");
        String subject = subject(job);
        return subject.length() > 24 ? subject.substring(0, 24) : subject;
    }

    @Override public Res handle(Req r) throws Exception {
        if (!r.sub.startsWith("production/") || r.sub.equals("production/status")) return null;
        String[] p = r.sub.substring(11).split("/");
        Accounts.Account a = r.me();
        if (r.method.equals("GET") && p.length == 1 && p[0].equals("skills")) {
            JSONArray items = new JSONArray();
            for (String[] s : SKILLS) items.put(new JSONObject().put("id", s[0]).put("name", s[1]).put("description", s[2]));
            return ok(new JSONObject().put("items", items));
        }
        if (!p[0].equals("jobs")) return null;
        if (p.length == 1 && r.method.equals("GET")) {
            boolean archived = r.q("archived", "").equals("1");
            List<Job> list = new ArrayList<>(JOBS.values());
            JSONArray jobs = new JSONArray();
            for (int i = list.size() - 1; i >= 0; i--) {
                Job job = list.get(i);
                if (job.owner.equals(a.id) && (job.archivedAt > 0) == archived) jobs.put(view(job));
            }
            if (!r.query.containsKey("page")) return ok(new JSONObject().put("jobs", jobs));
            // The works gallery reads pages of 50, newest first.
            JSONArray page = new JSONArray();
            int from;
            try { from = Integer.parseInt(r.q("page", "0")) * 50; } catch (NumberFormatException e) { throw new Fail(400, "页码有误"); }
            for (int i = Math.max(0, from); i < Math.min(jobs.length(), from + 50); i++) page.put(jobs.get(i));
            return ok(new JSONObject().put("jobs", page));
        }
        if (p.length == 1 && r.method.equals("POST")) return ok(new JSONObject().put("job", view(create(a, r))));
        Job job = mine(r, p[1]);
        if (p.length == 2 && r.method.equals("GET")) {
            advance(a, job);
            return ok(new JSONObject().put("job", view(job)));
        }
        if (p.length == 2 && r.method.equals("DELETE")) {
            delete(a, job);
            return ok();
        }
        if (p.length == 3 && r.method.equals("POST")) {
            act(a, job, p[2], r.json());
            return ok(new JSONObject().put("job", view(job)));
        }
        return null;
    }

    static Job create(Accounts.Account a, Req r) {
        String key = r.header("Idempotency-Key");
        if (!key.isEmpty()) for (Job job : JOBS.values()) if (job.owner.equals(a.id) && job.key.equals(key)) return job;
        JSONObject b = r.json();
        String topic = b.optString("topic").trim(), brief = b.optString("brief").trim(), source = b.optString("sourceUrl").trim();
        if (topic.isEmpty() && brief.isEmpty() && source.isEmpty()) throw new Fail(400, "请填写创作要求");
        if (topic.length() > 2000 || brief.length() > 2000 || source.length() > 2000) throw new Fail(400, "创作要求最多2000字");
        String skill = b.optString("skillId", "screenplay-spec");
        if (skillName(skill) == null) throw new Fail(400, "没有这个剧本 Skill");
        int seconds = b.optInt("durationSeconds", 60);
        if (seconds < 15 || seconds > 1800) throw new Fail(400, "成片时长需在15秒到30分钟之间");
        Job job = new Job();
        job.owner = a.id;
        job.key = key;
        job.scriptOnly = b.optBoolean("scriptOnly", true);
        job.imageModelId = b.optString("imageModelId");
        job.videoModelId = b.optString("videoModelId");
        job.aspectRatio = b.optString("aspectRatio", "4:3");
        if (!topic.isEmpty()) job.input.put("topic", topic);
        if (!brief.isEmpty()) job.input.put("brief", brief);
        if (!source.isEmpty()) job.input.put("sourceUrl", source);
        job.input.put("durationSeconds", seconds).put("scriptSkill", new JSONObject().put("id", skill).put("name", skillName(skill)));
        JOBS.put(job.id, job);
        return job;
    }

    /** One step on each read while the job is queued or running. */
    static void advance(Accounts.Account a, Job job) {
        if (job.status.equals("queued")) {
            job.status = "running";
            job.phase = job.artifacts.has("analysis") ? "script" : "analysis";
        } else if (job.status.equals("running") && job.phase.equals("analysis")) {
            job.artifacts.put("analysis", analysis(job));
            job.phase = "script";
        } else if (job.status.equals("running")) {
            write(a, job);
        }
    }

    static void act(Accounts.Account a, Job job, String action, JSONObject b) {
        int revision = job.artifacts.optInt("scriptRevision");
        switch (action) {
            case "cancel":
                if (!job.status.equals("queued") && !job.status.equals("running")) throw new Fail(409, "当前没有进行中的创作");
                job.status = "cancelled";
                return;
            case "archive":
                if (job.status.equals("queued") || job.status.equals("running")) throw new Fail(409, "创作完成后才能归档");
                job.archivedAt = System.currentTimeMillis();
                return;
            case "unarchive":
                job.archivedAt = 0;
                return;
            case "approve":
                if (!job.status.equals("awaiting_review")) throw new Fail(409, "当前没有待确认的剧本");
                if (b.has("scriptRevision") && b.optInt("scriptRevision") != revision) throw new Fail(409, "剧本已更新，请刷新后再确认");
                job.status = "done";
                settle(a, job);
                JSONObject hooked = view(job).put("scriptOnly", job.scriptOnly).put("imageModelId", job.imageModelId)
                        .put("videoModelId", job.videoModelId).put("aspectRatio", job.aspectRatio);
                Hooks.scriptApproved.run(a, hooked);
                return;
            case "revise": {
                String feedback = b.optString("feedback").trim();
                if (!job.status.equals("awaiting_review")) throw new Fail(409, "当前没有待确认的剧本");
                if (feedback.isEmpty() || feedback.length() > 1000) throw new Fail(400, "请填写1000字以内的修改意见");
                if (b.has("scriptRevision") && b.optInt("scriptRevision") != revision) throw new Fail(409, "剧本已更新，请刷新后再修改");
                rerun(a, job, b, feedback);
                return;
            }
            case "retry":
                if (job.status.equals("failed")) {
                    retime(job, b);
                    job.status = "queued";
                    job.error = "";
                    job.artifacts.remove("retryHistory");
                } else if (job.status.equals("awaiting_review")) rerun(a, job, b, "");
                else throw new Fail(409, "当前状态不能重新生成");
                return;
            default:
                throw new Fail(404, "不支持的操作");
        }
    }

    /** A revise or retry of a written script: the script phase runs again. */
    static void rerun(Accounts.Account a, Job job, JSONObject b, String feedback) {
        retime(job, b);
        job.feedback = feedback;
        job.status = "running";
        job.phase = "script";
        settle(a, job);
    }

    static void retime(Job job, JSONObject b) {
        int seconds = b.optInt("totalSeconds", 0);
        if (seconds >= 15 && seconds <= 1800) job.input.put("durationSeconds", seconds);
    }

    /** The review notice no longer waits for the user. */
    static void settle(Accounts.Account a, Job job) {
        for (JSONObject item : Notices.of(a))
            if (item.optString("id").startsWith("production:" + job.id)) item.put("pending", false).put("notify", false).put("status", job.status);
    }

    // ---- the work, made plainly from the input ----

    /** What the story is about: the topic, or the link's text without the link. */
    static String subject(Job job) {
        String topic = job.input.optString("topic");
        if (!topic.isEmpty()) return topic;
        String source = LINK.matcher(job.input.optString("sourceUrl")).replaceAll(" ").replaceAll("\\s+", " ").trim();
        String brief = job.input.optString("brief");
        int extra = brief.indexOf("附加要求：");
        if (extra >= 0) brief = brief.substring(extra + 5);
        if (source.equals(brief.replaceAll("https?://\\S+", "").replaceAll("\\s+", " ").trim())) brief = "";
        String text = (source + " " + brief).trim();
        if (!text.isEmpty()) return text;
        Matcher m = LINK.matcher(job.input.optString("sourceUrl"));
        return m.find() ? "链接作品 " + m.group().replaceFirst("https?://", "").split("/")[0] : "原创故事";
    }

    static List<String> beats(String subject) {
        List<String> out = new ArrayList<>();
        for (String s : subject.split("[。！？!?；;\\n]+")) if (!s.trim().isEmpty()) out.add(s.trim());
        if (out.size() < 2) {
            out.clear();
            for (String s : subject.split("[，,。！？!?；;\\n]+")) if (!s.trim().isEmpty()) out.add(s.trim());
        }
        if (out.isEmpty()) out.add(subject);
        return out.size() > 8 ? out.subList(0, 8) : out;
    }

    static List<String> roles(String text) {
        boolean[] taken = new boolean[text.length()];
        Map<Integer, String> found = new java.util.TreeMap<>();
        for (String role : ROLES) {
            for (int at = text.indexOf(role); at >= 0; at = text.indexOf(role, at + 1)) {
                boolean free = true;
                for (int i = at; i < at + role.length(); i++) free &= !taken[i];
                if (!free) continue;
                for (int i = at; i < at + role.length(); i++) taken[i] = true;
                if (!found.containsValue(role)) found.put(at, role);
            }
        }
        List<String> out = new ArrayList<>(found.values());
        if (out.isEmpty()) { out.add("主角"); out.add("对手"); }
        if (out.size() == 1) out.add("旁人");
        return out.size() > 4 ? out.subList(0, 4) : out;
    }

    static JSONObject analysis(Job job) {
        String subject = subject(job);
        List<String> beats = beats(subject);
        JSONObject out = new JSONObject().put("topic", beats.get(0)).put("hook", "开场直接进入：" + beats.get(0))
                .put("beats", new JSONArray(beats)).put("intent", "围绕「" + beats.get(beats.size() - 1) + "」落下情绪与反转");
        Matcher link = LINK.matcher(job.input.optString("sourceUrl"));
        if (link.find()) {
            out.put("evidence", new JSONArray().put("分享链接：" + link.group()));
            out.put("limitations", "只依据分享文字与附加要求创作，未读取视频画面与声音。");
        }
        return out;
    }

    /** Writes the script (or fails when the duration can't hold the beats), then awaits review. */
    static void write(Accounts.Account a, Job job) {
        String subject = subject(job);
        List<String> beats = beats(subject);
        int seconds = job.input.optInt("durationSeconds", 60);
        if (beats.size() * SECONDS_PER_BEAT > seconds) {
            JSONArray history = new JSONArray();
            for (int round = 1; round <= 3; round++)
                history.put(new JSONObject().put("reason", seconds + " 秒放不下 " + beats.size() + " 个情节点，至少需要 " + beats.size() * SECONDS_PER_BEAT + " 秒"));
            job.artifacts.put("retryHistory", history);
            job.status = "failed";
            job.error = "成片时长 " + seconds + " 秒太短，放不下全部 " + beats.size() + " 个情节点，请调大时长或精简要求";
            return;
        }
        List<String> roles = roles(subject);
        String skill = job.input.getJSONObject("scriptSkill").optString("name");
        String title = beats.get(0).split("[，,]")[0];
        if (title.length() > 16) title = title.substring(0, 16);
        int count = (seconds + 14) / 15;
        JSONArray segments = new JSONArray(), shots = new JSONArray(), characters = new JSONArray();
        for (String role : roles) characters.put(new JSONObject().put("name", role).put("appearance", role + "，衣着日常，神情与「" + beats.get(0) + "」相符"));
        StringBuilder plain = new StringBuilder("《" + title + "》\n时长 " + seconds + " 秒 · " + skill + "\n人物：" + String.join("、", roles) + "\n");
        StringBuilder markdown = new StringBuilder("# " + title + "\n\n## 人物\n");
        for (String role : roles) markdown.append("- ").append(role).append("\n");
        if (!job.feedback.isEmpty()) plain.append("修改要求：").append(job.feedback).append("\n");
        for (int i = 0, start = 0; i < count; i++) {
            int length = seconds / count + (i >= count - seconds % count ? 1 : 0);
            String beat = beats.get(i * beats.size() / count);
            String speaker = roles.get(i % roles.size()), other = roles.get((i + 1) % roles.size());
            String action = speaker + (i == 0 ? "交代处境：" : i == count - 1 ? "收束并落下反转：" : "把冲突往前推：") + beat
                    + (i == count - 1 && !job.feedback.isEmpty() ? "（按意见调整：" + job.feedback + "）" : "");
            String dialogue = speaker + "：" + beat + "，这事今天得说清楚。\n" + other + "：你先把话说完。";
            String scene = "第 " + (i + 1) + " 场 · " + beat;
            String id = String.format("S%02d", i + 1);
            segments.put(new JSONObject().put("id", id).put("durationSeconds", length).put("scene", scene)
                    .put("action", action).put("dialogue", dialogue));
            shots.put(new JSONObject().put("segmentId", id).put("referenceImagePrompt", String.join("、", roles) + "同框，" + beat)
                    .put("videoPrompt", scene + "，" + action + "，镜头跟随" + speaker));
            plain.append("\n片段").append(i + 1).append("（").append(start).append("-").append(start + length).append("秒）\n场景：")
                    .append(scene).append("\n动作：").append(action).append("\n对白：").append(dialogue).append("\n");
            markdown.append("\n## 第").append(i + 1).append("场（").append(start).append("—").append(start + length).append("秒）\n**场景**：")
                    .append(scene).append("\n\n**动作**：").append(action).append("\n\n").append(dialogue.replace("\n", "\n\n")).append("\n");
            start += length;
        }
        int revision = job.artifacts.optInt("scriptRevision") + 1;
        JSONObject script = new JSONObject().put("title", title).put("characters", characters).put("segments", segments)
                .put("plainScript", plain.toString().trim()).put("screenplayMarkdown", markdown.toString().trim());
        if (!job.feedback.isEmpty()) script.put("changeSummary", "按你的意见修改：" + job.feedback);
        else if (revision > 1) script.put("changeSummary", "重新生成了第 " + revision + " 版");
        job.artifacts.put("script", script).put("storyboard", new JSONObject().put("shots", shots)).put("scriptRevision", revision);
        job.feedback = "";
        job.status = "awaiting_review";
        job.phase = "";
        Notices.add(a, "production:" + job.id + ":review", "production", "awaiting_review", "剧本待确认",
                "《" + title + "》第 " + revision + " 版已生成，等你确认", job.id, true);
    }
}
