/*
 * Stand-in for the membership and billing server: the membership centre (three levels, the plan
 * catalog, rules, templates, the points balance and its ledger), point packs for recharge, and
 * payment orders. Billing is a plain stand-in: an order answers "pending" until its expires_at and
 * "expired" after it; nothing here pays an order, so no account ever holds a paid plan.
 *
 * Setting (system property): stub.orderSeconds, how long an order stays open (900).
 */
package stub;

import static stub.StubServer.*;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

final class Membership implements StubServer.Area {
    static final String[] LEVELS = {"创作会员", "进阶会员", "旗舰会员"};
    static final int[] MONTHLY_POINTS = {300, 800, 2000}, THRESHOLDS = {0, 1000, 5000}, MONTH_PRICE = {19, 39, 69};
    /** Billing periods: key, name, days, months, discount percent. */
    static final String[] PERIODS = {"month", "quarter", "year"}, PERIOD_NAMES = {"月付", "季付", "年付"};
    static final int[] DAYS = {30, 90, 365}, MONTHS = {1, 3, 12}, DISCOUNTS = {0, 10, 20};
    static final long[] PACK_POINTS = {100, 500, 1200, 3000};
    static final String[] PACK_PRICES = {"10", "45", "98", "228"};

    static final JSONArray CATALOG = new JSONArray(), PACKS = new JSONArray();
    static {
        for (int level = 0; level < LEVELS.length; level++)
            for (int p = 0; p < PERIODS.length; p++) {
                BigDecimal full = BigDecimal.valueOf((long) MONTH_PRICE[level] * MONTHS[p]);
                BigDecimal price = full.multiply(BigDecimal.valueOf(100 - DISCOUNTS[p])).movePointLeft(2);
                CATALOG.put(new JSONObject().put("id", uuid()).put("days", DAYS[p]).put("billingPeriod", PERIODS[p])
                        .put("membershipLevel", level + 1).put("discountPercent", DISCOUNTS[p])
                        .put("giftPoints", MONTHLY_POINTS[level]).put("monthlyPoints", MONTHLY_POINTS[level])
                        .put("price", plain(price)).put("originalPrice", plain(full)).put("enabled", true));
            }
        for (int i = 0; i < PACK_POINTS.length; i++)
            PACKS.put(new JSONObject().put("id", uuid()).put("points", PACK_POINTS[i]).put("price", PACK_PRICES[i]));
    }

    static final String RULES = "1. 会员可按月、季、年开通，开通后立即生效，到期后恢复为普通账号。\n"
            + "2. 会员每月到账对应等级的创作积分，季付、年付按月分期到账。\n"
            + "3. 积分用于图片、视频等创作生成，按次扣除，不可提现或转让。\n"
            + "4. 支付订单超时未完成会自动关闭，可重新下单。";

    static final class Order {
        String no, accountId, name;
        long amountCents, expiresAt;
        String status() { return System.currentTimeMillis() < expiresAt ? "pending" : "expired"; }
    }

    static final Map<String, Order> ORDERS = new HashMap<>();
    /** accountId|requestId → order, so a retried request gets the same order. */
    static final Map<String, Order> REQUESTS = new HashMap<>();

    static String plain(BigDecimal value) { return value.stripTrailingZeros().toPlainString(); }

    static JSONObject find(JSONArray list, String id) {
        for (int i = 0; i < list.length(); i++) if (list.getJSONObject(i).getString("id").equals(id)) return list.getJSONObject(i);
        return null;
    }

    static JSONArray ledger(Accounts.Account a) {
        JSONArray out = new JSONArray();
        for (int i = a.ledger.length() - 1; i >= 0; i--) out.put(a.ledger.get(i));
        return out;
    }

    static JSONObject membership(Accounts.Account a) {
        JSONArray levels = new JSONArray(), templates = new JSONArray();
        for (int i = 0; i < LEVELS.length; i++) {
            levels.put(new JSONObject().put("name", LEVELS[i]).put("monthlyPoints", MONTHLY_POINTS[i]).put("threshold", THRESHOLDS[i]));
        }
        templates.put(new JSONObject().put("level", 1).put("title", "口播短视频").put("prompt", "写一段 30 秒的口播脚本，开头三秒点出痛点，结尾给出行动建议。"));
        templates.put(new JSONObject().put("level", 2).put("title", "产品分镜").put("prompt", "为这款产品写 6 个分镜，每个分镜写明画面、景别和旁白。"));
        templates.put(new JSONObject().put("level", 3).put("title", "系列短剧").put("prompt", "按三集写一个系列短剧大纲，每集结尾留一个悬念。"));
        // No order is ever paid, so no account has a plan: expiresAt stays 0, and plan and
        // monthlyAllowance are left out.
        return new JSONObject().put("title", "创作会员").put("rules", RULES).put("accountId", a.id).put("points", a.points)
                .put("expiresAt", 0).put("levels", levels).put("catalog", CATALOG).put("templates", templates).put("ledger", ledger(a));
    }

    static JSONObject order(Accounts.Account a, JSONObject body, String name, String price) {
        String requestId = body.optString("requestId");
        Order order = requestId.isEmpty() ? null : REQUESTS.get(a.id + "|" + requestId);
        if (order == null) {
            order = new Order();
            order.no = uuid();
            order.accountId = a.id;
            order.name = name;
            order.amountCents = new BigDecimal(price).movePointRight(2).longValueExact();
            order.expiresAt = System.currentTimeMillis() + Long.getLong("stub.orderSeconds", 900) * 1000;
            ORDERS.put(order.no, order);
            if (!requestId.isEmpty()) REQUESTS.put(a.id + "|" + requestId, order);
        }
        return new JSONObject().put("order_no", order.no).put("status", order.status())
                .put("snapshot", new JSONObject().put("name", order.name)).put("amount_cents", order.amountCents)
                .put("payUrl", "https://openapi-sandbox.dl.alipaydev.com/gateway.do?out_trade_no=" + order.no);
    }

    @Override public Res handle(Req r) throws Exception {
        if (r.is("GET", "membership")) return ok(membership(r.me()));
        if (r.is("GET", "membership/payments/recharge")) {
            Accounts.Account a = r.me();
            return ok(new JSONObject().put("accountId", a.id).put("balance", a.points).put("packs", PACKS));
        }
        if (r.is("POST", "membership/payments")) {
            Accounts.Account a = r.me();
            JSONObject plan = find(CATALOG, r.json().optString("planId"));
            if (plan == null) throw new Fail(404, "没有找到这个套餐");
            String name = LEVELS[plan.getInt("membershipLevel") - 1] + " · " + PERIOD_NAMES[Arrays.asList(PERIODS).indexOf(plan.getString("billingPeriod"))];
            return ok(order(a, r.json(), name, plan.getString("price")));
        }
        if (r.is("POST", "membership/payments/recharge")) {
            Accounts.Account a = r.me();
            JSONObject pack = find(PACKS, r.json().optString("planId"));
            if (pack == null) throw new Fail(404, "没有找到这个充值档位");
            return ok(order(a, r.json(), pack.getLong("points") + " 积分", pack.getString("price")));
        }
        if (r.method.equals("GET") && r.sub.startsWith("membership/payments/")) {
            Accounts.Account a = r.me();
            Order order = ORDERS.get(r.sub.substring("membership/payments/".length()));
            if (order == null || !order.accountId.equals(a.id)) throw new Fail(404, "订单不存在");
            return ok(new JSONObject().put("status", order.status()).put("expires_at", order.expiresAt));
        }
        return null;
    }
}
