/*
 * Builds the membership screen in code from one membership JSON object. `load` fetches the object
 * on a single background thread, and `render` rebuilds the whole page from it: a snapping pager of
 * tier cards, a billing-period choice for each tier, and benefit panels. The selected tier
 * (`selectedTier`) and each tier's period (`selectedPeriods`) live in fields that `LevelPager`,
 * `billingSection` and `updateTier` read and write. Buying creates a payment order, stores its
 * number in per-account preferences and opens a cashier sheet. A Handler then polls the order
 * every few seconds while the activity is resumed, until it is paid, expires or the sheet closes.
 */
package cn.tortator.qidianoffice;

import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 会员中心：等级卡片、付费周期选择、积分入口，以及支付宝下单与查单。
 */
public final class MembershipActivity extends NativeActivity {
    /**
     * Network client, called only inside tasks submitted to `io`, never on the UI thread.
     */
    NativeApi api;
    /**
     * Latest membership payload, null until the first successful load. `load` uses that null to
     * choose between a full-screen spinner and keeping the old page. `levelSection`, `tierPlan`
     * and `LevelPager` dereference it, so they only run after it is set.
     */
    JSONObject member;
    /**
     * A single worker thread, so membership, order and status requests run one at a time in
     * submission order; `onDestroy` shuts it down.
     */
    final ExecutorService io = Executors.newSingleThreadExecutor();
    /**
     * Root column of the current render; `render` replaces it each time, and `refreshTierMotion`
     * walks it to wake animated drawables.
     */
    LinearLayout body;
    /**
     * Set while a load or order request is in flight. `load` and `requestPlan` both return early
     * while it is set, so a second tap is dropped, not queued.
     */
    boolean busy = false;

    final int INK = 0xff25172d;

    /**
     * The one container whose only child `showContent` swaps between spinner, error card and page.
     */
    FrameLayout contentHost;

    /** 当前选中的档位（等级 - 1）。*/
    int selectedTier = -1;
    /**
     * Recreated by each `levelSection`; tab clicks scroll it, and its snap logic writes
     * `selectedTier`.
     */
    LevelPager pager;

    /**
     * Currently open cashier sheet, or null. Its dismiss listener clears this field and cancels
     * polling, and `checkPayment` only reschedules while it is non-null.
     */
    NativeSheet paymentSheet;

    /** 每个档位当前选中的付费周期：0 月付、1 季付、2 年付。 */
    final int[] selectedPeriods = {0, 0, 0};

    // 回到页面后只按本地记下的订单号查单，不会生成新订单。
    boolean resumed;
    /**
     * Created with the activity on the main thread, so `paymentPoll` and every status check it
     * starts begin on the UI thread.
     */
    final Handler paymentHandler = new Handler();
    /**
     * Order number being tracked; empty means none. When empty, `checkPayment` restores it from
     * `paymentPrefs`, and responses for a different number are dropped.
     */
    String paymentNumber = "";
    TextView paymentStatus;
    /**
     * Prevents a second status request from starting while one is still outstanding.
     */
    boolean paymentChecking;
    /**
     * One shared Runnable instance, so each `removeCallbacks(paymentPoll)` cancels every pending
     * poll at once.
     */
    final Runnable paymentPoll = this::checkPayment;

    /** 每档卡片的渐变起止色与文字色。 */
    final int[][] tierColors = {
            {0xff686ddd, 0xff474dc2, 0xffffffff},
            {0xff363b80, 0xff1e2559, 0xffe1e8ff},
            {0xff24272b, 0xff0a0a0a, 0xffe9d39a},
    };

    LinearLayout col() {
        LinearLayout v = new LinearLayout(this);
        v.setOrientation(LinearLayout.VERTICAL);
        return v;
    }

    int dp(float v) { return NativeDesign.dp(this, v); }

    TextView text(String s, int sp, int color, boolean bold) {
        TextView t = new TextView(this);
        t.setText(s); NativeDesign.type(t, sp, color, bold); return t;
    }

    /**
     * Adds a spacer one pixel wide and `h` dp tall.
     */
    void gap(LinearLayout r, int h) { r.addView(new View(this),
            new LinearLayout.LayoutParams(1, dp(h))); }

    LinearLayout card(int start, int end) {
        LinearLayout c = col();
        c.setPadding(dp(19), dp(14), dp(19), dp(14));
        c.setBackground(NativeDesign.surface(this, start, end, 34, 0));
        return c;
    }

    /**
     * Taken from the launching intent. Together with `pointsOpened`, it makes the points ledger
     * open automatically once, after the first successful load.
     */
    boolean openPoints;

    @Override public void onCreate(Bundle b) {
        super.onCreate(b);
        openPoints = getIntent().getBooleanExtra("openPoints", false);
        // Enter and exit animations are looked up by resource name at run time and are applied
        // only when motion is enabled.
        if (NativeMotion.enabled(this)) overridePendingTransition(
                getResources().getIdentifier("member_enter", "anim", getPackageName()),
                getResources().getIdentifier("ld_under", "anim", getPackageName()));
        api = new NativeApi(this);
        getWindow().setStatusBarColor(0xff0a0a0a);
        getWindow().setNavigationBarColor(0xff0a0a0a);
        // Clearing all system UI flags drops the light-bar styles, so status and navigation icons
        // draw light on the near-black bars set above.
        getWindow().getDecorView()
                .setSystemUiVisibility(0);
        getWindow().setBackgroundDrawable(new ColorDrawable(0xff0a0a0a));
        contentHost = new FrameLayout(this);
        contentHost.setBackgroundColor(0xff0a0a0a);
        setContentView(contentHost);
        // A plain GET; `boost` is only true when a check-in is wanted.
        load(false);
    }

    /**
     * With `boost`, it posts a check-in and shows the reward toast; otherwise it does a plain GET.
     * Either way, the returned object replaces `member` and the page is rebuilt.
     */
    void load(boolean boost) {
        if (busy) return;
        busy = true;
        // The spinner replaces the content only on a cold start; with data already present, the
        // old page stays visible while refreshing.
        if (member == null) {
            LinearLayout v = col();
            v.setGravity(Gravity.CENTER);
            v.setBackgroundColor(0xff0a0a0a);
            ProgressBar p = new ProgressBar(this);
            p.setIndeterminateTintList(ColorStateList.valueOf(0xffaeb4ff));
            v.addView(p, new LinearLayout.LayoutParams(dp(32), dp(32)));
            gap(v, 14);
            v.addView(text("正在加载", 13, 0xffb6bec8, false));
            showContent(v);
        }
        io.execute(() -> {
            try {
                JSONObject fresh = boost
                        ? api.post("membership/checkin", new JSONObject())
                        : api.get("membership");
                runOnUiThread(() -> {
                    // A result that arrives while the activity is finishing or destroyed is
                    // discarded before it touches any views.
                    if (isFinishing() || isDestroyed()) return;
                    busy = false; member = fresh; render();
                    // 积分明细只在首次加载后自动打开一次。
                    if (openPoints && !pointsOpened) {
                        pointsOpened = true;
                        getWindow().getDecorView().postDelayed(this::ledger, 300);
                    }
                    // 加载完成后补查尚未确认的支付订单。
                    paymentHandler.postDelayed(paymentPoll, 500);
                    // For example, `awarded` 5 gives "签到成功，获得 5 积分"; a missing or zero value means
                    // the check-in had already happened today.
                    if (boost) Toast.makeText(this, fresh.optInt("awarded") > 0
                            ? "签到成功，获得 " + fresh.optInt("awarded") + " 积分" : "今天已签到",
                            Toast.LENGTH_SHORT).show();
                });
            } catch (Exception e) {
                runOnUiThread(() -> {
                    if (isFinishing()) return;
                    busy = false;
                    // A failure with no prior data gets an error card with retry and back; with
                    // data, the current page stays and only a toast reports the error.
                    if (member == null) {
                        LinearLayout v = card(0xff0a0a0a, 0xff0a0a0a);
                        v.addView(text("会员中心暂时未能加载", 22, 0xffffffff, true));
                        v.addView(NativeDesign.button(this, "重新加载", true,
                                () -> load(false)));
                        v.addView(NativeDesign.back(this, this::finish));
                        showContent(v);
                    } else Toast.makeText(this, UserMessages.error(e), Toast.LENGTH_LONG).show();
                });
            }
        });
    }

    void showContent(View content) {
        contentHost.removeAllViews();
        // `-1`, `-1` is `MATCH_PARENT` for both sides, so each content fills the host.
        contentHost.addView(content, new FrameLayout.LayoutParams(-1, -1));
    }

    /**
     * Rebuilds every view from `member`, so view-only state such as scroll position resets.
     * `selectedTier` and `selectedPeriods` are fields and survive the rebuild.
     */
    void render() {
        JSONObject m = member;
        // Forwarding scrolls to `refreshTierMotion` restarts drawables whose frame loop stops
        // while they are off screen, once they scroll back into view.
        ScrollView scroll = new ScrollView(this) {
            @Override protected void onScrollChanged(int left, int top, int oldLeft, int oldTop) {
                super.onScrollChanged(left, top, oldLeft, oldTop);
                if (body != null) refreshTierMotion(body);
            }
        };
        scroll.setFillViewport(true);
        scroll.setBackgroundColor(0xff0a0a0a);
        body = col();
        // The minimum height is the screen height minus 32 dp, so the dark page covers the
        // viewport even when the content is short.
        body.setMinimumHeight(getResources().getDisplayMetrics().heightPixels - dp(32));
        scroll.addView(body);
        LinearLayout header = col();
        header.setPadding(dp(20), dp(12), dp(20), dp(26));
        header.setBackground(NativeDesign.surface(this, 0xff0a0a0a, 0xff16181a, 0, 0));
        LinearLayout titleRow = new LinearLayout(this);
        titleRow.setGravity(Gravity.CENTER_VERTICAL);
        TextView back = text("‹", 36, 0xffffffff, false);
        back.setPadding(0, 0, dp(16), 0); back.setContentDescription("返回");
        back.setOnClickListener(v -> finish()); titleRow.addView(back);
        // The title defaults to "创作会员" when `member` has no title, and "中心" is always appended.
        titleRow.addView(text((m.optString("title", "创作会员")) + "中心",
                20, 0xffffffff, true),
                new LinearLayout.LayoutParams(0, -2, 1));
        TextView rules = text("会员说明", 12, 0xffc3accf, false);
        rules.setPadding(dp(8), dp(14), 0, dp(14));
        rules.setOnClickListener(v -> NativeDesign.alert(this, "会员说明",
                m.optString("rules"), "知道了", null, "关闭"));
        titleRow.addView(rules);
        header.addView(titleRow);
        gap(header, 26);
        levelSection(header);
        body.addView(header);

        LinearLayout actions = col();
        actions.setPadding(dp(18), dp(4), dp(18), dp(30));
        actions.setBackgroundColor(0xff0a0a0a);
        actions.addView(NativeDesign.button(this, "充值积分", true, this::openRecharge));
        gap(actions, 16);
        actions.addView(NativeDesign.button(this, "查看积分明细", false, this::ledger));
        gap(actions, 16);

        LinearLayout benefitPanel = col();
        benefitPanel.setPadding(dp(18), dp(16), dp(18), dp(4));
        benefitPanel.addView(text("会员权益", 18, 0xffffffff, true));
        gap(benefitPanel, 4);
        benefitPanel.addView(text("开通后立即可用，以下能力不再按次限制", 11, 0xffc3accf, false));
        gap(benefitPanel, 14);
        // Four fixed pairs; `benefitGroups` turns each pair into one titled slab.
        benefitGroups(benefitPanel, Arrays.asList("每月积分到账", "生成按量抵扣"));
        gap(benefitPanel, 4);
        benefitGroups(benefitPanel, Arrays.asList("视频生成加速", "图片生成加速"));
        gap(benefitPanel, 4);
        benefitGroups(benefitPanel, Arrays.asList("全部功能不限次", "生成排队优先"));
        gap(benefitPanel, 4);
        benefitGroups(benefitPanel, Arrays.asList("专属客服通道", "作品商用授权"));
        gap(benefitPanel, 4);
        body.addView(benefitPanel);
        gap(actions, 14);
        actions.addView(text("积分规则与会员权益详见会员说明。", 11, 0xffc3accf, false));
        // `actions` is added after `benefitPanel`, so the buttons and note sit below the benefits
        // even though they were built first.
        body.addView(actions);
        showContent(scroll);
        if (NativeMotion.enabled(this)) {
            body.setAlpha(0);
            body.setTranslationY(dp(14));
            body.animate().alpha(1).translationY(0).setDuration(380)
                    .setInterpolator(new DecelerateInterpolator())
                    .start();
        }
        // `bind` runs first, then `applyPanelMotion` installs each `MemberPanelMotion` tag as its
        // view's foreground.
        NativeMotion.bind(body);
        applyPanelMotion(body);
    }

    void openRecharge() {
        startActivity(new Intent(this, PointsRechargeActivity.class));
    }

    /**
     * Returns without building tabs or cards when there are no levels. `tierBenefits` then stays
     * null on a first render, and `updateTier` does nothing.
     */
    void levelSection(LinearLayout p) {
        JSONArray levels = member.optJSONArray("levels");
        if (levels == null || levels.length() == 0) return;
        // `paidTier` is one-based. On the first render the selection starts at the paid tier's
        // index (paid 2 gives index 1; paid 0 gives `max(0, -1)`, which is 0), and it is then
        // clamped to the last level.
        int paid = MemberIdentityCard.paidTier(member);
        if (selectedTier < 0) selectedTier = Math.max(0, paid - 1);
        selectedTier = Math.min(levels.length() - 1, selectedTier);

        LinearLayout tabs = new LinearLayout(this);
        tierButtons = new TextView[levels.length()];
        for (int i = 0; i < levels.length(); i++) {
            TextView tab = text(levels.optJSONObject(i).optString("name"), 12,
                    0xffc3accf, true);
            tab.setGravity(Gravity.CENTER);
            tab.setPadding(0, dp(12), 0, dp(12));
            tab.setContentDescription("查看" + levels.optJSONObject(i).optString("name"));
            final int target = i;
            // Tabs only scroll; once scrolling settles, the pager's snap sets `selectedTier` and
            // calls `updateTier`.
            tab.setOnClickListener(v -> pager.smoothScrollTo(target * pager.pageWidth, 0));
            tabs.addView(tab, new LinearLayout.LayoutParams(0, -2, 1));
            tierButtons[i] = tab;
        }
        p.addView(tabs);
        gap(p, 8);

        pager = new LevelPager();
        pager.setHorizontalScrollBarEnabled(false);
        pager.setClipToPadding(false);
        LinearLayout row = new LinearLayout(this);
        pager.addView(row);
        for (int i = 0; i < levels.length(); i++) {
            JSONObject tier = levels.optJSONObject(i);
            if (tier == null) continue;
            // Colors, kicker text and the aura argument all clamp the index to 2, so later levels
            // look like the third.
            int[] colors = tierColors[Math.min(i, 2)];
            LinearLayout pageBox = col();
            pageBox.setPadding(dp(3), dp(3), dp(3), dp(5));
            LinearLayout c = card(colors[0], colors[1]);
            c.setPadding(dp(16), dp(10), dp(16), dp(10));
            pageBox.addView(c, new LinearLayout.LayoutParams(-1, -2));
            row.addView(pageBox, new LinearLayout.LayoutParams(pager.pageWidth, -2));
            String[] kicker = {"BASIC · 柔光", "PLUS · 星轨", "PREMIUM · 鎏金"};
            TextView k = text(kicker[Math.min(i, 2)], 9, colors[2], true);
            k.setLetterSpacing(0.17f); c.addView(k); gap(c, 4);
            LinearLayout top = new LinearLayout(this);
            top.setGravity(Gravity.CENTER_VERTICAL);
            LinearLayout copy = col();
            copy.addView(text(tier.optString("name"), 22, colors[2], true));
            gap(copy, 5); copy.addView(text("专属创作身份", 11, colors[2], false));
            top.addView(copy, new LinearLayout.LayoutParams(0, -2, 1));
            top.addView(new MemberAuraView(this, new int[]{0, 1, 3}[Math.min(i, 2)]),
                    new LinearLayout.LayoutParams(dp(92), dp(76)));
            c.addView(top); gap(c, 4);
            LinearLayout points = new LinearLayout(this);
            points.setGravity(Gravity.CENTER_VERTICAL);
            // `points` comes from the membership object, not the tier, so every card shows the
            // same balance.
            points.addView(text("创作积分  " + NativeDesign.points(member.opt("points")),
                    16, colors[2], true), new LinearLayout.LayoutParams(0, -2, 1));
            // With paid tier 2: card 0 shows "已包含权益", card 1 shows the `expiresAt` date (epoch
            // millis) plus "到期", and card 2 shows "待开通".
            points.addView(text(paid == i + 1
                    ? new SimpleDateFormat("yyyy.MM.dd", Locale.CHINA)
                    .format(new Date(member.optLong("expiresAt"))) + " 到期"
                    : i < paid - 1 ? "已包含权益" : "待开通", 11, colors[2], false));
            c.addView(points);
            // The lustre's rank is the one-based tier, which drives its color and dot count.
            c.setForeground(new TierLustre(c, i + 1)); gap(c, 14);
            // The billing box is appended as the last child of the card, so `billingSection` can
            // later remove it and add it back in the same place.
            billingSection(c, i, colors[2]);
        }
        p.addView(pager, new LinearLayout.LayoutParams(-1, -2)); gap(p, 10);
        TextView hint = text("左右滑动，探索每一阶的创作礼遇", 11,
                0xffc3accf, false); hint.setGravity(Gravity.CENTER);
        p.addView(hint); gap(p, 22);

        // The caption and benefit list below the pager start empty and are filled by `updateTier`,
        // which re-runs on every tier or period change.
        tierCaption = text("", 20, 0xffffffff, true); p.addView(tierCaption);
        gap(p, 12); tierBenefits = col(); p.addView(tierBenefits);
        updateTier();
    }

    /** 按当前选中档位刷新页签颜色、标题和权益列表。 */
    void updateTier() {
        // Guards calls made before `levelSection` has created the caption and list.
        if (tierBenefits == null) return;
        JSONArray levels = member.optJSONArray("levels");
        // Zero-based paid index, -1 when nothing is paid; a selection above it gets the "待解锁"
        // suffix.
        int paid = MemberIdentityCard.paidTier(member) - 1;
        // `optJSONObject` returns null for an out-of-range index, so a bad selection leaves the
        // panel untouched.
        JSONObject tier = levels.optJSONObject(selectedTier);
        if (tier == null) return;
        // Repaints the animated views first, so the newly shown card's effects resume.
        refreshTierMotion(body);
        for (int i = 0; i < tierButtons.length; i++) tierButtons[i].setTextColor(
                i == selectedTier ? tierColors[Math.min(selectedTier, 2)][2] : 0xffa4a6ba);
        tierCaption.setText(tier.optString("name") + " · 专属权益"
                + (selectedTier > paid ? " · 待解锁" : ""));
        tierBenefits.removeAllViews();
        TextView outright = text("已包含此前等级的全部权益", 11, 0xffc3accf, false);
        tierBenefits.addView(outright);
        gap(tierBenefits, 12);
        ArrayList<String> benefits = new ArrayList<>();
        JSONObject selectedLevel = levels.optJSONObject(selectedTier);
        // The monthly amount comes from the level itself, so it does not depend on which billing
        // period is selected.
        benefits.add("每月到账 " + (selectedLevel != null
                ? selectedLevel.optInt("monthlyPoints") : 0) + " 积分");
        benefits.add("客服优先响应");
        benefits.add("生成视频加速");
        // Only the third level (index 2) lists the extra preview benefit, so a four-benefit list
        // fills two full pairs.
        if (selectedTier == 2) benefits.add("内测 Skill 体验");
        benefitGroups(tierBenefits, benefits);
        NativeMotion.bind(tierBenefits);
        applyPanelMotion(tierBenefits);
    }

    /** 让带动效的视图重绘，不重建任何面板。 */
    void refreshTierMotion(View view) {
        // Walks the whole tree and only invalidates. Each animated drawable's `draw` then
        // schedules its own next frame, so nothing is rebuilt.
        if (view.getTag() instanceof MemberPanelMotion) view.invalidate();
        if (view instanceof MemberAuraView
                || view instanceof MemberPerkIcon
                || view.getForeground() instanceof TierLustre
                || view.getForeground() instanceof MemberIdentityCard.Motion)
            view.invalidate();
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++)
                refreshTierMotion(group.getChildAt(i));
        }
    }

    void applyPanelMotion(View view) {
        // A `MemberPanelMotion` stored as a tag becomes the view's foreground; this only works for
        // views tagged before the call, which is why it runs after each build.
        if (view.getTag() instanceof MemberPanelMotion)
            view.setForeground((MemberPanelMotion) view.getTag());
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++)
                applyPanelMotion(group.getChildAt(i));
        }
    }

    /** 在 catalog（或 plans）里查找指定档位、周期的商品。 */
    JSONObject tierPlan(int tier, int period) {
        // Prefers `catalog` and falls back to `plans`; with neither list present, the method
        // returns null.
        JSONArray packages = member.optJSONArray("catalog");
        if (packages == null) packages = member.optJSONArray("plans");
        // `period` must be 0 to 2; any other value throws `ArrayIndexOutOfBoundsException` here.
        String wanted = new String[]{"month", "quarter", "year"}[period];
        if (packages == null) return null;
        for (int i = 0; i < packages.length(); i++) {
            JSONObject plan = packages.optJSONObject(i);
            if (plan == null) continue;
            int days = plan.optInt("days");
            // A plan without `billingPeriod` gets one from `days`: 365 gives year, 90 gives
            // quarter and 30 gives month. Without `membershipLevel`, the same thresholds give
            // level 3, 2 or 1.
            String cycle = plan.optString("billingPeriod",
                    days >= 300 ? "year" : days >= 80 ? "quarter" : "month");
            int plannedTier = plan.optInt("membershipLevel",
                    days >= 300 ? 3 : days >= 80 ? 2 : 1);
            // `tier` is zero-based while `membershipLevel` is one-based; the first plan that
            // matches wins.
            if (plannedTier == tier + 1 && wanted.equals(cycle)) return plan;
        }
        return null;
    }

    JSONObject tierPlan(int tier) {
        return tierPlan(tier, selectedPeriods[tier]);
    }

    String periodName(int period) {
        // Clamps out-of-range values, so -1 reads as "月付" and 5 reads as "年付".
        return new String[]{"月付", "季付", "年付"}[Math.min(2, Math.max(0, period))];
    }

    TextView tierCaption;
    LinearLayout tierBenefits;
    TextView[] tierButtons;
    int generation = 0;

    /**
     * Called at first build and again after each period tap. The box tagged for this tier is
     * removed and a fresh one is appended to the same card, so only this tier's billing area
     * changes.
     */
    void billingSection(LinearLayout panel, int tier, int ink) {
        View old = panel.findViewWithTag("billing-" + tier);
        if (old != null) panel.removeView(old);
        LinearLayout box = col();
        box.setTag("billing-" + tier);
        LinearLayout periods = new LinearLayout(this);
        periods.setGravity(Gravity.CENTER_VERTICAL);
        periods.setContentDescription("选择会员付费周期");
        for (int period = 0; period < 3; period++) {
            JSONObject option = tierPlan(tier, period);
            // Each button looks up its own period's plan. A quarter plan with `discountPercent` 10
            // shows "季付\n省10%"; a month with no discount shows "标准价"; other cases get an empty
            // second line.
            int discount = option == null ? 0 : option.optInt("discountPercent");
            TextView button = text(periodName(period)
                    + (discount > 0 ? "\n省" + discount + "%"
                    : period == 0 ? "\n标准价" : "\n"), 11,
                    ink, period == selectedPeriods[tier]);
            button.setGravity(Gravity.CENTER);
            // Two lines minimum keeps all three buttons the same height, even when the second line
            // is blank.
            button.setMinLines(2);
            button.setPadding(dp(2), dp(8), dp(2), dp(8));
            button.setBackground(NativeDesign.surface(this,
                    period == selectedPeriods[tier] ? 0x30ffffff : 0x12ffffff,
                    period == selectedPeriods[tier] ? 0x55ffffff : 0x12ffffff,
                    12, period == selectedPeriods[tier] ? ink : 0));
            button.setContentDescription(periodName(period)
                    + (discount > 0 ? "，优惠" + discount + "%" : "")
                    + (period == selectedPeriods[tier] ? "，已选" : ""));
            final int target = period;
            // Re-tapping the selected period does nothing. Otherwise the choice is stored, this
            // box is rebuilt, and `updateTier` repaints the list.
            button.setOnClickListener(ignored -> {
                if (selectedPeriods[tier] == target) return;
                selectedPeriods[tier] = target;
                billingSection(panel, tier, ink);
                updateTier();
            });
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, -2, 1);
            if (period < 2) lp.rightMargin = dp(6);
            periods.addView(button, lp);
        }
        box.addView(periods); gap(box, 8);
        JSONObject plan = tierPlan(tier);
        // No plan for this tier and period shows "暂未开放" without a price row.
        if (plan == null) {
            TextView none = text("暂未开放", 14, ink, false);
            none.setPadding(0, dp(12), 0, dp(12)); box.addView(none);
            panel.addView(box); return;
        }
        // The month count reads only `billingPeriod`: year gives 12, quarter gives 3, anything
        // else (including a missing value) gives 1. The monthly amount falls back to `giftPoints`.
        if (plan.optInt("giftPoints") > 0) {
            TextView gift = text("每月到账 "
                    + plan.optInt("monthlyPoints", plan.optInt("giftPoints"))
                    + " 积分 · 连续 "
                    + (plan.optString("billingPeriod").equals("year") ? 12
                    : plan.optString("billingPeriod").equals("quarter") ? 3 : 1)
                    + " 个月",
                    13, ink, true);
            gift.setPadding(0, dp(4), 0, dp(10)); box.addView(gift);
        }
        JSONObject renewal = member.optJSONObject("monthlyAllowance");
        // The renewal line appears only on the card of the tier currently paid;
        // `remainingInstallments` falls back to `remainingMonths`.
        if (renewal != null && tier == MemberIdentityCard.paidTier(member) - 1) {
            TextView next = text("下次到账 " + new SimpleDateFormat(
                    "yyyy.MM.dd", Locale.CHINA)
                    .format(new Date(renewal.optLong("nextAt")))
                    + " · " + renewal.optInt("monthlyPoints") + " 积分，剩余 "
                    + renewal.optInt("remainingInstallments",
                    renewal.optInt("remainingMonths")) + " 期", 11, ink, false);
            next.setPadding(0, 0, 0, dp(8)); box.addView(next);
        }
        BillingRow row = new BillingRow(); row.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout prices = col();
        // A plan with no price field shows "预约开放" in place of an amount.
        TextView amount = text(plan.has("price")
                ? "¥" + plan.optString("price") : "预约开放", 24, ink, true);
        amount.setMaxLines(1);
        // Shrinks the one-line price from 24 sp down to 12 sp in 1 sp steps (unit 2 is sp), so
        // long amounts fit.
        amount.setAutoSizeTextTypeUniformWithConfiguration(12, 24, 1, 2);
        prices.addView(amount);
        int discount = plan.optInt("discountPercent");
        TextView listPrice = text("¥" + plan.optString("originalPrice"), 10, ink, false);
        listPrice.setPaintFlags(listPrice.getPaintFlags()
                | Paint.STRIKE_THRU_TEXT_FLAG);
        // Uses INVISIBLE rather than GONE, so the strike-through line keeps its height and price
        // rows stay aligned across periods.
        listPrice.setVisibility(discount > 0 && plan.has("originalPrice")
                ? View.VISIBLE : View.INVISIBLE);
        prices.addView(listPrice); row.addView(prices,
                new LinearLayout.LayoutParams(0, -2, 1));
        // An exact match only: tiers below the paid one still offer "立即开通" if their plan is
        // enabled.
        boolean paid = MemberIdentityCard.paidTier(member) == tier + 1;
        String buttonLabel = paid ? "已开通" : plan.optBoolean("enabled")
                ? "立即开通" : "暂未开放";
        TextView button = NativeDesign.button(this, buttonLabel, true,
                () -> { if (!paid) requestPlan(plan); });
        button.setEnabled(!paid && plan.optBoolean("enabled"));
        if (paid) {
            button.setContentDescription("已开通" + tierName(tier + 1));
            button.setTextColor(ink);
            button.setBackground(NativeDesign.surface(this, 0x18ffffff,
                    0x28ffffff, 16, ink));
        }
        button.setTag(new MemberPanelMotion(button, 0xffffe3ad, 16));
        row.addView(button, new LinearLayout.LayoutParams(-2, -2));
        box.addView(row); panel.addView(box); NativeMotion.bind(box);
        applyPanelMotion(box);
        // `old` is non-null only on a rebuild after a period tap, so the fade never plays on first
        // render.
        if (old != null && NativeMotion.enabled(this)) {
            // 切换周期时价格区淡入。
            prices.setAlpha(0.4f); prices.animate().alpha(1)
                    .setDuration(160).start();
        }
    }

    /**
     * One preferences file per `accountId` (or "guest"), so a stored order number is only queried
     * for the account that created it.
     */
    SharedPreferences paymentPrefs() {
        return getSharedPreferences("member-payment-cursor-"
                + (member != null ? member.optString("accountId", "guest") : "guest"),
                MODE_PRIVATE);
    }

    /** 为所选商品创建支付订单；已支付则直接完成，否则弹出收银台。 */
    void requestPlan(JSONObject plan) {
        // Each call sends a new random `requestId` along with the plan id.
        if (busy) return; busy = true;
        NativeLoading.Ticket loading = NativeLoading.begin(this, "正在加载");
        io.execute(() -> { try {
            JSONObject order = api.post("membership/payments", new JSONObject()
                    .put("planId", plan.optString("id"))
                    .put("requestId", UUID.randomUUID().toString()));
            runOnUiThread(() -> { if (isDestroyed()) return; busy = false;
                // The order number is saved before any UI is shown, so `checkPayment` can still
                // find it after a return from the payment app or a restart.
                paymentNumber = order.optString("order_no");
                paymentPrefs().edit().putString("order", paymentNumber).apply();
                if ("paid".equals(order.optString("status"))) paymentComplete();
                else showCashier(order); });
        } catch (Exception e) { runOnUiThread(() -> { busy = false;
            Toast.makeText(this, UserMessages.error(e), Toast.LENGTH_LONG).show(); }); }
            finally { if (loading != null) loading.close(); } });
    }

    void showCashier(JSONObject order) {
        // Dismissing an earlier sheet runs its listener, which cancels polls and clears the field
        // before the new sheet is assigned.
        if (paymentSheet != null) paymentSheet.dismiss();
        JSONObject snapshot = order.optJSONObject("snapshot");
        LinearLayout body = col();
        body.addView(text(snapshot == null ? "开通会员" : snapshot.optString("name"),
                23, 0xff25172d, true)); gap(body, 14);
        // `amount_cents` 1990 becomes 19.90 through `movePointLeft(2)`, shown as "¥19.90" without
        // float rounding.
        body.addView(text("¥" + new BigDecimal(order.optLong("amount_cents"))
                .movePointLeft(2).toPlainString(), 34, 0xffc43378, true)); gap(body, 18);
        LinearLayout method = new LinearLayout(this); method.setGravity(Gravity.CENTER_VERTICAL);
        method.addView(text("支付宝", 17, 0xff25172d, true)); body.addView(method); gap(body, 12);
        paymentStatus = text("完成支付后自动开通会员", 13, 0xff826277, false); body.addView(paymentStatus);
        gap(body, 18); body.addView(NativeDesign.button(this, "刷新支付结果", false, this::checkPayment));
        paymentSheet = new NativeSheet(this, "确认开通", body, true);
        TextView pay = NativeDesign.button(this, "支付宝支付", true, () -> openAlipay(order));
        paymentSheet.setFooter(pay);
        // Closing the sheet stops polling; `checkPayment` also stops rescheduling once this field
        // is null.
        paymentSheet.setOnDismissListener(d -> { paymentHandler.removeCallbacks(paymentPoll);
            paymentSheet = null; });
        // The first status check runs 5 s after the sheet opens; later ones are chained by
        // `checkPayment`.
        paymentSheet.show(); paymentHandler.postDelayed(paymentPoll, 5000);
    }

    void openAlipay(JSONObject order) {
        // Only https URLs on the official Alipay hosts are opened.
        try { String url = order.optString("payUrl"); Uri uri = Uri.parse(url);
            String host = uri.getHost();
            // Any other scheme or host throws here, and the outer catch turns that into the retry
            // toast.
            if (!"https".equals(uri.getScheme()) || (!"openapi.alipay.com".equals(host)
                    && !"openapi-sandbox.dl.alipaydev.com".equals(host)
                    && !"qr.alipay.com".equals(host))) throw new IllegalArgumentException();
            if ("qr.alipay.com".equals(host)) {
                // QR links go to the Alipay app first; without it
                // they are opened like any other link below.
                try { Intent alipay = new Intent(Intent.ACTION_VIEW, Uri.parse(
                        "alipays://platformapi/startapp?appId=20000067&url="
                        + Uri.encode(url))).setPackage("com.eg.android.AlipayGphone");
                    startActivity(alipay); return;
                } catch (ActivityNotFoundException ignored) { }
            }
            // Reached for the API hosts, and for QR links when the app could not be started;
            // whichever app handles https opens it.
            startActivity(new Intent(Intent.ACTION_VIEW, uri)); }
        catch (Exception e) { Toast.makeText(this, "暂时无法打开支付宝，请稍后重试",
                Toast.LENGTH_LONG).show(); }
    }

    void checkPayment() {
        // Skips the check if one is already running, if the screen is not resumed, or if the
        // screen is gone. It also needs `member`, because the preferences file name depends on its
        // account id.
        if (paymentChecking || !resumed || isDestroyed() || member == null) return;
        if (paymentNumber.isEmpty()) paymentNumber = paymentPrefs().getString("order", "");
        if (paymentNumber.isEmpty()) return;
        // Capturing the number lets a late response for an order that was replaced or cleared
        // meanwhile be ignored.
        paymentChecking = true; String number = paymentNumber;
        io.execute(() -> { try { JSONObject status = api.get("membership/payments/" + number);
            runOnUiThread(() -> { paymentChecking = false; if (isDestroyed()
                    || !number.equals(paymentNumber)) return;
                // `expires_at` is compared as epoch millis; a missing value reads as 0 and is
                // treated as expired.
                if ("paid".equals(status.optString("status"))) paymentComplete();
                else if (status.optLong("expires_at") <= System.currentTimeMillis()) {
                    // Forget the expired order.
                    paymentPrefs().edit().remove("order").apply(); paymentNumber = "";
                    if (paymentSheet != null) paymentSheet.dismiss();
                    Toast.makeText(this, "订单已过期，请重新开通", Toast.LENGTH_LONG).show();
                } else { if (paymentStatus != null) paymentStatus.setText("等待支付确认，完成后将自动开通");
                    if (paymentSheet != null && resumed) paymentHandler.postDelayed(paymentPoll, 5000);
                } });
        } catch (Exception ignored) { runOnUiThread(() -> { paymentChecking = false;
            if (!isDestroyed() && paymentSheet != null && resumed)
                paymentHandler.postDelayed(paymentPoll, 10000); }); } });
    }

    /**
     * Cancels queued polls, forgets the order in memory and in preferences, closes the sheet, then
     * reloads so the page shows the new tier.
     */
    void paymentComplete() { paymentHandler.removeCallbacks(paymentPoll);
        paymentPrefs().edit().remove("order").apply(); paymentNumber = "";
        if (paymentSheet != null) paymentSheet.dismiss();
        Toast.makeText(this, "支付成功，会员已开通", Toast.LENGTH_LONG).show(); load(false); }

    /**
     * Lists templates whose `level` is at most the selected tier (one-based); a missing level
     * reads as 0 and is always shown. Each template gets a button that copies its prompt to the
     * clipboard.
     */
    void templates() {
        JSONArray arr = member.optJSONArray("templates");
        LinearLayout v = col(); v.setPadding(dp(20), 0, dp(20), dp(20));
        if (arr != null) for (int i = 0; i < arr.length(); i++) {
            JSONObject t = arr.optJSONObject(i);
            if (t == null || t.optInt("level") > selectedTier + 1) continue;
            v.addView(text(tierName(t.optInt("level")) + " · " + t.optString("title"), 16, 0xff25172d, true));
            gap(v, 7); v.addView(text(t.optString("prompt"), 13, 0xff776580, false));
            gap(v, 8); v.addView(NativeDesign.button(this, "复制创作指令", false, () -> {
                ((ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE))
                        .setPrimaryClip(ClipData.newPlainText(t.optString("title"),
                                t.optString("prompt")));
                Toast.makeText(this, "已复制，可粘贴到创作任务使用", Toast.LENGTH_SHORT).show();
            })); gap(v, 20);
        }
        new NativeSheet(this, "我的创作指令包", v).show();
    }

    /**
     * `level` is one-based and clamped at the bottom, so 0 maps to the first level. Past the end,
     * or with no list, it returns "会员".
     */
    String tierName(int level) { JSONArray a = member.optJSONArray("levels");
        JSONObject t = a == null ? null : a.optJSONObject(Math.max(0, level - 1));
        return t == null ? "会员" : t.optString("name"); }

    void levels() {
        // Builds one paragraph per level, for example "名称 · 500 成长值", separated by blank lines.
        JSONArray arr = member.optJSONArray("levels"); StringBuilder b = new StringBuilder();
        if (arr != null) for (int i = 0; i < arr.length(); i++) { JSONObject t = arr.optJSONObject(i);
            if (t != null) b.append(t.optString("name")).append(" · ")
                    .append(t.optInt("threshold")).append(" 成长值\n\n"); }
        NativeDesign.alert(this, "成长等级", b.toString(), "知道了", null, "关闭");
    }

    boolean pointsOpened;

    void ledger() {
        PointsLedger.show(this, member);
    }

    /** 离开页面时停止查单；回到页面后继续。 */
    @Override protected void onPause() {
        // Cleared before removing polls, so a status response already in flight also skips
        // rescheduling.
        resumed = false;
        paymentHandler.removeCallbacks(paymentPoll);
        super.onPause();
    }

    @Override protected void onResume() { super.onResume();
        resumed = true;
        // Any stored order is rechecked shortly after each return to the screen.
        paymentHandler.postDelayed(paymentPoll, 500);
        // Posted so the invalidation runs after layout, restarting frame loops that stopped while
        // the screen was hidden.
        if (body != null) body.post(() -> refreshTierMotion(body));
    }

    @Override protected void onDestroy() {
        // Drops every queued poll. `shutdownNow` then interrupts any request in flight, and queued
        // results check `isDestroyed` before touching views.
        paymentHandler.removeCallbacksAndMessages(null);
        if (paymentSheet != null) paymentSheet.dismiss();
        NativeLoading.clear(this);
        io.shutdownNow();
        super.onDestroy();
    }

    /** 把权益两两一组排成带标题的圆角板块。 */
    void benefitGroups(LinearLayout panel, List<String> items) {
        // Slices items in pairs: three items give slabs [0, 1] and [2], and the last slab has one
        // cell.
        if (items.isEmpty()) return;
        for (int start = 0; start < items.size(); start += 2) {
            LinearLayout slab = col();
            GradientDrawable surface = new GradientDrawable();
            surface.setCornerRadius(dp(18));
            surface.setColor(0xff1e1a22);
            surface.setStroke(dp(1), 0x1affffff);
            slab.setBackground(surface);
            slab.setPadding(dp(14), dp(13), dp(14), dp(14));
            // The slab title comes from the pair's first item only.
            slab.addView(text(groupTitle(items.get(start), items.get(start)),
                    15, 0xfff2e6d2, true)); gap(slab, 12);
            LinearLayout row = new LinearLayout(this); row.setOrientation(LinearLayout.HORIZONTAL);
            for (int i = start; i < Math.min(start + 2, items.size()); i++) {
                row.addView(benefitCell(items.get(i)),
                        new LinearLayout.LayoutParams(0, -2, 1));
                // The 10 dp spacer is added only after the first cell, and only when a second cell
                // follows in the same slab.
                if (i == start && i + 1 < items.size() && i + 1 < start + 2)
                    row.addView(new View(this),
                            new LinearLayout.LayoutParams(dp(10), 1));
            }
            slab.addView(row); panel.addView(slab); gap(panel, 10);
        }
    }

    /**
     * The first matching keyword wins, so order matters. "每月到账 N 积分" matches 积分 before any other
     * check.
     */
    String groupTitle(String item, String ignored) {
        if (item.contains("积分")) return "积分权益";
        if (item.contains("客服")) return "服务权益";
        if (item.contains("视频")) return "创作权益";
        if (item.contains("Skill") || item.contains("内测")) return "体验权益";
        if (item.contains("不限次") || item.contains("排队")) return "使用权益";
        if (item.contains("商用") || item.contains("授权")) return "授权权益";
        return "会员权益";
    }

    LinearLayout benefitCell(String item) {
        LinearLayout cell = new LinearLayout(this);
        cell.setOrientation(LinearLayout.HORIZONTAL); cell.setGravity(Gravity.CENTER_VERTICAL);
        FrameLayout icon = new FrameLayout(this);
        GradientDrawable iconBg = new GradientDrawable();
        iconBg.setShape(GradientDrawable.OVAL);
        // Two-color oval behind a 24 dp icon; `setClipToOutline` clips children to the oval.
        iconBg.setColors(new int[]{0xff3a2f22, 0xff201a16});
        icon.setBackground(iconBg); icon.setClipToOutline(true);
        icon.addView(new FeatureIcon(this, benefitIcon(item), 0xfff0c878).plain(),
                new FrameLayout.LayoutParams(dp(24), dp(24), Gravity.CENTER));
        cell.addView(icon, new LinearLayout.LayoutParams(dp(44), dp(44))); gap(cell, 10);
        LinearLayout copy = col();
        copy.addView(text(benefitTitle(item), 14, 0xfff4f1ea, true)); gap(copy, 3);
        TextView sub = text(benefitSub(item), 11, 0xff9a9490, false);
        // The subtitle is forced to one line with an end ellipsis, so narrow two-column cells keep
        // equal height.
        sub.setSingleLine(true);
        sub.setEllipsize(TextUtils.TruncateAt.END);
        copy.addView(sub);
        cell.addView(copy, new LinearLayout.LayoutParams(0, -2, 1));
        return cell;
    }

    /**
     * Maps keywords to icon names used by `FeatureIcon`, in the same precedence as `groupTitle`;
     * anything unmatched gets "crown".
     */
    String benefitIcon(String item) {
        if (item.contains("积分")) return "coin";
        if (item.contains("客服")) return "chat";
        if (item.contains("视频")) return "video";
        if (item.contains("Skill") || item.contains("内测")) return "star";
        return "crown";
    }

    String benefitTitle(String item) {
        // Shortens "每月到账 120 积分" to "每月 120 积分"; other items are unchanged.
        if (item.contains("积分")) return item.replace("每月到账 ", "每月 ");
        return item;
    }

    String benefitSub(String item) {
        if (item.contains("积分")) return "自动到账";
        if (item.contains("客服")) return "优先应答";
        if (item.contains("视频")) return "更快出片";
        if (item.contains("Skill") || item.contains("内测")) return "提前体验";
        return "会员专享";
    }

    /** 按页吸附的等级卡片横滑容器；一次手势最多翻一页。 */
    final class LevelPager extends HorizontalScrollView {
        /**
         * `dragging` is true while a finger is down. `gesture` lasts from touch-down until the
         * snap runs. `startPage` is the page under the finger at touch-down.
         */
        boolean dragging, gesture; int startPage;
        /**
         * Initial guess used for page layout params before the first measure: the screen width
         * minus 40 dp, at least 240 dp. `onMeasure` then replaces it with the real width.
         */
        int pageWidth = Math.max(dp(240),
                getResources().getDisplayMetrics().widthPixels - dp(40));
        /**
         * Requests an unanimated jump to `selectedTier` on the next layout; it is set at start and
         * whenever the page width changes.
         */
        boolean alignPending = true;
        final Handler settle = new Handler();
        /**
         * Rounds the scroll offset to a page (700 px at page width 1000 gives 0.7, so page 1) and
         * clamps it to the levels. After a touch it also stays within one page of `startPage`. It
         * then updates the selection and scrolls if more than 1 px off; that scroll schedules this
         * again, which then finds the pager aligned.
         */
        final Runnable snap = () -> {
            if (dragging) return;
            JSONArray levels = member.optJSONArray("levels");
            int target = Math.max(0, Math.min(levels.length() - 1, Math.round(
                    (float) getScrollX() / pageWidth)));
            if (gesture)
                target = Math.max(startPage - 1, Math.min(startPage + 1, target));
            gesture = false;
            selectedTier = target; updateTier();
            if (Math.abs(getScrollX() - target * pageWidth) > 1)
                smoothScrollTo(target * pageWidth, 0);
        };
        LevelPager() { super(MembershipActivity.this);
            setOverScrollMode(OVER_SCROLL_NEVER); }

        @Override protected void onMeasure(int wSpec, int hSpec) {
            int specWidth = MeasureSpec.getSize(wSpec)
                    - getPaddingLeft() - getPaddingRight();
            int oldWidth = pageWidth;
            // Pages take the pager's inner width, so each card fills the visible area exactly.
            if (specWidth > 0) pageWidth = specWidth;
            LinearLayout row = (LinearLayout) getChildAt(0);
            int height = dp(200);
            // Measures each page at the fixed width and unbounded height, keeping the tallest (at
            // least 200 dp). Every page is then given that height, so cards line up.
            for (int i = 0; i < row.getChildCount(); i++) {
                View page = row.getChildAt(i);
                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)
                        page.getLayoutParams();
                lp.width = pageWidth; lp.height = -2;
                page.measure(MeasureSpec.makeMeasureSpec(pageWidth, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
                height = Math.max(height, page.getMeasuredHeight());
            }
            for (int i = 0; i < row.getChildCount(); i++)
                row.getChildAt(i).getLayoutParams().height = height;
            super.onMeasure(wSpec, MeasureSpec.makeMeasureSpec(
                    height + getPaddingTop() + getPaddingBottom(), MeasureSpec.EXACTLY));
            // A width change, for example after rotation, makes the old scroll offset wrong, so a
            // re-align is queued for layout.
            if (oldWidth != pageWidth) alignPending = true;
        }

        @Override protected void onLayout(boolean changed, int left, int top,
                                          int right, int bottom) {
            super.onLayout(changed, left, top, right, bottom);
            if (alignPending) { alignPending = false;
                // Jumps straight to the selected page, so the first display and width changes
                // never show an animated slide.
                scrollTo(selectedTier * pageWidth, 0); }
        }

        @Override public boolean dispatchTouchEvent(MotionEvent event) {
            // The touch start is recorded before the superclass sees the event, so drag clamping
            // and `fling` already know `startPage`.
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                dragging = true; gesture = true;
                startPage = Math.round((float) getScrollX() / pageWidth);
                settle.removeCallbacks(snap);
            }
            boolean handled = super.dispatchTouchEvent(event);
            if (event.getActionMasked() == MotionEvent.ACTION_UP
                    || event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
                // Releasing the finger schedules a snap 180 ms later; a new touch-down before then
                // cancels it.
                dragging = false; settle.postDelayed(snap, 180);
            }
            return handled;
        }

        @Override public void fling(int velocityX) {
            // During a touch gesture, the free fling is replaced by exactly one page in the fling
            // direction (positive velocity moves to a higher page), clamped to the levels. From
            // page 1, a rightward fling lands on page 2.
            if (gesture) smoothScrollTo(Math.max(0, Math.min(
                    member.optJSONArray("levels").length() - 1,
                    startPage + (velocityX > 0 ? 1 : -1))) * pageWidth, 0);
            else super.fling(velocityX);
        }

        /** 拖动时把滚动限制在起始页的相邻页内；停下后延时吸附。 */
        @Override protected void onScrollChanged(int left, int top,
                                                 int oldLeft, int oldTop) {
            super.onScrollChanged(left, top, oldLeft, oldTop);
            if (dragging && gesture) {
                // Limits dragging to the neighbors of `startPage`. From page 0 the range is 0 to
                // one page width, and the `scrollTo` correction re-enters here already in range.
                int min = Math.max(0, startPage - 1) * pageWidth;
                int max = Math.min(member.optJSONArray("levels").length() - 1,
                        startPage + 1) * pageWidth;
                if (left < min || left > max) {
                    scrollTo(Math.max(min, Math.min(max, left)), top); return;
                }
            }
            // Any scroll without a finger down, such as momentum or a programmatic scroll, pushes
            // the snap back 160 ms, so it runs only once scrolling has been still that long.
            if (!dragging) { settle.removeCallbacks(snap);
                settle.postDelayed(snap, 160); }
        }

        @Override protected void onDetachedFromWindow() {
            // Pending snaps would touch `member` and views after the pager is gone, so they are
            // cleared here.
            settle.removeCallbacksAndMessages(null);
            super.onDetachedFromWindow();
        }
    }

    /** 等级卡片上的光晕与上升光点；仅在可见时约每 33ms 重绘一次。 */
    final class TierLustre extends Drawable implements Runnable,
            android.view.View.OnAttachStateChangeListener {
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        /**
         * `rank` is the one-based tier. `queued` keeps at most one pending frame posted to `host`.
         */
        final int rank; final View host; boolean queued;
        final Rect visible = new Rect();
        TierLustre(View host, int rank) { this.host = host; this.rank = rank;
            host.addOnAttachStateChangeListener(this); }

        @Override public void draw(Canvas canvas) {
            Rect bounds = getBounds();
            if (bounds.isEmpty()) return;
            float density = getResources().getDisplayMetrics().density;
            // `phase` runs from 0 to 1 over a 12 s cycle, and is frozen at 0.25 when motion is
            // off.
            float phase = NativeMotion.enabled(host.getContext())
                    ? (SystemClock.uptimeMillis() % 12000L) / 12000f : 0.25f;
            int color = rank == 3 ? 0xffffdc91
                    : rank == 2 ? 0xffa6bbff : 0xffd9ddff;
            RectF area = new RectF(bounds);
            // Inset 2 dp and clipped to a 14 dp rounded rectangle, so the effect stays inside the
            // card's rounded surface.
            area.inset(2f * density, 2f * density);
            Path clip = new Path();
            clip.addRoundRect(area, 14f * density, 14f * density,
                    Path.Direction.CW);
            canvas.save(); canvas.clipPath(clip);
            paint.setStyle(Paint.Style.FILL);
            // The glow center swings between 56% and 80% of the width along the top edge. It fades
            // from the tier color at alpha 0x33 to transparent over 70% of the width.
            float x = area.left + area.width() * (0.68f
                    + 0.12f * (float) Math.sin(phase * Math.PI * 2));
            paint.setShader(new RadialGradient(x, area.top,
                    Math.max(1f, area.width() * 0.7f),
                    new int[]{(color & 0x00ffffff) | 0x33000000, 0x00ffffff},
                    null, Shader.TileMode.CLAMP));
            canvas.drawRect(area, paint); paint.setShader(null);
            // Draws `rank + 2` dots (five on the third tier), each offset by 0.213 in phase. Each
            // rises from bottom to top as its phase goes from 0 to 1, with alpha `sin(pπ)·70`: 0
            // at both ends and 70 midway.
            for (int i = 0; i < rank + 2; i++) {
                float p = (phase + i * 0.213f) % 1f;
                paint.setColor(color); paint.setAlpha((int)
                        (Math.sin(p * Math.PI) * 70));
                canvas.drawCircle(area.left + area.width()
                                * (0.75f + 0.16f * (float) Math.sin(i * 2.1)),
                        area.bottom - area.height() * p,
                        (0.7f + i % 2 * 0.4f) * density, paint);
            }
            // The dots leave the shared paint at low alpha, so it is restored before the comet is
            // drawn with it.
            paint.setAlpha(255);
            MemberPanelMotion.comet(canvas, host, area, 14f * density,
                    phase, color); canvas.restore();
            // The next frame is queued 33 ms out (about 30 fps) only while motion is on, the
            // window is visible and part of the card is on screen. Otherwise the loop stops until
            // an invalidate from outside restarts it.
            if (NativeMotion.enabled(host.getContext()) && !queued
                    && host.isAttachedToWindow()
                    && host.getWindowVisibility() == View.VISIBLE
                    && host.getGlobalVisibleRect(visible)) {
                queued = true; host.postDelayed(this, 33);
            }
        }

        /**
         * Checks visibility again at fire time, so a frame queued just before the card scrolled
         * away does not keep the loop alive.
         */
        @Override public void run() { queued = false; if (host.isAttachedToWindow()
                && host.getWindowVisibility() == View.VISIBLE
                && host.getGlobalVisibleRect(visible)) host.invalidate(); }
        /**
         * Invalidating on attach restarts the frame loop after the card returns to a window.
         */
        @Override public void onViewAttachedToWindow(View v) { host.invalidate(); }
        /**
         * Removing the pending frame and clearing `queued` allows the loop to start again after a
         * later attach.
         */
        @Override public void onViewDetachedFromWindow(View v) {
            host.removeCallbacks(this); queued = false;
        }
        @Override public int getOpacity() { return android.graphics.PixelFormat.TRANSLUCENT; }
        @Override public void setAlpha(int alpha) { }
        @Override public void setColorFilter(ColorFilter filter) { }
    }

    /** 价格与按钮一行放不下时改为上下排列。 */
    final class BillingRow extends LinearLayout { BillingRow() { super(MembershipActivity.this); }
        /**
         * Measures each child at its natural width and adds a 10 dp gap. If that is wider than the
         * row, it switches to a vertical stack. For example, with 300 px available, 180 + 140 + 30
         * = 350 goes vertical.
         */
        @Override protected void onMeasure(int widthSpec, int heightSpec) {
            int width = MeasureSpec.getSize(widthSpec), need = dp(10);
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                child.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                        MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
                need += child.getMeasuredWidth();
            }
            boolean vertical = need > width; setOrientation(vertical ? VERTICAL : HORIZONTAL);
            for (int i = 0; i < getChildCount(); i++) {
                LinearLayout.LayoutParams lp = (LayoutParams) getChildAt(i).getLayoutParams();
                // Layout params are rewritten before `super.onMeasure`. Vertical gives full-width
                // children with 6 dp between them; horizontal gives the price column weight 1 and
                // lets the button wrap.
                lp.width = vertical ? -1 : (i == 0 ? 0 : -2);
                lp.weight = !vertical && i == 0 ? 1 : 0;
                lp.topMargin = vertical && i > 0 ? dp(6) : 0;
            }
            super.onMeasure(widthSpec, heightSpec);
        }
    }
}
