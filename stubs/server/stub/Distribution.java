/*
 * Stand-in for the distribution server at https://office-api.example (/api/distribution/…), which
 * DistributionClient calls: per account a draft, uploaded videos (multipart, type and size checked
 * as the client does), connected platform accounts, publish jobs with one delivery per account,
 * and the published works' metrics. A platform's login is a plain stand-in: each connection shows
 * a PNG for its QR code, the next poll counts as scanned, and a platform that asks for an SMS code
 * (视频号) then waits for the code this server writes to its log as
 * "[code] platform <account label> <code>". Deliveries move on one step per overview read
 * (scheduled, at its time → queued → running → submitted → done); a done delivery is a published
 * work whose views, likes and comments (and its account's followers) grow at each metrics sync.
 * HotRank lists these works.
 */
package stub;

import static stub.StubServer.*;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

final class Distribution implements StubServer.Area {
    static final String[] IDS = {"douyin", "xiaohongshu", "channels", "bilibili", "kuaishou"};
    static final String[] NAMES = {"抖音", "小红书", "视频号", "哔哩哔哩", "快手"};
    /** Platforms whose login asks for an SMS code after the scan. */
    static final Set<String> VERIFY = Set.of("channels");
    static final Set<String> TYPES = Set.of("video/mp4", "video/quicktime", "video/webm");

    static final class Asset { String id = uuid(), filename; }
    static final class Linked { String id = uuid(), uid, platform, label, displayName; long followers; }
    static final class Connection { String id = uuid(), owner, platform, label, status = "scan", code = ""; boolean seen, verified; long expires; }
    static final class Job { String id = uuid(), title; long scheduledAt; final List<Delivery> deliveries = new ArrayList<>(); }
    static final class Delivery {
        Job job;
        String accountId, platform, author, status, detail = "", workId = "";
        long publishedAt, views, likes, comments;
        boolean synced;
    }
    static final class Space {
        JSONObject draft = new JSONObject();
        final List<Asset> assets = new ArrayList<>();
        final List<Linked> accounts = new ArrayList<>();
        final List<Job> jobs = new ArrayList<>();
    }

    /** Account id → its distribution data. */
    static final Map<String, Space> SPACES = new HashMap<>();
    static final Map<String, Connection> CONNECTIONS = new HashMap<>();

    static String name(String platform) {
        for (int i = 0; i < IDS.length; i++) if (IDS[i].equals(platform)) return NAMES[i];
        throw new Fail(400, "暂不支持该平台");
    }

    static Linked linked(Space s, String id) {
        for (Linked l : s.accounts) if (l.id.equals(id)) return l;
        return null;
    }

    static String text(JSONObject b, String key, int max, String tooLong) {
        String value = b.optString(key).trim();
        if (value.length() > max) throw new Fail(400, tooLong);
        return value;
    }

    @Override public Res handle(Req r) throws Exception {
        if (!r.host.equals("office-api.example") || !r.sub.startsWith("distribution/")) return null;
        Accounts.Account me = r.me();
        Space s = SPACES.computeIfAbsent(me.id, k -> new Space());
        String path = r.sub.substring("distribution/".length());
        String[] p = path.split("/");
        switch (r.method + " " + path) {
            case "GET draft": return ok(s.draft);
            case "PUT draft": {
                JSONObject b = r.json();
                String asset = b.optString("asset_id");
                if (!asset.isEmpty() && s.assets.stream().noneMatch(a -> a.id.equals(asset))) throw new Fail(400, "视频素材不存在");
                s.draft = new JSONObject().put("asset_id", asset).put("title", text(b, "title", 120, "标题不能超过 120 字"))
                        .put("description", text(b, "description", 2000, "简介不能超过 2000 字")).put("tags", text(b, "tags", 500, "话题不能超过 500 字"));
                return ok(s.draft);
            }
            case "GET overview": return ok(overview(s));
            case "POST assets": return ok(new JSONObject().put("id", upload(r, s).id));
            case "POST publish": return ok(new JSONObject().put("id", publish(r.json(), s).id));
            case "GET metrics": return ok(metrics(s));
            case "POST metrics/sync": sync(s); return ok();
            case "POST connections": {
                JSONObject b = r.json();
                Connection c = new Connection();
                c.owner = me.id;
                c.platform = b.optString("platform");
                name(c.platform);
                c.label = text(b, "label", 30, "账号备注不能超过 30 字");
                if (c.label.isEmpty()) throw new Fail(400, "请填写账号备注");
                c.expires = System.currentTimeMillis() + 5 * 60_000;
                CONNECTIONS.put(c.id, c);
                return ok(new JSONObject().put("id", c.id));
            }
            default: break;
        }
        if (p.length == 2 && p[0].equals("accounts") && r.method.equals("DELETE")) {
            if (!s.accounts.remove(linked(s, p[1]))) throw new Fail(404, "账号不存在或已移除");
            return ok();
        }
        if (p.length >= 2 && p[0].equals("connections")) {
            Connection c = CONNECTIONS.get(p[1]);
            if (c == null || !c.owner.equals(me.id)) throw new Fail(404, "登录任务不存在");
            if (p.length == 2 && r.method.equals("GET")) return ok(poll(c, me, s));
            if (p.length == 2 && r.method.equals("DELETE")) { CONNECTIONS.remove(c.id); return ok(); }
            if (p.length == 3 && p[2].equals("verification") && r.method.equals("POST")) {
                if (!c.status.equals("verification")) throw new Fail(409, "当前无需填写验证码");
                if (!c.code.equals(r.json().optString("code").trim())) throw new Fail(400, "验证码错误，请重新输入");
                c.verified = true;
                return ok();
            }
        }
        if (p.length == 3 && p[0].equals("jobs") && p[2].equals("cancel") && r.method.equals("POST")) {
            Job job = s.jobs.stream().filter(j -> j.id.equals(p[1])).findFirst().orElseThrow(() -> new Fail(404, "发布任务不存在"));
            if (job.deliveries.stream().noneMatch(d -> d.status.equals("scheduled"))) throw new Fail(409, "任务已开始发布，无法取消预约");
            for (Delivery d : job.deliveries) if (d.status.equals("scheduled")) { d.status = "cancelled"; d.detail = "预约已取消"; }
            return ok();
        }
        throw new Fail(404, "没有找到这个内容");
    }

    /** The multipart body's part named file, checked as the client checks it. */
    static Asset upload(Req r, Space s) {
        Matcher m = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(r.header("Content-Type"));
        if (!r.header("Content-Type").toLowerCase().startsWith("multipart/form-data") || !m.find()) throw new Fail(400, "请选择视频文件上传");
        // A line break is put in front so that every delimiter, the first one too, is CRLF--boundary.
        byte[] body = new byte[r.body.length + 2], delimiter = ("\r\n--" + m.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        body[0] = '\r';
        body[1] = '\n';
        System.arraycopy(r.body, 0, body, 2, r.body.length);
        for (int at = find(body, delimiter, 0); at >= 0 && at + delimiter.length + 2 <= body.length; ) {
            int start = at + delimiter.length;
            if (body[start] == '-' && body[start + 1] == '-') break;
            int head = find(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            int end = head < 0 ? -1 : find(body, delimiter, head + 4);
            if (end < 0) break;
            String headers = new String(body, start + 2, head - start - 2, StandardCharsets.UTF_8);
            Matcher name = Pattern.compile("(?i)content-disposition:[^\r\n]*;\\s*name=\"([^\"]*)\"").matcher(headers);
            if (name.find() && name.group(1).equals("file")) {
                Matcher file = Pattern.compile("(?i)filename=\"([^\"]*)\"").matcher(headers);
                Matcher type = Pattern.compile("(?i)content-type:\\s*([^\r\n;]+)").matcher(headers);
                if (!type.find() || !TYPES.contains(type.group(1).trim().toLowerCase())) throw new Fail(400, "请选择 MP4、MOV 或 WebM 视频");
                long size = end - head - 4;
                if (size > 2147483648L) throw new Fail(413, "视频超过上传限制，请选择 2GB 以内的视频");
                if (size < 1024) throw new Fail(400, "视频文件为空或过小");
                Asset a = new Asset();
                a.filename = file.find() && !file.group(1).isEmpty() ? file.group(1) : "video.mp4";
                s.assets.add(0, a);
                return a;
            }
            at = end;
        }
        throw new Fail(400, "上传内容不完整，请重新选择视频");
    }

    static int find(byte[] body, byte[] needle, int from) {
        outer:
        for (int i = from; i + needle.length <= body.length; i++) {
            for (int j = 0; j < needle.length; j++) if (body[i + j] != needle[j]) continue outer;
            return i;
        }
        return -1;
    }

    static Job publish(JSONObject b, Space s) {
        String asset = b.optString("asset_id");
        if (s.assets.stream().noneMatch(a -> a.id.equals(asset))) throw new Fail(400, "请先选择已上传的视频");
        Job job = new Job();
        job.title = text(b, "title", 120, "标题不能超过 120 字");
        if (job.title.isEmpty()) throw new Fail(400, "请填写标题");
        text(b, "description", 2000, "简介不能超过 2000 字");
        JSONArray ids = b.optJSONArray("account_ids");
        if (ids == null || ids.isEmpty()) throw new Fail(400, "请勾选发布账号");
        job.scheduledAt = b.optLong("scheduled_at", 0);
        if (b.has("scheduled_at") && job.scheduledAt * 1000 <= System.currentTimeMillis()) throw new Fail(400, "预约时间需晚于当前时间");
        for (int i = 0; i < ids.length(); i++) {
            Linked l = linked(s, ids.optString(i));
            if (l == null) throw new Fail(400, "发布账号已失效，请刷新后重试");
            Delivery d = new Delivery();
            d.job = job;
            d.accountId = l.id;
            d.platform = l.platform;
            d.author = l.displayName;
            d.status = job.scheduledAt > 0 ? "scheduled" : "queued";
            job.deliveries.add(d);
        }
        s.jobs.add(0, job);
        return job;
    }

    /** One step on for every delivery that is on its way. */
    static void step(Space s) {
        long now = System.currentTimeMillis();
        for (Job job : s.jobs) for (Delivery d : job.deliveries) {
            String platform = name(d.platform);
            switch (d.status) {
                case "scheduled":
                    if (job.scheduledAt * 1000 <= now) { d.status = "queued"; d.detail = "预约时间已到，等待发布"; }
                    break;
                case "queued":
                    if (linked(s, d.accountId) == null) { d.status = "failed"; d.detail = "账号已移除，未能发布"; }
                    else { d.status = "running"; d.detail = "正在上传到" + platform; }
                    break;
                case "running": d.status = "submitted"; d.detail = "已提交" + platform + "审核"; break;
                case "submitted": d.status = "done"; d.detail = "已在" + platform + "发布"; d.workId = uuid(); d.publishedAt = now; break;
                default: break;
            }
        }
    }

    static String dispatch(Job job) {
        String[][] order = {{"queued", "running"}, {"running", "running"}, {"scheduled", "scheduled"}, {"submitted", "submitted"}, {"done", "done"}, {"failed", "failed"}};
        for (String[] o : order) for (Delivery d : job.deliveries) if (d.status.equals(o[0])) return o[1];
        return "cancelled";
    }

    static JSONObject overview(Space s) {
        step(s);
        JSONArray platforms = new JSONArray(), accounts = new JSONArray(), assets = new JSONArray(), jobs = new JSONArray(), deliveries = new JSONArray();
        for (int i = 0; i < IDS.length; i++) platforms.put(new JSONObject().put("id", IDS[i]).put("name", NAMES[i]));
        for (Linked l : s.accounts) accounts.put(new JSONObject().put("id", l.id).put("platform", l.platform).put("platform_uid", l.uid)
                .put("status", "connected").put("label", l.label).put("display_name", l.displayName).put("follower_count", l.followers));
        for (Asset a : s.assets) assets.put(new JSONObject().put("id", a.id).put("filename", a.filename));
        for (Job job : s.jobs) {
            jobs.put(new JSONObject().put("id", job.id).put("title", job.title).put("dispatch_status", dispatch(job)));
            for (Delivery d : job.deliveries)
                deliveries.put(new JSONObject().put("job_id", job.id).put("platform", d.platform).put("status", d.status).put("detail", d.detail));
        }
        return new JSONObject().put("platforms", platforms).put("accounts", accounts).put("assets", assets).put("jobs", jobs).put("deliveries", deliveries);
    }

    /** Advances a connection as its login page would: shown, scanned, (SMS code,) connected. */
    static JSONObject poll(Connection c, Accounts.Account me, Space s) {
        JSONObject out = new JSONObject();
        if ((c.status.equals("scan") || c.status.equals("verification")) && System.currentTimeMillis() > c.expires) c.status = "expired";
        if (c.status.equals("scan") && c.seen) {
            if (VERIFY.contains(c.platform)) {
                c.status = "verification";
                c.code = String.format("%06d", Accounts.RANDOM.nextInt(1_000_000));
                log("[code] platform " + c.label + " " + c.code);
            } else connect(c, me, s);
        } else if (c.status.equals("verification") && c.verified) connect(c, me, s);
        c.seen = true;
        out.put("status", c.status);
        if (c.status.equals("scan")) out.put("qr", "data:image/png;base64," + Base64.getEncoder().encodeToString(Media.png(264, 264, Media.colour(c.id))));
        if (c.status.equals("verification")) out.put("message", c.verified ? "验证码已提交，请稍候" : "已扫码，请填写" + name(c.platform) + "发送的短信验证码");
        if (c.status.equals("connected")) out.put("message", "已连接");
        if (c.status.equals("expired")) out.put("error", "二维码已过期，请重新添加");
        return out;
    }

    /** The scanned platform account, bound to the signed-in account (again, if it was bound before). */
    static void connect(Connection c, Accounts.Account me, Space s) {
        c.status = "connected";
        String uid = String.valueOf(Long.parseLong(sha256(me.id + "|" + c.platform + "|" + c.label).substring(0, 10), 16));
        for (Linked l : s.accounts) if (l.platform.equals(c.platform) && l.uid.equals(uid)) return;
        Linked l = new Linked();
        l.platform = c.platform;
        l.label = c.label;
        l.uid = uid;
        l.displayName = me.displayName;
        s.accounts.add(l);
    }

    static JSONObject metrics(Space s) {
        JSONArray videos = new JSONArray();
        for (Job job : s.jobs) {
            if (job.deliveries.stream().noneMatch(d -> d.status.equals("done"))) continue;
            JSONArray platforms = new JSONArray();
            for (Delivery d : job.deliveries) {
                if (d.status.equals("cancelled")) continue;
                JSONObject item = new JSONObject().put("platform", d.platform).put("name", name(d.platform)).put("account", d.author);
                if (!d.status.equals("done")) item.put("note", d.status.equals("failed") ? "发布失败，暂无数据" : "发布完成后可查看数据");
                else {
                    JSONObject work = new JSONObject().put("account_id", d.accountId).put("work_id", d.workId);
                    if (d.synced) work.put("views", d.views).put("likes", d.likes).put("comments", d.comments);
                    item.put("work", work);
                }
                platforms.put(item);
            }
            videos.put(new JSONObject().put("title", job.title).put("platforms", platforms));
        }
        return new JSONObject().put("videos", videos);
    }

    /** Reads each published work's numbers from its platform: they grow by a step of its own. */
    static void sync(Space s) {
        for (Job job : s.jobs) for (Delivery d : job.deliveries) {
            if (!d.status.equals("done")) continue;
            int step = 1000 + Math.floorMod(d.workId.hashCode(), 9000);
            d.synced = true;
            d.views += step;
            d.likes += step / 20;
            d.comments += step / 200;
            Linked l = linked(s, d.accountId);
            if (l != null) l.followers += step / 50;
        }
    }
}
