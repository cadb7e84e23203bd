/*
 * Runs a chat screen against a remote chat service, either as a general chat or, when the intent
 * sets storyboardMode, as a script-to-storyboard tool with a pinned skill and a total duration.
 * onCreate builds the views and then loads the chat index, account identity and points. loadChat
 * and poll fetch a chat on the io thread and pass it to renderChat, which diffs the messages into
 * MessageCell views keyed by message id. submit first renders the new message and a queued reply
 * locally, creates the chat if needed, posts the message and then polls every 550 ms while a reply
 * is active; cancel posts stop requests on its own executor. A generation counter, bumped whenever
 * the chat or session changes, lets late background results be dropped, and skill and duration
 * choices are stored in preferences per session-derived scope and per chat.
 */
package cn.tortator.qidianoffice;

import android.animation.ValueAnimator;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.text.TextUtils;
import android.text.util.Linkify;
import android.util.LruCache;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * All fields are read and written on the main thread, except stopRequested, which submit's
 * background task also reads. Network and file work runs on the io, mediaIo and cancelIo
 * executors, and each result is handed back through runOnUiThread.
 */
public final class LocalAIActivity extends NativeActivity {
    NativeApi api; ScrollView scroll; LinearLayout messages, pendingView; EditText input; TextView send, state; ActionToggle more;
    FrameLayout latestButton; boolean latestShown;
    boolean storyboardMode;
    NativeSheet historySheet;
    /**
     * An empty selectedSkill means general chat. restoredSkillChat holds the id of the chat whose
     * saved skill was last applied, so restoreChatSkill acts only once per chat and does not undo
     * a choice the user makes later.
     */
    String selectedSkill = ""; String selectedSkillName = "通用对话"; TextView skillButton; boolean skillsLoading; JSONArray skillItems = new JSONArray(); String restoredSkillChat = "";
    /**
     * restoredDurationChat does the same job for the storyboard duration. totalSeconds defaults to
     * 60 and is always a multiple of 5 between 10 and 1800 when set through chooseDuration.
     */
    String restoredDurationChat = ""; int totalSeconds = 60;
    TextView durationButton;
    /**
     * visible is set in onResume and cleared in onPause, and poll does nothing while it is false.
     * polling blocks overlapping fetches, loading covers an in-flight submit, uploading covers an
     * attachment upload, and working is true while the last message is an assistant reply that is
     * queued, running or cancelling.
     */
    LinearLayout actionsPanel; boolean visible, polling, loading, uploading, working;
    /**
     * stopRequested is volatile because submit's io task reads it after the user taps stop.
     * cancelSending is true while a cancel post is in flight, and cancelAccepted is true once the
     * server has accepted one. stopTarget is the message or request id being stopped, and
     * generation is compared by every callback to detect a chat or session switch.
     */
    String costHint = "随时聊聊你的想法"; volatile boolean stopRequested; boolean cancelSending, cancelAccepted; String stopTarget = ""; int generation;
    /**
     * Thumbnail fetches use their own two-thread pool, so previews load in parallel and never wait
     * behind chat requests queued on io.
     */
    final ExecutorService mediaIo = Executors.newFixedThreadPool(2);
    /**
     * The cache is bounded by 8 MiB of bitmap memory, because sizeOf reports the allocation size
     * of each bitmap. A 700 by 700 ARGB thumbnail takes 1,960,000 bytes, so about four of that
     * size fit before the least recently used one is evicted.
     */
    final LruCache<String, Bitmap> thumbnailCache = new LruCache<String, Bitmap>(8 * 1024 * 1024) {
        @Override protected int sizeOf(String key, Bitmap value) {
            return value.getAllocationByteCount();
        }
    };
    /**
     * A single thread runs index, chat, identity, points, skill, upload and preview requests in
     * the order they were queued, so a poll queued after a send waits for that send to finish.
     */
    final java.util.concurrent.ExecutorService io = java.util.concurrent.Executors.newSingleThreadExecutor();
    /**
     * The no-argument Handler binds to the looper of the thread that constructs the activity,
     * which is the main thread, so tick always runs where the views can be touched.
     */
    final Handler timer = new Handler();
    /**
     * lastRender holds the JSON text of the last rendered message list, so identical poll results
     * can be skipped. requestId is the id sent with a message and reused while requestContent
     * stays the same. pending holds uploaded attachment objects waiting to be sent.
     */
    String chatId = "", lastRender = "", requestId = "", requestContent = ""; JSONArray pending = new JSONArray(); JSONObject selfIdentity = new JSONObject(); JSONObject selfMember;
    /**
     * tick is reposted by timer to keep polling. cells keeps message views in insertion order
     * keyed by message id, renderedConversation is the chat id those cells belong to, and
     * shownChat is the last chat object passed to renderChat.
     */
    final Runnable tick = this::poll; final Map<String, MessageCell> cells = new LinkedHashMap<>(); String renderedConversation; JSONObject shownChat = new JSONObject();

    LinearLayout col() { LinearLayout column = new LinearLayout(this); column.setOrientation(LinearLayout.VERTICAL); return column; }
    int dp(int value) { return NativeDesign.dp(this, value); }
    TextView text(String value, int size, int color, boolean bold) { TextView view = new TextView(this); view.setText(value); NativeDesign.type(view, size, color, bold); return view; }

    /**
     * The mode flag is read first because the skill, the preference scope, the layout padding and
     * most strings branch on it.
     */
    @Override public void onCreate(Bundle bundle) { super.onCreate(bundle);
        storyboardMode = getIntent().getBooleanExtra("storyboardMode", false);
        if (storyboardMode) { selectedSkill = "drama-storyboard"; selectedSkillName = "剧本转视频描绘词"; }
        // api must exist before restoreSkillDraft and skillScope run, because both derive their
        // preference keys from its session value. The saved duration is read per scope and falls
        // back to 60.
        api = new NativeApi(this); api.setFeatureId(getIntent().getStringExtra("featureId")); restoreSkillDraft(); totalSeconds = getPreferences(MODE_PRIVATE).getInt("storyboard-duration-" + skillScope(), 60);
        getWindow().setStatusBarColor(0xfff4f4f4); getWindow().setNavigationBarColor(0xffffffff);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
        // In storyboard mode the solid colour replaces the NativeBackdrop background set just
        // before it.
        LinearLayout root = col(); root.setBackground(new NativeBackdrop()); if (storyboardMode) root.setBackgroundColor(0xfff4f6fb); root.setPadding(dp(storyboardMode ? 18 : 14), dp(storyboardMode ? 6 : 10), dp(storyboardMode ? 18 : 14), dp(storyboardMode ? 12 : 10));
        LinearLayout top = new LinearLayout(this); top.setGravity(Gravity.CENTER_VERTICAL); top.setPadding(dp(6), dp(8), dp(6), dp(8)); top.setBackgroundColor(Color.TRANSPARENT); top.addView(NativeDesign.back(this, this::finish));
        // The empty 44dp view on the right matches the back button's width, so the weighted centre
        // block stays centred.
        LinearLayout center = new LinearLayout(this); center.setGravity(Gravity.CENTER); center.addView(logo(), new LinearLayout.LayoutParams(dp(28), dp(28))); TextView title = text(storyboardMode ? "剧本分镜制作" : "DeepSeek v4.1", 19, 0xff191c1f, true); title.setPadding(dp(8), 0, 0, 0); center.addView(title); top.addView(center, new LinearLayout.LayoutParams(0, -2, 1)); top.addView(new View(this), new LinearLayout.LayoutParams(dp(44), dp(44)));
        if (storyboardMode) root.addView(CreativeUI.toolbar(this, "剧本分镜制作", "记录", this::history)); else root.addView(top);
        if (storyboardMode) CreativeUI.rule(root);
        if (storyboardMode) costHint = "";
        // The same state line shows the cost hint, progress notes and error messages; renderChat
        // hides it while a reply is working.
        state = text(storyboardMode ? costHint : "随时聊聊你的想法", 12, 0xff505a63, false); state.setGravity(Gravity.CENTER); state.setPadding(0, dp(6), 0, dp(8)); root.addView(state);
        scroll = new ScrollView(this); scroll.setFillViewport(true); messages = col(); messages.setPadding(0, dp(12), 0, dp(16)); scroll.addView(messages);
        FrameLayout transcript = new FrameLayout(this); transcript.addView(scroll, new FrameLayout.LayoutParams(-1, -1));
        latestButton = new FrameLayout(this); latestButton.setContentDescription("回到最新消息"); latestButton.setFocusable(true);
        latestButton.setBackground(NativeDesign.surface(this, 0xffffffff, 0xfff5f6ff, 24, 0xffdfe2f1)); latestButton.setElevation(dp(3));
        latestButton.addView(new View(this) { final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
            @Override protected void onDraw(Canvas c) { paint.setColor(0xff494fdf); paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(dp(2));
                paint.setStrokeCap(Paint.Cap.ROUND); paint.setStrokeJoin(Paint.Join.ROUND); float x = getWidth() / 2f, y = getHeight() / 2f;
                c.drawLine(x, y - dp(7), x, y + dp(7), paint); Path arrow = new Path(); arrow.moveTo(x - dp(6), y + dp(1)); arrow.lineTo(x, y + dp(7));
                arrow.lineTo(x + dp(6), y + dp(1)); c.drawPath(arrow, paint); }
        }, new FrameLayout.LayoutParams(-1, -1));
        FrameLayout.LayoutParams fabP = new FrameLayout.LayoutParams(dp(46), dp(46), Gravity.RIGHT | Gravity.BOTTOM); fabP.setMargins(dp(8), dp(8), dp(8), dp(12));
        transcript.addView(latestButton, fabP); latestButton.setVisibility(View.INVISIBLE);
        // The target is the column's full height. ScrollView clamps scroll positions to its range,
        // so this lands at the bottom.
        latestButton.setOnClickListener(v -> { if (NativeMotion.enabled(this)) scroll.smoothScrollTo(0, messages.getHeight());
            else scroll.scrollTo(0, messages.getHeight()); });
        // Both scrolling and layout changes of the message column trigger a re-check, so a growing
        // transcript can also reveal the button without any scroll.
        scroll.setOnScrollChangeListener((v, a, b, c, d) -> updateLatestButton());
        messages.addOnLayoutChangeListener((v, a, b, c, d, e, f, g, h) -> updateLatestButton());
        // A height of 0 with weight 1 gives the transcript all the vertical space left over by the
        // other rows.
        root.addView(transcript, new LinearLayout.LayoutParams(-1, 0, 1));
        pendingView = col(); root.addView(pendingView);
        addSkillBar(root);
        LinearLayout row = new LinearLayout(this); row.setGravity(Gravity.BOTTOM); row.setBaselineAligned(false); row.setPadding(dp(10), dp(8), dp(8), dp(8)); row.setBackground(NativeDesign.surface(this, 0xffffffff, 0xfffafbff, 26, 0xffe4e7f0));
        input = new EditText(this); input.setHint(storyboardMode ? "粘贴剧本，或添加剧本文件…" : "说说你的想法…"); input.setContentDescription("DeepSeek消息输入框"); input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE); input.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI); NativeDesign.type(input, 15, 0xff191c1f, false); input.setMinHeight(dp(44)); input.setMinLines(1); input.setMaxLines(5); input.setBackground(null); input.setBackgroundTintList(null); input.setPadding(dp(4), dp(7), dp(4), dp(7)); row.addView(input, new LinearLayout.LayoutParams(0, -2, 1));
        // One button serves as send and as stop: while a reply is working or a send is loading, a
        // tap calls cancel instead of submit.
        send = NativeDesign.button(this, "发送", true, () -> { if (working || loading) cancel(); else submit(); }); send.setMinHeight(0); send.setPadding(dp(14), 0, dp(14), 0); send.setBackground(NativeDesign.surface(this, 0xff5a60e8, 0xff494fdf, 20, 0xff6c72ed)); LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(-2, dp(44)); sp.setMargins(dp(8), 0, dp(5), 0); row.addView(send, sp);
        more = new ActionToggle(); more.setOnClickListener(v -> { NativeMotion.haptic(more, HapticFeedbackConstants.LONG_PRESS); toggleActions(); }); LinearLayout.LayoutParams mp = new LinearLayout.LayoutParams(dp(44), dp(44)); mp.leftMargin = dp(4); row.addView(more, mp); root.addView(row);
        fitAboveKeyboard(row);
        // Focusing the input collapses the actions panel, so the panel and the soft keyboard are
        // never open together.
        actionsPanel = col(); actionsPanel.setPadding(0, dp(14), 0, dp(2)); actionsPanel.setVisibility(View.GONE); root.addView(actionsPanel); buildActions(); input.setOnFocusChangeListener((v, focused) -> { if (focused) hideActions(); });
        String seed = getIntent().getStringExtra("seedPrompt");
        // A seed prompt from the intent is placed, trimmed, only when the input is empty, with the
        // cursor moved to its end.
        if (seed != null && !seed.trim().isEmpty() && input != null && input.getText().length() == 0) { input.setText(seed.trim()); input.setSelection(input.getText().length()); }
        // The three loads are posted to the main queue so they start after the content view is set
        // and the welcome view is shown.
        setContentView(root); NativeMotion.bind(root); showWelcome(); root.post(() -> { loadIndex(false); loadIdentity(); loadPoints(); });
    }

    // Shows the jump-to-latest button once the transcript is scrolled well above the newest message.
    void updateLatestButton() {
        // Returns until onCreate has created all three views, because layout and scroll listeners
        // can fire during setup.
        if (latestButton == null || scroll == null || messages == null) return;
        // The distance is content height minus viewport height minus scroll offset. With content
        // 3000px, viewport 1200px and offset 1500px it is 300px, which exceeds the 160dp threshold
        // at density 1, so the button shows.
        boolean show = messages.getHeight() - scroll.getHeight() - scroll.getScrollY() > dp(160);
        // Returning when nothing changed keeps every scroll event from restarting the fade
        // animation.
        if (show == latestShown) return;
        latestShown = show;
        latestButton.animate().cancel();
        if (show) {
            latestButton.setVisibility(View.VISIBLE);
            // With motion disabled the button starts fully opaque and unshifted, and the animation
            // below runs with zero duration.
            latestButton.setAlpha(NativeMotion.enabled(this) ? 0f : 1f);
            latestButton.setTranslationY(NativeMotion.enabled(this) ? dp(8) : 0);
            latestButton.animate().alpha(1).translationY(0)
                    .setDuration(NativeMotion.enabled(this) ? 180 : 0).start();
        } else {
            latestButton.setVisibility(View.INVISIBLE); latestButton.setAlpha(1); latestButton.setTranslationY(0);
        }
    }

    /**
     * The drawable is looked up by name at runtime rather than through a generated resource
     * constant.
     */
    ImageView logo() { ImageView v = new ImageView(this); int id = getResources().getIdentifier("deepseek_logo", "drawable", getPackageName());
        v.setImageResource(id); v.setScaleType(ImageView.ScaleType.FIT_CENTER); v.setContentDescription("DeepSeek Logo"); return v; }
    /**
     * api is captured as origin, so an identity fetched under a session that onResume has since
     * replaced is discarded. Clearing lastRender and renderedConversation forces renderChat to
     * rebuild every cell, which redraws user headers with the new name and tier. Errors are
     * ignored.
     */
    void loadIdentity() { NativeApi origin = api; io.execute(() -> { try { JSONObject identity = origin.accountIdentity();
            JSONObject membership = origin.get("membership"); runOnUiThread(() -> { if (isDestroyed() || origin != api) return;
            selfIdentity = identity == null ? new JSONObject() : identity; selfMember = membership; lastRender = ""; renderedConversation = null;
            if (!chatId.isEmpty()) poll(); }); } catch (Exception ignored) { } }); }
    void hideActions() { if (actionsPanel != null) actionsPanel.setVisibility(View.GONE); if (more != null) more.setExpanded(false); }
    /**
     * The soft keyboard is hidden before the panel opens; the slide-in animation runs only when
     * motion is enabled.
     */
    void toggleActions() { if (actionsPanel.getVisibility() == View.VISIBLE) { hideActions(); return; } input.clearFocus(); ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(input.getWindowToken(), 0); actionsPanel.setVisibility(View.VISIBLE); more.setExpanded(true); if (NativeMotion.enabled(this)) { actionsPanel.setAlpha(0); actionsPanel.setTranslationY(dp(8)); actionsPanel.animate().alpha(1).translationY(0).setDuration(180).start(); } }
    /**
     * labels, icons and acts are parallel arrays indexed together. Storyboard mode has three
     * actions with no video picker; chat mode has four.
     */
    void buildActions() { String[] labels = storyboardMode ? new String[]{"图片", "文件", "历史对话"} : new String[]{"图片", "视频", "文件", "历史对话"}; String[] icons = storyboardMode ? new String[]{"image", "doc", "doc"} : new String[]{"image", "video", "doc", "doc"}; Runnable[] acts = storyboardMode ? new Runnable[]{() -> chooseFile("image"), () -> chooseFile("file"), this::history} : new Runnable[]{() -> chooseFile("image"), () -> chooseFile("video"), () -> chooseFile("file"), this::history};
        // Actions are laid out three to a row. With four actions, the second row holds one action
        // and two empty spacers.
        for (int row = 0; row < labels.length; row += 3) { LinearLayout line = new LinearLayout(this);
            // Spacers take the same weight as real buttons, so a short last row keeps its buttons
            // at one-third width.
            for (int i = 0; i < 3; i++) { int idx = row + i; if (idx >= labels.length) { line.addView(new View(this), new LinearLayout.LayoutParams(0, dp(82), 1)); continue; }
                int ix = idx; LinearLayout b = col(); b.setGravity(Gravity.CENTER); LinearLayout iconFrame = col(); iconFrame.setGravity(Gravity.CENTER); iconFrame.setBackground(NativeDesign.surface(this, 0xffffffff, 0xffffffff, 17, 0xffece5ef));
                iconFrame.addView(new FeatureIcon(this, icons[ix], 0xff494fdf), new LinearLayout.LayoutParams(dp(42), dp(42)));
                b.addView(iconFrame, new LinearLayout.LayoutParams(dp(54), dp(48)));
                TextView label = text(labels[ix], 12, 0xff776b80, false); label.setGravity(Gravity.CENTER); label.setPadding(0, dp(7), 0, dp(7));
                // The panel is hidden before the action runs, so a file picker or history sheet
                // does not open over it.
                b.addView(label); b.setContentDescription(labels[ix]); b.setOnClickListener(v -> { hideActions(); acts[ix].run(); });
                line.addView(b, new LinearLayout.LayoutParams(0, dp(84), 1)); }
            actionsPanel.addView(line); }
        NativeMotion.bind(actionsPanel); }
    /**
     * right is true for user messages. Assistant headers get a logo or, in storyboard mode, a
     * video badge and a fixed label.
     */
    LinearLayout messageHeader(JSONObject message, boolean right) {
        LinearLayout header = new LinearLayout(this); header.setGravity((right ? Gravity.RIGHT : Gravity.LEFT) | Gravity.CENTER_VERTICAL);
        header.setPadding(0, 0, 0, dp(6));
        if (!right) {
            if (storyboardMode) {
                FrameLayout agent = new FrameLayout(this); agent.setBackground(NativeDesign.surface(this, 0xffeeefff, 0xffeeefff, 6, 0));
                agent.addView(new NativeIcon(this, "video", 0xff494fdf), new FrameLayout.LayoutParams(dp(14), dp(14), Gravity.CENTER));
                header.addView(agent, new LinearLayout.LayoutParams(dp(24), dp(24)));
            } else header.addView(logo(), new LinearLayout.LayoutParams(dp(20), dp(20)));
            TextView label = text(storyboardMode ? "分镜创作" : "DeepSeek v4.1", 11, 0xff636e84, true); label.setPadding(dp(6), 0, 0, 0); header.addView(label); return header;
        }
        // A missing author means the user's own message, so the tier and name come from the loaded
        // membership and identity. Otherwise the server's author tier is clamped to 0 through 3.
        JSONObject author = message.optJSONObject("author");
        int tier = author == null ? MemberIdentityCard.paidTier(selfMember) : Math.max(0, Math.min(3, author.optInt("tier")));
        String name = author == null ? selfIdentity.optString("displayName", "创作者") : author.optString("name", "创作者");
        String badge = author == null ? (tier > 0 ? MemberIdentityCard.title(selfMember) : "普通用户") : author.optString("membership", "普通用户");
        // The aura level comes from a lookup by tier: 1 gives 0, 2 gives 1 and 3 gives 3. Tier 0
        // shows no aura.
        if (tier > 0) header.addView(new MemberAuraView(this, new int[]{0, 0, 1, 3}[tier]), new LinearLayout.LayoutParams(dp(26), dp(26)));
        // Tiers 3 and 2 get their own chip colours; tier 0 and tier 1 share the remaining colour
        // pair.
        TextView chip = text(badge, 10, tier == 3 ? 0xff91621e : tier == 2 ? 0xff75519b : 0xffa34f7d, true); chip.setPadding(dp(7), dp(3), dp(7), dp(3));
        chip.setBackground(NativeDesign.surface(this, tier == 3 ? 0xffffedc8 : tier == 2 ? 0xffeee2ff : 0xffedeefe, tier == 3 ? 0xffffedc8 : tier == 2 ? 0xffeee2ff : 0xffedeefe, 8, 0));
        header.addView(chip);
        TextView author_name = text(name, 11, 0xff647087, true); author_name.setMaxLines(1); author_name.setEllipsize(TextUtils.TruncateAt.END); author_name.setPadding(dp(6), 0, 0, 0); author_name.setMaxWidth(dp(120));
        header.addView(author_name, new LinearLayout.LayoutParams(-2, -2));
        return header;
    }
    /**
     * Removes every view from the transcript column. Storyboard mode shows its own welcome and
     * returns.
     */
    void showWelcome() { messages.removeAllViews();
        if (storyboardMode) { showStoryboardWelcome(); return; }
        LinearLayout c = col(); c.setGravity(Gravity.CENTER_HORIZONTAL); c.setPadding(dp(20), dp(32), dp(20), dp(26));
        FrameLayout logoMark = new FrameLayout(this); logoMark.setBackground(NativeDesign.surface(this, 0xffe7edff, 0xffffe5f1, 26, 0xffffffff));
        logoMark.addView(logo(), new FrameLayout.LayoutParams(dp(42), dp(42), Gravity.CENTER)); c.addView(logoMark, new LinearLayout.LayoutParams(dp(76), dp(76)));
        TextView gen = text(storyboardMode ? "让剧本，成为镜头" : "让想法，开始发生", 23, 0xff191c1f, true); gen.setGravity(Gravity.CENTER); gen.setPadding(0, dp(22), 0, dp(12)); c.addView(gen);
        TextView desc = text(storyboardMode ? "粘贴或上传剧本，直接生成10秒或15秒的视频描绘词" : "聊想法、读文件，或选择一个专业 Skill", 13, 0xff505a63, false); desc.setGravity(Gravity.CENTER); c.addView(desc);
        String[] prompts = storyboardMode ? new String[]{"按原剧本制作完整分镜，每个生成片段不超过15秒", "根据剧本设计人物站位、表情和镜头节奏", "将确认的分镜写成参考图和视频生成提示词"}
                : new String[]{"帮我把一个想法写成真实、有情绪的短剧", "把我的内容拆成15秒以内的分镜", "帮我梳理这个问题，找到可行的解决办法"};
        // Tapping a starter prompt only fills the input and opens the keyboard; nothing is sent
        // until the user presses send.
        for (int i = 0; i < prompts.length; i++) { String prompt = prompts[i]; TextView button = NativeDesign.button(this, prompt, false, () -> { input.setText(prompt); input.setSelection(input.length()); input.requestFocus(); ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).showSoftInput(input, InputMethodManager.SHOW_IMPLICIT); }); button.setTextSize(13); button.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2); params.topMargin = dp(i == 0 ? 26 : 10); c.addView(button, params); }
        messages.addView(c); NativeMotion.arrive(c, 0); }
    /**
     * The first card opens the file picker for a script. The three prompt cards fill the input
     * without sending, and the middle card uses the user icon.
     */
    void showStoryboardWelcome() {
        messages.addView(CreativeUI.hero(this, "让剧本成为画面", "保留故事与对白，把人物表演、场景和运镜，\n写成可以直接使用的分段描绘词。", true));
        messages.addView(CreativeUI.idea(this, "添加完整剧本", "支持文本、Word 和 PDF 文件", "doc", () -> chooseFile("file")));
        CreativeUI.gap(messages, 20); messages.addView(CreativeUI.text(this, "你也可以这样开始", 12, 0xff68717f, true)); CreativeUI.gap(messages, 11);
        String[] title = {"完整剧本转描绘词", "强化人物表演", "细化场景与镜头"};
        String[] desc = {"人物设定集中呈现，按10秒或15秒分段", "动作、表情和情绪保持真实连贯", "交代环境、光线、机位和运镜节奏"};
        String[] prompts = {"按原剧本制作完整分段描绘词，每段仅10秒或15秒，保留核心冲突与关键对白。",
                "根据剧本细化人物动作、表情和情绪，生成完整分段描绘词。",
                "将剧本转为完整描绘词，细化环境、光线和简洁流畅的运镜。"};
        for (int i = 0; i < 3; i++) { String prompt = prompts[i]; messages.addView(CreativeUI.idea(this, title[i], desc[i], i == 1 ? "user" : "video", () -> { input.setText(prompt); input.setSelection(input.length()); input.requestFocus(); })); CreativeUI.gap(messages, 10); }
    }
    /**
     * Storyboard mode puts the duration chip and a rules button on the left, and chat mode a plain
     * tag. A weighted spacer then pushes the skill chip to the right edge.
     */
    void addSkillBar(LinearLayout root) { LinearLayout bar = new LinearLayout(this); bar.setGravity(Gravity.CENTER_VERTICAL); bar.setPadding(dp(2), dp(5), dp(2), dp(9));
        if (storyboardMode) { durationButton = NativeDesign.chip(this, "总时长 " + totalSeconds + "秒", true, this::chooseDuration); durationButton.setTextSize(12); durationButton.setContentDescription("选择分镜总时长"); bar.addView(durationButton);
            TextView rules = text("规则", 11, 0xff494fdf, true); rules.setGravity(Gravity.CENTER); rules.setPadding(dp(12), dp(10), dp(12), dp(10)); rules.setMinHeight(dp(44));
            rules.setBackground(NativeDesign.surface(this, 0xffeeefff, 0xffeeefff, 10, 0)); rules.setContentDescription("查看分镜与画面规则"); rules.setOnClickListener(v -> RulesSheet.showStoryboard(this)); NativeMotion.bind(rules);
            LinearLayout.LayoutParams ruleP = new LinearLayout.LayoutParams(-2, -2); ruleP.leftMargin = dp(8); bar.addView(rules, ruleP); }
        else { TextView tag = text("专业模式", 11, 0xff505a63, false); bar.addView(tag); }
        bar.addView(new View(this), new LinearLayout.LayoutParams(0, 1, 1));
        skillButton = NativeDesign.chip(this, "Skill · " + selectedSkillName, storyboardMode, this::chooseSkill); skillButton.setContentDescription("选择Skill");
        skillButton.setTextSize(12); skillButton.setMinHeight(dp(36)); skillButton.setPadding(dp(14), dp(8), dp(14), dp(8));
        skillButton.setMaxLines(1); skillButton.setEllipsize(TextUtils.TruncateAt.END); skillButton.setMaxWidth(dp(storyboardMode ? 180 : 240));
        bar.addView(skillButton); root.addView(bar); }

    /**
     * Counts whole 15-second segments and adds one more when the remainder is 5 or 10. Because
     * only multiples of 5 are accepted, those are the only nonzero remainders. Examples: 60 gives
     * 4, 100 gives 6 plus 1 for remainder 10, which is 7, 50 gives 3 plus 1, which is 4, and 10
     * gives 1.
     */
    static int segmentCount(int seconds) { return seconds / 15 + ((seconds % 15 == 10 || seconds % 15 == 5) ? 1 : 0); }
    /**
     * Saves the scope-wide default and, once a chat exists, a per-chat value under the same key
     * with the chat id appended. The two writes use separate editors, and the chip label is then
     * updated.
     */
    void saveDuration() { getPreferences(MODE_PRIVATE).edit().putInt("storyboard-duration-" + skillScope(), totalSeconds).apply();
        if (!chatId.isEmpty()) getPreferences(MODE_PRIVATE).edit().putInt("storyboard-duration-" + skillScope() + chatId, totalSeconds).apply();
        if (durationButton != null) durationButton.setText("总时长 " + totalSeconds + "秒"); }
    /**
     * Only in storyboard mode, and only once per chat id. A saved per-chat value wins; otherwise
     * the server's storyboardSettings.totalSeconds is used (60 if that field is absent); with no
     * settings object the current value is kept. For example, a chat with no saved value and
     * settings of 90 switches the chip to 90 and saves it.
     */
    void restoreDuration(JSONObject detail) { if (!storyboardMode) return;
        String currentChat = detail.optString("id", chatId); if (currentChat.equals(restoredDurationChat)) return; restoredDurationChat = currentChat;
        JSONObject settings = detail.optJSONObject("storyboardSettings");
        totalSeconds = getPreferences(MODE_PRIVATE).getInt("storyboard-duration-" + skillScope() + currentChat, settings == null ? totalSeconds : settings.optInt("totalSeconds", 60));
        saveDuration(); }
    /**
     * Changing the duration is refused while a reply is running or a send is in flight, since the
     * request has already fixed its own duration.
     */
    void chooseDuration() { if (working || loading) { Toast.makeText(this, "请等待当前分镜完成后再修改时长", Toast.LENGTH_SHORT).show(); return; }
        int[] values = {15, 30, 45, 60, 90, 120, 180, 300, 600, 900}; String[] labels = new String[values.length]; String[] detail = new String[values.length]; int selected = -1;
        for (int i = 0; i < values.length; i++) { labels[i] = values[i] + " 秒"; detail[i] = segmentCount(values[i]) + " 个分镜"; if (values[i] == totalSeconds) selected = i; }
        // The custom-input callback returns null on success and an error string otherwise. 95 is
        // accepted; 97 (not a multiple of 5), 5 (below 10) and non-numbers are rejected.
        ChoiceSheet.show(this, "选择分镜总时长", "每段独立生成 10 秒或 15 秒", labels, detail, selected, "自定义 10–1800 秒，5 秒递增",
                text -> { try { int value = Integer.parseInt(text.trim()); if (value < 10 || value > 1800 || value % 5 != 0) throw new Exception();
                    totalSeconds = value; saveDuration(); return null; } catch (Exception ex) { return "请输入 10 至 1800 之间、5 的倍数"; } },
                value -> { totalSeconds = values[value]; saveDuration(); }); }

    /**
     * Builds a name-based UUID from the session value plus a mode suffix, so preference keys
     * differ per session and per mode without containing the session value itself.
     */
    String skillScope() { return java.util.UUID.nameUUIDFromBytes(api.sessionValue().getBytes(StandardCharsets.UTF_8)).toString() + "-" + (storyboardMode ? "storyboard" : "chat"); }
    /**
     * Applies the saved draft only when a name was stored. In storyboard mode the id must also
     * pass isStoryboardSkill, so an empty general-chat id is never restored there.
     */
    void restoreSkillDraft() { String key = "skill-draft-" + skillScope(); String id = getPreferences(MODE_PRIVATE).getString(key, "");
        String name = getPreferences(MODE_PRIVATE).getString(key + "-name", ""); if (!name.isEmpty() && (!storyboardMode || isStoryboardSkill(id))) { selectedSkill = id; selectedSkillName = name; } }
    /**
     * Always writes the draft keys. Once a chat id exists it also writes per-chat keys, which
     * restoreChatSkill reads first.
     */
    void rememberSkill() { String key = "skill-draft-" + skillScope(); SharedPreferences.Editor edit = getPreferences(MODE_PRIVATE).edit().putString(key, selectedSkill).putString(key + "-name", selectedSkillName);
        if (!chatId.isEmpty()) edit.putString("skill-chat-" + skillScope() + chatId, selectedSkill).putString("skill-chat-" + skillScope() + chatId + "-name", selectedSkillName);
        edit.apply(); }
    /**
     * Runs restoreDuration first, then acts once per chat id. The per-chat saved skill takes
     * priority; otherwise the newest message carrying a skill object supplies it; otherwise the
     * current skill stays.
     */
    void restoreChatSkill(JSONObject detail) { restoreDuration(detail); String currentChat = detail.optString("id", chatId);
        if (currentChat.isEmpty() || currentChat.equals(restoredSkillChat)) return; restoredSkillChat = currentChat;
        String id = getPreferences(MODE_PRIVATE).getString("skill-chat-" + skillScope() + currentChat, null);
        String name = getPreferences(MODE_PRIVATE).getString("skill-chat-" + skillScope() + currentChat + "-name", "");
        // Scanning from the end finds the most recent skill used in the chat.
        if (id == null) { JSONArray historyItems = detail.optJSONArray("messages"); if (historyItems != null) for (int i = historyItems.length() - 1; i >= 0; i--) {
            JSONObject skill = historyItems.optJSONObject(i) == null ? null : historyItems.optJSONObject(i).optJSONObject("skill");
            if (skill != null) { id = skill.optString("id"); name = skill.optString("name"); break; } } }
        // A restored skill is written back through rememberSkill, which also makes it the draft
        // for the next new chat in this scope.
        if (id != null && !name.isEmpty() && (!storyboardMode || isStoryboardSkill(id))) { selectedSkill = id; selectedSkillName = name; if (skillButton != null) skillButton.setText("Skill · " + name); rememberSkill(); } }
    /**
     * skillsLoading blocks a second tap while the list is fetched. On success the list is stored
     * and the picker opens; on failure the chip label is restored and the error is shown as a
     * toast.
     */
    void chooseSkill() { if (skillsLoading) return; skillsLoading = true; skillButton.setText("正在加载…"); io.execute(() -> { try { JSONArray list = api.get(storyboardMode ? "local-ai/skills?purpose=storyboard" : "local-ai/skills").getJSONArray("items");
            runOnUiThread(() -> { skillsLoading = false; if (isDestroyed()) return; skillItems = list; skillButton.setText("Skill · " + selectedSkillName); showSkillPicker(); });
        } catch (Exception error) { runOnUiThread(() -> { skillsLoading = false; if (isDestroyed()) return; skillButton.setText("Skill · " + selectedSkillName); Toast.makeText(this, UserMessages.error(error), Toast.LENGTH_LONG).show(); }); } }); }
    /**
     * Chat mode puts a general-chat entry with an empty id first. Storyboard mode keeps only ids
     * that pass isStoryboardSkill, and shows a toast and returns if none remain.
     */
    void showSkillPicker() { ArrayList<String> ids = new ArrayList<>(); ArrayList<String> names = new ArrayList<>(); ArrayList<String> descriptions = new ArrayList<>();
        if (!storyboardMode) { ids.add(""); names.add("通用对话"); descriptions.add("自由交流，按你的需求提供帮助"); }
        for (int i = 0; i < skillItems.length(); i++) { JSONObject item = skillItems.optJSONObject(i); if (item == null) continue; String id = item.optString("id");
            if (storyboardMode && !isStoryboardSkill(id)) continue; ids.add(id); names.add(item.optString("name")); descriptions.add(item.optString("description")); }
        if (names.isEmpty()) { Toast.makeText(this, "暂无可用的 Skill", Toast.LENGTH_SHORT).show(); return; }
        // indexOf gives -1 when the current skill is not in the fetched list.
        int selected = ids.indexOf(selectedSkill); ChoiceSheet.show(this, "选择 Skill", "为这条消息选择一种专业能力", names.toArray(new String[0]), descriptions.toArray(new String[0]), selected,
                index -> applySkill(ids.get(index), names.get(index))); }
    /**
     * An empty id means general chat, which gets the unselected colours; any other id marks the
     * chip selected.
     */
    void applySkill(String id, String name) { selectedSkill = id; selectedSkillName = name; rememberSkill(); if (skillButton == null) return; skillButton.setText("Skill · " + name); skillButton.setSelected(!id.isEmpty());
        skillButton.setBackground(NativeDesign.surface(this, id.isEmpty() ? 0xffffffff : 0xffedeffe, id.isEmpty() ? 0xfffafaff : 0xfff3f5ff, 13, id.isEmpty() ? 0xffe2e2e7 : 0xffbcc2f5)); NativeMotion.select(skillButton); }
    /**
     * Accepts 1 to 50 characters that start with a lowercase letter followed by lowercase letters,
     * digits or hyphens. drama-storyboard passes; an empty string, null and any uppercase id fail.
     */
    boolean isStoryboardSkill(String id) { return id != null && id.matches("[a-z][a-z0-9-]{0,49}"); }

    /**
     * Skipped in storyboard mode, where costHint stays empty. The hint is written to the state
     * line only when no reply is working, so it does not cover progress.
     */
    void loadPoints() { if (storyboardMode) return; io.execute(() -> { try { JSONObject p = api.get("points"); int cost = p.optJSONObject("costs") == null ? 0 : p.optJSONObject("costs").optInt("chat");
            runOnUiThread(() -> { if (isDestroyed()) return; costHint = storyboardMode ? "可用 " + NativeDesign.points(p.opt("balance")) + " 积分 · 每段10秒或15秒" : "按任务整元进位 · 可用 " + NativeDesign.points(p.opt("balance")) + " 积分";
                if (!working) state.setText(costHint); }); } catch (Exception ignored) { } }); }
    /**
     * Storyboard mode opens a chat id passed in the intent once, removing the extra so a later
     * call does not reopen it, and otherwise opens no chat on its own.
     */
    void loadIndex(boolean showList) { String requestedChat = getIntent().getStringExtra("chatId");
        if (storyboardMode && !showList && requestedChat != null && !requestedChat.isEmpty()) { getIntent().removeExtra("chatId"); loadChat(requestedChat); return; }
        if (storyboardMode && !showList) return;
        // Chat mode first opens the newest chat from the cached index, so the transcript can
        // appear before the network reply arrives.
        if (!showList) { JSONObject cached = api.cached("local-ai/chats"); JSONArray items = cached == null ? null : cached.optJSONArray("chats");
            if (chatId.isEmpty() && items != null && items.length() > 0) loadChat(items.optJSONObject(0).optString("id")); }
        // The network index is fetched with the captured origin, and the result is dropped if the
        // session changed meanwhile.
        NativeApi origin = api; io.execute(() -> { try { JSONArray result = origin.get(storyboardMode ? "local-ai/chats?purpose=storyboard" : "local-ai/chats").optJSONArray("chats");
            runOnUiThread(() -> { if (isDestroyed() || origin != api) return;
                // With showList the result fills a history sheet, and tapping an entry dismisses
                // the sheet before loading that chat.
                if (showList) { LinearLayout box = col(); if (result == null || result.length() == 0) box.addView(text("还没有历史对话", 15, 0xff776180, false));
                    else for (int i = 0; i < result.length(); i++) { JSONObject item = result.optJSONObject(i); if (item == null) continue;
                        box.addView(CreativeUI.idea(this, item.optString("title", "对话"), storyboardMode ? "分镜制作记录" : "历史对话", storyboardMode ? "video" : "doc", () -> {
                            if (historySheet != null) historySheet.dismiss(); loadChat(item.optString("id"));
                        })); CreativeUI.gap(box, 10); }
                    if (result != null && result.length() > 0) { CreativeUI.gap(box, 10); box.addView(NativeDesign.button(this, "管理对话与删除", false, () -> { if (historySheet != null) historySheet.dismiss();
                        startActivity(new Intent(this, ResultsActivity.class).putExtra("kind", "chat")); })); }
                    historySheet = new NativeSheet(this, "历史对话", box); historySheet.show(); return; }
                // Without showList the newest chat is opened only if nothing was opened from the
                // cache.
                if (chatId.isEmpty() && result != null && result.length() > 0) loadChat(result.optJSONObject(0).optString("id")); }); }
        catch (Exception error) { runOnUiThread(() -> state.setText(UserMessages.error(error))); } }); }
    void history() { loadIndex(true); }
    /**
     * Bumps generation so any in-flight poll, send or upload result is discarded, then clears the
     * chat, request and attachment state and stops the poll timer.
     */
    void newChat() { shownChat = new JSONObject(); hideActions(); generation++; chatId = ""; lastRender = ""; requestId = ""; pending = new JSONArray(); working = loading = false;
        input.setText(""); send.setText("发送"); send.setEnabled(true); state.setText("新对话"); renderPending(); showWelcome(); timer.removeCallbacks(tick); }
    String storyboardKey() { return "storyboard-chat-" + java.util.UUID.nameUUIDFromBytes(api.sessionValue().getBytes(StandardCharsets.UTF_8)); }
    /**
     * Stores the current storyboard chat id both in this activity's preferences and in the
     * StoryboardActivity preference file, keyed by the session-derived UUID.
     */
    void rememberStoryboard() { if (!storyboardMode || chatId.isEmpty()) return; getPreferences(MODE_PRIVATE).edit().putString(storyboardKey(), chatId).apply();
        getSharedPreferences("StoryboardActivity", MODE_PRIVATE).edit().putString("storyboard-work-" + java.util.UUID.nameUUIDFromBytes(api.sessionValue().getBytes(StandardCharsets.UTF_8)), chatId).apply(); }
    /**
     * Bumps generation and captures the new value, so only the latest loadChat or poll can render.
     * The old chat's pending attachments and poll timer are cleared.
     */
    void loadChat(String id) { shownChat = new JSONObject(); int requestGeneration = ++generation; chatId = id; cancelAccepted = cancelSending = false; rememberStoryboard(); lastRender = ""; pending = new JSONArray(); renderPending(); timer.removeCallbacks(tick);
        // The cached copy is read on io. If it exists it is rendered at once, and a network poll
        // then follows.
        io.execute(() -> { JSONObject cached = api.cached("local-ai/chats/" + id); runOnUiThread(() -> { if (!isDestroyed() && generation == requestGeneration) {
                if (cached != null) { JSONObject chat = cached.optJSONObject("chat"); if (chat != null) renderChat(chat); } poll(); } }); }); }
    /**
     * poll needs a visible screen and an open chat, and skips while a fetch is already running or
     * a send is loading, so a poll cannot overwrite the locally rendered message during a send.
     */
    void poll() { if (!visible || chatId.isEmpty() || polling || loading) return; polling = true; String id = chatId; int requestGeneration = generation;
        io.execute(() -> { try { JSONObject response = api.get("local-ai/chats/" + id); JSONObject chat = response.getJSONObject("chat");
            // A result is rendered only if neither the generation nor the chat id has changed.
            // Polling repeats every 550 ms only while a reply is working; once the last reply
            // finishes, the loop stops until something reposts tick.
            runOnUiThread(() -> { polling = false; if (!isDestroyed() && requestGeneration == generation && id.equals(chatId)) { renderChat(chat); if (working && visible) timer.postDelayed(tick, 550); } }); }
        catch (Exception error) { runOnUiThread(() -> { polling = false; if (!isDestroyed() && requestGeneration == generation) { state.setVisibility(View.VISIBLE); state.setText(UserMessages.error(error));
            if (visible) timer.postDelayed(tick, 5000); } }); } }); }
    /**
     * Holds the views of one rendered message. progress exists only for assistant cells, document
     * and reviewLink only for storyboard assistant cells, and terminal is cleared on every render.
     */
    final class MessageCell { LinearLayout row, bubble, column; ScrollView viewport; TextView body; LinearLayout terminal; boolean streaming; ChatProgressView progress; CreativeDocument document; TextView reviewLink; String terminals = ""; }
    /**
     * User rows align right and assistant rows left.
     */
    MessageCell createMessage(JSONObject item, boolean user) { MessageCell cell = new MessageCell(); cell.row = new LinearLayout(this); cell.row.setGravity(user ? Gravity.RIGHT : Gravity.LEFT);
        // The width limit is the screen width minus 64dp, or minus 36dp for storyboard assistant
        // replies, but never below 180dp. On a 1080px screen at density 3 that is 1080 minus 192,
        // which is 888px.
        cell.column = col(); int max = Math.max(dp(180), getResources().getDisplayMetrics().widthPixels - dp(storyboardMode && !user ? 36 : 64));
        cell.column.addView(messageHeader(item, user), new LinearLayout.LayoutParams(-1, -2));
        // Storyboard assistant replies use a plain full-width column instead of a bubble. Every
        // assistant cell gets a progress view placed above its text.
        cell.bubble = storyboardMode && !user ? col() : new NativeBubble(this, user, max); if (!user) { cell.progress = new ChatProgressView(this); cell.bubble.addView(cell.progress, new LinearLayout.LayoutParams(-1, -2)); }
        cell.body = text("", 15, 0xff191c1f, false); cell.body.setAutoLinkMask(Linkify.WEB_URLS); cell.body.setLinkTextColor(0xff5a65c7);
        cell.body.setTextIsSelectable(true); cell.body.setLineSpacing(dp(3), 1.05f); cell.body.setMaxWidth(max - dp(30));
        cell.bubble.addView(cell.body, new LinearLayout.LayoutParams(-1, -2));
        if (storyboardMode && !user) {
            // In storyboard assistant cells the text is shown through CreativeDocument; renderChat
            // hides the plain body for them.
            cell.document = new CreativeDocument(this, true);
            cell.bubble.addView(cell.document, new LinearLayout.LayoutParams(-1, -2));
            // The link reads the chatId field when tapped, so it opens the chat that is current at
            // that moment.
            cell.reviewLink = NativeDesign.button(this, "查看成品存档", true,
                    () -> startActivity(new Intent(this, CreativeFlowActivity.class)
                            .putExtra("chatId", chatId)));
            cell.reviewLink.setVisibility("done".equals(item.optString("status")) ? View.VISIBLE : View.GONE);
            cell.bubble.addView(cell.reviewLink);
        }
        JSONArray attachments = item.optJSONArray("attachments"); if (attachments != null) for (int i = 0; i < attachments.length(); i++) { JSONObject attachment = attachments.optJSONObject(i); if (attachment == null) continue;
            // Image and video previews are 210dp wide; other files take the full bubble width.
            View preview = attachmentView(attachment); LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(attachment.optString("mime").startsWith("image/") || attachment.optString("mime").startsWith("video/") ? dp(210) : -1, -2);
            params.topMargin = dp(8); cell.bubble.addView(preview, params); }
        // The terminal container starts hidden and is emptied on each render.
        cell.terminal = col(); cell.terminal.setVisibility(View.GONE); cell.bubble.addView(cell.terminal, new LinearLayout.LayoutParams(-2, -2));
        LinearLayout.LayoutParams bubbleP = new LinearLayout.LayoutParams(storyboardMode && !user ? -1 : -2, -2); bubbleP.gravity = user ? Gravity.RIGHT : Gravity.LEFT; cell.column.addView(cell.bubble, bubbleP);
        // User rows are indented 24dp on the left; assistant rows are indented 24dp on the right,
        // except in storyboard mode.
        LinearLayout.LayoutParams rowP = new LinearLayout.LayoutParams(max, -2); rowP.setMargins(user ? dp(24) : 0, 0, user || storyboardMode ? 0 : dp(24), dp(22)); cell.row.addView(cell.column, rowP);
        messages.addView(cell.row); return cell; }
    /**
     * restoreChatSkill runs before rendering so the skill and duration controls match the chat.
     * shownChat keeps the object so cancel and submit can build on it.
     */
    void renderChat(JSONObject detail) { restoreChatSkill(detail); shownChat = detail; JSONArray items = detail.optJSONArray("messages"); if (items == null) items = new JSONArray();
        // Once a stop has been accepted, an active last message is shown as cancelling even if the
        // server still reports it queued or running. This changes the passed object in place.
        JSONObject last = items.optJSONObject(items.length() - 1); if (last != null && cancelAccepted && java.util.Arrays.asList("queued", "running", "cancelling").contains(last.optString("status"))) try { last.put("status", "cancelling"); } catch (Exception ignored) { }
        // When the last message is no longer active, the stop state is cleared so the next send
        // starts fresh.
        if (last != null && !java.util.Arrays.asList("queued", "running", "cancelling").contains(last.optString("status"))) { stopRequested = cancelAccepted = false; stopTarget = ""; }
        // working requires the last message to be an assistant reply; a trailing user message does
        // not count.
        working = last != null && "assistant".equals(last.optString("role")) && java.util.Arrays.asList("queued", "running", "cancelling").contains(last.optString("status"));
        boolean stopping = last != null && "cancelling".equals(last.optString("status"));
        // The send button is disabled while a stop is being confirmed, a cancel is posting or an
        // upload is running.
        send.setText(stopping ? "停止中" : working ? "停止" : "发送"); send.setEnabled(!stopping && !cancelSending && !uploading); state.setText(costHint); state.setVisibility(working ? View.INVISIBLE : View.VISIBLE);
        // Identical message JSON for the same chat returns early, so steady polls rebuild nothing.
        String revision = items.toString(); if (revision.equals(lastRender) && chatId.equals(renderedConversation)) return; lastRender = revision;
        // Cells are rebuilt from scratch when the chat changed or the list shrank. A failed send,
        // for example, re-renders the earlier chat, which has two fewer messages than the locally
        // added user and reply cells.
        boolean rebuild = !chatId.equals(renderedConversation) || items.length() < cells.size(); if (rebuild) { cells.clear(); messages.removeAllViews(); renderedConversation = chatId; }
        // follow is measured before any change: it is true when the view was within 100dp of the
        // bottom, so only then does new content scroll into view.
        boolean follow = scroll.getChildCount() == 0 || scroll.getChildAt(0).getHeight() - scroll.getHeight() - scroll.getScrollY() < dp(100);
        boolean changed = false; boolean added = false;
        for (int i = 0; i < items.length(); i++) { JSONObject item = items.optJSONObject(i); if (item == null) continue; boolean user = "user".equals(item.optString("role"));
            // A message without an id gets one made from its index and role, which stays stable
            // between polls as long as its position does.
            String id = item.optString("id", "message-" + i + "-" + item.optString("role")); MessageCell cell = cells.get(id);
            // The arrival animation plays only for messages added during an incremental update,
            // not during a full rebuild.
            if (cell == null) { cell = createMessage(item, user); cells.put(id, cell); if (!rebuild) NativeMotion.arrive(cell.row, 0); added = true; }
            String text = item.optString("text"); boolean active = !user && java.util.Arrays.asList("queued", "running", "cancelling").contains(item.optString("status"));
            // An assistant message with no text shows its error field instead.
            if (text.isEmpty() && !user) text = item.optString("error", "");
            boolean sameText = text.contentEquals(cell.body.getText());
            // Selection and links are turned off while a reply is streaming, because the text is
            // still being replaced.
            cell.body.setTextIsSelectable(!active); cell.body.setLinksClickable(!active);
            if (!sameText) { cell.body.setText(text); changed = true; }
            if (cell.progress != null) cell.progress.bind(active, !text.trim().isEmpty(), item.optJSONArray("progressLines"));
            // A cancelling status, or an offline connection state, replaces the progress title and
            // lines and stops the dots.
            if (cell.progress != null && active) {
                if ("cancelling".equals(item.optString("status"))) { cell.progress.title.setText("正在停止"); cell.progress.lineOne.setText("停止请求已保存");
                    cell.progress.lineTwo.setText("正在确认任务已终止"); cell.progress.dots.running(false); }
                else if ("offline".equals(item.optString("connectionState"))) { cell.progress.title.setText("电脑连接已中断"); cell.progress.lineOne.setText("正在尝试重新连接");
                    cell.progress.lineTwo.setText("你仍可以点击停止"); cell.progress.dots.running(false); }
            }
            // The plain body shows only when there is text and no document view renders it.
            cell.body.setVisibility(!text.isEmpty() && cell.document == null ? View.VISIBLE : View.GONE);
            if (cell.document != null) { if (cell.reviewLink != null) cell.reviewLink.setVisibility("done".equals(item.optString("status")) ? View.VISIBLE : View.GONE);
                cell.document.bind(text, active); cell.document.setVisibility(text.isEmpty() ? View.GONE : View.VISIBLE); }
            // Assistant rows with no text that are no longer active are hidden; user rows always
            // show.
            int cellVisibility = user || !text.isEmpty() || active ? View.VISIBLE : View.GONE;
            if (cell.row.getVisibility() != cellVisibility) { cell.row.setVisibility(cellVisibility); if (cellVisibility == View.VISIBLE) changed = true; }
            cell.streaming = active; cell.terminal.removeAllViews(); }
        // Scrolling is posted so it runs after the new views have been laid out and the content
        // height is known.
        if ((added || changed) && follow) scroll.post(() -> scroll.fullScroll(View.FOCUS_DOWN)); }
    /**
     * Sending needs either text or at least one attachment, and is ignored while a send, upload or
     * reply is in progress.
     */
    void submit() { hideActions(); String text = input.getText().toString().trim(); if (loading || uploading || working || (text.isEmpty() && pending.length() == 0)) return;
        // The 12000 limit is counted in UTF-16 units of the trimmed text. Only attachment ids are
        // sent.
        if (text.length() > 12000) { state.setText("消息最多12000字"); return; } JSONArray attachments = new JSONArray(); for (int i = 0; i < pending.length(); i++) attachments.put(pending.optJSONObject(i).optString("id"));
        String skill = selectedSkill; int requestedDuration = totalSeconds;
        // A new requestId is made only when the text, attachment ids, skill or duration differ
        // from the last attempt. Retrying the same message after a failure therefore reuses its
        // id.
        String content = text + attachments.toString() + skill + (storyboardMode ? ":" + totalSeconds : ""); if (!content.equals(requestContent)) { requestId = java.util.UUID.randomUUID().toString(); requestContent = content; }
        // visibleBase is the chat as shown before sending, re-rendered if the send fails. loading
        // also keeps poll from overwriting the local preview.
        final JSONObject visibleBase = shownChat; stopRequested = false; cancelAccepted = false; stopTarget = ""; cancelSending = false; loading = true; send.setEnabled(true);
        // A copy of the shown chat gets the user message, with requestId as its id, and a queued
        // assistant placeholder, so both appear before the server answers.
        try { JSONObject optimistic = new JSONObject(visibleBase.toString()); JSONArray items = optimistic.optJSONArray("messages"); if (items == null) { items = new JSONArray(); optimistic.put("messages", items); }
            items.put(new JSONObject().put("id", requestId).put("role", "user").put("text", text).put("attachments", new JSONArray(pending.toString())));
            items.put(new JSONObject().put("id", "pending-" + requestId).put("role", "assistant").put("status", "queued").put("text", "").put("progressLines", new JSONArray().put("正在发送任务"))); renderChat(optimistic); } catch (Exception ignored) { }
        final int requestGeneration = generation; String id = chatId, request = requestId; NativeApi origin = api;
        // A new chat is created first, with the mode as its purpose, when none is open.
        io.execute(() -> { String localId = id; try { if (localId.isEmpty()) localId = origin.post("local-ai/chats", new JSONObject().put("purpose", storyboardMode ? "storyboard" : "chat")).getJSONObject("chat").optString("id");
                // The new chat id is published on the main thread, so a stop pressed during
                // creation can reach the server; cancel is called again once the id exists.
                final String created = localId; runOnUiThread(() -> { if (origin == api && generation == requestGeneration) { chatId = created; rememberStoryboard(); if (stopRequested) cancel(); } });
                // If stop was already requested, a cancel for this request id is posted through a
                // fresh NativeApi before the message itself is sent.
                if (stopRequested) new NativeApi(LocalAIActivity.this).post("local-ai/chats/" + localId + "/cancel", new JSONObject().put("requestId", request));
                // The storyboard duration captured at submit is sent, or JSON null in chat mode.
                JSONObject body = new JSONObject().put("text", text).put("attachments", attachments).put("requestId", request).put("skillId", skill)
                        .put("storyboardSettings", storyboardMode ? new JSONObject().put("totalSeconds", requestedDuration) : JSONObject.NULL);
                JSONObject response = origin.post("local-ai/chats/" + localId + "/messages", body); JSONObject result = response.getJSONObject("chat");
                // loading is cleared before the stale check, so a send that finished after a chat
                // switch does not block polling forever.
                final String finalId = localId; runOnUiThread(() -> { loading = false; if (isDestroyed() || generation != requestGeneration || origin != api) return;
                    // Success clears the attachments, input and request id, and resetting
                    // renderedConversation forces a full rebuild from the server's chat. Polling
                    // resumes after 400 ms.
                    chatId = finalId; rememberStoryboard(); pending = new JSONArray(); renderPending(); input.setText(""); requestId = ""; requestContent = ""; send.setEnabled(true);
                    renderedConversation = null; lastRender = ""; renderChat(result); if (stopRequested) cancel(); timer.postDelayed(tick, 400); }); }
            catch (Exception error) { runOnUiThread(() -> { loading = false; if (!isDestroyed() && generation == requestGeneration) { send.setEnabled(true); renderedConversation = null;
                lastRender = ""; renderChat(visibleBase); state.setVisibility(View.VISIBLE); state.setText(UserMessages.error(error)); } }); } }); }

    /**
     * Cancels use their own single thread so a stop is not queued behind a long send or poll on
     * io.
     */
    final ExecutorService cancelIo = Executors.newSingleThreadExecutor();
    // Targets the request being sent, or else the latest user message shown.
    void cancel() { stopRequested = true; if (stopTarget.isEmpty()) { if (!requestId.isEmpty()) stopTarget = requestId;
            else { JSONArray messages = shownChat.optJSONArray("messages"); if (messages != null) for (int i = messages.length() - 1; i >= 0; i--) {
            JSONObject message = messages.optJSONObject(i); if (message != null && "user".equals(message.optString("role"))) { stopTarget = message.optString("id"); break; } } } }
        // Only one cancel request is in flight at a time.
        if (cancelSending) return;
        // Without a chat id the stop is only recorded; submit calls cancel again when the chat is
        // created.
        if (chatId.isEmpty()) { send.setText("停止中"); send.setEnabled(false); return; }
        String id = chatId; String requested = stopTarget; int requestGeneration = generation;
        // A fresh NativeApi is used for the cancel post.
        cancelSending = true; send.setText("停止中"); send.setEnabled(false); NativeApi origin = new NativeApi(this);
        // requestId is included only when the target looks like a 36-character lowercase UUID, as
        // made by submit; other message ids go without it.
        cancelIo.execute(() -> { try { JSONObject body = new JSONObject(); if (requested.matches("[a-f0-9-]{36}")) body.put("requestId", requested);
                JSONObject chat = origin.post("local-ai/chats/" + id + "/cancel", body).getJSONObject("chat");
                // Results for another chat or generation are ignored. cancelAccepted makes
                // renderChat show the active reply as cancelling.
                runOnUiThread(() -> { if (isDestroyed() || generation != requestGeneration || !id.equals(chatId)) return; cancelSending = false; cancelAccepted = true;
                    // If there was no target, or the returned chat contains it, the server's chat
                    // is rendered. Otherwise the last shown message is marked cancelling locally
                    // and the shown chat is re-rendered.
                    boolean specificStop = requested.isEmpty(); JSONArray returned = chat.optJSONArray("messages"); if (returned != null)
                        for (int i = 0; i < returned.length(); i++) if (requested.equals(returned.optJSONObject(i).optString("id"))) specificStop = true;
                    if (specificStop) renderChat(chat); else { JSONArray visible = shownChat.optJSONArray("messages");
                    JSONObject target = visible == null ? null : visible.optJSONObject(visible.length() - 1); if (target != null) try { target.put("status", "cancelling"); } catch (Exception ignored) { } renderChat(shownChat); }
                    // A poll follows 400 ms later to confirm the stop.
                    timer.postDelayed(tick, 400); }); }
            catch (Exception error) { runOnUiThread(() -> { if (!isDestroyed() && generation == requestGeneration) { cancelSending = false; send.setEnabled(true); send.setText("停止"); state.setVisibility(View.VISIBLE);
                    state.setText("停止未确认，请重试"); } }); } }); }
    /**
     * At most three attachments can wait per message, and no picker opens during an upload or
     * send.
     */
    void chooseFile() { chooseFile("file"); } void chooseFile(String kind) { if (uploading || loading) return; if (pending.length() >= 3) { state.setText("每条消息最多3个附件"); return; }
        // The type and EXTRA_MIME_TYPES narrow the picker per kind. Request codes are 701 for
        // files, 702 for images and 703 for videos.
        Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT); i.setType(kind.equals("image") ? "image/*" : kind.equals("video") ? "video/*" : "*/*"); i.addCategory(Intent.CATEGORY_OPENABLE);
        i.putExtra(Intent.EXTRA_MIME_TYPES, kind.equals("image") ? new String[]{"image/png", "image/jpeg", "image/webp"}
                : kind.equals("video") ? new String[]{"video/mp4", "video/webm", "video/quicktime"} : new String[]{"application/pdf", "application/vnd.openxmlformats-officedocument.wordprocessingml.document", "text/plain", "text/markdown", "text/csv", "application/json"});
        try { startActivityForResult(i, kind.equals("image") ? 702 : kind.equals("video") ? 703 : 701); } catch (Exception error) { state.setText("无法打开文件选择器"); } }
    /**
     * Only the three picker request codes with an OK result and a URI are handled.
     */
    @Override protected void onActivityResult(int code, int result, Intent data) { super.onActivityResult(code, result, data); if (code < 701 || code > 703 || result != RESULT_OK || data == null || data.getData() == null) return;
        // generation is captured, so an upload that finishes after a chat switch is not added to
        // the new chat's pending list.
        Uri uri = data.getData(); uploading = true; send.setEnabled(false); state.setText("正在上传附件…"); final int requestGeneration = generation; io.execute(() -> { try {
            // The display name defaults to a generic label when the provider returns none.
            String mime = getContentResolver().getType(uri); String name = "附件"; try (Cursor cursor = getContentResolver().query(uri, new String[]{android.provider.OpenableColumns.DISPLAY_NAME}, null, null, null)) { if (cursor != null && cursor.moveToFirst()) name = cursor.getString(0); }
            ByteArrayOutputStream output = new ByteArrayOutputStream(); try (InputStream input = getContentResolver().openInputStream(uri)) { byte[] buffer = new byte[8192]; int read;
                // Reads in 8 KiB chunks and aborts once more than 20 MiB has been read, before the
                // whole file is held in memory.
                while ((read = input.read(buffer)) != -1) { output.write(buffer, 0, read); if (output.size() > 20 * 1024 * 1024) throw new IOException("附件过大"); } }
            // Images are bounds-checked and then decoded, downsampled by powers of two until both
            // sides are at most 1600px. A 4000 by 3000 image needs a factor of 4 and decodes to
            // 1000 by 750.
            byte[] bytes = output.toByteArray(); if (mime != null && mime.startsWith("image/")) { BitmapFactory.Options bounds = new BitmapFactory.Options(); bounds.inJustDecodeBounds = true;
                BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds); if (bounds.outWidth <= 0 || bounds.outHeight <= 0) throw new IOException("图片无法读取");
                BitmapFactory.Options options = new BitmapFactory.Options(); options.inSampleSize = 1; while (bounds.outWidth / options.inSampleSize > 1600 || bounds.outHeight / options.inSampleSize > 1600) options.inSampleSize *= 2;
                Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options); if (bitmap == null) throw new IOException("图片无法读取");
                // Drawing onto white turns transparent pixels white before JPEG encoding at
                // quality 88. The extension is then replaced with .jpg.
                Bitmap rgb = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888); Canvas canvas = new Canvas(rgb); canvas.drawColor(0xffffffff); canvas.drawBitmap(bitmap, 0, 0, null);
                ByteArrayOutputStream jpeg = new ByteArrayOutputStream(); rgb.compress(Bitmap.CompressFormat.JPEG, 88, jpeg); bitmap.recycle(); rgb.recycle(); bytes = jpeg.toByteArray(); mime = "image/jpeg"; name = name.replaceFirst("\\.[^.]+$", "") + ".jpg"; }
            // A missing or generic MIME type is guessed from the file extension, falling back to
            // text/plain.
            if (mime == null || mime.equals("application/octet-stream")) { String lower = name.toLowerCase(java.util.Locale.ROOT); mime = lower.endsWith(".mp4") ? "video/mp4" : lower.endsWith(".webm") ? "video/webm" : lower.endsWith(".mov") ? "video/quicktime" : lower.endsWith(".pdf") ? "application/pdf" : lower.endsWith(".docx") ? "application/vnd.openxmlformats-officedocument.wordprocessingml.document" : "text/plain"; }
            // Limits apply after re-encoding: 20 MiB for video, 3 MiB for images and other files.
            if (bytes.length > (mime.startsWith("video/") ? 20 : 3) * 1024 * 1024) throw new IOException(mime.startsWith("video/") ? "视频最多20MB" : "单个图片或文件最多3MB");
            // The server's attachment object is added to pending and becomes a removable tile.
            JSONObject uploaded = api.uploadChatAttachment(bytes, name, mime); runOnUiThread(() -> { uploading = false; if (!isDestroyed() && generation == requestGeneration) { pending.put(uploaded); renderPending(); send.setEnabled(true); state.setText("附件已添加"); } });
        } catch (Exception error) { runOnUiThread(() -> { uploading = false; if (!isDestroyed() && generation == requestGeneration) { send.setEnabled(true); state.setVisibility(View.VISIBLE); state.setText(UserMessages.error(error)); } }); } }); }

    /**
     * Files that are neither image nor video get a plain button that opens the preview.
     */
    View attachmentView(JSONObject attachment) { String mime = attachment.optString("mime"); String id = attachment.optString("id"); if (!mime.startsWith("image/") && !mime.startsWith("video/")) return NativeDesign.button(this, attachment.optString("name", "文件"), false, () -> preview(attachment));
        boolean video = mime.startsWith("video/");
        FrameLayout box = new FrameLayout(this); box.setMinimumHeight(dp(154)); box.setBackground(NativeDesign.surface(this, 0xffeee8f3, 0xffe6eaf5, 16, 0xffe6ddeb));
        box.setClipToOutline(true); box.setContentDescription(video ? "视频预览" : "图片预览");
        ImageView image = new ImageView(this); image.setScaleType(ImageView.ScaleType.CENTER_CROP); box.addView(image, new FrameLayout.LayoutParams(-1, -1));
        ProgressBar progress = new ProgressBar(this); progress.setIndeterminateTintList(android.content.res.ColorStateList.valueOf(0xff494fdf));
        box.addView(progress, new FrameLayout.LayoutParams(dp(25), dp(25), Gravity.CENTER));
        TextView fallback = text("", 12, 0xff505a63, false); fallback.setGravity(Gravity.CENTER); box.addView(fallback, new FrameLayout.LayoutParams(-1, -1));
        // A cached thumbnail is shown at once; otherwise it is fetched on mediaIo with a spinner
        // over the box.
        Bitmap cached = thumbnailCache.get(id);
        if (cached != null) { image.setImageBitmap(cached); progress.setVisibility(View.GONE); }
        else mediaIo.execute(() -> { try { JSONObject detail = api.get("local-ai/attachments/" + id);
                // For videos the preview comes from the thumbnail object inside the attachment
                // detail.
                if (video) detail = detail.optJSONObject("thumbnail"); if (detail == null) throw new IOException("暂无预览");
                byte[] raw = android.util.Base64.decode(detail.optString("data"), 0); BitmapFactory.Options bounds = new BitmapFactory.Options(); bounds.inJustDecodeBounds = true;
                // The thumbnail is downsampled by powers of two until both sides are at most
                // 700px. A 1920 by 1080 image needs a factor of 4 and decodes to 480 by 270.
                BitmapFactory.decodeByteArray(raw, 0, raw.length, bounds); BitmapFactory.Options options = new BitmapFactory.Options(); options.inSampleSize = 1;
                while (bounds.outWidth / options.inSampleSize > 700 || bounds.outHeight / options.inSampleSize > 700) options.inSampleSize *= 2;
                // Decoded thumbnails are cached by attachment id, so re-rendered cells and pending
                // tiles reuse them.
                Bitmap bmp = BitmapFactory.decodeByteArray(raw, 0, raw.length, options); if (bmp == null) throw new IOException("预览无法读取"); thumbnailCache.put(id, bmp);
                runOnUiThread(() -> { if (!isDestroyed()) { image.setImageBitmap(bmp); progress.setVisibility(View.GONE); } }); }
            catch (Exception error) { runOnUiThread(() -> { if (!isDestroyed()) { progress.setVisibility(View.GONE); fallback.setText("点按查看"); } }); } });
        if (video) { FrameLayout play = new FrameLayout(this); play.setBackground(NativeDesign.surface(this, 0xaa281d38, 0xaa281d38, 24, 0x55ffffff));
            play.addView(new NativeIcon(this, "video", 0xffffffff), new FrameLayout.LayoutParams(dp(26), dp(26), Gravity.CENTER));
            // Duration is rounded up, so 12.3 shows as 13 seconds. A missing duration reads as NaN
            // from org.json, which is not greater than 0, so a generic label is shown.
            box.addView(play, new FrameLayout.LayoutParams(dp(48), dp(48), Gravity.CENTER)); TextView duration = text(attachment.optDouble("duration") > 0 ? (int) Math.ceil(attachment.optDouble("duration")) + "秒" : "视频", 11, 0xffffffff, true);
            duration.setPadding(dp(9), dp(5), dp(9), dp(5)); duration.setBackground(NativeDesign.surface(this, 0x991e1825, 0x991e1825, 8, 0));
            FrameLayout.LayoutParams paramsDuration = new FrameLayout.LayoutParams(-2, -2, Gravity.RIGHT | Gravity.BOTTOM);
            paramsDuration.setMargins(0, 0, dp(8), dp(8)); box.addView(duration, paramsDuration); } box.setOnClickListener(v -> preview(attachment)); NativeMotion.bind(box); return box; }
    /**
     * Rebuilds the attachment strip from pending each time. Each remove chip keeps its index and
     * rebuilds the strip, so the indexes stay current.
     */
    void renderPending() { pendingView.removeAllViews(); if (pending.length() == 0) return; HorizontalScrollView scroller = new HorizontalScrollView(this); scroller.setHorizontalScrollBarEnabled(false);
        LinearLayout strip = new LinearLayout(this); strip.setPadding(0, dp(7), 0, dp(10)); for (int i = 0; i < pending.length(); i++) { JSONObject attachment = pending.optJSONObject(i);
            LinearLayout tile = col(); tile.addView(attachmentView(attachment), new LinearLayout.LayoutParams(dp(120), dp(100)));
            int index = i; tile.addView(NativeDesign.chip(this, "移除", false, () -> { pending.remove(index); renderPending(); }), new LinearLayout.LayoutParams(-1, -2));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dp(120), -2); params.rightMargin = dp(9); strip.addView(tile, params); }
        scroller.addView(strip); pendingView.addView(scroller); }
    /**
     * Fetches the attachment detail on io, then shows it in a sheet: video is streamed, an image
     * is decoded from base64 data, and anything else shows its extracted text.
     */
    void preview(JSONObject attachment) { io.execute(() -> { try { JSONObject detail = api.get("local-ai/attachments/" + attachment.optString("id")); runOnUiThread(() -> { if (isDestroyed()) return; LinearLayout box = col();
            if (detail.optString("mime").startsWith("video/")) { VideoView video = new VideoView(this); box.addView(video, new LinearLayout.LayoutParams(-1, dp(220)));
                android.widget.MediaController controller = new android.widget.MediaController(this); controller.setAnchorView(video); video.setMediaController(controller);
                // The session cookie is attached so the streaming request carries the same session
                // as the api calls.
                Map<String, String> headers = new HashMap<>(); headers.put("Cookie", "qidian_session=" + api.sessionValue());
                video.setVideoURI(Uri.parse("https://assistant.example/api/local-ai/attachments/" + attachment.optString("id") + "/content"), headers);
                video.setOnPreparedListener(player -> video.start());
                box.addView(text("视频按关键画面解读，暂不含声音。", 12, 0xff8b7894, false));
                // Playback stops when the sheet is dismissed.
                NativeSheet sheet = new NativeSheet(this, attachment.optString("name"), box); sheet.setOnDismissListener(dialog -> video.stopPlayback()); sheet.show(); return; }
            if (detail.optString("mime").startsWith("image/")) { byte[] raw = android.util.Base64.decode(detail.optString("data"), 0); Bitmap bitmap = BitmapFactory.decodeByteArray(raw, 0, raw.length);
                ImageView image = new ImageView(this); image.setAdjustViewBounds(true); image.setImageBitmap(bitmap); box.addView(image, new LinearLayout.LayoutParams(-1, -2)); }
            else { TextView text = text(detail.optString("text"), 14, 0xff191c1f, false); text.setTextIsSelectable(true); box.addView(text); }
            new NativeSheet(this, attachment.optString("name"), box).show(); }); }
        catch (Exception error) { runOnUiThread(() -> state.setText(UserMessages.error(error))); } }); }
    /**
     * Draws a plus sign that rotates 45 degrees into a cross when the actions panel is expanded.
     */
    final class ActionToggle extends View { final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG); float angle; boolean expanded; ValueAnimator rotation;
        ActionToggle() { super(LocalAIActivity.this); setContentDescription("更多操作"); setFocusable(true); }
        @Override protected void onDetachedFromWindow() { if (rotation != null) rotation.cancel(); super.onDetachedFromWindow(); }
        @Override protected void onDraw(Canvas canvas) { float x = getWidth() / 2f, y = getHeight() / 2f; paint.setStyle(Paint.Style.FILL); paint.setColor(0xffededf2);
            canvas.drawRoundRect(dp(1), dp(1), getWidth() - dp(1), getHeight() - dp(1), dp(10), dp(10), paint); paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(getResources().getDisplayMetrics().density * 1.8f); paint.setStrokeCap(Paint.Cap.ROUND); paint.setColor(0xff505a63);
            canvas.save(); canvas.rotate(angle, x, y); canvas.drawLine(x - dp(8), y, x + dp(8), y, paint); canvas.drawLine(x, y - dp(8), x, y + dp(8), paint); canvas.restore(); }
        /**
         * Without motion the angle jumps. Otherwise it animates for 180 ms from the current angle,
         * so reversing mid-animation continues from where it is.
         */
        void setExpanded(boolean value) { expanded = value; setContentDescription(value ? "收起更多操作" : "更多操作"); if (rotation != null) rotation.cancel(); if (!NativeMotion.enabled(LocalAIActivity.this)) { angle = value ? 45 : 0; invalidate(); return; }
            rotation = ValueAnimator.ofFloat(angle, value ? 45 : 0); rotation.setDuration(180); rotation.setInterpolator(NativeMotion.EASE);
            rotation.addUpdateListener(a -> { angle = (float) a.getAnimatedValue(); invalidate(); }); rotation.start(); }
    }
    /**
     * Drops queued ticks, stops all three executors and frees the cached thumbnails.
     */
    @Override protected void onDestroy() { timer.removeCallbacksAndMessages(null); io.shutdownNow(); mediaIo.shutdownNow(); cancelIo.shutdownNow(); thumbnailCache.evictAll(); super.onDestroy(); }
    /**
     * Clearing visible stops the poll loop, because poll returns early and reposting is skipped.
     */
    @Override protected void onPause() { visible = false; timer.removeCallbacks(tick); super.onPause(); }
    /**
     * A session that changed while paused triggers a full reset: new api and scope, default skill
     * and duration restored from the new scope, generation bumped, and all chat, cell, attachment
     * and stop state cleared before reloading.
     */
    @Override protected void onResume() { super.onResume(); NativeApi latest = new NativeApi(this); if (!latest.sessionValue().equals(api.sessionValue())) { api = latest; api.setFeatureId(getIntent().getStringExtra("featureId"));
            selectedSkill = storyboardMode ? "drama-storyboard" : ""; selectedSkillName = storyboardMode ? "剧本转视频描绘词" : "通用对话"; restoredSkillChat = "";
            restoredDurationChat = ""; totalSeconds = getPreferences(MODE_PRIVATE).getInt("storyboard-duration-" + skillScope(), 60); if (durationButton != null) durationButton.setText("总时长 " + totalSeconds + "秒"); restoreSkillDraft(); skillButton.setText("Skill · " + selectedSkillName);
            generation++; chatId = ""; shownChat = new JSONObject(); lastRender = ""; renderedConversation = null; cells.clear(); pending = new JSONArray(); thumbnailCache.evictAll();
            selfIdentity = new JSONObject(); selfMember = null; stopRequested = cancelAccepted = cancelSending = false; stopTarget = ""; working = loading = polling = false;
            // Polling restarts on every resume; poll returns at once if no chat is open.
            send.setText("发送"); send.setEnabled(true); showWelcome(); renderPending(); loadIndex(false); loadIdentity(); loadPoints(); } visible = true; timer.post(tick); }
}
