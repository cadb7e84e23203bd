/*
 * Builds a chat-style screen entirely in code for creating short-video scripts, in either a
 * script-only mode or a full agent mode chosen by the "scriptMode" intent extra. onCreate
 * assembles a top bar, a hidden progress card, a collapsible parameters card, a scrolling message
 * column and a composer. It also restores the chosen duration and skill from activity preferences,
 * keyed by a hash of the session value. It then resumes a job whose id comes from the intent or
 * from preferences and calls load(), or shows the guide when there is no job. setProgressOpen and
 * setConfigOpen keep each card's open flag, visibility and chevron rotation in step, with 270
 * degrees meaning open and 90 meaning closed.
 */
package cn.tortator.qidianoffice;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds both the view references built in onCreate and the job state; the view fields stay null
 * until onCreate builds them, so the toggle and summary methods check them for null before
 * touching them.
 */
public final class ScriptChatActivity extends NativeActivity {
    /** Process-wide cache of poster bitmaps. */
    static final HashMap<String, Bitmap> posterCache = new HashMap<>();
    NativeApi api;
    String session;
    /**
     * Starts at the same default as scriptSeconds and is overwritten with the restored
     * scriptSeconds during onCreate.
     */
    int reviewTotalSeconds = 120;
    boolean closed, plainMode, visible, videoAutoScrolled, scrollToVideo, wantVideoAnchor;

    /** Chosen script length in seconds. */
    int scriptSeconds = 120;
    /**
     * Starts true, which agrees with the 270-degree rotation onCreate gives the progress chevron.
     */
    boolean progressOpen = true;
    /**
     * Starts false, which agrees with the parameters card being created GONE with its chevron at
     * 90 degrees.
     */
    boolean configOpen = false;
    LinearLayout configCard;
    LinearLayout configHeaderRow;
    View configChevron;
    TextView configSummary;
    LinearLayout flowRow;
    JSONObject flowInfo;
    JSONObject job;
    String flowJobId = "";

    /** Time of the last flow sync. */
    long lastFlowSync = 0L;
    LinearLayout progressCard;
    LinearLayout progressBody;
    View progressChevron;
    LinearLayout messages;
    LinearLayout progressBar;
    TextView status, progressLabel, progressState, scriptStage, paramsValue;
    LinearLayout scriptBlock;
    LinearLayout scriptBar;

    /** Image and video model settings. */
    GenerationSettings genSettings;
    /**
     * These start as empty strings, not null; onCreate sets jobId and boundJobId together to the
     * same id when it resumes a job.
     */
    String jobId = "", last = "", requestId = "", draft = "", boundJobId = "";
    int generation;
    boolean busy, resultScrolled;
    ScrollView scroll;
    EditText input;
    TextView send;
    TextView durationButton;
    TextView skillButton;
    /**
     * These defaults equal the preference fallbacks read in onCreate, so a first launch and a
     * launch with no saved choice show the same skill.
     */
    String selectedSkill = "family-satire";
    String selectedSkillName = "中式家庭讽刺";
    JSONArray skillItems = new JSONArray();
    /**
     * The single thread runs its tasks one at a time in submission order, while the media pool
     * allows two tasks to run at once.
     */
    final ExecutorService io = Executors.newSingleThreadExecutor();
    final ExecutorService media = Executors.newFixedThreadPool(2);
    /**
     * Constructed without a Looper argument, so it binds to the looper of the thread that creates
     * the activity, which is the main thread; poll reruns load() whenever it is posted here.
     */
    final Handler timer = new Handler();
    final Runnable poll = () -> load();
    final HashMap<String, ClipPlayer> clipPlayers = new HashMap<>();
    int pendingClip = -1;
    final HashMap<String, Boolean> sectionOpen = new HashMap<>();
    final HashMap<String, Boolean> fullOpen = new HashMap<>();

    /**
     * Vertical column helper; row() below keeps LinearLayout's default horizontal orientation and
     * only centers its children vertically.
     */
    LinearLayout col() { var view = new LinearLayout(this); view.setOrientation(LinearLayout.VERTICAL); return view; }
    int dp(int value) { return NativeDesign.dp(this, value); }
    /**
     * The spacer is one pixel wide and top dp tall, so gap(parent, 8) inserts an 8dp vertical gap
     * into a column.
     */
    void gap(LinearLayout parent, int top) { var spacer = new View(this); parent.addView(spacer, new LinearLayout.LayoutParams(1, dp(top))); }
    LinearLayout row() { var view = new LinearLayout(this); view.setGravity(Gravity.CENTER_VERTICAL); return view; }

    /**
     * Every label starts in the dark body color at the given size and weight; callers change the
     * color afterwards where they need another one.
     */
    TextView text(String value, int size, boolean bold) {
        var view = new TextView(this);
        NativeDesign.type(view, size, 0xFF191C1F, bold);
        view.setText(value);
        return view;
    }

    /** A one-pixel divider line. */
    View thinLine() {
        var line = new View(this);
        line.setBackgroundColor(0xFFF0F1F6);
        line.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, Math.max(1, dp(1))));
        return line;
    }

    /** Short label: seconds, or minutes when the value is a whole number of minutes. */
    String durationLabel(int seconds) {
        // For example, 45 gives "45 秒", 120 gives "2 分钟", and 90 gives "90 秒" because 90 is not a
        // whole number of minutes.
        return seconds < 60 ? seconds + " 秒"
                : seconds % 60 == 0 ? seconds / 60 + " 分钟"
                : seconds + " 秒";
    }

    @Override
    public void onCreate(Bundle saved) {
        super.onCreate(saved);
        api = new NativeApi(this);
        api.setFeatureId("script-gen");
        session = api.sessionValue();
        genSettings = GenerationSettings.load(this);
        // key() is built from session, so session must be read before any of these preference
        // lookups.
        scriptSeconds = getPreferences(MODE_PRIVATE).getInt(key() + "-seconds", 120);
        reviewTotalSeconds = scriptSeconds;
        selectedSkill = getPreferences(MODE_PRIVATE).getString(key() + "-skill", "family-satire");
        selectedSkillName = getPreferences(MODE_PRIVATE).getString(key() + "-skill-name", "中式家庭讽刺");
        getWindow().setStatusBarColor(0xFFF4F6FB);
        getWindow().setNavigationBarColor(0xFFF4F6FB);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        var outer = col(); outer.setBackgroundColor(0xFFF4F6FB);
        // This must be set before jobKey() is called further down, because the saved job id is
        // stored separately for each mode.
        plainMode = getIntent().getBooleanExtra("scriptMode", false);

        /* A quiet top bar: native back button, product brand, and the creation-history shortcut. */
        var top = row();
        top.setPadding(dp(12), dp(8), dp(14), dp(4));
        top.addView(NativeDesign.back(this, this::finish), new LinearLayout.LayoutParams(dp(44), dp(44)));
        var brand = row();
        // getIdentifier resolves the drawable by name at run time and returns 0 when no such
        // resource exists.
        var mark = new ImageView(this); mark.setImageResource(getResources().getIdentifier("ic_office", "drawable", getPackageName()));
        mark.setContentDescription("灵动AI Logo"); brand.addView(mark, new LinearLayout.LayoutParams(dp(26), dp(26)));
        var title = text("灵动AI", 16, true);
        var brandTitleParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        brandTitleParams.leftMargin = dp(7); brand.addView(title, brandTitleParams);
        // Zero width with weight 1 lets the brand take all spare width, which pushes the history
        // button to the right edge.
        top.addView(brand, new LinearLayout.LayoutParams(0, dp(44), 1));
        var record = text("记录", 12, true);
        record.setTextColor(0xFF494FDF); record.setGravity(Gravity.CENTER); record.setPadding(dp(14), 0, dp(14), 0);
        record.setMinHeight(dp(44)); record.setBackground(NativeDesign.surface(this, 0xFFEEEEFE, 0xFFF5F4FF, 10, 0xFFDEDFF5));
        record.setContentDescription("创作记录");
        record.setOnClickListener(view -> history()); NativeMotion.bind(record);
        top.addView(record, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, dp(44)));
        outer.addView(top);

        /* Title and subtitle for the current mode. */
        var headerBlock = col();
        headerBlock.setPadding(dp(18), dp(12), dp(18), dp(18));
        headerBlock.addView(text(plainMode ? "剧本生成" : "超级智能体", 26, true));
        gap(headerBlock, 6);
        var introText = text(plainMode ? "只写剧本，不进入分镜与视频" : "从选题到成片，一个入口完成", 12, false);
        introText.setTextColor(0xFF505A63); headerBlock.addView(introText);
        outer.addView(headerBlock);

        /* The progress card starts hidden. */
        var progressPanel = col();
        progressPanel.setPadding(dp(14), dp(12), dp(14), dp(12));
        progressPanel.setBackground(NativeDesign.surface(this, 0xFFFFFFFF, 0xFFFAFBFF, 14, 0xFFE6E8F0));
        progressCard = progressPanel;
        progressPanel.setVisibility(View.GONE);
        var progressHead = row();
        progressHead.setPadding(0, 0, 0, 0);
        progressHead.addView(text("制作进度", 13, true));
        var progressToggle = row();
        progressToggle.setPadding(dp(12), dp(6), dp(2), dp(6));
        progressLabel = text("", 12, true); progressLabel.setTextColor(0xFF494FDF);
        progressLabel.setGravity(Gravity.RIGHT);
        // In these layout params -2 stands for WRAP_CONTENT and -1 for MATCH_PARENT.
        progressToggle.addView(progressLabel, new LinearLayout.LayoutParams(-2, -2));
        var progressChevronHolder = new FrameLayout(this);
        progressChevronHolder.addView(new NativeIcon(this, "chevron", 0xFF8B90A0), new FrameLayout.LayoutParams(dp(13), dp(13), Gravity.CENTER));
        var progressChevronParams = new LinearLayout.LayoutParams(dp(16), dp(16)); progressChevronParams.leftMargin = dp(6);
        progressToggle.addView(progressChevronHolder, progressChevronParams);
        progressChevron = progressChevronHolder; progressToggle.setContentDescription("收起或展开制作进度");
        // Both this toggle and the header row below flip the same flag, so a tap anywhere on the
        // header collapses or expands the body.
        progressToggle.setOnClickListener(view -> setProgressOpen(!progressOpen));
        NativeMotion.bind(progressToggle);
        progressHead.addView(progressToggle, new LinearLayout.LayoutParams(0, -2, 1));
        progressHead.setContentDescription("制作进度，点右侧收起或展开");
        progressHead.setOnClickListener(view -> setProgressOpen(!progressOpen));
        progressPanel.addView(progressHead);
        progressBody = col(); progressBody.setPadding(0, dp(9), 0, 0);
        progressBar = row(); progressBody.addView(progressBar, new LinearLayout.LayoutParams(-1, dp(6)));
        gap(progressBody, 8);
        progressState = text("", 11, false); progressState.setTextColor(0xFF505A63);
        progressState.setLineSpacing(dp(2), 1);
        progressBody.addView(progressState);
        scriptBlock = col(); scriptBlock.setPadding(0, dp(10), 0, 0);
        var scriptHead = row(); scriptHead.addView(text("剧本生成", 11, true), new LinearLayout.LayoutParams(0, -2, 1));
        scriptStage = text("", 10, true); scriptStage.setTextColor(0xFF494FDF); scriptStage.setGravity(Gravity.RIGHT);
        scriptHead.addView(scriptStage); scriptBlock.addView(scriptHead);
        gap(scriptBlock, 6);
        scriptBar = row();
        scriptBlock.addView(scriptBar, new LinearLayout.LayoutParams(-1, dp(5)));
        progressBody.addView(scriptBlock);
        progressPanel.addView(progressBody);
        // Rotates the chevron to 270 so the arrow agrees with progressOpen starting true; the body
        // itself is never hidden here.
        if (progressChevron != null) progressChevron.setRotation(270);
        var progressParams = new LinearLayout.LayoutParams(-1, -2);
        progressParams.leftMargin = dp(16); progressParams.rightMargin = dp(16); progressParams.topMargin = dp(2); outer.addView(progressPanel, progressParams);

        /*
         * Creation parameters: a collapsible header with a summary, and a card holding duration,
         * script skill, generation settings (full agent only) and the rules.
         */
        gap(outer, 10);
        var configHeader = row();
        configHeader.setPadding(dp(14), dp(11), dp(12), dp(11));
        configHeader.setBackground(NativeDesign.surface(this, 0xFFFFFFFF, 0xFFFAFBFF, 14, 0xFFE6E8F0));
        configHeaderRow = configHeader;
        configHeader.addView(text("创作参数", 13, true));
        configSummary = text("", 11, false); configSummary.setTextColor(0xFF505A63);
        configSummary.setSingleLine(true); configSummary.setEllipsize(TextUtils.TruncateAt.END);
        var configSummaryParams = new LinearLayout.LayoutParams(0, -2, 1);
        configSummaryParams.leftMargin = dp(10); configHeader.addView(configSummary, configSummaryParams);
        var configChevronHolder = new FrameLayout(this);
        configChevronHolder.addView(new NativeIcon(this, "chevron", 0xFF8B90A0), new FrameLayout.LayoutParams(dp(14), dp(14), Gravity.CENTER));
        // 90 degrees marks the closed state, matching configOpen starting false.
        configChevronHolder.setRotation(90);
        configChevron = configChevronHolder;
        configHeader.addView(configChevron, new LinearLayout.LayoutParams(dp(15), dp(15)));
        configHeader.setContentDescription("展开或收起创作参数");
        configHeader.setOnClickListener(view -> setConfigOpen(!configOpen));
        var configHeaderParams = new LinearLayout.LayoutParams(-1, -2);
        configHeaderParams.leftMargin = dp(16); configHeaderParams.rightMargin = dp(16);
        outer.addView(configHeader, configHeaderParams);

        gap(outer, 8);
        var flowCard = col(); flowCard.setPadding(dp(12), dp(10), dp(12), dp(10)); NativeDesign.card(flowCard); configCard = flowCard;
        var flowParams = new LinearLayout.LayoutParams(-1, -2); flowParams.leftMargin = dp(16); flowParams.rightMargin = dp(16);
        outer.addView(flowCard, flowParams);
        // refreshConfigSummary has to run after configSummary exists and after genSettings has
        // been loaded, both of which are true by this point.
        flowCard.setVisibility(View.GONE); configChevron.setRotation(90); refreshConfigSummary();
        flowRow = new LinearLayout(this);
        flowRow.setGravity(Gravity.CENTER);
        flowRow.setPadding(dp(6), dp(8), dp(6), dp(8));
        flowRow.setBackground(NativeDesign.surface(this, 0xFFF7F8FC, 0xFFF7F8FC, 14, 0));
        flowCard.addView(flowRow);

        gap(flowCard, 8); flowCard.addView(thinLine());
        var durationRow = row(); durationRow.setPadding(dp(4), dp(11), dp(4), dp(11));
        durationRow.addView(text("成片时长", 14, true), new LinearLayout.LayoutParams(0, -2, 1));
        durationButton = text(durationLabel(scriptSeconds) + "  ›", 14, true);
        durationButton.setTextColor(0xFF494FDF); durationButton.setGravity(Gravity.CENTER);
        durationButton.setSingleLine(true); durationButton.setPadding(dp(10), dp(5), dp(10), dp(5));
        durationButton.setBackground(NativeDesign.surface(this, 0xFFEEEFFF, 0xFFEEEFFF, 9, 0));
        durationRow.addView(durationButton);
        durationRow.setContentDescription("成片时长，" + scriptSeconds + "秒");
        durationRow.setOnClickListener(view -> chooseScriptDuration());
        NativeMotion.bind(durationRow);
        flowCard.addView(durationRow);
        flowCard.addView(thinLine());
        var skillRow = row(); skillRow.setPadding(dp(4), dp(11), dp(4), dp(11));
        skillRow.addView(text("剧本 Skill", 14, true), new LinearLayout.LayoutParams(0, -2, 1));
        skillButton = text(selectedSkillName + "  ›", 14, true);
        skillButton.setTextColor(0xFF494FDF); skillButton.setGravity(Gravity.CENTER);
        skillButton.setSingleLine(true); skillButton.setEllipsize(TextUtils.TruncateAt.END);
        skillButton.setMaxWidth(dp(170)); skillButton.setPadding(dp(10), dp(5), dp(10), dp(5));
        skillButton.setBackground(NativeDesign.surface(this, 0xFFEEEFFF, 0xFFEEEFFF, 9, 0));
        skillRow.addView(skillButton);
        skillRow.setContentDescription("剧本 Skill，" + selectedSkillName);
        skillRow.setOnClickListener(view -> chooseSkill()); NativeMotion.bind(skillRow);
        flowCard.addView(skillRow);
        flowCard.addView(thinLine());

        // The generation-settings row is built only in full agent mode; script-only mode skips
        // straight to the rules row.
        if (!plainMode) {
            var imageRow = row(); imageRow.setPadding(dp(4), dp(11), dp(4), dp(11));
            imageRow.addView(text("生成参数", 14, true), new LinearLayout.LayoutParams(0, -2, 1));
            // paramsValue is assigned only inside this branch, so in script-only mode onCreate
            // leaves it null.
            paramsValue = text(genSettings.summary() + "  ›", 12, false);
            paramsValue.setTextColor(0xFF505A63); paramsValue.setSingleLine(true);
            paramsValue.setEllipsize(TextUtils.TruncateAt.END); paramsValue.setMaxWidth(dp(210));
            imageRow.addView(paramsValue);
            imageRow.setContentDescription("图片模型、视频模型与画面比例");
            imageRow.setOnClickListener(view -> GenerationSettings.show(this, genSettings, this::pushFlowParams));
            NativeMotion.bind(imageRow);
            flowCard.addView(imageRow);
            flowCard.addView(thinLine());
        }

        var rulesRow = row(); rulesRow.setPadding(dp(4), dp(11), dp(4), dp(11));
        rulesRow.addView(text("创作规则", 14, true), new LinearLayout.LayoutParams(0, -2, 1));
        var rulesSummary = text("10/15 秒 · 4:3 · 8K  ›", 12, false); rulesSummary.setTextColor(0xFF505A63);
        rulesRow.addView(rulesSummary); rulesRow.setContentDescription("查看短视频剧本规则");
        rulesRow.setOnClickListener(view -> RulesSheet.show(this)); NativeMotion.bind(rulesRow);
        flowCard.addView(rulesRow);

        /* The message list fills the remaining space; scrolling down collapses the open parameters. */
        scroll = new ScrollView(this); scroll.setFillViewport(true); scroll.setVerticalScrollBarEnabled(false);
        scroll.setClipToPadding(false);
        scroll.setOnScrollChangeListener((view, nextX, nextY, previousX, previousY) -> {
            // Only a downward jump of more than 24dp in a single callback closes the open card;
            // small drags and upward scrolls leave it open. With dp(24) equal to 24, moving from
            // 100 to 130 closes it, but moving from 100 to 120 does not.
            if (configOpen && nextY > previousY + dp(24)) setConfigOpen(false);
        });
        messages = col(); messages.setPadding(dp(16), dp(14), dp(16), dp(16));
        scroll.addView(messages);
        // Zero height with weight 1 makes the message list fill whatever space the header, cards
        // and composer leave.
        var scrollParams = new LinearLayout.LayoutParams(-1, 0, 1); scrollParams.topMargin = dp(8);
        outer.addView(scroll, scrollParams);

        /* The input composer stays above the keyboard. */
        var composer = col();
        composer.setPadding(dp(10), dp(8), dp(10), dp(8));
        composer.setBackground(NativeDesign.surface(this, 0xFFFFFFFF, 0xFFFFFFFF, 16, 0xFFE3E6EF));
        composer.setElevation(0);
        var inputLine = row(); inputLine.setPadding(dp(6), 0, 0, 0);
        input = new EditText(this);
        input.setHint("输入题材、链接或修改要求…");
        input.setContentDescription("剧本创作输入框");
        NativeDesign.scrollableEditor(input);
        NativeDesign.type(input, 15, 0xFF191C1F, false); input.setHintTextColor(0xFF707783); input.setBackground(null);
        // IME_FLAG_NO_EXTRACT_UI keeps the keyboard from switching to full-screen extract editing,
        // and the field grows from one to at most five visible lines.
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE); input.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        input.setMinLines(1); input.setMaxLines(5); input.setPadding(0, dp(10), dp(8), dp(10));
        inputLine.addView(input, new LinearLayout.LayoutParams(0, -2, 1));
        send = NativeDesign.button(this, "发送", true, this::submit); send.setMinHeight(dp(44)); send.setPadding(dp(15), dp(10), dp(15), dp(10));
        inputLine.addView(send, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, dp(44)));
        composer.addView(inputLine);
        var composerParams = new LinearLayout.LayoutParams(-1, -2); composerParams.leftMargin = dp(12); composerParams.rightMargin = dp(12); composerParams.bottomMargin = dp(10); outer.addView(composer, composerParams);
        NativeActivity.fitAboveKeyboard(composer);

        /* The status view is kept but not attached to the layout. */
        status = text("", 11, false); status.setTextColor(0xFF68717F);
        renderSteps(null);
        setContentView(outer);
        NativeMotion.bind(outer);
        // Skills are fetched on every launch, whether or not a job is resumed below.
        fetchSkills();

        var resumeJobId = getIntent().getStringExtra("jobId");
        // An id passed in the intent takes priority over the one saved in preferences.
        if (resumeJobId != null && !resumeJobId.isEmpty()) { jobId = resumeJobId; boundJobId = resumeJobId; }
        else {
            var savedJobId = getPreferences(MODE_PRIVATE).getString(jobKey(), "");
            // With no job id from either source, the screen shows the guide and returns early, so
            // load() is not called.
            if (savedJobId.isEmpty()) { guide(); return; }
            jobId = savedJobId; boundJobId = savedJobId;
        }
        load();
    }

    void setProgressOpen(boolean nextOpen) {
        progressOpen = nextOpen;
        // The flag is stored before the null check, so a call made before the views exist still
        // records the requested state.
        if (progressBody == null) return;
        // Cancelling first stops a half-finished fade, so the new animation starts from the
        // current alpha and offset.
        progressBody.animate().cancel();
        if (nextOpen) {
            progressBody.setVisibility(View.VISIBLE); progressBody.setAlpha(0f); progressBody.setTranslationY(-dp(4));
            progressBody.animate().alpha(1f).translationY(0).setDuration(170).setInterpolator(NativeMotion.EASE).start();
        } else {
            // The end action rechecks progressOpen, so a reopen during the 130 ms fade-out is not
            // undone by hiding the body afterwards.
            progressBody.animate().alpha(0f).translationY(-dp(4)).setDuration(130).setInterpolator(NativeMotion.EASE)
                    .withEndAction(() -> { if (!progressOpen) progressBody.setVisibility(View.GONE); }).start();
        }
        if (progressChevron != null) progressChevron.animate().rotation(nextOpen ? 270 : 90).setDuration(170).start();
    }

    void setConfigOpen(boolean nextOpen) {
        // Unlike setProgressOpen, this returns before storing the flag, so configOpen stays
        // unchanged while the card does not exist.
        if (configCard == null) return;
        configOpen = nextOpen;
        configCard.animate().cancel();
        if (nextOpen) {
            configCard.setVisibility(View.VISIBLE); configCard.setAlpha(0f); configCard.setTranslationY(-dp(6));
            configCard.animate().alpha(1f).translationY(0).setDuration(160).setInterpolator(NativeMotion.EASE).start();
        } else {
            // The same recheck as in setProgressOpen keeps a quick reopen from being hidden when
            // this fade ends.
            configCard.animate().alpha(0f).translationY(-dp(6)).setDuration(130).setInterpolator(NativeMotion.EASE)
                    .withEndAction(() -> { if (!configOpen) configCard.setVisibility(View.GONE); }).start();
        }
        if (configChevron != null) configChevron.animate().rotation(nextOpen ? 270 : 90).setDuration(160).start();
    }

    void refreshConfigSummary() {
        if (configSummary == null) return;
        // For 120 seconds, the default skill, full agent mode and a ratio of 4:3, this gives "2 分钟
        // · 中式家庭讽刺 · 4:3". Script-only mode drops the ratio part, and a null genSettings falls
        // back to "4:3".
        configSummary.setText(durationLabel(scriptSeconds) + " · " + selectedSkillName
                + (plainMode ? "" : " · " + (genSettings == null ? "4:3" : genSettings.ratio)));
    }
    /**
     * nameUUIDFromBytes gives a name-based UUID, so the same session always maps to the same key
     * and the raw session string never appears in preference names.
     */
    String key() { return "script-chat-" + UUID.nameUUIDFromBytes(session.getBytes(StandardCharsets.UTF_8)); }
    /**
     * The "-script" and "-agent" suffixes let each mode remember its own last job under the same
     * session.
     */
    String jobKey() { return key() + (plainMode ? "-script" : "-agent"); }
}
