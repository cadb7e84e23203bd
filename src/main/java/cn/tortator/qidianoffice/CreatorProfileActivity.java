/*
 * Builds an editing form entirely in code for a creator's Douyin account name, follower count,
 * homepage link, phone and WeChat, then fills it from the stored profile. onCreate assigns every
 * view before calling load, because load's callback writes into those fields. A single background
 * thread runs both the fetch and the save request, and results come back through runOnUiThread.
 * save checks the fields in a fixed order and posts them. The reply either shows a pending-review
 * tip and keeps the screen open, or writes the server's values back and closes the screen.
 */
package cn.tortator.qidianoffice;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class CreatorProfileActivity extends NativeActivity {
    private static final int BG = -657670, INK = -15592422, INK2 = -10854286, INK3 = -7630685,
            LINE = -1446927, ACCENT = -12168986;

    private NativeApi api;
    private EditText nameField, fansField, homeField, phoneField, wechatField;
    private TextView saveButton, hint, pendingTip;
    /**
     * A single worker runs load and save requests one at a time, in the order they were submitted.
     * A save tapped while the initial fetch is still in flight therefore runs after it.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    /**
     * Set in save before the request is queued and cleared in the reply callback, both on the UI
     * thread. A second tap during a request is ignored.
     */
    private boolean busy = false;

    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved);
        getWindow().setStatusBarColor(BG);
        getWindow().setNavigationBarColor(BG);
        // 状态栏与导航栏都用浅色背景配深色图标
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
        // Must exist before load runs at the end of onCreate.
        api = new NativeApi(this);

        LinearLayout root = vertical();
        root.setBackgroundColor(BG);

        LinearLayout header = new LinearLayout(this);
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.setPadding(dp(16), dp(10), dp(16), dp(6));
        FrameLayout back = new FrameLayout(this);
        back.setBackground(surface(BG, 20, 0));
        NativeIcon backIcon = new NativeIcon(this, "chevron", INK);
        backIcon.setRotation(180);
        back.addView(backIcon, new FrameLayout.LayoutParams(dp(18), dp(18), Gravity.CENTER));
        back.setOnClickListener(v -> finish());
        back.setContentDescription("返回");
        NativeMotion.bind(back);
        header.addView(back, new LinearLayout.LayoutParams(dp(44), dp(44)));
        TextView title = text("创作者资料", 18, INK, true);
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        titleParams.leftMargin = dp(10);
        header.addView(title, titleParams);
        root.addView(header);

        LinearLayout intro = vertical();
        intro.setPadding(dp(18), dp(2), dp(18), dp(12));
        intro.addView(text("完善你的创作者资料", 22, INK, true));
        TextView desc = text("用于商单报名与品牌方联系", 11, INK3, false);
        desc.setPadding(0, dp(6), 0, 0);
        desc.setLineSpacing(dp(4), 1.0f);
        intro.addView(desc);
        root.addView(intro);

        // Stays hidden until renderPending finds a pending object in a profile.
        pendingTip = text("", 10, -5998544, false);
        pendingTip.setPadding(dp(18), dp(6), dp(18), dp(10));
        pendingTip.setLineSpacing(dp(2), 1.0f);
        pendingTip.setVisibility(View.GONE);
        root.addView(pendingTip);

        ScrollView scroller = new ScrollView(this);
        scroller.setFillViewport(true);
        LinearLayout form = vertical();
        form.setPadding(dp(18), 0, dp(18), dp(28));

        LinearLayout card = vertical();
        card.setPadding(dp(16), dp(4), dp(16), dp(16));
        card.setBackground(surface(Color.WHITE, 16, LINE));
        nameField = field(card, "抖音账号名", "例如：小林的日常", InputType.TYPE_CLASS_TEXT);
        fansField = field(card, "粉丝量", "例如：12000 或 1.2万", InputType.TYPE_CLASS_TEXT);
        homeField = field(card, "抖音主页链接", "https://www.douyin.com/user/...", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        phoneField = field(card, "手机号", "11 位手机号，品牌方对接用", InputType.TYPE_CLASS_PHONE);
        wechatField = field(card, "微信号", "微信号或微信绑定的手机号", InputType.TYPE_CLASS_TEXT);
        form.addView(card);

        TextView hintA = text("主页链接：抖音「我 → 分享 → 复制链接」，整段文案直接粘进来就行，保存时会自动去掉中文只留链接。", 10, INK3, false);
        hintA.setPadding(dp(4), dp(10), dp(4), dp(0));
        hintA.setLineSpacing(dp(3), 1.0f);
        form.addView(hintA);
        TextView hintB = text("手机号和微信号缺一不可：审核通过后品牌方按这两项联系你。", 10, INK3, false);
        hintB.setPadding(dp(4), dp(6), dp(4), dp(0));
        hintB.setLineSpacing(dp(3), 1.0f);
        form.addView(hintB);
        TextView hintC = text("账号名和主页链接绑定后不能直接改，提交后会进入审核；手机号和微信号即时生效。", 10, INK3, false);
        hintC.setPadding(dp(4), dp(4), dp(4), dp(0));
        hintC.setLineSpacing(dp(3), 1.0f);
        form.addView(hintC);

        hint = text("", 11, -5040068, false);
        hint.setPadding(dp(4), dp(12), dp(4), dp(0));
        hint.setVisibility(View.GONE);
        form.addView(hint);

        saveButton = text("保存资料", 15, Color.WHITE, true);
        saveButton.setGravity(Gravity.CENTER);
        saveButton.setMinHeight(dp(48));
        saveButton.setBackground(surface(ACCENT, 14, 0));
        saveButton.setOnClickListener(v -> save());
        TextView note = text("资料只用于商单报名，品牌方审核通过后才会看到。", 10, INK3, false);
        note.setGravity(Gravity.CENTER);
        note.setPadding(0, dp(10), 0, 0);

        scroller.addView(form, new ViewGroup.LayoutParams(-1, -2));
        // A zero height with weight 1 makes the scroller take whatever space the header, intro and
        // bottom bar leave, so the save button stays pinned below it.
        root.addView(scroller, new LinearLayout.LayoutParams(-1, 0, 1));
        LinearLayout bottomBar = vertical();
        bottomBar.setPadding(dp(18), dp(10), dp(18), dp(12));
        bottomBar.setBackgroundColor(BG);
        bottomBar.addView(saveButton, new LinearLayout.LayoutParams(-1, dp(48)));
        bottomBar.addView(note);
        root.addView(bottomBar);
        NativeMotion.bind(root);
        setContentView(root);
        // Called last because its callback writes into fields that are only assigned above.
        load();
    }

    @Override public void onDestroy() {
        // Stops the worker from taking new tasks; a request already queued still runs.
        io.shutdown();
        super.onDestroy();
    }

    private int dp(float value) { return NativeDesign.dp(this, value); }
    private TextView text(String value, int sp, int color, boolean bold) {
        TextView view = new TextView(this);
        view.setText(value);
        NativeDesign.type(view, sp, color, bold);
        return view;
    }
    private LinearLayout vertical() {
        LinearLayout v = new LinearLayout(this);
        v.setOrientation(LinearLayout.VERTICAL);
        return v;
    }
    private GradientDrawable surface(int color, int radius, int stroke) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        // The corner radius is capped at 16 dp, so the back button's requested 20 becomes 16. A
        // stroke of 0 means no border.
        drawable.setCornerRadius(dp(Math.min(radius, 16)));
        if (stroke != 0) drawable.setStroke(dp(1), stroke);
        return drawable;
    }

    private EditText field(LinearLayout parent, String label, String hint, int inputType) {
        TextView labelView = text(label, 13, INK2, true);
        labelView.setPadding(0, dp(12), 0, dp(6));
        parent.addView(labelView);
        EditText edit = new EditText(this);
        edit.setHint(hint);
        NativeDesign.input(edit);
        edit.setTextSize(15);
        edit.setMinHeight(dp(52));
        edit.setTextColor(INK);
        edit.setHintTextColor(-7498330);
        edit.setBackground(surface(-526084, 10, LINE));
        edit.setPadding(dp(12), dp(10), dp(12), dp(10));
        edit.setSingleLine(true);
        // An input type of 0 leaves the EditText's default input type in place.
        if (inputType != 0) edit.setInputType(inputType);
        parent.addView(edit, new LinearLayout.LayoutParams(-1, -2));
        return edit;
    }

    private void showHint(String message) {
        // An empty or null message hides the hint instead of showing a blank line.
        if (hint == null) return;
        if (message == null || message.isEmpty()) hint.setVisibility(View.GONE);
        else { hint.setText(message); hint.setVisibility(View.VISIBLE); }
    }

    private void load() {
        io.execute(() -> {
            // Any failure is swallowed and leaves data null. The callback then returns early, so
            // the form stays empty and the button keeps its first label.
            JSONObject result = null; try { result = api.get("creator-profile"); } catch (Exception ignored) {}
            final JSONObject data = result;
            runOnUiThread(() -> {
                JSONObject profile = data == null ? null : data.optJSONObject("profile");
                if (profile == null) return;
                nameField.setText(profile.optString("douyinName", ""));
                fansField.setText(profile.optString("followers", ""));
                homeField.setText(profile.optString("homepage", ""));
                phoneField.setText(profile.optString("phone", ""));
                wechatField.setText(profile.optString("wechat", ""));
                // The label changes only when a stored profile came back, marking this as an edit
                // rather than a first save.
                if (saveButton != null) saveButton.setText("保存修改");
                renderPending(profile);
            });
        });
    }

    private void save() {
        // Validation stops at the first failing check: it shows that check's hint, focuses the
        // field and returns without a request.
        if (busy) return;
        String rawHomepage = homeField.getText().toString().trim();
        String homepage = cleanLink(rawHomepage);
        String rawDouyinName = nameField.getText().toString().trim();
        // An empty name field falls back to the name found in the pasted share text, e.g. raw
        // "【小林的日常的作品】 …" gives "小林的日常".
        String douyinName = rawDouyinName.isEmpty() ? nameFromShare(rawHomepage) : rawDouyinName;
        String followers = fansField.getText().toString().trim();
        // Cleaned values are written back into the fields before validation, so the user sees what
        // will be sent even when a later check fails.
        if (!homepage.isEmpty() && !homepage.equals(rawHomepage)) homeField.setText(homepage);
        if (!douyinName.isEmpty() && nameField.getText().toString().trim().isEmpty()) nameField.setText(douyinName);
        if (douyinName.isEmpty()) { showHint("请填写抖音账号名"); nameField.requestFocus(); return; }
        if (followers.isEmpty()) { showHint("请填写粉丝量"); fansField.requestFocus(); return; }
        // Only one digit is required, so "1.2万" passes and "一万" fails. The text is sent as typed,
        // not parsed.
        if (!followers.matches(".*\\d.*")) { showHint("粉丝量请填数字，例如 12000 或 1.2万"); fansField.requestFocus(); return; }
        if (homepage.isEmpty()) { showHint("没找到链接，请把抖音「分享 → 复制链接」的整段文字粘进来"); homeField.requestFocus(); return; }
        // The scheme is checked on the extracted link, not on the pasted text.
        if (!homepage.startsWith("http://") && !homepage.startsWith("https://")) { showHint("主页链接要以 http:// 或 https:// 开头"); homeField.requestFocus(); return; }
        // Spaces and hyphens are removed first, e.g. "138-0000-1111" becomes "13800001111". That
        // passes the pattern: a leading 1, a second digit from 3 to 9, then nine more digits,
        // eleven in all.
        String phone = phoneField.getText().toString().trim().replace(" ", "").replace("-", "");
        if (phone.isEmpty()) { showHint("请填写手机号"); phoneField.requestFocus(); return; }
        if (!phone.matches("1[3-9]\\d{9}")) { showHint("手机号请填 11 位大陆手机号，例如 13800001111"); phoneField.requestFocus(); return; }
        String wechat = wechatField.getText().toString().trim();
        if (wechat.isEmpty()) { showHint("请填写微信号"); wechatField.requestFocus(); return; }
        // The value is trimmed first, so only interior whitespace can reach this check.
        if (wechat.matches(".*\\s.*")) { showHint("微信号不能带空格"); wechatField.requestFocus(); return; }
        showHint("");
        // busy and the disabled button are both restored in the callback on every path, including
        // errors.
        busy = true;
        saveButton.setEnabled(false);
        saveButton.setText("保存中…");
        io.execute(() -> {
            JSONObject result = null;
            String error = null;
            try {
                JSONObject body = new JSONObject()
                        .put("douyinName", douyinName).put("followers", followers).put("homepage", homepage)
                        .put("phone", phone).put("wechat", wechat);
                // A LoginRequired failure gets its own message. Any other exception shows its own
                // message, or a generic one when it has none.
                result = api.post("creator-profile", body);
            } catch (NativeApi.LoginRequired e) { error = "登录已失效，请重新登录"; }
            catch (Exception e) { error = e.getMessage() == null ? "保存失败，请稍后再试" : e.getMessage(); }
            final JSONObject data = result; final String message = error;
            runOnUiThread(() -> {
                busy = false;
                saveButton.setEnabled(true);
                saveButton.setText("保存修改");
                if (message != null) { showHint(message); return; }
                JSONObject profile = data == null ? null : data.optJSONObject("profile");
                // A true pending flag means the name and link changes await review. The screen
                // stays open with the tip, and the fields keep what the user typed.
                if (data != null && data.optBoolean("pending")) {
                    renderPending(profile);
                    NativeDesign.notice(this, "修改已提交审核，通过后生效");
                    return;
                }
                // Otherwise the server's stored name and link replace the fields, falling back to
                // the values that were sent.
                if (profile != null) {
                    homeField.setText(profile.optString("homepage", homepage));
                    nameField.setText(profile.optString("douyinName", douyinName));
                }
                // With no pending object in the reply, this hides any tip shown earlier.
                renderPending(profile);
                NativeDesign.notice(this, "已保存，报名时可直接使用");
                finish();
            });
        });
    }

    /**
     * Builds a three-line tip of old → new name and link. Old values come from baseName and
     * baseHomepage, falling back to the profile's current values, e.g. baseName "A" with pending
     * douyinName "B" gives "A → B".
     */
    private void renderPending(JSONObject profile) {
        if (pendingTip == null) return;
        JSONObject pending = profile == null ? null : profile.optJSONObject("pending");
        if (pending == null) { pendingTip.setVisibility(View.GONE); return; }
        String tip = "修改待审核："
                + pending.optString("baseName", profile.optString("douyinName")) + " → " + pending.optString("douyinName") + "\n"
                + "链接 " + pending.optString("baseHomepage", profile.optString("homepage")) + " → " + pending.optString("homepage") + "\n"
                + "审核通过后自动生效，期间仍按原资料报名。";
        pendingTip.setText(tip);
        pendingTip.setVisibility(View.VISIBLE);
    }

    // 抖音分享文案里夹着中文，只留主页链接（见 LinkText）
    private String cleanLink(String input) { return LinkText.extract(input); }
    private boolean isAsciiLetter(char ch) {
        return (ch >= 'a' && ch <= 'z') || (ch >= 'A' && ch <= 'Z');
    }
    // 截到第一个空白、汉字或中文标点之前
    private String cutAtStop(String s) {
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c <= 32 || (c >= 19968 && c <= 40959)
                    || "\uff0c\u3002\uff01\uff1f\uff1b\uff1a\u3001\u201c\u201d\u2018\u2019\uff08\uff09\u3010\u3011\u300a\u300b\u2026\u2014".indexOf(c) >= 0) return s.substring(0, i);
        }
        return s;
    }
    private String trimTail(String s) {
        int end = s.length();
        while (end > 0 && ".,;:!?'\")]】》".indexOf(s.charAt(end - 1)) >= 0) end--;
        return s.substring(0, end);
    }

    // 从抖音分享文案的【】里取账号名，取不到返回空
    private String nameFromShare(String raw) {
        // Takes the text between the first 【 and the next 】 after it.
        if (raw == null) return "";
        int from = raw.indexOf('\u3010');
        int to = from < 0 ? -1 : raw.indexOf('\u3011', from + 1);
        // This covers a missing 【 (both indexes are -1), a missing 】, and empty brackets "【】" (to
        // equals from + 1); all of them give "".
        if (to <= from + 1) return "";
        String name = raw.substring(from + 1, to).trim();
        String[] tails = {"的作品", "的图文", "的视频", "的直播", "的主页"};
        // Each suffix is checked once, in array order, so "X的视频的作品" loses "的作品" first and then
        // "的视频", giving "X".
        for (String tail : tails) if (name.endsWith(tail)) name = name.substring(0, name.length() - tail.length()).trim();
        return name;
    }
}
