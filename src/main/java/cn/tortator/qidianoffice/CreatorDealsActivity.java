/*
 * Shows a list of brand deals for creators, lets the user filter it by platform or by video work,
 * expand each card for its terms, and apply with a chosen schedule. load() fetches deals and the
 * creator profile on one background thread, then on the UI thread it fills items and the per-deal
 * status maps and rebuilds the chips and the list. Each card reads its apply status from those
 * maps. Applying goes openApply → (optional openSchedulePicker) → submitApply, which posts the
 * request and marks the deal pending locally. Every map and set keyed by deal id is read and
 * written on the UI thread; only the loading flag is touched from the worker as well.
 */
package cn.tortator.qidianoffice;

import android.app.Dialog;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.TextUtils;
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
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

public class CreatorDealsActivity extends NativeActivity {
  private static final int BG = 0xfff5f6fa, INK = 0xff12141a, INK2 = 0xff5a6072, INK3 = 0xff8b90a3, LINE = 0xffe9ebf1, ACCENT = 0xff4650e6, ROSE = 0xffe11d48;
  /**
   * A single worker thread runs every network call in submission order, so a load, a profile
   * refresh and apply posts never overlap; onDestroy shuts it down.
   */
  private final ExecutorService io = Executors.newSingleThreadExecutor();
  /**
   * Deal ids whose apply request is in flight. submitApply uses add() returning false to drop a
   * second tap on the same deal, and card() shows the button as 提交中… and disabled while the id is
   * here.
   */
  private final Set<String> applying = new HashSet<>();
  /**
   * Set with compareAndSet when a fetch starts and cleared on the UI thread when it ends, so
   * overlapping load() calls collapse into one.
   */
  private final AtomicBoolean loading = new AtomicBoolean(false);
  /**
   * profile stays null when the profile fetch fails, and openApply treats null as incomplete.
   * items is replaced wholesale on each successful load.
   */
  private NativeApi api; private LinearLayout host; private JSONObject profile; private JSONArray items = new JSONArray();
  /**
   * applied maps a deal id to its server status string (pending, approved, rejected); a missing
   * key means the user never applied. reasons holds the review note shown for rejected deals.
   */
  private ChipFlow chips; private final Map<String, String> applied = new HashMap<>(); private final Map<String, String> reasons = new HashMap<>();
  /**
   * reapply holds the epoch-millisecond time after which a rejected deal may be applied for again.
   * expanded lists ids of open cards, and filter is "all", "video" or a platform key, none of
   * which is reset on reload.
   */
  private final Map<String, Long> reapply = new HashMap<>(); private final Set<String> expanded = new HashSet<>(); private String filter = "all";
  /**
   * Set just before opening the profile editor so the next onResume fetches the profile once.
   */
  private boolean needProfileRefresh = false;

  private int dp(float value) { return NativeDesign.dp(this, value); }
  private TextView text(String value, int size, int color, boolean strong) { TextView view = new TextView(this); view.setText(value); NativeDesign.type(view, size, color, strong); return view; }
  private LinearLayout column() { LinearLayout line = new LinearLayout(this); line.setOrientation(LinearLayout.VERTICAL); return line; }
  /**
   * The corner radius is capped at 16 before conversion, so a request of 18 draws a 16dp corner. A
   * stroke of 0 means no border.
   */
  private GradientDrawable surface(int fill, int radius, int stroke) { GradientDrawable shape = new GradientDrawable(); shape.setColor(fill); shape.setCornerRadius(dp(Math.min(radius, 16))); if (stroke != 0) shape.setStroke(dp(1), stroke); return shape; }

  @Override public void onCreate(Bundle state) {
    // The light flags ask for dark status and navigation icons so they stay visible on the pale
    // background.
    super.onCreate(state); getWindow().setStatusBarColor(BG); getWindow().setNavigationBarColor(BG); getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
    api = new NativeApi(this); LinearLayout root = column(); root.setBackgroundColor(BG);
    LinearLayout topBar = new LinearLayout(this); topBar.setGravity(Gravity.CENTER_VERTICAL); topBar.setPadding(dp(16), dp(10), dp(16), dp(6));
    // The chevron icon is turned 180 degrees to point back.
    FrameLayout back = new FrameLayout(this); back.setBackground(surface(BG, 20, 0)); View arrow = new NativeIcon(this, "chevron", INK); arrow.setRotation(180); back.addView(arrow, new FrameLayout.LayoutParams(dp(18), dp(18), Gravity.CENTER)); back.setOnClickListener(view -> finish()); back.setContentDescription("返回"); NativeMotion.bind(back); topBar.addView(back, new LinearLayout.LayoutParams(dp(44), dp(44)));
    TextView title = text("视频变现", 18, INK, true); LinearLayout.LayoutParams titleLayout = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1); titleLayout.leftMargin = dp(10); topBar.addView(title, titleLayout); root.addView(topBar);
    LinearLayout intro = column(); intro.setPadding(dp(18), dp(2), dp(18), dp(10)); intro.addView(text("平台商单与视频承接", 22, INK, true)); TextView note = text("抖音、快手、小红书等平台任务，以及视频承接单，按需报名", 11, INK3, false); note.setPadding(0, dp(7), 0, 0); note.setLineSpacing(dp(4), 1.0f); intro.addView(note); root.addView(intro);
    chips = new ChipFlow(this); chips.setPadding(dp(16), 0, dp(16), dp(8)); chips.setGap(dp(8), dp(8)); root.addView(chips);
    // The scroll view gets zero height with weight 1, so it takes whatever space is left under the
    // header and chips. load() runs last because it writes into host.
    ScrollView scroll = new ScrollView(this); scroll.setFillViewport(true); host = column(); host.setPadding(dp(16), dp(4), dp(16), dp(28)); scroll.addView(host, new ViewGroup.LayoutParams(-1, -2)); root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1)); setContentView(root); load();
  }

  private void load() {
    // Returns at once if a fetch is already running.
    if (!loading.compareAndSet(false, true)) return;
    // A spinner placeholder fills the list until the worker posts back and clears host.
    host.removeAllViews(); LinearLayout waiting = column(); waiting.setGravity(Gravity.CENTER); waiting.setPadding(0, dp(40), 0, 0); ProgressBar progress = new ProgressBar(this); progress.setIndeterminateTintList(ColorStateList.valueOf(ACCENT)); waiting.addView(progress, new LinearLayout.LayoutParams(dp(28), dp(28))); TextView waitLabel = text("正在获取商单", 12, INK3, false); waitLabel.setPadding(0, dp(10), 0, 0); waiting.addView(waitLabel); host.addView(waiting);
    io.execute(() -> {
      JSONObject dealsResponse = null, profileResponse = null; String errorText = null; boolean loginNeeded = false;
      // The profile is fetched only after deals succeed, and its failure is swallowed so deals
      // still render. LoginRequired from the deals call is kept apart from other errors so the
      // empty state can point the user to sign in.
      try { dealsResponse = api.get("creator-deals"); try { profileResponse = api.get("creator-profile"); } catch (Exception ignored) {} } catch (NativeApi.LoginRequired required) { loginNeeded = true; } catch (Exception error) { errorText = error.getMessage(); }
      JSONObject finalDeals = dealsResponse, finalProfile = profileResponse; String finalError = errorText; boolean finalLoginNeeded = loginNeeded;
      runOnUiThread(() -> {
        // The flag is cleared before rendering so a later load() is not blocked.
        loading.set(false); host.removeAllViews();
        // Without deals, only an empty state is shown and profile, items and the maps keep their
        // previous values.
        if (finalDeals == null) { if (finalLoginNeeded) renderEmpty("登录后可查看平台商单，返回首页完成登录"); else renderEmpty(finalError == null ? "暂时无法获取商单" : finalError); return; }
        // All per-deal state is cleared before being refilled, so statuses from an earlier load
        // cannot survive. A response without items becomes an empty list.
        profile = finalProfile == null ? null : finalProfile.optJSONObject("profile"); items = finalDeals.optJSONArray("items"); if (items == null) items = new JSONArray(); expanded.clear(); applied.clear(); reasons.clear(); reapply.clear(); JSONArray mine = finalDeals.optJSONArray("mine");
        // Each mine entry may be an object or a bare id string. For an object, status defaults to
        // pending, a non-empty reviewNote goes to reasons and a positive reapplyAt goes to
        // reapply. For example {dealId d1, status rejected, reapplyAt T} yields applied
        // d1=rejected and reapply d1=T. A bare string id is recorded as pending.
        if (mine != null) for (int index = 0; index < mine.length(); index++) { JSONObject record = mine.optJSONObject(index); if (record != null) { applied.put(record.optString("dealId"), record.optString("status", "pending")); String reason = record.optString("reviewNote", ""); if (!reason.isEmpty()) reasons.put(record.optString("dealId"), reason); long nextTime = record.optLong("reapplyAt", 0); if (nextTime > 0) reapply.put(record.optString("dealId"), nextTime); } else { String oldId = mine.optString(index); if (oldId != null && !oldId.isEmpty()) applied.put(oldId, "pending"); } }
        // Chips are rebuilt first because the platforms they offer come from the new items.
        buildChips(); renderList();
      });
    });
  }

  /**
   * Builds [key, label] pairs starting with "all". Video items only set a flag, while each other
   * item adds its platform the first time it appears, labelled with that item's platformName. The
   * video pair is then inserted at index 1, so items of douyin, video and kuaishou give all,
   * video, douyin, kuaishou.
   */
  private String[][] filters(JSONArray source) {
    ArrayList<String[]> result = new ArrayList<>(); result.add(new String[]{"all", "全部"}); Set<String> platforms = new HashSet<>(); boolean hasVideo = false;
    for (int index = 0; index < source.length(); index++) { JSONObject item = source.optJSONObject(index); if (item == null) continue; if ("video".equals(item.optString("kind", "platform"))) { hasVideo = true; continue; } String platform = item.optString("platform"); if (platforms.add(platform)) result.add(new String[]{platform, item.optString("platformName", platform)}); }
    if (hasVideo) result.add(1, new String[]{"video", "视频承接"}); return result.toArray(new String[0][]);
  }

  private void buildChips() {
    chips.removeAllViews();
    // Every chip is recreated on each call. A click stores the key, rebuilds the chips so the
    // highlight moves, and re-renders the list.
    for (String[] item : filters(items)) { boolean selected = item[0].equals(filter); TextView chip = text(item[1], 11, selected ? 0xffffffff : INK2, selected); chip.setGravity(Gravity.CENTER); chip.setPadding(dp(12), dp(6), dp(12), dp(6)); chip.setBackground(surface(selected ? ACCENT : 0xffffffff, 11, selected ? ACCENT : LINE)); chip.setOnClickListener(view -> { filter = item[0]; buildChips(); renderList(); }); chips.addView(chip); }
  }

  /**
   * Appends without clearing, so callers empty host first.
   */
  private void renderEmpty(String message) { host.addView(CreativeUI.empty(this, "video", message, "可以稍后回来查看新的商单")); }
  private void renderList() {
    host.removeAllViews(); int rendered = 0;
    // Under the video filter only video items show, under "all" every item shows, and under a
    // platform key only non-video items with that platform show. Each card is followed by a
    // 10dp-tall spacer view.
    for (int index = 0; index < items.length(); index++) { JSONObject item = items.optJSONObject(index); if (item == null) continue; String kind = item.optString("kind", "platform"); boolean visible = "video".equals(filter) ? "video".equals(kind) : "all".equals(filter) || (!"video".equals(kind) && filter.equals(item.optString("platform"))); if (!visible) continue; host.addView(card(item)); View gap = new View(this); host.addView(gap, new LinearLayout.LayoutParams(1, dp(10))); rendered++; }
    // Any filter other than video gets the per-platform message, including "all" with no items.
    if (rendered == 0) renderEmpty("video".equals(filter) ? "暂时没有视频承接任务" : "这个平台暂时没有商单");
  }

  /**
   * Unknown platform keys fall back to grey. card() passes "video" for video items, whatever their
   * platform field holds.
   */
  private int platformColor(String platform) { switch (platform) { case "douyin": return 0xff161823; case "kuaishou": return 0xffff4906; case "xiaohongshu": return 0xffff2442; case "shipinhao": return 0xfffa9d3b; case "bilibili": return 0xff00a1d6; case "weibo": return 0xffe6162d; case "video": return 0xff7c3aed; default: return 0xff6b7280; } }
  private View card(JSONObject item) {
    // sent is true for any recorded status, including rejected, so the meta line reads 已报名 for
    // rejected deals too.
    String id = item.optString("id"); boolean open = expanded.contains(id); String status = applied.get(id); boolean sent = status != null; int slots = item.optInt("slots"), taken = item.optInt("taken"); String deadline = item.optString("deadline");
    LinearLayout panel = column(); panel.setPadding(dp(15), dp(14), dp(15), dp(14)); panel.setBackground(surface(0xffffffff, 14, LINE));
    LinearLayout head = new LinearLayout(this); head.setGravity(Gravity.CENTER_VERTICAL); String kind = item.optString("kind", "platform"); TextView platform = text(item.optString("platformName", "平台"), 10, 0xffffffff, true); platform.setGravity(Gravity.CENTER); platform.setPadding(dp(7), dp(3), dp(7), dp(3)); platform.setBackground(surface(platformColor("video".equals(kind) ? "video" : item.optString("platform")), 6, 0)); head.addView(platform);
    // Only cpm and cpe pricing get a prefix; fixed pricing shows the reward text as sent.
    String pricing = item.optString("pricing", "fixed"); String reward = item.optString("reward"); if ("cpm".equals(pricing)) reward = "CPM " + reward; else if ("cpe".equals(pricing)) reward = "CPE " + reward; TextView rewardView = text(reward, 15, ACCENT, true); rewardView.setGravity(Gravity.END); head.addView(rewardView, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1)); panel.addView(head);
    TextView title = text(item.optString("title"), 18, INK, true); title.setTypeface(NativeDesign.face(this, true)); title.setPadding(0, dp(10), 0, 0); title.setMaxLines(2); title.setEllipsize(TextUtils.TruncateAt.END); title.setLineSpacing(dp(2), 1.0f); panel.addView(title);
    // Parts are joined with " · " only between those present. A deadline of 3-20, 10 slots with 4
    // taken and an application give 截止 3-20 · 名额 4/10 · 已报名 in green. Zero slots hide the quota.
    StringBuilder meta = new StringBuilder(); if (deadline.length() > 0) meta.append("截止 ").append(deadline); if (slots > 0) meta.append(meta.length() > 0 ? " · " : "").append("名额 ").append(taken).append("/").append(slots); if (sent) meta.append(meta.length() > 0 ? " · " : "").append("已报名"); TextView metaView = text(meta.toString(), 12, sent ? 0xff0e9a6e : INK3, false); metaView.setPadding(0, dp(6), 0, 0); panel.addView(metaView);
    String settlement = item.optString("settlement", "offline"), calculationMode = item.optString("pricing", "fixed"), cap = item.optString("cap", "");
    // Names sent by the server win; otherwise they are derived from the codes, with any settlement
    // other than xingtu shown as offline and any pricing other than cpm or cpe as a fixed price.
    String settlementName = item.optString("settlementName", "xingtu".equals(settlement) ? "星图结算" : "线下结算"), pricingName = item.optString("pricingName", "cpm".equals(calculationMode) ? "按 CPM 结算" : "cpe".equals(calculationMode) ? "按 CPE 结算" : "一口价"), rewardText = item.optString("reward", "");
    boolean perView = "cpm".equals(calculationMode) || "cpe".equals(calculationMode); String rateLabel = "cpm".equals(calculationMode) ? "CPM " : "cpe".equals(calculationMode) ? "CPE " : ""; ChipFlow tags = new ChipFlow(this); tags.setPadding(0, dp(9), 0, 0);
    // The cap chip is added only for per-view pricing, and an empty cap reads 未设.
    String dealType = item.optString("dealType", "其他"); tags.addView(DealTone.chip(this, dealType, DealTone.dealType(dealType), 12)); tags.addView(DealTone.chip(this, settlementName, DealTone.settlement(settlement), 12)); tags.addView(DealTone.chip(this, pricingName, DealTone.pricing(calculationMode), 12)); if (perView) tags.addView(DealTone.chip(this, "封顶 " + (cap.isEmpty() ? "未设" : cap), DealTone.cap(), 12)); panel.addView(tags);
    // The reason box appears only when the status is rejected and a non-empty note was recorded.
    String rejection = reasons.get(id); if ("rejected".equals(status) && rejection != null && !rejection.isEmpty()) { LinearLayout reasonBox = column(); reasonBox.setPadding(dp(10), dp(8), dp(10), dp(8)); reasonBox.setBackground(surface(0xfffdeef1, 9, 0)); reasonBox.addView(text("未通过原因", 9, 0xffb3183c, true)); TextView reasonText = text(rejection, 11, 0xff8c1c34, false); reasonText.setLineSpacing(dp(2), 1.0f); reasonText.setPadding(0, dp(3), 0, 0); reasonBox.addView(reasonText); LinearLayout.LayoutParams boxLayout = new LinearLayout.LayoutParams(-1, -2); boxLayout.topMargin = dp(9); panel.addView(reasonBox, boxLayout); }
    String requirements = item.optString("requirements"), limits = item.optString("limits"), brief = item.optString("brief"), contact = item.optString("contact");
    // When open, the first section joins settlement and pricing, for example 按 CPM 结算（CPM 30，封顶
    // 5000）. Empty optional fields get no section. Button text follows the first true case in the
    // order submitting, approved, pending, cooling, rejected, then applyable. Cooling days round
    // up, so 36 hours left (129,600,000 ms) is 1.5 and shows 2 天. Only an enabled button gets a
    // click listener.
    if (open) { addSection(panel, "结算与计价", settlementName + " · " + (perView ? pricingName + "（" + rateLabel + rewardText + (cap.isEmpty() ? "" : "，封顶 " + cap) + "）" : pricingName + (rewardText.isEmpty() ? "" : "（" + rewardText + "）"))); String pricingNote = item.optString("pricingNote", ""); if (!pricingNote.isEmpty()) addSection(panel, "计费口径", pricingNote); if (!item.optString("settleCycle").isEmpty()) addSection(panel, "结算周期", item.optString("settleCycle")); if (!item.optString("category").isEmpty()) addSection(panel, "内容类型", item.optString("category")); if (requirements.length() > 0) addSection(panel, "参与要求", requirements); if (limits.length() > 0) addSection(panel, "限制条件", limits); if (brief.length() > 0) addSection(panel, "内容说明", brief); if (contact.length() > 0) addSection(panel, "联系方式", contact); boolean applyingNow = applying.contains(id); boolean approved = "approved".equals(status), pending = "pending".equals(status), rejected = "rejected".equals(status); Long retryTime = reapply.get(id); long remaining = retryTime == null ? 0 : retryTime - System.currentTimeMillis(); boolean cooling = rejected && remaining > 0; int remainingDays = cooling ? (int) Math.ceil(remaining / 86400000.0) : 0; boolean actionDisabled = applyingNow || approved || pending || cooling; TextView call = text(applyingNow ? "提交中…" : approved ? "已通过审核" : pending ? "待审核" : cooling ? ("未通过 · " + remainingDays + " 天后可重报") : rejected ? "未通过 · 重新报名" : "报名这个商单", 15, actionDisabled ? INK3 : 0xffffffff, true); call.setGravity(Gravity.CENTER); call.setMinHeight(dp(44)); call.setBackground(surface(approved ? 0xffe9f8f1 : actionDisabled ? 0xfff2f3f7 : ACCENT, 12, 0)); if (approved) call.setTextColor(0xff0e9a6e); LinearLayout.LayoutParams callLayout = new LinearLayout.LayoutParams(-1, dp(44)); callLayout.topMargin = dp(13); if (!actionDisabled) { String targetId = id; call.setOnClickListener(value -> openApply(targetId)); } panel.addView(call, callLayout);
    }
    // The text toggle and the whole panel both flip the id in expanded and re-render the full
    // list. Taps on the toggle or on an enabled button are taken by that view, while taps on a
    // button with no listener reach the panel and collapse the card.
    TextView toggle = text(open ? "收起要求" : "展开要求", 13, ACCENT, true); toggle.setPadding(0, dp(10), 0, 0); String targetId = id; toggle.setOnClickListener(view -> { if (expanded.contains(targetId)) expanded.remove(targetId); else expanded.add(targetId); renderList(); }); panel.addView(toggle); panel.setOnClickListener(view -> { if (expanded.contains(targetId)) expanded.remove(targetId); else expanded.add(targetId); renderList(); }); return panel;
  }

  private void addSection(LinearLayout panel, String label, String value) { TextView name = text(label, 13, INK3, true); name.setTypeface(NativeDesign.face(this, true)); name.setPadding(0, dp(14), 0, dp(5)); panel.addView(name); TextView content = text(value, 14, INK2, false); content.setLineSpacing(dp(5), 1.0f); panel.addView(content); }
  private EditText addField(LinearLayout host, String label, String hint, int inputType) { TextView name = text(label, 11, INK2, true); name.setPadding(0, dp(10), 0, dp(6)); host.addView(name); EditText value = new EditText(this); value.setHint(hint); value.setTextSize(13); value.setTextColor(INK); value.setHintTextColor(0xffb6bac8); value.setBackground(surface(0xfff7f8fc, 10, LINE)); value.setPadding(dp(12), dp(9), dp(12), dp(9)); value.setSingleLine(true); if (inputType != 0) value.setInputType(inputType); host.addView(value, new LinearLayout.LayoutParams(-1, -2)); return value; }

  private void openApply(String dealId) {
    // Applying requires a loaded profile with homepage, phone and wechat all non-empty; otherwise
    // the user is sent to fill the profile. Account name and follower count are not checked and
    // fall back to defaults below.
    if (profile == null || profile.optString("homepage", "").isEmpty() || profile.optString("phone", "").isEmpty() || profile.optString("wechat", "").isEmpty()) { promptProfile(); return; }
    LinearLayout sheet = column(); sheet.setPadding(dp(20), dp(18), dp(20), dp(8)); sheet.setBackground(surface(0xffffffff, 18, 0)); sheet.addView(text("报名账号", 17, INK, true)); TextView rule = text("用下面这个账号报名，品牌方会按资料联系你", 11, INK3, false); rule.setPadding(0, dp(6), 0, dp(12)); sheet.addView(rule);
    LinearLayout selected = new LinearLayout(this); selected.setGravity(Gravity.CENTER_VERTICAL); selected.setPadding(dp(13), dp(12), dp(13), dp(12)); selected.setBackground(surface(0xfff5f7ff, 13, ACCENT)); TextView mark = text("抖音", 10, 0xffffffff, true); mark.setGravity(Gravity.CENTER); mark.setBackground(surface(0xff161823, 10, 0)); selected.addView(mark, new LinearLayout.LayoutParams(dp(38), dp(38))); LinearLayout nameBlock = column(); LinearLayout.LayoutParams nameLayout = new LinearLayout.LayoutParams(0, -2, 1); nameLayout.leftMargin = dp(11); nameBlock.addView(text(profile.optString("douyinName", "抖音账号"), 14, INK, true)); TextView followers = text(profile.optString("followers", "") + " 粉丝", 10, INK3, false); followers.setPadding(0, dp(4), 0, 0); nameBlock.addView(followers); selected.addView(nameBlock, nameLayout); selected.addView(text("已选", 10, ACCENT, true)); sheet.addView(selected);
    // The middle ellipsis keeps both the start and the end of a long homepage link visible.
    TextView link = text(profile.optString("homepage", ""), 10, 0xff7d8597, false); link.setPadding(dp(3), dp(9), dp(3), 0); link.setSingleLine(true); link.setEllipsize(TextUtils.TruncateAt.MIDDLE); sheet.addView(link);
    TextView contact = text("手机号 " + profile.optString("phone", "") + "　微信号 " + profile.optString("wechat", ""), 10, 0xff7d8597, false); contact.setPadding(dp(3), dp(5), dp(3), 0); sheet.addView(contact);

    // 档期：默认随时；自定义档期从今天起的 15 天里挑一天。
    TextView scheduleTitle = text("档期", 12, INK, true); scheduleTitle.setPadding(0, dp(14), 0, dp(8)); sheet.addView(scheduleTitle);
    LinearLayout scheduleRow = new LinearLayout(this); scheduleRow.setGravity(Gravity.CENTER_VERTICAL);
    // One-element arrays let the chip listeners and the picker dialog change the choice that the
    // 报名 button later reads. The choice starts as anytime with no date.
    final String[] scheduleType = {"anytime"}; final String[] scheduleDate = {""};
    TextView anytime = text("随时", 12, 0xffffffff, true); anytime.setGravity(Gravity.CENTER); anytime.setPadding(dp(15), 0, dp(15), 0); styleScheduleChip(anytime, true);
    TextView custom = text("自定义档期", 12, INK2, true); custom.setGravity(Gravity.CENTER); custom.setPadding(dp(15), 0, dp(15), 0); styleScheduleChip(custom, false);
    scheduleRow.addView(anytime, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dp(34)));
    LinearLayout.LayoutParams customLayout = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dp(34)); customLayout.leftMargin = dp(8); scheduleRow.addView(custom, customLayout); sheet.addView(scheduleRow);
    TextView scheduleHint = text("选「自定义档期」可从今天起 15 天内挑一天", 10, 0xff9aa1b4, false); scheduleHint.setPadding(0, dp(6), 0, 0); sheet.addView(scheduleHint);
    // The picker gets both arrays and both chips so its confirm button can write the date back and
    // restyle this sheet.
    Runnable openCalendar = () -> openSchedulePicker(scheduleType, scheduleDate, anytime, custom);
    // Choosing anytime clears any picked date and restores the custom chip's original label.
    anytime.setOnClickListener(value -> { scheduleType[0] = "anytime"; scheduleDate[0] = ""; custom.setText("自定义档期"); styleScheduleChip(anytime, true); styleScheduleChip(custom, false); });
    custom.setOnClickListener(value -> openCalendar.run());

    // 报名 dismisses the sheet and submits the schedule chosen at that moment. The window is sized
    // after show() to 86% of the screen width, so 1080px gives (int) 928.8 = 928px.
    Dialog dialog = new Dialog(this); dialog.requestWindowFeature(Window.FEATURE_NO_TITLE); dialog.setContentView(sheet); LinearLayout buttons = new LinearLayout(this); buttons.setGravity(Gravity.CENTER_VERTICAL); buttons.setPadding(0, dp(16), 0, dp(14)); TextView cancel = text("取消", 13, INK2, false); cancel.setGravity(Gravity.CENTER); cancel.setMinHeight(dp(44)); cancel.setBackground(surface(0xfff2f3f7, 12, 0)); cancel.setOnClickListener(value -> dialog.dismiss()); TextView ok = text("报名", 13, 0xffffffff, true); ok.setGravity(Gravity.CENTER); ok.setMinHeight(dp(44)); ok.setBackground(surface(ACCENT, 12, 0)); ok.setOnClickListener(value -> { dialog.dismiss(); submitApply(dealId, scheduleType[0], scheduleDate[0]); }); buttons.addView(cancel, new LinearLayout.LayoutParams(0, dp(44), 1)); LinearLayout.LayoutParams submitLayout = new LinearLayout.LayoutParams(0, dp(44), 1); submitLayout.leftMargin = dp(10); buttons.addView(ok, submitLayout); sheet.addView(buttons); dialog.show(); Window window = dialog.getWindow(); if (window != null) { window.setBackgroundDrawable(surface(0xffffffff, 18, 0)); window.setLayout((int) (getResources().getDisplayMetrics().widthPixels * 0.86f), ViewGroup.LayoutParams.WRAP_CONTENT); }
  }

  private void promptProfile() {
    LinearLayout sheet = column(); sheet.setPadding(dp(20), dp(18), dp(20), dp(8)); sheet.setBackground(surface(0xffffffff, 18, 0)); sheet.addView(text("先填创作者资料", 17, INK, true)); TextView rule = text("报名要带抖音账号名、粉丝量、主页链接、手机号和微信号。填一次存下来，以后报名点一下就行。", 11, INK3, false); rule.setPadding(0, dp(7), 0, dp(2)); rule.setLineSpacing(dp(3), 1.0f); sheet.addView(rule);
    // The flag is set before the profile editor starts, so returning here triggers the refetch in
    // onResume.
    Dialog dialog = new Dialog(this); dialog.requestWindowFeature(Window.FEATURE_NO_TITLE); dialog.setContentView(sheet); LinearLayout buttons = new LinearLayout(this); buttons.setGravity(Gravity.CENTER_VERTICAL); buttons.setPadding(0, dp(16), 0, dp(14)); TextView later = text("稍后", 13, INK2, false); later.setGravity(Gravity.CENTER); later.setMinHeight(dp(44)); later.setBackground(surface(0xfff2f3f7, 12, 0)); later.setOnClickListener(value -> dialog.dismiss()); TextView go = text("去填写", 13, 0xffffffff, true); go.setGravity(Gravity.CENTER); go.setMinHeight(dp(44)); go.setBackground(surface(ACCENT, 12, 0)); go.setOnClickListener(value -> { dialog.dismiss(); needProfileRefresh = true; startActivity(new Intent(this, CreatorProfileActivity.class)); }); buttons.addView(later, new LinearLayout.LayoutParams(0, dp(44), 1)); LinearLayout.LayoutParams goLayout = new LinearLayout.LayoutParams(0, dp(44), 1); goLayout.leftMargin = dp(10); buttons.addView(go, goLayout); sheet.addView(buttons); dialog.show(); Window window = dialog.getWindow(); if (window != null) { window.setBackgroundDrawable(surface(0xffffffff, 18, 0)); window.setLayout((int) (getResources().getDisplayMetrics().widthPixels * 0.86f), ViewGroup.LayoutParams.WRAP_CONTENT); }
  }

  /**
   * Runs only after a trip to the profile editor, and clears the flag first so it fires once. A
   * failed fetch keeps the old profile. The update lands asynchronously, so an apply tap right
   * after returning may still check the previous profile.
   */
  @Override protected void onResume() { super.onResume(); if (!needProfileRefresh) return; needProfileRefresh = false; io.execute(() -> { JSONObject response = null; try { response = api.get("creator-profile"); } catch (Exception ignored) {} JSONObject loaded = response; runOnUiThread(() -> { if (loaded != null) profile = loaded.optJSONObject("profile"); }); }); }

  /** 档期日历：从今天起 15 天里挑一天。 */
  private void openSchedulePicker(String[] scheduleType, String[] scheduleDate, TextView anytime, TextView custom) {
    // Ordered so that Calendar.DAY_OF_WEEK minus 1 indexes it, Sunday being 1.
    String[] weekNames = {"周日", "周一", "周二", "周三", "周四", "周五", "周六"};
    Calendar calendar = Calendar.getInstance();
    // yyyy-MM-dd strings are both the stored value and the key that styleDayCells compares.
    SimpleDateFormat isoFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
    String[] dateIso = new String[15]; String[] dayNumber = new String[15]; String[] dayName = new String[15];
    for (int offset = 0; offset < 15; offset++) {
      // Each day is cloned from today so the base never moves, and add() rolls over months, so ten
      // days after the 25th of a 31-day month shows day number 4.
      Calendar day = (Calendar) calendar.clone(); day.add(Calendar.DAY_OF_MONTH, offset);
      dateIso[offset] = isoFormat.format(day.getTime());
      dayNumber[offset] = String.valueOf(day.get(Calendar.DAY_OF_MONTH));
      // The first two cells read 今天 and 明天 instead of a weekday.
      dayName[offset] = offset == 0 ? "今天" : offset == 1 ? "明天" : weekNames[day.get(Calendar.DAY_OF_WEEK) - 1];
    }
    // Reopening the picker preselects the date confirmed earlier; otherwise today is preselected.
    final String[] picked = {scheduleDate[0] != null && !scheduleDate[0].isEmpty() ? scheduleDate[0] : dateIso[0]};

    LinearLayout sheet = column(); sheet.setPadding(dp(20), dp(18), dp(20), dp(10)); sheet.setBackground(surface(0xffffffff, 18, 0));
    sheet.addView(text("选择档期", 17, INK, true));
    TextView hint = text("只能选今天起 15 天内的一天", 11, INK3, false); hint.setPadding(0, dp(6), 0, dp(13)); sheet.addView(hint);

    TextView[] numberViews = new TextView[15]; TextView[] nameViews = new TextView[15];
    LinearLayout grid = column();
    // Five rows of three cells cover the 15 days in order; index row*3+col puts row 2, column 1 at
    // day offset 7.
    for (int row = 0; row < 5; row++) {
      LinearLayout line = new LinearLayout(this); line.setGravity(Gravity.CENTER_VERTICAL);
      for (int col = 0; col < 3; col++) {
        final int index = row * 3 + col;
        LinearLayout cell = column(); cell.setGravity(Gravity.CENTER); cell.setPadding(0, dp(7), 0, dp(7));
        TextView number = text(dayNumber[index], 17, INK, true); number.setGravity(Gravity.CENTER);
        TextView name = text(dayName[index], 10, INK3, false); name.setGravity(Gravity.CENTER); name.setPadding(0, dp(2), 0, 0);
        cell.addView(number); cell.addView(name);
        numberViews[index] = number; nameViews[index] = name;
        // A tap only moves the local selection and restyles; nothing reaches the apply sheet until
        // 确定.
        cell.setOnClickListener(value -> { picked[0] = dateIso[index]; styleDayCells(numberViews, nameViews, dateIso, picked[0]); });
        LinearLayout.LayoutParams cellLayout = new LinearLayout.LayoutParams(0, dp(58), 1);
        // The margin goes before every cell but the first in a row, keeping the three columns of
        // equal width.
        if (col > 0) cellLayout.leftMargin = dp(8);
        line.addView(cell, cellLayout);
      }
      grid.addView(line, new LinearLayout.LayoutParams(-1, -2));
      // Spacers go between rows only, four for five rows.
      if (row < 4) grid.addView(new View(this), new LinearLayout.LayoutParams(1, dp(8)));
    }
    sheet.addView(grid);
    // The cells are created without backgrounds, so this first pass is what draws them and
    // highlights the preselected day.
    styleDayCells(numberViews, nameViews, dateIso, picked[0]);

    Dialog dialog = new Dialog(this); dialog.requestWindowFeature(Window.FEATURE_NO_TITLE); dialog.setContentView(sheet);
    LinearLayout buttons = new LinearLayout(this); buttons.setGravity(Gravity.CENTER_VERTICAL); buttons.setPadding(0, dp(16), 0, dp(14));
    TextView cancel = text("取消", 13, INK2, false); cancel.setGravity(Gravity.CENTER); cancel.setMinHeight(dp(44)); cancel.setBackground(surface(0xfff2f3f7, 12, 0)); cancel.setOnClickListener(value -> dialog.dismiss());
    TextView ok = text("确定", 13, 0xffffffff, true); ok.setGravity(Gravity.CENTER); ok.setMinHeight(dp(44)); ok.setBackground(surface(ACCENT, 12, 0));
    // Confirming switches to custom and stores the ISO date. The chip label is built with
    // parseInt, which drops leading zeros, so parts 03 and 05 become 3月5日. Cancel leaves the
    // previous choice untouched.
    ok.setOnClickListener(value -> { scheduleType[0] = "custom"; scheduleDate[0] = picked[0]; String[] parts = picked[0].split("-"); custom.setText(Integer.parseInt(parts[1]) + "月" + Integer.parseInt(parts[2]) + "日"); styleScheduleChip(anytime, false); styleScheduleChip(custom, true); dialog.dismiss(); });
    buttons.addView(cancel, new LinearLayout.LayoutParams(0, dp(44), 1)); LinearLayout.LayoutParams okLayout = new LinearLayout.LayoutParams(0, dp(44), 1); okLayout.leftMargin = dp(10); buttons.addView(ok, okLayout);
    sheet.addView(buttons);
    dialog.show(); Window window = dialog.getWindow(); if (window != null) { window.setBackgroundDrawable(surface(0xffffffff, 18, 0)); window.setLayout((int) (getResources().getDisplayMetrics().widthPixels * 0.86f), ViewGroup.LayoutParams.WRAP_CONTENT); }
  }

  /** 天格选中态：选中实底主色，未选浅灰底加描边。 */
  private void styleDayCells(TextView[] numberViews, TextView[] nameViews, String[] dateIso, String picked) {
    for (int index = 0; index < numberViews.length; index++) {
      // Compares by ISO string, so exactly the cell whose date equals picked is highlighted.
      boolean selected = dateIso[index].equals(picked);
      numberViews[index].setTextColor(selected ? 0xffffffff : INK);
      nameViews[index].setTextColor(selected ? 0xffd7daff : INK3);
      // Relies on each number view being a direct child of its cell column, which
      // openSchedulePicker guarantees.
      View cell = (View) numberViews[index].getParent();
      cell.setBackground(surface(selected ? ACCENT : 0xfff6f7fc, 11, selected ? ACCENT : LINE));
    }
  }

  /** 随时 / 自定义档期两枚选项的边框态。 */
  private void styleScheduleChip(TextView chip, boolean selected) {
    // Selected uses white text on accent; unselected uses grey text on pale fill with a border.
    chip.setTextColor(selected ? 0xffffffff : INK2);
    chip.setBackground(surface(selected ? ACCENT : 0xfff4f5f9, 10, selected ? ACCENT : LINE));
  }

  /** 提交报名：档期随时直接传，自定义带上选好的日期。 */
  private void submitApply(String dealId, String scheduleType, String scheduleDate) {
    // Re-rendering at once shows 提交中… on the card while the post is pending.
    if (!applying.add(dealId)) return; renderList();
    // custom survives only with a non-empty date; anything else is sent as anytime.
    final String finalType = "custom".equals(scheduleType) && scheduleDate != null && !scheduleDate.isEmpty() ? "custom" : "anytime";
    final String finalDate = "custom".equals(finalType) ? scheduleDate : "";
    // Posts dealId with a schedule object whose date key appears only for custom. Login failures
    // get a sign-in hint, and other errors use their message or a generic fallback. Back on the UI
    // thread the id leaves applying whether or not the post succeeded.
    io.execute(() -> { String error = null; try { JSONObject schedule = new JSONObject().put("type", finalType); if ("custom".equals(finalType)) schedule.put("date", finalDate); api.post("creator-deals/apply", new JSONObject().put("dealId", dealId).put("schedule", schedule)); } catch (NativeApi.LoginRequired required) { error = "登录后可报名，请先返回首页登录"; } catch (Exception exception) { error = exception.getMessage() == null ? "报名失败，请稍后再试" : exception.getMessage(); } String failureMessage = error; runOnUiThread(() -> { applying.remove(dealId); if (failureMessage != null) NativeDesign.notice(this, failureMessage); else {
      // The deal is marked pending locally, without a reload, so the re-render shows 待审核 and
      // disables the button.
      applied.put(dealId, "pending");
      // substring(5) drops the year and its dash before the remaining dash becomes 月, so 03-05
      // turns into 03月05日 with zeros kept, unlike the chip label.
      String scheduleLabel = "custom".equals(finalType) ? "，档期 " + finalDate.substring(5).replace("-", "月") + "日" : "，档期随时";
      NativeDesign.notice(this, "已提交" + scheduleLabel + "，等待品牌方审核");
    } renderList(); }); });
  }
  /**
   * shutdownNow interrupts the running call and drops any queued one.
   */
  @Override protected void onDestroy() { io.shutdownNow(); super.onDestroy(); }
}
