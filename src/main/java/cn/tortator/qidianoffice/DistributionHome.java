/*
 * Builds the home-screen card that sums a creator's reach across several platforms, with four
 * overall totals and one row per supported platform. build reads an accounts object holding an
 * "accounts" array and a publications object whose "videos" link works on each platform. followers
 * and total reduce these to sums, and format turns each sum into display text. A null sum means no
 * usable data and shows as a dash, not zero, and tapping the header link or any row runs the open
 * callback.
 */
package cn.tortator.qidianoffice;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class DistributionHome {
    /**
     * Platform keys matched against the "platform" field of accounts and links; NAMES holds the
     * display name at the same index, so both arrays must keep the same length and order.
     */
    static final String[] IDS = {"douyin", "xiaohongshu", "channels", "bilibili", "kuaishou"};
    static final String[] NAMES = {"抖音", "小红书", "视频号", "哔哩哔哩", "快手"};

    /**
     * Accepts a JSON number or text such as "1,234" or "1.5万", and returns null for JSON null,
     * unparsable, negative or non-finite text; numbers pass through unchecked, so callers still
     * reject negatives.
     */
    static Long number(Object value) {
        if (value == null || value == JSONObject.NULL) return null;
        if (value instanceof Number) return ((Number) value).longValue();
        try {
            String text = String.valueOf(value).trim().replace(",", "");
            // A trailing 万 multiplies by 10,000 and 亿 by 100,000,000, and the suffix is stripped
            // before parsing, so "1.5万" becomes 1.5 × 10000 = 15000.
            long unit = text.endsWith("亿") ? 100000000L : text.endsWith("万") ? 10000L : 1L;
            if (unit > 1L) text = text.substring(0, text.length() - 1);
            double parsed = Double.parseDouble(text);
            // The cast truncates any fraction, so "12.7" gives 12.
            return Double.isFinite(parsed) && parsed >= 0 ? Long.valueOf((long) (parsed * unit)) : null;
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Sums one field over works linked from the videos, for one platform or for all when platform
     * is null. A work linked from several videos counts once, keyed by platform, account_id and
     * work_id. Returns null rather than 0 when no work had a usable value.
     */
    static Long total(JSONObject publications, String platform, String field) {
        JSONArray videos = publications == null ? null : publications.optJSONArray("videos");
        if (videos == null) return null;
        Set<String> seen = new HashSet<>();
        long total = 0;
        boolean found = false;
        for (int index = 0; index < videos.length(); index++) {
            JSONArray links = videos.optJSONObject(index).optJSONArray("platforms");
            if (links == null) continue;
            for (int link = 0; link < links.length(); link++) {
                JSONObject item = links.optJSONObject(link);
                if (item == null || (platform != null && !platform.equals(item.optString("platform")))) continue;
                JSONObject work = item.optJSONObject("work");
                if (work == null || !seen.add(item.optString("platform") + ":" + work.optString("account_id") + ":" + work.optString("work_id"))) continue;
                Long value = number(work.opt(field));
                if (value != null && value >= 0) {
                    total += value;
                    found = true;
                }
            }
        }
        return found ? Long.valueOf(total) : null;
    }

    /**
     * Sums follower_count over accounts, counting each once by platform plus platform_uid, then
     * the id field, then the array index as fallback. So entries lacking both uid and id stay
     * apart, and null means no usable count.
     */
    static Long followers(JSONObject accounts, String platform) {
        JSONArray list = accounts == null ? null : accounts.optJSONArray("accounts");
        if (list == null) return null;
        Set<String> seen = new HashSet<>();
        long total = 0;
        boolean found = false;
        for (int index = 0; index < list.length(); index++) {
            JSONObject account = list.optJSONObject(index);
            if (account == null || (platform != null && !platform.equals(account.optString("platform")))) continue;
            Object uid = account.opt("platform_uid");
            String id = uid == null || uid == JSONObject.NULL ? "" : String.valueOf(uid).trim();
            if (id.isEmpty()) id = account.optString("id", String.valueOf(index));
            String key = account.optString("platform") + ":" + id;
            if (!seen.add(key)) continue;
            Long value = number(account.opt("follower_count"));
            if (value != null && value >= 0) {
                total += value;
                found = true;
            }
        }
        return found ? Long.valueOf(total) : null;
    }

    /**
     * Values from 10,000 up are shown in 万 with one decimal, so 12345 becomes "1.2万" while 9999
     * stays "9999"; the fixed locale keeps the decimal point independent of device settings.
     */
    static String format(Long value) {
        if (value == null) return "—";
        return value >= 10000 ? String.format(Locale.CHINA, "%.1f万", value / 10000.0) : String.valueOf(value);
    }

    static LinearLayout col(Activity activity) {
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        return layout;
    }

    static void gap(Activity activity, LinearLayout parent, int height) {
        parent.addView(new View(activity), new LinearLayout.LayoutParams(1, NativeDesign.dp(activity, height)));
    }

    static TextView text(Activity activity, String value, int size, int color, boolean strong) {
        TextView view = new TextView(activity);
        view.setText(value);
        NativeDesign.type(view, size, color, strong);
        return view;
    }

    /**
     * Lays out header, four totals, one row per IDS entry, then a footer; accounts being null
     * means accounts are not loaded yet, which switches row subtitles to sync states chosen by
     * failed and signedIn.
     */
    static View build(Activity activity, JSONObject accounts, JSONObject publications,
        boolean failed, boolean signedIn, Runnable open) {
        LinearLayout card = col(activity);
        card.setPadding(NativeDesign.dp(activity, 16), NativeDesign.dp(activity, 18), NativeDesign.dp(activity, 16), NativeDesign.dp(activity, 16));
        NativeDesign.card(card);

        LinearLayout head = new LinearLayout(activity);
        head.setGravity(Gravity.CENTER_VERTICAL);
        // Zero width with weight 1 lets the title take the spare space and pushes the link to the
        // right edge.
        head.addView(text(activity, "多平台分发", 19, 0xFF191C1F, true), new LinearLayout.LayoutParams(0, -2, 1));
        TextView arrow = text(activity, "分发中心 ›", 12, 0xFF505A63, false);
        arrow.setOnClickListener(view -> open.run());
        head.addView(arrow);
        card.addView(head);
        gap(activity, card, 16);

        LinearLayout window = new LinearLayout(activity);
        String[] metricIds = {"followers", "views", "likes", "comments"};
        String[] metricLabels = {"粉丝量", "播放量", "点赞", "评论"};
        for (int index = 0; index < 4; index++) {
            LinearLayout cell = col(activity);
            // The first cell reads followers from accounts; the others sum the same-named field
            // from publications, so metricIds[0] is never used as a field name.
            Long value = index == 0 ? followers(accounts, null) : total(publications, null, metricIds[index]);
            cell.addView(text(activity, format(value), 21, 0xFF191C1F, true));
            gap(activity, cell, 5);
            cell.addView(text(activity, metricLabels[index], 11, 0xFF505A63, false));
            window.addView(cell, new LinearLayout.LayoutParams(0, -2, 1));
        }
        card.addView(window);
        gap(activity, card, 18);

        JSONArray linked = accounts == null ? null : accounts.optJSONArray("accounts");
        for (int index = 0; index < IDS.length; index++) {
            String platform = IDS[index];
            LinearLayout row = new LinearLayout(activity);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(0, NativeDesign.dp(activity, 9), 0, NativeDesign.dp(activity, 9));
            row.addView(new PlatformIcon(activity, platform),
                new LinearLayout.LayoutParams(NativeDesign.dp(activity, 31), NativeDesign.dp(activity, 31)));
            LinearLayout names = col(activity);
            names.setPadding(NativeDesign.dp(activity, 10), 0, 0, 0);
            names.addView(text(activity, NAMES[index], 13, 0xFF191C1F, true));
            int count = 0;
            if (linked != null) for (int account = 0; account < linked.length(); account++) {
                if (platform.equals(linked.optJSONObject(account).optString("platform"))) count++;
            }
            String subtitle;
            // Example: accounts not loaded, failed false and signedIn true reads as syncing; once
            // loaded, a platform with two linked accounts reads "2 个账号".
            if (accounts == null) subtitle = failed ? "同步失败，点此重试" : signedIn ? "正在同步…" : "登录后同步";
            else subtitle = count == 0 ? (signedIn ? "未绑定账号" : "登录后同步") : count + " 个账号";
            names.addView(text(activity, subtitle, 10, 0xFF505A63, false));
            row.addView(names, new LinearLayout.LayoutParams(0, -2, 1));
            Long views = total(publications, platform, "views");
            LinearLayout stats = col(activity);
            TextView follower = text(activity, "粉丝 " + format(followers(accounts, platform)), 12, 0xFF191C1F, true);
            follower.setGravity(Gravity.RIGHT);
            stats.addView(follower);
            TextView plays = text(activity, views == null ? "播放 —" : format(views) + " 播放", 10, 0xFF505A63, false);
            plays.setGravity(Gravity.RIGHT);
            stats.addView(plays);
            row.addView(stats);
            row.setOnClickListener(view -> open.run());
            card.addView(row);
        }
        gap(activity, card, 5);
        card.addView(text(activity, !signedIn
            ? "登录后同步抖音、小红书等平台的粉丝与播放数据"
            : (failed ? "同步暂未完成，可进入分发中心重试" : "仅统计已同步的作品数据，暂无数据不会记作零。"),
            10, 0xFF505A63, false));
        return card;
    }
}
