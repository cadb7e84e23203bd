/*
 * Shows the signed-in creator's deal applications. It fetches them from the "creator-deals/mine"
 * endpoint on one background thread, then, on the UI thread, fills a three-cell status summary and
 * a scrolling list of cards. Each card reflects the application's review status and, once
 * approved, its position in a five-step stage pipeline, with a button that either posts a stage
 * action to "creator-deals/stage" directly or first opens a dialog for a work link or a settlement
 * confirmation. Two atomic flags keep at most one fetch and one stage update in flight, and every
 * successful update, like every return to the screen after the first, reloads the list.
 */
package cn.tortator.qidianoffice;

import android.app.Dialog;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyDealsActivity extends NativeActivity {
    /**
     * One worker thread runs fetches and stage posts strictly one after another in submission
     * order; onDestroy shuts it down with shutdownNow.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();

    /**
     * True from the moment load() starts until its UI callback runs; any load() call in that
     * window returns immediately instead of starting a second fetch.
     */
    private final AtomicBoolean loading = new AtomicBoolean(false);
    /**
     * Same guard for updateStage: taps while a stage post is still pending are dropped, not queued
     * for later.
     */
    private final AtomicBoolean updating = new AtomicBoolean(false);
    /**
     * host holds the list, or the loading and empty states, and stats holds the summary cells;
     * both are created in onCreate, so load() must not run before onCreate has built them.
     */
    private LinearLayout host, stats;
    private NativeApi api;
    /**
     * Starts false so the first onResume, which follows onCreate's own load(), only arms the flag
     * and the list is not fetched twice on launch.
     */
    private boolean needReload = false;

    private static final int BG=0xFFF5F6FA, INK=0xFF12141A, INK2=0xFF5A6072, INK3=0xFF8B90A3,
            ACCENT=0xFF4650E6, OK=0xFF0E9A6E, BAD=0xFFB3183C, WARN=0xFFA47830,
            LINE=0xFFE9EBF1;
    /**
     * Parallel arrays: a stage key's index here picks its label in STAGE_NAMES and its slot in the
     * progress row, so both arrays must keep the same length and order.
     */
    private static final String[] STAGE_KEYS = {"applied", "producing", "published", "settling", "settled"};
    private static final String[] STAGE_NAMES = {"已报名", "制作中", "已发布", "待结算", "已结算"};

    private int dp(float value) { return NativeDesign.dp(this, value); }
    private TextView text(String value, int size, int color, boolean bold) {
        TextView text = new TextView(this); text.setText(value);
        NativeDesign.type(text, size, color, bold); return text;
    }
    private LinearLayout column() { LinearLayout layout = new LinearLayout(this); layout.setOrientation(LinearLayout.VERTICAL); return layout; }
    /**
     * The radius is clamped to 16 dp before conversion, so a requested 18 or 20 renders the same
     * as 16; a stroke colour of 0 means no outline at all.
     */
    private GradientDrawable surface(int color, int radius, int stroke) {
        GradientDrawable drawable = new GradientDrawable(); drawable.setColor(color);
        drawable.setCornerRadius(dp(Math.min(radius, 16)));
        if (stroke != 0) drawable.setStroke(dp(1), stroke); return drawable;
    }

    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        getWindow().setStatusBarColor(BG);
        getWindow().setNavigationBarColor(BG);
        getWindow().getDecorView().setSystemUiVisibility(0x00002010);
        api = new NativeApi(this);
        LinearLayout root = column(); root.setBackgroundColor(BG);

        LinearLayout header = new LinearLayout(this); header.setGravity(Gravity.CENTER_VERTICAL);
        header.setPadding(dp(16), dp(10), dp(16), dp(6));
        FrameLayout back = new FrameLayout(this); back.setBackground(surface(BG, 20, 0));
        View chevron = new NativeIcon(this, "chevron", INK); chevron.setRotation(180);
        back.addView(chevron, new FrameLayout.LayoutParams(dp(18), dp(18), Gravity.CENTER));
        back.setOnClickListener(view -> finish()); back.setContentDescription("返回");
        NativeMotion.bind(back); header.addView(back, new LinearLayout.LayoutParams(dp(44), dp(44)));
        TextView title = text("我的商单", 18, INK, true);
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        titleParams.leftMargin = dp(10); header.addView(title, titleParams); root.addView(header);

        LinearLayout intro = column(); intro.setPadding(dp(18), dp(2), dp(18), dp(12));
        intro.addView(text("报名记录与审核结果", 22, INK, true));
        TextView sub = text("报名后在这里看进度；没通过会写明原因", 12, INK3, false);
        sub.setPadding(0, dp(7), 0, 0); sub.setLineSpacing(dp(4), 1); intro.addView(sub);
        root.addView(intro);

        stats = new LinearLayout(this); stats.setOrientation(LinearLayout.HORIZONTAL);
        stats.setPadding(dp(16), 0, dp(16), dp(10)); root.addView(stats);

        ScrollView scroll = new ScrollView(this); scroll.setFillViewport(true);
        host = column(); host.setPadding(dp(16), dp(2), dp(16), dp(28));
        scroll.addView(host, new ViewGroup.LayoutParams(-1, -2));
        // Height 0 with weight 1 lets the scroll view take whatever height the header, intro and
        // stats row leave over.
        root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
        // load() runs only after setContentView, once host and stats are assigned.
        setContentView(root); load();
    }
    private void load() {
        // compareAndSet both checks and claims the flag in one step, so two quick calls cannot
        // both pass.
        if (!loading.compareAndSet(false, true)) return;
        host.removeAllViews();
        LinearLayout box = column(); box.setGravity(Gravity.CENTER); box.setPadding(0, dp(40), 0, 0);
        ProgressBar progress = new ProgressBar(this);
        progress.setIndeterminateTintList(ColorStateList.valueOf(ACCENT));
        box.addView(progress, new LinearLayout.LayoutParams(dp(28), dp(28)));
        TextView loadingText = text("正在获取报名记录", 12, INK3, false);
        loadingText.setPadding(0, dp(10), 0, 0); box.addView(loadingText); host.addView(box);
        io.execute(() -> {
            JSONObject object = null; String error = null; boolean login = false;
            // LoginRequired is caught separately so the user sees a login prompt instead of an
            // exception message.
            try { object = api.get("creator-deals/mine"); } catch (NativeApi.LoginRequired e) {
                login = true;
            } catch (Exception e) { error = e.getMessage(); }
            // The lambda cannot capture locals that were reassigned in the try, so the results are
            // copied into effectively final variables.
            JSONObject finalObject = object; boolean finalLogin = login; String finalError = error;
            runOnUiThread(() -> {
                // The flag is cleared before rendering so later reloads are not blocked; stats is
                // emptied here too because the error path never calls renderStats.
                loading.set(false); host.removeAllViews(); stats.removeAllViews();
                // With no object, the message prefers the login prompt, then the exception
                // message, then a generic text when that message was null; the action button stays
                // visible so the user can still browse deals.
                if (finalObject == null) {
                    String message = finalLogin ? "登录后可查看报名记录，返回首页完成登录"
                            : (finalError == null ? "暂时无法获取报名记录" : finalError);
                    renderEmpty(message, false); return;
                }
                JSONArray items = finalObject.optJSONArray("items");
                // A missing "items" array is treated as an empty list, giving three zero counts
                // and the no-applications empty state.
                if (items == null) items = new JSONArray();
                renderStats(items); renderList(items);
            });
        });
    }
    // 顶部三格汇总：待审核 / 报名成功 / 未通过
    private int count(JSONArray items, String status) {
        // An entry without "status" counts as pending, matching card()'s default; non-object
        // entries are skipped, so [{}, {"status":"approved"}, 5] yields pending 1, approved 1.
        int total = 0;
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            if (item != null && status.equals(item.optString("status", "pending"))) total++;
        }
        return total;
    }
    private void renderStats(JSONArray items) {
        stats.removeAllViews();
        // Each row is label, count and colour as strings; the colour round-trips through
        // String.valueOf and Integer.parseInt, which keeps negative ARGB ints such as WARN intact
        // because parseInt accepts the leading minus. Statuses other than these three are not
        // counted in any cell.
        String[][] pending = {{"待审核", String.valueOf(count(items, "pending")), String.valueOf(WARN)},
            {"报名成功", String.valueOf(count(items, "approved")), String.valueOf(OK)},
            {"未通过", String.valueOf(count(items, "rejected")), String.valueOf(BAD)}};
        for (int i = 0; i < 3; i++) {
            LinearLayout cell = column(); cell.setPadding(dp(14), dp(16), dp(14), dp(16));
            cell.setBackground(surface(0xFFFFFFFF, 14, LINE));
            cell.addView(text(pending[i][1], 22, Integer.parseInt(pending[i][2]), true));
            TextView label = text(pending[i][0], 11, INK3, false);
            label.setPadding(0, dp(3), 0, 0); cell.addView(label);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, -2, 1);
            // Only cells after the first get a left margin, so the three equal-weight cells split
            // the width with 9 dp gaps between them.
            if (i > 0) params.leftMargin = dp(9); stats.addView(cell, params);
        }
    }
    private void renderEmpty(String message, boolean hideAction) {
        host.addView(CreativeUI.empty(this, "doc", message, "报名后可在这里查看审核和结算进度"));
        // hideAction is true only for an empty list; the error and login paths keep the button
        // that opens CreatorDealsActivity.
        if (hideAction) return;
        TextView action = text("去看看商单", 14, 0xFFFFFFFF, true);
        action.setGravity(Gravity.CENTER); action.setMinHeight(dp(44));
        action.setBackground(surface(ACCENT, 12, 0));
        action.setOnClickListener(view -> startActivity(new Intent(this, CreatorDealsActivity.class)));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, dp(44));
        params.topMargin = dp(16); params.leftMargin = params.rightMargin = dp(40);
        host.addView(action, params);
    }
    private void renderList(JSONArray items) {
        // An empty array renders the empty state without the browse button and adds no cards.
        if (items.length() == 0) { renderEmpty("还没有报名过商单", true); return; }
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            // Non-object entries are skipped; a 10 dp spacer follows every card, the last one
            // included.
            if (item != null) { host.addView(card(item)); View gap = new View(this);
                host.addView(gap, new LinearLayout.LayoutParams(1, dp(10))); }
        }
    }
    private View card(JSONObject item) {
        // These defaults mirror count(): a missing status reads as pending and a missing stage as
        // applied.
        String status = item.optString("status", "pending"), stage = item.optString("stage", "applied");
        String pendingStage = item.optString("stagePending", ""); boolean removed = item.optBoolean("removed");
        LinearLayout card = column(); card.setPadding(dp(16), dp(15), dp(16), dp(16));
        card.setBackground(surface(0xFFFFFFFF, 14, LINE));
        LinearLayout top = new LinearLayout(this); top.setGravity(Gravity.CENTER_VERTICAL);
        TextView platform = text(item.optString("platformName", "平台"), 11, 0xFFFFFFFF, true);
        platform.setGravity(Gravity.CENTER); platform.setPadding(dp(9), dp(4), dp(9), dp(4));
        // A "video" kind overrides the platform key; a missing platform becomes "" and falls to
        // the grey default in platformColor.
        platform.setBackground(surface(platformColor("video".equals(item.optString("kind", "platform")) ? "video" : item.optString("platform")), 7, 0));
        top.addView(platform);
        if (removed) {
            TextView gone = text("已下架", 10, INK3, true); gone.setGravity(Gravity.CENTER);
            gone.setPadding(dp(9), dp(4), dp(9), dp(4));
            gone.setBackground(surface(0xFFF0F1F5, 7, LINE));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-2, -2); params.leftMargin = dp(6);
            top.addView(gone, params);
        }
        // The pending badge appears only for the exact "pending" status, which is also the default
        // when status is absent.
        if ("pending".equals(status)) {
            TextView review = text("待审核", 11, WARN, true); review.setGravity(Gravity.CENTER);
            review.setPadding(dp(9), dp(4), dp(9), dp(4));
            review.setBackground(surface(0xFFFFF5E0, 8, 0));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-2, -2); params.leftMargin = dp(6);
            top.addView(review, params);
        }
        // A missing "at" gives optLong 0, which dateText turns into an empty string.
        TextView time = text(dateText(item.optLong("at")), 11, INK3, false); time.setGravity(Gravity.END);
        top.addView(time, new LinearLayout.LayoutParams(0, -2, 1)); card.addView(top);
        TextView title = text(item.optString("title", "商单"), 17, INK, true);
        title.setPadding(0, dp(10), 0, 0); title.setLineSpacing(dp(3), 1); card.addView(title);
        String reward = item.optString("reward", ""), pricing = item.optString("pricing", "fixed");
        // Only cpm and cpe count as unit pricing: they prefix the reward with a rate label and
        // allow the cap chip. Any other value, including the "fixed" default, shows the bare
        // reward, and an empty reward shows the negotiable text instead.
        boolean unit = "cpm".equals(pricing) || "cpe".equals(pricing);
        String rate = "cpm".equals(pricing) ? "CPM " : ("cpe".equals(pricing) ? "CPE " : "");
        LinearLayout rewardLine = new LinearLayout(this); rewardLine.setGravity(Gravity.CENTER_VERTICAL);
        rewardLine.setPadding(0, dp(10), 0, 0); rewardLine.addView(text("报酬", 13, INK3, false));
        TextView money = text(reward.isEmpty() ? "面议" : rate + reward, 15, ACCENT, true);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-2, -2); params.leftMargin = dp(9);
        rewardLine.addView(money, params); card.addView(rewardLine);
        ChipFlow chips = new ChipFlow(this); chips.setPadding(0, dp(10), 0, 0);
        String type = item.optString("dealType", "");
        if (!type.isEmpty()) chips.addView(DealTone.chip(this, type, DealTone.dealType(type), 12));
        String settlement = item.optString("settlement", "offline");
        // The settlement chip is always added, falling back to offline settlement for both its
        // label and its tone.
        chips.addView(DealTone.chip(this, item.optString("settlementName", "线下结算"), DealTone.settlement(settlement), 12));
        String pricingKey = item.optString("pricing", "fixed");
        // A server-supplied pricingName wins; otherwise the label is built from the same pricing
        // key that picks the tone.
        chips.addView(DealTone.chip(this, item.optString("pricingName", "cpm".equals(pricingKey) ? "按 CPM 结算" : ("cpe".equals(pricingKey) ? "按 CPE 结算" : "一口价")), DealTone.pricing(pricingKey), 12));
        String cap = item.optString("cap", "");
        if (unit && !cap.isEmpty()) chips.addView(DealTone.chip(this, "封顶 " + cap, DealTone.cap(), 12));
        String cycle = item.optString("settleCycle", "");
        if (!cycle.isEmpty()) chips.addView(DealTone.chip(this, cycle, DealTone.cycle(), 12));
        JSONObject schedule = item.optJSONObject("schedule");
        // The schedule chip is always present; a missing schedule object or label reads as
        // available any time.
        chips.addView(DealTone.chip(this, "档期 " + (schedule == null ? "随时" : schedule.optString("label", "随时")), DealTone.schedule(), 12));
        String deadline = item.optString("deadline", "");
        if (!deadline.isEmpty()) chips.addView(DealTone.chip(this, "截止 " + deadline, DealTone.deadline(), 12));
        card.addView(chips);
        if (removed) {
            LinearLayout notice = column(); notice.setPadding(dp(11), dp(9), dp(11), dp(9));
            notice.setBackground(surface(0xFFF2F3F7, 9, 0));
            notice.addView(text("商单已下架", 12, INK2, true));
            TextView detail = text("品牌方已下架这条商单，报名记录仍保留，可以查看之前的进度与结果", 12, INK3, false);
            detail.setLineSpacing(dp(3), 1); detail.setPadding(0, dp(4), 0, 0);
            notice.addView(detail);
            LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(-1, -2); params2.topMargin = dp(10);
            card.addView(notice, params2);
        }
        String note = item.optString("reviewNote", "");
        // Three-way branch on status: rejected shows the reason box, approved shows the stage
        // block, and every other value gets the waiting text.
        if ("rejected".equals(status)) {
            LinearLayout rejected = column(); rejected.setPadding(dp(11), dp(9), dp(11), dp(9));
            rejected.setBackground(surface(0xFFFDEEF1, 9, 0));
            rejected.addView(text("未通过原因", 11, BAD, true));
            TextView reason = text(note.isEmpty() ? "品牌方没有填写原因，可以修改资料后重新报名" : note, 13, 0xFF8C1C34, false);
            reason.setLineSpacing(dp(3), 1); reason.setPadding(0, dp(4), 0, 0); rejected.addView(reason);
            LinearLayout.LayoutParams reject = new LinearLayout.LayoutParams(-1, -2); reject.topMargin = dp(10);
            card.addView(rejected, reject);
            long reapplyAt = item.optLong("reapplyAt", 0);
            if (reapplyAt > System.currentTimeMillis()) {
                // The remaining milliseconds are rounded up to whole days, so 1.2 days left reads
                // as 2; nothing is shown once reapplyAt has passed or is absent.
                int days = (int) Math.ceil((reapplyAt - System.currentTimeMillis()) / 86400000d);
                TextView wait = text("还需 " + days + " 天才能重新报名", 12, WARN, false);
                wait.setPadding(0, dp(8), 0, 0); card.addView(wait);
            }
        } else if ("approved".equals(status)) {
            stageBlock(card, item);
        } else {
            TextView wait = text("等待品牌方审核，结果会在这里更新", 12, INK3, false);
            wait.setPadding(0, dp(9), 0, 0); card.addView(wait);
        }
        String account = item.optString("accountName", ""), followers = item.optString("followers", "");
        if (!account.isEmpty()) {
            TextView accountText = text("报名账号：" + account + (followers.isEmpty() ? "" : " · " + followers + " 粉丝"), 12, INK3, false);
            accountText.setPadding(0, dp(8), 0, 0); card.addView(accountText);
        }
        // 状态邮戳叠压在卡片右下角
        View badge = stamp(status, stage, pendingStage);
        // Statuses with no stamp return the bare card, keeping its original bottom padding.
        if (badge == null) return card;
        // 给章预留出右下角，长卡内容再多也不会压到章上
        card.setPadding(dp(16), dp(15), dp(16), dp(104));
        // Wrapping the card in a FrameLayout lets the stamp overlap its lower-right corner; the
        // caller gets the frame, not the card.
        FrameLayout content = new FrameLayout(this); content.addView(card, new FrameLayout.LayoutParams(-1, -2));
        FrameLayout.LayoutParams stamp = new FrameLayout.LayoutParams(dp(78), dp(78),
                Gravity.END | Gravity.BOTTOM);
        stamp.rightMargin = dp(12); stamp.bottomMargin = dp(12); content.addView(badge, stamp);
        return content;
    }
    // 状态邮戳：圆形描边、倾斜的状态文字；待审核等无章状态返回 null
    private View stamp(String status, String stage, String pendingStage) {
        String text;
        // Order matters: rejected is checked first, every non-approved status gets no stamp, and
        // for approved items a pending stage request outranks the current stage; "applied" or an
        // unknown stage falls through to the approved label.
        if ("rejected".equals(status)) text = "未通过";
        else if (!"approved".equals(status)) return null;
        else if (!pendingStage.isEmpty()) text = "待确认";
        else if ("producing".equals(stage)) text = "制作中";
        else if ("published".equals(stage)) text = "已发布";
        else if ("settling".equals(stage)) text = "待结算";
        else if ("settled".equals(stage)) text = "已结算";
        else text = "报名成功";
        int ink = stampInk(text);
        TextView seal = new TextView(this); seal.setText(text);
        NativeDesign.type(seal, 13, ink, true); seal.setGravity(Gravity.CENTER);
        seal.setSingleLine(true);
        seal.setLetterSpacing(0.1f);
        GradientDrawable ring = new GradientDrawable(); ring.setShape(GradientDrawable.OVAL);
        ring.setColor(0xFFFBEDEA); ring.setStroke(dp(2), ink);
        // The oval ring, the -13 degree tilt and the slight transparency give the label its stamp
        // look.
        seal.setBackground(ring); seal.setRotation(-13); seal.setAlpha(0.94f);
        return seal;
    }
    private int stampInk(String text) {
        // Only the rejected stamp uses the darker red; every other label shares one ink colour.
        if ("未通过".equals(text)) return 0xFF9E1B1B;
        return 0xFFC0392B;
    }
    private void stageBlock(LinearLayout card, JSONObject item) {
        String id = item.optString("id"), stage = item.optString("stage", "applied");
        String pending = item.optString("stagePending", ""); boolean removed = item.optBoolean("removed");
        // index stays 0 for an unknown stage, so the first step is shown as current; for
        // "published" index is 2.
        int index = 0; for (int i = 0; i < STAGE_KEYS.length; i++) if (STAGE_KEYS[i].equals(stage)) index = i;
        LinearLayout steps = new LinearLayout(this); steps.setGravity(Gravity.CENTER_VERTICAL);
        steps.setPadding(0, dp(11), 0, 0);
        for (int i = 0; i < STAGE_KEYS.length; i++) {
            // With index 2, applied and producing are drawn as done, published as current, and
            // settling and settled as not yet reached.
            boolean done = i < index, current = i == index;
            TextView step = text(STAGE_NAMES[i], 10, current ? 0xFFFFFFFF : (done ? ACCENT : INK3),
                    current || done); step.setGravity(Gravity.CENTER); step.setSingleLine(true);
            step.setPadding(dp(2), dp(6), dp(2), dp(6));
            step.setBackground(surface(current ? ACCENT : (done ? 0xFFE9EBFF : 0xFFF3F4F8), 7, 0));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, -2, 1);
            if (i > 0) params.leftMargin = dp(4); steps.addView(step, params);
        } card.addView(steps);
        String link = item.optString("workLink", "");
        if (!link.isEmpty()) {
            TextView work = text("作品：" + link, 11, ACCENT, false);
            work.setPadding(0, dp(7), 0, 0); work.setSingleLine(true);
            // Middle ellipsis keeps both the scheme and the end of a long link visible on one
            // line.
            work.setEllipsize(TextUtils.TruncateAt.MIDDLE); card.addView(work);
        }
        // Removed deals keep their progress row and work link but get no hint and no action
        // button.
        if (removed) return;
        String hint; String action = null; String nextStage = null;
        // A pending stage request blocks any new action, and settled has none; each remaining
        // stage maps to one button label and one action string.
        if (!pending.isEmpty()) hint = "「" + item.optString("stagePendingName", "申请") + "」已提交，等品牌方确认";
        else if ("settled".equals(stage)) hint = "已结算，佣金按「" + item.optString("settlementName", "线下结算") + "」发放";
        else if ("settling".equals(stage)) { hint = "待结算：佣金到账后点下面按钮确认"; action = "确认佣金到账"; nextStage = "confirm-settled"; }
        else if ("published".equals(stage)) { hint = "已发布，可以申请结算（品牌方确认后进入待结算）"; action = "申请结算"; nextStage = "request-settling"; }
        else if ("producing".equals(stage)) { hint = "制作中，发布后填作品链接更新状态"; action = "标记为已发布"; nextStage = "published"; }
        else { hint = "已报名，申请开始制作，品牌方确认后生效"; action = "申请开始制作"; nextStage = "request-producing"; }
        TextView tip = text(hint, 12, INK3, false); tip.setPadding(0, dp(7), 0, 0); card.addView(tip);
        if (action == null) return;
        TextView move = text(action, 14, 0xFFFFFFFF, true);
        move.setGravity(Gravity.CENTER); move.setMinHeight(dp(42));
        move.setBackground(surface(ACCENT, 11, 0));
        // nextStage is reassigned in the chain above, so it is copied to an effectively final
        // variable for the click lambda.
        String target = nextStage;
        move.setOnClickListener(click -> {
            // The producing stage's "published" action goes through the link dialog and settling
            // goes through the confirmation dialog; request-producing and request-settling are
            // posted straight away.
            if ("published".equals(target)) openWorkLink(id);
            else if ("confirm-settled".equals(target)) confirmSettled(id);
            else updateStage(id, target);
        });
        LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(-1, dp(44));
        buttonParams.topMargin = dp(10); card.addView(move, buttonParams);
    }
    private void openWorkLink(String applicationId) {
        LinearLayout sheet = column(); sheet.setPadding(dp(20), dp(18), dp(20), dp(10));
        sheet.setBackground(surface(0xFFFFFFFF, 18, 0));
        sheet.addView(text("提交作品链接", 17, INK, true));
        TextView hint = text("直接粘贴抖音分享文案就行，会去掉中文只留链接；提交后状态变成已发布", 11, INK3, false);
        hint.setPadding(0, dp(6), 0, dp(12)); hint.setLineSpacing(dp(3), 1); sheet.addView(hint);
        EditText input = new EditText(this); input.setHint("https://v.douyin.com/…"); input.setTextSize(14);
        input.setTextColor(INK); input.setHintTextColor(0xFFB6BAC8); input.setBackground(surface(0xFFF7F8FC, 11, LINE));
        input.setPadding(dp(13), dp(11), dp(13), dp(11)); input.setSingleLine(true);
        input.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            public void onTextChanged(CharSequence s, int a, int b, int c) {}
            public void afterTextChanged(Editable s) {
                // Pasted share text is reduced to whatever LinkText.extract returns, and the field
                // is rewritten only when that differs from the raw text.
                String raw = s == null ? "" : s.toString(), url = LinkText.extract(raw);
                // setText re-enters this listener; the inequality check lets that nested pass fall
                // through when extract returns the text unchanged, and the selection puts the
                // cursor back at the end.
                if (!url.isEmpty() && !url.equals(raw)) { input.setText(url);
                    input.setSelection(input.getText().length()); }
            }
        });
        sheet.addView(input, new LinearLayout.LayoutParams(-1, -2));
        Dialog dialog = new Dialog(this); dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(sheet); LinearLayout actions = new LinearLayout(this);
        actions.setGravity(Gravity.CENTER_VERTICAL); actions.setPadding(0, dp(16), 0, dp(6));
        TextView cancel = text("取消", 13, INK2, false); cancel.setGravity(Gravity.CENTER);
        cancel.setMinHeight(dp(44)); cancel.setBackground(surface(0xFFF2F3F7, 12, 0));
        cancel.setOnClickListener(click -> dialog.dismiss());
        TextView confirm = text("确认发布", 13, 0xFFFFFFFF, true); confirm.setGravity(Gravity.CENTER);
        confirm.setMinHeight(dp(44)); confirm.setBackground(surface(ACCENT, 12, 0));
        confirm.setOnClickListener(click -> {
            String link = LinkText.extract(input.getText().toString());
            if (!link.matches("(?i)^https?://\\S{6,}$")) {
                NativeDesign.notice(this, "请填写作品链接，要以 http:// 或 https:// 开头"); return;
            }
            // The dialog closes before the post, and the link travels in the request body
            // alongside the "published" action.
            dialog.dismiss(); updateStage(applicationId, "published", link);
        });
        actions.addView(cancel, new LinearLayout.LayoutParams(0, dp(44), 1));
        LinearLayout.LayoutParams confirmParams = new LinearLayout.LayoutParams(0, dp(44), 1);
        confirmParams.leftMargin = dp(10); actions.addView(confirm, confirmParams);
        sheet.addView(actions); dialog.show();
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(surface(0xFFFFFFFF, 18, 0));
            // The window is sized after show(); the width is 86% of the screen, so a 1080 px
            // display gives (int) 928.8 = 928 px, and the height wraps the content.
            window.setLayout((int)(getResources().getDisplayMetrics().widthPixels * 0.86f), -2);
        }
    }
    private void confirmSettled(String applicationId) {
        LinearLayout sheet = column(); sheet.setPadding(dp(20), dp(18), dp(20), dp(10));
        sheet.setBackground(surface(0xFFFFFFFF, 18, 0));
        sheet.addView(text("确定佣金已到账？", 17, INK, true));
        TextView hint = text("确认后状态会更新为「已结算」，这条商单就结束了。金额或时间不对先别确认，可以联系品牌方。", 11, INK3, false);
        hint.setPadding(0, dp(7), 0, dp(4)); hint.setLineSpacing(dp(3), 1); sheet.addView(hint);
        Dialog dialog = new Dialog(this); dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(sheet); LinearLayout actions = new LinearLayout(this);
        actions.setGravity(Gravity.CENTER_VERTICAL); actions.setPadding(0, dp(16), 0, dp(6));
        TextView cancel = text("还没到账", 13, INK2, false); cancel.setGravity(Gravity.CENTER);
        cancel.setMinHeight(dp(44)); cancel.setBackground(surface(0xFFF2F3F7, 12, 0));
        cancel.setOnClickListener(click -> dialog.dismiss());
        TextView confirm = text("确认到账", 13, 0xFFFFFFFF, true); confirm.setGravity(Gravity.CENTER);
        confirm.setMinHeight(dp(44)); confirm.setBackground(surface(OK, 12, 0));
        // Only this confirm button sends "confirm-settled"; cancelling just closes the dialog and
        // leaves the stage at settling.
        confirm.setOnClickListener(click -> { dialog.dismiss(); updateStage(applicationId, "confirm-settled"); });
        actions.addView(cancel, new LinearLayout.LayoutParams(0, dp(44), 1));
        LinearLayout.LayoutParams confirmP = new LinearLayout.LayoutParams(0, dp(44), 1);
        confirmP.leftMargin = dp(10); actions.addView(confirm, confirmP);
        sheet.addView(actions); dialog.show();
        Window window = dialog.getWindow();
        if (window != null) { window.setBackgroundDrawable(surface(0xFFFFFFFF, 18, 0));
            window.setLayout((int)(getResources().getDisplayMetrics().widthPixels * 0.86f), -2); }
    }

    private void updateStage(String id, String action) {
        // Stage requests that need no extra data go through here with a null link, so no "link"
        // key is added to the body.
        updateStage(id, action, null);
    }

    private void updateStage(String id, String action, String link) {
        // A second tap while a post is in flight returns here without sending anything or showing
        // a notice.
        if (!updating.compareAndSet(false, true)) return;
        io.execute(() -> {
            // The error starts as the login message so the empty LoginRequired catch keeps it;
            // only a completed post clears it to null.
            String error = "登录已失效，请重新登录";
            try {
                JSONObject body = new JSONObject().put("applicationId", id).put("action", action);
                if (link != null) body.put("link", link); api.post("creator-deals/stage", body); error = null;
            } catch (NativeApi.LoginRequired ignored) {
            } catch (Exception e) { error = e.getMessage() == null ? "更新失败，请稍后再试" : e.getMessage(); }
            String finalError = error;
            runOnUiThread(() -> {
                // The flag is cleared on the UI thread before the notice; success reloads the
                // whole list through load(), which has its own guard.
                updating.set(false);
                if (finalError != null) NativeDesign.notice(this, finalError);
                else { NativeDesign.notice(this, "状态已更新"); load(); }
            });
        });
    }
    private String dateText(long value) {
        // Timestamps are epoch milliseconds; zero or negative values give an empty string, and
        // 1.7e12 ms formats as month-day hour:minute.
        return value <= 0 ? "" : new SimpleDateFormat("MM-dd HH:mm", Locale.CHINA).format(new Date(value));
    }
    private int platformColor(String platform) {
        // Unknown or empty platform keys fall back to grey; "video" is reached only through the
        // kind override in card().
        switch (platform) {
            case "kuaishou": return 0xFFFF4906; case "douyin": return 0xFF161823;
            case "xiaohongshu": return 0xFFFF2442; case "bilibili": return 0xFF00A1D6;
            case "weibo": return 0xFFE6162D; case "shipinhao": return 0xFFFA9D3B;
            case "video": return 0xFF7C3AED; default: return 0xFF6B7280;
        }
    }
    /**
     * The first resume after onCreate only arms needReload; every later resume, such as coming
     * back from CreatorDealsActivity, fetches the list again.
     */
    @Override protected void onResume() { super.onResume(); if (!needReload) needReload = true; else load(); }
    /**
     * shutdownNow interrupts whatever fetch or post is running and discards queued tasks before
     * the activity is torn down.
     */
    @Override protected void onDestroy() { io.shutdownNow(); super.onDestroy(); }
}
