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

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.GradientDrawable;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds both the view references built in onCreate and the job state; the view fields stay null
 * until onCreate builds them, so the toggle and summary methods check them for null before
 * touching them.
 */
public final class ScriptChatActivity extends NativeActivity {
    /**
     * Decoded images wider than this many pixels are downsampled by powers of two in
     * loadImageInto.
     */
    private static final int IMAGE_MAX_WIDTH = 640;
    /**
     * Upper bound on downloaded image bytes; once the buffer exceeds it the download aborts and
     * the thumbnail stays empty.
     */
    private static final int IMAGE_MAX_BYTES = 20 * 1024 * 1024;
    private static final int THUMB_WIDTH_DP = 160;
    private static final int THUMB_MIN_HEIGHT_DP = 72;
    private static final int THUMB_MAX_HEIGHT_DP = 260;

    /**
     * Process-wide cache of poster bitmaps.
     *
     * Static, so posters outlive one activity instance; the media threads and the UI thread both
     * touch it, so every access is synchronized on the map itself. Keys are clip URLs, not poster
     * URLs.
     */
    static final HashMap<String, Bitmap> posterCache = new HashMap<>();
    /**
     * Passed to CreationDownloads.one by each card's download button.
     */
    NativeApi api;
    String session;
    /**
     * Starts at the same default as scriptSeconds and is overwritten with the restored
     * scriptSeconds during onCreate.
     *
     * `reviewTotalSeconds` follows `scriptSeconds` whenever a script duration is picked, but
     * `chooseReviewDuration` can change it on its own afterwards.
     */
    int reviewTotalSeconds = 120;
    /**
     * closed:
     * Checked inside the UI callback of `syncFlow`, so a flow result that arrives after this flag
     * is set is dropped.
     *
     * Checked in every background callback; once true, results are dropped instead of touching the
     * views.
     *
     * Checked in every UI-thread callback and delayed scroll, so no work touches the screen once
     * it is set.
     *
     * Read by playClip's delayed autoplay, which skips toggle once this is set.
     *
     * When true, the request callbacks clear `busy` and then return without touching views or
     * state.
     *
     * closed makes delayed callbacks do nothing after teardown; busy blocks load, submit and the
     * retry button while another action is in flight.
     *
     * Set only in onDestroy; UI-thread callbacks posted from background work check it before
     * touching views.
     *
     * plainMode:
     * When true, only step 0 is rendered, the progress card is hidden, `stageStates` leaves steps
     * 1–3 at 0 and `syncFlow` does nothing.
     *
     * When true, `create` asks for script-only output and omits the model and aspect-ratio fields;
     * the texts in `guide` and the filtering in `history` also depend on it.
     *
     * scrollToVideo:
     * One-shot request, consumed by the next renderVideoReview, to scroll to the bottom of
     * messages.
     *
     * videoAutoScrolled:
     * Once true, the automatic scroll to the clip card is not repeated on later renders.
     */
    boolean closed, plainMode, visible, videoAutoScrolled, scrollToVideo, wantVideoAnchor;

    /**
     * Chosen script length in seconds.
     *
     * Fallback duration in seconds, used only when the job carries no `input.durationSeconds`.
     */
    int scriptSeconds = 120;
    /**
     * Starts true, which agrees with the 270-degree rotation onCreate gives the progress chevron.
     *
     * Drives both the body visibility and the chevron angle in `updateProgress`: 270 degrees when
     * open, 90 when closed.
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
    /**
     * JSON of the current flow. Every method here reads it, and it is set to null after a
     * successful review or retry.
     *
     * Flow-level JSON used only by playClip to size the dialog player; when null, an empty
     * JSONObject goes to clipHeight instead.
     */
    JSONObject flowInfo;
    JSONObject job;
    String flowJobId = "";

    /**
     * Time of the last flow sync.
     *
     * Millisecond timestamp of the last accepted `syncFlow` call, used to allow at most one lookup
     * per 3000 ms.
     *
     * Stamped with the current time after each successful segment call.
     *
     * Set to the current time after a successful image edit.
     *
     * `last`, `flowInfo` and `lastFlowSync` are reset together after every successful submission,
     * just before `load` runs.
     */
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
     *
     * last:
     * Reset to empty in `syncFlow` right before the current job is bound again with a changed
     * flow.
     *
     * Set to empty each time flowInfo is replaced or dropped, just before bind(job) or load()
     * runs.
     *
     * last is reset to empty after a successful image edit, just before bind(job).
     *
     * last holds the previous job JSON text so an unchanged poll skips the rebuild; boundJobId is
     * the job whose skill selection has already been applied.
     *
     * draft:
     * Fingerprint of the last create request; `create` compares against it to decide whether a new
     * `requestId` is needed.
     */
    String jobId = "", last = "", requestId = "", draft = "", boundJobId = "";
    /**
     * generation is read by load before each request and compared again when the response arrives,
     * so a response with a stale token is dropped.
     *
     * Incremented whenever a history card opens another job and again in onDestroy.
     */
    int generation;
    /**
     * busy:
     * Set before a review post and cleared on the UI thread when it finishes, so a second tap
     * while a post is in flight is ignored.
     *
     * Set on the UI thread before a post and cleared in both its success and failure callbacks, so
     * only one review or retry is in flight at a time.
     *
     * Set before a segment request and cleared on the UI thread on both success and failure; click
     * handlers check it and do nothing while a request is in flight.
     *
     * busy is true only while an image-edit request is running, and editCharacter refuses to open
     * while it is set.
     *
     * `busy` is set before a request starts and cleared on the UI thread on both the success and
     * failure paths; `closed` makes those callbacks return without touching any view.
     */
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
     *
     * Single thread, so flow lookups run one at a time in submission order.
     *
     * Review submissions run here one at a time, off the UI thread.
     *
     * A single thread, so posts are sent one at a time in the order they were queued.
     *
     * Single thread, so network calls run one at a time in the order they were submitted.
     *
     * A single thread keeps network calls off the UI thread and runs them one at a time, in the
     * order they were submitted.
     *
     * One worker thread, so network requests run one at a time off the UI thread and their results
     * come back in request order.
     *
     * One worker thread, so submissions and the skill and history fetches run one at a time, in
     * the order they were queued.
     *
     * A single thread, so requests submitted here, such as deletes, run one at a time in
     * submission order.
     */
    final ExecutorService io = Executors.newSingleThreadExecutor();
    /**
     * Image downloads run here, at most two at once, separate from review posts so thumbnails
     * never delay a submission.
     */
    final ExecutorService media = Executors.newFixedThreadPool(2); // 封面下载 + 抽帧
    /**
     * Constructed without a Looper argument, so it binds to the looper of the thread that creates
     * the activity, which is the main thread; poll reruns load() whenever it is posted here.
     *
     * Bound to the looper of the thread that constructs the activity; the poll runnable is always
     * posted and removed through this handler, so removeCallbacks(poll) cancels any pending
     * refresh.
     *
     * Bound to the thread that constructs the activity; onPause removes poll from it and onDestroy
     * clears every pending callback.
     */
    final Handler timer = new Handler();
    final Runnable poll = () -> load();
    /**
     * Players keyed by string; releaseClips releases all of them and empties the map.
     *
     * Inline players created by clipCard, keyed "clip-" plus the zero-based position; a later card
     * for the same position replaces the entry.
     *
     * toggle walks a copy of these values to pause every player except the one tapped.
     */
    final HashMap<String, ClipPlayer> clipPlayers = new HashMap<>();
    /**
     * Zero-based position of the one draft or failed clip whose main button is live; every other
     * draft or failed clip gets a waiting button naming pendingClip + 1. The default -1 matches no
     * position.
     *
     * Starts at -1, and buildVideoBody overwrites it with firstPendingClip on every render that
     * has clips.
     */
    int pendingClip = -1;
    /**
     * Per-card open state chosen by the user; a missing key means the card's computed default
     * applies.
     */
    final HashMap<String, Boolean> sectionOpen = new HashMap<>();
    /**
     * Per-block "show full text" state; a missing key counts as collapsed.
     */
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

    /*
     * Draws the progress of a four-step pipeline (script, storyboard, images, video) from a script job
     * JSON in `job` and an optional linked flow JSON in `flowInfo`. `renderSteps` turns them into
     * per-step state codes through `stageStates`, builds one card per step, then calls
     * `updateProgress`. `updateProgress` redraws the segmented bar and summary and then calls
     * `updateScriptProgress`, which appends the script line to that summary. `syncFlow` runs on the
     * single background executor to find the flow whose `scriptJobId` matches the job. It then stores
     * the flow on the UI thread and rebinds when the flow's status or revision changes. In plain mode
     * only the script step is shown, and flow sync and downstream navigation are skipped.
     */

    /**
     * Rebuilds the step row from scratch on every call and does nothing until `flowRow` exists.
     */
    void renderSteps(JSONObject state) {
        if (flowRow == null) return;
        flowRow.removeAllViews();
        int[] states = stageStates(state);
        if (plainMode) {
            // Plain mode shows only the script card, which then takes the whole row width.
            flowRow.addView(flowCard(0, states[0], "剧本生成"), new LinearLayout.LayoutParams(0, -2, 1.0F));
            updateProgress(states);
            return;
        }
        String[] titles = {"剧本生成", "分镜生成", "图片生成", "视频生成"};
        for (int index = 0; index < 4; index++) {
            // Dividers go only between cards, so four cards get three 1dp dividers with 3dp side
            // margins.
            if (index > 0) {
                View divider = new View(this);
                divider.setBackgroundColor(-1183498);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dp(1), dp(38));
                params.leftMargin = dp(3);
                params.rightMargin = dp(3);
                flowRow.addView(divider, params);
            }
            // Width 0 with weight 1 splits the row evenly among the cards, whatever the divider
            // count.
            flowRow.addView(flowCard(index, states[index], titles[index]), new LinearLayout.LayoutParams(0, -2, 1.0F));
        }
        updateProgress(states);
    }

    /* State codes: 0 not started, 1 running, 2 awaiting review, 3 done, 4 failed. */
    LinearLayout flowCard(int index, int state, String title) {
        boolean done = state == 3;
        boolean review = state == 2;
        boolean running = state == 1;
        boolean failed = state == 4;
        LinearLayout card = col();
        card.setGravity(Gravity.CENTER);
        card.setPadding(dp(2), dp(7), dp(2), dp(7));
        if (running) {
            card.setBackground(NativeDesign.surface(this, -723457, -723457, 12, -2104833));
        } else if (review) {
            card.setBackground(NativeDesign.surface(this, -1814, -1814, 12, -991043));
        } else if (failed) {
            card.setBackground(NativeDesign.surface(this, -134669, -134669, 12, -993828));
        }
        FrameLayout badge = new FrameLayout(this);
        GradientDrawable circle = new GradientDrawable();
        circle.setShape(GradientDrawable.OVAL);
        // Only one flag can be true because each tests a different code, so the chain order
        // matters only for reading.
        circle.setColor(done ? -1443599 : review ? -3626 : failed ? -269079 : running ? -11972641 : -854791);
        if (done) {
            circle.setStroke(dp(1), -3151138);
        }
        if (review) {
            circle.setStroke(dp(1), -991304);
        }
        badge.setBackground(circle);
        String icon = index == 0 ? "doc" : index == 1 ? "pen" : index == 2 ? "image" : "video";
        badge.addView(new NativeIcon(this, icon,
                done ? -15820178 : review ? -6264302 : failed ? -5040068 : running ? -1 : -6643276),
                new FrameLayout.LayoutParams(dp(18), dp(18), Gravity.CENTER));
        card.addView(badge, new LinearLayout.LayoutParams(dp(34), dp(34)));
        gap(card, 6);
        TextView name = text(title, 11, true);
        // The title is dimmed for not-started and also for failed steps; only done, running and
        // review titles use the dark color.
        name.setTextColor(!done && !running && !review ? -8551016 : -15131617);
        name.setGravity(Gravity.CENTER);
        name.setSingleLine(true);
        // Shrinks the title from 11sp down to 9sp in 1sp steps so long titles stay on one line.
        name.setAutoSizeTextTypeUniformWithConfiguration(9, 11, 1, TypedValue.COMPLEX_UNIT_SP);
        card.addView(name, new LinearLayout.LayoutParams(-1, -2));
        gap(card, 3);
        String label;
        if (state == 3) {
            label = "已完成";
        } else if (state == 2) {
            label = "待审核";
        } else if (state == 1) {
            label = "进行中";
        } else if (state == 4) {
            label = "未完成";
        } else {
            label = "待开始";
        }
        int labelColor = state == 3 ? -15820178 : state == 2 ? -6264302 : state == 1 ? -11972641
                : state == 4 ? -5040068 : -6051400;
        // Bold for every known state; only codes outside 1–4 get a regular-weight label.
        TextView stateText = text(label, 9, done || review || running || failed);
        stateText.setTextColor(labelColor);
        stateText.setGravity(Gravity.CENTER);
        stateText.setSingleLine(true);
        card.addView(stateText, new LinearLayout.LayoutParams(-1, -2));
        // For index 2, title "图片生成" and state 0, this reads "第3步 图片生成，待开始".
        card.setContentDescription("第" + (index + 1) + "步 " + title + "，" + label);
        card.setOnClickListener(view -> openStep(index));
        NativeMotion.bind(card);
        return card;
    }

    /**
     * Proceeds only when not in plain mode, the job has an `artifacts.script` object, the status
     * is `done` or `awaiting_review`, and the job id is non-empty.
     */
    void syncFlow(final JSONObject state) {
        if (plainMode || state == null || state.optJSONObject("artifacts") == null
                || state.optJSONObject("artifacts").optJSONObject("script") == null) return;
        final String status = state.optString("status");
        if (!status.equals("done") && !status.equals("awaiting_review")) return;
        final String sourceJobId = state.optString("id");
        if (sourceJobId.isEmpty()) return;
        long now = System.currentTimeMillis();
        // The timestamp is stored before the lookup starts, so a failed lookup still blocks
        // retries for 3 s. Calls at t=1000 and t=3500 give 2500 < 3000, so the second is skipped
        // and `lastFlowSync` stays 1000.
        if (now - lastFlowSync < 3000L) return;
        lastFlowSync = now;
        io.execute(() -> {
            try {
                // Lists all flows and keeps the first row whose `scriptJobId` equals the job id; a
                // missing items array ends the loop at once.
                JSONArray rows = api.get("creative-flows").optJSONArray("items");
                JSONObject matched = null;
                for (int index = 0; rows != null && index < rows.length(); index++) {
                    JSONObject row = rows.optJSONObject(index);
                    if (row != null && sourceJobId.equals((row.optString("scriptJobId")))) {
                        matched = row;
                        break;
                    }
                }
                // A second request loads the full flow for the matched id. With no match the
                // result is null, which clears `flowInfo` below.
                JSONObject full = matched == null ? null : api.get("creative-flows/" + matched.optString("id")).optJSONObject("flow");
                JSONObject result = full;
                runOnUiThread(() -> {
                    if (closed) return;
                    // Changes are detected by a "status:revision" string. Going from
                    // "images_generating:3" to "awaiting_images_review:4" triggers a rebind. An
                    // unchanged pair, or null both before and after (both ""), does not.
                    String before = flowInfo == null ? "" : flowInfo.optString("status") + ":" + flowInfo.optInt("revision");
                    flowInfo = result;
                    String after = result == null ? "" : result.optString("status") + ":" + result.optInt("revision");
                    if (!before.equals(after) && job != null) {
                        last = "";
                        bind(job);
                    }
                });
            } catch (Exception error) {
                // Flow lookup failures are ignored.
            }
        });
    }

    /* Opens the screen for the given downstream step. */
    void openStep(int stage) {
        // Step 0 has no target screen and returns silently.
        if (stage == 0) return;
        if (plainMode) {
            NativeDesign.notice(this, "剧本生成只产出剧本，不进入后续步骤");
            return;
        }
        String seedPrompt = seedText();
        // An empty seed means no script text is available yet, so navigation stops with a notice.
        if (seedPrompt.isEmpty()) {
            NativeDesign.notice(this, "先完成第 1 步剧本，再继续后面的步骤");
            return;
        }
        // Step 1 opens `LocalAIActivity` in storyboard mode with the full seed and the job id.
        // Step 2 opens image generation and any other stage opens video generation. Both of these
        // get the seed cut to its first 600 characters; a 1000-character script sends 600.
        Intent next = stage == 1
                ? new Intent(this, LocalAIActivity.class).putExtra("storyboardMode", true)
                .putExtra("featureId", "prompt").putExtra("seedPrompt", seedPrompt)
                .putExtra("scriptJobId", jobId)
                : stage == 2
                ? new Intent(this, ImageGenerationActivity.class).putExtra("featureId", "image-generation")
                .putExtra("seedPrompt", seedPrompt.length() > 600 ? seedPrompt.substring(0, 600) : seedPrompt)
                : new Intent(this, VideoGenerationActivity.class).putExtra("featureId", "video-generation")
                .putExtra("seedPrompt", seedPrompt.length() > 600 ? seedPrompt.substring(0, 600) : seedPrompt);
        startActivity(next);
    }

    /* True when no flow is known yet or the flow is still at an unfinished stage. */
    boolean flowPending() {
        // A missing flow counts as pending. A status of `done`, an empty status or any unlisted
        // value returns false.
        if (flowInfo == null) return true;
        String value = flowInfo.optString("status", "");
        return value.equals("awaiting_storyboard_review")
                || value.startsWith("storyboard_")
                || value.startsWith("images_")
                || value.equals("awaiting_images_review")
                || value.equals("awaiting_video_setup")
                || value.equals("videos_generating")
                || value.startsWith("video_")
                || value.equals("awaiting_video_review")
                || value.equals("awaiting_video_prompt_review");
    }

    /* Maps the script job and the linked flow to the four step states
     * (0 not started, 1 running, 2 awaiting review, 3 done, 4 failed). */
    int[] stageStates(JSONObject scriptJob) {
        int[] out = new int[]{0, 0, 0, 0};
        // With no job, all four steps stay at 0.
        if (scriptJob == null) return out;
        String stage = scriptJob.optString("status");
        JSONObject artifacts = scriptJob.optJSONObject("artifacts");
        boolean script = artifacts != null && artifacts.optJSONObject("script") != null;
        // `awaiting_review` without a script artifact is shown as running (1), not as review.
        // Statuses such as `cancelled` leave step 0 at 0.
        if (stage.equals("failed")) out[0] = 4;
        else if (stage.equals("awaiting_review")) out[0] = script ? 2 : 1;
        else if (stage.equals("done")) out[0] = 3;
        else if (stage.equals("queued") || stage.equals("running")) out[0] = 1;
        if (plainMode) return out;

        // Without a flow, the stage is empty and the counts are zero, so steps 1–3 can only stay
        // at 0.
        String flowStage = flowInfo == null ? "" : flowInfo.optString("status");
        boolean hasShots = flowInfo != null && !flowInfo.optString("storyboard").isEmpty();
        int imageCount = flowInfo == null || flowInfo.optJSONArray("images") == null ? 0 : flowInfo.optJSONArray("images").length();
        boolean imagesApproved = flowInfo != null && flowInfo.optLong("imagesApprovedAt") > 0L;
        int videoCount = flowInfo == null || flowInfo.optJSONArray("videos") == null ? 0 : flowInfo.optJSONArray("videos").length();
        boolean pastImages = flowStage.startsWith("images_") || flowStage.equals("awaiting_images_review")
                || flowStage.equals("awaiting_video_setup") || flowStage.startsWith("video_")
                || flowStage.equals("videos_generating") || flowStage.equals("awaiting_video_review")
                || flowStage.equals("done");
        boolean pastVideoSetup = flowStage.equals("awaiting_video_setup") || flowStage.startsWith("video_")
                || flowStage.equals("videos_generating") || flowStage.equals("awaiting_video_review")
                || flowStage.equals("done");

        // The storyboard step counts as done once the flow is past images, or as soon as the
        // storyboard text is non-empty. For example, status `storyboard_generating` with
        // storyboard text already present gives 3.
        if (pastImages || hasShots) out[1] = 3;
        else if (flowStage.equals("awaiting_storyboard_review")) out[1] = 2;
        else if (flowStage.startsWith("storyboard_")) out[1] = 1;

        // Order of precedence: past video setup or an approval timestamp, then review, then
        // generating or queued, and finally any existing images count as done. Status
        // `storyboard_generating` with 2 images gives 3.
        if (pastVideoSetup || imagesApproved) out[2] = 3;
        else if (flowStage.equals("awaiting_images_review")) out[2] = 2;
        else if (flowStage.equals("images_generating") || flowStage.equals("images_queued")) out[2] = 1;
        else if (imageCount > 0) out[2] = 3;

        // `awaiting_video_prompt_review` does not start with `video_prompt`, so it falls through
        // to the video-count check. When videos exist, this sets 2 because `out[3]` is still 0 at
        // that point.
        if (flowStage.equals("done")) out[3] = 3;
        else if (flowStage.equals("awaiting_video_review")) out[3] = 2;
        else if (flowStage.equals("videos_generating") || flowStage.startsWith("video_prompt")) out[3] = 1;
        else if (videoCount > 0) out[3] = Math.max(out[3], 2);
        return out;
    }

    /**
     * Appends a card under `messages` with a spinning ring, a title and a stop button that sends
     * the `cancel` action. The title copies the status text at call time and is not updated later.
     */
    void showRunningCard() {
        gap(messages, 16);
        LinearLayout card = col();
        card.setPadding(dp(14), dp(14), dp(12), dp(14));
        card.setBackground(NativeDesign.surface(this, -1, -328705, 16, -1578510));
        LinearLayout line = row();
        line.setGravity(Gravity.CENTER_VERTICAL);
        FrameLayout ringBox = new FrameLayout(this);
        GradientDrawable ringBackground = new GradientDrawable();
        ringBackground.setCornerRadius(dp(12));
        ringBackground.setColor(-920833);
        ringBox.setBackground(ringBackground);
        ringBox.addView(new RunningRing(this, -11972641, 2.6F), new FrameLayout.LayoutParams(dp(24), dp(24), Gravity.CENTER));
        line.addView(ringBox, new LinearLayout.LayoutParams(dp(40), dp(40)));
        LinearLayout texts = col();
        LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(0, -2, 1.0F);
        textParams.leftMargin = dp(12);
        TextView title = text(status.getText().toString(), 14, true);
        title.setTextColor(-15131617);
        title.setLineSpacing(dp(2), 1.0F);
        texts.addView(title);
        gap(texts, 4);
        TextView hint = text("完成后自动进入下一步", 11, false);
        hint.setTextColor(-11511197);
        texts.addView(hint);
        line.addView(texts, textParams);
        TextView stop = text("停止", 12, true);
        stop.setTextColor(-5040068);
        stop.setGravity(Gravity.CENTER);
        stop.setPadding(dp(14), dp(9), dp(14), dp(9));
        stop.setBackground(NativeDesign.surface(this, -134669, -134669, 12, 0));
        stop.setContentDescription("停止当前创作");
        LinearLayout.LayoutParams stopParams = new LinearLayout.LayoutParams(-2, -2);
        stopParams.leftMargin = dp(10);
        line.addView(stop, stopParams);
        stop.setOnClickListener(view -> action("cancel", obj()));
        NativeMotion.bind(stop);
        card.addView(line);
        messages.addView(card);
    }

    void updateScriptProgress() {
        // Does nothing until both the script block and its bar exist; once they do, the block is
        // always made visible.
        if (scriptBlock == null || scriptBar == null) return;
        scriptBlock.setVisibility(View.VISIBLE);
        int color = -6643276;
        // With no job, draws 0% and a single empty bar spanning the full width.
        if (job == null) {
            scriptStage.setText("0%");
            scriptStage.setTextColor(-6643276);
            scriptBar.removeAllViews();
            View empty = new View(this);
            GradientDrawable emptyShape = new GradientDrawable();
            emptyShape.setCornerRadius(dp(2));
            emptyShape.setColor(-1775632);
            empty.setBackground(emptyShape);
            scriptBar.addView(empty, new LinearLayout.LayoutParams(-1, dp(5)));
            return;
        }
        String state = job.optString("status");
        JSONObject artifacts = job.optJSONObject("artifacts");
        JSONArray retries = artifacts == null ? null : artifacts.optJSONArray("retryHistory");
        int retryCount = retries == null ? 0 : retries.length();
        int percent;
        String description;
        // Percent mapping: queued 8, running analysis 28, other running 68, review/done/failed
        // 100, cancelled and unknown 0.
        if (state.equals("queued")) {
            percent = 8;
            description = "排队等待开始";
        } else if (state.equals("running")) {
            if (job.optString("phase").equals("analysis")) {
                // The attempt number is the retry count plus one; two `retryHistory` entries show
                // "第 3 次尝试".
                description = retryCount > 0
                        ? "正在分析题材与事件结构 · 第 " + (retryCount + 1) + " 次尝试"
                        : "正在分析题材与事件结构";
                percent = 28;
            } else {
                description = retryCount > 0 ? "正在写剧本 · 第 " + (retryCount + 1) + " 次尝试"
                        : "正在写剧本";
                percent = 68;
            }
            color = -11972641;
        } else if (state.equals("awaiting_review")) {
            description = "剧本已生成，等待你确认";
            color = -2778582;
            percent = 100;
        } else if (state.equals("done")) {
            description = "剧本已确认";
            color = -15820178;
            percent = 100;
        } else if (state.equals("failed")) {
            description = "剧本未完成，可重新生成";
            color = -5040068;
            percent = 100;
        } else if (state.equals("cancelled")) {
            description = "已停止";
            percent = 0;
        } else {
            description = "等待开始";
            percent = 0;
            color = -1446925;
        }
        // Failed shows "中断" instead of a percentage.
        scriptStage.setText(state.equals("failed") ? "中断" : percent + "%");
        // The state color is used only at 100%; below that the text uses -11972641, the running
        // color.
        scriptStage.setTextColor(percent >= 100 ? color : -11972641);
        scriptStage.setContentDescription(description);
        // The retry suffix is added after the content description is set, so it appears only in
        // the progress summary line.
        if (retryCount > 0 && (state.equals("awaiting_review") || state.equals("done"))) {
            description = description + " · 自动重试 " + retryCount + " 次";
        }
        scriptBar.removeAllViews();
        View filled = new View(this);
        GradientDrawable filledShape = new GradientDrawable();
        filledShape.setCornerRadius(dp(2));
        filledShape.setColor(color);
        filled.setBackground(filledShape);
        // Weights split the bar: at 28% the filled part has 28 and the rest 72, with a 4dp gap. At
        // 0% the filled part gets weight 2 against 100, so a sliver still shows. At 100% no rest
        // view is added.
        scriptBar.addView(filled, new LinearLayout.LayoutParams(0, dp(5), Math.max(percent, 2)));
        if (percent < 100) {
            View rest = new View(this);
            GradientDrawable restShape = new GradientDrawable();
            restShape.setCornerRadius(dp(2));
            restShape.setColor(-1446925);
            rest.setBackground(restShape);
            LinearLayout.LayoutParams restParams = new LinearLayout.LayoutParams(0, dp(5), 100 - percent);
            restParams.leftMargin = dp(4);
            scriptBar.addView(rest, restParams);
        }
        // Appends to whatever `progressState` holds. `updateProgress` sets the summary first on
        // each render, so the script line is added once per render.
        progressState.setText(progressState.getText() == null ? ""
                : progressState.getText().toString() + "\n剧本：" + description);
    }

    void updateProgress(int[] states) {
        // Requires both the card and the bar; in plain mode the whole card is hidden.
        if (progressCard == null || progressBar == null) return;
        if (plainMode) {
            progressCard.setVisibility(View.GONE);
            return;
        }
        progressCard.setVisibility(View.VISIBLE);
        // Visibility and rotation are changed only when they differ from the wanted value.
        if (progressBody != null && progressBody.getVisibility() != (progressOpen ? View.VISIBLE : View.GONE)) {
            progressBody.setVisibility(progressOpen ? View.VISIBLE : View.GONE);
        }
        if (progressChevron != null && Math.round(progressChevron.getRotation()) != (progressOpen ? 270 : 90)) {
            progressChevron.setRotation(progressOpen ? 270.0F : 90.0F);
        }
        // `current` is the first step that is running, in review or failed, and done steps are
        // counted separately. For states {3,2,0,0} this gives doneCount 1 and current 1.
        int current = -1;
        int doneCount = 0;
        for (int index = 0; index < states.length; index++) {
            if (states[index] == 3) {
                doneCount++;
            } else if (current < 0 && (states[index] == 1 || states[index] == 2 || states[index] == 4)) {
                current = index;
            }
        }
        // The total is fixed at 4 steps.
        progressLabel.setText("已完成 " + doneCount + " / 4 步");
        progressBar.removeAllViews();
        for (int index = 0; index < 4; index++) {
            View segment = new View(this);
            GradientDrawable shape = new GradientDrawable();
            shape.setCornerRadius(dp(3));
            shape.setColor(states[index] == 3 ? -15820178
                    : states[index] == 2 ? -2778582 : states[index] == 1 ? -11972641
                    : states[index] == 4 ? -5040068 : -1446925);
            segment.setBackground(shape);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, dp(6), 1.0F);
            if (index > 0) {
                params.leftMargin = dp(5);
            }
            progressBar.addView(segment, params);
        }
        String[] titles = {"剧本生成", "分镜生成", "图片生成", "视频生成"};
        String summary;
        if (doneCount == 4) {
            summary = "全部完成，成片都在下面的分栏里，可以随时回看";
        } else if (current < 0) {
            // With no active step and some done, this points at the next title by done count; two
            // done steps name "图片生成".
            summary = doneCount > 0
                    ? "已完成 " + doneCount + " 步，点「" + titles[Math.min(doneCount, 3)] + "」继续下一步"
                    : job == null
                    ? "还没有开始创作：输入题材后，这里会显示每一步的进度。"
                    : "等待开始。输入题材后，四步会依次推进。";
        } else {
            // Code 2 reads as review, 1 as running and 4 as "未完成". Only these codes can make a
            // step current.
            String label = states[current] == 2 ? "待审核"
                    : states[current] == 1 ? "进行中" : "未完成";
            String head = "当前：第 " + (current + 1) + " 步 " + titles[current] + " · " + label;
            summary = states[current] == 2 ? head + "，展开下面的分栏直接审核"
                    : states[current] == 1 ? head + "，完成后会自动进入下一步"
                    : head + "，可直接重新生成";
        }
        progressState.setText(summary);
        // Must run after `setText(summary)` because it appends the script line to that summary.
        updateScriptProgress();
    }

    /*
     * Builds the review cards for a creative flow inside the message list and sends the reviewer's
     * decisions to the API. The flowInfo JSON drives everything. A failed or awaiting-storyboard
     * status produces a failure or storyboard card, and an image stage produces a character card with
     * thumbnails. Review posts run on the single-thread io executor, guarded by busy. On success they
     * clear flowInfo, lastFlowSync and last, then call load() to refetch. Thumbnails download on the
     * two-thread media pool, are downsampled, and are then fitted to their frame on the UI thread.
     */

    // Keep the chosen model when it is still offered, otherwise fall back to the first available model.
    String pickFlowModel(JSONArray models, String chosenId) {
        // A null or empty model list yields an empty id, e.g. no imageModels in flowInfo means the
        // approve call sends "".
        if (models == null || models.length() == 0) return "";
        if (chosenId != null && !chosenId.isEmpty()) {
            for (int i = 0; i < models.length(); i++) {
                JSONObject m = models.optJSONObject(i);
                if (m != null && chosenId.equals(m.optString("id"))) return chosenId;
            }
        }
        // Fallback: a chosen id not in the list, or no choice, picks the first entry; a null first
        // entry gives "".
        JSONObject first = models.optJSONObject(0);
        return first == null ? "" : first.optString("id");
    }

    // Failure card, or the storyboard review card with the full script and approve/revise actions.
    void renderFlowReview() {
        // In plain mode no flow cards are rendered at all.
        if (plainMode) return;
        // Snapshot so the click handlers keep the data this card was built from.
        JSONObject flowInfo = this.flowInfo;
        if (flowInfo == null) return;
        String status = flowInfo.optString("status");
        if ("failed".equals(status)) {
            JSONArray failedVideos = flowInfo.optJSONArray("videos");
            JSONArray failedImages = flowInfo.optJSONArray("images");
            // The failure card is only shown when the flow produced neither videos nor images;
            // otherwise the method returns without adding anything.
            if ((failedVideos != null && failedVideos.length() != 0) || (failedImages != null && failedImages.length() != 0)) return;
            gap(messages, 18);
            LinearLayout card = col(); card.setPadding(dp(12), dp(12), dp(12), dp(12));
            card.setBackground(NativeDesign.surface(this, 0xFFFDF7F8, 0xFFFDF7F8, 12, 0xFFF4D8E0));
            card.addView(text(flowInfo.optBoolean("uncertain") ? "结果待确认" : "分镜没有生成成功", 14, true));
            gap(card, 5);
            TextView reason = text(flowInfo.optString("error", "这次制作没有完成，可以直接重试。"), 11, false);
            reason.setTextColor(0xFF7C5B66); reason.setLineSpacing(dp(2), 1); reason.setMaxLines(5); reason.setEllipsize(TextUtils.TruncateAt.END);
            card.addView(reason); gap(card, 9);
            // An uncertain result must not be resubmitted, so that button only shows a notice,
            // while a plain failure calls flowVideoRetry.
            card.addView(compact(flowInfo.optBoolean("uncertain") ? "联系客服核实" : "重试当前制作步骤", true,
                () -> { if (flowInfo.optBoolean("uncertain")) NativeDesign.notice(this, "这次提交结果待确认，不能重复生成，请联系客服核实"); else flowVideoRetry(); }));
            messages.addView(card); return;
        }
        // Any status other than failed or awaiting storyboard review renders no card here.
        if (!"awaiting_storyboard_review".equals(status)) return;
        String script = flowInfo.optString("storyboard", "");
        if (script.isEmpty()) return;
        gap(messages, 18);
        LinearLayout card = col();
        card.setPadding(dp(12), dp(12), dp(12), dp(12));
        card.setBackground(NativeDesign.surface(this, 0xFFFFFAF0, 0xFFFDF6E8, 14, 0xFFEEE0B8));
        card.addView(text("分镜已生成，待审核", 15, true));
        gap(card, 6);
        // Counts lines that begin with 片段 and a number; multiline mode makes ^ match at each line
        // start. A script with lines "片段1" and "片段 2" counts 2, and a script with no such lines
        // still reads "共 1 段" through Math.max.
        Matcher parts = Pattern.compile("(?m)^片段\\s*\\d+").matcher(script);
        int scenes = 0;
        while (parts.find()) scenes++;
        card.addView(text("共 " + Math.max(scenes, 1) + " 段 · 已通过系统对白与场景核对。下面是逐段固定描绘词，可直接复制使用。", 12, false));
        gap(card, 4);
        TextView formulaIntro = text("每段第一行就是固定描绘词：画面流畅运镜流畅 · 8K超清写实 · 无字幕无配乐 · 演技真实自然 · 表演夸张外放 · 情绪层次饱满 · 冲突感强烈 · 冲击力十足。系统会逐段补齐，复制时一并带上。", 11, false);
        formulaIntro.setTextColor(0xFF505A63); formulaIntro.setLineSpacing(dp(2), 1.02f); card.addView(formulaIntro); gap(card, 10);
        LinearLayout summary = row();
        summary.addView(text("完整描绘词", 12, true), new LinearLayout.LayoutParams(0, -2, 1));
        TextView toggle = text("收起", 11, true); toggle.setTextColor(0xFF494FDF); toggle.setGravity(Gravity.CENTER); toggle.setPadding(dp(12), dp(6), dp(12), dp(6));
        toggle.setBackground(NativeDesign.surface(this, 0xFFFFFFFF, 0xFFFFFFFF, 9, 0xFFF0E6CC)); summary.addView(toggle); card.addView(summary); gap(card, 8);
        LinearLayout body = col(); CreativeDocument document = new CreativeDocument(this, true); document.bind(script, false); body.addView(document); card.addView(body);
        // The body starts visible, which is why the toggle's first label is 收起; each tap flips
        // visibility and the label together.
        toggle.setOnClickListener(v -> { boolean show = body.getVisibility() != View.VISIBLE; body.setVisibility(show ? View.VISIBLE : View.GONE); toggle.setText(show ? "收起" : "展开"); });
        gap(card, 12);
        // Image model order: the one in genSettings, else the flow's preferredImageModel, then
        // checked against imageModels by pickFlowModel. It is fixed when the card is built, not
        // when the button is tapped.
        String selectedImage = genSettings == null ? "" : genSettings.imageId;
        if (selectedImage.isEmpty()) selectedImage = flowInfo.optString("preferredImageModel", "");
        final String imageModel = pickFlowModel(flowInfo.optJSONArray("imageModels"), selectedImage);
        card.addView(compact("分镜审核通过，制作人物图", true, () -> flowReview("storyboard", "approve", -1, "", imageModel)));
        gap(card, 8);
        card.addView(compact("未通过，填写修改意见", false, this::promptFlowRevise));
        gap(card, 8);
        // Opens the archive screen for the current jobId.
        card.addView(compact("在成品存档里打开", false, () -> startActivity(new Intent(this, CreativeFlowActivity.class).putExtra("scriptJobId", jobId))));
        messages.addView(card);
    }

    void promptFlowRevise() {
        if (flowInfo == null) return;
        LinearLayout content = col();
        content.addView(text("写出分镜需要调整的地方，提交后会按新要求重新制作分镜。", 12, false));
        gap(content, 10);
        EditText feedback = new EditText(this);
        feedback.setHint("例如：某段动作不够具体、对白情绪不对、场景切换不连贯");
        feedback.setMinLines(3); feedback.setMaxLines(6);
        feedback.setGravity(Gravity.TOP);
        feedback.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        NativeDesign.input(feedback);
        NativeDesign.scrollableEditor(feedback);
        content.addView(feedback);
        // The sheet is created before the submit button so the button's handler can dismiss it.
        NativeSheet sheet = new NativeSheet(this, "修改分镜", content);
        gap(content, 14);
        content.addView(NativeDesign.button(this, "提交修改并重新制作", true, () -> {
            String message = feedback.getText().toString().trim();
            // Length is checked after trimming; outside 3 to 1000 characters the sheet stays open
            // with an error on the field.
            if (message.length() < 3 || message.length() > 1000) { feedback.setError("请填写3至1000字修改意见"); return; }
            // A revision sends no image model and segment index -1.
            sheet.dismiss(); flowReview("storyboard", "revise", -1, message, "");
        }));
        sheet.show();
    }

    void flowReview(String stage, String decision, int segmentIndex, String feedback, String imageModelId) {
        if (flowInfo == null) return;
        String id = flowInfo.optString("id");
        // An empty flow id or a post already in flight makes this a no-op.
        if (id.isEmpty() || busy) return;
        busy = true; status.setText("正在提交审核…");
        // The revision number is echoed from flowInfo. videoModel is always empty here, and the
        // ratio falls back to "4:3" when genSettings is null.
        JSONObject body = obj("revision", flowInfo.optInt("revision"), "stage", stage, "decision", decision, "feedback", feedback, "imageModel", imageModelId, "videoModel", "",
            "videoRatio", genSettings == null ? "4:3" : genSettings.ratio, "segmentIndex", segmentIndex);
        io.execute(() -> {
            try {
                api.post("creative-flows/" + id + "/review", body);
                // busy is cleared before the closed check so the flag resets even after the screen
                // closes. Clearing flowInfo, lastFlowSync and last before load() makes the next
                // load rebuild the cards from fresh data.
                runOnUiThread(() -> { busy = false; if (closed) return; NativeDesign.notice(this, decision.equals("approve") ? "分镜已通过，开始制作人物图" : "已提交修改，正在重新制作分镜"); flowInfo = null; lastFlowSync = 0; last = ""; load(); });
            } catch (Exception e) { runOnUiThread(() -> { busy = false; if (closed) return; status.setText(""); NativeDesign.notice(this, UserMessages.error(e)); }); }
        });
    }

    // Full-width compact action button.
    TextView compact(String label, boolean primary, Runnable action) {
        TextView button = NativeDesign.button(this, label, primary, action); button.setTextSize(13); button.setMinHeight(dp(42)); button.setPadding(dp(14), dp(9), dp(14), dp(9));
        // Width -1 and height -2 are MATCH_PARENT and WRAP_CONTENT, so the button spans its
        // column.
        button.setLayoutParams(new LinearLayout.LayoutParams(-1, -2)); return button;
    }
    // Single-line pill button, 44dp tall with 14dp rounded corners. The selected state is a brand-blue fill
    // with white text, the unselected state a white fill with a light border.
    TextView pill(String label, boolean selected, Runnable action) {
        TextView b = text(label, 13, true); b.setGravity(Gravity.CENTER); b.setSingleLine(true); b.setMinHeight(dp(44));
        b.setTextColor(selected ? 0xFFFFFFFF : 0xFF494FDF); b.setPadding(dp(4), dp(11), dp(4), dp(11));
        b.setBackground(NativeDesign.surface(this, selected ? 0xFF494FDF : 0xFFFFFFFF, selected ? 0xFF494FDF : 0xFFFFFFFF, 14, selected ? 0x00000000 : 0xFFD7DBEE));
        b.setOnClickListener(v -> action.run()); NativeMotion.bind(b); return b;
    }

    void loadImageInto(ImageView target, String url) {
        // A null or empty URL loads nothing and leaves the view as it is.
        if (url == null || url.isEmpty()) return;
        media.execute(() -> {
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream(); byte[] buffer = new byte[8192]; int read;
                try (InputStream input = new URL(url).openStream()) {
                // The size check runs after each chunk. Any exception, including this one, is
                // swallowed below, so a failed load simply shows no image.
                while ((read = input.read(buffer)) != -1) { bytes.write(buffer, 0, read); if (bytes.size() > IMAGE_MAX_BYTES) throw new IOException(); }
                }
                byte[] data = bytes.toByteArray();
                // A bounds-only decode reads the dimensions without allocating pixels.
                BitmapFactory.Options probe = new BitmapFactory.Options(); probe.inJustDecodeBounds = true; BitmapFactory.decodeByteArray(data, 0, data.length, probe);
                // Example: 2000 px wide gives 1000 at sample 2, still over 640, then 500 at sample
                // 4, so the bitmap decodes at about 500 px. An undecodable image leaves outWidth
                // negative and sample 1.
                int sample = 1; while (probe.outWidth / sample > IMAGE_MAX_WIDTH) sample *= 2;
                BitmapFactory.Options options = new BitmapFactory.Options(); options.inSampleSize = sample; Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
                // Views are touched only on the UI thread, and a null bitmap is ignored.
                runOnUiThread(() -> { if (!closed && bitmap != null) { target.setImageBitmap(bitmap); fitThumb(target, bitmap); } });
            } catch (Exception ignored) { }
        });
    }

    // fitCenter keeps the original aspect. After the image loads, resize the frame to the image's ratio, clamped between the minimum and maximum thumbnail heights.
    void fitThumb(ImageView target, Bitmap bitmap) {
        try {
            if (bitmap.getWidth() <= 0) return;
            // The frame resized is the image's direct parent, and only when that parent sits in a
            // LinearLayout.
            View frame; ViewParent parent = target.getParent(); if (!(parent instanceof View)) return; frame = (View) parent;
            ViewGroup.LayoutParams fp = frame.getLayoutParams(); if (!(fp instanceof LinearLayout.LayoutParams)) return;
            // Uses the frame's fixed width if it has one, otherwise 160dp.
            int width = fp.width > 0 ? fp.width : dp(THUMB_WIDTH_DP);
            // Example: 160dp wide with a 600x900 bitmap gives 240dp, inside the clamp; a 600x3000
            // bitmap gives 800dp, clamped to 260dp.
            int height = Math.round((float) width * bitmap.getHeight() / bitmap.getWidth());
            height = Math.max(dp(THUMB_MIN_HEIGHT_DP), Math.min(dp(THUMB_MAX_HEIGHT_DP), height));
            // The image itself is only resized when it already has a fixed positive width.
            ViewGroup.LayoutParams tp = target.getLayoutParams(); if (tp != null && tp.width > 0 && (tp.width != width || tp.height != height)) { tp.width = width; tp.height = height; target.setLayoutParams(tp); }
            if (fp.height != height) { fp.height = height; frame.setLayoutParams(fp); }
        } catch (Exception ignored) { }
    }

    // Character image review card: shows the stage status and counts first, with "view" expanding the character cards.
    void renderImageReview() {
        if (plainMode) return;
        // Snapshot so the click handlers keep the data this card was built from.
        JSONObject flowInfo = this.flowInfo;
        if (flowInfo == null) return;
        String status = flowInfo.optString("status", "");
        boolean awaitingReview = status.equals("awaiting_images_review");
        // Any status beginning with images_ counts as still generating.
        boolean generating = status.startsWith("images_") || status.equals("images_queued");
        if (!awaitingReview && !generating) return;
        // No card without at least one character entry.
        JSONArray characters = flowInfo.optJSONArray("images"); if (characters == null || characters.length() == 0) return;
        // Only entries whose status is done count toward the completed total.
        int done = 0; for (int i = 0; i < characters.length(); i++) { JSONObject c = characters.optJSONObject(i); if (c != null && "done".equals(c.optString("status"))) done++; }
        gap(messages, 18);
        LinearLayout card = col(); card.setPadding(dp(14), dp(14), dp(14), dp(14)); card.setBackground(NativeDesign.surface(this, 0xFFF3F7FF, 0xFFF6F9FF, 14, 0xFFDBE5F6));
        card.addView(text(awaitingReview ? "人物图已生成，待审核" : "人物图生成中", 15, true)); gap(card, 6);
        card.addView(text("共 " + characters.length() + " 张 · 已完成 " + done + " 张。核对年龄、外貌、服装后可通过，通过后进入视频模型选择。", 12, false));
        // The bulk download button appears only when CreationDownloads reports at least one ready
        // image.
        if (CreationDownloads.ready(characters) > 0) { gap(card, 10); card.addView(compact("一键下载人物图（" + CreationDownloads.ready(characters) + " 张）", false,
            () -> CreationDownloads.images(this, api, flowInfo.optString("id")))); }
        gap(card, 10);
        // Character cells start hidden and scroll horizontally once shown with the 查看 pill.
        LinearLayout detail = col(); detail.setVisibility(View.GONE); HorizontalScrollView scroller = new HorizontalScrollView(this); scroller.setHorizontalScrollBarEnabled(false); LinearLayout cards = row(); scroller.addView(cards, new FrameLayout.LayoutParams(-2, -2));
        // Each cell holds a 150x200dp image with fit-center scaling. The download link appears
        // only when the entry has a mediaUrl.
        for (int i = 0; i < characters.length(); i++) { JSONObject item = characters.optJSONObject(i); if (item == null) continue; LinearLayout cell = col(); cell.setPadding(0, 0, dp(10), 0); ImageView image = new ImageView(this); image.setScaleType(ImageView.ScaleType.FIT_CENTER); image.setBackgroundColor(0xFFF4F4F7); cell.addView(image, new LinearLayout.LayoutParams(dp(150), dp(200))); TextView label = text("人物" + item.optInt("number") + " · " + item.optString("name"), 11, true); label.setGravity(Gravity.CENTER); label.setPadding(0, dp(6), 0, 0); cell.addView(label); if (!item.optString("mediaUrl").isEmpty()) cell.addView(tiny("下载人物图", false, 0xFF494FDF, () -> CreationDownloads.one(this, api, flowInfo.optString("id"), item, false))); cards.addView(cell);
            // Thumbnails are fetched only for finished entries that have a URL; others keep the
            // grey placeholder.
            String imageUrl = item.optString("mediaUrl", ""); image.setContentDescription("人物" + item.optInt("number") + "图"); if ("done".equals(item.optString("status")) && !imageUrl.isEmpty()) loadImageInto(image, imageUrl); }
        detail.addView(scroller); card.addView(detail); gap(card, 12);
        // Every pill gets weight 1 and width 0, so two or three pills share the row equally.
        LinearLayout actions = row(); actions.addView(pill("查看", false, () -> detail.setVisibility(detail.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE)), new LinearLayout.LayoutParams(0, -2, 1));
        // The approve pill exists only while awaiting review, so during generation the row has
        // just view and copy.
        if (awaitingReview) { LinearLayout.LayoutParams ap = new LinearLayout.LayoutParams(0, -2, 1); ap.leftMargin = dp(8); actions.addView(pill("审核通过", true, this::approveImages), ap); }
        LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(0, -2, 1); cp.leftMargin = dp(8); actions.addView(pill("复制", false, () -> copyCharacters(characters)), cp);
        card.addView(actions); messages.addView(card);
    }

    void approveImages() {
        if (flowInfo == null) return;
        String id = flowInfo.optString("id"); if (id.isEmpty() || busy) return; busy = true; status.setText("正在提交审核…");
        // Unlike flowReview, this body carries approveOnly and no model, ratio, feedback or
        // segment fields.
        JSONObject body = obj("revision", flowInfo.optInt("revision"), "stage", "images", "decision", "approve", "approveOnly", true);
        // Success follows the same reset-and-reload path as flowReview; failure clears the status
        // text and shows the error notice.
        io.execute(() -> { try { api.post("creative-flows/" + id + "/review", body); runOnUiThread(() -> { busy = false; if (closed) return; NativeDesign.notice(this, "人物资产已通过，可以继续选择视频模型"); flowInfo = null; lastFlowSync = 0; last = ""; load(); }); }
            catch (Exception e) { runOnUiThread(() -> { busy = false; if (closed) return; status.setText(""); NativeDesign.notice(this, UserMessages.error(e)); }); } });
    }

    void copyCharacters(JSONArray characters) {
        // One line per non-null entry in the form 人物N（name）：description, each ending in a newline.
        StringBuilder copy = new StringBuilder(); for (int i = 0; i < characters.length(); i++) { JSONObject item = characters.optJSONObject(i); if (item != null) copy.append("人物").append(item.optInt("number")).append("（").append(item.optString("name")).append("）：").append(item.optString("description")).append("\n"); }
        // Nothing is copied when every entry is null; trim drops the final newline before the text
        // reaches the clipboard.
        if (copy.length() == 0) return; ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE); clipboard.setPrimaryClip(ClipData.newPlainText("人物设定", copy.toString().trim())); NativeDesign.notice(this, "已复制人物设定");
    }

    /*
     * Shows and drives the video stage of a creative flow tied to a script job: it renders a card of
     * clips from flowInfo, derives counts and the current clip from its "videos" array, and sends
     * params, review and retry requests. Every network post runs on the single-thread executor io, and
     * its result is applied back on the UI thread only while closed is false. The busy flag keeps
     * review and retry submissions from overlapping. After a successful submit, flowInfo, lastFlowSync
     * and last are reset before load() is called.
     */

    /**
     * Reloads the saved generation settings and shows their summary, then pushes the video model,
     * ratio and image model to the flow's params endpoint when a flow with an id exists.
     */
    void pushFlowParams() {
        genSettings = GenerationSettings.load(this);
        if (paramsValue != null) paramsValue.setText(genSettings.summary() + "  ›");
        refreshConfigSummary();
        // The flow is captured in a final local, so the background post uses the id seen now even
        // if flowInfo changes meanwhile.
        final JSONObject flow = flowInfo;
        if (flow == null) return;
        final String id = flow.optString("id");
        if (id.isEmpty()) return;
        // Null settings are sent as empty strings, so all three keys are always present in the
        // body.
        final JSONObject body = obj(
                "videoModel", genSettings.videoId == null ? "" : genSettings.videoId,
                "videoRatio", genSettings.ratio == null ? "" : genSettings.ratio,
                "imageModel", genSettings.imageId == null ? "" : genSettings.imageId
        );
        io.execute(() -> {
            try {
                JSONObject response = api.post("creative-flows/" + id + "/params", body);
                JSONObject nextFlow = response.optJSONObject("flow");
                final String warning = response.optString("warning", "");
                runOnUiThread(() -> {
                    // A response without "flow" changes nothing, and its warning is then not shown
                    // either.
                    if (closed || nextFlow == null) return;
                    flowInfo = nextFlow;
                    last = "";
                    if (!warning.isEmpty()) NativeDesign.notice(this, warning);
                    if (job != null) bind(job);
                });
            } catch (Exception e) {
                // On failure only a notice is shown, and flowInfo keeps its old value.
                runOnUiThread(() -> {
                    if (!closed) NativeDesign.notice(this, UserMessages.error(e));
                });
            }
        });
    }

    /**
     * Index of the first non-null entry whose status is not "approved", with a missing status
     * counting as pending. For example, [approved, draft, approved] gives 1. The result is -1 for
     * a null array or when every entry is approved.
     */
    int firstPendingClip(JSONArray videos) {
        if (videos == null) return -1;
        for (int index = 0; index < videos.length(); index++) {
            JSONObject entry = videos.optJSONObject(index);
            if (entry != null && !"approved".equals(entry.optString("status"))) return index;
        }
        return -1;
    }

    /**
     * Counts entries with status "approved" and skips null entries. A null array gives 0.
     */
    int approvedVideos(JSONArray videos) {
        int count = 0;
        if (videos == null) return count;
        for (int index = 0; index < videos.length(); index++) {
            JSONObject entry = videos.optJSONObject(index);
            if (entry != null && "approved".equals(entry.optString("status"))) count++;
        }
        return count;
    }

    /**
     * Finds the model whose id equals modelId. If it lists ratios, the preferred ratio from
     * settings is returned when it is among them, and the first ratio otherwise. For example,
     * ratios ["16:9","9:16"] with "9:16" preferred gives "9:16", and with "1:1" preferred gives
     * "16:9". When no model matches or the match has no ratios, the saved ratio is used, or "4:3"
     * without settings.
     */
    String pickFlowRatio(JSONArray models, String modelId) {
        if (models != null) for (int index = 0; index < models.length(); index++) {
            JSONObject entry = models.optJSONObject(index);
            if (entry == null || !modelId.equals(entry.optString("id"))) continue;
            JSONArray ratios = entry.optJSONArray("ratios");
            String preferred = genSettings == null ? "" : genSettings.ratio;
            if (ratios != null && ratios.length() > 0) {
                for (int cursor = 0; cursor < ratios.length(); cursor++)
                    if (preferred.equals(ratios.optString(cursor))) return preferred;
                return ratios.optString(0);
            }
        }
        return genSettings == null ? "4:3" : genSettings.ratio;
    }

    /**
     * Null or whitespace-only text only shows a notice. Any exception from the clipboard call
     * shows the manual-copy hint instead of failing.
     */
    void copyText(String label, String value) {
        if (value == null || value.trim().isEmpty()) {
            NativeDesign.notice(this, "暂无可复制的内容");
            return;
        }
        try {
            ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
            clipboard.setPrimaryClip(ClipData.newPlainText(label, value));
            NativeDesign.notice(this, "已复制" + label);
        } catch (Exception e) {
            NativeDesign.notice(this, "复制失败，请长按文字手动复制");
        }
    }

    /**
     * Posts a review decision for the given stage, carrying the flow's revision so it is tied to
     * the flow state it was made against. It does nothing while busy or without a flow id.
     */
    void flowVideoReview(String stage, String decision, int segmentIndex, String feedback, String videoModel, String videoRatio) {
        final JSONObject flow = flowInfo;
        if (flow == null) return;
        final String id = flow.optString("id");
        if (id.isEmpty() || busy) return;
        busy = true;
        status.setText("正在提交…");
        final JSONObject body = obj(
                "revision", flow.optInt("revision"),
                "stage", stage,
                "decision", decision,
                "feedback", feedback,
                "videoModel", videoModel,
                "videoRatio", videoRatio,
                "segmentIndex", segmentIndex
        );
        io.execute(() -> {
            try {
                api.post("creative-flows/" + id + "/review", body);
                runOnUiThread(() -> {
                    busy = false;
                    if (closed) return;
                    // The notice is chosen by stage: "video_setup", "video_prompt", or any other
                    // stage.
                    NativeDesign.notice(this,
                            stage.equals("video_setup") ? "已开始生成第 1 段视频"
                                    : stage.equals("video_prompt") ? "已确认，正在按新描绘词重新生成"
                                    : "已确认，继续下一段");
                    // Only a review of the "video" stage asks for the video anchor. Every other
                    // stage clears the request.
                    wantVideoAnchor = "video".equals(stage);
                    // With the old flow dropped and the sync time and last zeroed, the screen no
                    // longer holds the pre-review flow while load() runs.
                    flowInfo = null;
                    lastFlowSync = 0;
                    last = "";
                    load();
                });
            } catch (Exception e) {
                runOnUiThread(() -> {
                    busy = false;
                    if (closed) return;
                    status.setText("");
                    NativeDesign.notice(this, UserMessages.error(e));
                });
            }
        });
    }

    /**
     * Re-runs the current step through the retry endpoint, with the same busy guard and
     * post-success reset as flowVideoReview. Model and ratio are sent empty.
     */
    void flowVideoRetry() {
        final JSONObject flow = flowInfo;
        if (flow == null) return;
        final String id = flow.optString("id");
        if (id.isEmpty() || busy) return;
        busy = true;
        status.setText("正在重试…");
        final JSONObject body = obj("revision", flow.optInt("revision"),
                "videoModel", "", "videoRatio", "");
        io.execute(() -> {
            try {
                api.post("creative-flows/" + id + "/retry", body);
                runOnUiThread(() -> {
                    busy = false;
                    if (closed) return;
                    NativeDesign.notice(this, "已重新开始，生成完这段会在这里出现确认按钮");
                    flowInfo = null;
                    lastFlowSync = 0;
                    last = "";
                    load();
                });
            } catch (Exception e) {
                runOnUiThread(() -> {
                    busy = false;
                    if (closed) return;
                    status.setText("");
                    NativeDesign.notice(this, UserMessages.error(e));
                });
            }
        });
    }

    void releaseClips() {
        // Iterates over a copy of the values, so a release() that touches clipPlayers cannot
        // disturb the loop. The map is cleared afterwards.
        for (ClipPlayer value : new ArrayList<ClipPlayer>(clipPlayers.values())) value.release();
        clipPlayers.clear();
    }

    TextView chipSmall(String label, int ink, int surface) {
        TextView chip = text(label, 10, true);
        chip.setTextColor(ink);
        chip.setGravity(Gravity.CENTER);
        chip.setPadding(dp(8), dp(3), dp(8), dp(3));
        // The same colour is passed twice, so the chip's fill and its second colour match.
        chip.setBackground(NativeDesign.surface(this, surface, surface, 8, 0));
        return chip;
    }

    /**
     * Maps a flow status to a one-line hint. Exact and prefix checks are tried in order, so the
     * first match wins. Null or empty means the script is confirmed, and any unknown status falls
     * to the generic in-progress text.
     */
    String flowStageHint(String stage) {
        if (stage == null || stage.isEmpty()) return "剧本已确认";
        if (stage.equals("awaiting_script_review")) return "剧本待确认，点「确认这版剧本」";
        if (stage.startsWith("script_") || stage.equals("script_generating")) return "正在编写剧本…";
        if (stage.startsWith("storyboard_") || stage.equals("awaiting_storyboard_review"))
            return "第 2 步 分镜 · 展开分栏审核";
        if (stage.startsWith("images_") || stage.equals("awaiting_images_review"))
            return "第 3 步 人物图 · 展开分栏审核";
        if (stage.equals("awaiting_video_setup")) return "第 4 步 视频 · 逐段提交生成";
        if (stage.startsWith("video_prompt")) return "第 4 步 视频 · 正在改写描绘词";
        if (stage.equals("videos_generating")) return "第 4 步 视频 · 正在生成";
        if (stage.equals("awaiting_video_review")) return "第 4 步 视频 · 待你确认";
        if (stage.equals("done")) return "全部完成，成片都在下面的分栏里";
        if (stage.equals("failed")) return "本次未完成，可在下面重试";
        return "制作进行中";
    }

    /**
     * Any status not listed, including "draft" or a missing one, falls to the last label.
     */
    String clipLabel(String stage) {
        if ("approved".equals(stage)) return "已通过";
        if ("awaiting_review".equals(stage)) return "待确认";
        if ("generating".equals(stage)) return "生成中";
        if ("queued".equals(stage)) return "排队中";
        if ("failed".equals(stage)) return "未完成";
        if ("awaiting_prompt_review".equals(stage)) return "描绘词待确认";
        return "待提交";
    }

    /**
     * Paired with clipBg by status. The heading chip in renderVideoReview reuses the same
     * approved, awaiting_review and failed pairs, plus the shared default.
     */
    int clipInk(String stage) {
        if ("approved".equals(stage)) return -15820178;
        if ("awaiting_review".equals(stage)) return -6264302;
        if ("failed".equals(stage)) return -5040068;
        if ("draft".equals(stage)) return -9735544;
        return -11839784;
    }

    int clipBg(String stage) {
        if ("approved".equals(stage)) return -1443599;
        if ("awaiting_review".equals(stage)) return -2592;
        if ("failed".equals(stage)) return -135439;
        if ("draft".equals(stage)) return -855048;
        return -1118209;
    }

    /**
     * Fits the clip to the screen width minus dp(48) and uses the flow's "videoRatio", then
     * "preferredRatio", then "4:3". A ratio that does not parse as "W:H" falls back to 16:9. The
     * height is clamped to [dp(140), dp(230)]. For example, at 1080 px width and density 3, the
     * width is 936. "16:9" gives 526, which stays, while "9:16" gives 1664, clamped to 690.
     */
    int clipHeight(JSONObject flow) {
        int width = getResources().getDisplayMetrics().widthPixels - dp(48);
        String ratio = flow.optString("videoRatio", flow.optString("preferredRatio", "4:3"));
        float aspect = 16f / 9f;
        try {
            String[] parts = ratio.split(":");
            aspect = Float.parseFloat(parts[0]) / Float.parseFloat(parts[1]);
        } catch (Exception ignored) {
        }
        int height = (int) (width / aspect);
        return Math.max(dp(140), Math.min(dp(230), height));
    }

    /**
     * Prefers the first clip awaiting review. Otherwise it takes the first clip with a non-empty
     * status other than approved or draft. For example, [approved, generating, awaiting_review]
     * gives 2 and [approved, failed, draft] gives 1. The result is -1 if there is none.
     */
    int currentClipIndex(JSONArray videos) {
        if (videos == null) return -1;
        for (int index = 0; index < videos.length(); index++) {
            JSONObject entry = videos.optJSONObject(index);
            if (entry != null && "awaiting_review".equals(entry.optString("status"))) return index;
        }
        for (int index = 0; index < videos.length(); index++) {
            JSONObject entry = videos.optJSONObject(index);
            if (entry == null) continue;
            String state = entry.optString("status");
            if (!state.isEmpty() && !"approved".equals(state) && !"draft".equals(state))
                return index;
        }
        return -1;
    }

    /**
     * Appends one card for the video stage to messages, and only for video-related statuses.
     * Heading, description and buttons are chosen by status, and a clip card is added for each
     * non-null entry.
     */
    void renderVideoReview() {
        if (plainMode) return;
        JSONObject flow = flowInfo;
        if (flow == null) return;
        String stage = flow.optString("status", "");
        boolean done = stage.equals("done");
        boolean setup = stage.equals("awaiting_video_setup");
        boolean editing = stage.equals("awaiting_video_prompt_review");
        boolean generating = stage.equals("videos_generating") || stage.startsWith("video_prompt");
        boolean review = stage.equals("awaiting_video_review");
        // A failed flow counts here only once images have an approval time or clips exist, so
        // failures in earlier steps show no video card.
        boolean failed = stage.equals("failed") && (flow.optLong("imagesApprovedAt") > 0 || flow.optJSONArray("videos") != null && flow.optJSONArray("videos").length() > 0);
        if (!done && !setup && !generating && !review && !failed && !editing) return;
        JSONArray videos = flow.optJSONArray("videos");
        // The total uses the larger of the clip count and segmentCount, so segments are counted
        // before their clips exist.
        int total = Math.max(videos == null ? 0 : videos.length(), flow.optInt("segmentCount"));
        int approved = approvedVideos(videos);
        gap(messages, 18);
        LinearLayout card = col();
        card.setPadding(dp(12), dp(12), dp(12), dp(12));
        card.setBackground(NativeDesign.surface(this, -591628, -394250, 14, -2300205));
        LinearLayout heading = row();
        heading.addView(text("视频片段 · 共 " + total + " 段", 15, true), new LinearLayout.LayoutParams(0, -2, 1));
        // Chip priority is done, then failed, then review, then in-progress.
        heading.addView(chipSmall(done ? "全部完成" : failed ? "已中断" : review ? "待确认" : "制作中",
                done ? -15820178 : failed ? -5040068 : review ? -6264302 : -11839784,
                done ? -1443599 : failed ? -135439 : review ? -2592 : -1118209));
        card.addView(heading);
        gap(card, 5);
        // The review text shows currentClipIndex as 1-based. The other texts show at least 1
        // segment when the total is 0.
        TextView desc = text(done ? "全部 " + (total > 0 ? total : 1) + " 段已确认。已通过的片段都保留在这里，点片段即可播放，也可以展开看它的分镜。"
                : failed ? "这一段没有生成成功：" + flow.optString("error", "已完成的片段不受影响。")
                : review ? "第 " + (currentClipIndex(videos) + 1) + " 段已生成，看完点「确认通过」，下一段再手动提交。"
                : setup && approved == 0 ? "共 " + (total > 0 ? total : 1) + " 段。可以先逐段改描绘词，改好点「提交生成」，生成完就在这里播放。"
                : "共 " + (total > 0 ? total : 1) + " 段 · 已通过 " + approved + " 段。生成完的片段会按顺序排在下面，已通过的不会消失。", 11, false);
        desc.setTextColor(-10985356);
        desc.setLineSpacing(dp(2), 1f);
        card.addView(desc);
        // The download button appears only when at least one clip or image is ready.
        int downloadable = CreationDownloads.ready(videos) + CreationDownloads.ready(flow.optJSONArray("images"));
        if (downloadable > 0) {
            gap(card, 12);
            card.addView(compact("一键下载作品（" + downloadable + " 个）", true, () -> CreationDownloads.all(this, api, flow.optString("id"), false)));
        }
        gap(card, 10);
        if (failed) {
            // An "uncertain" failed flow shows a contact message instead of retrying, so the same
            // submission is not generated twice.
            card.addView(compact(flow.optBoolean("uncertain") ? "结果待确认，请先联系客服" : "重试当前制作步骤", true, () -> {
                if (flow.optBoolean("uncertain")) {
                    NativeDesign.notice(this, "这次提交结果待确认，不能重复生成，请联系客服核实");
                    return;
                }
                flowVideoRetry();
            }));
            gap(card, 10);
        }
        if (videos == null || videos.length() == 0) {
            if (setup) {
                // No clips yet: offer to create the clip list with the chosen video model and ratio
                JSONArray videoModels = flow.optJSONArray("videoModels");
                // The chosen model, ratio and display name are computed once here and captured by
                // the button's action.
                String modelId = pickFlowModel(videoModels, genSettings == null ? "" : genSettings.videoId);
                String ratio = pickFlowRatio(videoModels, modelId);
                String modelName = modelId;
                if (videoModels != null) for (int index = 0; index < videoModels.length(); index++) {
                    JSONObject entry = videoModels.optJSONObject(index);
                    if (entry != null && modelId.equals(entry.optString("id")))
                        modelName = entry.optString("name", modelId);
                }
                LinearLayout pendingChoice = col();
                pendingChoice.setPadding(dp(12), dp(12), dp(12), dp(12));
                pendingChoice.setBackground(NativeDesign.surface(this, -1, -131333, 12, -1512465));
                TextView pendingTitle = text("共 " + (total > 0 ? total : flow.optInt("segmentCount")) + " 段", 12, true);
                pendingChoice.addView(pendingTitle);
                gap(pendingChoice, 5);
                TextView pendingDesc = text(modelId.isEmpty() ? "暂无可用的视频模型，请到顶部「生成参数」选好视频模型。" : "模型 " + modelName + " · 画幅 " + ratio + "。先建立片段列表，之后每一段都能单独改描绘词、单独提交。", 11, false);
                pendingDesc.setTextColor(-10854286);
                pendingDesc.setLineSpacing(dp(2), 1f);
                pendingChoice.addView(pendingDesc);
                gap(pendingChoice, 10);
                pendingChoice.addView(compact("准备片段列表", true, () -> {
                    // Without a usable model, the button only points to the settings.
                    if (modelId.isEmpty()) {
                        NativeDesign.notice(this, "请先到「生成参数」选择可用的视频模型");
                        return;
                    }
                    // A setup approval uses segment -1 and sends the resolved model and ratio.
                    flowVideoReview("video_setup", "approve", -1, "", modelId, ratio);
                }));
                card.addView(pendingChoice);
            }
        } else {
            for (int index = 0; index < videos.length(); index++) {
                JSONObject entry = videos.optJSONObject(index);
                if (entry == null) continue;
                card.addView(clipCard(flow, entry, index), new LinearLayout.LayoutParams(-1, -2));
                // A gap is added only between clips, not after the last index.
                if (index < videos.length() - 1) gap(card, 9);
            }
        }
        if (done) {
            gap(card, 10);
            // Opens the flow details screen for the same script job.
            card.addView(compact("查看成片详情", false,
                    () -> startActivity(new Intent(this, CreativeFlowActivity.class).putExtra("scriptJobId", jobId))));
        }
        messages.addView(card, new LinearLayout.LayoutParams(-1, -2));
        // The scrolls are posted with a delay so they run after the card is laid out. Before
        // layout, card.getTop() and the messages height are not yet valid.
        if (scrollToVideo) {
            scrollToVideo = false;
            videoAutoScrolled = true;
            card.postDelayed(() -> {
                if (!closed) scroll.smoothScrollTo(0, messages.getHeight());
            }, 220);
        } else if (!videoAutoScrolled && videos != null && videos.length() > 0) {
            videoAutoScrolled = true;
            card.postDelayed(() -> {
                if (!closed) scroll.smoothScrollTo(0, Math.max(0, card.getTop() - dp(4)));
            }, 260);
        }
    }

    /*
     * Builds the per-clip cards of a segmented video script flow and the dialogs that act on one clip.
     * clipCard reads a clip's JSON status and picks one of three bodies: an inline player, a progress
     * shimmer or a static note. It then adds a row of actions that depends on the status and on
     * pendingClip. Those actions open playClip, editClipPrompt or rejectClip, or call flowSegment and
     * flowVideoReview directly. The edit and reject dialogs send the trimmed prompt through the
     * callback form of flowSegment and close only when it reports success.
     */

    /**
     * Builds a compact single-line button. When strong, it has white text on a filled surface with
     * zero stroke; otherwise it has ink text on white with a light border. Callers that need their
     * own listener pass an empty Runnable and call setOnClickListener afterwards, which replaces
     * this one.
     */
    TextView tiny(String label, boolean strong, int ink, Runnable action) {
        TextView view = text(label, 13, true);
        view.setGravity(Gravity.CENTER);
        view.setSingleLine(true);
        view.setMinHeight(dp(42));
        view.setTextColor(strong ? Color.WHITE : ink);
        view.setPadding(dp(4), dp(10), dp(4), dp(10));
        view.setBackground(NativeDesign.surface(this, strong ? 0xFF494FDF : Color.WHITE, strong ? 0xFF494FDF : Color.WHITE, 12, strong ? 0 : 0xFFDDE1EC));
        view.setOnClickListener(ignored -> action.run());
        NativeMotion.bind(view);
        return view;
    }

    /**
     * Renders one clip card. pos is the zero-based list position, and the shown number comes from
     * the item's index, falling back to pos + 1, so pos 0 without an index shows 1. A status that
     * matches none of the flags reaches the final action branch.
     */
    LinearLayout clipCard(JSONObject job, JSONObject item, int pos) {
        String status = item.optString("status", "draft");
        boolean approved = status.equals("approved");
        boolean pendingReview = status.equals("awaiting_review");
        boolean draft = status.equals("draft");
        boolean failed = status.equals("failed");
        // doing covers every in-progress state; these cards get a shimmer and no action row at
        // all.
        boolean doing = status.equals("generating") || status.equals("queued") || status.equals("awaiting_prompt_review");
        int index = item.optInt("index", pos + 1);
        LinearLayout card = col();
        card.setPadding(dp(12), dp(11), dp(12), dp(12));
        card.setBackground(NativeDesign.surface(this, Color.WHITE, approved ? 0xFFFBFDFA : Color.WHITE, 14, approved ? 0xFFDCEAD6 : 0xFFE8EBF4));

        LinearLayout head = row();
        // Pads one-digit numbers with a leading zero: index 7 becomes 07, while index 12 stays 12.
        TextView dot = text((index < 10 ? "0" : "") + index, 10, true);
        dot.setTextColor(approved ? 0xFF0E9A6E : 0xFF494FDF);
        dot.setGravity(Gravity.CENTER);
        dot.setBackground(NativeDesign.surface(this, approved ? 0xFFEAF7F1 : 0xFFEEEFFF, approved ? 0xFFEAF7F1 : 0xFFE8EAFF, 8, 0));
        head.addView(dot, new LinearLayout.LayoutParams(dp(26), dp(23)));
        TextView label = text("\u7b2c " + index + " \u6bb5", 14, true);
        LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        labelParams.leftMargin = dp(9);
        head.addView(label, labelParams);
        TextView seconds = text(item.optInt("duration", 15) + " \u79d2", 11, false);
        seconds.setTextColor(0xFF8F95A5);
        head.addView(seconds);
        LinearLayout.LayoutParams statusParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        statusParams.leftMargin = dp(8);
        head.addView(chipSmall(clipLabel(status), clipInk(status), clipBg(status)), statusParams);
        card.addView(head);

        // Media wins over status: any clip with a mediaUrl gets an inline player and a download
        // button, even one still marked draft.
        String media = item.optString("mediaUrl", "");
        if (!media.isEmpty()) {
            // Registered in clipPlayers so the activity can reach inline players after the card is
            // built.
            ClipPlayer player = new ClipPlayer(media, item.optString("posterUrl", ""), clipHeight(job));
            clipPlayers.put("clip-" + pos, player);
            LinearLayout.LayoutParams mediaParams = new LinearLayout.LayoutParams(-1, player.height);
            mediaParams.topMargin = dp(10);
            card.addView(player.frame, mediaParams);
            gap(card, 9);
            card.addView(tiny("\u4e0b\u8f7d\u7b2c " + index + " \u6bb5", false, 0xFF494FDF, () -> CreationDownloads.one(this, api, job.optString("id"), item, true)));
        } else if (!draft) {
            gap(card, 10);
            if (doing) {
                LoadingShimmer shimmer = new LoadingShimmer(this);
                shimmer.setProgress(item.optInt("progress", 0));
                long started = item.optLong("startedAt", 0);
                // A missing or zero startedAt falls back to now, so elapsed time counts from when
                // the card is drawn.
                shimmer.setStartedAt(started > 0 ? started : System.currentTimeMillis());
                shimmer.setQueued(status.equals("queued"));
                card.addView(shimmer, new LinearLayout.LayoutParams(-1, dp(96)));
            } else {
                LinearLayout waiting = row();
                waiting.setPadding(dp(11), dp(10), dp(11), dp(10));
                waiting.setBackground(NativeDesign.surface(this, 0xFFF4F6FB, 0xFFF6F8FC, 10, 0xFFE4E8F2));
                // The message and its colour depend only on failed; every other non-doing status
                // without media shares the second message.
                TextView empty = text(failed ? "\u8fd9\u6bb5\u6ca1\u6709\u751f\u6210\u6210\u529f" : "\u8fd9\u6bb5\u8fd8\u6ca1\u63d0\u4ea4", 11, false);
                empty.setTextColor(failed ? 0xFFB3183C : 0xFF5B6173);
                waiting.addView(empty, new LinearLayout.LayoutParams(0, -2, 1));
                card.addView(waiting);
            }
        }

        // Collapses every whitespace run, newlines included, into one space so the two-line
        // preview is not broken by blank lines; the stored prompt is left as it is for editing and
        // copying.
        String desc = item.optString("prompt", "").replaceAll("\\s+", " ").trim();
        if (!desc.isEmpty()) {
            gap(card, 10);
            TextView prompt = text(desc, 11, false);
            prompt.setTextColor(0xFF5F6577);
            prompt.setLineSpacing(dp(2), 1);
            prompt.setMaxLines(2);
            prompt.setEllipsize(TextUtils.TruncateAt.END);
            // Tapping the preview opens the same editor as the edit button.
            prompt.setOnClickListener(ignored -> editClipPrompt(item, pos));
            card.addView(prompt);
        }

        // In-progress clips get no actions, so nothing can be edited or resubmitted while a clip
        // is generating.
        if (!doing) {
            gap(card, 11);
            // A Supplier instead of one shared view because each branch needs its own fresh
            // TextView, and a view can have only one parent.
            Supplier<TextView> down = () -> tiny("\u7f16\u8f91\u5206\u955c", false, 0xFF494FDF, () -> editClipPrompt(item, pos));
            if (pendingReview) {
                LinearLayout actions = row();
                actions.addView(down.get(), new LinearLayout.LayoutParams(0, -2, 1));
                LinearLayout.LayoutParams mid = new LinearLayout.LayoutParams(0, -2, 1);
                mid.leftMargin = dp(8);
                actions.addView(tiny("\u4e0d\u901a\u8fc7\uff0c\u91cd\u505a", false, 0xFFB3183C, () -> rejectClip(item, pos)), mid);
                card.addView(actions);
                gap(card, 8);
                // Approval calls flowVideoReview directly with empty trailing arguments and no
                // confirmation step.
                card.addView(tiny("\u786e\u8ba4\u901a\u8fc7", true, Color.WHITE, () -> flowVideoReview("video", "approve", pos, "", "", "")));
            } else if (draft) {
                LinearLayout actions = row();
                actions.addView(down.get(), new LinearLayout.LayoutParams(0, -2, 1));
                LinearLayout.LayoutParams mid = new LinearLayout.LayoutParams(0, -2, 1);
                mid.leftMargin = dp(8);
                // Only the gated clip may submit. For example, with pendingClip 2 the card at pos
                // 2 gets the submit button, and every other draft gets a waiting button that
                // refers to 3.
                if (pos == pendingClip) {
                    // Submits the stored prompt unchanged; a changed prompt goes through
                    // editClipPrompt instead.
                    actions.addView(tiny("\u63d0\u4ea4\u751f\u6210", true, Color.WHITE, () -> flowSegment(pos, "submit", item.optString("prompt", ""), "")), mid);
                } else {
                    actions.addView(tiny("\u7b49\u7b2c " + (pendingClip + 1) + " \u6bb5", false, 0xFF9AA0B0, () -> NativeDesign.notice(this, "\u8bf7\u5148\u5b8c\u6210\u7b2c " + (pendingClip + 1) + " \u6bb5\uff0c\u518d\u63d0\u4ea4\u8fd9\u4e00\u6bb5")), mid);
                }
                card.addView(actions);
            } else if (failed) {
                LinearLayout actions = row();
                actions.addView(down.get(), new LinearLayout.LayoutParams(0, -2, 1));
                LinearLayout.LayoutParams mid = new LinearLayout.LayoutParams(0, -2, 1);
                mid.leftMargin = dp(8);
                if (pos == pendingClip) {
                    // Retrying a failed clip opens the editor, whose failed mode sends redo.
                    actions.addView(tiny("\u91cd\u65b0\u751f\u6210", true, Color.WHITE, () -> editClipPrompt(item, pos)), mid);
                } else {
                    actions.addView(tiny("\u7b49\u7b2c " + (pendingClip + 1) + " \u6bb5", false, 0xFF9AA0B0, () -> NativeDesign.notice(this, "\u8bf7\u5148\u5b8c\u6210\u7b2c " + (pendingClip + 1) + " \u6bb5\uff0c\u518d\u5904\u7406\u8fd9\u4e00\u6bb5")), mid);
                }
                card.addView(actions);
            } else {
                LinearLayout actions = row();
                actions.addView(down.get(), new LinearLayout.LayoutParams(0, -2, 1));
                LinearLayout.LayoutParams mid = new LinearLayout.LayoutParams(0, -2, 1);
                mid.leftMargin = dp(8);
                if (!media.isEmpty()) {
                    actions.addView(tiny("\u67e5\u770b\u89c6\u9891", false, 0xFF494FDF, () -> playClip(item, pos)), mid);
                    LinearLayout.LayoutParams tail = new LinearLayout.LayoutParams(0, -2, 1);
                    tail.leftMargin = dp(8);
                    actions.addView(tiny("\u590d\u5236", false, 0xFF5B6173, () -> copyText("\u7b2c" + index + "\u6bb5\u63cf\u7ed8\u8bcd", item.optString("prompt", ""))), tail);
                } else {
                    actions.addView(tiny("\u590d\u5236\u63cf\u7ed8\u8bcd", false, 0xFF5B6173, () -> copyText("\u7b2c" + index + "\u6bb5\u63cf\u7ed8\u8bcd", item.optString("prompt", ""))), mid);
                }
                card.addView(actions);
            }
        }
        return card;
    }

    /**
     * Multi-line editor shared by both dialogs. The LengthFilter caps input at 1800 characters,
     * and a null initial becomes empty text.
     */
    EditText promptEditor(String initial) {
        EditText editText = new EditText(this);
        editText.setText(initial == null ? "" : initial);
        editText.setGravity(Gravity.TOP | Gravity.START);
        editText.setMinLines(8);
        editText.setMaxLines(14);
        editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(1800)});
        NativeDesign.input(editText);
        NativeDesign.scrollableEditor(editText);
        return editText;
    }

    /**
     * Opens a dialog holding a new ClipPlayer for one clip, separate from the inline one in
     * clipPlayers. Without a mediaUrl it only shows a notice.
     */
    void playClip(JSONObject item, int pos) {
        String media = item.optString("mediaUrl", "");
        if (media.isEmpty()) {
            NativeDesign.notice(this, "这段视频还没有生成好，稍后再看");
            return;
        }
        int index = item.optInt("index", pos + 1);
        LinearLayout column = col();
        column.setPadding(dp(12), dp(10), dp(12), dp(12));
        LinearLayout head = row();
        head.setPadding(dp(4), dp(2), dp(2), dp(8));
        head.addView(text("第 " + index + " 段 · " + item.optInt("duration", 15) + " 秒", 14, true), new LinearLayout.LayoutParams(0, -2, 1));
        TextView close = text("关闭", 12, true);
        close.setTextColor(0xFF505A63);
        close.setPadding(dp(14), dp(6), dp(8), dp(6));
        head.addView(close);
        column.addView(head);
        // Height comes from flowInfo rather than a job object, which is the argument clipHeight
        // gets in clipCard.
        ClipPlayer player = new ClipPlayer(media, item.optString("posterUrl", ""), clipHeight(flowInfo == null ? new JSONObject() : flowInfo));
        column.addView(player.frame, new LinearLayout.LayoutParams(-1, player.height));
        gap(column, 10);
        TextView hint = text("点画面播放或暂停；需要原片可以到「成品存档」下载。", 10, false);
        hint.setTextColor(0xFF505A63);
        column.addView(hint);
        AlertDialog dialog = new AlertDialog.Builder(this).setView(column).create();
        close.setOnClickListener(ignored -> dialog.dismiss());
        // Releases the player however the dialog closes: the close text, the back key or a tap
        // outside.
        dialog.setOnDismissListener(ignored -> player.release());
        dialog.show();
        // Guarded because getWindow may return null. After show, the dialog is widened to 94% of
        // the screen width, so a 1080 px screen gives (int) 1015.2 = 1015 px.
        if (dialog.getWindow() != null) {
            WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
            params.width = (int) (getResources().getDisplayMetrics().widthPixels * 0.94f);
            dialog.getWindow().setAttributes(params);
        }
        // Autoplay waits 280 ms after the dialog is shown and is skipped if closed was set in the
        // meantime.
        player.frame.postDelayed(() -> { if (!closed) player.toggle(); }, 280);
    }

    /**
     * Edit dialog whose mode follows the clip status. nextSubmit covers drafts and queued clips
     * without a jobId, while reviewRedo and failedRedo cover the two redo states. Every other
     * status gets a save-only dialog.
     */
    void editClipPrompt(JSONObject item, int pos) {
        int index = item.optInt("index", pos + 1);
        String status = item.optString("status", "draft");
        // A queued clip with an empty jobId is treated like a draft, so it can still be submitted.
        boolean nextSubmit = status.equals("draft") || (status.equals("queued") && item.optString("jobId").isEmpty());
        boolean reviewRedo = status.equals("awaiting_review");
        boolean failedRedo = status.equals("failed");
        LinearLayout column = col();
        column.setPadding(dp(18), dp(16), dp(18), dp(8));
        column.addView(text("编辑第 " + index + " 段分镜", 15, true));
        gap(column, 6);
        TextView tip = text(nextSubmit ? "改完点「保存并提交」，系统会按新描绘词生成这一段，其他片段不动。" : reviewRedo ? "改完点「保存并重做」，这一段的旧视频作废，按新描绘词重新生成。" : failedRedo ? "改完点「保存并重新生成」，会重新排队制作这一段。" : "这段已经通过。保存只更新这里的描绘词，不会影响已经生成好的视频。", 11, false);
        tip.setTextColor(0xFF505A63);
        tip.setLineSpacing(dp(2), 1);
        column.addView(tip);
        gap(column, 10);
        EditText editText = promptEditor(item.optString("prompt", ""));
        ScrollView scrollView = new ScrollView(this);
        scrollView.addView(editText);
        column.addView(scrollView, new LinearLayout.LayoutParams(-1, dp(300)));
        gap(column, 12);
        // One-element array so lambdas built before the dialog exists can dismiss it. holder[0] is
        // filled right after create, and the null checks cover any earlier click.
        AlertDialog[] holder = new AlertDialog[1];
        LinearLayout actions = row();
        actions.addView(tiny("取消", false, 0xFF5B6173, () -> { if (holder[0] != null) holder[0].dismiss(); }), new LinearLayout.LayoutParams(0, -2, 1));
        LinearLayout.LayoutParams midParams = new LinearLayout.LayoutParams(0, -2, 1);
        midParams.leftMargin = dp(8);
        // Save is the strong button only in save-only mode; otherwise it sits beside the strong
        // action. The empty Runnable is replaced by the listener below.
        TextView leftBox = tiny("保存", !nextSubmit && !reviewRedo && !failedRedo, 0xFF5B6173, () -> {});
        leftBox.setOnClickListener(ignored -> {
            String clean = editText.getText().toString().trim();
            // A trimmed prompt under 30 characters is refused before any request: 29 characters
            // after trimming shows a notice and the dialog stays open.
            if (clean.length() < 30) { NativeDesign.notice(this, "描绘词太短，请补全后再保存"); return; }
            // Disabled while the request runs, to block double submits; the callback re-enables it
            // and restores its label on failure.
            leftBox.setEnabled(false); leftBox.setText("正在保存…");
            flowSegment(pos, "save", clean, "", ok -> {
                // Success closes the dialog; failure keeps the edited text so the user can retry.
                if (ok) { if (holder[0] != null) holder[0].dismiss(); return; }
                leftBox.setEnabled(true); leftBox.setText("保存");
            });
        });
        actions.addView(leftBox, midParams);
        // Empty in save-only mode, which leaves the dialog with only cancel and save.
        String second = nextSubmit ? "保存并提交" : reviewRedo ? "保存并重做" : failedRedo ? "保存并重新生成" : "";
        if (!second.isEmpty()) {
            LinearLayout.LayoutParams last = new LinearLayout.LayoutParams(0, -2, 1);
            last.leftMargin = dp(8);
            // Both redo modes send redo; only nextSubmit sends submit.
            String action = nextSubmit ? "submit" : "redo";
            TextView rightBox = tiny(second, true, Color.WHITE, () -> {});
            rightBox.setOnClickListener(ignored -> {
                String clean = editText.getText().toString().trim();
                if (clean.length() < 30) { NativeDesign.notice(this, "描绘词太短，请补全后再提交"); return; }
                rightBox.setEnabled(false); rightBox.setText("正在提交…");
                // The note is always empty here; only rejectClip sends a reason.
                flowSegment(pos, action, clean, "", ok -> {
                    if (ok) { if (holder[0] != null) holder[0].dismiss(); return; }
                    rightBox.setEnabled(true); rightBox.setText(second);
                });
            });
            actions.addView(rightBox, last);
        }
        column.addView(actions);
        AlertDialog dialog = new AlertDialog.Builder(this).setView(column).create();
        holder[0] = dialog;
        dialog.show();
        // Clearing focus and requesting STATE_HIDDEN keeps the keyboard from opening with the
        // dialog, and ADJUST_RESIZE shrinks the window once the keyboard does appear.
        editText.clearFocus();
        if (dialog.getWindow() != null) dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE | WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
    }

    /**
     * Reject dialog for a clip awaiting review. It always sends redo with the edited prompt, plus
     * an optional one-line reason as the note.
     */
    void rejectClip(JSONObject item, int pos) {
        int index = item.optInt("index", pos + 1);
        LinearLayout column = col();
        column.setPadding(dp(18), dp(16), dp(18), dp(8));
        column.addView(text("第 " + index + " 段不通过", 15, true));
        gap(column, 6);
        TextView tip = text("可以直接改下面的描绘词，也可以只写一句不满意的原因，重新生成时会带上这条意见。", 11, false);
        tip.setTextColor(0xFF505A63);
        tip.setLineSpacing(dp(2), 1);
        column.addView(tip);
        gap(column, 10);
        EditText editText = promptEditor(item.optString("prompt", ""));
        ScrollView scrollView = new ScrollView(this);
        scrollView.addView(editText);
        column.addView(scrollView, new LinearLayout.LayoutParams(-1, dp(230)));
        gap(column, 10);
        // The reason may stay empty; it is trimmed and passed as flowSegment's note.
        EditText reason = new EditText(this);
        reason.setHint("不满意的原因（可不填），例如：人物表情太僵");
        reason.setSingleLine(true); reason.setMaxLines(1); reason.setMinHeight(dp(46));
        NativeDesign.input(reason);
        column.addView(reason);
        gap(column, 12);
        AlertDialog[] holder = new AlertDialog[1];
        LinearLayout actions = row();
        actions.addView(tiny("取消", false, 0xFF5B6173, () -> { if (holder[0] != null) holder[0].dismiss(); }), new LinearLayout.LayoutParams(0, -2, 1));
        LinearLayout.LayoutParams last = new LinearLayout.LayoutParams(0, -2, 1);
        last.leftMargin = dp(8);
        TextView regen = tiny("重新生成", true, Color.WHITE, () -> {});
        regen.setOnClickListener(ignored -> {
            String clean = editText.getText().toString().trim();
            // Same 30-character minimum as the editor, checked on the prompt only and not on the
            // reason.
            if (clean.length() < 30) { NativeDesign.notice(this, "描绘词太短，请补全后再重新生成"); return; }
            regen.setEnabled(false); regen.setText("正在提交…");
            flowSegment(pos, "redo", clean, reason.getText().toString().trim(), ok -> {
                if (ok) { if (holder[0] != null) holder[0].dismiss(); return; }
                regen.setEnabled(true); regen.setText("重新生成");
            });
        });
        actions.addView(regen, last);
        column.addView(actions);
        AlertDialog dialog = new AlertDialog.Builder(this).setView(column).create();
        holder[0] = dialog;
        dialog.show();
        editText.clearFocus();
        if (dialog.getWindow() != null) dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE | WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
    }

    /**
     * Overload used by the card buttons. It passes a null callback, so the caller gets no success
     * or failure signal.
     */
    void flowSegment(int pos, String action, String prompt, String note) {
        flowSegment(pos, action, prompt, note, null);
    }

    /*
     * Builds the script-chat screen's collapsible work cards for the script and the storyboard, and
     * sends per-segment actions of a creative flow to the server. Requests run on a single-thread
     * executor, and their results are applied back on the UI thread. There, `busy` stops overlapping
     * requests and `closed` stops view updates once the screen has ended. `flowInfo` and `job` hold
     * the latest server state, and `defaultSectionOpen` reads them to choose which cards start open.
     * `sectionOpen` and `fullOpen` remember the user's toggles by key, so those choices survive when
     * the cards are built again.
     */

    // 分段操作：提交 / 保存描绘词 / 重做，结果以服务器返回的 flow 为准
    void flowSegment(int i, String action, String reference, String reason, Consumer<Boolean> callback) {
        // Without a flow, or while another request is running, the callback gets false at once and
        // nothing is sent.
        if (flowInfo == null || busy) { if (callback != null) callback.accept(false); return; }
        // A flow with no id is treated the same as no flow.
        String flowId = flowInfo.optString("id"); if (flowId.isEmpty()) { if (callback != null) callback.accept(false); return; }
        boolean redo = "redo".equals(action);
        // Set here, before the background work starts, so a second tap during the request is
        // rejected by the guard above.
        busy = true;
        status.setText(action.equals("save") ? "正在保存…" : redo ? "正在重新排队…" : "正在提交生成…");
        // Sends the revision this screen last saw, together with the segment index and action; a
        // null reason becomes an empty feedback string.
        JSONObject body = obj("revision", flowInfo.optInt("revision"), "index", i, "action", action, "prompt", reference, "feedback", reason == null ? "" : reason);
        // Only the `flow` object of the response is kept, and it replaces `flowInfo` only when it
        // is present.
        io.execute(() -> { try { JSONObject data = api.post("creative-flows/" + flowId + "/segment", body).optJSONObject("flow"); runOnUiThread(() -> {
            // `busy` is cleared before the `closed` check, so the flag is never left set after the
            // screen ends.
            busy = false; if (closed) return;
            status.setText("");
            if (data != null) flowInfo = data;
            NativeDesign.notice(this, action.equals("submit") ? "已提交，正在生成这一段" : redo ? "已重新提交，正在重做这一段" : "描绘词已保存");
            // Every action except "save" asks the next render to scroll to the video area.
            if (!action.equals("save")) scrollToVideo = true;
            lastFlowSync = System.currentTimeMillis(); last = "";
            if (callback != null) callback.accept(true);
            // Redraws from the current job so the views reflect the updated flow.
            if (job != null) bind(job);
        }); } catch (Exception error) { runOnUiThread(() -> {
            busy = false; if (closed) return;
            status.setText("");
            NativeDesign.notice(this, UserMessages.error(error));
            if (callback != null) callback.accept(false);
        }); } });
    }

    /**
     * Picks a card's initial open state from the flow and job status. For example, flow status
     * "images_generating" opens "storyboard" but not "image", which opens only at
     * "awaiting_images_review" or at statuses starting with "video". Any other key falls through
     * to the video rule at the end.
     */
    boolean defaultSectionOpen(String key) {
        String flow = flowInfo == null ? "" : flowInfo.optString("status", "");
        String jobStatus = job == null ? "" : job.optString("status");
        // The script card also opens when there is no flow status yet, because `flow` becomes ""
        // when `flowInfo` is null.
        if (key.equals("script")) return running() || jobStatus.equals("awaiting_review") || flow.isEmpty();
        if (key.equals("storyboard")) return flow.startsWith("storyboard_") || flow.equals("awaiting_storyboard_review") || flow.startsWith("images_") || flow.equals("awaiting_images_review");
        if (key.equals("image")) return flow.equals("awaiting_images_review") || flow.startsWith("video");
        // Existing videos count only if the flow status is non-empty, as the final condition
        // requires.
        boolean workStarted = (flowInfo != null && flowInfo.optJSONArray("videos") != null && flowInfo.optJSONArray("videos").length() > 0);
        return flow.startsWith("video") || flow.equals("videos_generating") || flow.equals("awaiting_video_review") || flow.equals("done") || workStarted && !flow.equals("");
    }

    /**
     * Returns a pair of ARGB colors for a status label; a null or unrecognised label gets the last
     * pair.
     */
    int[] panelTone(String status) {
        // 返回 {徽标文字色, 徽标底色}
        if ("已完成".equals(status)) return new int[]{-15820178, -1443599};
        // These three waiting labels share one color pair.
        if ("待处理".equals(status) || "待审核".equals(status) || "待确认".equals(status)) return new int[]{-6264302, -2592};
        if ("进行中".equals(status)) return new int[]{-11839784, -1118209};
        if ("未完成".equals(status)) return new int[]{-5040068, -135439};
        return new int[]{-8682858, -855048};
    }

    /** 单个折叠块：内容默认收起到限定高度，“展开全文/收起”切换。 */
    LinearLayout foldBlock(String key, String label, View content, boolean lengthFold) {
        // Read once at build time; the click handler below reads the map again so that repeated
        // taps alternate correctly.
        final boolean full = java.lang.Boolean.TRUE.equals(fullOpen.get(key));
        final int collapsedH = dp(360);
        FrameLayout box = new FrameLayout(this);
        box.addView(content, new FrameLayout.LayoutParams(-1, -2));
        final View fade = new View(this);
        // Overlay runs from fully transparent to opaque white at the bottom edge of the box.
        GradientDrawable fadeBg = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{0x00FFFFFF, 0xFFFFFFFF});
        fade.setBackground(fadeBg);
        box.addView(fade, new FrameLayout.LayoutParams(-1, dp(52), Gravity.BOTTOM));

        LinearLayout wrap = col();
        // The height is capped at `collapsedH` only when folding applies and the block is not
        // expanded; otherwise it wraps its content.
        wrap.addView(box, new LinearLayout.LayoutParams(-1, lengthFold && !full ? collapsedH : -2));
        if (lengthFold) {
            final TextView tog = text(full ? "收起 ▴" : "展开全文 ▾", 11, true);
            tog.setTextColor(-11972641); tog.setGravity(Gravity.CENTER); tog.setPadding(dp(12), dp(7), dp(12), dp(7));
            tog.setBackground(NativeDesign.surface(this, -1118209, -1446913, 9, 0));
            LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(-2, -2); tp.topMargin = dp(8); tp.gravity = Gravity.CENTER_HORIZONTAL;
            wrap.addView(tog, tp);
            fade.setVisibility(full ? View.GONE : View.VISIBLE);
            tog.setContentDescription("展开或收起" + label);
            tog.setOnClickListener(v -> {
                // The new state comes from the map, not the captured `full`, which would go stale
                // after the first tap.
                boolean nextFull = !Boolean.TRUE.equals(fullOpen.get(key));
                fullOpen.put(key, nextFull);
                // Changes the existing layout params and sets them back so the box is laid out
                // again at the new height.
                LinearLayout.LayoutParams p = (LinearLayout.LayoutParams) box.getLayoutParams();
                p.height = nextFull ? -2 : collapsedH;
                box.setLayoutParams(p);
                fade.setVisibility(nextFull ? View.GONE : View.VISIBLE);
                tog.setText(nextFull ? "收起 ▴" : "展开全文 ▾");
                NativeMotion.select(v);
            });
            NativeMotion.bind(tog);
        }
        return wrap;
    }

    /** 可折叠工作卡片：徽标 + 标题 + 状态标签 + 展开箭头。
     *  badge：类别徽标字。 */
    LinearLayout sectionCard(String key, String badge, String title, String subtitle, String statusText, LinearLayout body, boolean openDefault) {
        // A choice stored earlier for this key takes priority over `openDefault`.
        boolean open = sectionOpen.containsKey(key) ? sectionOpen.get(key) : openDefault;
        LinearLayout card = col();
        card.setPadding(dp(12), dp(10), dp(12), dp(11));
        // Open and closed cards use different fill and border colors; the click handler repeats
        // this same choice.
        card.setBackground(NativeDesign.surface(this, -1, open ? -131585 : -328707, 14, open ? -3551760 : -1512718));

        LinearLayout head = row();
        TextView markTxt = text(badge, 10, true);
        markTxt.setTextColor(-11972641); markTxt.setGravity(Gravity.CENTER);
        markTxt.setBackground(NativeDesign.surface(this, -1118209, -1578497, 9, 0));
        head.addView(markTxt, new LinearLayout.LayoutParams(dp(26), dp(22)));
        LinearLayout titleBox = col();
        titleBox.addView(text(title, 14, true));
        if (subtitle != null && !subtitle.isEmpty()) {
            gap(titleBox, 2);
            TextView sub = text(subtitle, 11, false); sub.setTextColor(-11511197); sub.setSingleLine(true); sub.setEllipsize(TextUtils.TruncateAt.END);
            titleBox.addView(sub);
        }
        LinearLayout.LayoutParams tlp = new LinearLayout.LayoutParams(0, -2, 1); tlp.leftMargin = dp(10);
        head.addView(titleBox, tlp);
        int[] tone = panelTone(statusText);
        TextView stxt = text(statusText, 10, true); stxt.setTextColor(tone[0]); stxt.setGravity(Gravity.CENTER);
        stxt.setPadding(dp(8), dp(3), dp(8), dp(3));
        stxt.setBackground(NativeDesign.surface(this, tone[1], tone[1], 8, 0));
        head.addView(stxt);
        final NativeIcon chev = new NativeIcon(this, "chevron", -7630688);
        // 270 degrees means open and 90 means closed, matching the animated rotation in the click
        // handler.
        chev.setRotation(open ? 270 : 90);
        FrameLayout chevBox = new FrameLayout(this); chevBox.addView(chev, new FrameLayout.LayoutParams(dp(13), dp(13), Gravity.CENTER));
        LinearLayout.LayoutParams cl = new LinearLayout.LayoutParams(dp(22), dp(22)); cl.leftMargin = dp(8);
        head.addView(chevBox, cl);

        body.setVisibility(open ? View.VISIBLE : View.GONE);
        head.setContentDescription(title + (open ? "，点击收起" : "，点击展开"));
        head.setOnClickListener(v -> {
            // The new state is taken from the body's current visibility, then recorded in
            // `sectionOpen` for later rebuilds.
            boolean nowOpen = body.getVisibility() != View.VISIBLE;
            sectionOpen.put(key, nowOpen);
            body.setVisibility(nowOpen ? View.VISIBLE : View.GONE);
            chev.animate().rotation(nowOpen ? 270 : 90).setDuration(170).start();
            card.setBackground(NativeDesign.surface(this, -1, nowOpen ? -131585 : -328707, 14, nowOpen ? -3551760 : -1512718));
        });
        card.addView(head);
        LinearLayout.LayoutParams bodyLp = new LinearLayout.LayoutParams(-1, -2); bodyLp.topMargin = dp(11);
        card.addView(body, bodyLp);
        return card;
    }

    /** 卡片内的运行进度条：转环 + 当前状态 + 停止按钮。 */
    void runningStrip(LinearLayout parent) {
        // Adds nothing unless a job is running, so callers can call it unconditionally.
        if (!running()) return;
        LinearLayout strip = row();
        strip.setPadding(dp(10), dp(9), dp(10), dp(9));
        strip.setBackground(NativeDesign.surface(this, -526081, -723457, 10, -1841673));
        FrameLayout iconBox = new FrameLayout(this);
        iconBox.addView(new RunningRing(this, -11972641, 2.4f), new FrameLayout.LayoutParams(dp(18), dp(18), Gravity.CENTER));
        strip.addView(iconBox, new LinearLayout.LayoutParams(dp(20), dp(20)));
        LinearLayout box = col();
        // Copies the status text at build time; it does not follow later changes to `status`.
        box.addView(text(status.getText().toString(), 12, true));
        gap(box, 2);
        TextView hint = text("完成后自动进入下一步", 10, false); hint.setTextColor(-11511197);
        box.addView(hint);
        LinearLayout.LayoutParams bl = new LinearLayout.LayoutParams(0, -2, 1); bl.leftMargin = dp(10);
        strip.addView(box, bl);
        TextView stop = text("停止", 11, true); stop.setTextColor(-5040068); stop.setGravity(Gravity.CENTER);
        stop.setPadding(dp(12), dp(6), dp(12), dp(6));
        stop.setBackground(NativeDesign.surface(this, -134669, -134669, 10, 0));
        // Stop sends a "cancel" action with an empty payload.
        stop.setOnClickListener(v -> action("cancel", obj()));
        NativeMotion.bind(stop);
        strip.addView(stop, new LinearLayout.LayoutParams(-2, -2));
        parent.addView(strip); gap(parent, 10);
    }

    /**
     * `art` is only checked for null; the script shown comes from `body`'s `artifacts`, and
     * `script` must be non-null because it is measured below.
     */
    void buildScriptBody(LinearLayout panel, JSONObject body, JSONObject art, String script) {
        runningStrip(panel);
        if (art == null) {
            TextView wait = text(running() ? "正在生成剧本，完成后会显示在这里。" : "还没有生成剧本。写好题材后点发送即可开始。", 12, false); wait.setTextColor(-11511197); wait.setLineSpacing(dp(2), 1); panel.addView(wait);
            return;
        }
        JSONObject out = body.optJSONObject("artifacts");
        // A positive `archivedAt` replaces the script view with the archive notice and an
        // unarchive button.
        if (body.optLong("archivedAt", 0) > 0) {
            LinearLayout done = col();
            done.setPadding(dp(12), dp(10), dp(12), dp(10)); done.setBackground(NativeDesign.surface(this, -723462, -526084, 10, -1644304));
            done.addView(text("已归档到成品存档", 12, true)); gap(done, 3);
            TextView t = text("主界面不再显示这版结果，可在「成品存档 → 已归档剧本」继续查看或取消归档。", 11, false); t.setTextColor(-11511197); t.setLineSpacing(dp(2), 1); done.addView(t);
            gap(done, 8); TextView restore = text("取消归档", 11, true); restore.setTextColor(-11972641); restore.setGravity(Gravity.CENTER); restore.setPadding(dp(12), dp(6), dp(12), dp(6));
            restore.setBackground(NativeDesign.surface(this, -1118209, -1118209, 9, 0));
            restore.setOnClickListener(v -> { if (!busy) action("unarchive", obj()); });
            done.addView(restore, new LinearLayout.LayoutParams(-2, -2)); panel.addView(done);
        } else {
            JSONObject display = out;
            // 简洁模式下不展示剧本里的分析字段。
            if (plainMode && display != null) {
                // Round-trips through a string to get a separate copy, so removing "analysis"
                // leaves `body` unchanged; if that fails, the unmodified object is shown.
                try { display = new JSONObject(display.toString()); display.remove("analysis"); } catch (Exception ignored) {}
            }
            // Folds when the script has more than 420 non-whitespace characters; for example, 500
            // folds and 400 stays fully shown.
            panel.addView(foldBlock("script", "剧本", CreationResultView.build(this, display), script.replaceAll("\\s", "").length() > 420)); gap(panel, 10);
            LinearLayout actions = row();
            TextView copy = text("复制剧本", 11, true); copy.setTextColor(-11972641); copy.setGravity(Gravity.CENTER); copy.setPadding(dp(12), dp(7), dp(12), dp(7));
            copy.setBackground(NativeDesign.surface(this, -1118209, -1446913, 9, 0)); copy.setOnClickListener(v -> copyText("剧本", script)); actions.addView(copy);
            final TextView archive = text(plainMode ? "归档" : "归档这版", 11, true); archive.setTextColor(-9735547); archive.setGravity(Gravity.CENTER); archive.setPadding(dp(12), dp(7), dp(12), dp(7));
            archive.setBackground(NativeDesign.surface(this, -855048, -526084, 9, 0));
            // Does nothing while busy or without a job id; otherwise the label changes to a
            // pending text before the request.
            archive.setOnClickListener(v -> { if (busy || jobId.isEmpty()) return; archive.setText("归档中…"); action("archive", obj()); });
            LinearLayout.LayoutParams arcLp = new LinearLayout.LayoutParams(-2, -2); arcLp.leftMargin = dp(8); actions.addView(archive, arcLp); panel.addView(actions);
        }
        String st = body.optString("status");
        if (st.equals("awaiting_review")) {
            gap(panel, 10);
            TextView h = text("系统质检已通过。确认后这版剧本保留在本页，同时同步到「成品存档」。", 11, false); h.setTextColor(-11511197); h.setLineSpacing(dp(2), 1); panel.addView(h); gap(panel, 8);
            // The revision defaults to 0 when there are no artifacts; the duration falls back to
            // `scriptSeconds`, so a job with no input uses 120.
            JSONObject meta = body.optJSONObject("artifacts"); final int rev = meta == null ? 0 : meta.optInt("scriptRevision");
            JSONObject input = body.optJSONObject("input"); final int len = input == null ? scriptSeconds : input.optInt("durationSeconds", scriptSeconds);
            LinearLayout bs = row();
            LinearLayout.LayoutParams r1 = new LinearLayout.LayoutParams(0, -2, 1); bs.addView(compact("重新生成", false, () -> { if(!busy) promptRegenerate(rev, len); }), r1);
            // Approval sends the revision and duration captured when this view was built.
            LinearLayout.LayoutParams r2 = new LinearLayout.LayoutParams(0, -2, 1); r2.leftMargin = dp(8); bs.addView(compact("确认这版剧本", true, () -> { if(!busy) action("approve", obj("scriptRevision", rev, "totalSeconds", len)); }), r2); panel.addView(bs);
        } else if (st.equals("done") && !plainMode) { gap(panel, 10); panel.addView(compact("查看成品存档", false, () -> startActivity(new Intent(this, CreativeFlowActivity.class).putExtra("scriptJobId", jobId)))); }
    }

    void buildStoryboardBody(LinearLayout panel) {
        // With no flow, the brief is empty and the method shows the placeholder and returns.
        String brief = flowInfo == null ? "" : flowInfo.optString("storyboard", "");
        if (brief.isEmpty()) { TextView empty = text("还没有分镜。剧本确认后会自动制作分镜。", 12, false); empty.setTextColor(-11511197); panel.addView(empty); return; }
        TextView intro = text("每段第一行就是固定描绘词（画面流畅运镜流畅 · 8K超清写实 · 无字幕无配乐）。系统会逐段补齐，复制时一并带上。", 11, false); intro.setTextColor(-11511197); intro.setLineSpacing(dp(2), 1); panel.addView(intro); gap(panel, 10);
        // 分镜较长时默认收起到限定高度，展开全文才铺满。
        CreativeDocument doc = new CreativeDocument(this, true); doc.bind(brief, false);
        // Folds when the storyboard has more than 600 non-whitespace characters.
        panel.addView(foldBlock("storyboard", "分镜", doc, brief.replaceAll("\\s", "").length() > 600));
        // 分镜待审核时显示审核操作
        if (flowInfo.optString("status", "").equals("awaiting_storyboard_review")) {
            gap(panel, 10);
            // The chosen image model wins; an empty choice falls back to the flow's
            // `preferredImageModel`, and the result is matched against the flow's `imageModels`
            // list.
            String model = genSettings == null ? "" : genSettings.imageId; if (model.isEmpty()) model = flowInfo.optString("preferredImageModel", "");
            final String mimg = pickFlowModel(flowInfo.optJSONArray("imageModels"), model);
            panel.addView(compact("分镜审核通过，制作人物图", true, () -> flowReview("storyboard", "approve", -1, "", mimg))); gap(panel, 8);
            panel.addView(compact("未通过，填写修改意见", false, () -> promptFlowRevise()));
        }
    }

    /*
     * Renders the character-image and video sections of a script job's creation flow from the flowInfo
     * JSON, and handles redrawing a single character image. buildImageBody and buildVideoBody each
     * fill a layout passed in by the caller, reading the "images", "videos" and "status" fields of
     * flowInfo; clipTrack draws one coloured segment per clip. An edit runs from editCharacter, which
     * opens the dialog and checks guards, to editCharacterSave, which posts on the single-thread io
     * executor. On the UI thread it then replaces flowInfo, clears last and calls bind(job) so the
     * panel is rebuilt. busy blocks a second edit while one is in flight, and once closed is set,
     * responses no longer touch the views.
     */

    /**
     * With no flowInfo or an empty images array, only a tip is shown. Otherwise it shows a count
     * line, a sideways strip of tiles and, during image review, the approve and copy buttons.
     */
    void buildImageBody(LinearLayout c) {
        JSONArray images = flowInfo == null ? null : flowInfo.optJSONArray("images");
        if (images == null || images.length() == 0) {
            TextView tip = text("还没有人物图。分镜通过后会按人物表逐张生成。", 12, false);
            tip.setTextColor(0xFF505A63);
            c.addView(tip);
            return;
        }
        // Null entries still count toward the total but never as done, so 3 entries with one null
        // and one "done" show "共 3 张 · 已完成 1 张".
        int done = 0;
        for (int i = 0; i < images.length(); i++) {
            JSONObject im = images.optJSONObject(i);
            if (im != null && "done".equals(im.optString("status"))) done++;
        }
        TextView summary = text("共 " + images.length() + " 张 · 已完成 " + done + " 张", 11, false);
        summary.setTextColor(0xFF505A63);
        c.addView(summary);
        gap(c, 10);
        // 横向滚动的图带：点缩略图预览，点「编辑/重画」改这一张。
        HorizontalScrollView strip = new HorizontalScrollView(this);
        strip.setHorizontalScrollBarEnabled(false);
        LinearLayout row = row();
        strip.addView(row, new FrameLayout.LayoutParams(-2, -2));
        for (int i = 0; i < images.length(); i++) {
            JSONObject im = images.optJSONObject(i);
            // A null entry gets no tile, but i stays the JSON array position, so the index sent
            // for an edit matches the server's array and not the visible order.
            if (im == null) continue;
            LinearLayout tile = col();
            tile.setPadding(0, 0, dp(10), 0);
            FrameLayout frame = new FrameLayout(this);
            frame.setBackground(NativeDesign.surface(this, 0xFFF1F2F7, 0xFFF4F5FA, 12, 0xFFE4E6EF));
            frame.setClipToOutline(true);
            ImageView image = new ImageView(this);
            image.setScaleType(ImageView.ScaleType.FIT_CENTER);
            frame.addView(image, new FrameLayout.LayoutParams(-1, -1));
            frame.setOnClickListener(v -> previewImage(im));
            tile.addView(frame, new LinearLayout.LayoutParams(dp(168), dp(126)));
            TextView label = text("人物" + im.optInt("number") + " · " + im.optString("name"), 11, true);
            label.setGravity(Gravity.CENTER);
            label.setPadding(0, dp(6), 0, 0);
            tile.addView(label);
            TextView edit = text("编辑 / 重画", 10, true);
            edit.setTextColor(0xFF494FDF);
            edit.setGravity(Gravity.CENTER);
            edit.setPadding(dp(8), dp(4), dp(8), dp(4));
            edit.setBackground(NativeDesign.surface(this, 0xFFEEEFFF, 0xFFEEEFFF, 8, 0));
            LinearLayout.LayoutParams eParams = new LinearLayout.LayoutParams(-2, -2);
            eParams.topMargin = dp(4);
            eParams.gravity = Gravity.CENTER_HORIZONTAL;
            final JSONObject target = im;
            // The loop index is copied into a final local so the click lambda can capture it; it
            // becomes the "index" field of the edit request.
            final int index = i;
            edit.setOnClickListener(v -> editCharacter(target, index));
            tile.addView(edit, eParams);
            row.addView(tile);
            String previewUrl = im.optString("mediaUrl", "");
            // Only finished images with a non-empty mediaUrl get a thumbnail; the others keep the
            // plain framed background.
            if ("done".equals(im.optString("status")) && !previewUrl.isEmpty()) loadImageInto(image, previewUrl);
        }
        c.addView(strip);
        // flowInfo cannot be null here, because a non-empty images array requires it.
        if (flowInfo.optString("status", "").equals("awaiting_images_review")) {
            gap(c, 12);
            LinearLayout actions = row();
            actions.addView(pill("审核通过", true, this::approveImages), new LinearLayout.LayoutParams(0, -2, 1));
            LinearLayout.LayoutParams copyParams = new LinearLayout.LayoutParams(0, -2, 1);
            copyParams.leftMargin = dp(8);
            actions.addView(pill("复制设定", false, () -> copyCharacters(images)), copyParams);
            c.addView(actions);
        }
    }

    LinearLayout clipTrack(JSONArray videos) {
        // 整集进度轨道：每段一格，颜色表示状态。
        LinearLayout track = row();
        // Every non-null clip gets an equal-weight segment 5dp tall, so the track always spans the
        // full width whatever the clip count.
        for (int i = 0; i < videos.length(); i++) {
            JSONObject clip = videos.optJSONObject(i);
            if (clip == null) continue;
            String state = clip.optString("status", "draft");
            // A missing status counts as draft, and any status outside the four named ones, such
            // as a generating state, falls through to the accent blue.
            int color = state.equals("approved") ? 0xFF0E9A6E
                    : state.equals("awaiting_review") ? 0xFFD59A2A
                    : state.equals("failed") ? 0xFFC8355A
                    : state.equals("draft") ? 0xFFE6E8F1 : 0xFF494FDF;
            View seg = new View(this);
            GradientDrawable drawable = new GradientDrawable();
            drawable.setCornerRadius(dp(3));
            drawable.setColor(color);
            seg.setBackground(drawable);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, dp(5), 1);
            // The margin is keyed on the array index, so if entry 0 is null, the first drawn
            // segment still gets a left gap.
            if (i > 0) params.leftMargin = dp(4);
            track.addView(seg, params);
        }
        return track;
    }

    void previewImage(JSONObject image) {
        // 弹窗查看大图，点任意处关闭。
        String url = image.optString("mediaUrl", "");
        // No mediaUrl means nothing can be shown, so only a notice appears and no dialog opens.
        if (url.isEmpty()) { NativeDesign.notice(this, "这张人物图还没生成好，稍后再看"); return; }
        FrameLayout frame = new FrameLayout(this);
        frame.setBackground(NativeDesign.surface(this, 0xFF0F1016, 0xFF0B0C11, 16, 0));
        ImageView image2 = new ImageView(this);
        image2.setScaleType(ImageView.ScaleType.FIT_CENTER);
        frame.addView(image2, new FrameLayout.LayoutParams(-1, dp(300)));
        TextView label = text("人物" + image.optInt("number") + " · " + image.optString("name") + "　点任意处关闭", 11, true);
        label.setTextColor(0xFFFFFFFF);
        label.setPadding(dp(12), dp(8), dp(12), dp(8));
        label.setBackgroundColor(0x66000000);
        frame.addView(label, new FrameLayout.LayoutParams(-2, -2, Gravity.TOP | Gravity.START));
        AlertDialog dialog = new AlertDialog.Builder(this).setView(frame).create();
        // The dialog is created before this listener so the lambda can dismiss it; a tap anywhere
        // on the frame closes it.
        frame.setOnClickListener(v -> dialog.dismiss());
        dialog.show();
        // The width is applied after show(), at 94% of the screen width, so a 1080 px screen gives
        // (int) 1015.2 = 1015 px.
        if (dialog.getWindow() != null) {
            WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
            params.width = (int) (getResources().getDisplayMetrics().widthPixels * 0.94f);
            dialog.getWindow().setAttributes(params);
        }
        // The large image is loaded only after the dialog is up, into the dialog's own ImageView.
        loadImageInto(image2, url);
    }

    void editCharacter(JSONObject img, int index) {
        // 改一张人物图的设定，只重画这一张。
        if (flowInfo == null || busy) return;
        String flowId = flowInfo.optString("id", "");
        if (flowId.isEmpty()) return;
        String flowStatus = flowInfo.optString("status", "");
        // Any step that is still generating, queued or submitting blocks editing, so a redraw can
        // never overlap running work.
        if (flowStatus.endsWith("_generating") || flowStatus.endsWith("_queued") || flowStatus.endsWith("_submitting")
                || flowStatus.equals("videos_generating")) {
            NativeDesign.notice(this, "请等当前制作步骤结束后再改人物设定");
            return;
        }
        // The number is only used for the title; without a "number" field, position 0 shows as
        // 人物1.
        int number = img.optInt("number", index + 1);
        LinearLayout body = col();
        body.setPadding(dp(18), dp(16), dp(18), dp(8));
        body.addView(text("人物" + number + " · 编辑设定", 15, true));
        gap(body, 6);
        TextView tip = text("改完点「保存并重画」，只重画这一张人物图；其他人物不动。已经有通过的视频片段时会先清空视频，改完再按顺序重新生成。", 11, false);
        tip.setTextColor(0xFF505A63);
        tip.setLineSpacing(dp(2), 1);
        body.addView(tip);
        gap(body, 10);
        EditText prompt = promptEditor(img.optString("description", ""));
        ScrollView scroll = new ScrollView(this);
        scroll.addView(prompt);
        body.addView(scroll, new LinearLayout.LayoutParams(-1, dp(240)));
        gap(body, 12);
        // A one-slot array lets the cancel and save lambdas, built before the dialog exists, reach
        // the dialog assigned further down.
        AlertDialog[] holder = new AlertDialog[1];
        LinearLayout buttons = row();
        buttons.addView(tiny("取消", false, 0xFF5B6173, () -> { if (holder[0] != null) holder[0].dismiss(); }),
                new LinearLayout.LayoutParams(0, -2, 1));
        // A no-op action is used at first because the real handler needs to refer to save itself,
        // so it is attached on the next line.
        TextView save = tiny("保存并重画", true, 0xFFFFFFFF, () -> {});
        save.setOnClickListener(v -> {
            String description = prompt.getText().toString().trim();
            // Text shorter than 6 characters after trimming is rejected locally and no request is
            // sent.
            if (description.length() < 6) { NativeDesign.notice(this, "人物设定太短，请补全后再重画"); return; }
            // The button stays disabled while the request runs to stop double submits; the failure
            // callback enables it again and restores the label.
            save.setEnabled(false);
            save.setText("正在提交…");
            editCharacterSave(flowId, index, description, done -> {
                if (done) { if (holder[0] != null) holder[0].dismiss(); return; }
                save.setEnabled(true);
                save.setText("保存并重画");
            });
        });
        LinearLayout.LayoutParams saveParams = new LinearLayout.LayoutParams(0, -2, 1);
        saveParams.leftMargin = dp(8);
        buttons.addView(save, saveParams);
        body.addView(buttons);
        AlertDialog dialog = new AlertDialog.Builder(this).setView(body).create();
        holder[0] = dialog;
        dialog.show();
        // Focus is cleared and the keyboard starts hidden, so the dialog opens showing the text
        // rather than the keyboard; ADJUST_RESIZE keeps the buttons visible once typing starts.
        prompt.clearFocus();
        if (dialog.getWindow() != null) dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }

    void editCharacterSave(String flowId, int index, String description, Consumer<Boolean> done) {
        // busy is set on the UI thread before the request is queued, so the guard in editCharacter
        // takes effect at once.
        busy = true;
        status.setText("正在重画人物图…");
        // Sends flowInfo's current revision (0 if it is absent) together with the array index and
        // the new description.
        JSONObject body = obj("revision", flowInfo.optInt("revision"), "index", index, "description", description);
        io.execute(() -> {
            try {
                // If the response has no "flow" object, saved is null and the old flowInfo is
                // kept.
                JSONObject saved = api.post("creative-flows/" + flowId + "/image-edit", body).optJSONObject("flow");
                runOnUiThread(() -> {
                    // busy is cleared before the closed check, so the flag resets even when the
                    // screen is gone.
                    busy = false;
                    if (closed) return;
                    status.setText("");
                    if (saved != null) flowInfo = saved;
                    NativeDesign.notice(this, "已提交，正在重画这张人物图");
                    lastFlowSync = System.currentTimeMillis();
                    // The timestamp is set and last is cleared before bind(job) re-renders from
                    // the updated flowInfo.
                    last = "";
                    if (done != null) done.accept(true);
                    if (job != null) bind(job);
                });
            } catch (Exception e) {
                runOnUiThread(() -> {
                    busy = false;
                    if (closed) return;
                    status.setText("");
                    // On failure the flow is left as it was, and done(false) restores the dialog's
                    // save button so the user can retry.
                    NativeDesign.notice(this, UserMessages.error(e));
                    if (done != null) done.accept(false);
                });
            }
        });
    }

    void buildVideoBody(LinearLayout c) {
        String flowStatus = flowInfo == null ? "" : flowInfo.optString("status", "");
        JSONArray clips = flowInfo == null ? null : flowInfo.optJSONArray("videos");
        if (clips == null || clips.length() == 0) {
            // With no clips, the setup state offers to build the clip list; every other state
            // shows only a waiting tip.
            if (flowStatus.equals("awaiting_video_setup")) {
                // flowInfo is non-null here, because the status only equals this value when
                // flowInfo exists.
                JSONArray models = flowInfo.optJSONArray("videoModels");
                // The model is chosen from the flow's videoModels, with the user's generation
                // setting passed in as the preference.
                String firstModel = pickFlowModel(models, genSettings != null ? genSettings.videoId : "");
                String firstRatio = pickFlowRatio(models, firstModel);
                String firstModelName = firstModel;
                if (models != null) {
                    // The display name comes from the matching entry, the last match wins, and the
                    // id is used when no entry matches.
                    for (int i = 0; i < models.length(); i++) {
                        JSONObject modelItem = models.optJSONObject(i);
                        if (modelItem != null && firstModel.equals(modelItem.optString("id"))) firstModelName = modelItem.optString("name", firstModel);
                    }
                }
                TextView tip = text(firstModel.isEmpty() ? "暂无可用的视频模型，请到顶部「生成参数」选好视频模型。" : "模型 " + firstModelName + " · 画幅 " + firstRatio + "。先建立片段列表，之后每一段都能单独改描绘词、单独提交。", 11, false);
                tip.setTextColor(0xFF5A6072);
                tip.setLineSpacing(dp(2), 1);
                c.addView(tip);
                gap(c, 10);
                c.addView(compact("准备片段列表", true, () -> {
                    if (firstModel.isEmpty()) { NativeDesign.notice(this, "请先到「生成参数」选择可用的视频模型"); return; }
                    // The flow's setup step is approved with clip index -1, meaning no particular
                    // clip, using the chosen model and ratio.
                    flowVideoReview("video_setup", "approve", -1, "", firstModel, firstRatio);
                }));
            } else {
                TextView tip = text("还没有视频。人物图通过后可以逐段生成。", 12, false);
                tip.setTextColor(0xFF505A63);
                c.addView(tip);
            }
            return;
        }
        int approvedCount = approvedVideos(clips);
        // pendingClip is refreshed on every render so that it follows the latest clip list.
        pendingClip = firstPendingClip(clips);
        // 最上面是全集进度：已通过段数和进度轨道。
        LinearLayout progressRow = row();
        TextView progress = text("已通过 " + approvedCount + " / " + clips.length(), 12, true);
        progress.setTextColor(approvedCount == clips.length() ? 0xFF0E9A6E : 0xFF494FDF);
        progressRow.addView(progress);
        // The hint is picked in order: all approved, then waiting on review, then the default; for
        // example, 2 of 5 approved during awaiting_video_review shows "等待你确认".
        TextView hint = text(approvedCount == clips.length() ? "全部完成" : flowStatus.equals("awaiting_video_review") ? "等待你确认" : "逐段制作、逐段确认", 11, false);
        hint.setTextColor(0xFF8F95A5);
        hint.setGravity(Gravity.END);
        progressRow.addView(hint, new LinearLayout.LayoutParams(0, -2, 1));
        c.addView(progressRow);
        gap(c, 8);
        c.addView(clipTrack(clips), new LinearLayout.LayoutParams(-1, dp(5)));
        // 流程失败时显示失败原因和重试入口。
        if (flowStatus.equals("failed") && !flowInfo.optString("error", "").isEmpty()) {
            gap(c, 10);
            LinearLayout errorCard = col();
            errorCard.setPadding(dp(12), dp(10), dp(12), dp(10));
            errorCard.setBackground(NativeDesign.surface(this, 0xFFFDF7F8, 0xFFFDF7F8, 11, 0xFFF4D8E0));
            TextView title = text(flowInfo.optBoolean("uncertain") ? "结果待确认" : "这一段没有生成成功", 12, true);
            title.setTextColor(0xFFB3183C);
            errorCard.addView(title);
            gap(errorCard, 4);
            TextView detail = text(flowInfo.optString("error"), 11, false);
            detail.setTextColor(0xFF7C5B66);
            detail.setLineSpacing(dp(2), 1);
            detail.setMaxLines(4);
            detail.setEllipsize(TextUtils.TruncateAt.END);
            errorCard.addView(detail);
            gap(errorCard, 9);
            errorCard.addView(compact(flowInfo.optBoolean("uncertain") ? "联系客服核实" : "重试当前制作步骤", true, () -> {
                // When the outcome is uncertain, the button only shows a notice and never calls
                // flowVideoRetry, so that generation is not repeated.
                if (flowInfo.optBoolean("uncertain")) { NativeDesign.notice(this, "这次提交结果待确认，不能重复生成，请联系客服核实"); return; }
                flowVideoRetry();
            }));
            c.addView(errorCard);
        }
        gap(c, 12);
        for (int i = 0; i < clips.length(); i++) {
            JSONObject clip = clips.optJSONObject(i);
            if (clip == null) continue;
            c.addView(clipCard(flowInfo, clip, i), new LinearLayout.LayoutParams(-1, -2));
            // The gap test uses the array index, so a null last entry still leaves a trailing gap
            // after the previous card.
            if (i < clips.length() - 1) gap(c, 9);
        }
        // Only when every clip is approved does a link open CreativeFlowActivity, passing jobId as
        // "scriptJobId".
        if (approvedCount == clips.length()) {
            gap(c, 10);
            c.addView(compact("查看成片详情", false, () -> startActivity(new Intent(this, CreativeFlowActivity.class).putExtra("scriptJobId", jobId))));
        }
    }

    /*
     * Shows one production job as a four-stage pipeline (script, storyboard, images, video) and keeps
     * it current by polling. load fetches the job on a background executor and hands it back to the UI
     * thread, where bind applies it only if the activity is open, the generation token is unchanged
     * and the requested id is still the current one. bind resets per-job state when the id changes,
     * refreshes the status line, and rebuilds the message list only when the job JSON text differs
     * from the last seen; renderWorkspace draws the stage cards into that list. Every bind reschedules
     * the poll runnable, and submit either revises the current script or starts a new job.
     */

    /**
     * Appends the four stage cards to messages, deriving each card's status and summary from the
     * job status and from flowInfo, then schedules one delayed scroll.
     */
    void renderWorkspace(JSONObject job) {
        JSONObject artifacts = job.optJSONObject("artifacts");
        JSONObject s = artifacts == null ? null : artifacts.optJSONObject("script");
        boolean hasScript = s != null;
        // Prefers plainScript and falls back to screenplayMarkdown; with no script the text is
        // empty and only the status strings are used.
        String plain = hasScript ? s.optString("plainScript", s.optString("screenplayMarkdown")) : "";
        String st = job.optString("status");
        String flowStatus = flowInfo == null ? "" : flowInfo.optString("status", "");
        String storyboard = flowInfo == null ? "" : flowInfo.optString("storyboard", "");
        JSONArray images = flowInfo == null ? null : flowInfo.optJSONArray("images");
        JSONArray videos = flowInfo == null ? null : flowInfo.optJSONArray("videos");
        int imageCount = images == null ? 0 : images.length();
        int videoCount = videos == null ? 0 : videos.length();
        int approvedVideos = approvedVideos(videos);
        int storyboardRows = 0;
        // Counts lines that begin with 片段 plus a number, in multiline mode: "片段1 …\n片段 2 …" gives
        // 2 rows.
        Matcher sb = Pattern.compile("(?m)^片段\\s*\\d+").matcher(storyboard);
        while (sb.find()) storyboardRows++;

        // When a script exists its label comes from the job status (awaiting_review, failed,
        // anything else); without one it depends only on whether the job is queued or running.
        String scriptStatus = hasScript ? st.equals("awaiting_review") ? "待确认" :
                st.equals("failed") ? "未完成" : "已完成" : running() ? "进行中" : "未开始";
        // Length after removing all whitespace, so "ab c\n" counts as 3 characters.
        String scriptDesc = hasScript ? plain.replaceAll("\\s", "").length() + " 字 · " + durationLabel(scriptSeconds)
                : running() ? "正在编写剧本" : "还没有生成剧本";
        String storyStatus = storyboard.isEmpty() ? flowStatus.startsWith("storyboard_") ? "进行中" : "未开始" :
                flowStatus.equals("awaiting_storyboard_review") ? "待审核" : "已完成";
        String storyDesc = storyboard.isEmpty() ? flowStatus.startsWith("storyboard_") ? "正在制作分镜" : "等待剧本确认" :
                storyboardRows + " 段描绘词 · " + storyboard.replaceAll("\\s", "").length() + " 字";
        String imageStatus = imageCount == 0 ? flowStatus.startsWith("images_") ? "进行中" : "未开始" :
                flowStatus.equals("awaiting_images_review") ? "待审核" : flowStatus.startsWith("images_") ? "进行中" : "已完成";
        String imageDesc = imageCount == 0 ? flowStatus.startsWith("images_") ? "正在生成人物图" : "等待分镜通过" : imageCount + " 张人物图";
        // Checked in order: done, failed, awaiting_video_review, then awaiting_video_setup with no
        // approved clips; awaiting_video_setup with one or more approved clips, like any other
        // status, falls through to in progress.
        String videoStatus = videoCount == 0 ? flowStatus.equals("videos_generating") ? "进行中" : "未开始" :
                flowStatus.equals("done") ? "已完成" : flowStatus.equals("failed") ? "未完成" :
                        flowStatus.equals("awaiting_video_review") ? "待确认" :
                                flowStatus.equals("awaiting_video_setup") && approvedVideos <= 0 ? "待处理" : "进行中";
        String videoDesc = videoCount == 0 ? "等待人物图通过" : "共 " + videoCount + " 段 · 已通过 " + approvedVideos + " 段";

        gap(messages, 16);
        LinearLayout pipeline = col();
        LinearLayout scriptContent = col();
        buildScriptBody(scriptContent, job, s, plain);
        LinearLayout scriptCard = sectionCard("script", "01", "剧本", scriptDesc, scriptStatus, scriptContent, defaultSectionOpen("script"));
        pipeline.addView(scriptCard, new LinearLayout.LayoutParams(-1, -2));
        gap(pipeline, 10);

        LinearLayout storyContent = col();
        buildStoryboardBody(storyContent);
        pipeline.addView(sectionCard("storyboard", "02", "分镜", storyDesc, storyStatus, storyContent, defaultSectionOpen("storyboard")), new LinearLayout.LayoutParams(-1, -2));
        gap(pipeline, 10);

        LinearLayout imageContent = col();
        buildImageBody(imageContent);
        pipeline.addView(sectionCard("image", "03", "图片", imageDesc, imageStatus, imageContent, defaultSectionOpen("image")), new LinearLayout.LayoutParams(-1, -2));
        gap(pipeline, 10);

        LinearLayout videoContent = col();
        buildVideoBody(videoContent);
        LinearLayout video = sectionCard("video", "04", "视频生成", videoDesc, videoStatus, videoContent, defaultSectionOpen("video"));
        pipeline.addView(video, new LinearLayout.LayoutParams(-1, -2));
        messages.addView(pipeline, new LinearLayout.LayoutParams(-1, -2));
        // Jumps to the video card only when a jump was requested and at least one video exists;
        // otherwise the first render of a job scrolls once to the pipeline top.
        boolean shouldVideoAnchor = (scrollToVideo || wantVideoAnchor) && videos != null && videos.length() > 0;
        if (shouldVideoAnchor) {
            scrollToVideo = false;
            wantVideoAnchor = false;
            videoAutoScrolled = true;
            // The delay lets layout finish so getTop is valid; the video card's top is relative to
            // pipeline, so both offsets are added, less a 6dp margin and clamped at 0.
            pipeline.postDelayed(() -> { if (!closed) scroll.smoothScrollTo(0,
                    Math.max(0, pipeline.getTop() + video.getTop() - dp(6))); }, 220);
        } else if (!videoAutoScrolled) {
            videoAutoScrolled = true;
            pipeline.postDelayed(() -> { if (!closed) scroll.smoothScrollTo(0, Math.max(0, pipeline.getTop() - dp(6))); }, 260);
        }
    }

    /**
     * Applies a fetched job to the screen; it is called for every poll result, so the
     * unchanged-signature path must stay cheap.
     */
    void bind(JSONObject object) {
        // A job is treated as replaced when none is bound yet or the id differs, and only then is
        // per-job UI state reset.
        boolean replaced = job == null || !object.optString("id").equals(job.optString("id"));
        if (replaced) {
            flowInfo = null; flowJobId = ""; resultScrolled = false; videoAutoScrolled = false; setConfigOpen(false);
            progressOpen = true;
            // Cancels any running collapse animation and restores the fully shown resting state,
            // so a new job starts with the progress panel expanded.
            if (progressBody != null) { progressBody.animate().cancel(); progressBody.setVisibility(View.VISIBLE);
                progressBody.setAlpha(1); progressBody.setTranslationY(0); }
            if (progressChevron != null) progressChevron.setRotation(270);
            JSONObject objectInput = object.optJSONObject("input");
            if (objectInput != null) {
                // Duration defaults to 120 seconds when the job input omits it; the review total
                // follows the same value.
                scriptSeconds = objectInput.optInt("durationSeconds", 120);
                reviewTotalSeconds = scriptSeconds;
                if (durationButton != null) durationButton.setText(durationLabel(scriptSeconds) + "  ›");
            }
        }
        // The skill is applied once per job id, so later polls of the same job do not overwrite a
        // skill the user picked locally.
        if (!object.optString("id").equals(boundJobId)) {
            JSONObject objectInput = object.optJSONObject("input");
            JSONObject objectSkill = objectInput == null ? null : objectInput.optJSONObject("scriptSkill");
            selectSkill(objectSkill == null ? "screenplay-spec" : objectSkill.optString("id", "screenplay-spec"),
                    objectSkill == null ? "规范原创剧本" : objectSkill.optString("name", "规范原创剧本"));
        }
        boundJobId = object.optString("id");
        job = object;
        jobId = object.optString("id");
        // Persists the id under jobKey() so the job can be found again later; load removes it when
        // the server reports the job missing.
        getPreferences(MODE_PRIVATE).edit().putString(jobKey(), jobId).apply();
        String st = object.optString("status");
        String phase = object.optString("phase");
        status.setText(running()
                ? phase.equals("analysis") ? "正在理解题材与表达…"
                : phase.equals("script") ? retried(object) > 0
                ? "第 " + retried(object) + " 轮重新生成中…" : "正在编写剧本…"
                : "正在准备成片…"
                : st.equals("awaiting_review")
                ? flowInfo == null ? "系统质检通过，可以确认这版剧本"
                : flowStageHint(flowInfo.optString("status", ""))
                : st.equals("done") ? "已完成"
                : st.equals("failed") ? "本次未完成，可重新发送创作要求"
                : "可以继续创作");
        // Sending stays disabled while an action is in flight or the job is queued or running.
        send.setEnabled(!busy && !running());
        renderSteps(object);
        // renderSteps and syncFlow run before the signature check, so they are refreshed even when
        // the JSON is unchanged.
        syncFlow(object);
        JSONObject artifacts = object.optJSONObject("artifacts");
        String signature = object.toString();
        // Identical JSON means nothing to redraw: only the next poll is rescheduled, 2 s while
        // running, 5 s while a flow step is pending.
        if (signature.equals(last)) {
            timer.removeCallbacks(poll);
            if (running() && visible) timer.postDelayed(poll, 2000);
            else if (visible && !plainMode && !st.equals("failed") && !st.equals("cancelled") && job != null
                    && flowPending()) timer.postDelayed(poll, 5000);
            return;
        }
        last = signature;
        // Scroll position and whether the view was within 100dp of the bottom are captured before
        // the list is cleared, so they can be restored afterwards.
        int before = scroll.getScrollY();
        boolean bottom = messages.getHeight() - before - scroll.getHeight() < dp(100);
        // Clips are released before their views are removed from messages.
        releaseClips();
        messages.removeAllViews();
        JSONObject input = object.optJSONObject("input");
        if (input != null) {
            String sourceUrl = input.optString("sourceUrl", "");
            // The heading text prefers sourceUrl, then topic, then brief; only a URL gets the
            // source label and a single line ellipsized in the middle.
            String label = sourceUrl.isEmpty() ? input.optString("topic", "") : sourceUrl;
            String topic = label.isEmpty() ? input.optString("brief", "") : label;
            boolean isUrl = !sourceUrl.isEmpty();
            LinearLayout requirement = col();
            requirement.setPadding(dp(16), dp(13), dp(16), dp(13));
            requirement.setBackground(NativeDesign.surface(this, -723461, -723461, 16, -1709837));
            TextView label14 = text(isUrl ? "来源 · 抖音链接" : "你的创作要求", 11, true);
            label14.setTextColor(-11972641);
            requirement.addView(label14);
            gap(requirement, 8);
            TextView topicText = text(topic, 15, false);
            topicText.setTextColor(-13881544);
            topicText.setLineSpacing(dp(4), 1.05f);
            if (isUrl) { topicText.setSingleLine(true); topicText.setEllipsize(TextUtils.TruncateAt.MIDDLE);
                topicText.setTextIsSelectable(true); }
            requirement.addView(topicText);
            messages.addView(requirement);
            gap(messages, 18);
        }
        renderWorkspace(object);
        if (st.equals("failed")) {
            String err = object.optString("error", "").trim();
            gap(messages, 14);
            LinearLayout fail = col();
            fail.setPadding(dp(13), dp(12), dp(13), dp(12));
            fail.setBackground(NativeDesign.surface(this, -134669, -134669, 12, -796707));
            fail.addView(text("这次没有生成完成", 13, true));
            gap(fail, 6);
            TextView explain = text(err.isEmpty() ? "系统在本次时长内没能把剧情收束好。" : err, 12, false);
            explain.setTextColor(-7586998);
            explain.setLineSpacing(dp(3), 1);
            explain.setMaxLines(6); explain.setEllipsize(TextUtils.TruncateAt.END);
            fail.addView(explain);
            JSONArray history = artifacts == null ? null : artifacts.optJSONArray("retryHistory");
            if (history != null && history.length() > 0) {
                gap(fail, 8);
                fail.addView(text("已自动重试 " + history.length() + " 轮，各轮未通过原因：", 10, true));
                // Shows at most the last three attempts while keeping their real round numbers:
                // with 5 entries, rounds 3, 4 and 5 are listed.
                for (int r = Math.max(0, history.length() - 3); r < history.length(); r++) {
                    JSONObject attempt = history.optJSONObject(r);
                    if (attempt == null) continue;
                    TextView reason = text("第" + (r + 1) + "轮：" + attempt.optString("reason"), 10, false);
                    reason.setTextColor(-7586998); reason.setLineSpacing(dp(2), 1);
                    reason.setMaxLines(3); reason.setEllipsize(TextUtils.TruncateAt.END);
                    fail.addView(reason);
                }
            }
            JSONArray tried = artifacts == null ? null : artifacts.optJSONArray("retryHistory");
            if (tried != null && tried.length() > 0) {
                gap(fail, 6);
                fail.addView(text("已自动重试 " + tried.length() + " 次（上限 3 次），仍未达到交付标准。", 10, false));
            }
            gap(fail, 8);
            // The retry button checks busy itself, because the card can outlive the moment it was
            // drawn.
            fail.addView(NativeDesign.button(this, "重新生成", false, () -> { if (!busy) action("retry", obj()); }));
            gap(fail, 8);
            TextView advice = text("可以直接调大下方「成片时长」，或把要求写得更聚焦后重新发送；剧本会保留在创作记录里。", 11, false);
            advice.setTextColor(-6263946);
            advice.setLineSpacing(dp(2), 1);
            fail.addView(advice);
            messages.addView(fail);
        }
        // Effectively-final copy so the posted lambda can read it.
        boolean bottomFinal = bottom;
        // Runs after layout: scroll to the script result head on a new job or on the first time it
        // appears, to the top for a replaced idle job, to the bottom if the user was there, and
        // otherwise back to the saved position.
        scroll.post(() -> {
            View anchor = messages.findViewWithTag("script-result-head");
            if (anchor != null && (replaced || !resultScrolled)) {
                resultScrolled = true;
                scroll.smoothScrollTo(0, Math.max(0, anchor.getTop() - dp(6)));
            } else if (replaced && !running()) scroll.scrollTo(0, 0);
            else if (bottomFinal) scroll.smoothScrollTo(0, messages.getHeight());
            else scroll.scrollTo(0, before);
        });
        // Clearing first keeps at most one pending poll, whichever path scheduled it.
        timer.removeCallbacks(poll);
        if (running() && visible) timer.postDelayed(poll, 2000);
        else if (visible && !plainMode && !st.equals("failed") && !st.equals("cancelled") && job != null
                && flowPending()) timer.postDelayed(poll, 5000);
    }

    /**
     * Returns the script markdown cut to its first 1200 characters, or "" when there is no job,
     * script or markdown.
     */
    String seedText() {
        if (job == null) return "";
        JSONObject artifacts = job.optJSONObject("artifacts");
        if (artifacts == null) return "";
        JSONObject object = artifacts.optJSONObject("script");
        if (object == null) return "";
        String markdown = object.optString("screenplayMarkdown", "");
        return markdown.isEmpty() ? "" : markdown.length() > 1200 ? markdown.substring(0, 1200) : markdown;
    }

    /**
     * Fetches the current job in the background; it is skipped while closed or with no job id,
     * and deferred to a later poll while busy, so a new poll only starts after the previous one
     * has been handled.
     */
    void load() {
        if (closed || jobId.isEmpty()) return;
        if (busy) { timer.removeCallbacks(poll); if (visible) timer.postDelayed(poll, 5000); return; }
        // Id and generation are captured now and compared on return, so a response for an earlier
        // job or generation is never bound.
        String requested = jobId;
        int token = generation;
        io.execute(() -> {
            try {
                JSONObject result = api.productionGet("jobs/" + requested).getJSONObject("job");
                runOnUiThread(() -> { if (!closed && token == generation && requested.equals(jobId)) bind(result); });
            } catch (Exception error) {
                String message = String.valueOf(error.getMessage());
                // A not-found error is detected by substrings of the exception message; it clears
                // the saved id, the screen and the status, and polling stops because nothing is
                // rescheduled.
                if (message.contains("不存在") || message.contains("未找到") || message.contains("404")) {
                    runOnUiThread(() -> { if (closed) return; jobId = ""; boundJobId = "";
                        getPreferences(MODE_PRIVATE).edit().remove(jobKey()).apply(); last = "";
                        messages.removeAllViews(); guide(); status.setText(""); });
                    return;
                }
                // Any other failure retries after 5 s while the screen is visible;
                // Handler.postDelayed may be called from this worker thread.
                if (visible && !closed) timer.postDelayed(poll, 5000);
            }
        });
    }

    /**
     * Returns the furthest stage present in the job artifacts: 4 for any video, then 3 for
     * non-empty images, 2 for storyboard, 1 for script, and 0 for none or a null job.
     */
    int stepIndex(JSONObject object) {
        if (object == null) return 0;
        JSONObject artifacts = object.optJSONObject("artifacts");
        boolean script = artifacts != null && artifacts.optJSONObject("script") != null;
        boolean storyboard = artifacts != null && artifacts.optJSONObject("storyboard") != null;
        JSONArray images = artifacts == null ? null : artifacts.optJSONArray("images");
        boolean hasImages = images != null && images.length() > 0;
        boolean video = artifacts != null &&
                (artifacts.optJSONObject("video") != null || (artifacts.optJSONArray("videos") != null &&
                        artifacts.optJSONArray("videos").length() > 0));
        if (video) return 4;
        return hasImages ? 3 : storyboard ? 2 : script ? 1 : 0;
    }

    /**
     * Only queued and running count as active; a missing job or status is inactive.
     */
    boolean running() {
        String value = job == null ? "" : job.optString("status");
        return value.equals("queued") || value.equals("running");
    }

    /**
     * Sends the typed text, ignoring empty input, an action in flight and a job that is still
     * running.
     */
    void submit() {
        String value = input.getText().toString().trim();
        if (value.isEmpty() || busy) return;
        if (running()) { NativeDesign.notice(this, "当前正在创作，请完成后再发送修改意见"); return; }
        JSONObject object = job == null ? null : job.optJSONObject("input");
        JSONObject artifacts = job == null ? null : job.optJSONObject("artifacts");
        // A revision is sent only when the script is awaiting review and neither the skill nor the
        // duration has changed since the job was created; changing the duration from 120 to 180,
        // for example, starts a new job instead.
        if (job != null && job.optString("status").equals("awaiting_review")
                && selectedSkill.equals(jobSkill(job))
                && object != null && scriptSeconds == object.optInt("durationSeconds", 120)) {
            action("revise", obj("feedback", value, "scriptRevision",
                    artifacts == null ? 0 : artifacts.optInt("scriptRevision")));
        } else create(value);
    }

    /*
     * Drives a chat-style screen that sends a topic or link to a remote production service, then
     * retries, revises or advances the job that comes back. Every network call runs on the
     * single-thread executor `io` and posts its result back to the UI thread. There, `busy` blocks
     * overlapping submissions and `closed` stops view updates once the screen is gone. A successful
     * create stores the returned job id in preferences and calls `load`; with no job id the screen
     * falls back to `guide`. Skill and duration choices are saved under `key()` and fill in the body
     * of the next create.
     */

    void create(String topic) {
        if (busy) return;
        // The limit is checked on the raw topic, before the prefix is added.
        if (topic.length() > 2000) { NativeDesign.notice(this, "创作要求最多2000字"); return; }
        // Any topic that contains an https link is sent whole as the source URL, including the
        // text around the link.
        String link = topic.contains("https://") ? topic : "";
        String admirationPrefix = "理解原作的真正含义，借鉴题材与情绪机制，创作同类型的新故事。附加要求：";
        // The prefix can push a topic that passed the check above past 2000 characters; for a
        // 1990-character topic the brief is longer than 2000, and its tail is cut off.
        String brief = admirationPrefix + topic; if (brief.length() > 2000) brief = brief.substring(0, 2000);
        // A link gets the rewrite brief; a plain topic is sent as its own brief
        JSONObject body = link.isEmpty() ? obj("topic", topic, "brief", topic) : obj("sourceUrl", link, "brief", brief);
        try { body.put("skillId", selectedSkill); body.put("durationSeconds", scriptSeconds);
             body.put("autoStoryboard", false);
             body.put("scriptOnly", plainMode); body.put("shortVideoRules", true); 
            // With `genSettings` null, both model ids are sent empty and the ratio falls back to
            // "4:3".
            if (!plainMode) { body.put("imageModelId", genSettings == null ? "" : genSettings.imageId); body.put("videoModelId", genSettings == null ? "" : genSettings.videoId); body.put("aspectRatio", genSettings == null ? "4:3" : genSettings.ratio); } } catch (Exception ignored) {}
        // Same request keeps its id so a resend is not created twice
        String fp = topic + "\n" + selectedSkill + "\n" + scriptSeconds;
        // Example: sending the same topic, skill and duration again reuses the `requestId` as the
        // idempotency key, while changing 120 to 60 seconds creates a fresh UUID.
        if (!fp.equals(draft)) { requestId = UUID.randomUUID().toString(); draft = fp; }
        post("jobs", body, requestId, true);
    }

    /**
     * Opens a sheet with optional feedback; the input is only checked when the button is tapped.
     */
    void promptRegenerate(int version, int seconds) {
        if (busy) return;
        LinearLayout box = col(); box.addView(text("希望这一版怎么改？留空就直接重新生成一版。", 12, false));
        gap(box, 10); EditText feedback = new EditText(this);
        feedback.setHint("可选，例如：开头先让人物把期待说出来，结尾补上他的反应"); feedback.setMinLines(3); feedback.setMaxLines(6);
        feedback.setGravity(Gravity.TOP); feedback.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        NativeDesign.input(feedback); NativeDesign.scrollableEditor(feedback); box.addView(feedback);
        final NativeSheet sheet = new NativeSheet(this, "重新生成剧本", box);
        gap(box, 14); box.addView(NativeDesign.button(this, "重新生成", true, () -> {
            String text = feedback.getText().toString().trim();
            // Text that is too long keeps the sheet open and shows the error on the field.
            if (text.length() > 1000) { feedback.setError("最多 1000 字"); return; }
            sheet.dismiss(); regenerateScript(text, version, seconds);
        })); sheet.show();
    }

    /**
     * Empty feedback goes to the retry endpoint with only the revision and seconds; non-empty
     * feedback goes to revise and adds the feedback. No idempotency key is sent, and `jobId` is
     * left as it is, so success always reloads the current job.
     */
    void regenerateScript(String feedback, int version, int seconds) {
        if (jobId.isEmpty() || busy)  return;
        busy = true; status.setText("正在重新生成剧本…");
        // Example: jobId "abc" with empty feedback gives "jobs/abc/retry".
        final String path = "jobs/" + jobId + "/" + (feedback.isEmpty() ? "retry" : "revise");
        final JSONObject body = feedback.isEmpty() ? obj("scriptRevision", version, "totalSeconds", seconds) : obj("scriptRevision", version, "totalSeconds", seconds, "feedback", feedback);
        io.execute(() -> { try {api.productionPost(path, body, ""); runOnUiThread(() -> { busy = false; if (closed)  return;
            status.setText(""); last = ""; flowInfo = null; lastFlowSync = 0L; NativeDesign.notice(this, feedback.isEmpty() ? "已提交重新生成，完成后会在这里提示" : "已按你的意见重新生成，完成后会在这里提示");
            load(); }); } catch (Exception e) { runOnUiThread(() -> { busy = false; if (closed)  return; status.setText(""); NativeDesign.notice(this, UserMessages.error(e)); }); } });
    }

    /**
     * Runs a named action on the current job; a null body becomes an empty object, and the call is
     * not treated as a creation.
     */
    void action(String action, JSONObject body) {
        if (jobId.isEmpty() || busy)  return;
        post("jobs/" + jobId + "/" + action, body == null ? obj() : body, "", false);
    }

    /**
     * Shared submission path. With `created` true, the returned job.id becomes both `jobId` and
     * `boundJobId`, is saved under `jobKey()`, and the input box is cleared. Afterwards it loads
     * when a job id is known and shows the guide otherwise.
     */
    void post(String path, JSONObject body, String idempotencyKey, boolean created) {
        // Checked again here because `post` can be reached directly, not only through `create` and
        // `action`, which check it too.
        if (busy)  return; busy = true;
        status.setText(created ? "正在提交创作要求…" : "正在提交…");
        final JSONObject sent = body == null ? obj() : body;
        String safeKey = idempotencyKey == null ? "" : idempotencyKey;
        io.execute(() -> {
            try {
                JSONObject response = api.productionPost(path, sent, safeKey);
                JSONObject createdJob = response.optJSONObject("job");
                // A response with no job object gives an empty id, which leaves the previous
                // `jobId` in place.
                String firstId = createdJob == null ? "" : createdJob.optString("id");
                runOnUiThread(() -> { busy = false; if (closed)  return; status.setText(""); if (created) { if (!firstId.isEmpty()) { jobId = firstId; boundJobId = firstId; getPreferences(Context.MODE_PRIVATE).edit().putString(jobKey(), firstId).apply(); }
                    if (input != null) input.setText(""); } last = ""; flowInfo = null; lastFlowSync = 0L; if (!jobId.isEmpty()) load(); else guide(); });
            } catch (Exception e) { runOnUiThread(() -> { busy = false; if (closed)  return; status.setText(""); NativeDesign.notice(this, UserMessages.error(e)); }); }
        });
    }

    /**
     * Clears `messages` and rebuilds the empty-state help from scratch on every call.
     */
    void guide() {
        messages.removeAllViews(); LinearLayout header = col(); header.setPadding(dp(3), dp(12), dp(3), 0);
        header.addView(text("怎么用", 17, true)); gap(header, 5);
        TextView subtitle = text("一条链接或一句题材，就能开始。", 12, false); subtitle.setTextColor(0xFF68717F); header.addView(subtitle);
        messages.addView(header); gap(messages, 16);
        // The wording of the third step depends on `plainMode`.
        String[][] steps = {{"1", "贴抖音链接，或直接写你想拍的故事"}, {"2", "选好 Skill 和成片时长，点发送"}, {"3", plainMode ? "生成后可直接复制剧本，不会进入后续环节" : "拿到剧本后可继续分镜、图片、视频"}};
        for (String[] step : steps) {
            LinearLayout line = row(); TextView number = text(step[0], 10, true); number.setTextColor(0xFF494FDF);
            number.setGravity(Gravity.CENTER); number.setBackground(NativeDesign.surface(this, 0xFFEEEFFF, 0xFFEEEFFF, 11, 0));
            line.addView(number, new LinearLayout.LayoutParams(dp(20), dp(20))); TextView content = text(step[1], 13, false);
            content.setTextColor(0xFF4B5266); content.setLineSpacing(dp(3), 1); LinearLayout.LayoutParams par = new LinearLayout.LayoutParams(0, -2, 1);
            par.leftMargin = dp(10); line.addView(content, par); messages.addView(line); gap(messages, 9);
        }
        gap(messages, 18); messages.addView(text("试试这些题材", 13, true)); gap(messages, 10);
        String[][] examples = {{"家庭 · 现实讽刺", "家庭聚餐上，三兄妹为父亲的住院费争执，最后是平时最没话语权的小女儿拿出了钱。要有具体对白和反转，结尾不煽情。"}, {"职场 · 抢功反转", "公司庆功宴上，领导把实习生做的方案说成自己的，实习生没有争辩，只是把投屏切回了自己的版本。"}, {"婚恋 · 体面与算计", "相亲饭局，男方母亲反复强调门当户对，女方安静听完，拿出一张写着自己名字的房产证。"}};
        for (String[] item : examples) { final String targetTopic = item[1]; LinearLayout card = col(); card.setPadding(dp(14), dp(13), dp(14), dp(13));
            card.setBackground(NativeDesign.surface(this, 0xFFFFFFFF, 0xFFFAFBFF, 14, 0xFFE2E2E7)); TextView tag = text(item[0], 9, true);
            tag.setTextColor(0xFF494FDF); card.addView(tag); gap(card, 6); TextView summary = text(targetTopic, 12, false);
            summary.setTextColor(0xFF4B5266); summary.setLineSpacing(dp(3), 1); summary.setMaxLines(3); summary.setEllipsize(TextUtils.TruncateAt.END);
            // While `running()` is true a tap does nothing; otherwise the example is copied into
            // the input and the cursor is moved to its end.
            card.addView(summary); card.setOnClickListener(view -> { if (running())  return; if (input != null) { input.setText(targetTopic);
                input.setSelection(targetTopic.length()); } NativeDesign.notice(this, "已填入输入框，可直接发送或先改一改"); }); card.setContentDescription("示例题材：" + item[0]);
            NativeMotion.bind(card); messages.addView(card); gap(messages, 10);
        }
        gap(messages, 16); TextView note = text(plainMode ? "只写剧本，不进入分镜与视频。" : "剧本确认后会自动继续分镜、人物图和视频，每一步都能在这里审核。", 11, false);
        note.setTextColor(0xFF68717F); note.setLineSpacing(dp(2), 1); messages.addView(note);
    }

    /**
     * Counts the entries in artifacts.retryHistory; a null job or a missing object or array gives
     * 0.
     */
    int retried(JSONObject job) { JSONObject artifacts = job == null ? null : job.optJSONObject("artifacts"); JSONArray items = artifacts == null ? null : artifacts.optJSONArray("retryHistory"); return items == null ? 0 : items.length(); }

    /**
     * Falls back to "screenplay-spec" when input.scriptSkill is missing or has no id; `job` itself
     * must not be null here.
     */
    String jobSkill(JSONObject job) { JSONObject input = job.optJSONObject("input"); JSONObject skill = input == null ? null : input.optJSONObject("scriptSkill"); return skill != null ? skill.optString("id", "screenplay-spec") : "screenplay-spec"; }

    void selectSkill(String id, String name) {
        // Saved under `key()` with fixed suffixes, so the next screen opened with the same key
        // starts from this choice.
        selectedSkill = id; selectedSkillName = name; getPreferences(Context.MODE_PRIVATE).edit().putString(key() + "-skill", id).putString(key() + "-skill-name", name).apply();
        if (skillButton != null) skillButton.setText(name + "  ›"); refreshConfigSummary();
    }

    /**
     * Fetch errors are ignored and `skillItems` keeps its old value, so `chooseSkill` keeps asking
     * the user to try again.
     */
    void fetchSkills() { io.execute(() -> { try { JSONArray items = api.productionGet("skills").getJSONArray("items"); runOnUiThread(() -> { if (!closed) skillItems = items; }); } catch (Exception ignored) {} }); }

    void chooseScriptDuration() {
        if (busy || running())  { NativeDesign.notice(this, "本次时长已保存，创作完成后可调整"); return; }
        // Preselects the option equal to `scriptSeconds`, or the first one (15) when none matches.
        // Details fall into three groups: up to 60, up to 180, and longer; for example, 90 gets
        // the regular-length text.
        final int[] values = {15, 30, 45, 60, 90, 120, 180, 300, 600, 900, 1200, 1800}; String[] labels = new String[values.length];
                String[] details = new String[values.length]; int selected = 0; for (int index = 0; index < values.length; index++) {
                    labels[index] = durationLabel(values[index]); details[index] = values[index] <= 60 ? "短片段，节奏快" : values[index] <= 180 ? "常规短剧篇幅" : "长剧本，适合多场景"; if (values[index] == scriptSeconds)  selected = index; }
                ChoiceSheet.show(this, "选择成片时长", "决定剧本篇幅与对白密度，创作中不可修改", labels, details, selected, (c) -> { scriptSeconds = values[c];
                    reviewTotalSeconds = scriptSeconds; getPreferences(Context.MODE_PRIVATE).edit().putInt(key() + "-seconds", scriptSeconds).apply();
                    if (durationButton != null) durationButton.setText(durationLabel(scriptSeconds) + "  ›"); NativeDesign.notice(this, "成片时长已切换为 " + durationLabel(scriptSeconds)); refreshConfigSummary(); });
    }

    void chooseReviewDuration() {
        // The button matching `reviewTotalSeconds` is highlighted; a pick clears `last` and binds
        // the current job again so it re-renders with the new total. This value is not saved to
        // preferences.
        LinearLayout box = col(); final NativeSheet sheet = new NativeSheet(this, "分镜总时长", box); final int[] values = {15, 30, 45, 60, 90, 120, 180, 300, 600, 900};
        for (final int v : values) { box.addView(NativeDesign.button(this, v + "秒", v == reviewTotalSeconds, () -> { reviewTotalSeconds = v;
            sheet.dismiss(); last = ""; if (job != null) bind(job); })); gap(box, 8); }
        sheet.show();
    }

    void chooseSkill() {
        if (busy || running())  { NativeDesign.notice(this, "本次创作使用的 Skill 已保存，完成后可切换"); return; }
        // An empty list only starts an async fetch; the user has to open the chooser again once it
        // arrives.
        if (skillItems.length() == 0) { fetchSkills(); NativeDesign.notice(this, "正在加载 Skill，请稍后重试");
            return; }
        String[] labels = new String[skillItems.length()]; String[] details = new String[skillItems.length()]; int selected = 0;
        // Null entries get empty labels so indices stay aligned with `skillItems`, letting the
        // chosen index `c` map back to the same item.
        for (int index = 0; index < skillItems.length(); index++) { JSONObject item = skillItems.optJSONObject(index); if (item == null) { labels[index] = ""; details[index] = ""; continue; }
            labels[index] = item.optString("name"); details[index] = item.optString("description"); if (selectedSkill.equals(item.optString("id")))  selected = index; }
        ChoiceSheet.show(this, "选择剧本 Skill", "选择后立即应用，下次发送生效", labels, details, selected, (c) -> { JSONObject item = skillItems.optJSONObject(c); if (item == null)  return;
            // The extra notice appears only when the current job was created with a different
            // skill.
            String id = item.optString("id"); String name = item.optString("name"); selectSkill(id, name); if (job != null && !id.equals(jobSkill(job)))
                NativeDesign.notice(this, "已切换为「" + name + "」，下次发送将创建新剧本"); });
    }

    /** Loads the creation records and shows them in a sheet. */
    void history() { io.execute(() -> { try { JSONArray jobs = api.productionGet("jobs").getJSONArray("jobs"); final JSONArray visible = plainMode ? jobs : unfinished(jobs);
                // In plain mode every job is shown; otherwise the list first goes through
                // `unfinished`. The error path shows its notice without checking `closed`.
                runOnUiThread(() -> { if (closed)  return; LinearLayout box = col(); NativeSheet sheet = new NativeSheet(this, "创作记录", box); renderHistory(box, visible, sheet); sheet.show(); }); } catch (Exception e) { runOnUiThread(() -> NativeDesign.notice(this, UserMessages.error(e))); } }); }

    /**
     * Copies non-null job objects in their original order and stops at 30, without looking at
     * their state; a null list gives an empty array.
     */
    JSONArray unfinished(JSONArray jobs) { JSONArray items = new JSONArray(); if (jobs == null)  return items; for (int index = 0; index < jobs.length(); index++) {
        JSONObject item = jobs.optJSONObject(index); if (item == null)  continue; items.put(item); if (items.length() >= 30)  return items; } return items; }

    /*
     * Shows a production job's chat, lists past jobs with a delete button for each, and hosts inline
     * video clip players with cached poster images. A history card switches the viewed job by clearing
     * last, bumping generation and calling load. Deletes run on the single-thread io executor, and
     * their results reach the UI thread only while the activity is not closed. Poster downloads and
     * frame grabs share the two-thread media executor and a static cache keyed by clip URL, and each
     * ClipPlayer creates its MediaPlayer only once its TextureView surface exists.
     */

    /**
     * Rebuilds box from scratch. A null or empty array shows one placeholder text instead of rows,
     * and entries that are not objects are skipped.
     */
    void renderHistory(LinearLayout box, JSONArray jobs, NativeSheet sheet) {
        box.removeAllViews();
        if (jobs == null || jobs.length() == 0) {
            TextView empty = text("还没有创作记录。生成过的剧本和视频都会留在这里，点开即可回看每一段。",
                    13, false);
            empty.setTextColor(0xFF505A63);
            empty.setLineSpacing(dp(3), 1);
            box.addView(empty);
            return;
        }
        for (int i = 0; i < jobs.length(); i++) {
            JSONObject item = jobs.optJSONObject(i);
            if (item == null) {
                continue;
            }
            JSONObject input = item.optJSONObject("input");
            // The title falls back to input.brief, then to a fixed label, when the job or its
            // input lacks that key.
            String fallback = input != null ? input.optString("brief", "剧本创作") : "剧本创作";
            String jobTitle = item.optString("title", fallback);
            // Titles longer than 32 chars keep their first 32 plus an ellipsis, so a 40-char title
            // becomes 33 chars.
            if (jobTitle.length() > 32) {
                jobTitle = jobTitle.substring(0, 32) + "…";
            }
            String raw = item.optString("status");
            // An unknown or missing status gets the generic label, and running and queued share
            // one label.
            String statusText;
            if (raw.equals("awaiting_review")) {
                statusText = "待审核";
            } else if (raw.equals("done")) {
                statusText = "已完成";
            } else if (raw.equals("running") || raw.equals("queued")) {
                statusText = "创作中";
            } else if (raw.equals("failed")) {
                statusText = "未完成";
            } else {
                statusText = "创作记录";
            }
            // A positive archivedAt appends the archived suffix to whichever status label was
            // chosen.
            if (item.optLong("archivedAt", 0) > 0) {
                statusText += " · 已归档";
            }
            // 一行：记录卡片（点开回看）+ 删除按钮
            LinearLayout line = row();
            LinearLayout.LayoutParams cardLp =
                    new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
            line.addView(CreativeUI.idea(this, jobTitle, statusText, "doc", () -> {
                // The sheet is dismissed before the selected job is loaded into the chat.
                sheet.dismiss();
                generation++;
                last = "";
                jobId = item.optString("id");
                load();
            }), cardLp);
            TextView delete = text("删除", 12, true);
            delete.setTextColor(0xFFB42343);
            delete.setGravity(Gravity.CENTER);
            delete.setPadding(dp(12), dp(10), dp(12), dp(10));
            delete.setBackground(NativeDesign.surface(this, 0xFFFDF1F3, 0xFFFDF1F3, 12, 0));
            LinearLayout.LayoutParams delLp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, dp(40));
            delLp.leftMargin = dp(8);
            line.addView(delete, delLp);
            // The listener captures this row's item together with box and sheet, so the re-render
            // after a delete refills the same list.
            delete.setOnClickListener(v -> confirmDelete(item, box, sheet));
            box.addView(line);
            gap(box, 10);
        }
    }

    /**
     * After confirmation, io deletes the job and refetches the job list. Back on the UI thread,
     * the chat is reset if the deleted job was the one on screen or the stored one, and the list
     * is redrawn. A failure in either request only shows an error notice and leaves the list
     * unchanged.
     */
    void confirmDelete(JSONObject item, LinearLayout list, NativeSheet sheet) {
        String deleting = item.optString("id");
        // A snapshot taken when the dialog opens; it is compared with the deleted id only after
        // the request succeeds.
        String localJob = getPreferences(MODE_PRIVATE).getString(jobKey(), "");
        NativeUpdateNotice.show(this, "删除创作记录",
                "删除后这条记录和它的剧本都无法恢复，确认删除？", "删除", () ->
                io.execute(() -> {
                    try {
                        api.delete("production/jobs/" + deleting);
                        // A job that matches either the current jobId or the stored id counts as
                        // the one being viewed.
                        boolean wasViewed = deleting.equals(jobId) || deleting.equals(localJob);
                        JSONArray jobs = api.productionGet("jobs").getJSONArray("jobs");
                        runOnUiThread(() -> {
                            // The activity may have been destroyed while the requests ran;
                            // returning here keeps the released views untouched.
                            if (closed) {
                                return;
                            }
                            if (deleting.equals(localJob)) {
                                getPreferences(MODE_PRIVATE).edit().remove(jobKey()).apply();
                            }
                            if (wasViewed) {
                                // Every piece of per-job state is cleared, so the chat falls back
                                // to the guide view with an empty status line.
                                jobId = "";
                                job = null;
                                boundJobId = "";
                                last = "";
                                messages.removeAllViews();
                                guide();
                                status.setText("");
                            }
                            renderHistory(list, jobs, sheet);
                            NativeDesign.notice(this, "记录已删除");
                        });
                    } catch (Exception e) {
                        runOnUiThread(() -> NativeDesign.notice(this, UserMessages.error(e)));
                    }
                }), "取消");
    }

    @Override
    protected void onDestroy() {
        // closed is set first so pending UI callbacks bail out. Then the clips are released, all
        // timer callbacks are dropped and both executors are interrupted, all before the
        // superclass teardown.
        closed = true;
        generation++;
        releaseClips();
        timer.removeCallbacksAndMessages(null);
        io.shutdownNow();
        media.shutdownNow();
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        visible = false;
        // Polling stops while the screen is hidden; onResume calls load again if a job is set.
        timer.removeCallbacks(poll);
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        visible = true;
        // When api is set, session must be non-null. A session value that no longer matches ends
        // the activity instead of reloading, and a reload happens only when a job id is present.
        if (api != null && !session.equals(api.sessionValue())) {
            finish();
        } else if (!jobId.isEmpty()) {
            load();
        }
    }

    /**
     * Builds an object from alternating key/value arguments, so obj("a", 1, "b", "x") gives
     * {"a":1,"b":"x"}. An odd count or a null key throws inside the loop, and the exception is
     * swallowed, so the pairs put so far are returned.
     */
    static JSONObject obj(Object... values) {
        JSONObject object = new JSONObject();
        try {
            for (int i = 0; i < values.length; i += 2) {
                object.put((String) values[i], values[i + 1]);
            }
        } catch (Exception ignored) {
        }
        return object;
    }

    /**
     * One inline clip: a fixed-height frame stacks the TextureView, a poster image over it, and a
     * chrome layer with the play button and hint on top. Tapping the frame calls toggle, and a
     * surface-destroyed callback releases the player.
     */
    final class ClipPlayer {
        final String url;
        final String posterUrl; // 缺失时回落到抽帧
        final FrameLayout frame;
        final TextureView texture;
        final ImageView poster;
        final FrameLayout chrome;
        final TextView play;
        final TextView hint;
        final int height;
        MediaPlayer mp;
        /**
         * Set by toggle and cleared by release; a surface that becomes available starts playback
         * only while this is true.
         */
        boolean wantPlay;
        Surface videoSurface;

        ClipPlayer(String url, String posterUrl, int height) {
            this.url = url;
            this.posterUrl = posterUrl == null ? "" : posterUrl;
            this.height = height;
            frame = new FrameLayout(ScriptChatActivity.this);
            frame.setBackground(NativeDesign.surface(
                    ScriptChatActivity.this, 0xFF14151B, 0xFF0B0C11, 12, 0));
            frame.setClipToOutline(true);
            frame.setClickable(true);
            texture = new TextureView(ScriptChatActivity.this);
            texture.setOpaque(true);
            frame.addView(texture, new FrameLayout.LayoutParams(-1, height));
            poster = new ImageView(ScriptChatActivity.this);
            poster.setScaleType(ImageView.ScaleType.CENTER_CROP);
            poster.setBackgroundColor(0xFF1B1C24);
            frame.addView(poster, new FrameLayout.LayoutParams(-1, height));
            GradientDrawable circle = new GradientDrawable();
            circle.setShape(GradientDrawable.OVAL);
            circle.setColor(0x66000000);
            circle.setStroke(dp(1), 0x59FFFFFF);
            chrome = new FrameLayout(ScriptChatActivity.this);
            play = text("▶", 15, true);
            play.setTextColor(0xFFFFFFFF);
            play.setGravity(Gravity.CENTER);
            play.setBackground(circle);
            FrameLayout.LayoutParams playLp = new FrameLayout.LayoutParams(dp(52), dp(52), Gravity.CENTER);
            playLp.bottomMargin = dp(10);
            chrome.addView(play, playLp);
            hint = text("点击播放", 10, true);
            hint.setTextColor(0xFFFFFFFF);
            hint.setGravity(Gravity.CENTER);
            hint.setBackground(NativeDesign.surface(
                    ScriptChatActivity.this, 0x73000000, 0x73000000, 7, 0));
            hint.setPadding(dp(8), dp(3), dp(8), dp(3));
            FrameLayout.LayoutParams hintLp =
                    new FrameLayout.LayoutParams(-2, -2, Gravity.BOTTOM | Gravity.START);
            hintLp.setMargins(dp(10), 0, 0, dp(10));
            chrome.addView(hint, hintLp);
            frame.addView(chrome, new FrameLayout.LayoutParams(-1, height));
            frame.setOnClickListener(v -> toggle());
            texture.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
                @Override
                public void onSurfaceTextureAvailable(SurfaceTexture s, int w, int h) {
                    if (wantPlay) {
                        playWithSurface();
                    }
                }

                @Override
                public void onSurfaceTextureSizeChanged(SurfaceTexture s, int w, int h) {
                }

                @Override
                public boolean onSurfaceTextureDestroyed(SurfaceTexture s) {
                    // Returning true lets the TextureView free its SurfaceTexture. The player is
                    // released with it, so the next tap builds a new MediaPlayer on the next
                    // surface.
                    release();
                    return true;
                }

                @Override
                public void onSurfaceTextureUpdated(SurfaceTexture s) {
                }
            });
            // Started at construction so a still image covers the frame before anyone taps.
            loadPoster();
        }

        // 静止封面：TextureView 在首帧出现前是透明的，这里提前铺一张图片盖住。
        // 优先下载封面地址；没有封面或下载失败时，才退回到本机抽帧。
        void loadPoster() {
            Bitmap fromCache;
            synchronized (posterCache) {
                fromCache = posterCache.get(url);
            }
            // A cached bitmap is reused only if it has not been recycled; otherwise the poster is
            // downloaded or grabbed from the video again.
            if (fromCache != null && !fromCache.isRecycled()) {
                poster.setImageBitmap(fromCache);
                return;
            }
            if (posterUrl == null || posterUrl.isEmpty()) {
                loadPosterFrame();
                return;
            }
            // Any failure, including a stream that does not decode to a bitmap, leaves cover null
            // and falls back to a frame grab from the video itself.
            media.execute(() -> {
                Bitmap cover = null;
                try {
                    HttpURLConnection connection =
                            (HttpURLConnection) new URL(posterUrl).openConnection();
                    connection.setConnectTimeout(8000);
                    connection.setReadTimeout(12000);
                    try (InputStream in = connection.getInputStream()) {
                        cover = BitmapFactory.decodeStream(in);
                    } finally {
                        connection.disconnect();
                    }
                } catch (Exception ignored) {
                }
                if (cover != null) {
                    rememberPoster(cover);
                } else {
                    loadPosterFrame();
                }
            });
        }

        void rememberPoster(Bitmap cover) {
            if (cover != null) {
                synchronized (posterCache) {
                    // A crude bound: once more than 8 entries are held the map is emptied before
                    // the put, so it never holds more than 9.
                    if (posterCache.size() > 8) {
                        posterCache.clear();
                    }
                    posterCache.put(url, cover);
                }
            }
            // A null bitmap is not cached but is still posted, where the check drops it. A poster
            // no longer attached to a parent, or a closed activity, is left unchanged.
            runOnUiThread(() -> {
                if (closed || cover == null || poster.getParent() == null) {
                    return;
                }
                poster.setImageBitmap(cover);
            });
        }

        void loadPosterFrame() {
            media.execute(() -> {
                Bitmap frameBitmap = null;
                // The retriever reads the remote URL with an empty header map and is always
                // released. A null frame still reaches rememberPoster, which ignores it.
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                try {
                    retriever.setDataSource(url, new HashMap<>());
                    frameBitmap = retriever.getFrameAtTime(0);
                    if (frameBitmap == null) {
                        // 第 0 微秒取不到帧时，退而取任意一帧
                        frameBitmap = retriever.getFrameAtTime(-1);
                    }
                } catch (Exception ignored) {
                } finally {
                    try {
                        retriever.release();
                    } catch (Exception ignored) {
                    }
                }
                rememberPoster(frameBitmap);
            });
        }

        void toggle() {
            // A tap on a clip that is playing only pauses it. Otherwise the other clips are paused
            // and this one resumes its existing player or prepares a new one.
            if (mp != null && mp.isPlaying()) {
                mp.pause();
                showChrome("继续播放");
                return;
            }
            // 同时只播一段
            for (ClipPlayer other : new ArrayList<>(clipPlayers.values())) {
                if (other != this) {
                    other.pause();
                }
            }
            wantPlay = true;
            // If resuming throws, control falls through to the loading state. playWithSurface then
            // tries start on the same player again instead of creating a new one.
            if (mp != null) {
                try {
                    mp.start();
                    hideChrome();
                    return;
                } catch (Exception ignored) {
                }
            }
            hint.setText("正在加载…");
            chrome.setVisibility(View.VISIBLE);
            // surface 就绪后才创建 MediaPlayer
            if (texture.isAvailable()) {
                playWithSurface();
            } else {
                // surface 未就绪 → 等 onSurfaceTextureAvailable 自动 playWithSurface
                // 同时延迟 260ms 给一次更晚的兜底，若还是没 surface 才更新文案
                frame.postDelayed(() -> {
                    if (texture.isAvailable()) {
                        if (mp == null) playWithSurface();
                    } else {
                        hint.setText("正在加载…");
                    }
                }, 260);
            }
        }

        void showChrome(String text) {
            play.setText("▶");
            hint.setText(text);
            chrome.setVisibility(View.VISIBLE);
        }

        void hideChrome() {
            chrome.setVisibility(View.GONE);
        }

        // 在 surface 就绪后被调用（见 toggle 与 onSurfaceTextureAvailable）。
        void playWithSurface() {
            // An existing player is restarted rather than rebuilt; a failed start shows the retry
            // hint, so the next tap comes back here.
            if (mp != null) {
                try {
                    mp.start();
                    hideChrome();
                } catch (Exception ignored) {
                    showChrome("点一下重试");
                }
                return;
            }
            try {
                SurfaceTexture surface = texture.getSurfaceTexture();
                if (surface == null) {
                    showChrome("点一下重试");
                    return;
                }
                // prepareAsync returns at once. The prepared listener later starts playback, hides
                // the poster that covered the still-empty texture, and hides the chrome.
                mp = new MediaPlayer();
                videoSurface = new Surface(surface);
                mp.setSurface(videoSurface);
                mp.setDataSource(url);
                mp.setOnPreparedListener(p -> {
                    p.start();
                    poster.setVisibility(View.GONE);
                    hideChrome();
                });
                // Here height is the video's height and shadows the field. For example, a
                // 1920x1080 video in a 360-px-wide frame gives realH = 360*1080/1920 = 202. The
                // frame is resized only when that differs from its layout height by more than
                // dp(2).
                mp.setOnVideoSizeChangedListener((p, width, height) -> {
                    try {
                        if (width <= 0 || frame.getWidth() <= 0) {
                            return;
                        }
                        // 视频真实比例与占位高度偏差超过 2dp 时修正画面高度
                        int realH = (int) (frame.getWidth() * (float) height / width);
                        ViewGroup.LayoutParams lp = frame.getLayoutParams();
                        if (lp != null && realH > 0) {
                            if (Math.abs(lp.height - realH) > dp(2)) {
                                lp.height = realH;
                                frame.setLayoutParams(lp);
                            }
                        }
                    } catch (Exception ignored) {
                    }
                });
                mp.setOnCompletionListener(p -> {
                    play.setText("▶");
                    showChrome("重新播放");
                });
                // Returning true marks the error as handled. release nulls mp, so the retry tap
                // builds a fresh player.
                mp.setOnErrorListener((p, what, extra) -> {
                    showChrome("这段视频暂时无法播放，点一下重试");
                    release();
                    return true;
                });
                mp.prepareAsync();
            } catch (Exception exceptionIgnored) {
                showChrome("这段视频暂时无法播放，点一下重试");
            }
        }

        /**
         * Only a player that is actually playing is paused and shows the resume hint; exceptions
         * from a player in a bad state are swallowed.
         */
        void pause() {
            try {
                if (mp != null && mp.isPlaying()) {
                    mp.pause();
                    showChrome("继续播放");
                }
            } catch (Exception ignored) {
            }
        }

        /**
         * wantPlay is cleared so a later surface callback does not restart playback. mp is nulled
         * even if stop or release throws, so the next play always starts from a new MediaPlayer.
         */
        void release() {
            wantPlay = false;
            try {
                if (mp != null) {
                    try {
                        mp.stop();
                    } catch (Exception ignored) {
                    }
                    mp.release();
                }
            } catch (Exception ignored) {
            }
            mp = null;
            if (videoSurface != null) {
                videoSurface.release();
                videoSurface = null;
            }
        }
    }
}
