/*
 * Builds a four-tab content distribution screen entirely in code, first fetching a saved draft and
 * then an overview JSON from a DistributionClient, and rendering it into one scrolling body. Every
 * network call goes through request or pollRequest, which run the work on the io executor and hand
 * the result back on the main thread unless the activity is already destroyed. Fields such as
 * data, page, the draft strings, selected account ids, scheduledAt and the upload progress values
 * outlive each render, because render rebuilds every view from scratch. Linking an account starts
 * a QR login task that is polled while its sheet stays open. Uploads report progress through
 * drawUpload, and onDestroy sets destroyed before cancelling work so that late callbacks do
 * nothing.
 */
package cn.tortator.qidianoffice;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.BitmapFactory;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public class DistributionActivity extends NativeActivity {
    /**
     * Colour constants are packed ARGB ints passed directly to the text and gradient helpers.
     */
    private static final int BLUE = -11972641;
    private static final int INK = -15131617;
    private static final int MUTED = -11511197;
    /**
     * A single-thread executor runs requests, polls, dismiss cleanups and the upload one at a time
     * in submission order, so a long upload delays any request queued behind it.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    /**
     * Main-thread handler that holds delayed poll retries; onDestroy clears all of its callbacks.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private DistributionClient client;
    private LinearLayout body;
    private TextView state;
    private NativeSheet sheet;
    /**
     * Set first in onDestroy; every UI callback checks it before touching views.
     */
    private boolean destroyed;
    /**
     * Starts as an empty object, so array() yields empty arrays and all counts show 0 until the
     * first overview arrives.
     */
    private JSONObject data = new JSONObject();
    /**
     * Tab index: 0 overview, 1 composer, 2 accounts; render sends any other value to records.
     */
    private int page = 0;

    private boolean uploading;
    private long uploadSent;
    /**
     * Holds -1 while preparing, which drawUpload turns into 0 percent because it only divides when
     * the total is positive.
     */
    private long uploadTotal;
    private String uploadStage = "";
    private String uploadError = "";
    private ProgressBar uploadBar;
    private TextView uploadText;
    private TextView uploadButton;
    /**
     * PNG bytes of the QR code currently shown, or null when the latest poll carried no image;
     * onActivityResult writes these bytes when saving.
     */
    private byte[] activeQr;

    /**
     * Filled from the draft endpoint in onCreate and then kept current by the composer's text
     * watcher and asset picker, so edits survive tab switches.
     */
    private String assetId = "", draftTitle = "", draftDescription = "", draftTags = "";
    /**
     * Ids of the checked accounts; it persists across renders so the checkboxes are restored, and
     * removing an account also drops its id here.
     */
    private final Set<String> selected = new HashSet<>();
    private long scheduledAt = 0;

    /**
     * Work runs on the io thread; Done receives its result on the main thread.
     */
    private interface Work { JSONObject run() throws Exception; }
    private interface Done { void run(JSONObject result) throws Exception; }

    /**
     * Shows a loading ticket, runs work off the main thread and posts done to the UI. A failure
     * inside done shows a generic retry message. A failure of the work itself updates the state
     * line and shows the exception message or a fallback. The ticket closes in finally on the io
     * thread right after the post, which can be before done has run.
     */
    private void request(Work work, Done done) {
        NativeLoading.Ticket ticket = NativeLoading.begin(this, "正在加载…");
        io.execute(() -> {
            try {
                JSONObject result = work.run();
                runOnUiThread(() -> {
                    if (destroyed) return;
                    try { done.run(result); } catch (Exception error) {
                        message("请刷新后重试");
                    }
                });
            } catch (Exception error) {
                runOnUiThread(() -> {
                    if (destroyed) return;
                    state.setText("暂时未能同步，可点击刷新重试");
                    message(error.getMessage() == null ? "操作未完成，请重试" : error.getMessage());
                });
            } finally {
                if (ticket != null) ticket.close();
            }
        });
    }

    /**
     * Polling variant with no loading ticket. Errors from done or from the call schedule retry
     * after 3000 ms through the handler, so onDestroy can cancel them. The one exception is a
     * server message containing the task-missing text: it ends polling for good with a prompt to
     * generate a new code.
     */
    private void pollRequest(Work work, Done done, Runnable retry) {
        io.execute(() -> {
            try {
                JSONObject result = work.run();
                runOnUiThread(() -> {
                    if (destroyed) return;
                    try { done.run(result); } catch (Exception error) {
                        handler.postDelayed(retry, 3000);
                    }
                });
            } catch (Exception error) {
                runOnUiThread(() -> {
                    if (destroyed) return;
                    if (error.getMessage() != null && error.getMessage().contains("登录任务不存在")) {
                        state.setText("扫码任务已结束，请重新生成二维码");
                        message("扫码任务已结束，请关闭后重新生成二维码");
                        return;
                    }
                    state.setText("连接暂时中断，正在重新获取扫码状态…");
                    handler.postDelayed(retry, 3000);
                });
            }
        });
    }

    /**
     * Builds an object from alternating key/value arguments, e.g. obj("a", 1, "b", 2) gives
     * {"a":1,"b":2}; an odd count stops at the unpaired key because the exception is swallowed and
     * the partial object is returned.
     */
    private JSONObject obj(Object... values) {
        JSONObject result = new JSONObject();
        try { for (int i = 0; i < values.length; i += 2) result.put((String) values[i], values[i + 1]); }
        catch (Exception ignored) {}
        return result;
    }

    /**
     * Never returns null, so callers can loop over missing keys safely as zero-length arrays.
     */
    private JSONArray array(JSONObject source, String key) {
        JSONArray result = source.optJSONArray(key);
        return result == null ? new JSONArray() : result;
    }

    /**
     * Converts dp to pixels and rounds, e.g. 16 dp at density 2.75 gives 44 px.
     */
    private int dp(float value) { return Math.round(value * getResources().getDisplayMetrics().density); }

    private TextView text(String value, int size, int color, boolean bold) {
        TextView tv = new TextView(this); tv.setText(value); NativeDesign.type(tv, size, color, bold); tv.setLineSpacing(dp(3), 1); return tv;
    }

    private LinearLayout col() { LinearLayout l = new LinearLayout(this); l.setOrientation(LinearLayout.VERTICAL); return l; }

    /**
     * Adds a 1-px-wide spacer whose height in dp forms the vertical gap.
     */
    private void gap(LinearLayout parent, int heightDp) { parent.addView(new View(this), new LinearLayout.LayoutParams(1, dp(heightDp))); }

    /**
     * Diagonal two-colour gradient with 16 dp corners and a 1 dp white border, used for the hero
     * card and stat cells.
     */
    private GradientDrawable shape(int start, int end) { GradientDrawable d = new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[]{start, end}); d.setCornerRadius(dp(16)); d.setStroke(dp(1), 0xFFFFFFFF); return d; }

    /**
     * Appends a padded card to the parent at full width and wrapped height, with 12 dp below it,
     * and returns the card for its content.
     */
    private LinearLayout card(LinearLayout parent) {
        LinearLayout c = col(); c.setPadding(dp(18), dp(18), dp(18), dp(18)); NativeDesign.card(c);
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(-1, -2); p.bottomMargin = dp(12); parent.addView(c, p); return c;
    }

    // Confirm, QR generation and "add/select" actions are rendered as primary buttons.
    private TextView button(String ink, Runnable action) { return NativeDesign.button(this, ink, ink.startsWith("确认") || ink.startsWith("生成登录") || ink.startsWith("＋ 添加") || ink.startsWith("＋ 选择"), action); }

    /**
     * A long-text field is multi-line, at least three lines tall and top-aligned; otherwise it is
     * single-line.
     */
    private EditText input(String hint, String value, boolean longText) {
        EditText e = new EditText(this); e.setText(value); e.setHint(hint); e.setSingleLine(!longText); if (longText) { e.setMinLines(3); e.setGravity(Gravity.TOP); } NativeDesign.input(e); return e;
    }

    private void message(String value) { NativeDesign.alert(this, "多平台分发", value, "知道了", null, null); }

    /**
     * Closes any previous sheet before showing the new one, so the sheet field always points at
     * the latest one; qr captures it immediately after calling this.
     */
    private void open(String title, LinearLayout content) { if (sheet != null) sheet.closeNow(); sheet = new NativeSheet(this, title, content); sheet.show(); }

    /**
     * Scans the overview's platform list for a display name and falls back to the raw id when none
     * matches.
     */
    private String platform(String id) {
        JSONArray items = array(data, "platforms");
        for (int i = 0; i < items.length(); i++) { JSONObject p = items.optJSONObject(i); if (p != null && p.optString("id").equals(id)) return p.optString("name"); }
        return id;
    }

    /**
     * Any unknown or empty status falls through to the generic pending label.
     */
    private String label(String status) {
        switch (status) {
            case "scheduled": return "待定时发布";
            case "running": return "正在发布";
            case "queued": return "排队中";
            case "submitted": return "已提交平台审核";
            case "done": return "处理完成";
            case "failed": return "发布失败";
            case "cancelled": return "已取消";
            case "connected": return "已连接";
            default: return "待处理";
        }
    }

    @Override public void onCreate(Bundle saved) {
        // The starting tab comes from the distributionPage extra and defaults to the overview.
        super.onCreate(saved); page = getIntent().getIntExtra("distributionPage", 0); client = new DistributionClient(this);
        getWindow().setStatusBarColor(-723205); getWindow().setNavigationBarColor(0xFFFFFFFF); getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
        LinearLayout root = col(); root.setBackground(new NativeBackdrop());
        LinearLayout head = new LinearLayout(this); head.setGravity(Gravity.CENTER_VERTICAL); head.setPadding(dp(16), dp(10), dp(16), dp(10)); head.addView(NativeDesign.back(this, this::finish));
        head.addView(text("分发中心", 22, INK, true), new LinearLayout.LayoutParams(0, -2, 1)); head.addView(button("刷新", this::load)); root.addView(head);
        state = text("正在同步…", 12, MUTED, false); state.setPadding(dp(22), dp(4), dp(22), dp(12)); root.addView(state);
        ScrollView scrollView = new ScrollView(this); body = col(); body.setPadding(dp(18), dp(4), dp(18), dp(30)); scrollView.addView(body); root.addView(scrollView, new LinearLayout.LayoutParams(-1, 0, 1)); setContentView(root);
        // The overview loads only inside the draft callback, so if the draft fetch fails the
        // screen stays empty until the user taps refresh.
        request(() -> client.call("draft", "GET", null), draft -> { assetId = draft.optString("asset_id"); draftTitle = draft.optString("title"); draftDescription = draft.optString("description"); draftTags = draft.optString("tags"); load(); });
    }

    /**
     * Replaces data wholesale and re-renders whichever tab is current; publish, account removal,
     * upload and connection all call this to refresh.
     */
    private void load() { request(() -> client.call("overview", "GET", null), overview -> { data = overview; state.setText("CONTENT OPERATIONS · 账号、素材与发布计划"); render(); }); }

    /**
     * Clears the body and rebuilds the tab strip plus the current page. Tapping the active tab
     * does nothing; other tabs switch through a loading transition.
     */
    private void render() {
        body.removeAllViews();
        LinearLayout tabs = new LinearLayout(this); tabs.setPadding(dp(4), dp(4), dp(4), dp(4)); tabs.setBackground(NativeDesign.surface(this, -1118218, -1118218, 14, 0)); String[] names = {"用户中心", "发布视频", "平台账号", "发布记录"};
        for (int i = 0; i < names.length; i++) { final int index = i; TextView t = NativeDesign.chip(this, names[i], page == i, () -> { if (page != index) NativeLoading.transition(this, () -> { page = index; render(); }); }); t.setTextSize(12); t.setPadding(dp(4), dp(12), dp(4), dp(12)); t.setMinHeight(dp(44)); LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(0, -2, 1); p.setMargins(dp(2), 0, dp(2), 0); tabs.addView(t, p); }
        body.addView(tabs); gap(body, 16); if (page == 0) overview(); else if (page == 1) composer(); else if (page == 2) accounts(); else records(); NativeMotion.bind(body);
    }

    private LinearLayout platformRow(String id, String value) { LinearLayout row = new LinearLayout(this); row.setGravity(Gravity.CENTER_VERTICAL); PlatformIcon icon = new PlatformIcon(this, id); icon.setContentDescription(platform(id)); row.addView(icon, new LinearLayout.LayoutParams(dp(30), dp(30))); TextView t = text(value, 15, INK, true); LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(0, -2, 1); p.leftMargin = dp(10); row.addView(t, p); return row; }

    /**
     * Below 1 MiB the size is whole kilobytes, otherwise megabytes to one decimal, e.g. 524288
     * gives "512 KB" and 5242880 gives "5.0 MB".
     */
    private String bytes(long value) { return value < 1048576 ? String.format(Locale.CHINA, "%.0f KB", value / 1024.0) : String.format(Locale.CHINA, "%.1f MB", value / 1048576.0); }

    private void drawUpload() {
        // Upload views exist only after composer has built them, so progress arriving on another
        // tab only updates the fields.
        if (uploadBar == null || uploadText == null) return;
        // Stays visible after finishing or failing because the stage stays non-empty until the
        // next upload.
        boolean visible = uploading || !uploadStage.isEmpty();
        uploadBar.setVisibility(visible ? View.VISIBLE : View.GONE);
        uploadText.setVisibility(visible ? View.VISIBLE : View.GONE);
        // Indeterminate only while preparing, when no total is known yet.
        uploadBar.setIndeterminate(uploadStage.equals("prepare"));
        // Capped at 100 and computed in long arithmetic, e.g. 3,000,000 of 12,000,000 bytes gives
        // 25.
        int percent = uploadTotal > 0 ? (int) Math.min(100, uploadSent * 100 / uploadTotal) : 0;
        uploadBar.setProgress(percent);
        // The error text wins over every stage; an unrecognised stage shows byte progress.
        uploadText.setText(!uploadError.isEmpty() ? uploadError
                : uploadStage.equals("prepare") ? "正在读取视频…"
                : uploadStage.equals("processing") ? "视频已传输，正在保存…"
                : uploadStage.equals("done") ? "上传完成 100%"
                : "正在上传 " + percent + "% · " + bytes(uploadSent) + " / " + bytes(Math.max(0, uploadTotal)));
        // Disabled for the whole upload so a second pick cannot start.
        if (uploadButton != null) uploadButton.setEnabled(!uploading);
    }

    private void overview() {
        // The hero button jumps straight to the composer tab without a transition.
        LinearLayout hero = card(body); hero.setBackground(shape(BLUE, -12959548)); hero.addView(text("跨平台内容发布", 10, -1120001, true)); gap(hero, 8); hero.addView(text("你好，创作者。", 27, 0xFFFFFFFF, true)); gap(hero, 8); hero.addView(text("你的素材、平台账号和发布计划都在这里。", 14, -1119745, false)); gap(hero, 16); hero.addView(button("创建发布任务", () -> { page = 1; render(); }));
        String[] keys = {"accounts", "assets", "jobs", "deliveries"}; String[] labels = {"已连接账号", "素材库视频", "投递任务", "分发记录"};
        // Lays out the four counters as two rows of two; the cell index chooses alternating
        // backgrounds, and only the second cell in a row gets a left margin.
        for (int group = 0; group < 4; group += 2) { LinearLayout row = new LinearLayout(this); for (int i = group; i < group + 2; i++) { LinearLayout cell = col(); cell.setPadding(dp(17), dp(18), dp(17), dp(18)); cell.setBackground(shape(i % 2 == 0 ? -1120260 : -2034196, 0xFFFFFFFF)); cell.addView(text(labels[i], 12, MUTED, false)); gap(cell, 8); cell.addView(text(String.valueOf(array(data, keys[i]).length()), 28, BLUE, true)); LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(0, -2, 1); if (i > group) p.leftMargin = dp(10); row.addView(cell, p); } body.addView(row); gap(body, 10); }
        // Each platform row opens the accounts tab; the metrics card is appended last and fetches
        // its own data on every overview render.
        gap(body, 10); LinearLayout plan = card(body); plan.addView(text("五个平台，一个发布中心", 20, INK, true)); gap(plan, 8); JSONArray platformsArray = array(data, "platforms"); for (int i = 0; i < platformsArray.length(); i++) { JSONObject p = platformsArray.optJSONObject(i); LinearLayout row = platformRow(p.optString("id"), p.optString("name") + " · 连接平台账号"); row.setPadding(dp(4), dp(12), dp(4), dp(12)); row.setOnClickListener(v -> { page = 2; render(); }); plan.addView(row); gap(plan, 8); } metrics();
    }

    private void composer() {
        LinearLayout upload = card(body); upload.addView(text("让好内容，被更多人看见", 23, INK, true)); gap(upload, 6); upload.addView(text("上传成片，选择账号，即可立即或定时分发。", 13, MUTED, false)); gap(upload, 16);
        // Reassigned on every composer render, together with the bar and text below, so drawUpload
        // always targets the views currently on screen.
        uploadButton = NativeDesign.button(this, "选择视频上传", true, () -> { if (uploading) return; Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT); i.setType("video/*"); i.addCategory(Intent.CATEGORY_OPENABLE); startActivityForResult(i, 71); }); upload.addView(uploadButton);
        gap(upload, 12); uploadBar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal); uploadBar.setMax(100); uploadBar.setProgressTintList(ColorStateList.valueOf(BLUE)); uploadBar.setProgressBackgroundTintList(ColorStateList.valueOf(-924434));
        upload.addView(uploadBar, new LinearLayout.LayoutParams(-1, dp(6))); uploadText = text("", 12, MUTED, false); gap(upload, 7); upload.addView(uploadText); drawUpload();
        // Index 0 is a placeholder with an empty id, so choosing it clears assetId; assetIndex
        // preselects the entry whose id matches the current assetId.
        JSONArray assetsArray = array(data, "assets"); ArrayList<String> assets = new ArrayList<>(); ArrayList<String> assetIDs = new ArrayList<>(); assets.add("选择已上传的视频"); assetIDs.add(""); int assetIndex = 0; for (int i = 0; i < assetsArray.length(); i++) { JSONObject a = assetsArray.optJSONObject(i); if (a == null) continue; assetIDs.add(a.optString("id")); assets.add(a.optString("filename")); if (a.optString("id").equals(assetId)) assetIndex = assetIDs.size() - 1; }
        Spinner assetPicker = NativeDesign.spinner(this, assets, assetIndex); gap(upload, 12); upload.addView(assetPicker); assetPicker.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() { public void onItemSelected(AdapterView<?> p, View v, int pos, long id) { assetId = assetIDs.get(pos); } public void onNothingSelected(AdapterView<?> p) {} });

        // Length limits: title 120, description 2000, tags 500 characters.
        LinearLayout draft = card(body); EditText titleInput = input("视频标题（最多120字）", draftTitle, false); EditText descriptionInput = input("视频简介", draftDescription, true); EditText tagsInput = input("话题，使用空格分隔", draftTags, false); draft.addView(titleInput); gap(draft, 10); draft.addView(descriptionInput); gap(draft, 10); draft.addView(tagsInput); titleInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(120)}); descriptionInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(2000)}); tagsInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(500)});
        // One shared watcher copies all three fields on any change, so the draft strings always
        // match the visible text.
        TextWatcher watcher = new TextWatcher() { public void beforeTextChanged(CharSequence s, int a, int c, int d) {} public void onTextChanged(CharSequence s, int a, int c, int d) { draftTitle = titleInput.getText().toString(); draftDescription = descriptionInput.getText().toString(); draftTags = tagsInput.getText().toString(); } public void afterTextChanged(Editable e) {} }; titleInput.addTextChangedListener(watcher); descriptionInput.addTextChangedListener(watcher); tagsInput.addTextChangedListener(watcher);

        // Groups accounts under their platform, listing only those whose status is connected;
        // count is per platform and connected is the overall total, which decides the prompt
        // below.
        gap(draft, 18); draft.addView(text("选择发布账号", 16, INK, true)); JSONArray accounts = array(data, "accounts"); JSONArray platformsArray = array(data, "platforms"); int connected = 0; for (int i = 0; i < platformsArray.length(); i++) { JSONObject p = platformsArray.optJSONObject(i); if (p == null) continue; String platformID = p.optString("id"); gap(draft, 12); LinearLayout group = platformRow(platformID, p.optString("name")); draft.addView(group); int count = 0; for (int j = 0; j < accounts.length(); j++) { JSONObject a = accounts.optJSONObject(j); if (a == null || !a.optString("platform").equals(platformID) || !a.optString("status").equals("connected")) continue; connected++; count++; String accountID = a.optString("id"); CheckBox check = new NativeCheck(this); check.setText(a.optString("label")); check.setTextColor(INK); check.setChecked(selected.contains(accountID)); check.setOnCheckedChangeListener((b, value) -> { if (value) selected.add(accountID); else selected.remove(accountID); }); draft.addView(check); }
        // A platform with no connected account is marked as not connected beside its icon.
        if (count == 0) group.addView(text("未连接", 12, MUTED, false));
        }
        if (connected == 0) draft.addView(button("先连接平台账号", () -> { page = 2; render(); }));
        // scheduledAt is multiplied by 1000 because Date takes milliseconds.
        gap(draft, 14); draft.addView(button(scheduledAt == 0 ? "发布时间：立即发布" : "预约：" + new SimpleDateFormat("MM-dd HH:mm", Locale.CHINA).format(new Date(scheduledAt * 1000)), this::schedule));
        // Saves the draft as it stands with PUT, including an empty assetId or empty strings.
        gap(draft, 12); draft.addView(button("保存草稿", () -> request(() -> client.call("draft", "PUT", obj("asset_id", assetId, "title", draftTitle, "description", draftDescription, "tags", draftTags)), result -> message("草稿已保存"))));
        gap(draft, 10); draft.addView(button("确认并发布", this::publish)); gap(draft, 8); draft.addView(text("发布后会提交到所选平台审核，实际展示时间以平台为准。", 12, MUTED, false));
    }

    // scheduledAt is kept in epoch seconds; 0 means publish immediately.
    private void schedule() {
        // A date picker leads into a 24-hour time picker, both starting at now; seconds are zeroed
        // and the milliseconds divided by 1000. Choosing immediate publishing resets to 0 and
        // re-renders so the button label updates.
        new AlertDialog.Builder(this).setTitle("发布时间").setItems(new String[]{"立即发布", "选择预约时间"}, (d, which) -> { if (which == 0) { scheduledAt = 0; render(); return; } Calendar calendar = Calendar.getInstance(); new DatePickerDialog(this, (date, y, m, day) -> new TimePickerDialog(this, (time, h, min) -> { Calendar c = Calendar.getInstance(); c.set(y, m, day, h, min, 0); scheduledAt = c.getTimeInMillis() / 1000; render(); }, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), true).show(), calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show(); }).show();
    }

    private void publish() {
        // Blocked during an upload, since assetId only changes once the upload completes.
        if (uploading) { message("请等待视频上传完成"); return; }
        if (assetId.isEmpty() || draftTitle.trim().isEmpty() || selected.isEmpty()) { message("请选择视频、填写标题并勾选发布账号"); return; }
        // Tags are split on spaces, ASCII commas and full-width commas, with one leading #
        // removed, e.g. "#旅行, 美食 ，vlog" gives ["旅行","美食","vlog"]. The title is trimmed but the
        // description is not, and scheduled_at is sent only when a time is set. Success moves to
        // the records tab and reloads.
        new AlertDialog.Builder(this).setTitle(scheduledAt == 0 ? "确认发布视频？" : "确认预约发布？").setMessage("将向 " + selected.size() + " 个账号提交《" + draftTitle + "》。").setNegativeButton("再检查一下", null).setPositiveButton("确认提交", (d, w) -> { JSONArray tags = new JSONArray(); for (String t : draftTags.trim().split("[ ,，]+")) if (!t.isEmpty()) tags.put(t.replaceFirst("^#", "")); JSONObject request = obj("asset_id", assetId, "title", draftTitle.trim(), "description", draftDescription, "tags", tags, "account_ids", new JSONArray(selected)); if (scheduledAt > 0) { try { request.put("scheduled_at", scheduledAt); } catch (Exception ignored) {} } request(() -> client.call("publish", "POST", request), result -> { page = 3; load(); message("已创建分发任务，可在发布记录查看每个平台的结果。"); }); }).show();
    }

    /**
     * Each account card can remove the account after confirmation, which DELETEs it, drops it from
     * selected and reloads.
     */
    private void accounts() { LinearLayout top = card(body); top.addView(text("连接你的创作账号", 22, INK, true)); gap(top, 10); top.addView(button("＋ 添加平台账号", this::connect)); for (int i=0; i<array(data,"accounts").length(); i++) { JSONObject a=array(data,"accounts").optJSONObject(i); if(a==null) continue; LinearLayout c=card(body); c.addView(platformRow(a.optString("platform"), platform(a.optString("platform"))+" · "+a.optString("label"))); c.addView(text(a.optString("display_name")+" · "+label(a.optString("status")), 13, MUTED, false)); gap(c,8); c.addView(button("移除账号", () -> new AlertDialog.Builder(this).setTitle("移除账号？").setMessage("不再向该账号发布视频。").setNegativeButton("取消", null).setPositiveButton("移除", (d,w)->request(()->client.call("accounts/"+a.optString("id"),"DELETE",null), r->{ selected.remove(a.optString("id")); load(); })).show())); } }

    /**
     * Needs the platform list from the overview and a non-empty note. The connection POST returns
     * a task id that qr then polls; the platform id is looked up by the spinner position in the
     * parallel ids list.
     */
    private void connect() { LinearLayout form=col(); ArrayList<String> labels=new ArrayList<>(); ArrayList<String> ids=new ArrayList<>(); JSONArray p=array(data,"platforms"); for(int i=0;i<p.length();i++){JSONObject o=p.optJSONObject(i);labels.add(o.optString("name"));ids.add(o.optString("id"));} if(ids.isEmpty()){message("请先刷新平台列表");return;} Spinner platforms=NativeDesign.spinner(this,labels,0); form.addView(platforms); EditText label=input("账号备注","", false); gap(form,12); form.addView(label); gap(form,16); form.addView(button("生成登录二维码", () -> { if(label.getText().toString().trim().isEmpty()){label.setError("请填写账号备注");return;} request(()->client.call("connections","POST",obj("platform",ids.get(platforms.getSelectedItemPosition()),"label",label.getText().toString().trim())), r->qr(r.optString("id"))); })); open("添加账号", form); }

    /**
     * Clears activeQr so an old image cannot be saved. The verification field and button start
     * hidden until a poll reports that status. The sheet is captured as accountSheet because the
     * sheet field can change, and dismissing it sends a DELETE for the connection task on the io
     * thread unless the activity is gone.
     */
    private void qr(String id) { activeQr = null; LinearLayout wrap=col(); TextView qrText=text("正在获取二维码…",15,INK,true); wrap.addView(qrText); ImageView qrImage=new ImageView(this); qrImage.setAdjustViewBounds(true); qrImage.setPadding(dp(12),dp(12),dp(12),dp(12)); qrImage.setBackgroundColor(0xFFFFFFFF); wrap.addView(qrImage,new LinearLayout.LayoutParams(-1,dp(280))); EditText verifyCode=input("如提示短信验证，请填写验证码","",false); wrap.addView(verifyCode); verifyCode.setVisibility(View.GONE); gap(wrap,8); TextView verifyButton=button("提交验证码", () -> request(()->client.call("connections/"+id+"/verification","POST",obj("code",verifyCode.getText().toString())), r->qrText.setText("验证码已提交，请稍候"))); verifyButton.setVisibility(View.GONE); wrap.addView(verifyButton); gap(wrap,10); wrap.addView(button("保存二维码", () -> { if(activeQr == null){message("二维码尚未生成"); return;} Intent save = new Intent(Intent.ACTION_CREATE_DOCUMENT); save.setType("image/png"); save.addCategory(Intent.CATEGORY_OPENABLE); save.putExtra(Intent.EXTRA_TITLE, "平台登录二维码.png"); startActivityForResult(save, 72); })); TextView help=text("同一部手机操作时，可保存二维码，再在对应平台 App 中从相册扫码。",12,MUTED,false); wrap.addView(help); open("扫码连接平台", wrap); NativeSheet accountSheet = sheet; accountSheet.setOnDismissListener(d -> { if (!destroyed) { io.execute(() -> { try { client.call("connections/" + id, "DELETE", null); } catch (Exception ignored) {} }); } });
        // Polls the login task while the sheet is open until it connects, fails or expires.
        Runnable poll = new Runnable() { public void run() { if(destroyed||!accountSheet.isShowing()) return; pollRequest(()->client.call("connections/"+id,"GET",null), o->{ String status=o.optString("status"); verifyCode.setVisibility(status.equals("verification")?View.VISIBLE:View.GONE); verifyButton.setVisibility(status.equals("verification")?View.VISIBLE:View.GONE); qrText.setText(o.optString("message", status.equals("scan")?"请使用对应平台 App 扫码确认":"正在连接，请稍候")); String qr=o.optString("qr"); if(qr.startsWith("data:image/png;base64,")){byte[]b=Base64.decode(qr.substring(qr.indexOf(',')+1),0);activeQr=b;qrImage.setImageBitmap(BitmapFactory.decodeByteArray(b,0,b.length));}else{activeQr=null;qrImage.setImageDrawable(null);} if(status.equals("connected")){accountSheet.closeNow();page=2;load();message("账号已连接");} else if(status.equals("error")||status.equals("expired")){qrText.setText(o.optString("error","连接未完成，请重新添加"));} else handler.postDelayed(this,2500); }, this); } };
        // The first poll runs at once. Later ones follow 2500 ms after a normal update or 3000 ms
        // after an error, always as the same Runnable, so its check on the sheet stops the loop
        // once the sheet closes. A data URL is base64-decoded after its comma into both activeQr
        // and the image. Connected closes the sheet and reloads the accounts tab, while error or
        // expired just show the reason and stop.
        poll.run();
    }

    /**
     * Each job card lists only the deliveries whose job_id matches, cuts details longer than 200
     * characters with an ellipsis and offers cancellation only while the job is still scheduled.
     */
    private void records() { JSONArray jobs=array(data,"jobs"); if(jobs.length()==0){ card(body).addView(CreativeUI.empty(this,"share","还没有发布记录","完成发布后，可以查看各个平台的处理结果"));return;} for(int i=0;i<jobs.length();i++){ JSONObject j=jobs.optJSONObject(i); LinearLayout c=card(body); c.addView(text(j.optString("title"),18,INK,true)); c.addView(text(label(j.optString("dispatch_status")),13,BLUE,true)); JSONArray deliveries=array(data,"deliveries"); for(int d=0;d<deliveries.length();d++){ JSONObject x=deliveries.optJSONObject(d); if(!x.optString("job_id").equals(j.optString("id")))continue; gap(c,8); TextView t=text(platform(x.optString("platform"))+" · "+label(x.optString("status")),14,INK,false); c.addView(platformRow(x.optString("platform"), t.getText().toString())); String detail=x.optString("detail"); if(!detail.isEmpty()){ if(detail.length()>200) detail=detail.substring(0,200)+"…"; c.addView(text(detail,12,MUTED,false)); } } if(j.optString("dispatch_status").equals("scheduled")){gap(c,10);c.addView(button("取消预约",()->new AlertDialog.Builder(this).setTitle("取消此预约？").setNegativeButton("保留",null).setPositiveButton("取消预约",(d,w)->request(()->client.call("jobs/"+j.optString("id")+"/cancel","POST",null), r->load())).show()));} } }

    /**
     * Fetches metrics separately each time the card is built; a successful sync re-renders, which
     * starts a fresh fetch. A platform entry without a work object shows its note or a no-data
     * text instead of counts.
     */
    private void metrics() { LinearLayout c=card(body); c.addView(text("作品数据",22,INK,true)); gap(c,10); TextView status=text("正在读取…",14,MUTED,false); c.addView(status); gap(c,10); c.addView(button("同步最新数据", () -> request(() -> client.call("metrics/sync","POST",obj()), r -> { message("数据同步完成"); render(); }))); request(() -> client.call("metrics", "GET", null), result -> { JSONArray videos=array(result,"videos"); status.setText(videos.length()==0?"暂无作品数据，发布并同步后可查看。":"已收录 "+videos.length()+" 个作品"); for(int i=0;i<videos.length();i++){ JSONObject video=videos.optJSONObject(i); if(video==null) continue; gap(c,12); c.addView(text(video.optString("title"),16,INK,true)); JSONArray platforms=array(video,"platforms"); for(int p=0;p<platforms.length();p++){ JSONObject item=platforms.optJSONObject(p); JSONObject metrics=item.optJSONObject("work"); c.addView(text(item.optString("name")+" · "+item.optString("account"),13,INK,true)); c.addView(text(metrics==null?item.optString("note","暂无数据"):"播放 "+metrics.optString("views","暂无数据")+" · 点赞 "+metrics.optString("likes","暂无数据")+" · 评论 "+metrics.optString("comments","暂无数据"),12,MUTED,false)); } } }); }

    // Request code 72 saves the QR image, 71 uploads a picked video.
    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Writes the cached PNG to the document the user created; saving is skipped when the QR
        // was cleared meanwhile.
        if (requestCode==72 && resultCode==RESULT_OK && data != null && data.getData()!=null && activeQr != null) { try (OutputStream output=getContentResolver().openOutputStream(data.getData())) { output.write(activeQr); message("二维码已保存，可在对应平台 App 中从相册扫码。"); } catch (Exception error) { message("保存失败，请重试"); } return; }
        if (requestCode != 71 || resultCode != RESULT_OK || data == null || data.getData() == null) return;
        // Ignores a second result while uploading and resets the error, stage and counters before
        // the background upload begins.
        if (uploading) return; uploading = true; uploadError=""; uploadStage="prepare"; uploadSent=0; uploadTotal=-1; drawUpload();
        // Progress callbacks are posted to the main thread. On success the new asset becomes
        // assetId and a reload adds it to the picker. uploading is cleared before the destroyed
        // check so the flag never stays stuck.
        io.execute(() -> { try { JSONObject uploaded = client.upload(this, data.getData(), (sent, total, stage) -> runOnUiThread(() -> { if (destroyed) return; uploadSent=sent; uploadTotal=total; uploadStage=stage; drawUpload(); })); runOnUiThread(() -> { uploading=false; if(destroyed)return; assetId=uploaded.optString("id"); uploadStage="done"; drawUpload(); load(); }); } catch (Exception error){ runOnUiThread(() -> { uploading=false; if(destroyed)return; uploadError=error.getMessage()==null?"上传未完成，请重新选择视频重试":error.getMessage(); uploadStage="error"; drawUpload(); }); } });
    }

    /**
     * destroyed is set first so callbacks already posted bail out, then the upload, retries, sheet
     * and executor are stopped.
     */
    @Override protected void onDestroy() { destroyed = true; client.cancelUpload(); NativeLoading.clear(this); handler.removeCallbacksAndMessages(null); if (sheet != null) sheet.closeNow(); io.shutdownNow(); super.onDestroy(); }
}
