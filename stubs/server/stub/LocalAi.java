/*
 * Stand-in for the local AI assistant (local-ai/…, and attachment content on assistant.example):
 * its skills, chats kept per account and listed newest first, messages answered over the
 * following polls (queued → running → done, the text and progress lines growing one step per GET
 * of the chat), stopping a reply, and chat attachments (images, videos, files). Replies are plain
 * text made from what was sent: the text, the attachments and the chosen skill; storyboard replies
 * come as a cast list and 片段1…N whose durations add up to the chat's total duration. A finished
 * storyboard reply is handed to Hooks.storyboardReady (it becomes a creative flow).
 */
package stub;

import static stub.StubServer.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.Inflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONObject;

final class LocalAi implements StubServer.Area {
    /** id, name, description, purpose. */
    static final String[][] SKILLS = {
            {"drama-storyboard", "剧本转视频描绘词", "把完整剧本写成人物表和 10 秒或 15 秒的分段描绘词", "storyboard"},
            {"short-drama-storyboard", "导演分镜", "按导演视角安排人物站位、表情与镜头节奏", "storyboard"},
            {"short-drama-video-prompts", "视频提示词", "把分镜写成可直接生成的视频提示词", "storyboard"},
            {"short-drama-script", "短剧编剧", "把一个想法写成有冲突、有情绪的短剧", "chat"},
            {"problem-solving", "问题梳理", "拆开问题，列出可行的解决步骤", "chat"},
    };
    static final int PAGE = 50;

    static final class Attachment {
        String id, owner, name, mime, text;
        byte[] bytes, thumbnail;
        int width, height;
        double duration;
    }

    static final class Message {
        String id, role, text = "", status, error;
        JSONArray attachments;
        JSONObject skill;
        final List<String> progress = new ArrayList<>();
        /** Assistant only: the reply's parts, added one per poll, and the line each part adds. */
        final List<String> parts = new ArrayList<>(), partLines = new ArrayList<>();
        int shown;
        boolean storyboard;
    }

    static final class Chat {
        String id, owner, purpose, title = "";
        long createdAt, order;
        int totalSeconds;
        final List<Message> messages = new ArrayList<>();
        /** Request ids stopped before their message arrived. */
        final Set<String> stopped = new HashSet<>();
    }

    static final Map<String, Chat> CHATS = new LinkedHashMap<>();
    static final Map<String, Attachment> ATTACHMENTS = new HashMap<>();
    static long sequence;

    @Override public Res handle(Req r) throws Exception {
        if (!r.sub.startsWith("local-ai/")) return null;
        String[] p = r.sub.split("/");
        Accounts.Account me = r.me();
        if (r.is("GET", "local-ai/skills")) return ok(new JSONObject().put("items", skills(r.q("purpose", ""))));
        if (r.is("POST", "local-ai/attachments")) return ok(upload(me, r.json()));
        if (p.length == 3 && p[1].equals("attachments") && r.method.equals("GET")) return ok(attachmentDetail(attachment(me, p[2])));
        if (p.length == 4 && p[1].equals("attachments") && p[3].equals("content") && r.method.equals("GET")) {
            Attachment a = attachment(me, p[2]);
            return new Res(a.bytes, a.mime);
        }
        if (r.is("GET", "local-ai/chats")) return ok(new JSONObject().put("chats", list(me, r.q("purpose", ""), r.q("page", "0"))));
        if (r.is("POST", "local-ai/chats")) {
            String purpose = r.json().optString("purpose", "chat");
            if (!purpose.equals("chat") && !purpose.equals("storyboard")) throw new Fail(400, "对话类型有误");
            Chat chat = new Chat();
            chat.id = uuid();
            chat.owner = me.id;
            chat.purpose = purpose;
            chat.createdAt = System.currentTimeMillis();
            chat.order = ++sequence;
            CHATS.put(chat.id, chat);
            return ok(new JSONObject().put("chat", new JSONObject().put("id", chat.id)));
        }
        if (p.length >= 3 && p[1].equals("chats")) {
            Chat chat = chat(me, p[2]);
            if (p.length == 3 && r.method.equals("GET")) {
                for (Message m : chat.messages) advance(me, chat, m);
                return ok(new JSONObject().put("chat", json(chat)));
            }
            if (p.length == 3 && r.method.equals("DELETE")) {
                CHATS.remove(chat.id);
                return ok();
            }
            if (p.length == 4 && p[3].equals("messages") && r.method.equals("POST")) {
                send(me, chat, r.json());
                return ok(new JSONObject().put("chat", json(chat)));
            }
            if (p.length == 4 && p[3].equals("cancel") && r.method.equals("POST")) {
                cancel(chat, r.json().optString("requestId"));
                return ok(new JSONObject().put("chat", json(chat)));
            }
        }
        throw new Fail(404, "没有找到这个内容");
    }

    static JSONArray skills(String purpose) {
        JSONArray items = new JSONArray();
        for (String[] s : SKILLS)
            if (purpose.isEmpty() || purpose.equals(s[3]))
                items.put(new JSONObject().put("id", s[0]).put("name", s[1]).put("description", s[2]));
        return items;
    }

    static String[] skill(String id) {
        for (String[] s : SKILLS) if (s[0].equals(id)) return s;
        return null;
    }

    static Chat chat(Accounts.Account me, String id) {
        Chat chat = CHATS.get(id);
        if (chat == null || !chat.owner.equals(me.id)) throw new Fail(404, "对话不存在或已删除");
        return chat;
    }

    static Attachment attachment(Accounts.Account me, String id) {
        Attachment a = ATTACHMENTS.get(id);
        if (a == null || !a.owner.equals(me.id)) throw new Fail(404, "附件不存在或已删除");
        return a;
    }

    // ---- chats ----

    static JSONArray list(Accounts.Account me, String purpose, String page) {
        int index;
        try { index = Math.max(0, Integer.parseInt(page)); } catch (NumberFormatException e) { throw new Fail(400, "页码有误"); }
        List<Chat> mine = new ArrayList<>();
        for (Chat c : CHATS.values())
            if (c.owner.equals(me.id) && (purpose.isEmpty() || purpose.equals(c.purpose))) mine.add(c);
        mine.sort((a, b) -> Long.compare(b.order, a.order));
        JSONArray out = new JSONArray();
        for (int i = index * PAGE; i < Math.min(mine.size(), (index + 1) * PAGE); i++) {
            Chat c = mine.get(i);
            JSONObject item = new JSONObject().put("id", c.id).put("createdAt", c.createdAt);
            if (!c.title.isEmpty()) item.put("title", c.title);
            Message last = lastReply(c);
            if (last != null) item.put("status", last.status);
            out.put(item);
        }
        return out;
    }

    static Message lastReply(Chat chat) {
        for (int i = chat.messages.size() - 1; i >= 0; i--)
            if (chat.messages.get(i).role.equals("assistant")) return chat.messages.get(i);
        return null;
    }

    static JSONObject json(Chat chat) {
        JSONObject out = new JSONObject().put("id", chat.id);
        if (chat.totalSeconds > 0) out.put("storyboardSettings", new JSONObject().put("totalSeconds", chat.totalSeconds));
        JSONArray messages = new JSONArray();
        for (Message m : chat.messages) {
            JSONObject item = new JSONObject().put("id", m.id).put("role", m.role).put("text", m.text);
            if (m.role.equals("user")) item.put("attachments", m.attachments).put("skill", m.skill);
            else {
                item.put("status", m.status).put("progressLines", new JSONArray(m.progress));
                if (m.error != null) item.put("error", m.error);
            }
            messages.put(item);
        }
        return out.put("messages", messages);
    }

    static boolean active(Message m) { return m.status.equals("queued") || m.status.equals("running") || m.status.equals("cancelling"); }

    /** A new message (a repeated requestId is the same message) and its reply, queued. */
    static void send(Accounts.Account me, Chat chat, JSONObject body) {
        String requestId = body.optString("requestId");
        if (requestId.isEmpty()) requestId = uuid();
        for (Message m : chat.messages) if (m.id.equals(requestId)) return;
        String text = body.optString("text").trim();
        if (text.length() > 12000) throw new Fail(400, "消息最多12000字");
        JSONArray ids = body.optJSONArray("attachments");
        if (ids != null && ids.length() > 3) throw new Fail(400, "每条消息最多3个附件");
        List<Attachment> attached = new ArrayList<>();
        JSONArray attachments = new JSONArray();
        if (ids != null) for (int i = 0; i < ids.length(); i++) {
            Attachment a = ATTACHMENTS.get(ids.optString(i));
            if (a == null || !a.owner.equals(me.id)) throw new Fail(400, "附件不存在或已过期");
            attached.add(a);
            JSONObject item = new JSONObject().put("id", a.id).put("mime", a.mime).put("name", a.name);
            if (a.duration > 0) item.put("duration", a.duration);
            attachments.put(item);
        }
        if (text.isEmpty() && attached.isEmpty()) throw new Fail(400, "请输入内容或添加附件");
        String skillId = body.optString("skillId");
        String[] skill = skill(skillId);
        if (!skillId.isEmpty() && skill == null) throw new Fail(400, "这个 Skill 暂不可用");
        boolean storyboard = chat.purpose.equals("storyboard") || (skill != null && skill[3].equals("storyboard"));
        JSONObject settings = body.optJSONObject("storyboardSettings");
        if (settings != null) {
            int seconds = settings.optInt("totalSeconds");
            if (seconds < 10 || seconds > 1800 || seconds % 5 != 0) throw new Fail(400, "分镜总时长需为10至1800秒、5的倍数");
            chat.totalSeconds = seconds;
        }

        Message user = new Message();
        user.id = requestId;
        user.role = "user";
        user.text = text;
        user.attachments = attachments;
        user.skill = new JSONObject().put("id", skillId).put("name", skill == null ? "通用对话" : skill[1]);
        chat.messages.add(user);

        Message reply = new Message();
        reply.id = uuid();
        reply.role = "assistant";
        reply.storyboard = storyboard;
        if (storyboard) storyboard(reply, chat, text, attached, skill == null ? SKILLS[0] : skill);
        else general(reply, text, attached, skill);
        if (chat.title.isEmpty()) chat.title = title(chat, text, attached);
        if (chat.stopped.remove(requestId)) {
            reply.status = "cancelling";
            reply.progress.add("停止请求已保存");
        } else {
            reply.status = "queued";
            reply.progress.add("任务已排队");
        }
        chat.messages.add(reply);
    }

    /** One step per poll: queued → running, then a part of the text per poll, then done. */
    static void advance(Accounts.Account me, Chat chat, Message m) {
        if (m.role.equals("user") || !active(m)) return;
        if (m.status.equals("cancelling")) {
            m.status = "cancelled";
            m.progress.add("已停止");
            if (m.text.isEmpty()) m.error = "已停止生成";
        } else if (m.status.equals("queued")) {
            m.status = "running";
            m.progress.add(m.storyboard ? "正在读取剧本素材" : "正在阅读你的消息");
        } else if (m.shown < m.parts.size()) {
            m.text += m.parts.get(m.shown);
            m.progress.add(m.partLines.get(m.shown));
            m.shown++;
        } else {
            m.status = "done";
            m.progress.add(m.storyboard ? "分镜已完成" : "回复已完成");
            if (m.storyboard) Hooks.storyboardReady.run(me, chat.id, chat.title, m.text);
        }
    }

    /** Stops the reply to requestId, or (none given) the running reply; one not yet sent is stopped on arrival. */
    static void cancel(Chat chat, String requestId) {
        Message target = null;
        for (int i = 0; i < chat.messages.size(); i++) {
            Message m = chat.messages.get(i);
            if (requestId.isEmpty() ? m.role.equals("assistant") && active(m) : m.id.equals(requestId)) {
                target = requestId.isEmpty() ? m : i + 1 < chat.messages.size() ? chat.messages.get(i + 1) : null;
            }
        }
        if (target == null) {
            if (!requestId.isEmpty()) chat.stopped.add(requestId);
            return;
        }
        if (target.status.equals("queued") || target.status.equals("running")) {
            target.status = "cancelling";
            target.progress.add("停止请求已保存");
        }
    }

    static String title(Chat chat, String text, List<Attachment> attached) {
        String source = chat.purpose.equals("storyboard") || text.startsWith("制作任务：") ? scriptOf(text) : text;
        for (String line : source.split("\n")) {
            line = plain(line);
            if (!line.isEmpty()) return excerpt(line, 20);
        }
        return attached.isEmpty() ? "" : attached.get(0).name;
    }

    // ---- replies ----

    static String excerpt(String text, int max) {
        String flat = text.replaceAll("\\s+", " ").trim();
        return flat.length() <= max ? flat : flat.substring(0, max) + "…";
    }

    static String describe(Attachment a) {
        if (a.mime.startsWith("image/"))
            return "图片" + (a.width > 0 ? "，" + a.width + "×" + a.height : "");
        if (a.mime.startsWith("video/"))
            return "视频" + (a.duration > 0 ? "，约 " + (int) Math.ceil(a.duration) + " 秒" : "");
        return "文件，共 " + a.text.length() + " 字" + (a.text.isBlank() ? "" : "，开头是“" + excerpt(a.text, 24) + "”");
    }

    /** The sentences of a text, at most max of them. */
    static List<String> sentences(String text, int max) {
        List<String> out = new ArrayList<>();
        for (String s : text.split("[。！？!?；;\\n]+")) {
            s = s.trim();
            if (!s.isEmpty() && out.size() < max) out.add(s);
        }
        return out;
    }

    static void general(Message reply, String text, List<Attachment> attached, String[] skill) {
        String name = skill == null ? "通用对话" : skill[1];
        reply.parts.add("收到，这次按「" + name + "」来回答。\n"
                + (text.isEmpty() ? "你这次只发来了附件。" : "你写道：“" + excerpt(text, 120) + "”（共 " + text.length() + " 字）。"));
        reply.partLines.add("正在理解你的问题");
        if (!attached.isEmpty()) {
            StringBuilder b = new StringBuilder("\n你附上了 " + attached.size() + " 个附件：");
            for (Attachment a : attached) b.append("\n· ").append(a.name).append("：").append(describe(a));
            reply.parts.add(b.toString());
            reply.partLines.add("正在查看 " + attached.size() + " 个附件");
        }
        StringBuilder source = new StringBuilder(text);
        for (Attachment a : attached) if (a.text != null) source.append("\n").append(a.text);
        List<String> points = sentences(source.toString(), 5);
        String id = skill == null ? "" : skill[0];
        String[] steps = id.equals("short-drama-script") ? new String[]{"开场", "冲突", "升级", "反转", "收尾"}
                : id.equals("problem-solving") ? new String[]{"先弄清", "再确认", "然后", "接着", "最后"} : null;
        StringBuilder b = new StringBuilder(id.equals("short-drama-script") ? "\n按短剧的节奏，可以这样展开："
                : id.equals("problem-solving") ? "\n可以按这几步来解决：" : "\n要点整理如下：");
        for (int i = 0; i < points.size(); i++)
            b.append("\n").append(i + 1).append(". ").append(steps == null ? "" : steps[i] + "：").append(points.get(i));
        if (points.isEmpty()) b.append("\n附件里没有可整理的文字，你可以再补充几句想法。");
        reply.parts.add(b.toString());
        reply.partLines.add("正在整理回答");
    }

    /** The script part of a StoryboardActivity task ("制作任务：…\n剧本素材：\n…\n制作要求：\n…"), or the text itself. */
    static String scriptOf(String text) {
        int start = text.indexOf("剧本素材：");
        if (start < 0) return text;
        int end = text.indexOf("制作要求：", start);
        return text.substring(start + 5, end < 0 ? text.length() : end).trim();
    }

    static String requirementsOf(String text) {
        int start = text.indexOf("制作要求：");
        return start < 0 || !text.contains("剧本素材：") ? "" : text.substring(start + 5).trim();
    }

    static final Pattern DURATION = Pattern.compile("(?<!本段)(?:总时长|总长|全片|时长)\\s*[：:为约]?\\s*(\\d+)\\s*(秒|分钟)");
    static final Pattern SPEAKER = Pattern.compile("^([^：:\\s，。]{1,8})[：:]\\s*(.+)$");
    static final Set<String> NOT_SPEAKERS = Set.of("时间", "旁白", "画外音", "字幕", "镜头", "备注", "标题", "剧名", "人物", "人物表", "制作任务", "动作");

    /** A script line without its markdown markers: heading #, list bullet, bold **. */
    static String plain(String line) { return line.trim().replaceAll("^#+\\s*|^[-*]\\s+|\\*\\*", "").trim(); }

    /** A label that names the place: 场景/地点/环境, or a scene number such as 第一场. */
    static boolean scene(String label) { return label.matches("场景|地点|环境|第[一二三四五六七八九十百零0-9]+[场幕集]"); }

    /** 15-second segments, with 10-second ones making up the rest (a total of 35 is 15+10+10). */
    static List<Integer> segments(int total) {
        List<Integer> out = new ArrayList<>();
        int fifteens = total / 15, rest = total % 15;
        if (rest == 5) { fifteens--; rest = 20; }
        for (int i = 0; i < fifteens; i++) out.add(15);
        for (; rest >= 10; rest -= 10) out.add(10);
        return out;
    }

    static void storyboard(Message reply, Chat chat, String text, List<Attachment> attached, String[] skill) {
        int total = chat.totalSeconds;
        Matcher asked = DURATION.matcher(text);
        if (total == 0 && asked.find()) {
            long seconds = Long.parseLong(asked.group(1)) * (asked.group(2).equals("分钟") ? 60 : 1);
            total = (int) Math.max(10, Math.min(1800, Math.round(seconds / 5.0) * 5));
        }
        if (total == 0) total = 60;
        StringBuilder source = new StringBuilder(scriptOf(text));
        List<String> references = new ArrayList<>();
        for (Attachment a : attached) {
            if (a.text != null) source.append("\n").append(a.text);
            else references.add(a.name);
        }
        String requirements = requirementsOf(text);

        List<String> lines = new ArrayList<>();
        for (String line : source.toString().split("\n")) if (!plain(line).isEmpty()) lines.add(plain(line));
        Map<String, Integer> cast = new LinkedHashMap<>(), spoken = new HashMap<>();
        for (String line : lines) {
            Matcher s = SPEAKER.matcher(line);
            if (s.matches() && !NOT_SPEAKERS.contains(s.group(1)) && !scene(s.group(1))) {
                cast.putIfAbsent(s.group(1), cast.size() + 1);
                spoken.merge(s.group(1), 1, Integer::sum);
            }
        }
        List<Integer> durations = segments(total);
        int n = durations.size();

        StringBuilder head = new StringBuilder("人物表：");
        if (cast.isEmpty()) head.append("\n人物1（主角）：剧本中的主要人物，全程出场");
        for (Map.Entry<String, Integer> e : cast.entrySet())
            head.append("\n人物").append(e.getValue()).append("（").append(e.getKey()).append("）：台词 ").append(spoken.get(e.getKey())).append(" 句");
        head.append("\n按「").append(skill[1]).append("」制作，共 ").append(n).append(" 个片段，总时长 ").append(total).append(" 秒");
        if (!requirements.isEmpty()) head.append("\n整体要求：").append(excerpt(requirements, 80));
        if (!references.isEmpty()) head.append("\n参考图：").append(String.join("、", references));

        String[] shots = {"中景缓推", "近景跟拍", "人物特写", "全景固定", "过肩反打"};
        String place = "依剧本设定的场景";
        List<String> blocks = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            List<String> chunk = lines.isEmpty() ? List.of() : lines.subList(i * lines.size() / n, (i + 1) * lines.size() / n);
            List<String> dialogue = new ArrayList<>(), action = new ArrayList<>();
            for (String line : chunk) {
                Matcher s = SPEAKER.matcher(line);
                if (s.matches() && cast.containsKey(s.group(1))) dialogue.add(line);
                else if (s.matches() && scene(s.group(1))) place = s.group(2);
                else action.add(line);
            }
            String speaker = dialogue.isEmpty() ? null : SPEAKER.matcher(dialogue.get(0)).replaceFirst("$1");
            String who = speaker == null ? "人物1" : "人物" + cast.get(speaker);
            String doing = action.isEmpty() ? (dialogue.isEmpty() ? "承接上一段的状态，" + who + "停顿片刻" : who + "边说边看向对方") : String.join("，", action).replaceAll("([。！？；，])，", "$1");
            String last = chunk.isEmpty() ? "画面停在" + who + "身上" : chunk.get(chunk.size() - 1);
            StringBuilder b = new StringBuilder("片段").append(i + 1).append("｜本段时长：").append(durations.get(i)).append("秒\n");
            if (skill[0].equals("short-drama-video-prompts")) b.append("画面流畅，人物动作自然连贯\n");
            b.append("环境：").append(excerpt(place, 40)).append("\n");
            b.append("镜头：").append(shots[i % shots.length]).append("，").append(durations.get(i)).append(" 秒内完成").append("\n");
            if (skill[0].equals("short-drama-storyboard")) {
                b.append("行为动作：").append(excerpt(doing, 80)).append("\n");
                b.append("情绪与语气：").append(dialogue.isEmpty() ? "克制，留白" : "随台词起伏").append("\n");
            } else {
                b.append("动作与表情：").append(excerpt(doing, 80)).append("\n");
            }
            b.append("对白：").append(dialogue.isEmpty() ? "无" : String.join(" / ", dialogue)).append("\n");
            b.append("声音：").append(dialogue.isEmpty() ? "环境声" : "对白清晰，环境声压低").append("\n");
            b.append("结束状态：").append(excerpt(last, 40));
            blocks.add(b.toString());
        }
        reply.parts.add(head.toString());
        reply.partLines.add("正在整理人物表");
        int half = (n + 1) / 2;
        for (int[] range : new int[][]{{0, half}, {half, n}}) {
            if (range[0] >= range[1]) continue;
            reply.parts.add("\n\n" + String.join("\n\n", blocks.subList(range[0], range[1])));
            reply.partLines.add("正在写片段" + (range[0] + 1) + (range[1] - range[0] > 1 ? "–" + range[1] : ""));
        }
    }

    // ---- attachments ----

    static JSONObject upload(Accounts.Account me, JSONObject body) {
        String mime = body.optString("mime").toLowerCase();
        byte[] bytes;
        try { bytes = Base64.getDecoder().decode(body.optString("data")); } catch (IllegalArgumentException e) { throw new Fail(400, "附件内容有误"); }
        if (bytes.length == 0) throw new Fail(400, "附件是空的");
        boolean video = mime.startsWith("video/"), image = mime.startsWith("image/");
        boolean file = mime.startsWith("text/") || mime.equals("application/pdf") || mime.equals("application/json")
                || mime.equals("application/vnd.openxmlformats-officedocument.wordprocessingml.document");
        if (!video && !image && !file) throw new Fail(415, "暂不支持这种附件格式");
        if (bytes.length > (video ? 20 : 3) * 1024 * 1024) throw new Fail(413, video ? "视频最多20MB" : "单个图片或文件最多3MB");
        Attachment a = new Attachment();
        a.id = uuid();
        a.owner = me.id;
        a.name = body.optString("name").trim().isEmpty() ? "附件" : body.optString("name").trim();
        a.mime = mime;
        a.bytes = bytes;
        if (image) size(a);
        if (video) {
            a.duration = mp4Seconds(bytes);
            a.thumbnail = Media.png(160, 90, Media.colour(a.name));
        }
        if (file) a.text = fileText(mime, bytes);
        ATTACHMENTS.put(a.id, a);
        JSONObject out = new JSONObject().put("id", a.id).put("mime", a.mime).put("name", a.name);
        if (video) out.put("duration", a.duration);
        return out;
    }

    static JSONObject attachmentDetail(Attachment a) {
        JSONObject out = new JSONObject().put("mime", a.mime);
        if (a.mime.startsWith("image/")) out.put("data", Base64.getEncoder().encodeToString(a.bytes));
        else if (a.mime.startsWith("video/")) out.put("thumbnail", new JSONObject().put("data", Base64.getEncoder().encodeToString(a.thumbnail)));
        else out.put("text", a.text);
        return out;
    }

    /** Width and height from a PNG header or a JPEG frame marker; left 0 for anything else. */
    static void size(Attachment a) {
        byte[] b = a.bytes;
        if (b.length > 24 && (b[0] & 255) == 0x89 && b[1] == 'P') {
            a.width = ByteBuffer.wrap(b, 16, 4).getInt();
            a.height = ByteBuffer.wrap(b, 20, 4).getInt();
            return;
        }
        for (int i = 2; b.length > 3 && (b[0] & 255) == 0xff && (b[1] & 255) == 0xd8 && i + 9 < b.length; ) {
            if ((b[i] & 255) != 0xff) return;
            int marker = b[i + 1] & 255, length = ((b[i + 2] & 255) << 8) | (b[i + 3] & 255);
            if (marker >= 0xc0 && marker <= 0xcf && marker != 0xc4 && marker != 0xc8 && marker != 0xcc) {
                a.height = ((b[i + 5] & 255) << 8) | (b[i + 6] & 255);
                a.width = ((b[i + 7] & 255) << 8) | (b[i + 8] & 255);
                return;
            }
            i += 2 + length;
        }
    }

    /** The length of an MP4/QuickTime file from its movie header (moov/mvhd), or 0. */
    static double mp4Seconds(byte[] b) {
        ByteBuffer buf = ByteBuffer.wrap(b);
        return box(buf, 0, b.length);
    }

    static double box(ByteBuffer buf, int from, int to) {
        for (int at = from; at + 8 <= to; ) {
            long size = buf.getInt(at) & 0xffffffffL;
            String type = new String(new byte[]{buf.get(at + 4), buf.get(at + 5), buf.get(at + 6), buf.get(at + 7)}, StandardCharsets.ISO_8859_1);
            int header = 8;
            if (size == 1 && at + 16 <= to) { size = buf.getLong(at + 8); header = 16; }
            else if (size == 0) size = to - at;
            if (size < header || at + size > to) return 0;
            if (type.equals("moov")) return box(buf, at + header, (int) (at + size));
            if (type.equals("mvhd") && at + header + 32 <= to) {
                int v = at + header, version = buf.get(v);
                long scale = (version == 1 ? buf.getInt(v + 20) : buf.getInt(v + 12)) & 0xffffffffL;
                long length = version == 1 ? buf.getLong(v + 24) : buf.getInt(v + 16) & 0xffffffffL;
                return scale == 0 ? 0 : Math.round(length * 10.0 / scale) / 10.0;
            }
            at += (int) size;
        }
        return 0;
    }

    /** The text of a file: as it is for text, the paragraphs of a .docx, the literal strings of a PDF. */
    static String fileText(String mime, byte[] bytes) {
        String text;
        if (mime.equals("application/vnd.openxmlformats-officedocument.wordprocessingml.document")) text = docxText(bytes);
        else if (mime.equals("application/pdf")) text = pdfText(bytes);
        else text = new String(bytes, StandardCharsets.UTF_8);
        return text.length() > 20000 ? text.substring(0, 20000) : text;
    }

    static String docxText(byte[] bytes) {
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(bytes))) {
            for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
                if (!e.getName().equals("word/document.xml")) continue;
                String xml = new String(zip.readAllBytes(), StandardCharsets.UTF_8);
                return xml.replaceAll("</w:p>", "\n").replaceAll("<[^>]+>", "").replace("&lt;", "<").replace("&gt;", ">")
                        .replace("&quot;", "\"").replace("&apos;", "'").replace("&amp;", "&").trim();
            }
        } catch (Exception ignored) { }
        throw new Fail(400, "文件无法读取");
    }

    static String pdfText(byte[] bytes) {
        String raw = new String(bytes, StandardCharsets.ISO_8859_1);
        StringBuilder content = new StringBuilder();
        Matcher stream = Pattern.compile("stream\r?\n").matcher(raw);
        while (stream.find()) {
            int end = raw.indexOf("endstream", stream.end());
            if (end < 0) break;
            byte[] data = raw.substring(stream.end(), end).getBytes(StandardCharsets.ISO_8859_1);
            Inflater inflater = new Inflater();
            inflater.setInput(data);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try {
                byte[] buffer = new byte[8192];
                while (!inflater.finished()) {
                    int count = inflater.inflate(buffer);
                    if (count == 0 && (inflater.needsInput() || inflater.needsDictionary())) break;
                    out.write(buffer, 0, count);
                }
                content.append(out.toString(StandardCharsets.ISO_8859_1));
            } catch (Exception e) {
                content.append(new String(data, StandardCharsets.ISO_8859_1));
            } finally { inflater.end(); }
        }
        StringBuilder text = new StringBuilder();
        Matcher literal = Pattern.compile("\\(((?:\\\\.|[^\\\\)])*)\\)\\s*(Tj|TJ|')?").matcher(content);
        while (literal.find()) text.append(literal.group(1).replaceAll("\\\\(.)", "$1")).append(literal.group(2) == null ? "" : "\n");
        String out = text.toString().trim();
        return out.isEmpty() ? "（没能从这份 PDF 里读出文字）" : out;
    }
}
