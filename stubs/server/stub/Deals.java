/*
 * Stand-in for the creator-deal service: the catalogue of brand deals (data kept here), each
 * account's creator profile and its applications. The brand side is a plain stand-in that moves on
 * as the app reads: an application made, a stage requested or a name/homepage change submitted is
 * shown as waiting on the next read, and decided on the read after that (an application is
 * approved when the profile meets the deal's follower floor, else rejected with a note and a
 * reapply time; a profile change is approved when its homepage is a Douyin link). Each decision
 * adds a notification item (kinds "deal" and "profile").
 */
package stub;

import static stub.StubServer.*;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

final class Deals implements StubServer.Area {
    static final long DAY = 86_400_000L;
    static final String[] STAGES = {"applied", "producing", "published", "settling", "settled"};

    /** One deal of the catalogue; json holds every field the deal cards read. */
    static final class Deal {
        JSONObject json;
        long minFollowers, deadlineAt;
        int slots, takenBefore;
    }

    static final class Profile {
        String douyinName = "", followers = "", homepage = "", phone = "", wechat = "";
        /** A name/homepage change waiting for review: {baseName, douyinName, baseHomepage, homepage}. */
        JSONObject pending;
        boolean pendingSeen;
    }

    static final class Application {
        String id = uuid(), dealId, status = "pending", stage = "applied", stagePending = "", reviewNote = "", workLink = "";
        String accountName, followers;
        JSONObject schedule;
        long at = System.currentTimeMillis(), reapplyAt;
        boolean reviewSeen, stageSeen;
    }

    static final List<Deal> CATALOGUE = new ArrayList<>();
    static final Map<String, Profile> PROFILES = new HashMap<>();
    static final Map<String, List<Application>> APPLICATIONS = new HashMap<>();

    static {
        deal("platform", "douyin", "抖音", "新品面霜开箱测评短视频", "800元", "fixed", "", "", "xingtu", "发布后 7 天内结算", 20, 6, 20, "美妆个护", "开箱测评",
                "抖音粉丝 1 万以上，近 30 天有更新", "视频 30 秒以上；不得出现其他品牌", "真实上脸体验，突出保湿与肤感，结尾口播活动信息。", "审核通过后品牌方按手机号和微信号联系你", 10_000);
        deal("platform", "douyin", "抖音", "休闲小游戏试玩推广", "30元", "cpm", "按播放量每千次计费，以星图后台数据为准", "5000元", "xingtu", "月结", 50, 12, 12, "小游戏", "游戏试玩",
                "抖音粉丝 3000 以上", "不得刷量；挂载游戏组件", "录制 1-3 分钟试玩，讲清玩法和上手感受。", "星图任务大厅接单后联系对接人", 3_000);
        deal("platform", "kuaishou", "快手", "地方特产零食试吃", "25元", "cpm", "按有效播放每千次计费", "3000元", "offline", "发布后 15 天内结算", 30, 9, 10, "食品饮料", "美食探店",
                "快手粉丝 5000 以上", "需出镜试吃", "拆箱、试吃、讲口感，视频内口播店铺名。", "审核通过后对接人微信联系", 5_000);
        deal("platform", "xiaohongshu", "小红书", "家居收纳好物种草笔记", "0.8元", "cpe", "按点赞、评论、收藏的互动次数计费", "2000元", "offline", "月结", 25, 4, 18, "家居日用", "好物种草",
                "小红书粉丝 2000 以上，家居类内容优先", "笔记需带话题；不接受纯图片", "展示收纳前后对比，写清使用场景。", "品牌方私信对接", 2_000);
        deal("platform", "shipinhao", "视频号", "亲子绘本共读分享", "500元", "fixed", "", "", "offline", "发布后 7 天内结算", 15, 2, 25, "知识付费", "亲子教育",
                "视频号粉丝 1000 以上", "需真人出镜", "挑一本绘本讲故事，结尾介绍课程。", "审核通过后电话联系", 1_000);
        deal("platform", "bilibili", "哔哩哔哩", "蓝牙耳机深度评测", "1500元", "fixed", "", "", "offline", "发布后 30 天内结算", 10, 3, 30, "数码家电", "科技评测",
                "B 站粉丝 2 万以上", "视频 5 分钟以上；可以说缺点", "降噪、续航、佩戴三方面实测。", "品牌方邮件与微信联系", 20_000);
        deal("platform", "weibo", "微博", "城市咖啡店探店", "20元", "cpm", "按阅读量每千次计费", "1500元", "offline", "月结", 40, 15, 8, "本地生活", "探店",
                "微博粉丝 5000 以上", "需带定位", "到店拍摄环境与饮品，发九宫格或短视频。", "审核通过后私信对接", 5_000);
        deal("video", "", "视频承接", "产品宣传片剪辑", "1200元", "fixed", "", "", "offline", "交付验收后 7 天内结算", 5, 1, 14, "服饰鞋包", "剪辑承接",
                "有商业剪辑作品", "3 天内交片；修改不超过两轮", "品牌方提供素材，剪成 60 秒宣传片，含字幕与配乐。", "审核通过后对接人微信联系", 0);
        deal("video", "", "视频承接", "口播短视频代拍", "0.5元", "cpe", "按成片在品牌账号的互动次数计费", "800元", "offline", "月结", 8, 0, 20, "汽车出行", "口播",
                "普通话标准，能出镜", "每条 30-60 秒", "按品牌方脚本口播，自备收音设备。", "审核通过后对接人微信联系", 0);
    }

    static void deal(String kind, String platform, String platformName, String title, String reward, String pricing, String pricingNote, String cap,
                     String settlement, String settleCycle, int slots, int taken, int days, String dealType, String category, String requirements,
                     String limits, String brief, String contact, long minFollowers) {
        Deal d = new Deal();
        d.slots = slots;
        d.takenBefore = taken;
        d.minFollowers = minFollowers;
        LocalDate deadline = LocalDate.now().plusDays(days);
        d.deadlineAt = deadline.plusDays(1).atStartOfDay(java.time.ZoneId.systemDefault()).toInstant().toEpochMilli();
        d.json = new JSONObject().put("id", uuid()).put("kind", kind).put("title", title).put("reward", reward).put("pricing", pricing)
                .put("pricingName", pricing.equals("cpm") ? "按 CPM 结算" : pricing.equals("cpe") ? "按 CPE 结算" : "一口价")
                .put("settlement", settlement).put("settlementName", settlement.equals("xingtu") ? "星图结算" : "线下结算")
                .put("settleCycle", settleCycle).put("slots", slots).put("deadline", deadline.format(DateTimeFormatter.ofPattern("M月d日")))
                .put("dealType", dealType).put("category", category).put("requirements", requirements).put("limits", limits)
                .put("brief", brief).put("contact", contact);
        if (!platform.isEmpty()) d.json.put("platform", platform);
        d.json.put("platformName", platformName);
        if (!pricingNote.isEmpty()) d.json.put("pricingNote", pricingNote);
        if (!cap.isEmpty()) d.json.put("cap", cap);
        CATALOGUE.add(d);
    }

    static Deal deal(String id) {
        for (Deal d : CATALOGUE) if (d.json.getString("id").equals(id)) return d;
        return null;
    }

    static int taken(Deal d) {
        int n = d.takenBefore;
        for (List<Application> list : APPLICATIONS.values())
            for (Application app : list) if (app.dealId.equals(d.json.getString("id")) && !app.status.equals("rejected")) n++;
        return n;
    }

    static Profile profile(Accounts.Account a) { return PROFILES.get(a.id); }
    static List<Application> applications(Accounts.Account a) { return APPLICATIONS.computeIfAbsent(a.id, k -> new ArrayList<>()); }

    /** "12000", "1.2万", "3w", "8k", "2千" as a number of followers; 0 when there is no number. */
    static long followers(String text) {
        Matcher m = Pattern.compile("(\\d+(?:\\.\\d+)?)\\s*(万|w|W|千|k|K)?").matcher(text == null ? "" : text.replace(",", ""));
        if (!m.find()) return 0;
        double n = Double.parseDouble(m.group(1));
        String unit = m.group(2) == null ? "" : m.group(2);
        if (unit.equals("万") || unit.equalsIgnoreCase("w")) n *= 10_000;
        else if (!unit.isEmpty()) n *= 1_000;
        return (long) n;
    }

    static String count(long n) { return n >= 10_000 && n % 10_000 == 0 ? n / 10_000 + " 万" : String.valueOf(n); }

    static boolean douyinLink(String link) {
        Matcher m = Pattern.compile("^https?://([^/?#]+)").matcher(link);
        if (!m.find()) return false;
        String host = m.group(1).toLowerCase();
        return host.equals("douyin.com") || host.endsWith(".douyin.com") || host.endsWith(".iesdouyin.com");
    }

    /**
     * The brand side's turn, run on every read of this account's deals: a decision waits one read
     * (that read shows it waiting) and is made on the next.
     */
    static void brandSide(Accounts.Account a) {
        Profile p = profile(a);
        for (Application app : applications(a)) {
            Deal d = deal(app.dealId);
            String title = d.json.getString("title");
            if (app.status.equals("pending")) {
                if (!app.reviewSeen) { app.reviewSeen = true; continue; }
                long have = followers(p == null ? app.followers : p.followers);
                if (have >= d.minFollowers) {
                    app.status = "approved";
                    Notices.add(a, "deal:" + app.id, "deal", "approved", "商单报名已通过", "「" + title + "」报名已通过，可以开始制作了", app.id, false);
                } else {
                    app.status = "rejected";
                    app.reviewNote = "粉丝量未达到 " + count(d.minFollowers) + "，暂不符合这条商单的要求";
                    app.reapplyAt = System.currentTimeMillis() + 3 * DAY;
                    Notices.add(a, "deal:" + app.id, "deal", "rejected", "商单报名未通过", "「" + title + "」：" + app.reviewNote, app.id, false);
                }
            } else if (!app.stagePending.isEmpty()) {
                if (!app.stageSeen) { app.stageSeen = true; continue; }
                app.stage = app.stagePending;
                app.stagePending = "";
                String what = app.stage.equals("producing") ? "开始制作" : "进入待结算";
                Notices.add(a, "deal:" + app.id + ":" + app.stage, "deal", "approved", "品牌方已确认" + what, "「" + title + "」已" + what, app.id, false);
            }
        }
    }

    /** The profile side's turn, run on every read of the profile: the same one-read wait. */
    static void profileReview(Accounts.Account a, Profile p) {
        if (p == null || p.pending == null) return;
        if (!p.pendingSeen) { p.pendingSeen = true; return; }
        JSONObject change = p.pending;
        p.pending = null;
        p.pendingSeen = false;
        if (douyinLink(change.getString("homepage"))) {
            p.douyinName = change.getString("douyinName");
            p.homepage = change.getString("homepage");
            Notices.add(a, "profile:" + uuid(), "profile", "approved", "创作者资料修改已通过", "账号名和主页链接已更新为「" + p.douyinName + "」", "profile", false);
        } else {
            Notices.add(a, "profile:" + uuid(), "profile", "rejected", "创作者资料修改未通过", "主页链接不是抖音主页，仍按原资料报名", "profile", false);
        }
    }

    static JSONObject profileJson(Profile p) {
        JSONObject out = new JSONObject().put("douyinName", p.douyinName).put("followers", p.followers).put("homepage", p.homepage)
                .put("phone", p.phone).put("wechat", p.wechat);
        if (p.pending != null) out.put("pending", p.pending);
        return out;
    }

    static JSONObject applicationJson(Application app) {
        Deal d = deal(app.dealId);
        JSONObject out = new JSONObject().put("id", app.id).put("status", app.status).put("stage", app.stage).put("at", app.at)
                .put("schedule", new JSONObject().put("label", app.schedule.getString("label")))
                .put("accountName", app.accountName).put("followers", app.followers);
        for (String key : new String[]{"kind", "platform", "platformName", "title", "reward", "pricing", "pricingName", "dealType",
                "settlement", "settlementName", "cap", "settleCycle", "deadline"})
            if (d.json.has(key)) out.put(key, d.json.get(key));
        if (!app.stagePending.isEmpty())
            out.put("stagePending", app.stagePending).put("stagePendingName", app.stagePending.equals("producing") ? "开始制作" : "申请结算");
        if (app.status.equals("rejected")) out.put("reviewNote", app.reviewNote).put("reapplyAt", app.reapplyAt);
        if (!app.workLink.isEmpty()) out.put("workLink", app.workLink);
        return out;
    }

    /** The schedule as sent, with the label the list shows: 随时, or the day as M月d日. */
    static JSONObject schedule(JSONObject sent) {
        if (sent == null || !sent.optString("type").equals("custom")) return new JSONObject().put("type", "anytime").put("label", "随时");
        LocalDate day;
        try { day = LocalDate.parse(sent.optString("date")); } catch (Exception e) { throw new Fail(400, "档期日期有误"); }
        LocalDate today = LocalDate.now();
        // One day of slack either side covers a phone in another time zone.
        if (day.isBefore(today.minusDays(1)) || day.isAfter(today.plusDays(15))) throw new Fail(400, "档期只能选今天起 15 天内的一天");
        return new JSONObject().put("type", "custom").put("date", day.toString()).put("label", day.getMonthValue() + "月" + day.getDayOfMonth() + "日");
    }

    @Override public Res handle(Req r) throws Exception {
        switch (r.method + " " + r.sub) {
            case "GET creator-deals": {
                Accounts.Account a = r.me();
                brandSide(a);
                JSONArray items = new JSONArray(), mine = new JSONArray();
                for (Deal d : CATALOGUE) items.put(new JSONObject(d.json.toString()).put("taken", taken(d)));
                for (Application app : applications(a)) {
                    JSONObject record = new JSONObject().put("dealId", app.dealId).put("status", app.status);
                    if (app.status.equals("rejected")) record.put("reviewNote", app.reviewNote).put("reapplyAt", app.reapplyAt);
                    mine.put(record);
                }
                return ok(new JSONObject().put("items", items).put("mine", mine));
            }
            case "GET creator-deals/mine": {
                Accounts.Account a = r.me();
                brandSide(a);
                JSONArray items = new JSONArray();
                List<Application> list = applications(a);
                for (int i = list.size() - 1; i >= 0; i--) items.put(applicationJson(list.get(i)));
                return ok(new JSONObject().put("items", items));
            }
            case "POST creator-deals/apply":
                return ok(apply(r.me(), r.json()));
            case "POST creator-deals/stage":
                return ok(stage(r.me(), r.json()));
            case "GET creator-profile": {
                Accounts.Account a = r.me();
                Profile p = profile(a);
                profileReview(a, p);
                return ok(p == null ? new JSONObject() : new JSONObject().put("profile", profileJson(p)));
            }
            case "POST creator-profile":
                return ok(saveProfile(r.me(), r.json()));
            default:
                return null;
        }
    }

    static JSONObject apply(Accounts.Account a, JSONObject b) {
        Deal d = deal(b.optString("dealId"));
        if (d == null) throw new Fail(404, "商单不存在或已下架");
        Profile p = profile(a);
        if (p == null || p.homepage.isEmpty() || p.phone.isEmpty() || p.wechat.isEmpty()) throw new Fail(400, "请先填写创作者资料");
        if (System.currentTimeMillis() >= d.deadlineAt) throw new Fail(409, "这条商单已截止报名");
        List<Application> list = applications(a);
        Application old = null;
        for (Application app : list) if (app.dealId.equals(d.json.getString("id"))) old = app;
        if (old != null && !old.status.equals("rejected")) throw new Fail(409, "已经报名过这条商单");
        if (old != null && old.reapplyAt > System.currentTimeMillis())
            throw new Fail(409, "还需 " + (long) Math.ceil((old.reapplyAt - System.currentTimeMillis()) / (double) DAY) + " 天才能重新报名");
        if (taken(d) >= d.slots) throw new Fail(409, "名额已满");
        Application app = new Application();
        app.dealId = d.json.getString("id");
        app.schedule = schedule(b.optJSONObject("schedule"));
        app.accountName = p.douyinName;
        app.followers = p.followers;
        if (old != null) list.remove(old);
        list.add(app);
        Notices.add(a, "deal:" + app.id, "deal", "pending", "商单报名已提交", "「" + d.json.getString("title") + "」档期" + app.schedule.getString("label") + "，等待品牌方审核", app.id, false);
        return new JSONObject().put("ok", true);
    }

    static JSONObject stage(Accounts.Account a, JSONObject b) {
        Application app = null;
        for (Application each : applications(a)) if (each.id.equals(b.optString("applicationId"))) app = each;
        if (app == null) throw new Fail(404, "没有找到这条报名");
        if (!app.status.equals("approved")) throw new Fail(409, "报名还没通过审核");
        if (!app.stagePending.isEmpty()) throw new Fail(409, "上一步还在等品牌方确认");
        String action = b.optString("action");
        String need = action.equals("request-producing") ? "applied" : action.equals("published") ? "producing"
                : action.equals("request-settling") ? "published" : action.equals("confirm-settled") ? "settling" : null;
        if (need == null) throw new Fail(400, "不支持的操作");
        if (!app.stage.equals(need)) throw new Fail(409, "当前进度不能进行这一步");
        switch (action) {
            case "request-producing": app.stagePending = "producing"; app.stageSeen = false; break;
            case "request-settling": app.stagePending = "settling"; app.stageSeen = false; break;
            case "published": {
                String link = b.optString("link").trim();
                if (!link.matches("(?i)^https?://\\S{6,}$")) throw new Fail(400, "请填写作品链接，要以 http:// 或 https:// 开头");
                app.workLink = link;
                app.stage = "published";
                break;
            }
            default: app.stage = "settled";
        }
        return new JSONObject().put("ok", true);
    }

    static JSONObject saveProfile(Accounts.Account a, JSONObject b) {
        String name = b.optString("douyinName").trim(), followers = b.optString("followers").trim(), homepage = b.optString("homepage").trim();
        String phone = b.optString("phone").trim(), wechat = b.optString("wechat").trim();
        if (name.isEmpty()) throw new Fail(400, "请填写抖音账号名");
        if (!followers.matches(".*\\d.*")) throw new Fail(400, "粉丝量请填数字");
        if (!homepage.matches("(?i)^https?://\\S+$")) throw new Fail(400, "主页链接要以 http:// 或 https:// 开头");
        if (!phone.matches("1[3-9]\\d{9}")) throw new Fail(400, "手机号请填 11 位大陆手机号");
        if (wechat.isEmpty() || wechat.matches(".*\\s.*")) throw new Fail(400, "微信号不能为空或带空格");
        Profile p = profile(a);
        boolean first = p == null;
        if (first) { p = new Profile(); PROFILES.put(a.id, p); }
        p.followers = followers;
        p.phone = phone;
        p.wechat = wechat;
        if (first) {
            p.douyinName = name;
            p.homepage = homepage;
        } else if (name.equals(p.douyinName) && homepage.equals(p.homepage)) {
            p.pending = null;
        } else {
            p.pending = new JSONObject().put("baseName", p.douyinName).put("douyinName", name).put("baseHomepage", p.homepage).put("homepage", homepage);
            p.pendingSeen = false;
        }
        JSONObject profile = new JSONObject().put("douyinName", p.douyinName).put("homepage", p.homepage);
        if (p.pending != null) profile.put("pending", p.pending);
        return new JSONObject().put("pending", p.pending != null).put("profile", profile);
    }
}
