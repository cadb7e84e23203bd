/*
 * Runs a single studio screen that writes a prompt, attaches reference media, submits a generation
 * job and then shows how each job is doing. The screen serves both video and image modes, and
 * `imageMode` is true when the instance is an `ImageGenerationActivity`. `onCreate` builds the
 * view tree in `layout()`, and `load()` then fetches points, the model catalog and the job list on
 * the single-thread `io` executor. `buildModels()` and its model listener create the per-model
 * controls; the first run of that listener ends the catalog wait and draws the job history. While
 * the screen is resumed, `poll` refreshes jobs every 4 s and `mediaTick` checks inline video
 * playback every 700 ms. Network results come back through `runOnUiThread` and are dropped when
 * `live()` is false, and the `busy` flag allows one user action at a time.
 */
package cn.tortator.qidianoffice;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.OpenableColumns;
import android.text.InputFilter;
import android.transition.AutoTransition;
import android.transition.TransitionManager;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One class serves both routes: `route` becomes "video" or "image" and prefixes every API path,
 * for example "image/jobs". The `word()` helper rewrites the visible wording for image mode.
 */
public class VideoGenerationActivity extends NativeActivity {
    /**
     * Created in `onCreate` with the `featureId` intent extra. Every request goes through it, and
     * every call runs on `io` or `imageIo`, never on the main thread.
     */
    NativeApi api;

    /**
     * Session value captured at creation. `live()` compares it with the value stored now, so
     * background results that arrive after the stored session changes are ignored.
     */
    String session;
    /**
     * Containers that are rebuilt often. `options` holds the model and parameter controls,
     * `history` the job cards, `referenceList` the image thumbnails and `submissionPanel` the
     * focused job. `mediaButtons` is recreated on each `renderMediaReferences`. `parameterBar` is
     * the image-mode chip grid and is reset to null on every model change.
     */
    LinearLayout body, options, history, referenceList, mediaButtons, mediaReferences, submissionPanel,
            parameterBar, imageParameterDetails;
    TextView studioTitle, upload, submit, pointsHint, parameterDisclosure;
    /**
     * `ratio` and `duration` are hidden spinners that are recreated for each model. They hold the
     * selection state, while the visible chips only drive and mirror them.
     */
    Spinner model, ratio, duration;
    /**
     * Maps each parameter name to its hidden spinner, in insertion order. `submit` walks this map
     * to build `modelParams`. The map is cleared on every model change, and a repeated name
     * replaces the earlier spinner.
     */
    final LinkedHashMap<String, Spinner> parameterInputs = new LinkedHashMap<>();
    EditText prompt;
    ScrollView studioScroll;
    VideoView player;
    /**
     * A single thread keeps load, submit, refresh, edit, delete and upload calls in call order.
     * The separate two-thread pool loads thumbnails and posters, so those images do not queue
     * behind job requests.
     */
    final ExecutorService io = Executors.newSingleThreadExecutor();
    final ExecutorService imageIo = Executors.newFixedThreadPool(2);
    /**
     * Created during construction on the main thread, so posted runnables run there. `onDestroy`
     * removes all of its callbacks.
     */
    final Handler handler = new Handler();
    /**
     * `models` comes from the catalog response. `jobs` is replaced wholesale on each refresh and
     * can become null, because `optJSONArray` returns null when "jobs" is missing, so every reader
     * checks for null.
     */
    JSONArray models = new JSONArray(), jobs = new JSONArray();
    /**
     * `selected` is the JSON of the current model, and most rendering and submit code requires it
     * to be non-null. `pendingDraft` holds a draft until the spinners for its model exist.
     */
    JSONObject selected, pendingDraft;
    final ArrayList<String> referenceIds = new ArrayList<>();
    final ArrayList<String> videoReferenceIds = new ArrayList<>(),
            audioReferenceIds = new ArrayList<>();
    /**
     * `mediaNames` holds the labels for video and audio asset ids. `referenceThumbnails` holds
     * bitmaps keyed by reference asset id and also by job id for image tiles; all of them are
     * recycled in `onDestroy`.
     */
    final HashMap<String, String> mediaNames = new HashMap<>();
    final HashMap<String, Bitmap> referenceThumbnails = new HashMap<>();
    /**
     * `busy` marks a background action in flight and is cleared in each action's `finally` block
     * on the UI thread. `waitingForCatalog` makes `renderJobs` a no-op until the first model has
     * rendered or the catalog turns out empty.
     */
    boolean busy, waitingForCatalog;
    boolean destroyed, parametersExpanded;
    /**
     * Per-route cost from the points response. It applies only when the selected model has no
     * `pointsCost` key of its own.
     */
    int defaultPointsCost;
    /**
     * `lastPayload` and `requestKey` carry submit idempotency across retries. `generationScope` is
     * the account id, and when it is empty the session value takes its place in cache and
     * preference keys.
     */
    String pointsBalance = "0", generationScope = "", lastPayload = "", requestKey = "";
    /**
     * Every per-job map below is keyed by job id and is pruned together in `renderJobs`.
     * `jobCards` keeps insertion order and `cardKeys` stores the display signature each card was
     * built from.
     */
    final LinkedHashMap<String, LinearLayout> jobCards = new LinkedHashMap<>();
    final HashMap<String, String> cardKeys = new HashMap<>();
    final HashMap<String, LinearLayout> progressSlots = new HashMap<>();
    final HashMap<String, LoadingShimmer> shimmers = new HashMap<>();
    /**
     * Newest JSON seen for each job id. `latest()` reads it, so buttons built from an older
     * snapshot act on refreshed data.
     */
    final HashMap<String, JSONObject> latestJobs = new HashMap<>();
    final LinkedHashMap<String, InlinePlayer> inlinePlayers = new LinkedHashMap<>();
    /**
     * `playingId` names the one inline player allowed to play. `focusedJobId` picks the job in the
     * submission panel. `editingJobId` is set by `editJob` and cleared after a successful submit
     * or a delete of that job.
     */
    String playingId = "", focusedJobId = "", editingJobId = "";
    /**
     * Set in `onResume` and cleared in `onPause`. Both periodic runnables check it and stop
     * rescheduling while it is false.
     */
    boolean resumed;
    boolean imageMode; String route="video";
    /**
     * Reschedules itself every 700 ms. It ends by returning without reposting once the screen is
     * paused or destroyed, and `onPause` also removes any queued run.
     */
    final Runnable mediaTick = new Runnable() {
        @Override public void run() {
            if(!resumed || destroyed) return;
            updateInlinePlayback();
            handler.postDelayed(this, 700);
        }
    };
    /**
     * Bumped on every `applyDraft`. Preview thumbnail callbacks compare their captured value with
     * it, so results that belong to an earlier draft are dropped.
     */
    int draftGeneration;
    /**
     * Polls the job list every 4 s. `refreshJobs` returns at once while `busy` is set, so a poll
     * during an action is skipped, but the runnable still reposts itself.
     */
    final Runnable poll = new Runnable() {
        @Override public void run() {
            if(!resumed || destroyed) return;
            refreshJobs(false);
            handler.postDelayed(this, 4000);
        }
    };

    LinearLayout card() {
        LinearLayout item = col();
        item.setPadding(dp(18), dp(18), dp(18), dp(18));
        NativeDesign.card(item);
        return item;
    }

    LinearLayout col() {
        LinearLayout item = new LinearLayout(this);
        item.setOrientation(LinearLayout.VERTICAL);
        return item;
    }

    int dp(int value) {
        return NativeDesign.dp(this, value);
    }

    /**
     * Adds an empty view 1 px wide and the given dp tall, used as vertical spacing.
     */
    void gap(LinearLayout parent, int height) {
        parent.addView(new View(this), new LinearLayout.LayoutParams(1, dp(height)));
    }

    void label(LinearLayout parent, String value) {
        gap(parent, 14);
        parent.addView(text(value, 13, 0xff47334c, true));
        gap(parent, 8);
    }

    LinearLayout row() {
        LinearLayout item = new LinearLayout(this);
        item.setOrientation(LinearLayout.HORIZONTAL);
        item.setGravity(Gravity.CENTER_VERTICAL);
        return item;
    }

    /**
     * Text goes through `word()`, so in image mode every label built here is rewritten, including
     * job prompts and model names shown on cards.
     */
    TextView text(String value, int size, int color, boolean strong) {
        TextView item = new TextView(this);
        item.setText(word(value));
        NativeDesign.type(item, size, color, strong);
        return item;
    }

    /**
     * The long toast also passes through `word()`, so error and status messages follow the
     * image-mode wording.
     */
    void toast(String text) {
        Toast.makeText(this, word(text), Toast.LENGTH_LONG).show();
    }

    /**
     * In image mode the replacements run in order on any string passed in. For example
     * "视频服务暂时未能加载" becomes "图片服务暂时未能加载". In video mode the value is returned unchanged.
     */
    String word(String value) {
        return imageMode ? value.replace("视频", "图片").replace("片段时长", "图片参数")
                .replace("描述一个镜头", "描述一个画面").replace("让灵感，成为画面", "让想象，跃然眼前")
                : value;
    }

    /**
     * `imageMode` and `route` are set before anything calls `word()` or builds an API path. An
     * empty session finishes the screen and returns before any UI is built or loaded.
     */
    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved);
        imageMode = this instanceof ImageGenerationActivity;
        route = imageMode ? "image" : "video";
        api = new NativeApi(this);
        api.setFeatureId(getIntent().getStringExtra("featureId"));
        session = api.sessionValue();
        if (session.isEmpty()) {
            finish();
            return;
        }
        // These bar colours are replaced by the ones `layout()` sets right after.
        getWindow().setStatusBarColor(-723724);
        getWindow().setNavigationBarColor(-723724);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
        getWindow().setBackgroundDrawable(new NativeBackdrop());
        // `layout()` must run before `load()`, because the load callbacks write to `options` and
        // `pointsHint`.
        layout();
        load();
    }

    /**
     * Re-reads the stored session on each call through a new `NativeApi`. Every background
     * callback checks this before it touches views or shared lists, so work finishing after
     * destroy, finish or a session change is discarded.
     */
    boolean live() {
        return !destroyed && !isFinishing() && session.equals(new NativeApi(this).sessionValue());
    }

    /**
     * `active` changes the text colour, fill and stroke. The click runs on the main thread through
     * the view's click listener.
     */
    TextView studioButton(String value, boolean active, Runnable click) {
        TextView item = text(value, 14, active ? 0xff494fdf : 0xff191c1f, true);
        item.setGravity(Gravity.CENTER);
        item.setPadding(dp(16), dp(12), dp(16), dp(12));
        item.setMinHeight(dp(44));
        item.setMaxLines(2);
        item.setEllipsize(android.text.TextUtils.TruncateAt.END);
        item.setBackground(NativeDesign.surface(this, active ? 0xffedeefe : 0xffffffff,
                active ? 0xffedeefe : 0xffffffff, 24, active ? 0xff494fdf : 0xffe2e2e7));
        item.setOnClickListener(view -> click.run());
        return item;
    }

    /**
     * Builds the whole view tree in order: header, the scrolling body with heading, reference
     * stage, composer, submission panel, media references, options and history. Upload and submit
     * start disabled; the model listener enables submit, and `renderReferences` enables upload
     * once a model with image slots is selected.
     */
    void layout() {
        getWindow().setStatusBarColor(0xfff4f4f4);
        getWindow().setNavigationBarColor(0xfff4f4f4);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
        LinearLayout root = col();
        root.setFocusableInTouchMode(true);
        root.setBackground(new NativeBackdrop());

        LinearLayout header = new LinearLayout(this);
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.setPadding(dp(18), dp(10), dp(18), dp(10));
        header.addView(NativeDesign.back(this, this::finish), new LinearLayout.LayoutParams(dp(46), dp(46)));
        LinearLayout titleRow = new LinearLayout(this);
        titleRow.setGravity(Gravity.CENTER);
        ImageView icon = new ImageView(this);
        icon.setImageResource(getResources().getIdentifier("ic_office", "drawable", getPackageName()));
        icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
        icon.setContentDescription("灵动AI Logo");
        titleRow.addView(icon, new LinearLayout.LayoutParams(dp(28), dp(26)));
        studioTitle = text("灵动AI", 18, 0xff191c1f, true);
        LinearLayout.LayoutParams studioParams = new LinearLayout.LayoutParams(-2, -2);
        studioParams.leftMargin = dp(7);
        titleRow.addView(studioTitle, studioParams);
        header.addView(titleRow, new LinearLayout.LayoutParams(0, dp(46), 1));
        TextView gallery = studioButton("作品", false, () -> startActivity(
                new Intent(this, ResultsActivity.class).putExtra("kind", route)));
        gallery.setMinHeight(dp(44));
        gallery.setTextSize(12);
        gallery.setPadding(dp(14), 0, dp(14), 0);
        header.addView(gallery, new LinearLayout.LayoutParams(-2, dp(44)));
        root.addView(header);

        studioScroll = new ScrollView(this);
        // Each scroll re-checks which inline player is on screen, so a video scrolled out of view
        // is paused.
        studioScroll.setOnScrollChangeListener((view, x, y, oldX, oldY) -> updateInlinePlayback());
        studioScroll.setFillViewport(true);
        body = col();
        body.setPadding(dp(14), 0, dp(14), dp(30));
        studioScroll.addView(body);
        // Zero height with weight 1 makes the scroll view fill the height left under the header.
        root.addView(studioScroll, new LinearLayout.LayoutParams(-1, 0, 1));

        TextView heading = text(imageMode ? "图像工作室" : "影像工作室", 26, 0xff191c1f, true);
        heading.setPadding(dp(2), dp(12), 0, dp(5));
        body.addView(heading);
        body.addView(text(imageMode ? "让想象，有自己的样子" : "让想法，成为下一帧", 12, 0xff505a63, false));
        gap(body, 18);

        LinearLayout referenceStage = col();
        referenceStage.setGravity(Gravity.CENTER);
        // `renderReferences` hides this stage whenever there are no image references.
        referenceStage.setMinimumHeight(0);
        referenceStage.setPadding(dp(8), dp(18), dp(8), dp(18));
        referenceList = col();
        referenceStage.addView(referenceList, new LinearLayout.LayoutParams(-1, -2));
        body.addView(referenceStage);

        LinearLayout composer = col();
        composer.setPadding(dp(18), dp(19), dp(18), dp(17));
        NativeDesign.card(composer);
        composer.addView(text("创作描述", 14, 0xff191c1f, true));
        gap(composer, 10);
        prompt = new EditText(this);
        NativeDesign.type(prompt, 16, 0xff191c1f, false);
        prompt.setHintTextColor(0xff8c95a6);
        prompt.setBackgroundColor(0);
        prompt.setPadding(dp(2), dp(3), dp(2), dp(8));
        prompt.setHint(imageMode ? "描述你想创作的画面…" : "描述镜头、动作和氛围，开始创作…");
        prompt.setGravity(Gravity.TOP);
        prompt.setMinLines(5);
        prompt.setMaxLines(9);
        NativeDesign.scrollableEditor(prompt);
        // Caps the prompt at 10000 characters.
        prompt.setFilters(new InputFilter[]{new InputFilter.LengthFilter(10000)});
        String seedPrompt = getIntent().getStringExtra("prompt");
        // The "prompt" extra is applied first. The "seedPrompt" extra below is used only when the
        // field is still empty, so "prompt" takes priority.
        prompt.setText(seedPrompt);
        composer.addView(prompt, new LinearLayout.LayoutParams(-1, -2));

        LinearLayout composerActions = new LinearLayout(this);
        composerActions.setGravity(Gravity.CENTER_VERTICAL);
        // The mode button only shows the mode; it is disabled and its click does nothing.
        TextView modeButton = studioButton(imageMode ? "图片" : "视频", false, () -> {
        });
        modeButton.setEnabled(false);
        composerActions.addView(modeButton);
        upload = studioButton("＋ 参考图", false, this::pickImage);
        upload.setEnabled(false);
        LinearLayout.LayoutParams uploadParams = new LinearLayout.LayoutParams(-2, -2);
        uploadParams.leftMargin = dp(8);
        composerActions.addView(upload, uploadParams);
        // Weighted spacer that pushes the submit button to the right edge.
        composerActions.addView(new View(this), new LinearLayout.LayoutParams(0, 1, 1));
        submit = NativeDesign.button(this, "生成", true, this::submit);
        submit.setEnabled(false);
        composerActions.addView(submit);
        composer.addView(composerActions);
        pointsHint = text("", 11, 0xff505a63, false);
        gap(composer, 10);
        composer.addView(pointsHint);
        body.addView(composer);

        submissionPanel = col();
        body.addView(submissionPanel);
        mediaReferences = col();
        body.addView(mediaReferences);
        options = col();
        gap(body, 18);
        body.addView(options);

        // `selected` is still null here, so this call only clears the media area and hides the
        // empty reference stage.
        renderReferences();

        gap(body, 26);
        LinearLayout historyTools = new LinearLayout(this);
        historyTools.setGravity(Gravity.CENTER_VERTICAL);
        historyTools.addView(text("最近作品", 18, 0xff292434, true),
                new LinearLayout.LayoutParams(0, -2, 1));
        historyTools.addView(studioButton("刷新", false, () -> refreshJobs(true)));
        body.addView(historyTools);
        gap(body, 12);
        history = col();
        body.addView(history);
        String seed = getIntent().getStringExtra("seedPrompt");
        // A seed is trimmed and placed with the cursor at its end. A blank seed is ignored.
        if (seed != null && !seed.trim().isEmpty() && prompt != null && prompt.getText().length() == 0) {
            prompt.setText(seed.trim());
            prompt.setSelection(prompt.getText().length());
        }
        setContentView(root);
        // The root is focusable in touch mode and takes focus, so the prompt field does not get
        // initial focus when the screen opens.
        root.requestFocus();
        NativeMotion.bind(body);
    }

    /**
     * Shows a spinner and placeholder bars until the catalog arrives. The minimum height is set
     * roughly to the size of the final controls, and image mode gets two placeholders and video
     * mode three, with the first one taller.
     */
    void showInitialLoading() {
        options.removeAllViews();
        options.setMinimumHeight(dp(imageMode ? 190 : 275));
        LinearLayout status = new LinearLayout(this);
        status.setGravity(Gravity.CENTER_VERTICAL);
        status.setPadding(0, dp(18), 0, dp(14));
        ProgressBar spinner = new ProgressBar(this);
        spinner.setIndeterminateTintList(ColorStateList.valueOf(0xff494fdf));
        status.addView(spinner, new LinearLayout.LayoutParams(dp(18), dp(18)));
        TextView loading = text("正在加载", 12, 0xff505a63, false);
        LinearLayout.LayoutParams loadingParams = new LinearLayout.LayoutParams(-2, -2);
        loadingParams.leftMargin = dp(9);
        status.addView(loading, loadingParams);
        options.addView(status);
        for (int i = 0; i < (imageMode ? 2 : 3); i++) {
            View placeholder = new View(this);
            placeholder.setBackground(NativeDesign.surface(this,
                    0xffedf0f8, 0xfff5f6fb, 16, 0));
            LinearLayout.LayoutParams placeholderParams = new LinearLayout.LayoutParams(-1, dp(i == 0 ? 54 : 42));
            placeholderParams.bottomMargin = dp(14);
            options.addView(placeholder, placeholderParams);
        }
    }

    /**
     * Runs account, points, models and jobs requests in sequence on `io`. `generationScope` is set
     * before the catalog callback is posted, so `choicePrefix` in `buildModels` already uses the
     * account id. The points callback is posted on its own. If the catalog has models, the model
     * listener in `buildModels` ends the catalog wait and renders jobs; with no models the wait
     * ends here. Any failed call replaces the options area with a retry button.
     */
    void load() {
        waitingForCatalog = true;
        showInitialLoading();
        io.execute(() -> {
            NativeLoading.Ticket loading = null;
            try {
                JSONObject account = api.accountIdentity();
                generationScope = account == null ? "" : account.optString("id");
                JSONObject points = api.get("points");
                runOnUiThread(() -> {
                    if (!destroyed && pointsHint != null) {
                        // For a response whose costs are {"video":5}, the video route cost becomes
                        // 5; a missing costs object or route key gives 0.
                        defaultPointsCost = points.optJSONObject("costs") == null ? 0 : points.optJSONObject("costs").optInt(route);
                        pointsBalance = NativeDesign.points(points.opt("balance"));
                        updatePointsHint();
                    }
                });
                JSONObject response = api.get(route + "/models");
                JSONObject jobResponse = api.get(route + "/jobs");
                runOnUiThread(() -> {
                    if (!live()) return;
                    models = response.optJSONArray("models");
                    // A missing models array becomes empty, so `buildModels` shows its empty state
                    // instead of failing.
                    if (models == null) models = new JSONArray();
                    jobs = jobResponse.optJSONArray("jobs");
                    buildModels();
                    if (models.length() == 0) {
                        waitingForCatalog = false;
                        renderJobs();
                    }
                });
            } catch (Exception exception) {
                runOnUiThread(() -> {
                    if (!live()) return;
                    waitingForCatalog = false;
                    options.removeAllViews();
                    options.addView(text("视频服务暂时未能加载", 14, 0xff927c94, false));
                    // The retry button calls `load()` again, which restores the placeholders and
                    // sets `waitingForCatalog` again.
                    options.addView(NativeDesign.button(this, "重新加载", false, this::load));
                });
            } finally {
                if (loading != null) loading.close();
            }
        });
    }

    /**
     * The model's `pointsCost` wins whenever the key exists, even when it is 0. With a balance of
     * "120" and a cost of 8 the hint reads "可用积分 120 · 本次消耗 8 积分"; with a cost of 0 the second
     * part is "本次免费".
     */
    void updatePointsHint() {
        int cost = selected != null && selected.has("pointsCost")
                ? selected.optInt("pointsCost") : defaultPointsCost;
        if (pointsHint != null) pointsHint.setText("可用积分 " + pointsBalance
                + " · " + (cost > 0 ? "本次消耗 " + cost + " 积分" : "本次免费"));
    }

    void darkLabel(LinearLayout parent, String value) {
        gap(parent, 14);
        parent.addView(text(value, 13, 0xff505a63, false));
        gap(parent, 9);
    }

    /**
     * Wraps a new row in a horizontal scroll view with no scroll bar, adds it to the parent and
     * returns the inner row for chips.
     */
    LinearLayout strip(LinearLayout parent) {
        HorizontalScrollView scroll = new HorizontalScrollView(this);
        scroll.setHorizontalScrollBarEnabled(false);
        LinearLayout row = new LinearLayout(this);
        row.setGravity(Gravity.CENTER_VERTICAL);
        scroll.addView(row);
        parent.addView(scroll);
        return row;
    }

    /**
     * Visible chips mirror a hidden spinner. A chip tap calls `setSelection`, and the spinner's
     * listener repaints every chip so only the selected one is active. Installing this listener
     * replaces any listener the spinner already had.
     */
    void pickerChips(LinearLayout parent, Spinner input, ArrayList<String> options) {
        LinearLayout row = strip(parent);

        Runnable paint = () -> {
            row.removeAllViews();
            for (int i = 0; i < options.size(); i++) {
                String value = options.get(i);
                boolean active = input.getSelectedItemPosition() == i;
                int index = i;
                TextView item = studioButton(value, active, () -> input.setSelection(index));
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-2, dp(46));
                params.rightMargin = dp(8);
                row.addView(item, params);
            }
        };
        input.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> view, View item, int index, long value) {
                paint.run();
                updateStudioTitle();
            }

            public void onNothingSelected(AdapterView<?> view) {
            }
        });
        paint.run();
    }

    void updateStudioTitle() {
        if (studioTitle != null) studioTitle.setText("灵动AI");
    }

    /**
     * Private preferences file that holds the remembered image-mode choices and the last selected
     * model.
     */
    SharedPreferences choicePrefs() {
        return getSharedPreferences("generation-options", MODE_PRIVATE);
    }

    /**
     * Scopes keys by a hash of the account id, or of the session when the account id is empty,
     * plus the route. For example the prefix has the form "<hash>:image:".
     */
    String choicePrefix() {
        return NativeCache.hash(generationScope.isEmpty() ? session : generationScope)
                + ":" + route + ":";
    }

    /**
     * Adds the model id and field to the prefix, for example "<hash>:image:<modelId>:ratio". It
     * reads `selected`, so it must not be called before a model is chosen.
     */
    String choiceKey(String field) {
        return choicePrefix() + selected.optString("id") + ":" + field;
    }

    /**
     * Only records in image mode with a model selected. With `model` false the key skips the model
     * id; `buildModels` uses that form for "selectedModel".
     */
    void rememberChoice(String field, String value, boolean model) {
        if (!imageMode || selected == null) return;
        choicePrefs().edit().putString(model ? choiceKey(field) : choicePrefix() + field, value).apply();
    }

    /**
     * Selects the first adapter item whose text equals the saved string, for example "16:9". No
     * saved value or no match leaves the default selection in place.
     */
    void restoreChoice(Spinner input, String field) {
        String saved = choicePrefs().getString(choiceKey(field), "");
        for (int i = 0; i < input.getAdapter().getCount(); i++) {
            if (String.valueOf(input.getAdapter().getItem(i)).equals(saved)) {
                input.setSelection(i);
                return;
            }
        }
    }

    /**
     * Maps known parameter keys, case-insensitively, to Chinese titles. For an unknown key the
     * server label is used only when it contains a CJK character; otherwise the title is "生成参数".
     * For example, key "Quality" gives "画质", and key "foo" with label "Foo" gives "生成参数".
     */
    static String parameterTitle(String key, String label) {
        switch (key.toLowerCase(Locale.ROOT)) {
            case "quality": case "image_quality": return "画质";
            case "resolution": case "imagesize": return "分辨率";
            case "size": case "image_size": return "尺寸";
            case "style": return "风格";
            case "output_format": case "format": return "图片格式";
            case "background": case "transparent_background": return "背景";
            case "n": case "num_images": case "count": return "生成数量";
            case "prompt_enhancement": case "enhance_prompt": case "prompt_extend": return "提示词优化";
            case "seed": return "随机种子";
            case "version": return "模型版本";
            case "reasoning_effort": case "thinkinglevel": return "思考等级";
            case "stylize": return "风格化";
            case "chaos": return "变化程度";
        }
        // The pattern matches any text that holds at least one character in the range U+4E00 to
        // U+9FFF.
        return label.matches(".*[\\u4e00-\\u9fff].*") ? label : "生成参数";
    }

    /**
     * Display wording only: submit still sends the raw spinner item. Matching ignores case, so
     * "HD" shows "高清". Unknown values are shown as they are and an empty value shows "默认".
     */
    static String parameterValue(String source) {
        switch (source.toLowerCase(Locale.ROOT)) {
            case "default": return "默认";
            case "auto": case "automatic": return "自动";
            case "custom": return "自定义";
            case "standard": return "标准";
            case "hd": return "高清";
            case "ultra": return "超清";
            case "fast": case "turbo": return "快速";
            case "relax": return "悠闲";
            case "best": return "最佳";
            case "low": return "低";
            case "medium": return "中等";
            case "high": return "高";
            case "xhigh": return "超高";
            case "max": return "最高";
            case "minimal": return "精简";
            case "draft": return "草稿";
            case "pro": return "专业";
            case "general": return "通用";
            case "true": case "enabled": case "on": return "开启";
            case "false": case "disabled": case "off": return "关闭";
            case "transparent": return "透明";
            case "opaque": return "不透明";
            case "png": return "无损图片";
            case "jpeg": case "jpg": return "标准图片";
            case "webp": return "轻量图片";
            case "natural": return "自然";
            case "vivid": return "鲜明";
            case "raw": return "原生";
            case "flare": return "耀光";
            case "sunburst": return "日芒";
            case "mid_journey": return "通用绘画";
            case "niji_journey": return "动漫绘画";
            case "none": return "无";
        }
        return source.isEmpty() ? "默认" : source;
    }

    /**
     * Image mode shows each parameter as a chip that opens a popup grid. The first call for a
     * model creates `parameterBar` with ceil(count/2) columns, where count is one for the ratio
     * plus each parameter that has values. Chips are dealt round-robin across the columns using a
     * counter kept in the bar's tag. For example, with four parameters count is 5, giving three
     * columns: chips 0 and 3 in the first, 1 and 4 in the second, 2 in the third.
     */
    void foldedChoice(LinearLayout parent, String title, String field, Spinner input,
            ArrayList<String> options) {
        // The key is fixed when the chip is built, so later picks are stored under the model that
        // was selected at that moment.
        String key = choiceKey(field);
        if (parameterBar == null) {
            gap(parent, 12);
            parameterBar = new LinearLayout(this);
            parent.addView(parameterBar, new LinearLayout.LayoutParams(-1, -2));
            JSONArray definitions = selected.optJSONArray("parameters");
            int count = 1;
            for (int index = 0; definitions != null && index < definitions.length(); index++) {
                JSONArray values = definitions.optJSONObject(index).optJSONArray("values");
                if (values != null && values.length() > 0) count++;
            }
            int columnCount = (count + 1) / 2;
            for (int column = 0; column < columnCount; column++) {
                LinearLayout group = col();
                LinearLayout.LayoutParams groupParams = new LinearLayout.LayoutParams(0, -2, 1);
                groupParams.rightMargin = column + 1 < columnCount ? dp(7) : 0;
                parameterBar.addView(group, groupParams);
            }
        }
        // The tag counter starts at 0 because the listener sets `parameterBar` to null on each
        // model change.
        int index = parameterBar.getTag() instanceof Integer ? (Integer) parameterBar.getTag() : 0;
        parameterBar.setTag(index + 1);
        LinearLayout row = (LinearLayout) parameterBar.getChildAt(index % parameterBar.getChildCount());
        // The chip shows the title, a line break, the display value and a down arrow.
        TextView chip = studioButton(title + "\n" + parameterValue(String.valueOf(input.getSelectedItem())) + "  ▾",
                false, () -> {
        });
        chip.setTextSize(12);
        chip.setPadding(dp(6), dp(10), dp(6), dp(10));
        chip.setMaxLines(3);
        chip.setContentDescription("选择" + title);
        LinearLayout.LayoutParams chipParams = new LinearLayout.LayoutParams(-1, -2);
        chipParams.bottomMargin = dp(7);
        row.addView(chip, chipParams);
        // Each tap builds a new popup that lists the options three per row. Short rows are padded
        // with empty weighted views so columns stay aligned; four options give rows [a,b,c] and
        // [d,_,_]. Picking one sets the spinner, stores the raw value under `key`, updates the
        // chip label and closes the popup.
        chip.setOnClickListener(view -> {
            LinearLayout panel = col();
            panel.setPadding(dp(12), dp(14), dp(12), dp(14));
            panel.addView(text(title, 14, 0xff191c1f, true));
            gap(panel, 10);
            // Width is the screen width minus 32 dp. The focusable flag lets touches outside the
            // popup and the back key dismiss it.
            PopupWindow popup = new PopupWindow(panel,
                    getResources().getDisplayMetrics().widthPixels - dp(32), -2, true);
            popup.setBackgroundDrawable(NativeDesign.surface(this, 0xffffffff, 0xfffafaff, 12,
                    0xffe2e2e7));
            popup.setElevation(dp(9));
            popup.setOutsideTouchable(true);
            for (int optionIndex = 0; optionIndex < options.size(); optionIndex += 3) {
                LinearLayout group = new LinearLayout(this);
                for (int column = 0; column < 3; column++) {
                    if (optionIndex + column >= options.size()) {
                        group.addView(new View(this), new LinearLayout.LayoutParams(0, 1, 1));
                        continue;
                    }
                    String value = parameterValue(options.get(optionIndex + column));
                    boolean active = input.getSelectedItemPosition() == optionIndex + column;
                    int selectedIndex = optionIndex + column;
                    TextView item = studioButton(value, active, () -> {
                        input.setSelection(selectedIndex);
                        choicePrefs().edit().putString(key, options.get(selectedIndex)).apply();
                        chip.setText(title + "\n" + parameterValue(options.get(selectedIndex)) + "  ▾");
                        popup.dismiss();
                    });
                    item.setTextSize(12);
                    item.setPadding(dp(5), dp(10), dp(5), dp(10));
                    LinearLayout.LayoutParams itemParams = new LinearLayout.LayoutParams(0, -2, 1);
                    itemParams.setMargins(dp(3), dp(3), dp(3), dp(3));
                    group.addView(item, itemParams);
                }
                panel.addView(group);
            }
            popup.showAsDropDown(chip, 0, dp(6), Gravity.RIGHT);
        });
        // Replaces any earlier listener. It keeps the chip label and the stored choice in step
        // with selections made elsewhere, such as `restoreDraftParameters` or the spinner's first
        // selection event.
        input.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> view, View item, int position, long value) {
                chip.setText(title + "\n"
                        + parameterValue(String.valueOf(input.getSelectedItem())) + "  ▾");
                choicePrefs().edit().putString(key, String.valueOf(input.getSelectedItem())).apply();
            }

            public void onNothingSelected(AdapterView<?> view) {
            }
        });
    }

    /**
     * Calls the listener directly after `setSelection`, so the new model's controls exist at once
     * instead of after the spinner's own callback. The `renderedModel` guard then drops the later
     * callback for the same index.
     */
    void selectModel(int index) {
        model.setSelection(index);
        AdapterView.OnItemSelectedListener listener = model.getOnItemSelectedListener();
        if (listener != null) listener.onItemSelected(model, null, index, 0);
    }

    /**
     * An empty catalog shows the empty state and returns; `load` handles the catalog wait in that
     * case. Otherwise the method builds the model spinner with custom rows, adds the image-mode
     * disclosure, restores the saved model in image mode, installs the listener and finally runs
     * it once for the current position.
     */
    void buildModels() {
        options.setMinimumHeight(dp(imageMode ? 100 : 275));
        options.removeAllViews();
        if (models.length() == 0) {
            options.addView(CreativeUI.empty(this,
                    imageMode ? "image" : "video", "生成模型暂未开放", "可以稍后再来查看"));
            return;
        }
        ArrayList<String> labels = new ArrayList<>();
        for (int index = 0; index < models.length(); index++) {
            labels.add(models.optJSONObject(index).optString("name"));
        }
        darkLabel(options, "模型");
        model = new Spinner(this, Spinner.MODE_DROPDOWN);
        model.setPadding(dp(12), dp(4), dp(12), dp(4));
        model.setMinimumHeight(dp(54));
        model.setBackground(NativeDesign.surface(this, 0xfffafbff, 0xfff5f7fd, 20,
                0xffe2e6f1));
        model.setPopupBackgroundDrawable(NativeDesign.surface(this, 0xffffffff, 0xfffafaff,
                22, 0xffe2e2e7));
        model.setDropDownVerticalOffset(dp(62));
        // Both views are built fresh on each call instead of reusing the recycled view. The closed
        // view shows the name with a chevron rotated 90 degrees.
        model.setAdapter(new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, labels) {
            public View getView(int index, View reused, ViewGroup parent) {
                LinearLayout row = new LinearLayout(VideoGenerationActivity.this);
                row.setGravity(Gravity.CENTER_VERTICAL);
                TextView label = text(getItem(index), 14, 0xff292434, true);
                label.setMaxLines(2);
                label.setEllipsize(android.text.TextUtils.TruncateAt.END);
                label.setPadding(dp(6), dp(12), dp(8), dp(12));
                row.addView(label, new LinearLayout.LayoutParams(0, -2, 1));
                NativeIcon chevron = new NativeIcon(VideoGenerationActivity.this, "chevron",
                        0xff505a63);
                chevron.setRotation(90);
                row.addView(chevron, new LinearLayout.LayoutParams(dp(20), dp(20)));
                return row;
            }

            public View getDropDownView(int index, View reused, ViewGroup parent) {
                // This local `selected` means the row matches the spinner's current position; it
                // hides the model field of the same name.
                boolean selected = index == model.getSelectedItemPosition();
                LinearLayout inset = new LinearLayout(VideoGenerationActivity.this);
                inset.setPadding(dp(8), dp(5), dp(8), dp(5));
                TextView item = text(getItem(index), 14,
                        selected ? 0xff494fdf : 0xff191c1f, selected);
                item.setPadding(dp(14), dp(14), dp(14), dp(14));
                item.setMaxLines(3);
                item.setBackground(NativeDesign.surface(VideoGenerationActivity.this,
                        selected ? 0xffedeffe : 0xffffffff,
                        selected ? 0xffedeffe : 0xfffafaff, 14, 0));
                inset.setGravity(Gravity.CENTER_VERTICAL);
                inset.setMinimumHeight(dp(60));
                inset.addView(item, new LinearLayout.LayoutParams(0, -2, 1));
                FrameLayout mark = new FrameLayout(VideoGenerationActivity.this);
                if (selected) mark.addView(new NativeIcon(VideoGenerationActivity.this,
                        "check", 0xff494fdf), new FrameLayout.LayoutParams(
                        dp(18), dp(18), Gravity.CENTER));
                inset.addView(mark, new LinearLayout.LayoutParams(dp(28), dp(32)));
                inset.setSelected(selected);
                return inset;
            }
        });
        options.addView(model, new LinearLayout.LayoutParams(-1, -2));
        // Holds every control that belongs to the selected model. It is emptied and refilled on
        // each model change.
        LinearLayout dynamic = col();
        if (imageMode) {
            gap(options, 12);
            // Toggles `dynamic` with a 180 ms transition. `parametersExpanded` is a field, so the
            // open or closed state carries across model changes and rebuilds.
            parameterDisclosure = studioButton("生成参数  ▾", false, () -> {
            });
            parameterDisclosure.setGravity(Gravity.CENTER_VERTICAL);
            parameterDisclosure.setContentDescription("展开生成参数");
            parameterDisclosure.setOnClickListener(view -> {
                TransitionManager.beginDelayedTransition(options,
                        new AutoTransition().setDuration(180));
                parametersExpanded = !parametersExpanded;
                dynamic.setVisibility(parametersExpanded ? View.VISIBLE : View.GONE);
                parameterDisclosure.setText(parametersExpanded ? "生成参数  ▴" : "生成参数  ▾");
                parameterDisclosure.setContentDescription(parametersExpanded ? "收起生成参数" : "展开生成参数");
            });
            options.addView(parameterDisclosure, new LinearLayout.LayoutParams(-1, dp(50)));
            imageParameterDetails = dynamic;
            dynamic.setVisibility(parametersExpanded ? View.VISIBLE : View.GONE);
            parameterDisclosure.setText(parametersExpanded ? "生成参数  ▴" : "生成参数  ▾");
        }
        options.addView(dynamic);
        // Restores the last model id saved in image mode. With no match the spinner stays at
        // position 0.
        if (imageMode) {
            String savedModel = choicePrefs().getString(choicePrefix() + "selectedModel", "");
            for (int index = 0; index < models.length(); index++) {
                if (models.optJSONObject(index).optString("id").equals(savedModel)) {
                    model.setSelection(index);
                    break;
                }
            }
        }
        // The one-element array lets the anonymous listener change the value. It starts at -1, so
        // the first call always renders; later callbacks for an index already rendered return
        // early.
        final int[] renderedModel = {-1};
        model.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> view, View item, int index, long value) {
                if (renderedModel[0] == index) return;
                renderedModel[0] = index;
                // `selected` must be set first, because `choiceKey`, `restoreChoice` and
                // `foldedChoice` all read it.
                selected = models.optJSONObject(index);
                dynamic.removeAllViews();
                // Nulling the bar makes the next `foldedChoice` call build a fresh grid sized for
                // this model's parameters.
                parameterBar = null;
                parameterInputs.clear();
                // Each duration number becomes a label such as "5 秒". `submit` later maps the
                // chosen position back to the number in this same array.
                JSONArray durations = selected.optJSONArray("durations");
                JSONArray ratios = selected.optJSONArray("ratios");
                ArrayList<String> durationLabels = new ArrayList<>();
                ArrayList<String> ratioLabels = new ArrayList<>();
                for (int i = 0; i < durations.length(); i++)
                    durationLabels.add(durations.optInt(i) + " 秒");
                for (int i = 0; i < ratios.length(); i++)
                    ratioLabels.add(ratios.optString(i));

                // The hidden zero-size spinners hold state only; the chips or folded chips added
                // next are what the user sees.
                ratio = NativeDesign.spinner(VideoGenerationActivity.this, ratioLabels, 0);
                ratio.setVisibility(View.INVISIBLE);
                ratio.setLayoutParams(new LinearLayout.LayoutParams(0, 0));
                dynamic.addView(ratio);
                // Image mode gets a folded ratio chip after restoring the saved ratio. Video mode
                // gets a label and a chip row. Duration has visible chips only in video mode, so
                // in image mode it stays at position 0.
                if (imageMode) {
                    restoreChoice(ratio, "ratio");
                    foldedChoice(dynamic, "比例", "ratio", ratio, ratioLabels);
                } else {
                    darkLabel(dynamic, "比例");
                    pickerChips(dynamic, ratio, ratioLabels);
                }
                duration = NativeDesign.spinner(VideoGenerationActivity.this, durationLabels, 0);
                duration.setVisibility(View.INVISIBLE);
                duration.setLayoutParams(new LinearLayout.LayoutParams(0, 0));
                dynamic.addView(duration);
                if (!imageMode) {
                    darkLabel(dynamic, "时长");
                    pickerChips(dynamic, duration, durationLabels);
                }
                JSONArray parameters = selected.optJSONArray("parameters");
                for (int parameterIndex = 0; parameters != null && parameterIndex < parameters.length(); parameterIndex++) {
                    JSONObject parameter = parameters.optJSONObject(parameterIndex);
                    JSONArray values = parameter.optJSONArray("values");
                    // Parameters without values are skipped here, just as `foldedChoice` leaves
                    // them out when it counts columns.
                    if (values == null || values.length() == 0) continue;
                    ArrayList<String> optionValues = new ArrayList<>();
                    // The default is the index whose value equals the parameter's "default",
                    // falling back to 0. If a value appears more than once, the last match wins.
                    int defaultValue = 0;
                    for (int valueIndex = 0; valueIndex < values.length(); valueIndex++) {
                        optionValues.add(values.optString(valueIndex));
                        if (values.optString(valueIndex).equals(parameter.optString("default"))) defaultValue = valueIndex;
                    }
                    Spinner parameterInput = NativeDesign.spinner(VideoGenerationActivity.this, optionValues, defaultValue);
                    parameterInput.setVisibility(View.INVISIBLE);
                    parameterInput.setLayoutParams(new LinearLayout.LayoutParams(0, 0));
                    dynamic.addView(parameterInput);
                    parameterInputs.put(parameter.optString("name"), parameterInput);
                    if (imageMode) {
                        restoreChoice(parameterInput, parameter.optString("name"));
                        foldedChoice(dynamic, parameterTitle(parameter.optString("name"),
                                        parameter.optString("label")),
                                parameter.optString("name"), parameterInput, optionValues);
                    } else {
                        darkLabel(dynamic, parameter.optString("label", parameter.optString("name")));
                        pickerChips(dynamic, parameterInput, optionValues);
                    }
                }
                // Saves the model id under the model-independent key, so the next visit starts on
                // this model.
                if (imageMode) {
                    rememberChoice("selectedModel", selected.optString("id"), false);
                }
                // Submit stays disabled while an upload, submit, edit or delete is in flight.
                submit.setEnabled(!busy);
                renderReferences();
                updatePointsHint();
                updateStudioTitle();
                // A draft waiting for this model is applied now that its spinners exist.
                if (pendingDraft != null) restoreDraftParameters();
                // The first model render ends the catalog wait and draws the job list, so jobs are
                // never shown before the model controls.
                if (waitingForCatalog) {
                    waitingForCatalog = false;
                    renderJobs();
                }
            }

            public void onNothingSelected(AdapterView<?> view) {
            }
        });
        // `getSelectedItemPosition` can be -1 when nothing is selected, so the index is raised to
        // 0 before the direct call.
        AdapterView.OnItemSelectedListener listener = model.getOnItemSelectedListener();
        listener.onItemSelected(model, null,
                Math.max(0, model.getSelectedItemPosition()), 0);
    }

    /**
     * Rebuilds the media area first, then the image thumbnails in rows of three, and hides the
     * stage when there are no images. The upload label then shows a count; for example 2 images
     * with `maxImages` 4 gives "＋ 参考图 2/4" and upload enabled. A limit of 0 shows "参考图" with
     * upload disabled. More images than the limit, for example after a model switch, adds a
     * warning, and `submit` refuses to send.
     */
    void renderReferences() {
        renderMediaReferences();
        referenceList.removeAllViews();
        ((View) referenceList.getParent()).setVisibility(referenceIds.isEmpty() ? View.GONE : View.VISIBLE);
        for (int index = 0; index < referenceIds.size(); index += 3) {
            LinearLayout row = new LinearLayout(this);
            row.setGravity(Gravity.CENTER_HORIZONTAL);
            for (int column = 0; column < 3; column++) {
                int referenceIndex = index + column;
                if (referenceIndex >= referenceIds.size()) continue;
                String id = referenceIds.get(referenceIndex);
                LinearLayout card = col();
                ImageView image = new ImageView(this);
                image.setContentDescription("参考图 " + (referenceIndex + 1));
                image.setScaleType(ImageView.ScaleType.CENTER_CROP);
                image.setBackground(NativeDesign.surface(this, 0xfff0f3fb, 0xfff0f3fb, 12, 0));
                image.setClipToOutline(true);
                Bitmap thumbnail = referenceThumbnails.get(id);
                if (thumbnail != null) image.setImageBitmap(thumbnail);
                FrameLayout frame = new FrameLayout(this);
                frame.addView(image, new FrameLayout.LayoutParams(-1, -1));
                // Removal is ignored while busy. It shifts later images down one place, so their
                // token numbers in the list change, while tokens already typed in the prompt stay
                // as written.
                FrameLayout remove = NativeDesign.attachmentRemove(this,
                        "移除参考图 " + (referenceIndex + 1), () -> {
                            if (busy) return;
                            referenceIds.remove(id);
                            referenceThumbnails.remove(id);
                            renderReferences();
                        });
                remove.setEnabled(!busy);
                frame.addView(remove, new FrameLayout.LayoutParams(dp(44), dp(44), Gravity.TOP | Gravity.END));
                card.addView(frame, new LinearLayout.LayoutParams(-1, dp(108)));
                // Tappable tokens appear only for models that set `referenceSyntax`; a tap inserts
                // the token at the cursor.
                if (selected != null && selected.optBoolean("referenceSyntax")) {
                    String token = "@图片" + (referenceIndex + 1);
                    TextView reference = text(token, 12, 0xff505a63, true);
                    reference.setOnClickListener(view -> insertReference(token));
                    card.addView(reference);
                }
                LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(dp(100), -2);
                if (column < 2) cardParams.rightMargin = dp(8);
                row.addView(card, cardParams);
            }
            referenceList.addView(row);
            gap(referenceList, 6);
        }
        if (selected != null) {
            int maxImages = selected.optInt("maxImages");
            upload.setText(maxImages > 0 ? "＋ 参考图 " + referenceIds.size() + "/" + maxImages
                    : "参考图");
            upload.setEnabled(!busy && referenceIds.size() < maxImages);
            if (referenceIds.size() > maxImages) referenceList.addView(text("当前模型不支持这些参考图，请移除多余图片", 12, 0xffba5d78, false));
        }
    }

    /**
     * Inserts the token and a space at the selection start. A start of -1, meaning no cursor,
     * becomes 0, the start of the text.
     */
    void insertReference(String token) {
        if (prompt == null || busy) return;
        int start = Math.max(0, prompt.getSelectionStart());
        prompt.getText().insert(start, token + " ");
        prompt.requestFocus();
    }

    /**
     * All three media kinds must pass, and each is checked against its own list size.
     */
    boolean validReferenceTokens(String value) {
        return validTokens(value, "图片", referenceIds.size())
                && validTokens(value, "视频", videoReferenceIds.size())
                && validTokens(value, "音频", audioReferenceIds.size());
    }

    boolean validTokens(String value, String prefix, int count) {
        Matcher matcher = Pattern.compile("@" + prefix + "(\\d+)").matcher(value);
        HashSet<Integer> used = new HashSet<>();
        while (matcher.find()) {
            try {
                int index = Integer.parseInt(matcher.group(1));
                if (index < 1 || index > count) return false;
                used.add(index);
            } catch (Exception ignore) {
                return false;
            }
        }
        return used.size() == count;
    }

    /**
     * Only video mode with a selected model shows media groups. The insertion hint appears when
     * the model uses reference syntax and any image, video or audio reference is attached.
     */
    void renderMediaReferences() {
        if (mediaReferences == null) return;
        mediaReferences.removeAllViews();
        if (imageMode || selected == null) return;
        mediaButtons = new LinearLayout(this);
        gap(mediaReferences, 10);
        mediaReferences.addView(mediaButtons);
        renderMediaGroup("video", "参考视频", videoReferenceIds, selected.optInt("maxVideos"));
        renderMediaGroup("audio", "参考音频", audioReferenceIds, selected.optInt("maxAudios"));
        if (selected.optBoolean("referenceSyntax") && (!referenceIds.isEmpty()
                || !videoReferenceIds.isEmpty() || !audioReferenceIds.isEmpty())) {
            gap(mediaReferences, 8);
            mediaReferences.addView(text("点击素材编号，插入画面描述中引用", 12, 0xff78849a, false));
        }
    }

    /**
     * A group is skipped only when the model allows none and none are attached, so extra items
     * left over from an earlier model can still be seen and removed. The attach button shows count
     * over limit and is disabled while busy or at the limit.
     */
    void renderMediaGroup(String type, String label, ArrayList<String> ids, int limit) {
        if (limit == 0 && ids.isEmpty()) return;
        TextView attach = studioButton("＋ " + label + "（" + ids.size() + "/" + limit + "）",
                false, () -> pickMedia(type));
        attach.setEnabled(!busy && ids.size() < limit);
        LinearLayout.LayoutParams attachParams = new LinearLayout.LayoutParams(0, -2, 1);
        attachParams.rightMargin = dp(6);
        mediaButtons.addView(attach, attachParams);
        for (int index = 0; index < ids.size(); index++) {
            String id = ids.get(index);
            // Numbers come from list position; the second audio item gets "@音频2".
            String token = "@" + (type.equals("video") ? "视频" : "音频") + (index + 1);
            LinearLayout row = new LinearLayout(this);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(dp(4), dp(10), 0, dp(8));
            TextView name = text(token + "  " + mediaNames.get(id), 12, 0xff505a63, true);
            name.setMaxLines(2);
            name.setEllipsize(android.text.TextUtils.TruncateAt.END);
            name.setOnClickListener(view -> insertReference(token));
            row.addView(name, new LinearLayout.LayoutParams(0, -2, 1));
            FrameLayout remove = NativeDesign.attachmentRemove(this,
                    "移除" + label + " " + (index + 1), () -> {
                        if (busy) return;
                        ids.remove(id);
                        mediaNames.remove(id);
                        renderReferences();
                    });
            remove.setEnabled(!busy);
            row.addView(remove, new LinearLayout.LayoutParams(dp(44), dp(44)));
            mediaReferences.addView(row);
        }
        if (ids.size() > limit) mediaReferences.addView(text("当前模型不支持这些素材，请移除", 12, 0xffba5d78, false));
    }

    /**
     * Request codes 72 and 73 tell `onActivityResult` which kind came back. Video is narrowed to
     * mp4, and audio to the five listed types.
     */
    void pickMedia(String kind) {
        if (busy || selected == null) return;
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType(kind + "/*");
        intent.putExtra(Intent.EXTRA_MIME_TYPES, kind.equals("video")
                ? new String[]{"video/mp4"}
                : new String[]{"audio/mpeg", "audio/wav", "audio/x-wav", "audio/mp4", "audio/x-m4a"});
        startActivityForResult(intent, kind.equals("video") ? 72 : 73);
    }

    /**
     * Sets `busy`, disables the buttons and adds a progress bar and status line under the media
     * area. The worker reads the name and size, checks the size limit, validates an image and
     * decodes its thumbnail, then uploads while reporting progress. The success post adds the id
     * to the matching list before the `finally` post re-renders, and that re-render also removes
     * the progress bar.
     */
    void uploadMedia(Uri uri, String kind) {
        if (busy || selected == null) return;
        busy = true;
        submit.setEnabled(false);
        upload.setEnabled(false);
        renderMediaReferences();
        String model = selected.optString("id");
        ProgressBar progress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        progress.setMax(100);
        mediaReferences.addView(progress, new LinearLayout.LayoutParams(-1, dp(5)));
        TextView status = text("正在上传", 12, 0xff78849a, false);
        mediaReferences.addView(status);
        io.execute(() -> {
            try {
                String name = kind.equals("video") ? "参考视频" : "参考音频";
                long size = -1;
                // The name keeps its default label when the provider returns no row. A size that
                // is null or missing stays -1.
                try (Cursor cursor = getContentResolver().query(uri,
                        new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE},
                        null, null, null)) {
                    if (cursor != null && cursor.moveToFirst()) {
                        name = cursor.getString(0);
                        if (!cursor.isNull(1)) size = cursor.getLong(1);
                    }
                }
                // The cap is 50 MB for images and 30 MB for other kinds. A 40 MB video exceeds 30
                // × 1024 × 1024 bytes and fails, while an unknown size of -1 skips the check.
                long limit = (kind.equals("image") ? 50L : 30L) * 1024L * 1024L;
                if (size > limit) throw new IOException(kind.equals("image")
                        ? "请选择50MB以内的参考图" : "请选择30MB以内的参考素材");
                Bitmap thumbnail = null;
                if (kind.equals("image")) {
                    BitmapFactory.Options bounds = new BitmapFactory.Options();
                    bounds.inJustDecodeBounds = true;
                    try (InputStream decoded = getContentResolver().openInputStream(uri)) {
                        BitmapFactory.decodeStream(decoded, null, bounds);
                    }
                    // A bounds-only decode checks the image. Zero or negative dimensions, which
                    // mean the format was not decoded, or any side above 32000 px, are rejected
                    // before the full decode.
                    if (bounds.outWidth <= 0 || bounds.outHeight <= 0
                            || bounds.outWidth > 32000 || bounds.outHeight > 32000) {
                        throw new IOException("图片尺寸或格式无效");
                    }
                    // Doubles the sample size until both sides fit in 512 px. A 3000×2000 image
                    // goes through 2 and 4 to 8 and decodes at about 375×250.
                    bounds.inSampleSize = 1;
                    while (bounds.outWidth / bounds.inSampleSize > 512
                            || bounds.outHeight / bounds.inSampleSize > 512) bounds.inSampleSize *= 2;
                    bounds.inJustDecodeBounds = false;
                    try (InputStream decoded = getContentResolver().openInputStream(uri)) {
                        thumbnail = BitmapFactory.decodeStream(decoded, null, bounds);
                    }
                }
                String asset;
                try (InputStream input = getContentResolver().openInputStream(uri)) {
                    if (input == null) throw new IOException("无法读取所选素材");
                    // Posts to "<route>/assets-media" with the kind and the URL-encoded model id
                    // as query parameters. The callback keeps receiving progress while the stream
                    // is read.
                    asset = api.uploadReference(route + "/assets-media?type=" + kind
                                    + "&model=" + URLEncoder.encode(model, "UTF-8"),
                            input, size, (loaded, total) -> runOnUiThread(() -> {
                        if (!live()) return;
                        // Multiplying in long before the cast keeps large files from overflowing.
                        // For example 3 MB loaded of 12 MB gives 25%. An unknown total shows an
                        // indeterminate bar.
                        progress.setIndeterminate(total <= 0);
                        int percent = total > 0 ? (int) (loaded * 100 / total) : 0;
                        progress.setProgress(percent);
                        status.setText(total > 0 ? "正在上传 " + percent + "%" : "正在上传");
                    })).optString("id");
                }
                // A response without an id counts as a failed upload.
                if (asset.isEmpty()) throw new IOException("上传未完成，请重试");
                Bitmap selectedThumbnail = thumbnail;
                String selectedName = name;
                runOnUiThread(() -> {
                    if (!live()) return;
                    if (kind.equals("image")) {
                        referenceIds.add(asset);
                        if (selectedThumbnail != null)
                            referenceThumbnails.put(asset, selectedThumbnail);
                    } else
                        (kind.equals("video") ? videoReferenceIds : audioReferenceIds).add(asset);
                    mediaNames.put(asset, selectedName);
                });
            } catch (Exception exception) {
                runOnUiThread(() -> { if (live()) toast(UserMessages.error(exception)); });
            } finally {
                // Always clears `busy`, even when the screen is gone, and re-enables submit when a
                // model is selected. It is posted after the success runnable, so the lists are
                // already updated when it re-renders.
                runOnUiThread(() -> {
                    busy = false;
                    if (live()) {
                        submit.setEnabled(selected != null);
                        renderReferences();
                    }
                });
            }
        });
    }

    /**
     * Decodes bytes with the same power-of-two sampling used for picked images, so neither side
     * exceeds 512 px.
     */
    Bitmap referenceThumbnail(byte[] source) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(source, 0, source.length, bounds);
        bounds.inSampleSize = 1;
        while (bounds.outWidth / bounds.inSampleSize > 512
                || bounds.outHeight / bounds.inSampleSize > 512) bounds.inSampleSize *= 2;
        bounds.inJustDecodeBounds = false;
        return BitmapFactory.decodeByteArray(source, 0, source.length, bounds);
    }

    /**
     * Request code 71 marks an image pick; only JPEG, PNG and WebP can be chosen.
     */
    void pickImage() {
        if (busy || selected == null) return;
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.setType("image/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.putExtra(Intent.EXTRA_MIME_TYPES,
                new String[]{"image/jpeg", "image/png", "image/webp"});
        startActivityForResult(intent, 71);
    }

    /**
     * Maps codes 71, 72 and 73 to image, video and audio. Cancelled picks, missing data or other
     * codes are ignored.
     */
    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        if (result == RESULT_OK && data != null && data.getData() != null
                && (request == 71 || request == 72 || request == 73))
            uploadMedia(data.getData(), request == 71 ? "image" : request == 72 ? "video" : "audio");
    }

    /**
     * Checks run in order: non-empty prompt, per-kind limits of the model, at most 10 references
     * in total, then token coverage when the model uses reference syntax. For example 6 images, 3
     * videos and 2 audio items make 11 and are refused even when each kind is within its own
     * limit.
     */
    void submit() {
        if (busy || selected == null) return;
        String text = prompt.getText().toString().trim();
        if (text.isEmpty()) {
            prompt.setError("请填写画面描述");
            return;
        }
        if (referenceIds.size() > selected.optInt("maxImages")) {
            toast("请移除当前模型不支持的参考图");
            return;
        }
        if (videoReferenceIds.size() > selected.optInt("maxVideos")
                || audioReferenceIds.size() > selected.optInt("maxAudios")) {
            toast("请移除当前模型不支持的参考素材");
            return;
        }
        if (referenceIds.size() + videoReferenceIds.size() + audioReferenceIds.size() > 10) {
            toast("参考素材合计最多10个");
            return;
        }
        if (selected.optBoolean("referenceSyntax") && !validReferenceTokens(text)) {
            toast("请在画面描述中引用所选素材，点击素材编号即可插入");
            return;
        }
        try {
            JSONObject modelParams = new JSONObject();
            // Sends the raw option value of each parameter spinner, not the display wording from
            // `parameterValue`.
            for (Map.Entry<String, Spinner> entry : parameterInputs.entrySet()) {
                modelParams.put(entry.getKey(), String.valueOf(entry.getValue().getSelectedItem()));
            }
            // The duration is read from the model's `durations` array at the selected position. A
            // missing array or an invalid position throws, and the outer catch turns that into a
            // "choose parameters" toast.
            JSONObject body = new JSONObject()
                    .put("prompt", text)
                    .put("model", selected.optString("id"))
                    .put("duration", selected.getJSONArray("durations").getInt(duration.getSelectedItemPosition()))
                    .put("ratio", ratio.getSelectedItem().toString())
                    .put("referenceIds", new JSONArray(referenceIds))
                    .put("videoReferenceIds", new JSONArray(videoReferenceIds))
                    .put("audioReferenceIds", new JSONArray(audioReferenceIds))
                    .put("modelParams", modelParams);
            String payload = body.toString();
            // A new idempotency key is issued only when the request content changes
            if (!payload.equals(lastPayload)) {
                lastPayload = payload;
                requestKey = UUID.randomUUID().toString();
            }
            body.put("requestKey", requestKey);
            busy = true;
            submit.setEnabled(false);
            upload.setEnabled(false);
            // The ticket is closed in the worker's `finally` block on the `io` thread.
            NativeLoading.Ticket submitLoading = NativeLoading.begin(this, "正在加载");
            io.execute(() -> {
                try {
                    JSONObject response = api.post(route + "/jobs", body);
                    runOnUiThread(() -> {
                        if (!live()) return;
                        // Puts the new job first and drops any older entry with the same id, then
                        // points the submission panel at it through `focusedJobId`.
                        JSONObject newJob = response.optJSONObject("job");
                        if (newJob != null) {
                            JSONArray next = new JSONArray();
                            next.put(newJob);
                            for (int index = 0; jobs != null && index < jobs.length(); index++) {
                                JSONObject old = jobs.optJSONObject(index);
                                if (old != null && !old.optString("id")
                                        .equals(newJob.optString("id"))) next.put(old);
                            }
                            jobs = next;
                            focusedJobId = newJob.optString("id");
                        }
                        renderJobs();
                        // Posted so `history.getTop()` is measured after layout; the scroll stops
                        // 36 dp above the history section.
                        if (history != null) history.post(() -> studioScroll.smoothScrollTo(
                                0, Math.max(0, history.getTop() - dp(36))));
                        // Clearing the key and payload after success means the next submission
                        // gets a fresh key even when its content is identical.
                        requestKey = "";
                        lastPayload = "";
                        editingJobId = "";
                        submit.setText(imageMode ? "生成图片" : "生成");
                        submissionPanel.post(() -> submissionPanel.requestRectangleOnScreen(
                                new Rect(0, 0, submissionPanel.getWidth(), submissionPanel.getHeight()), false));
                    });
                } catch (Exception exception) {
                    runOnUiThread(() -> {
                        if (live()) {
                            toast(UserMessages.error(exception));
                        }
                    });
                } finally {
                    if (submitLoading != null) submitLoading.close();
                    // Clears `busy` on every path and re-enables submit. `renderReferences`
                    // restores the upload and remove buttons that were disabled while busy.
                    runOnUiThread(() -> {
                        busy = false;
                        if (live()) {
                            submit.setEnabled(true);
                            renderReferences();
                        }
                    });
                }
            });
        } catch (Exception exception) {
            // Only building the body can reach this catch. That happens before `busy` is set, so
            // there is nothing to undo.
            toast("请选择完整的生成参数");
        }
    }

    /**
     * Chooses the notice title from the `restored` flag; the detail line is the same in both
     * cases.
     */
    void showSubmissionFeedback(boolean restored) {
        showBriefFeedback(restored ? "已恢复生成任务" : "任务提交成功", "进度已显示在下方，可随时回来查看");
    }

    /**
     * Adds a notice to the activity's content frame, 32 dp above the bottom. It fades in over 220
     * ms, starts fading out after 2200 ms and removes itself when the 180 ms fade ends. The icon
     * is a check mark drawn on a 32-unit canvas.
     */
    void showBriefFeedback(String title, String detail) {
        FrameLayout root = (FrameLayout) findViewById(android.R.id.content);
        LinearLayout notice = new LinearLayout(this);
        notice.setGravity(Gravity.CENTER_VERTICAL);
        notice.setPadding(dp(16), dp(14), dp(16), dp(14));
        notice.setBackground(NativeDesign.surface(this, 0xffffffff, 0xffffffff, 20, 0xffd5dcf6));
        notice.setElevation(dp(10));
        notice.addView(new View(this) {
            final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
            @Override protected void onDraw(Canvas canvas) {
                // Scales the 32-unit drawing to the view width; a 34 dp view at density 3 is 102
                // px, giving a scale of 3.1875.
                float scale = getWidth() / 32f;
                canvas.save();
                canvas.scale(scale, scale);
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(0xffe8edff);
                canvas.drawCircle(16, 16, 15, paint);
                paint.setColor(0xff494fdf);
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeCap(Paint.Cap.ROUND);
                paint.setStrokeJoin(Paint.Join.ROUND);
                paint.setStrokeWidth(2.4f);
                android.graphics.Path path = new android.graphics.Path();
                path.moveTo(9, 16);
                path.lineTo(14, 21);
                path.lineTo(23, 11);
                canvas.drawPath(path, paint);
                canvas.restore();
            }
        }, new LinearLayout.LayoutParams(dp(34), dp(34)));
        LinearLayout messages = col();
        messages.addView(text(title, 15, 0xff191c1f, true));
        gap(messages, 4);
        messages.addView(text(detail, 12, 0xff505a63, false));
        LinearLayout.LayoutParams messageParams = new LinearLayout.LayoutParams(0, -2, 1);
        messageParams.leftMargin = dp(12);
        notice.addView(messages, messageParams);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM);
        params.setMargins(dp(18), 0, dp(18), dp(32));
        root.addView(notice, params);
        notice.setAlpha(0);
        notice.setTranslationY(dp(10));
        notice.animate().alpha(1).translationY(0).setDuration(220).start();
        NativeMotion.success(notice, 1);
        handler.postDelayed(() -> notice.animate().alpha(0).translationY(dp(8)).setDuration(180)
                .withEndAction(() -> root.removeView(notice)).start(), 2200);
    }

    /**
     * Done shows 100. Otherwise the server progress is clamped to 0–99 and, unless the job failed,
     * raised to `LoadingShimmer.fakeProgress` of the elapsed time when that is higher. For
     * example, server progress 10 with a higher fake value of 35 shows 35. Elapsed time counts
     * from `startedAt`, or `createdAt` when `startedAt` is missing. A timestamp of 0 gives 0.
     */
    void addTaskProgress(LinearLayout parent, JSONObject job) {
        String status = job.optString("status");
        boolean done = status.equals("done");
        long startedAt = job.optLong("startedAt", job.optLong("createdAt"));
        long elapsed = startedAt > 0 ? Math.max(0, System.currentTimeMillis() - startedAt) : 0;
        int shown = done ? 100 : Math.max(0, Math.min(99, job.optInt("progress")));
        if (!done && !status.equals("failed") && shown < LoadingShimmer.fakeProgress(elapsed)) {
            shown = LoadingShimmer.fakeProgress(elapsed);
        }
        ProgressBar progress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        progress.setMax(100);
        progress.setProgress(shown);
        progress.setIndeterminate(false);
        progress.setProgressTintList(ColorStateList.valueOf(0xff494fdf));
        progress.setProgressBackgroundTintList(ColorStateList.valueOf(0xffe8edff));
        parent.addView(progress, new LinearLayout.LayoutParams(-1, dp(5)));
        gap(parent, 7);
        String label = done ? "生成完成"
                : status.equals("queued") ? "已提交，正在排队 · 已用 " + LoadingShimmer.clock(elapsed)
                : status.equals("submitting") ? "正在提交到生成服务 · 已用 " + LoadingShimmer.clock(elapsed)
                : "正在生成 · " + shown + "% · 已用 " + LoadingShimmer.clock(elapsed);
        parent.addView(text(label, 11, 0xff505a63, false));
    }

    /**
     * With a focused id, only that job is shown, and nothing is shown if it left the list. With no
     * focus, the first queued, submitting or running job is shown. Active or done jobs get a
     * progress bar; other statuses get the error text, or a fallback that depends on whether the
     * status is "uncertain".
     */
    void renderSubmissionPanel() {
        if (submissionPanel == null) return;
        submissionPanel.removeAllViews();
        JSONObject current = null;
        for (int index = 0; jobs != null && index < jobs.length(); index++) {
            JSONObject item = jobs.optJSONObject(index);
            if (item == null) continue;
            if (item.optString("id").equals(focusedJobId)) {
                current = item;
                break;
            }
            if (focusedJobId.isEmpty() && current == null && Arrays.asList("queued", "submitting", "running")
                    .contains(item.optString("status"))) current = item;
        }
        if (current == null) return;
        gap(submissionPanel, 12);
        LinearLayout panel = card();
        panel.setBackground(NativeDesign.surface(this, 0xffffffff, 0xfff8f9ff, 22, 0xffdce2f8));
        LinearLayout head = new LinearLayout(this);
        head.setGravity(Gravity.CENTER_VERTICAL);
        head.addView(text("本次生成", 15, 0xff191c1f, true), new LinearLayout.LayoutParams(0, -2, 1));
        JSONObject editCurrent = current;
        head.addView(NativeDesign.chip(this, "编辑", false, () -> editJob(editCurrent)));
        panel.addView(head);
        gap(panel, 12);
        String status = current.optString("status");
        if (Arrays.asList("queued", "submitting", "running", "done").contains(status)) {
            addTaskProgress(panel, current);
        } else {
            panel.addView(text(errorText(current).isEmpty()
                    ? status.equals("uncertain") ? "提交结果待核实" : "生成未完成" : errorText(current), 12, 0xffad6b86, false));
        }
        submissionPanel.addView(panel);
    }

    /**
     * Accepts `error` either as a string or as an object with a "message" field. The literal text
     * "null" counts as empty. For example {"error":{"message":"timeout"}} gives "timeout", and
     * {"error":"null"} gives "".
     */
    String errorText(JSONObject job) {
        if (job == null) return "";
        String nested = job.optJSONObject("error") != null ? "" : job.optString("error", "");
        if (nested == null || nested.trim().isEmpty() || "null".equalsIgnoreCase(nested.trim())) {
            JSONObject error = job.optJSONObject("error");
            nested = error == null ? "" : error.optString("message", "");
        }
        return (nested == null || "null".equalsIgnoreCase(nested.trim())) ? "" : nested;
    }

    /**
     * Fetches "<route>/jobs/<id>/draft" on `io`. On success it marks the job as being edited and
     * fills the composer through `applyDraft`. The `finally` block clears `busy` and closes the
     * loading ticket on every path.
     */
    void editJob(JSONObject job) {
        if (busy) return;
        busy = true;
        submit.setEnabled(false);
        NativeLoading.Ticket loading = NativeLoading.begin(this, "正在加载");
        io.execute(() -> {
            try {
                JSONObject response = api.get(route + "/jobs/" + job.optString("id") + "/draft");
                JSONObject draft = response.getJSONObject("draft");
                runOnUiThread(() -> {
                    if (!live()) return;
                    editingJobId = job.optString("id");
                    applyDraft(draft);
                });
            } catch (Exception exception) {
                runOnUiThread(() -> {
                    if (live()) toast(UserMessages.error(exception));
                });
            } finally {
                if (loading != null) loading.close();
                runOnUiThread(() -> {
                    busy = false;
                    if (live()) {
                        submit.setEnabled(selected != null);
                        renderReferences();
                    }
                });
            }
        });
    }

    /**
     * The target is cleared first, so a missing array leaves the list empty instead of keeping the
     * old ids.
     */
    void copyReferences(JSONArray source, ArrayList<String> target) {
        target.clear();
        if (source == null) return;
        for (int index = 0; index < source.length(); index++) {
            target.add(source.optString(index));
        }
    }

    /**
     * Finds the draft's model by id. An empty catalog leaves everything unchanged; an unknown
     * model falls back to index 0 with a warning. The prompt and reference lists are replaced, and
     * media get generic numbered names because the draft carries no file names. The key is
     * cleared, so the resubmit gets a new one. Parameters come back either at once, when the model
     * is already selected, or through `selectModel`, whose listener calls
     * `restoreDraftParameters`.
     */
    void applyDraft(JSONObject draft) {
        int selectedIndex = -1;
        for (int index = 0; index < models.length(); index++) {
            if (models.optJSONObject(index).optString("id").equals(draft.optString("model"))) {
                selectedIndex = index;
                break;
            }
        }
        if (models.length() == 0) {
            toast("暂无可用模型，请稍后再试");
            return;
        }
        if (selectedIndex < 0) {
            selectedIndex = 0;
            toast("原模型已停用，已切换可用模型，请确认参数");
        }
        prompt.setText(draft.optString("prompt"));
        copyReferences(draft.optJSONArray("referenceIds"), referenceIds);
        copyReferences(draft.optJSONArray("videoReferenceIds"), videoReferenceIds);
        copyReferences(draft.optJSONArray("audioReferenceIds"), audioReferenceIds);
        // This map is shared with image-grid tiles, so clearing it also drops their cached
        // bitmaps, and tiles load again on the next grid rebuild.
        referenceThumbnails.clear();
        mediaNames.clear();
        for (int index = 0; index < videoReferenceIds.size(); index++)
            mediaNames.put(videoReferenceIds.get(index), "参考视频 " + (index + 1));
        for (int index = 0; index < audioReferenceIds.size(); index++)
            mediaNames.put(audioReferenceIds.get(index), "参考音频 " + (index + 1));
        requestKey = "";
        lastPayload = "";
        pendingDraft = draft;
        submit.setText("重新生成");
        if (model.getSelectedItemPosition() == selectedIndex) restoreDraftParameters();
        else selectModel(selectedIndex);
        // Thumbnails from an older draft are discarded once a newer draft is applied
        final int generation = ++draftGeneration;
        JSONArray previews = draft.optJSONArray("referencePreviews");
        if (previews != null) io.execute(() -> {
            for (int index = 0; index < previews.length(); index++) {
                JSONObject reference = previews.optJSONObject(index);
                if (reference == null || !reference.optString("type").equals("image")) continue;
                try {
                    String id = reference.optString("id");
                    Bitmap thumbnail = loadReferenceThumbnail(reference.optString("url"));
                    runOnUiThread(() -> {
                        if (live() && generation == draftGeneration
                                && referenceIds.contains(id)) {
                            referenceThumbnails.put(id, thumbnail);
                            renderReferences();
                        } else if (thumbnail != null) {
                            thumbnail.recycle();
                        }
                    });
                } catch (Exception ignore) {
                }
            }
        });
        // Posted so the prompt's size is known when it is scrolled into view.
        prompt.post(() -> prompt.requestRectangleOnScreen(
                new Rect(0, 0, prompt.getWidth(), prompt.getHeight()), false));
    }

    /**
     * Does nothing until a draft is waiting and the duration and ratio spinners exist. It clears
     * `pendingDraft` first, so it runs once. It matches the duration number, the ratio text and
     * each parameter's raw value; any value with no match leaves the current selection. Each
     * `setSelection` fires the listeners, so chips repaint and, in image mode, the stored choices
     * are updated.
     */
    void restoreDraftParameters() {
        JSONObject draft = pendingDraft;
        if (draft == null || duration == null || ratio == null) return;
        pendingDraft = null;
        JSONArray durations = selected.optJSONArray("durations");
        for (int index = 0; durations != null && index < durations.length(); index++) {
            if (durations.optInt(index) == draft.optInt("duration")) duration.setSelection(index);
        }
        for (int index = 0; index < ratio.getAdapter().getCount(); index++) {
            if (String.valueOf(ratio.getAdapter().getItem(index))
                    .equals(draft.optString("ratio"))) ratio.setSelection(index);
        }
        JSONObject draftParams = draft.optJSONObject("modelParams");
        if (draftParams != null) for (Map.Entry<String, Spinner> entry : parameterInputs.entrySet()) {
            for (int index = 0; index < entry.getValue().getAdapter().getCount(); index++) {
                if (String.valueOf(entry.getValue().getAdapter().getItem(index))
                        .equals(draftParams.optString(entry.getKey()))) entry.getValue().setSelection(index);
            }
        }
        renderReferences();
        updatePointsHint();
    }

    /**
     * Accepts only URLs whose path starts with "/api/video/" and whose last segment is 36
     * characters of lowercase hex and hyphens, shaped like a UUID. The file cache is checked
     * first, per account scope, as "<id>.jpg". On a miss it downloads the preview, decodes it with
     * each side at most 800 px, writes a JPEG at quality 88 and trims the cache. Reference
     * previews, image tiles, posters and the full-screen preview all use it.
     */
    Bitmap loadReferenceThumbnail(String path) throws Exception {
        if (path == null || path.trim().isEmpty()) throw new IOException("图片地址无效");
        Uri uri = Uri.parse(path);
        String filePath = uri.getPath() == null ? "" : uri.getPath();
        if (!filePath.startsWith("/api/video/")) throw new IOException("图片地址无效");
        String id = filePath.substring(filePath.lastIndexOf('/') + 1);
        if (!id.matches("[a-f0-9-]{36}")) throw new IOException("图片地址无效");
        // Adds the preview flag: ".../x" becomes ".../x?preview=1", and a URL that already has a
        // query gets "&preview=1" instead.
        if (!path.contains("preview=1")) {
            path += (path.contains("?") ? "&" : "?") + "preview=1";
        }
        File cacheDir = new File(getCacheDir(), "generation-thumbs/"
                + NativeCache.hash(generationScope.isEmpty() ? session : generationScope));
        cacheDir.mkdirs();
        File cached = new File(cacheDir, id + ".jpg");
        // A cached file that no longer decodes is deleted, and the image is fetched again.
        if (cached.isFile()) {
            Bitmap bitmap = BitmapFactory.decodeFile(cached.getAbsolutePath());
            if (bitmap != null) return bitmap;
            cached.delete();
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(path).openConnection();
        connection.setInstanceFollowRedirects(true);
        connection.setConnectTimeout(12000);
        connection.setReadTimeout(30000);
        try (InputStream input = connection.getInputStream();
             ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] chunk = new byte[32768];
            int read;
            while ((read = input.read(chunk)) != -1) {
                output.write(chunk, 0, read);
                // Stops reading once the buffer passes 20 MB and throws, so a large response is
                // not kept in memory.
                if (output.size() > 20 * 1024 * 1024) throw new IOException("图片超过预览限制");
            }
            byte[] source = output.toByteArray();
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(source, 0, source.length, bounds);
            if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
                throw new IOException("图片格式无效");
            }
            // With a cap of 800, a 2048×1536 image samples at 4 and decodes at 512×384.
            bounds.inSampleSize = 1;
            while (bounds.outWidth / bounds.inSampleSize > 800
                    || bounds.outHeight / bounds.inSampleSize > 800) {
                bounds.inSampleSize *= 2;
            }
            bounds.inJustDecodeBounds = false;
            Bitmap bitmap = BitmapFactory.decodeByteArray(source, 0, source.length, bounds);
            if (bitmap == null) throw new IOException("图片加载失败");
            // A failed cache write is ignored, and the decoded bitmap is still returned.
            try (FileOutputStream cache = new FileOutputStream(cached)) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 88, cache);
            } catch (IOException ignore) {
            }
            // Keep the newest thumbnails and trim the cache beyond 32 MB
            File[] files = cacheDir.listFiles();
            if (files != null) {
                java.util.Arrays.sort(files, (a, b) ->
                        Long.compare(b.lastModified(), a.lastModified()));
                long total = 0;
                for (File file : files) {
                    total += file.length();
                    if (total > 32L * 1024 * 1024) file.delete();
                }
            }
            return bitmap;
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Skipped while busy or destroyed. A manual refresh shows loading and toasts errors; automatic
     * polls fail silently. A successful response replaces `jobs` entirely and re-renders.
     */
    void refreshJobs(boolean manual) {
        if (busy || destroyed) return;
        NativeLoading.Ticket loading = manual
                ? NativeLoading.begin(this, "正在加载") : null;
        io.execute(() -> {
            try {
                JSONObject response = api.get(route + "/jobs");
                runOnUiThread(() -> {
                    if (!live()) return;
                    jobs = response.optJSONArray("jobs");
                    renderJobs();
                });
            } catch (Exception exception) {
                if (manual) runOnUiThread(() -> {
                    if (live()) {
                        toast(UserMessages.error(exception));
                    }
                });
            } finally {
                if (loading != null) loading.close();
            }
        });
    }

    /**
     * Returns the newest snapshot stored by the last render for that id, or the given object when
     * none is stored.
     */
    JSONObject latest(JSONObject fallback) {
        JSONObject item = latestJobs.get(fallback.optString("id"));
        return item == null ? fallback : item;
    }

    /**
     * Image mode rebuilds its grid on every call. Video mode updates cards in place: it drops
     * cards whose jobs are gone, shows the empty state for an empty list, then reuses or rebuilds
     * each card, updates its shimmer, progress and player URLs, and moves it to its list position.
     * After layout it re-checks inline playback.
     */
    void renderJobs() {
        if (waitingForCatalog) return;
        renderSubmissionPanel();
        if (imageMode) {
            renderImageGrid();
            return;
        }
        java.util.Set<String> liveIds = new java.util.HashSet<>();
        for (int index = 0; jobs != null && index < jobs.length(); index++) {
            if (jobs.optJSONObject(index) != null)
                liveIds.add(jobs.optJSONObject(index).optString("id"));
        }
        for (String id : new ArrayList<>(jobCards.keySet())) {
            if (!liveIds.contains(id)) {
                history.removeView(jobCards.remove(id));
                cardKeys.remove(id);
                progressSlots.remove(id);
                shimmers.remove(id);
                latestJobs.remove(id);
                InlinePlayer removed = inlinePlayers.remove(id);
                if (removed != null) removed.release();
            }
        }
        // An empty or missing list releases every player and clears the per-job maps before
        // showing the empty state.
        if (jobs == null || jobs.length() == 0) {
            for (InlinePlayer removed : inlinePlayers.values()) removed.release();
            inlinePlayers.clear();
            jobCards.clear();
            cardKeys.clear();
            progressSlots.clear();
            latestJobs.clear();
            history.removeAllViews();
            history.addView(CreativeUI.empty(this, "video",
                    "还没有视频作品", "描述你的镜头，开始第一次创作"));
            return;
        }
        // With no cards yet, `history` may still hold the empty-state view, which is removed here.
        if (jobCards.isEmpty()) history.removeAllViews();
        int visibleIndex = 0;
        for (int index = 0; index < jobs.length(); index++) {
            JSONObject item = jobs.optJSONObject(index);
            if (item == null) continue;
            String id = item.optString("id");
            liveIds.add(id);
            latestJobs.put(id, item);
            // A card is rebuilt only when the fields it displays have changed
            String cardKey = new JSONArray().put(item.optString("status"))
                    .put(item.optString("prompt")).put(item.optString("error"))
                    .put(item.optString("modelName")).put(item.optInt("duration"))
                    .put(item.optString("ratio")).toString();
            LinearLayout card = jobCards.get(id);
            if (card == null || !cardKey.equals(cardKeys.get(id))) {
                if (card != null) history.removeView(card);
                InlinePlayer replaced = inlinePlayers.remove(id);
                if (replaced != null) replaced.release();
                progressSlots.remove(id);
                shimmers.remove(id);
                card = buildJobCard(item);
                jobCards.put(id, card);
                cardKeys.put(id, cardKey);
            }
            LoadingShimmer shimmer = shimmers.get(id);
            if (shimmer != null) {
                shimmer.setProgress(item.optInt("progress"));
                shimmer.setStartedAt(item.optLong("startedAt", item.optLong("createdAt")));
                shimmer.setQueued("queued".equals(item.optString("status"))
                        || "submitting".equals(item.optString("status")));
            }
            LinearLayout progress = progressSlots.get(id);
            if (progress != null) {
                progress.removeAllViews();
                addTaskProgress(progress, item);
            }
            InlinePlayer inlinePlayer = inlinePlayers.get(id);
            if (inlinePlayer != null) {
                // The player takes the newest media and poster URLs, and its next load or poster
                // fetch uses them.
                inlinePlayer.url = item.optString("mediaUrl");
                inlinePlayer.posterUrl = item.optString("posterUrl", "");
            }
            // New cards are inserted at their index and misplaced cards are moved there. Placing
            // each card in order leaves the first children of `history` in the same order as
            // `jobs`.
            if (card.getParent() == null) {
                LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(-1, -2);
                cardParams.bottomMargin = dp(12);
                history.addView(card, visibleIndex, cardParams);
            } else if (history.indexOfChild(card) != visibleIndex) {
                history.removeView(card);
                history.addView(card, visibleIndex);
            }
            visibleIndex++;
        }
        for (String id : new ArrayList<>(jobCards.keySet())) {
            if (!liveIds.contains(id)) {
                history.removeView(jobCards.remove(id));
                cardKeys.remove(id);
                progressSlots.remove(id);
                shimmers.remove(id);
                latestJobs.remove(id);
                InlinePlayer removed = inlinePlayers.remove(id);
                if (removed != null) removed.release();
            }
        }
        NativeMotion.bind(history);
        // Posted so visibility is measured after the new layout.
        history.post(this::updateInlinePlayback);
    }

    /**
     * The media area depends on status: done gets an inline player, queued, submitting or running
     * get a shimmer registered for later updates, and any other status gets none. Below it come
     * the status pill, time, model name, a collapsible prompt, duration and ratio, an error panel
     * for jobs that are not done, and the action row. Every action uses `latest(item)`, so it
     * works on refreshed data.
     */
    LinearLayout buildJobCard(JSONObject item) {
        String id = item.optString("id");
        String status = item.optString("status");
        boolean done = "done".equals(status);
        boolean failed = "failed".equals(status);
        boolean active = Arrays.asList("queued", "submitting", "running").contains(status);
        LinearLayout panel = col();
        panel.setBackground(NativeDesign.surface(this, 0xffffffff, 0xffffffff, 16,
                0xffe8eaf1));
        panel.setClipToOutline(true);
        if (done) {
            InlinePlayer player = new InlinePlayer(item);
            inlinePlayers.put(id, player);
            panel.addView(player.frame, new LinearLayout.LayoutParams(-1, player.height));
        } else if (active) {
            FrameLayout media = new FrameLayout(this);
            media.setBackgroundColor(0xfff1f3fc);
            LoadingShimmer shimmer = new LoadingShimmer(this);
            shimmer.setProgress(item.optInt("progress"));
            shimmer.setStartedAt(item.optLong("startedAt", item.optLong("createdAt")));
            shimmer.setQueued(!"running".equals(status));
            media.addView(shimmer, new FrameLayout.LayoutParams(-1, -1));
            shimmers.put(id, shimmer);
            panel.addView(media, new LinearLayout.LayoutParams(-1, dp(120)));
        }
        LinearLayout content = col();
        content.setPadding(dp(16), dp(16), dp(16), dp(14));
        LinearLayout top = row();
        top.addView(statusPill(status));
        // `createdAt` is formatted as local month-day and time; a missing value formats as the
        // epoch.
        TextView time = text(android.text.format.DateFormat.format(
                "MM-dd HH:mm", item.optLong("createdAt")).toString(), 11, 0xff9298a7, false);
        time.setGravity(Gravity.END);
        top.addView(time, new LinearLayout.LayoutParams(0, -2, 1));
        content.addView(top);
        gap(content, 12);
        String modelName = item.optString("modelName", "");
        if (!modelName.isEmpty() && !"null".equals(modelName)) {
            TextView model = text(modelName, 13, 0xff50576b, true);
            model.setMaxLines(1);
            model.setEllipsize(android.text.TextUtils.TruncateAt.END);
            content.addView(model);
            gap(content, 7);
        }

        TextView prompt = text(item.optString("prompt"), 14, 0xff262c3c, false);
        prompt.setMaxLines(2);
        prompt.setEllipsize(android.text.TextUtils.TruncateAt.END);
        prompt.setLineSpacing(dp(4), 1);
        content.addView(prompt);
        TextView more = text("展开描述", 11, 0xff494fdf, true);
        more.setPadding(0, dp(10), 0, dp(10));
        more.setMinHeight(dp(40));
        more.setOnClickListener(view -> {
            // Two max lines means collapsed, so the tap expands to unlimited lines; otherwise it
            // collapses back to two.
            boolean expanded = prompt.getMaxLines() == 2;
            prompt.setMaxLines(expanded ? Integer.MAX_VALUE : 2);
            more.setText(expanded ? "收起描述" : "展开描述");
        });
        content.addView(more);
        content.addView(text(item.optInt("duration") + " 秒  ·  "
                + item.optString("ratio"), 11, 0xff858b9c, false));
        String error = errorText(item);
        // A done job never shows the error panel, even if the response still carries an error.
        if (!error.isEmpty() && !done) {
            gap(content, 12);
            LinearLayout errorPanel = col();
            errorPanel.setPadding(dp(12), dp(10), dp(12), dp(6));
            errorPanel.setBackground(NativeDesign.surface(this, 0xfffff5f6, 0xfffff5f6, 10, 0));
            errorPanel.addView(text(failureSummary(error), 12, 0xffa84561, false));
            TextView details = text(error, 12, 0xff777b88, false);
            details.setLineSpacing(dp(3), 1);
            details.setVisibility(View.GONE);
            TextView detailToggle = text("查看原因", 11, 0xffa84561, true);
            detailToggle.setPadding(0, dp(8), 0, dp(8));
            detailToggle.setMinHeight(dp(40));
            detailToggle.setOnClickListener(view -> {
                boolean expanded = details.getVisibility() != View.VISIBLE;
                details.setVisibility(expanded ? View.VISIBLE : View.GONE);
                detailToggle.setText(expanded ? "收起原因" : "查看原因");
            });
            errorPanel.addView(details);
            errorPanel.addView(detailToggle);
            content.addView(errorPanel);
        }
        gap(content, 14);
        LinearLayout actions = row();
        if (done) {
            actions.addView(miniButton("保存视频", 0xff494fdf, 0xffeef0ff,
                    () -> download(latest(item))), new LinearLayout.LayoutParams(0, dp(42), 1));
        }
        TextView editButton = miniButton(failed ? "编辑重试" : "编辑", 0xff555d70, 0xfff3f4f8,
                () -> editJob(latest(item)));
        LinearLayout.LayoutParams editParams = new LinearLayout.LayoutParams(0, dp(42), 1);
        if (done) editParams.leftMargin = dp(8);
        actions.addView(editButton, editParams);
        TextView deleteButton = miniButton("删除", 0xffa84561, 0xfffff6f7,
                () -> removeJob(latest(item)));
        // Jobs still in progress can only be deleted once they are older than an hour
        boolean removable = done || failed || "uncertain".equals(status)
                || System.currentTimeMillis() - item.optLong("createdAt") > 60 * 60 * 1000L;
        deleteButton.setEnabled(removable);
        deleteButton.setAlpha(removable ? 1 : 0.4f);
        LinearLayout.LayoutParams deleteParams = new LinearLayout.LayoutParams(0, dp(42), 1);
        deleteParams.leftMargin = dp(8);
        actions.addView(deleteButton, deleteParams);
        content.addView(actions);
        panel.addView(content);
        return panel;
    }

    /**
     * Picks a summary by keywords in the lowercased error. The first match wins, in the order
     * balance, timeout, content check, login. For example "Request Timeout" gives the timeout
     * summary. The raw text stays behind the detail toggle.
     */
    String failureSummary(String error) {
        String text = error.toLowerCase(Locale.ROOT);
        if (text.contains("余额") || text.contains("insufficient")) {
            return "生成额度不足，请联系客服处理";
        }
        if (text.contains("超时") || text.contains("timeout")) {
            return "本次生成超时，可以编辑后重试";
        }
        if (text.contains("审核") || text.contains("safety") || text.contains("policy")) {
            return "内容未通过平台检查，请调整创作描述";
        }
        if (text.contains("登录") || text.contains("unauthorized")) {
            return "生成服务暂时不可用，请联系客服";
        }
        return "本次生成未成功，可以编辑后重试";
    }

    /** The words the studio shows for a job's status. */
    static String statusLabel(String status) {
        String label;
        switch (status) {
            case "queued":
                label = "排队中";
                break;
            case "running":
                label = "生成中";
                break;
            case "failed":
                label = "生成失败";
                break;
            case "done":
                label = "已完成";
                break;
            case "uncertain":
                label = "待核实";
                break;
            case "submitting":
                label = "提交中";
                break;
            // Any unlisted status, including an empty one, gets the generic ended label.
            default:
                label = "已结束";
                break;
        }
        return label;
    }

    /**
     * Uses three colour schemes: one for done, one for failed and one shared by every other
     * status.
     */
    TextView statusPill(String status) {
        String label = statusLabel(status);
        int mark = "done".equals(status) ? 0xff0e9671
                : "failed".equals(status) ? 0xffac405c : 0xff494fdf;
        int background = "done".equals(status) ? 0xffeaf8f2
                : "failed".equals(status) ? 0xffffeff2 : 0xffeff0ff;
        TextView pill = text(label, 11, mark, true);
        pill.setGravity(Gravity.CENTER);
        pill.setPadding(dp(9), dp(5), dp(9), dp(5));
        pill.setBackground(NativeDesign.surface(this, background, background, 8,
                0));
        return pill;
    }

    TextView miniButton(String value, int mark, int background, Runnable click) {
        TextView item = text(value, 13, mark, true);
        item.setGravity(Gravity.CENTER);
        item.setMinHeight(dp(38));
        item.setBackground(NativeDesign.surface(this, background, background, 11, 0));
        item.setOnClickListener(view -> click.run());
        return item;
    }

    /**
     * Rebuilds from scratch on each call. It releases all players and clears every per-job map,
     * then refills `latestJobs` and, through the pending tiles, `shimmers`. Every job whose status
     * is not "done", failed ones included, goes in the pending group, which is shown before the
     * finished images; both groups keep list order.
     */
    void renderImageGrid() {
        history.removeAllViews();
        for (InlinePlayer removed : inlinePlayers.values()) removed.release();
        inlinePlayers.clear();
        jobCards.clear();
        cardKeys.clear();
        latestJobs.clear();
        shimmers.clear();
        progressSlots.clear();
        ArrayList<JSONObject> finished = new ArrayList<>();
        ArrayList<JSONObject> active = new ArrayList<>();
        for (int index = 0; jobs != null && index < jobs.length(); index++) {
            JSONObject item = jobs.optJSONObject(index);
            if (item == null) continue;
            latestJobs.put(item.optString("id"), item);
            if ("done".equals(item.optString("status"))) finished.add(item);
            else active.add(item);
        }
        if (finished.isEmpty() && active.isEmpty()) {
            history.addView(emptyHint("还没有生成记录，写一段画面描述开始创作"));
            return;
        }
        LinearLayout heading = row();
        heading.addView(text("生成结果", 17, 0xff12141a, true),
                new LinearLayout.LayoutParams(0, -2, 1));
        if (!finished.isEmpty()) heading.addView(text(finished.size() + " 张", 12,
                0xff8b90a3, false));
        history.addView(heading);
        gap(history, 12);
        // Screen width minus 28 dp, matching the 14 dp padding on each side of `body`.
        int width = getResources().getDisplayMetrics().widthPixels - dp(28);
        for (JSONObject item : active) {
            history.addView(pendingImageTile(item, width));
            gap(history, 14);
        }
        for (JSONObject item : finished) {
            history.addView(imageRow(item, width));
            gap(history, 14);
        }
        NativeMotion.bind(history);
    }

    /**
     * Height is the width divided by the ratio. At 1000 px wide, "3:4" gives 1000 / 0.75 = 1333
     * px, which is then clamped to 200–420 dp. A ratio that fails to parse keeps 260 dp before the
     * clamp. The tile registers its shimmer, and "取消" goes through the delete confirmation.
     */
    View pendingImageTile(JSONObject item, int width) {
        int height = dp(260);
        try {
            String[] ratio = item.optString("ratio", "1:1").split(":");
            height = (int) (width / (Float.parseFloat(ratio[0]) / Float.parseFloat(ratio[1])));
        } catch (Exception ignore) {
        }
        height = Math.max(dp(200), Math.min(dp(420), height));
        FrameLayout tile = new FrameLayout(this);
        tile.setClipToOutline(true);
        tile.setBackground(NativeDesign.surface(this, 0xffeef1fb, 0xfff3f5fd,
                18, 0xffe7eaf4));
        LoadingShimmer shimmer = new LoadingShimmer(this);
        shimmer.setProgress(item.optInt("progress"));
        shimmer.setStartedAt(item.optLong("startedAt", item.optLong("createdAt")));
        shimmer.setQueued("queued".equals(item.optString("status"))
                || "submitting".equals(item.optString("status")));
        shimmer.setBottomInset(dp(78));
        tile.addView(shimmer, new FrameLayout.LayoutParams(-1, -1));
        shimmers.put(item.optString("id"), shimmer);
        LinearLayout caption = col();
        caption.setPadding(dp(14), 0, dp(14), dp(12));
        TextView prompt = text(item.optString("prompt"), 13, 0xff3a4160, false);
        prompt.setMaxLines(2);
        prompt.setEllipsize(android.text.TextUtils.TruncateAt.END);
        prompt.setLineSpacing(dp(2), 1);
        caption.addView(prompt);
        gap(caption, 6);
        LinearLayout bottom = row();
        bottom.addView(text(item.optString("modelName") + "  ·  "
                + item.optString("ratio"), 10, 0xff7b82a8, false),
                new LinearLayout.LayoutParams(0, -2, 1));
        TextView cancel = text("取消", 11, 0xff8b90a3, false);
        cancel.setPadding(dp(10), dp(3), dp(2), dp(3));
        cancel.setOnClickListener(view -> removeJob(latest(item)));
        bottom.addView(cancel);
        caption.addView(bottom);
        tile.addView(caption, new FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM));
        tile.setLayoutParams(new LinearLayout.LayoutParams(-1, height));
        return tile;
    }

    /**
     * Sized the same way but clamped to 220–440 dp. It reuses a bitmap cached under the job id, or
     * loads one. Tapping the tile opens the full preview; the buttons save, regenerate through
     * `editJob`, or delete with confirmation.
     */
    View imageRow(JSONObject item, int width) {
        int height = dp(260);
        try {
            String[] ratio = item.optString("ratio", "1:1").split(":");
            height = (int) (width / (Float.parseFloat(ratio[0]) / Float.parseFloat(ratio[1])));
        } catch (Exception ignore) {
        }
        height = Math.max(dp(220), Math.min(dp(440), height));
        String id = item.optString("id");
        FrameLayout tile = new FrameLayout(this);
        tile.setClipToOutline(true);
        tile.setBackground(NativeDesign.surface(this, 0xfff2f4fb, 0xfff2f4fb,
                18, 0xffe7eaf4));
        ImageView image = new ImageView(this);
        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        image.setContentDescription("生成的图片");
        tile.addView(image, new FrameLayout.LayoutParams(-1, -1));
        Bitmap cached = referenceThumbnails.get(id);
        if (cached != null) image.setImageBitmap(cached);
        else loadTileImage(item, image);
        View shade = new View(this);
        shade.setBackground(new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP,
                new int[]{0xc9000000, 0x00000000}));
        tile.addView(shade, new FrameLayout.LayoutParams(-1, dp(96), Gravity.BOTTOM));
        LinearLayout caption = col();
        caption.setPadding(dp(14), 0, dp(14), dp(12));
        TextView prompt = text(item.optString("prompt"), 14, Color.WHITE, true);
        prompt.setMaxLines(2);
        prompt.setEllipsize(android.text.TextUtils.TruncateAt.END);
        prompt.setLineSpacing(dp(2), 1);
        caption.addView(prompt);
        gap(caption, 5);
        LinearLayout bottom = row();
        bottom.addView(text(item.optString("ratio") + "  ·  "
                + item.optString("modelName") + "  ·  "
                + android.text.format.DateFormat.format("MM-dd HH:mm",
                        item.optLong("createdAt")), 10, 0x99ffffff, false),
                new LinearLayout.LayoutParams(0, -2, 1));
        TextView refresh = text("重新生成", 11, Color.WHITE, true);
        refresh.setPadding(dp(10), dp(10), dp(10), dp(10));
        refresh.setMinHeight(dp(44));
        refresh.setBackground(NativeDesign.surface(this, 0x66ffffff, 0x66ffffff,
                10, 0x4dffffff));
        refresh.setOnClickListener(view -> editJob(latest(item)));
        TextView download = text("保存", 11, Color.WHITE, true);
        download.setPadding(dp(10), dp(10), dp(10), dp(10));
        download.setMinHeight(dp(44));
        download.setBackground(NativeDesign.surface(this, 0x66ffffff, 0x66ffffff,
                10, 0x4dffffff));
        download.setOnClickListener(view -> download(latest(item)));
        LinearLayout.LayoutParams refreshParams = new LinearLayout.LayoutParams(-2, -2);
        refreshParams.rightMargin = dp(6);
        bottom.addView(download, refreshParams);
        bottom.addView(refresh);
        caption.addView(bottom);
        tile.addView(caption, new FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM));
        FrameLayout delete = new FrameLayout(this);
        delete.setBackground(NativeDesign.surface(this, 0x66000000, 0x66000000, 14, 0));
        TextView close = text("×", 14, Color.WHITE, true);
        close.setGravity(Gravity.CENTER);
        delete.addView(close, new FrameLayout.LayoutParams(-1, -1));
        delete.setContentDescription("删除这张图片");
        delete.setOnClickListener(view -> removeJob(latest(item)));
        FrameLayout.LayoutParams deleteParams = new FrameLayout.LayoutParams(
                dp(28), dp(28), Gravity.TOP | Gravity.END);
        deleteParams.topMargin = dp(8);
        deleteParams.rightMargin = dp(8);
        tile.addView(delete, deleteParams);
        tile.setOnClickListener(view -> previewImage(latest(item)));
        tile.setLayoutParams(new LinearLayout.LayoutParams(-1, height));
        return tile;
    }

    /**
     * Runs on `imageIo`. The bitmap is cached under the job id even if the tile has been detached,
     * so the next grid rebuild reuses it; it is set on the view only while still attached. On
     * failure the tile stays blank.
     */
    void loadTileImage(JSONObject item, ImageView target) {
        String id = item.optString("id");
        String url = item.optString("mediaUrl");
        imageIo.execute(() -> {
            try {
                Bitmap bitmap = loadReferenceThumbnail(url);
                runOnUiThread(() -> {
                    if (!live() || bitmap == null) {
                        if (bitmap != null) bitmap.recycle();
                        return;
                    }
                    referenceThumbnails.put(id, bitmap);
                    if (!target.isAttachedToWindow() || bitmap.isRecycled()) return;
                    target.setImageBitmap(bitmap);
                });
            } catch (Exception ignore) {
            }
        });
    }

    /**
     * Opens a full-screen dialog, and a tap anywhere except the save button closes it. The image
     * comes through `loadReferenceThumbnail`, so each side is at most 800 px and the cached file
     * is used when present. The bitmap is applied only if the dialog is still showing.
     */
    void previewImage(JSONObject item) {
        FrameLayout frame = new FrameLayout(this);
        frame.setBackgroundColor(0xff0d0f14);
        ImageView image = new ImageView(this);
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        frame.addView(image, new FrameLayout.LayoutParams(-1, -1));
        ProgressBar loading = new ProgressBar(this);
        loading.setIndeterminateTintList(ColorStateList.valueOf(Color.WHITE));
        frame.addView(loading, new FrameLayout.LayoutParams(
                dp(30), dp(30), Gravity.CENTER));
        TextView save = text("保存到手机", 13, Color.WHITE, true);
        save.setPadding(dp(18), dp(10), dp(18), dp(10));
        save.setBackground(NativeDesign.surface(this, 0x33ffffff, 0x33ffffff,
                22, 0x4dffffff));
        FrameLayout.LayoutParams saveParams = new FrameLayout.LayoutParams(
                -2, -2, Gravity.BOTTOM | Gravity.END);
        saveParams.bottomMargin = dp(42);
        saveParams.rightMargin = dp(20);
        save.setOnClickListener(view -> download(latest(item)));
        frame.addView(save, saveParams);
        Dialog preview = new Dialog(this, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        preview.setContentView(frame);
        frame.setOnClickListener(view -> preview.dismiss());
        preview.show();
        imageIo.execute(() -> {
            try {
                Bitmap bitmap = loadReferenceThumbnail(item.optString("mediaUrl"));
                runOnUiThread(() -> {
                    loading.setVisibility(View.GONE);
                    if (bitmap != null && preview.isShowing()) image.setImageBitmap(bitmap);
                });
            } catch (Exception failure) {
                runOnUiThread(() -> loading.setVisibility(View.GONE));
            }
        });
    }

    TextView emptyHint(String value) {
        TextView item = text(value, 13, 0xff8b90a3, false);
        item.setGravity(Gravity.CENTER);
        item.setPadding(0, dp(46), 0, dp(10));
        return item;
    }

    /**
     * Confirms first, with a longer warning for queued, submitting, running or uncertain jobs. On
     * confirm it pauses the job's player, deletes the job on the server and removes its cached
     * thumbnail file. It then drops the job from `jobs` and clears the focus and edit ids that
     * point at it. With motion on, the card fades and slides for 180 ms and collapses for 200 ms
     * before `renderJobs`; otherwise it re-renders at once.
     */
    void removeJob(JSONObject item) {
        if (busy) return;
        String status = item.optString("status");
        boolean active = Arrays.asList("queued", "submitting", "running", "uncertain").contains(status);
        NativeUpdateNotice.show(this, "删除作品",
                active ? "这个任务已经卡了很久。删除后它不会再出现在列表里，上游即便出片也不会保留；已消耗积分不退回。"
                        : "删除后无法恢复，已消耗积分不退回。",
                "删除", () -> {
                    busy = true;
                    submit.setEnabled(false);
                    InlinePlayer activePlayer = inlinePlayers.get(item.optString("id"));
                    if (activePlayer != null) activePlayer.pause();
                    io.execute(() -> {
                        try {
                            api.delete(route + "/jobs/" + item.optString("id"));
                            new File(new File(getCacheDir(), "generation-thumbs/"
                                    + NativeCache.hash(generationScope.isEmpty() ? session : generationScope)),
                                    item.optString("id") + ".jpg").delete();
                            runOnUiThread(() -> {
                                if (!live()) return;
                                JSONArray next = new JSONArray();
                                for (int index = 0; jobs != null && index < jobs.length(); index++) {
                                    JSONObject old = jobs.optJSONObject(index);
                                    if (old != null && !old.optString("id")
                                            .equals(item.optString("id"))) next.put(old);
                                }
                                jobs = next;
                                if (focusedJobId.equals(item.optString("id"))) focusedJobId = "";
                                if (editingJobId.equals(item.optString("id"))) {
                                    editingJobId = "";
                                    // The button label goes back to plain "生成" when the job being
                                    // edited is deleted.
                                    submit.setText("生成");
                                }
                                LinearLayout removed = jobCards.get(item.optString("id"));
                                if (removed != null && NativeMotion.enabled(this)) {
                                    removed.animate().alpha(0).translationX(dp(18)).scaleX(.98f).scaleY(.98f)
                                            .setDuration(180).withEndAction(() -> {
                                                // Animates the layout height from its current pixel
                                                // height to 0, so the cards below slide up.
                                                ValueAnimator close = ValueAnimator.ofInt(removed.getHeight(), 0);
                                                close.setDuration(200);
                                                close.setInterpolator(NativeMotion.EASE);
                                                close.addUpdateListener(value -> {
                                                    ViewGroup.LayoutParams params = removed.getLayoutParams();
                                                    params.height = (Integer) value.getAnimatedValue();
                                                    removed.setLayoutParams(params);
                                                });
                                                close.addListener(new AnimatorListenerAdapter() {
                                                    @Override public void onAnimationEnd(Animator animation) {
                                                        // The job is no longer in `jobs`, so this render
                                                        // removes the collapsed card and releases its
                                                        // player.
                                                        if (live()) renderJobs();
                                                    }
                                                });
                                                close.start();
                                            }).start();
                                } else renderJobs();
                                showBriefFeedback("作品已删除", "已从当前列表移除");
                            });
                        } catch (Exception exception) {
                            runOnUiThread(() -> {
                                if (live()) toast(UserMessages.error(exception));
                            });
                        } finally {
                            runOnUiThread(() -> {
                                busy = false;
                                if (live()) {
                                    submit.setEnabled(selected != null);
                                    renderReferences();
                                }
                            });
                        }
                    });
                }, "取消");
    }

    /**
     * Pauses every player except `keepId`. Players that are also off screen are suspended, which
     * saves their position and stops playback until the next tap. Passing an id no player has
     * pauses them all.
     */
    void pauseInlineExcept(String keepId) {
        for (InlinePlayer item : inlinePlayers.values()) {
            if (!item.id.equals(keepId)) {
                item.pause();
                if (!item.visible()) item.suspend();
            }
        }
    }

    /**
     * Refreshes controls for every loaded player. If the chosen player no longer exists or has
     * scrolled out of view, every player is paused and no player is chosen. Scrolling, `mediaTick`
     * and `renderJobs` all call this.
     */
    void updateInlinePlayback() {
        if (!resumed || destroyed || imageMode) return;
        for (InlinePlayer item : inlinePlayers.values()) {
            if (item.loaded) item.updateControls();
        }
        InlinePlayer current = inlinePlayers.get(playingId);
        if (current == null || !current.visible()) {
            pauseInlineExcept("");
            playingId = "";
        }
    }

    /**
     * One per done video card. The video URL loads only on the first play, so cards show a poster
     * until tapped. `loaded` means a URI has been set, and `media` is non-null only once the
     * player has prepared.
     */
    final class InlinePlayer {
        final String id;
        String url;
        String posterUrl;
        final FrameLayout frame;
        final TextureVideo video;
        final ImageView poster;
        final TextView state;
        final LinearLayout controls;
        final TextView elapsed;
        final SeekBar seek;
        final TextView total;
        final TransportIcon play;
        final TextView sound;
        /**
         * The outer frame is the video area plus a 74 dp control strip.
         */
        final int height;
        final int videoHeight;
        MediaPlayer media;
        boolean failed;
        /**
         * Starts muted. `onPrepared` applies the current setting, so the choice survives reloads.
         */
        boolean muted = true;
        boolean seeking;
        boolean loaded;
        /**
         * `loadedAt` drives the reload after 45 minutes; `resumePosition` is the position saved by
         * `suspend`.
         */
        long loadedAt;
        int resumePosition;

        InlinePlayer(JSONObject item) {
            id = item.optString("id");
            url = item.optString("mediaUrl");
            posterUrl = item.optString("posterUrl", "");
            // The ratio "9:16" gives 0.5625. On a 1080 px screen at density 3, (1080 − 192) /
            // 0.5625 = 1578 px, clamped to 1260 px (420 dp). "16:9" gives 499 px, raised to 510 px
            // (170 dp).
            float ratio = 16f / 9f;
            try {
                String[] parts = item.optString("ratio", "16:9").split(":");
                ratio = Float.parseFloat(parts[0]) / Float.parseFloat(parts[1]);
            } catch (Exception ignore) {
            }
            videoHeight = Math.max(dp(170), Math.min(dp(420),
                    (int) ((getResources().getDisplayMetrics().widthPixels - dp(64)) / ratio)));
            height = videoHeight + dp(74);
            frame = new FrameLayout(VideoGenerationActivity.this);
            frame.setBackgroundColor(0xff1f1b23);
            frame.setContentDescription("生成视频播放器");
            video = new TextureVideo(VideoGenerationActivity.this);
            video.setCornerRadius(dp(16));
            video.setFocusable(false);
            video.setFocusableInTouchMode(false);
            video.clearFocus();
            frame.addView(video, new FrameLayout.LayoutParams(-1, videoHeight, Gravity.TOP | Gravity.CENTER_HORIZONTAL));
            // The width bound for the fitted video is the screen width minus 64 dp, but never less
            // than 200 dp.
            int maxWidth = Math.max(dp(200), getResources().getDisplayMetrics().widthPixels - dp(64));
            // Fit the video inside the frame while keeping its own aspect ratio
            video.setSizeListener((videoWidth, videoHeightValue) -> {
                if (videoWidth <= 0 || videoHeightValue <= 0) return;
                // A 1920×1080 video with `maxWidth` 888 and `videoHeight` 510 gets scale
                // min(0.4625, 0.4722) = 0.4625, so it becomes 888×500.
                float scale = Math.min((float) maxWidth / videoWidth, (float) videoHeight / videoHeightValue);
                ViewGroup.LayoutParams params = video.getLayoutParams();
                params.width = Math.round(videoWidth * scale);
                params.height = Math.round(videoHeightValue * scale);
                video.setLayoutParams(params);
            });
            poster = new ImageView(VideoGenerationActivity.this);
            poster.setScaleType(ImageView.ScaleType.FIT_CENTER);
            poster.setBackgroundColor(0xffeeedf3);
            frame.addView(poster, new FrameLayout.LayoutParams(-1, videoHeight, Gravity.TOP));
            // A tap target over the video area that shows the play, loading, replay or error state
            // and toggles playback.
            state = text("点击播放", 12, Color.WHITE, true);
            state.setShadowLayer(dp(3), 0, dp(1), 0xaa000000);
            state.setGravity(Gravity.CENTER);
            frame.addView(state, new FrameLayout.LayoutParams(-1, videoHeight, Gravity.TOP));
            state.setOnClickListener(view -> togglePlay());
            controls = col();
            controls.setPadding(dp(8), 0, dp(8), dp(2));
            controls.setBackgroundColor(0xffffffff);
            LinearLayout timeLine = new LinearLayout(VideoGenerationActivity.this);
            timeLine.setGravity(Gravity.CENTER_VERTICAL);
            elapsed = text("00:00", 10, 0xff505a63, false);
            elapsed.setGravity(Gravity.CENTER);
            elapsed.setSingleLine(true);
            timeLine.addView(elapsed, new LinearLayout.LayoutParams(dp(42), dp(26)));
            seek = new SeekBar(VideoGenerationActivity.this);
            // The seek range is 0–1000, meaning thousandths of the duration.
            seek.setMax(1000);
            seek.setPadding(dp(6), 0, dp(6), 0);
            seek.setProgressTintList(ColorStateList.valueOf(0xff494fdf));
            seek.setThumbTintList(ColorStateList.valueOf(0xff494fdf));
            GradientDrawable knob = new GradientDrawable();
            knob.setShape(GradientDrawable.OVAL);
            knob.setColor(0xff494fdf);
            knob.setSize(dp(12), dp(12));
            seek.setThumb(knob);
            seek.setProgressBackgroundTintList(ColorStateList.valueOf(0xffdce2f8));
            timeLine.addView(seek, new LinearLayout.LayoutParams(0, dp(28), 1));
            // Until the player prepares, the total shows the job's duration in seconds.
            total = text(clock(item.optInt("duration") * 1000), 10, 0xff505a63, false);
            total.setGravity(Gravity.CENTER);
            total.setSingleLine(true);
            timeLine.addView(total, new LinearLayout.LayoutParams(dp(42), dp(26)));
            controls.addView(timeLine);
            LinearLayout transport = new LinearLayout(VideoGenerationActivity.this);
            transport.setGravity(Gravity.CENTER_VERTICAL);
            play = new TransportIcon("play");
            play.setContentDescription("播放或暂停");
            play.setOnClickListener(view -> togglePlay());
            transport.addView(play, new LinearLayout.LayoutParams(dp(40), dp(44)));
            TransportIcon backward = new TransportIcon("backward");
            backward.setContentDescription("后退3秒");
            backward.setOnClickListener(view -> skip(-3000));
            transport.addView(backward, new LinearLayout.LayoutParams(dp(40), dp(44)));
            TransportIcon forward = new TransportIcon("forward");
            forward.setContentDescription("快进3秒");
            forward.setOnClickListener(view -> skip(3000));
            transport.addView(forward, new LinearLayout.LayoutParams(dp(40), dp(44)));
            transport.addView(new View(VideoGenerationActivity.this), new LinearLayout.LayoutParams(0, 1, 1));
            sound = text("开启声音", 11, 0xff494fdf, true);
            sound.setGravity(Gravity.CENTER);
            sound.setSingleLine(true);
            sound.setPadding(dp(6), 0, dp(6), 0);
            sound.setBackground(NativeDesign.surface(VideoGenerationActivity.this, 0xffeef1ff, 0xffeef1ff, 13, 0));
            sound.setContentDescription("开启声音");
            // Changes volume only when prepared. The flag is kept, so `onPrepared` applies it
            // after a later load.
            sound.setOnClickListener(view -> {
                muted = !muted;
                if (media != null) media.setVolume(muted ? 0 : 1, muted ? 0 : 1);
                soundLabel();
            });
            LinearLayout.LayoutParams soundParams = new LinearLayout.LayoutParams(dp(72), dp(34));
            soundParams.rightMargin = 0;
            transport.addView(sound, soundParams);
            controls.addView(transport, new LinearLayout.LayoutParams(-1, dp(44)));
            frame.addView(controls, new FrameLayout.LayoutParams(-1, dp(74), Gravity.BOTTOM));
            frame.addView(new CornerMask(VideoGenerationActivity.this, 0xffffffff, dp(16)),
                    new FrameLayout.LayoutParams(-1, -1));
            // Keep the scroll view from stealing drags on the seek bar
            seek.setOnTouchListener((view, event) -> {
                if (event.getActionMasked() == MotionEvent.ACTION_DOWN)
                    studioScroll.requestDisallowInterceptTouchEvent(true);
                if (event.getActionMasked() == MotionEvent.ACTION_UP
                        || event.getActionMasked() == MotionEvent.ACTION_CANCEL)
                    studioScroll.requestDisallowInterceptTouchEvent(false);
                return false;
            });
            seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                // Dragging only updates the elapsed label; the real seek happens on release. Value
                // 250 of a 40000 ms video shows "00:10".
                public void onProgressChanged(SeekBar view, int value, boolean fromUser) {
                    if (!fromUser || media == null) return;
                    int duration = Math.max(0, video.getDuration());
                    elapsed.setText(clock((int) ((long) value * duration / 1000)));
                }

                public void onStartTrackingTouch(SeekBar view) {
                    seeking = true;
                }

                // Converts the thousandths position back to milliseconds in long arithmetic,
                // seeks, then lets `updateControls` resume the normal updates.
                public void onStopTrackingTouch(SeekBar view) {
                    if (media != null) {
                        int duration = Math.max(0, video.getDuration());
                        int position = (int) ((long) view.getProgress() * duration / 1000);
                        video.seekTo(position);
                    }
                    seeking = false;
                    updateControls();
                }
            });
            // Returns true for every event, so the video surface does not handle touches itself. A
            // finger lifted on it toggles playback.
            video.setOnTouchListener((view, event) -> {
                if (event.getActionMasked() == MotionEvent.ACTION_UP) togglePlay();
                return true;
            });
            loadPoster();
            // Hides the poster and state overlays, applies mute and jumps to the saved position.
            // Playback starts only when the screen is resumed and this player is still chosen;
            // otherwise it stays at the saved position or at 1 ms.
            video.setOnPreparedListener(player -> {
                media = player;
                player.setLooping(false);
                player.setVolume(muted ? 0 : 1, muted ? 0 : 1);
                state.setVisibility(View.GONE);
                poster.setVisibility(View.GONE);
                if (resumePosition > 0) video.seekTo(resumePosition);
                if (resumed && playingId.equals(id)) video.start();
                else video.seekTo(Math.max(1, resumePosition));
                updateControls();
            });
            video.setOnCompletionListener(player -> {
                poster.setVisibility(View.VISIBLE);
                state.setText("再次播放");
                state.setVisibility(View.VISIBLE);
                updateControls();
            });
            // Marks the player failed and drops the reference to `media`. `togglePlay` clears the
            // flag, so tapping the overlay retries. Returns true to mark the error as handled.
            video.setOnErrorListener((player, what, extra) -> {
                failed = true;
                media = null;
                poster.setVisibility(View.VISIBLE);
                state.setText("视频暂时无法播放，点此重试");
                state.setVisibility(View.VISIBLE);
                updateControls();
                return true;
            });
        }

        void loadPoster() {
            loadPoster(0);
        }

        /**
         * Uses the poster URL, or the video URL when there is none, and applies the bitmap only
         * while this player is still the registered one for its id; otherwise the bitmap is
         * recycled. Failures retry up to three more times after 1.5 s, 3 s and 4.5 s, and stop
         * once playback has loaded the video.
         */
        void loadPoster(int attempt) {
            String source = posterUrl == null || posterUrl.isEmpty() ? url : posterUrl;
            imageIo.execute(() -> {
                try {
                    Bitmap thumbnail = loadReferenceThumbnail(source);
                    runOnUiThread(() -> {
                        if (live() && inlinePlayers.get(id) == this) {
                            if (thumbnail != null) poster.setImageBitmap(thumbnail);
                        } else if (thumbnail != null) thumbnail.recycle();
                    });
                } catch (Exception ignore) {
                    if (attempt < 3 && live()) {
                        handler.postDelayed(() -> {
                            if (!loaded) loadPoster(attempt + 1);
                        }, 1500L * (attempt + 1));
                    }
                }
            });
        }

        /**
         * Turns milliseconds into mm:ss: 75000 gives "01:15". Minutes are not capped, so 3700 s
         * shows "61:40".
         */
        String clock(int value) {
            int seconds = Math.max(0, value / 1000);
            return String.format(Locale.ROOT, "%02d:%02d", seconds / 60, seconds % 60);
        }

        /**
         * The play icon always follows the real state. Time and seek update only when prepared and
         * not being dragged; 15000 ms of 60000 ms puts the seek bar at 250.
         */
        void updateControls() {
            boolean playing = video.isPlaying();
            play.playing = playing;
            play.invalidate();
            play.setContentDescription(playing ? "暂停" : "播放");
            if (media == null || seeking) return;
            int duration = Math.max(0, video.getDuration());
            int position = Math.max(0, video.getCurrentPosition());
            elapsed.setText(clock(position));
            total.setText(clock(duration));
            seek.setProgress(duration > 0 ? (int) ((long) position * 1000 / duration) : 0);
        }

        /**
         * Pauses if playing. Otherwise it pauses the other players, claims `playingId` and loads
         * or resumes this one.
         */
        void togglePlay() {
            failed = false;
            if (video.isPlaying()) video.pause();
            else {
                pauseInlineExcept(id);
                playingId = id;
                activate();
            }
            updateControls();
        }

        /**
         * Clamps the jump between 0 and the duration, so skipping back 3 s at 00:01 lands at 0.
         */
        void skip(int delta) {
            if (media == null) return;
            int duration = Math.max(0, video.getDuration());
            int next = Math.max(0, Math.min(duration, video.getCurrentPosition() + delta));
            video.seekTo(next);
            updateControls();
        }

        void soundLabel() {
            sound.setText(muted ? "开启声音" : "静音");
            sound.setContentDescription(muted ? "开启声音" : "静音");
        }

        /**
         * Draws inside a 24-unit box centred in the view and scaled by density. "play" shows a
         * triangle, or two bars while playing; the other kinds draw an arc with an arrow head and
         * a "3".
         */
        final class TransportIcon extends View {
            final String kind;
            boolean playing;
            final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

            TransportIcon(String kind) {
                super(VideoGenerationActivity.this);
                this.kind = kind;
                setFocusable(true);
            }

            protected void onDraw(Canvas canvas) {
                float density = getResources().getDisplayMetrics().density;
                float size = 24f * density;
                canvas.save();
                canvas.translate(getWidth() / 2f - size / 2f, getHeight() / 2f - size / 2f);
                canvas.scale(density, density);
                paint.setColor(0xff191c1f);
                paint.setStyle(Paint.Style.FILL);
                if (kind.equals("play")) {
                    if (playing) {
                        canvas.drawRoundRect(5, 4, 10, 20, 1, 1, paint);
                        canvas.drawRoundRect(14, 4, 19, 20, 1, 1, paint);
                    } else {
                        android.graphics.Path path = new android.graphics.Path();
                        path.moveTo(7, 4);
                        path.lineTo(20, 12);
                        path.lineTo(7, 20);
                        path.close();
                        canvas.drawPath(path, paint);
                    }
                } else {
                    boolean back = kind.equals("backward");
                    paint.setStyle(Paint.Style.STROKE);
                    paint.setStrokeWidth(1.7f);
                    paint.setStrokeCap(Paint.Cap.ROUND);
                    // The start angles mirror the 270-degree arc, so the gap and arrow sit on
                    // opposite sides for backward and forward.
                    canvas.drawArc(3, 3, 21, 21, back ? 210 : 330, 270, false, paint);
                    android.graphics.Path path = new android.graphics.Path();
                    if (back) {
                        path.moveTo(3, 2);
                        path.lineTo(3, 8);
                        path.lineTo(9, 8);
                    } else {
                        path.moveTo(21, 2);
                        path.lineTo(21, 8);
                        path.lineTo(15, 8);
                    }
                    canvas.drawPath(path, paint);
                    paint.setStyle(Paint.Style.FILL);
                    paint.setTextAlign(Paint.Align.CENTER);
                    paint.setTextSize(8);
                    paint.setTypeface(Typeface.DEFAULT_BOLD);
                    canvas.drawText("3", 12, 15, paint);
                }
                canvas.restore();
            }
        }

        /**
         * Counts as visible only while shown with more than min(120 dp, half the video height) of
         * height on screen and more than 100 dp of width. A 510 px video at density 3 needs 255
         * px.
         */
        boolean visible() {
            Rect bounds = new Rect();
            return frame.isShown() && frame.getGlobalVisibleRect(bounds)
                    && bounds.height() > Math.min(dp(120), videoHeight / 2)
                    && bounds.width() > dp(100);
        }

        /**
         * A failed player does nothing until `togglePlay` clears the flag. The first play, or one
         * more than 45 minutes after loading, sets the URI and leaves starting to `onPrepared`. A
         * player that is prepared just starts. One that is still loading waits for `onPrepared`,
         * which starts it because it is the chosen player.
         */
        void activate() {
            if (failed) return;
            // Media URLs are reloaded after 45 minutes
            boolean expired = loaded && System.currentTimeMillis() - loadedAt > 45L * 60L * 1000L;
            if (!loaded || expired) {
                video.stopPlayback();
                media = null;
                loaded = true;
                loadedAt = System.currentTimeMillis();
                state.setText("成片加载中");
                state.setVisibility(View.VISIBLE);
                video.setVideoURI(Uri.parse(url));
            } else if (media != null) {
                video.start();
            }
            updateControls();
        }

        void pause() {
            if (video.isPlaying()) video.pause();
            updateControls();
        }

        /**
         * Saves the position, stops playback and marks the player unloaded. The next `activate`
         * loads again, and `onPrepared` jumps back to the saved spot.
         */
        void suspend() {
            if (!loaded) return;
            try {
                resumePosition = video.getCurrentPosition();
            } catch (Exception ignore) {
            }
            video.stopPlayback();
            media = null;
            loaded = false;
            poster.setVisibility(View.VISIBLE);
            state.setText("点击播放");
            state.setVisibility(View.VISIBLE);
            updateControls();
        }

        /**
         * Called when a card is replaced or removed and on destroy. It drops the poster image and
         * gives up `playingId` if this player held it.
         */
        void release() {
            video.stopPlayback();
            media = null;
            loaded = false;
            poster.setImageDrawable(null);
            if (playingId.equals(id)) playingId = "";
        }
    }

    /**
     * Loads the image on `imageIo` into a fixed 280 dp view. A result for a detached view is
     * recycled. On failure the label asks for a retry, and a tap rebuilds the view from the newest
     * job snapshot.
     */
    void inlineImage(LinearLayout panel, JSONObject item) {
        ImageView image = new ImageView(this);
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        image.setBackground(NativeDesign.surface(this, 0xfff0f1f7, 0xfffafaff, 12,
                0xffe2e2e7));
        image.setContentDescription("生成图片");
        panel.addView(image, new LinearLayout.LayoutParams(-1, dp(280)));
        TextView loading = text("正在加载图片", 12, 0xff505a63, false);
        panel.addView(loading);
        imageIo.execute(() -> {
            try {
                Bitmap bitmap = loadReferenceThumbnail(item.optString("mediaUrl"));
                runOnUiThread(() -> {
                    if (!live() || !image.isAttachedToWindow()) {
                        if (bitmap != null) bitmap.recycle();
                        return;
                    }
                    image.setImageBitmap(bitmap);
                    loading.setVisibility(View.GONE);
                });
            } catch (Exception exception) {
                runOnUiThread(() -> loading.setText("图片加载失败，点击重试"));
                image.post(() -> image.setOnClickListener(view -> {
                    panel.removeView(image);
                    panel.removeView(loading);
                    inlineImage(panel, latest(item));
                }));
            }
        });
    }

    /**
     * Queues a system download into the public Downloads folder as "lingdong-<id>" with an
     * extension. In image mode the extension comes from the mime type: jpeg gives .jpg, webp gives
     * .webp and anything else .png; video is always .mp4. Any exception while building or queueing
     * shows a failure toast.
     */
    void download(JSONObject item) {
        try {
            DownloadManager.Request request = new DownloadManager.Request(
                    Uri.parse(item.optString("mediaUrl")));
            request.setTitle(word("灵动AI 视频"));
            request.setMimeType(imageMode ? item.optString("mime", "image/png") : "video/mp4");
            request.setNotificationVisibility(
                    DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS,
                    "lingdong-" + item.optString("id") + (imageMode
                    ? item.optString("mime").equals("image/jpeg") ? ".jpg"
                    : item.optString("mime").equals("image/webp") ? ".webp" : ".png" : ".mp4"));
            ((DownloadManager) getSystemService(DOWNLOAD_SERVICE)).enqueue(request);
            toast("已添加到手机的下载任务");
        } catch (Exception exception) {
            toast("保存失败，请稍后重试");
        }
    }

    @Override
    protected void onDestroy() {
        // Set first so any callback still pending sees `live()` as false and returns early.
        destroyed = true;
        for (InlinePlayer item : inlinePlayers.values()) item.release();
        inlinePlayers.clear();
        // Reference views are removed before their bitmaps are recycled, so those views no longer
        // draw them.
        if (referenceList != null) referenceList.removeAllViews();
        for (Bitmap thumbnail : referenceThumbnails.values()) thumbnail.recycle();
        referenceThumbnails.clear();
        // Removes the queued poll, tick, poster retry and notice removal callbacks.
        handler.removeCallbacksAndMessages(null);
        NativeLoading.clear(this);
        // `shutdownNow` interrupts running work and drops queued tasks on both pools.
        io.shutdownNow();
        imageIo.shutdownNow();
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Clearing `resumed` stops both runnables from rescheduling. Clearing `playingId` keeps a
        // player that prepares late from starting while the screen is paused.
        resumed = false;
        handler.removeCallbacks(poll);
        handler.removeCallbacks(mediaTick);
        pauseInlineExcept("");
        playingId = "";
        if (player != null) player.pause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Set before posting, because both runnables return at once when it is false. The first
        // poll runs after 4 s and the first tick right away.
        resumed = true;
        handler.postDelayed(poll, 4000);
        handler.post(mediaTick);
    }
}
