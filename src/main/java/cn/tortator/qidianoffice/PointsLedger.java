/*
 * Builds a sheet of point records from a member JSON object: show creates an instance, open builds
 * the root column and calls draw, and NativeSheet displays it. draw is the one rebuild path. It
 * clears the column, totals this month's earned and spent amounts, lays out a balance card, filter
 * tabs and records grouped by day, and runs again whenever a tab changes. The filter and counter
 * fields carry state across redraws, and draw relies on open having set content first. Screens at
 * least 600dp wide get a side-by-side layout.
 */
package cn.tortator.qidianoffice;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

final class PointsLedger {
    final Activity activity;
    final JSONObject member;
    /**
     * Created in open; draw dereferences it, so draw must not run before open.
     */
    LinearLayout content;
    /**
     * Balance animation started by count, kept here so the next draw can cancel it.
     */
    ValueAnimator counter;
    /**
     * Active tab: 0 keeps every record, 1 only positive amounts, 2 only negative amounts.
     */
    int filter;
    boolean wide;

    static void show(Activity activity, JSONObject member) {
        new PointsLedger(activity, member).open();
    }

    PointsLedger(Activity activity, JSONObject member) {
        this.activity = activity;
        // A null member becomes an empty object, so every opt lookup returns null and number turns
        // it into 0, giving a zero balance and the empty state.
        this.member = member == null ? new JSONObject() : member;
        int width = activity.getResources().getConfiguration().screenWidthDp;
        wide = width >= 600;
    }

    int dp(int base) { return NativeDesign.dp(activity, base); }
    LinearLayout col() { LinearLayout v = new LinearLayout(activity); v.setOrientation(LinearLayout.VERTICAL); return v; }
    LinearLayout row() { LinearLayout v = new LinearLayout(activity); v.setGravity(Gravity.CENTER_VERTICAL); return v; }
    TextView text(String value, int size, int color, boolean bold) { TextView v = new TextView(activity); NativeDesign.type(v, size, color, bold); v.setText(value); return v; }
    /**
     * Vertical spacer, 1px wide and the given dp tall; space below is the horizontal counterpart.
     */
    void gap(LinearLayout v, int space) { v.addView(new View(activity), new LinearLayout.LayoutParams(1, dp(space))); }
    void space(LinearLayout v, int space) { v.addView(new View(activity), new LinearLayout.LayoutParams(dp(space), 1)); }

    void open() {
        // draw fills content before the sheet is shown, so the sheet opens with its full layout.
        content = col(); content.setGravity(Gravity.CENTER_HORIZONTAL); draw();
        new NativeSheet(activity, "积分明细", content).show();
    }

    void draw() {
        // Cancels the previous balance animation so it stops writing into a TextView that
        // removeAllViews is about to detach.
        if (counter != null) { counter.cancel(); counter = null; }
        content.removeAllViews();
        JSONArray ledger = member.optJSONArray("ledger");
        double points = number(member.opt("points")), earned = 0, spent = 0;
        Calendar now = Calendar.getInstance();
        // The monthly totals always use every record, whatever the active tab, so switching tabs
        // never changes the summary figures.
        if (ledger != null) for (int i = 0; i < ledger.length(); i++) {
            JSONObject item = ledger.optJSONObject(i);
            if (item == null) continue;
            double amount = number(item.opt("amount")); if (amount == 0) continue;
            Calendar at = Calendar.getInstance(); at.setTimeInMillis(item.optLong("createdAt"));
            // Both year and month must match the current date, so the same month of an earlier
            // year is left out. A record without createdAt reads as 0 and falls in 1970, so it
            // never counts.
            if (at.get(Calendar.YEAR) != now.get(Calendar.YEAR) || at.get(Calendar.MONTH) != now.get(Calendar.MONTH)) continue;
            // Negative amounts are added as positive values to spent; for example, -30 adds 30.
            if (amount > 0) earned += amount; else spent += -amount;
        }
        // Wide pages are capped at 720dp but leave 40dp of screen margin. At density 2 on a 1000px
        // screen, min(1440, 1000 - 80) gives 920px.
        int target = wide ? Math.min(dp(720), activity.getResources().getDisplayMetrics().widthPixels - dp(40)) : ViewGroup.LayoutParams.MATCH_PARENT;
        LinearLayout page = col();
        page.setLayoutParams(new LinearLayout.LayoutParams(target, ViewGroup.LayoutParams.WRAP_CONTENT));
        content.addView(page);
        FrameLayout hero = hero(points, earned, spent);
        // On wide screens the hero takes the remaining width and monthCard sits beside it at a
        // fixed 210dp. hero then leaves out its own month row, so the figures do not appear twice.
        if (wide) { LinearLayout row = row(); row.setGravity(Gravity.TOP); row.addView(hero, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1)); space(row, 12); row.addView(monthCard(earned, spent), new LinearLayout.LayoutParams(dp(210), ViewGroup.LayoutParams.WRAP_CONTENT)); page.addView(row); }
        else page.addView(hero);
        gap(page, 18);
        LinearLayout tabs = row(); tabs.setPadding(dp(3), dp(3), dp(3), dp(3));
        tabs.setBackground(NativeDesign.surface(activity, -854791, -854791, 13, 0));
        String[] labels = {"全部", "获得", "使用"};
        for (int i = 0; i < 3; i++) {
            final int mode = i; boolean active = filter == mode; TextView tab = text(labels[i], 12, active ? -15131617 : -11511197, active);
            tab.setGravity(Gravity.CENTER); tab.setSingleLine(true); tab.setBackground(active ? NativeDesign.surface(activity, -1, -1, 10, -1775630) : null);
            // Tapping the tab that is already active does nothing. Any other tab redraws the whole
            // page, which also restarts the balance count.
            tab.setOnClickListener(v -> { if (filter == mode) return; filter = mode; NativeMotion.haptic(v, 0); draw(); });
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, dp(44), 1); if (i > 0) lp.leftMargin = dp(4); tabs.addView(tab, lp);
        }
        page.addView(tabs); gap(page, 20);
        // LinkedHashMap keeps days in the order their first record appears in the ledger array.
        // Nothing is sorted here, and later records from an earlier day still join that day's
        // group.
        Map<String, ArrayList<JSONObject>> days = new LinkedHashMap<>();
        SimpleDateFormat dayFormat = new SimpleDateFormat("yyyy年M月d日", Locale.CHINA), tick = new SimpleDateFormat("HH:mm", Locale.CHINA);
        if (ledger != null) for (int i = 0; i < ledger.length(); i++) {
            // Zero amounts are dropped under every tab, so filter 1 shows only gains and filter 2
            // only spending.
            JSONObject item = ledger.optJSONObject(i); if (item == null) continue; double amount = number(item.opt("amount")); if (amount == 0 || (filter == 1 && amount <= 0) || (filter == 2 && amount >= 0)) continue;
            // The key is the calendar day of createdAt in the device's default time zone. Records
            // without a timestamp read as 0 and collect under the epoch day.
            String key = dayFormat.format(new Date(item.optLong("createdAt"))); ArrayList<JSONObject> group = days.get(key); if (group == null) { group = new ArrayList<>(); days.put(key, group); } group.add(item);
        }
        // Counts only the records that passed the filter; the count label is omitted when this is
        // 0.
        int total = 0; for (ArrayList<JSONObject> group : days.values()) total += group.size();
        LinearLayout head = row(); head.addView(text("积分明细", 15, -15131617, true), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        if (total > 0) head.addView(text(total + " 笔", 11, -11511197, false)); page.addView(head); gap(page, 12);
        if (days.isEmpty()) empty(page);
        else for (Map.Entry<String, ArrayList<JSONObject>> day : days.entrySet()) {
            // The daily net uses only the filtered records. Under the all tab, a day with +10 and
            // -30 nets -20 and gets the grey colour, while 0 or more gets green.
            ArrayList<JSONObject> group = day.getValue(); double daily = 0; for (JSONObject item : group) daily += number(item.opt("amount"));
            LinearLayout label = row(); label.addView(text(day.getKey(), 12, -15131617, true), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            label.addView(text("当日 " + signed(daily), 10, daily >= 0 ? -16734082 : -11511197, false)); page.addView(label); gap(page, 8);
            LinearLayout scroll = col(); scroll.setBackground(NativeDesign.surface(activity, -1, -1, 16, -1907993)); scroll.setClipToOutline(true);
            // A divider goes before each record except the first, inset 14dp on both sides.
            for (int i = 0; i < group.size(); i++) { if (i > 0) { View line = new View(activity); line.setBackgroundColor(-920585); LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1,1); lp.leftMargin = dp(14); lp.rightMargin = dp(14); scroll.addView(line, lp); } scroll.addView(record(group.get(i), tick)); }
            page.addView(scroll); gap(page, 16);
        }
        NativeMotion.bind(content); NativeMotion.reveal(page);
    }

    FrameLayout hero(double points, double earned, double spent) {
        FrameLayout hero = new FrameLayout(activity);
        GradientDrawable base = new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[]{-13947026, -11779928}); base.setCornerRadius(dp(16));
        hero.setBackground(base); hero.setClipToOutline(true);
        // Both translucent circles use negative margins to hang past the card's corners, and
        // setClipToOutline on the rounded background trims them to arcs.
        View o = new View(activity); GradientDrawable oc = new GradientDrawable(); oc.setShape(GradientDrawable.OVAL); oc.setColor(0x18FFFFFF); o.setBackground(oc); FrameLayout.LayoutParams op = new FrameLayout.LayoutParams(dp(160), dp(160), Gravity.TOP | Gravity.RIGHT); op.topMargin = -dp(56); op.rightMargin = -dp(36); hero.addView(o, op);
        View small = new View(activity); GradientDrawable sc = new GradientDrawable(); sc.setShape(GradientDrawable.OVAL); sc.setColor(0x14FFFFFF); small.setBackground(sc); FrameLayout.LayoutParams sp = new FrameLayout.LayoutParams(dp(96), dp(96), Gravity.BOTTOM | Gravity.LEFT); sp.bottomMargin = -dp(38); sp.leftMargin = -dp(26); hero.addView(small, sp);
        LinearLayout body = col(); body.setPadding(dp(20), dp(18), dp(20), dp(18));
        LinearLayout head = row(); head.addView(text("当前可用积分", 11, -3551755, false), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        TextView mark = text("积分余额", 11, -1447169, true); mark.setPadding(dp(8), dp(3), dp(8), dp(3)); mark.setBackground(NativeDesign.surface(activity, 0x1FFFFFFF, 0x1FFFFFFF, 8, 0x24FFFFFF)); head.addView(mark); body.addView(head); gap(body, 10);
        // The balance starts at "0" and count then sets or animates its final text.
        LinearLayout line = row(); TextView number = text("0", wide ? 46 : 40, 0xFFFFFFFF, true); line.addView(number); TextView unit = text("分", 12, -3551755, false); LinearLayout.LayoutParams ul = new LinearLayout.LayoutParams(-2,-2); ul.leftMargin = dp(6); ul.bottomMargin = dp(6); line.addView(unit, ul); body.addView(line);
        // Narrow screens show the month figures inside the hero because they have no monthCard
        // beside it.
        if (!wide) { gap(body, 14); body.addView(monthStats(earned, spent)); }
        hero.addView(body, new FrameLayout.LayoutParams(-1, -2)); count(number, points); return hero;
    }

    LinearLayout monthStats(double earned, double spent) {
        // The values are prefixed by hand: earned is already positive, spent was negated in draw,
        // and format strips any sign.
        LinearLayout row = row(); row.addView(monthItem("本月获得", "+" + format(earned), -8591163), new LinearLayout.LayoutParams(0, -2, 1));
        View line = new View(activity); line.setBackgroundColor(0x2EFFFFFF); LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(1,dp(24)); lp.leftMargin=dp(10); lp.rightMargin=dp(10); row.addView(line,lp); row.addView(monthItem("本月使用", "-" + format(spent), -9846), new LinearLayout.LayoutParams(0, -2, 1)); return row;
    }
    LinearLayout monthItem(String label, String value, int color) { LinearLayout v = col(); v.addView(text(label, 10, -4603674, false)); gap(v,4); v.addView(text(value, 15, color, true)); return v; }
    /**
     * The wide-screen summary card holds the same month totals as monthStats on a white surface.
     */
    LinearLayout monthCard(double earned, double spent) { LinearLayout v = col(); v.setPadding(dp(16), dp(16), dp(16), dp(16)); v.setBackground(NativeDesign.surface(activity, -1, -1, 18, -1907993)); v.addView(text("本月概览", 13, -15131617, true)); gap(v,14); v.addView(summaryRow("获得", "+" + format(earned), -16734082)); gap(v,10); View line=new View(activity); line.setBackgroundColor(-920585); v.addView(line,new LinearLayout.LayoutParams(-1,1)); gap(v,10); v.addView(summaryRow("使用", "-" + format(spent), -15131617)); return v; }
    LinearLayout summaryRow(String label, String value, int color) { LinearLayout v=row(); v.addView(text(label,11,-11511197,false),new LinearLayout.LayoutParams(0,-2,1)); v.addView(text(value,14,color,true)); return v; }

    LinearLayout record(JSONObject item, SimpleDateFormat tick) {
        // Zero amounts never reach here from draw, so "not earned" means a negative amount.
        double amount = number(item.opt("amount")); boolean earned = amount > 0;
        LinearLayout r = row(); r.setPadding(dp(16), dp(15), dp(16), dp(15));
        FrameLayout icon = new FrameLayout(activity); GradientDrawable circle=new GradientDrawable(); circle.setShape(GradientDrawable.OVAL); circle.setColor(earned ? -1443599 : -1118209); icon.setBackground(circle);
        // The same up arrow is reused for spending, rotated 180 degrees to point down.
        NativeIcon arrow = new NativeIcon(activity, "up", earned ? -16734082 : -11972641); if (!earned) arrow.setRotation(180); icon.addView(arrow, new FrameLayout.LayoutParams(dp(16), dp(16), Gravity.CENTER));
        r.addView(icon, new LinearLayout.LayoutParams(dp(34), dp(34))); space(r,11);
        // The title falls back to a generic earned or used label when the record has no note, and
        // wraps to two lines at most before ellipsizing.
        LinearLayout mid=col(); TextView title=text(item.optString("note", earned ? "积分获得" : "积分使用"),14,-15131617,true); title.setMaxLines(2); title.setEllipsize(TextUtils.TruncateAt.END); title.setLineSpacing(dp(2),1); mid.addView(title); gap(mid,4); mid.addView(text(tick.format(new Date(item.optLong("createdAt"))),10,-11511197,false)); r.addView(mid,new LinearLayout.LayoutParams(0,-2,1)); space(r,8); r.addView(text(signed(amount),16,earned ? -16734082 : -15131617,true)); return r;
    }
    /**
     * Only the hint line depends on the filter: the all tab gets a general explanation, and the
     * other tabs say that kind of record is absent.
     */
    void empty(LinearLayout page) { LinearLayout v=col(); v.setGravity(Gravity.CENTER); v.setPadding(0,dp(18),0,dp(26)); FrameLayout icon=new FrameLayout(activity); GradientDrawable g=new GradientDrawable(); g.setShape(GradientDrawable.OVAL); g.setColor(-854791); icon.setBackground(g); icon.addView(new NativeIcon(activity,"chart",-6643276),new FrameLayout.LayoutParams(dp(22),dp(22),Gravity.CENTER)); v.addView(icon,new LinearLayout.LayoutParams(dp(56),dp(56))); gap(v,12); v.addView(text("还没有积分记录",14,-15131617,true)); gap(v,5); TextView hint=text(filter==0 ? "积分到账和使用记录会显示在这里" : "这类记录还没有",11,-11511197,false); hint.setGravity(Gravity.CENTER); v.addView(hint); page.addView(v); }
    /**
     * A balance of 0 or less, or disabled motion, is written straight away. Otherwise the text
     * counts up from 0 over 620ms, and each frame is rounded to a whole number, so 1234.6 passes
     * through 617 and ends at 1235.
     */
    void count(TextView target, double value) { if (!NativeMotion.enabled(activity) || value<=0) { target.setText(NativeDesign.points(Double.valueOf(value))); return; } counter=ValueAnimator.ofFloat(0,(float)value); counter.setDuration(620); counter.setInterpolator(NativeMotion.EASE); counter.addUpdateListener(a->target.setText(NativeDesign.points(Integer.valueOf(Math.round((float)a.getAnimatedValue()))))); counter.start(); }
    /**
     * Anything that does not parse as a double becomes 0, including null, which String.valueOf
     * turns into "null". Bad records therefore count as zero and get skipped.
     */
    double number(Object value) { try { return Double.parseDouble(String.valueOf(value)); } catch (Exception e) { return 0; } }
    String format(double amount) { return NativeDesign.points(Math.abs(amount)); }
    /**
     * Positive amounts get "+", negative amounts "-" and zero no sign, with the size taken as an
     * absolute value; -35 becomes "-" followed by the points text for 35.
     */
    String signed(double amount) { return (amount>0 ? "+" : amount<0 ? "-" : "") + NativeDesign.points(Double.valueOf(Math.abs(amount))); }
}
