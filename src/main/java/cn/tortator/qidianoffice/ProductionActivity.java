/*
 * Drives a four-tab production screen for short-video creation jobs. It builds every view in code,
 * loads account status and the job list from NativeApi's production endpoints on one background
 * thread, and redraws the current tab when that data changes. Background results come back through
 * ui(), which drops them once the activity is finishing or destroyed. A 7-second poll, foreground
 * refreshes and actions taken in detail sheets all go through refresh(), detail() and action(),
 * each guarded by a flag or counter so overlapping or stale responses are dropped. Job details,
 * the create form and settings share one NativeSheet at a time, and a redraw wanted while it is
 * open waits until it closes.
 */
package cn.tortator.qidianoffice;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Job data, flags and views are changed only by main-thread code; work on the io executor reaches
 * them through ui().
 */
public class ProductionActivity extends NativeActivity {
    /**
     * ARGB text and accent colours: MUTED is used for secondary text and unselected nav items,
     * BLUE for the selected tab and accents.
     */
    private final int INK = 0xFF191C1F, MUTED = 0xFF505A63, BLUE = 0xFF494FDF;
    /**
     * One worker thread runs every network call and the export write, so refresh, detail, action
     * and submit requests run in the order they were queued and never at the same time.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    /**
     * Main-looper handler that drives the poll; onDestroy clears everything posted to it.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    private NativeApi api;
    private CloudUpdater updater;
    private LinearLayout root, body, nav;
    private FrameLayout stage;
    private ScrollView scroll;
    private NativeSheet sheet;
    private TextView connection;
    /**
     * Latest status payload. compose() reads its available flag and profile() its account object;
     * starting empty makes both fall back until the first refresh arrives.
     */
    private JSONObject status = new JSONObject();
    /**
     * Latest job list taken from the jobs key. refresh() replaces it as a whole and never edits it
     * in place.
     */
    private JSONArray jobs = new JSONArray();
    /**
     * tab is the selected index from 0 to 3, and renderedTab the last one drawn, with -1 meaning
     * none yet. detailRequest and renderGeneration are counters that let late callbacks see they
     * have been superseded.
     */
    private int tab, renderedTab = -1, detailRequest, renderGeneration;
    /**
     * refreshing and busy each allow only one refresh or one job action in flight. destroyed and
     * resumed follow the lifecycle for ui() and the poll.
     */
    private boolean logged, refreshing, busy, destroyed, resumed;
    /**
     * Set when new data arrives while a sheet is open; the sheet's dismiss listener then does the
     * postponed render.
     */
    private boolean pendingRender;
    /**
     * detailId is the job whose detail sheet is open, or empty when none is. exportText holds the
     * text that waits for the save-file result.
     */
    private String detailId = "", exportText = "";
    /**
     * Saved vertical scroll offset for each of the four tabs. It is written before every tab
     * switch and restored after render().
     */
    private final int[] positions = new int[4];

    /**
     * Self-rescheduling tick. It reposts itself every 7 seconds in all cases, but fetches only
     * while the screen is resumed and signed in, and refresh(false) redraws only if the data
     * changed.
     */
    private final Runnable poll = new Runnable() {
        @Override
        public void run() {
            if (resumed && logged) {
                refresh(false);
            }
            handler.postDelayed(this, 7000L);
        }
    };

    /**
     * Opens MainActivity and finishes at once, so this activity does not stay on the back stack.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }

    /**
     * Removing the poll before posting it again keeps a single tick chain even if onResume runs
     * twice. The immediate refresh picks up changes made while the screen was paused.
     */
    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
        handler.removeCallbacks(poll);
        if (logged) {
            refresh(false);
        }
        handler.postDelayed(poll, 7000L);
    }

    /**
     * Stops polling while the screen is not in the foreground.
     */
    @Override
    protected void onPause() {
        resumed = false;
        handler.removeCallbacks(poll);
        super.onPause();
    }

    /**
     * destroyed is set first so ui() drops any io result posted from now on. shutdownNow then
     * interrupts the worker and discards queued tasks.
     */
    @Override
    protected void onDestroy() {
        destroyed = true;
        NativeLoading.clear(this);
        handler.removeCallbacksAndMessages(null);
        if (sheet != null) {
            sheet.closeNow();
        }
        if (updater != null) {
            updater.destroy();
        }
        io.shutdownNow();
        super.onDestroy();
    }

    /**
     * From any tab other than home, Back saves the current scroll offset and returns to home. From
     * home, or when signed out, it uses the default behaviour.
     */
    @Override
    public void onBackPressed() {
        if (logged && tab != 0) {
            positions[tab] = scroll.getScrollY();
            tab = 0;
            render();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Converts dp to whole pixels with rounding. At density 2.75, dp(18) is 49.5 and rounds to 50.
     */
    private int dp(float value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /**
     * Moves io results onto the main thread. The task is dropped instead of running against a
     * finishing or destroyed activity.
     */
    private void ui(Runnable task) {
        runOnUiThread(() -> {
            if (!destroyed && !isFinishing()) {
                task.run();
            }
        });
    }

    /**
     * Builds a JSONObject from alternating key and value arguments. With an odd count, reading the
     * last key's value throws out of bounds; the catch swallows this and keeps the pairs already
     * added. In org.json, a null value removes the key instead of storing it.
     */
    private JSONObject obj(Object... values) {
        JSONObject object = new JSONObject();
        try {
            for (int index = 0; index < values.length; index += 2) {
                object.put((String) values[index], values[index + 1]);
            }
        } catch (Exception ignored) {
        }
        return object;
    }

    /**
     * Returns the array under key, or a new empty one when the key is missing or not an array, so
     * callers can loop without null checks. The new array is not attached to source.
     */
    private static JSONArray array(JSONObject source, String key) {
        JSONArray result = source.optJSONArray(key);
        return result == null ? new JSONArray() : result;
    }

    /**
     * Same fallback for objects: a missing or non-object entry gives a new empty JSONObject, so
     * optString calls on it return defaults.
     */
    private static JSONObject item(JSONArray source, int index) {
        JSONObject result = source.optJSONObject(index);
        return result == null ? new JSONObject() : result;
    }

    private LinearLayout col() {
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        return layout;
    }

    /**
     * Horizontal is LinearLayout's default orientation, so only vertical centring is set.
     */
    private LinearLayout row() {
        LinearLayout layout = new LinearLayout(this);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        return layout;
    }

    /**
     * size is in sp, because setTextSize(int) takes scaled pixels. Line spacing adds 3dp to the
     * font's own spacing.
     */
    private TextView text(String value, int size, int color, boolean bold) {
        TextView view = new TextView(this);
        view.setText(value);
        view.setTextSize(size);
        view.setTextColor(color);
        view.setLineSpacing(dp(3), 1.0f);
        if (bold) {
            view.setTypeface(null, android.graphics.Typeface.BOLD);
        }
        return view;
    }

    private TextView hint(String value) {
        return text(value, 13, MUTED, false);
    }

    /**
     * Adds a vertical gap of hpx dp to a column, 1px wide; spacer() does the same across a row.
     */
    private void gap(LinearLayout layout, int hpx) {
        layout.addView(new View(this), new LinearLayout.LayoutParams(1, dp(hpx)));
    }

    /**
     * Zero width with weight 1 makes views added this way share the row's leftover width equally.
     */
    private void weight(LinearLayout layout, View view) {
        layout.addView(view, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
    }

    /**
     * Diagonal top-left to bottom-right gradient with rounded corners and a 1dp near-white border.
     * Most pills, tiles and bars here are painted with it.
     */
    private GradientDrawable shape(int start, int end, int radius) {
        GradientDrawable background = new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[]{start, end});
        background.setCornerRadius(dp(radius));
        background.setStroke(dp(1), 0xEEFFFFFF);
        return background;
    }

    private TextView button(String value, boolean primary, Runnable action) {
        return NativeDesign.button(this, value, primary, action);
    }

    /**
     * Vertical card with 18dp padding and the shared card styling from NativeDesign.
     */
    private LinearLayout card() {
        LinearLayout layout = col();
        layout.setPadding(dp(18), dp(18), dp(18), dp(18));
        NativeDesign.card(layout);
        return layout;
    }

    /**
     * Multiline editors grow from 4 to 10 lines and keep text at the top. Single-line fields keep
     * the default input type.
     */
    private EditText input(String hintText, boolean multiline) {
        EditText edit = new EditText(this);
        edit.setHint(hintText);
        edit.setSingleLine(!multiline);
        if (multiline) {
            edit.setMinLines(4);
            edit.setMaxLines(10);
            NativeDesign.scrollableEditor(edit);
            edit.setGravity(Gravity.TOP);
            edit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        }
        NativeDesign.input(edit);
        return edit;
    }

    /**
     * Adds a muted label and a full-width view under it, with 13dp before the label and 7dp after
     * it.
     */
    private void field(LinearLayout layout, String label, View view) {
        gap(layout, 13);
        layout.addView(hint(label));
        gap(layout, 7);
        layout.addView(view, new LinearLayout.LayoutParams(-1, -2));
    }

    /**
     * Title and tagline drawn at the top of the header.
     */
    private void brand(LinearLayout layout) {
        LinearLayout titleLine = row();
        titleLine.addView(text("\u7075\u52a8AI", 28, INK, true));
        layout.addView(titleLine);
        layout.addView(hint("\u8ba9\u7075\u611f\u6210\u4e3a\u53ef\u62cd\u7684\u6545\u4e8b"));
    }

    /**
     * Applies system window insets as padding only on API level 35 and above; on older levels the
     * root keeps its own padding.
     */
    private void insets(View target) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            target.setOnApplyWindowInsetsListener((view, value) -> {
                view.setPadding(value.getSystemWindowInsetLeft(), value.getSystemWindowInsetTop(),
                        value.getSystemWindowInsetRight(), value.getSystemWindowInsetBottom());
                return value;
            });
        }
    }

    /**
     * Leaves for MainActivity with extras asking it to show the account login, in register mode
     * when register is true. logged is cleared first, so render() and refresh() do nothing from
     * then on.
     */
    private void login(boolean register, String message) {
        logged = false;
        startActivity(new Intent(this, MainActivity.class)
                .putExtra("showAccountLogin", true)
                .putExtra("register", register));
        finish();
    }

    /**
     * Creates the fixed frame: a header, a scrolling body inside a stage used for page motion, and
     * a bottom nav bar. Resetting renderedTab makes the first render() draw without a slide.
     */
    private void build() {
        renderedTab = -1;
        root = col();
        root.setBackground(new NativeBackdrop());
        insets(root);
        LinearLayout header = col();
        header.setPadding(dp(20), dp(14), dp(20), dp(10));
        brand(header);
        connection = hint("");
        gap(header, 8);
        header.addView(connection);
        root.addView(header);

        scroll = new ScrollView(this);
        scroll.setFillViewport(true);
        body = col();
        body.setPadding(dp(17), dp(8), dp(17), dp(24));
        scroll.addView(body);
        stage = new FrameLayout(this);
        stage.addView(scroll, new FrameLayout.LayoutParams(-1, -1));
        // Height 0 with weight 1 lets the stage fill all space between the header and the nav bar.
        root.addView(stage, new LinearLayout.LayoutParams(-1, 0, 1));
        nav = row();
        nav.setPadding(dp(8), dp(6), dp(8), dp(7));
        nav.setBackground(shape(0xFAFFFFFF, 0xF0FFFFFF, 24));
        root.addView(nav);
        setContentView(root);
        render();
    }

    /**
     * Rebuilds the nav bar and the current tab's body from scratch. Nothing is drawn until the
     * user is signed in and build() has run.
     */
    private void render() {
        if (!logged || body == null) {
            return;
        }
        // Each render increments the generation, so a scroll restore posted by an older render
        // sees the mismatch and does nothing.
        int generation = ++renderGeneration;
        // Slide direction follows tab order: going from tab 0 to tab 2 gives 1, from 2 back to 0
        // gives -1. A first render or a redraw of the same tab gives 0, which means no animation.
        int direction = renderedTab < 0 || renderedTab == tab ? 0 : (tab > renderedTab ? 1 : -1);
        // The transition is set up before the views are cleared and runs only after the new
        // content has been laid out.
        Runnable transition = direction == 0 ? () -> {} : NativeMotion.page(stage, scroll, direction);
        renderedTab = tab;
        body.removeAllViews();
        nav.removeAllViews();
        String[] names = new String[]{"\u9996\u9875", "\u529f\u80fd", "\u4efb\u52a1", "\u6211\u7684"};
        String[] icons = new String[]{"home", "grid", "doc", "user"};
        for (int index = 0; index < names.length; index++) {
            LinearLayout item = col();
            item.setGravity(Gravity.CENTER);
            item.addView(new NativeIcon(this, icons[index], index == tab ? BLUE : MUTED),
                    new LinearLayout.LayoutParams(dp(23), dp(23)));
            TextView label = text(names[index], 12, index == tab ? BLUE : MUTED, index == tab);
            label.setGravity(Gravity.CENTER);
            item.addView(label);
            if (index == tab) {
                item.setBackground(shape(0xCCECEAFF, 0xAAF5F5FF, 18));
            }
            // Four items of equal width, each 56dp tall.
            nav.addView(item, new LinearLayout.LayoutParams(0, dp(56), 1));
            item.setContentDescription(names[index]);
            // Copy of the loop index for the lambda, because the loop variable keeps changing.
            int selected = index;
            item.setOnClickListener(view -> {
                // Saves the outgoing tab's offset before switching, so coming back to it restores
                // the same place.
                positions[tab] = scroll.getScrollY();
                tab = selected;
                render();
            });
        }
        // Every redraw hides the connection warning; only a failed refresh shows it again.
        connection.setVisibility(View.GONE);
        if (tab == 0) {
            home();
        } else if (tab == 1) {
            features();
        } else if (tab == 2) {
            tasks();
        } else {
            profile();
        }
        NativeMotion.bind(root);
        int target = positions[tab];
        // Posted so the scroll runs after the new body has been measured. Scrolling earlier would
        // be clamped to the height of the old content.
        body.post(() -> {
            if (generation != renderGeneration) {
                return;
            }
            scroll.scrollTo(0, target);
            transition.run();
        });
    }

    /**
     * Section heading with 22dp of space above it and 12dp below.
     */
    private void section(String value) {
        gap(body, 22);
        body.addView(text(value, 21, INK, true));
        gap(body, 12);
    }

    /**
     * The background keeps the text colour's RGB at alpha 0x18 and fades to translucent white. For
     * example, BLUE 0xFF494FDF starts the gradient at 0x18494FDF.
     */
    private TextView pill(String value, int color) {
        TextView pill = text(value, 11, color, true);
        pill.setPadding(dp(10), dp(5), dp(10), dp(5));
        pill.setBackground(shape((color & 0xFFFFFF) | 0x18000000, 0x88FFFFFF, 12));
        pill.setLayoutParams(new LinearLayout.LayoutParams(-2, -2));
        return pill;
    }

    /**
     * Horizontal gap of width dp, 1px tall, for use inside rows.
     */
    private void spacer(LinearLayout layout, int width) {
        layout.addView(new View(this), new LinearLayout.LayoutParams(dp(width), 1));
    }

    /**
     * Looks up the drawable by name at run time instead of through a generated resource id.
     */
    private ImageView robots() {
        ImageView image = new ImageView(this);
        int resource = getResources().getIdentifier("portal_robots", "drawable", getPackageName());
        image.setImageResource(resource);
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        image.setContentDescription("\u534f\u540c\u521b\u4f5c\u7684 AI \u52a9\u624b");
        return image;
    }

    /**
     * Clickable card with an icon badge, an arrow pill, a one-line title and a two-line caption.
     * The badge gradient runs from color to the same RGB at alpha 0xBB.
     */
    private LinearLayout toolTile(String title, String caption, String icon, int color, Runnable action) {
        LinearLayout tile = card();
        tile.setPadding(dp(16), dp(16), dp(16), dp(16));
        LinearLayout head = row();
        FrameLayout iconFrame = new FrameLayout(this);
        GradientDrawable background = shape((color), (0xFFFFFF & color) | 0xBB000000, 15);
        iconFrame.setBackground(background);
        iconFrame.addView(new NativeIcon(this, icon, 0xFFFFFFFF), new FrameLayout.LayoutParams(
                dp(23), dp(23), Gravity.CENTER));
        head.addView(iconFrame, new LinearLayout.LayoutParams(dp(43), dp(43)));
        weight(head, new View(this));
        head.addView(pill("\u2197", color));
        tile.addView(head);
        gap(tile, 13);
        TextView name = text(title, 18, INK, true);
        name.setMaxLines(1);
        tile.addView(name);
        gap(tile, 5);
        TextView description = hint(caption);
        description.setTextSize(11);
        description.setMinLines(2);
        tile.addView(description);
        tile.setOnClickListener(view -> action.run());
        tile.setFocusable(true);
        return tile;
    }

    /**
     * Three tool tiles in two rows. The first two open the create form and the third switches to
     * the task tab. The lone tile in the second row takes the full width because it is that row's
     * only weighted child.
     */
    private void toolGrid() {
        LinearLayout first = row();
        weight(first, toolTile("\u7d20\u6750\u89e3\u6790", "\u770b\u61c2\u5f00\u573a\u4e0e\u53d9\u4e8b\u7ed3\u6784",
                "chart", 0xFF508FFF, this::compose));
        spacer(first, 12);
        weight(first, toolTile("\u539f\u521b\u5267\u672c", "\u8ba9\u540c\u9898\u6750\u957f\u51fa\u65b0\u6545\u4e8b",
                "pen", 0xFF9B6CE5, this::compose));
        body.addView(first);
        gap(body, 12);
        LinearLayout second = row();
        weight(second, toolTile("\u5206\u955c\u63cf\u7ed8", "\u9010\u6bb5\u751f\u6210\u53ef\u7528\u63cf\u7ed8\u8bcd",
                "image", 0xFFE889B4, () -> {
                    tab = 2;
                    render();
                }));
        body.addView(second);
    }

    /**
     * Home tab: an input-style bar and a banner that both open compose(), a three-step strip, the
     * tool grid, and the three newest jobs from recent().
     */
    private void home() {
        LinearLayout prompt = row();
        prompt.setPadding(dp(16), dp(13), dp(10), dp(13));
        prompt.setBackground(shape(0xFAFFFFFF, 0xEEFFFFFF, 22));
        prompt.addView(new NativeIcon(this, "star", BLUE), new LinearLayout.LayoutParams(dp(24), dp(24)));
        spacer(prompt, 10);
        weight(prompt, hint("\u7c98\u8d34\u89c6\u9891\u94fe\u63a5\uff0c\u5f00\u542f\u65b0\u521b\u4f5c"));
        TextView send = text("\u2191", 23, 0xFFFFFFFF, true);
        send.setGravity(Gravity.CENTER);
        send.setBackground(shape(0xFF508DFF, 0xFF8B56ED, 23));
        prompt.addView(send, new LinearLayout.LayoutParams(dp(40), dp(40)));
        prompt.setOnClickListener(view -> compose());
        prompt.setFocusable(true);
        body.addView(prompt);
        gap(body, 16);

        FrameLayout banner = new FrameLayout(this);
        banner.setClipChildren(false);
        banner.setBackground(shape(0xFFC6EAFF, 0xFFDFD3FF, 27));
        FrameLayout.LayoutParams robotParams = new FrameLayout.LayoutParams(dp(240), dp(232), Gravity.END | Gravity.BOTTOM);
        // The negative margin lets the picture run slightly past the banner's right edge, and
        // clipChildren false keeps that part visible.
        robotParams.rightMargin = -dp(8);
        // Banner height scales with the user's font scale so the text block still fits. At font
        // scale 1.3 it asks for dp(314.6), about 629px at density 2.
        int bannerHeight = dp(242 * getResources().getConfiguration().fontScale);
        banner.addView(robots(), robotParams);
        LinearLayout copy = col();
        copy.addView(text("\u7075\u611f\u6709\u4e86\uff0c\u6545\u4e8b\u5c31\u8fd1\u4e86", 10, 0xFF696A9A, true));
        gap(copy, 14);
        copy.addView(text("\u8ba9\u597d\u6545\u4e8b\n\u81ea\u7136\u53d1\u751f", 27, INK, true));
        gap(copy, 10);
        TextView summary = hint("\u4ece\u4e00\u4e2a\u89c6\u9891\u7075\u611f\n\u5230\u5c5e\u4e8e\u4f60\u7684\u539f\u521b\u4f5c\u54c1");
        summary.setTextSize(11);
        copy.addView(summary);
        gap(copy, 17);
        TextView create = button("\u7acb\u5373\u521b\u4f5c", true, this::compose);
        create.setTextSize(12);
        copy.addView(create, new LinearLayout.LayoutParams(dp(134), dp(45)));
        FrameLayout.LayoutParams copyParams = new FrameLayout.LayoutParams(dp(190), -2, Gravity.START | Gravity.TOP);
        copyParams.leftMargin = dp(21);
        copyParams.topMargin = dp(22);
        banner.addView(copy, copyParams);
        body.addView(banner, new LinearLayout.LayoutParams(-1, bannerHeight));

        gap(body, 14);
        LinearLayout flow = row();
        String[] flowNames = new String[]{"\u7d20\u6750\u5206\u6790", "\u5267\u672c\u5ba1\u6838", "\u5206\u955c\u63cf\u7ed8"};
        int[] flowColors = new int[]{0xFF508FFF, 0xFF9767DA, 0xFF36AA9B};
        // The count of 3 matches the lengths of flowNames and flowColors.
        for (int index = 0; index < 3; index++) {
            LinearLayout step = row();
            step.addView(pill("0" + (index + 1), flowColors[index]));
            spacer(step, 5);
            step.addView(text(flowNames[index], 10, 0xFF67738D, true));
            weight(flow, step);
        }
        body.addView(flow);

        section("\u521b\u4f5c\u7075\u611f\uff0c\u4ece\u8fd9\u91cc\u5f00\u59cb");
        toolGrid();
        section("\u6700\u8fd1\u521b\u4f5c");
        recent(3);
    }

    /**
     * Card with a large coloured number beside a title and a detail line. Tapping anywhere on it
     * runs action.
     */
    private LinearLayout step(String number, String title, String detail, int color, Runnable action) {
        LinearLayout layout = card();
        LinearLayout headerRow = row();
        headerRow.addView(text(number, 24, color, true), new LinearLayout.LayoutParams(dp(50), -2));
        LinearLayout copy = col();
        copy.addView(text(title, 18, INK, true));
        gap(copy, 4);
        copy.addView(hint(detail));
        weight(headerRow, copy);
        layout.addView(headerRow);
        layout.setOnClickListener(view -> action.run());
        layout.setFocusable(true);
        return layout;
    }

    /**
     * Features tab: intro text, the tool grid, and a card that jumps to the task tab with the
     * filter that recent() maps to awaiting_review.
     */
    private void features() {
        body.addView(text("\u628a\u7075\u611f\u53d8\u6210\u597d\u5185\u5bb9", 27, INK, true));
        gap(body, 8);
        body.addView(hint("\u4e13\u6ce8\u77ed\u89c6\u9891\u521b\u4f5c\uff0c\u6bcf\u4e00\u6b65\u90fd\u6709\u6e05\u6670\u7684\u6210\u679c\u3002"));
        gap(body, 20);
        toolGrid();
        section("\u4f60\u6765\u638c\u63e1\u521b\u4f5c\u65b9\u5411");
        LinearLayout review = card();
        review.addView(pill("\u4eba\u5de5\u5ba1\u6838", BLUE));
        gap(review, 13);
        review.addView(text("\u5267\u672c\u6ee1\u610f\uff0c\u518d\u7ee7\u7eed", 22, INK, true));
        gap(review, 8);
        review.addView(hint("\u5728 App \u91cc\u9605\u8bfb\u5b8c\u6574\u5267\u672c\u3002\u901a\u8fc7\u540e\u751f\u6210\u5206\u955c\uff1b\u4e0d\u6ee1\u610f\uff0c\u5199\u4e0b\u610f\u89c1\u4ea4\u7ed9 AI \u4fee\u6539\u3002"));
        gap(review, 16);
        review.addView(button("\u67e5\u770b\u5f85\u5ba1\u6838\u5267\u672c", false, () -> {
            taskFilter = "\u5f85\u5ba1\u6838";
            tab = 2;
            render();
        }));
        body.addView(review);
        gap(body, 18);
        body.addView(hint("\u652f\u6301\u516c\u5f00\u89c6\u9891\u97f3\u8f68\u8f6c\u5199\u6216\u7528\u6237\u9010\u5b57\u7a3f\u3002\u5f53\u524d\u4ea4\u4ed8\u6587\u5b57\u6210\u679c\uff0c\u4e0d\u5305\u542b\u89c6\u9891\u753b\u9762\u8bc6\u522b\u6216\u6210\u7247\u751f\u6210\u3002"));
    }

    /**
     * Task tab: filter buttons, up to 100 jobs through recent(), and a button that starts a
     * foreground refresh.
     */
    private void tasks() {
        LinearLayout header = row();
        weight(header, text("\u6211\u7684\u521b\u4f5c", 28, INK, true));
        header.addView(button("\uff0b \u65b0\u5efa", true, this::compose));
        body.addView(header);
        gap(body, 6);
        body.addView(hint("\u6bcf\u4e00\u4e2a\u6545\u4e8b\uff0c\u90fd\u503c\u5f97\u8ba4\u771f\u6253\u78e8\u3002"));
        gap(body, 18);
        LinearLayout filters = row();
        // recent() treats the first label as show-everything and maps each of the other three to
        // statuses. The selected filter is drawn as the primary button.
        for (String filter : new String[]{"\u5168\u90e8", "\u5f85\u5ba1\u6838", "\u8fdb\u884c\u4e2d", "\u5df2\u5b8c\u6210"}) {
            TextView item = button(filter, filter.equals(taskFilter), () -> {
                taskFilter = filter;
                render();
            });
            item.setTextSize(11);
            item.setPadding(dp(7), dp(10), dp(7), dp(10));
            weight(filters, item);
            spacer(filters, 5);
        }
        body.addView(filters);
        gap(body, 18);
        recent(100);
        gap(body, 16);
        body.addView(button("\u5237\u65b0\u8fdb\u5ea6", false, () -> refresh(true)));
    }

    /**
     * Task-tab filter. It starts as the show-everything label and survives tab switches, but
     * recent() applies it only on tab 2.
     */
    private String taskFilter = "\u5168\u90e8";

    /**
     * Maps a job's status to a display label, using the phase for running jobs. Running jobs in
     * phase analysis or script get their own labels, and any other phase gets the third. A status
     * not listed here, including failed or a missing one, falls through to the last label.
     */
    static String state(JSONObject job) {
        String value = job.optString("status");
        String phase = job.optString("phase");
        if (value.equals("queued")) return "\u6392\u961f\u4e2d";
        if (value.equals("running")) return phase.equals("analysis") ? "\u6b63\u5728\u8bfb\u53d6\u548c\u5206\u6790\u7d20\u6750" :
                phase.equals("script") ? "\u6b63\u5728\u521b\u4f5c\u5267\u672c" : "\u6b63\u5728\u751f\u6210\u5206\u955c";
        if (value.equals("awaiting_review")) return "\u5267\u672c\u5f85\u4f60\u5ba1\u6838";
        if (value.equals("awaiting_source")) return "\u9700\u8981\u8865\u5145\u9010\u5b57\u7a3f";
        if (value.equals("done")) return "\u5df2\u5b8c\u6210";
        if (value.equals("cancelled")) return "\u5df2\u53d6\u6d88";
        return "\u672a\u80fd\u5b8c\u6210\uff0c\u53ef\u67e5\u770b\u539f\u56e0";
    }

    /**
     * Adds up to limit job cards. Only cards actually shown are counted, so filtered-out jobs do
     * not use up the quota. When nothing is shown, a placeholder card is added instead.
     */
    private void recent(int limit) {
        int shown = 0;
        for (int index = 0; index < jobs.length() && shown < limit; index++) {
            JSONObject job = item(jobs, index);
            JSONObject request = job.optJSONObject("input");
            String value = job.optString("status");
            // Filtering happens only on the task tab. The home tab lists jobs in list order no
            // matter what taskFilter holds.
            if (tab == 2 && !taskFilter.equals("\u5168\u90e8")) {
                boolean visible = (taskFilter.equals("\u5f85\u5ba1\u6838") && value.equals("awaiting_review")) ||
                        (taskFilter.equals("\u5df2\u5b8c\u6210") && value.equals("done")) ||
                        (taskFilter.equals("\u8fdb\u884c\u4e2d") && (value.equals("queued") || value.equals("running")));
                if (!visible) {
                    continue;
                }
            }
            shown += 1;
            LinearLayout row = card();
            LinearLayout head = row();
            // Amber for awaiting review, green for done, and blue for every other status.
            int color = value.equals("awaiting_review") ? 0xFFC78A39 : value.equals("done") ? 0xFF2AA58B : BLUE;
            head.addView(pill(state(job), color));
            weight(head, new View(this));
            // created_at is read as epoch milliseconds; a missing or zero value leaves the time
            // blank. The pattern sets no time zone, so the device's default zone is used.
            long time = job.optLong("created_at");
            String timeValue = time == 0 ? "" :
                    new SimpleDateFormat("MM-dd HH:mm", Locale.CHINA).format(new Date(time));
            head.addView(text(timeValue, 10, MUTED, false));
            row.addView(head);
            gap(row, 13);
            // Uses a default title when the job has no input object or its input has no brief.
            String title = request == null ? "\u77ed\u89c6\u9891\u521b\u4f5c" : request.optString("brief", "\u77ed\u89c6\u9891\u521b\u4f5c");
            TextView name = text(title, 17, INK, true);
            name.setMaxLines(2);
            name.setEllipsize(TextUtils.TruncateAt.END);
            row.addView(name);
            gap(row, 13);
            row.addView(hint(value.equals("awaiting_review") ? "\u9605\u8bfb\u5267\u672c\uff0c\u51b3\u5b9a\u4e0b\u4e00\u6b65" :
                    value.equals("done") ? "\u67e5\u770b\u5b8c\u6574\u5267\u672c\u4e0e\u5206\u955c" : "\u67e5\u770b\u521b\u4f5c\u8be6\u60c5"));
            // Tapping fetches the job again by id instead of using this list entry.
            row.setOnClickListener(view -> detail(job.optString("id")));
            row.setFocusable(true);
            body.addView(row);
            gap(body, 12);
        }
        if (shown == 0) {
            LinearLayout empty = card();
            empty.addView(new NativeIcon(this, "star", 0xFFA69AE7), new LinearLayout.LayoutParams(dp(42), dp(42)));
            gap(empty, 14);
            empty.addView(text(taskFilter.equals("\u5f85\u5ba1\u6838") && tab == 2 ? "\u6682\u65f6\u6ca1\u6709\u5f85\u5ba1\u6838\u7684\u5267\u672c" : "\u597d\u6545\u4e8b\uff0c\u4ece\u4e00\u4e2a\u7075\u611f\u5f00\u59cb", 19, INK, true));
            gap(empty, 8);
            empty.addView(hint("\u4f60\u7684\u521b\u4f5c\u8bb0\u5f55\u4f1a\u4fdd\u5b58\u5728\u8fd9\u91cc\uff0c\u968f\u65f6\u63a5\u7740\u6253\u78e8\u3002"));
            body.addView(empty);
        }
    }

    /**
     * Profile tab: the account name, counts worked out from the cached job list, team links for
     * owners, and account actions.
     */
    private void profile() {
        body.addView(text("\u6211\u7684", 28, INK, true));
        gap(body, 18);
        LinearLayout summary = card();
        JSONObject account = status.optJSONObject("account");
        summary.addView(text(account == null ? "\u521b\u4f5c\u8005" : account.optString("displayName", "\u521b\u4f5c\u8005"), 24, INK, true));
        gap(summary, 8);
        summary.addView(hint("\u4f60\u7684\u6bcf\u4e00\u4e2a\u6545\u4e8b\uff0c\u90fd\u5728\u8fd9\u91cc\u3002"));
        gap(summary, 18);
        // The first stat is the full list length, while review and done count matching statuses.
        // For example, two jobs with one done give 2, 0 and 1.
        int review = 0, done = 0;
        for (int index = 0; index < jobs.length(); index++) {
            String value = item(jobs, index).optString("status");
            if (value.equals("done")) done += 1;
            if (value.equals("awaiting_review")) review += 1;
        }
        LinearLayout stats = row();
        String[] values = new String[]{String.valueOf(jobs.length()), String.valueOf(review), String.valueOf(done)};
        String[] names = new String[]{"\u6700\u8fd1\u521b\u4f5c", "\u5f85\u5ba1\u6838", "\u5df2\u5b8c\u6210"};
        for (int index = 0; index < 3; index++) {
            LinearLayout stat = col();
            TextView number = text(values[index], 25, BLUE, true);
            TextView label = hint(names[index]);
            number.setGravity(Gravity.CENTER);
            label.setGravity(Gravity.CENTER);
            stat.addView(number);
            stat.addView(label);
            weight(stats, stat);
        }
        summary.addView(stats);
        body.addView(summary);
        // Team links appear only when realm is team and role is owner; any other account gets no
        // studio card.
        if (account != null && account.optString("realm").equals("team") && account.optString("role").equals("owner")) {
            gap(body, 16);
            LinearLayout studio = card();
            studio.addView(text("\u5de5\u4f5c\u5ba4\u9879\u76ee", 20, INK, true));
            gap(studio, 7);
            studio.addView(hint("\u4fdd\u7559\u5df2\u6709\u9879\u76ee\u3001\u5236\u4f5c\u5ba1\u6838\u3001\u56e2\u961f\u7ba1\u7406\u548c\u5206\u53d1\u5165\u53e3\u3002"));
            gap(studio, 14);
            studio.addView(button("\u5386\u53f2\u9879\u76ee\u4e0e\u5236\u4f5c\u5ba1\u6838", false, () -> startActivity(
                    new Intent(this, MainActivity.class).putExtra("teamMode", true))));
            gap(studio, 10);
            studio.addView(button("\u591a\u5e73\u53f0\u5206\u53d1", false, () -> startActivity(
                    new Intent(this, DistributionActivity.class))));
            body.addView(studio);
        }
        gap(body, 16);
        body.addView(button("\u6211\u7684\u521b\u4f5c\u8bb0\u5f55", false, () -> {
            tab = 2;
            render();
        }));
        gap(body, 12);
        body.addView(button("\u4ea4\u4e92\u4e0e\u53cd\u9988", false, this::motionSettings));
        gap(body, 12);
        body.addView(button("\u68c0\u67e5 App \u66f4\u65b0", false, () -> updater.check(true)));
        gap(body, 12);
        body.addView(button("\u9000\u51fa\u767b\u5f55", false, () -> NativeDesign.alert(this, "\u9000\u51fa\u767b\u5f55\uff1f",
                "\u521b\u4f5c\u8bb0\u5f55\u4f1a\u4e3a\u4f60\u4fdd\u7559\u3002", "\u9000\u51fa", () -> {
                    // Cleared before the network call so the poll and refresh stop at once. The
                    // switch to the login screen waits until api.logout() has returned on the
                    // worker.
                    logged = false;
                    io.execute(() -> {
                        api.logout();
                        ui(() -> login(false, ""));
                    });
                }, "\u53d6\u6d88")));
        gap(body, 20);
        body.addView(hint("\u7075\u52a8AI"));
    }

    /**
     * Shows content in the one shared sheet and closes any earlier sheet first. It also clears
     * detailId, so callers that open a detail page must set detailId afterwards.
     */
    private void showSheet(String title, LinearLayout content) {
        if (sheet != null) {
            sheet.closeNow();
        }
        detailId = "";
        sheet = new NativeSheet(this, title, content);
        NativeSheet current = sheet;
        // Only the sheet the field currently holds resets state on dismissal; a replaced sheet
        // whose dismissal arrives later is ignored. Incrementing detailRequest drops any detail
        // fetch still in flight, and a render postponed by refresh() runs now.
        sheet.setOnDismissListener(dialog -> {
            if (sheet == current) {
                detailId = "";
                sheet = null;
                detailRequest += 1;
                if (pendingRender && !destroyed) {
                    pendingRender = false;
                    positions[tab] = scroll.getScrollY();
                    render();
                }
            }
        });
        sheet.show();
        NativeMotion.bind(content);
    }

    /**
     * Opens the create form unless status says the service is unavailable. Before the first status
     * arrives, available reads as false.
     */
    private void compose() {
        if (!status.optBoolean("available")) {
            alert("\u6682\u65f6\u65e0\u6cd5\u5f00\u59cb\u521b\u4f5c",
                    "\u521b\u4f5c\u670d\u52a1\u6682\u65f6\u4e0d\u53ef\u7528\uff0c\u8bf7\u7a0d\u540e\u518d\u8bd5\u3002\u5df2\u6709\u4f5c\u54c1\u548c\u5267\u672c\u5ba1\u6838\u4ecd\u53ef\u4f7f\u7528\u3002");
            return;
        }
        LinearLayout form = col();
        form.addView(text("\u4ece\u7d20\u6750\u5230\u539f\u521b\u6545\u4e8b", 23, INK, true));
        gap(form, 8);
        form.addView(hint("\u63d0\u4f9b\u4e00\u4e2a\u516c\u5f00\u89c6\u9891\u94fe\u63a5\uff0c\u6216\u76f4\u63a5\u7c98\u8d34\u53e3\u64ad\u9010\u5b57\u7a3f\u3002"));
        EditText url = input("https://v.douyin.com/\u2026", false);
        EditText brief = input("\u4f8b\u5982\uff1a\u540c\u9898\u6750\u6539\u6210\u8f7b\u677e\u804c\u573a\u559c\u5267\uff0c\u7ed3\u5c3e\u6709\u6e29\u6696\u53cd\u8f6c", true);
        EditText transcript = input("\u65e0\u6cd5\u8bfb\u53d6\u94fe\u63a5\u65f6\uff0c\u53ef\u5728\u8fd9\u91cc\u63d0\u4f9b\u9010\u5b57\u7a3f", true);
        field(form, "\u89c6\u9891\u94fe\u63a5\uff08\u53ef\u9009\uff09", url);
        field(form, "\u521b\u4f5c\u65b9\u5411", brief);
        field(form, "\u53e3\u64ad\u9010\u5b57\u7a3f\uff08\u53ef\u9009\uff09", transcript);
        field(form, "\u76ee\u6807\u6210\u7247\u65f6\u957f", text("\u6bcf\u4e2a\u72ec\u7acb\u7247\u6bb5\u4e0d\u8d85\u8fc715\u79d2", 13, BLUE, false));
        // One-element array so the click lambdas can change the chosen duration; 60 seconds is
        // selected to start.
        int[] duration = new int[]{60};
        LinearLayout durations = row();
        int[] values = new int[]{30, 60, 90, 120, 180};
        for (int value : values) {
            TextView item = button(value + "\u79d2", value == duration[0], () -> {});
            item.setTextSize(11);
            item.setPadding(dp(5), dp(10), dp(5), dp(10));
            weight(durations, item);
            spacer(durations, 4);
            item.setOnClickListener(view -> {
                duration[0] = value;
                // Restyles every duration button. The spacer Views in the same row are not
                // TextViews, so they are skipped.
                for (int index = 0; index < durations.getChildCount(); index++) {
                    View child = durations.getChildAt(index);
                    if (child instanceof TextView) {
                        boolean selected = child == item;
                        child.setBackground(shape(selected ? 0xFF538CFF : 0xEEFFFFFF,
                                selected ? 0xFF9363ED : 0xFFEEF2FF, 16));
                        ((TextView) child).setTextColor(selected ? 0xFFFFFFFF : BLUE);
                    }
                }
            });
        }
        form.addView(durations);
        TextView message = hint("");
        message.setTextColor(0xFFB45B74);
        gap(form, 10);
        form.addView(message);
        // Holders for the request id and the last payload text, kept across retries of this form.
        String[] requestId = new String[]{UUID.randomUUID().toString()};
        String[] signature = new String[]{""};
        // Created with a no-op action; the real submit handler is attached after the sheet is
        // shown.
        TextView submit = button("\u63d0\u4ea4\u521b\u4f5c", true, () -> {});
        gap(form, 10);
        form.addView(submit);
        showSheet("\u65b0\u5efa\u521b\u4f5c", form);
        submit.setOnClickListener(view -> {
            String sourceUrl = url.getText().toString().trim();
            String request = brief.getText().toString().trim();
            String text = transcript.getText().toString().trim();
            // Requires a brief of at least 3 characters and either a link or a transcript of 8 or
            // more. A brief of abc with no link and a 7-character transcript is rejected.
            if (request.length() < 3 || (sourceUrl.isEmpty() && text.length() < 8)) {
                message.setText("\u8bf7\u586b\u5199\u521b\u4f5c\u65b9\u5411\uff0c\u5e76\u63d0\u4f9b\u94fe\u63a5\u6216\u81f3\u5c118\u5b57\u9010\u5b57\u7a3f");
                return;
            }
            JSONObject payload = obj("brief", request, "sourceUrl", sourceUrl,
                    "transcript", text, "durationSeconds", duration[0]);
            String encoded = payload.toString();
            // Retries of an unchanged payload reuse the same request id
            if (!encoded.equals(signature[0])) {
                // Any change to the fields or the duration gets a new id.
                requestId[0] = UUID.randomUUID().toString();
                signature[0] = encoded;
            }
            // Disabled until the call finishes, so a double tap cannot send the form twice.
            submit.setEnabled(false);
            submit.setText("\u6b63\u5728\u63d0\u4ea4\u2026");
            io.execute(() -> {
                try {
                    JSONObject response = api.productionPost("jobs", payload, requestId[0]);
                    // On success the form closes, the task tab is selected, a foreground refresh
                    // starts, and the new job's detail opens.
                    ui(() -> {
                        NativeMotion.success(form, 1);
                        if (sheet != null) {
                            sheet.dismiss();
                        }
                        tab = 2;
                        refresh(true);
                        detail(response.optJSONObject("job").optString("id"));
                    });
                } catch (Exception error) {
                    // On failure the button comes back labelled for resubmitting and the reason
                    // shows in the form. Resubmitting without edits reuses the same request id.
                    ui(() -> {
                        submit.setEnabled(true);
                        submit.setText("\u91cd\u65b0\u63d0\u4ea4");
                        message.setText(UserMessages.error(error));
                    });
                }
            });
        });
    }

    /**
     * Fetches status and then jobs on the io thread and swaps both in on the main thread. A call
     * made while one is in flight returns at once, so it shows no spinner and no alert of its own.
     */
    private void refresh(boolean foreground) {
        if (refreshing || !logged) {
            return;
        }
        refreshing = true;
        // Only foreground refreshes show the loading indicator. The ticket is closed in finally on
        // the worker thread whatever the outcome.
        NativeLoading.Ticket ticket = foreground ? NativeLoading.begin(this, "\u6b63\u5728\u540c\u6b65\u6570\u636e\u2026") : null;
        io.execute(() -> {
            try {
                JSONObject statusPayload = api.productionGet("status");
                JSONObject jobsPayload = api.productionGet("jobs");
                ui(() -> {
                    refreshing = false;
                    // Compares the serialized JSON before the fields are replaced, so identical
                    // payloads from a background poll cause no redraw.
                    boolean changed = !jobs.toString().equals(array(jobsPayload, "jobs").toString()) ||
                            !status.toString().equals(statusPayload.toString());
                    status = statusPayload;
                    jobs = array(jobsPayload, "jobs");
                    if (foreground || changed) {
                        // While a sheet is open the redraw is postponed by setting pendingRender,
                        // and the sheet's dismiss listener renders later.
                        if (sheet == null || !sheet.isShowing()) {
                            pendingRender = false;
                            positions[tab] = scroll.getScrollY();
                            render();
                        } else {
                            pendingRender = true;
                        }
                    }
                    // An open detail sheet is fetched again on every refresh; renderDetail skips
                    // the rebuild if the job has not changed.
                    if (!detailId.isEmpty()) {
                        detail(detailId);
                    }
                });
            } catch (NativeApi.LoginRequired required) {
                // An expired session closes any open sheet and returns to the account login.
                ui(() -> {
                    refreshing = false;
                    if (sheet != null) {
                        sheet.closeNow();
                    }
                    login(false, "\u767b\u5f55\u5df2\u8fc7\u671f\uff0c\u8bf7\u91cd\u65b0\u767b\u5f55");
                });
            } catch (Exception error) {
                // Other failures show the connection warning in the header, and only a foreground
                // refresh also shows an alert. The warning stays until the next render hides it.
                ui(() -> {
                    refreshing = false;
                    if (connection != null) {
                        connection.setText("\u8fde\u63a5\u6682\u65f6\u4e2d\u65ad\uff0c\u8bf7\u7a0d\u540e\u91cd\u8bd5\u3002");
                        connection.setVisibility(View.VISIBLE);
                    }
                    if (foreground) {
                        alert("\u8fde\u63a5\u4e2d\u65ad", UserMessages.error(error));
                    }
                });
            } finally {
                if (ticket != null) {
                    ticket.close();
                }
            }
        });
    }

    /**
     * Loads one job by id and shows it in the detail sheet; an empty id does nothing. Each call
     * takes a new request number, and a response is drawn only if no newer detail call or sheet
     * dismissal has happened since.
     */
    private void detail(String id) {
        if (id.isEmpty()) {
            return;
        }
        int request = ++detailRequest;
        NativeLoading.Ticket ticket = NativeLoading.begin(this, "\u6b63\u5728\u52a0\u8f7d\u6210\u679c\u2026");
        io.execute(() -> {
            try {
                JSONObject response = api.productionGet("jobs/" + id);
                JSONObject job = response.getJSONObject("job");
                ui(() -> {
                    if (request == detailRequest) {
                        renderDetail(job);
                    }
                });
            } catch (Exception error) {
                // Errors are shown even when the request has already been superseded.
                ui(() -> alert("\u8bfb\u53d6\u5931\u8d25", UserMessages.error(error)));
            } finally {
                if (ticket != null) {
                    ticket.close();
                }
            }
        });
    }

    /**
     * Serialized form of the job last drawn in detail, used with detailId to skip identical
     * rebuilds.
     */
    private String selectedFingerprint = "";

    /**
     * Builds the detail page: status, title and any error, then the analysis, script and
     * storyboard sections when present, export buttons, and actions that depend on status.
     */
    private void renderDetail(JSONObject job) {
        String id = job.optString("id");
        String fingerprint = job.toString();
        // When the same job is already showing with identical content, nothing is rebuilt, so a
        // poll does not reset the reader's scroll.
        if (detailId.equals(id) && selectedFingerprint.equals(fingerprint)
                && sheet != null && sheet.isShowing()) {
            return;
        }
        selectedFingerprint = fingerprint;
        LinearLayout layout = col();
        String value = job.optString("status");
        // A missing artifacts object becomes an empty one, so each section below is simply
        // skipped.
        JSONObject data = job.optJSONObject("artifacts") == null ? new JSONObject() : job.optJSONObject("artifacts");
        JSONObject request = job.optJSONObject("input");
        int scriptRevision = data.optInt("scriptRevision");
        layout.addView(pill(state(job), value.equals("awaiting_review") ? 0xFFB98435 : BLUE));
        gap(layout, 13);
        TextView title = text(request == null ? "\u77ed\u89c6\u9891\u521b\u4f5c" : request.optString("brief"), 23, INK, true);
        title.setMaxLines(3);
        title.setEllipsize(TextUtils.TruncateAt.END);
        layout.addView(title);
        gap(layout, 10);
        layout.addView(hint(value.equals("awaiting_review") ? "\u7cfb\u7edf\u8d28\u68c0\u5df2\u901a\u8fc7\uff0c\u8bf7\u5230\u8d85\u7ea7\u667a\u80fd\u4f53\u786e\u8ba4\u8fd9\u7248\u5267\u672c\u3002" :
                value.equals("done") ? "\u5267\u672c\u4e0e\u5206\u955c\u63cf\u7ed8\u8bcd\u5df2\u5b8c\u6574\u4fdd\u5b58\uff0c\u53ef\u4ee5\u5bfc\u51fa\u4f7f\u7528\u3002" : "\u521b\u4f5c\u8fdb\u5ea6\u4f1a\u4e3a\u4f60\u4fdd\u7559\uff0c\u53ef\u4ee5\u7a0d\u540e\u56de\u6765\u3002"));
        String error = job.optString("error");
        if (!error.isEmpty()) {
            gap(layout, 12);
            LinearLayout alert = card();
            alert.addView(text(UserMessages.error(error), 14, 0xFFB25872, false));
            layout.addView(alert);
        }
        JSONObject analysis = data.optJSONObject("analysis");
        if (analysis != null) {
            gap(layout, 22);
            layout.addView(text("01  \u7d20\u6750\u5206\u6790", 18, INK, true));
            gap(layout, 10);
            LinearLayout detailBox = card();
            detailBox.addView(text(analysis.optString("topic"), 18, INK, true));
            gap(detailBox, 8);
            detailBox.addView(text(analysis.optString("hook"), 14, INK, false));
            JSONArray beats = array(analysis, "beats");
            for (int index = 0; index < beats.length(); index++) {
                gap(detailBox, 7);
                detailBox.addView(hint("\u00b7 " + beats.optString(index)));
            }
            gap(detailBox, 12);
            detailBox.addView(hint(analysis.optString("limitations")));
            layout.addView(detailBox);
        }
        JSONObject script = data.optJSONObject("script");
        if (script != null) {
            // The script appears in one of three forms, checked in order: plainScript text, then
            // screenplayMarkdown, then the structured title, characters and segments.
            if (!script.optString("plainScript").isEmpty()) {
                gap(layout, 16);
                TextView content = text(script.optString("plainScript"), 16, INK, false);
                content.setTextIsSelectable(true);
                layout.addView(content);
            } else if (!script.optString("screenplayMarkdown").isEmpty()) {
                gap(layout, 22);
                layout.addView(text("02  \u539f\u521b\u5267\u672c", 18, INK, true));
                gap(layout, 12);
                TextView content = text(script.optString("screenplayMarkdown"), 16, INK, false);
                content.setTextIsSelectable(true);
                layout.addView(content);
            } else {
            gap(layout, 22);
            LinearLayout scriptHead = row();
            weight(scriptHead, text("02  \u539f\u521b\u5267\u672c", 18, INK, true));
            scriptHead.addView(pill("\u7b2c " + scriptRevision + " \u7248", BLUE));
            layout.addView(scriptHead);
            gap(layout, 12);
            layout.addView(text(script.optString("title"), 24, INK, true));
            JSONArray characters = array(script, "characters");
            for (int index = 0; index < characters.length(); index++) {
                JSONObject character = item(characters, index);
                gap(layout, 9);
                layout.addView(hint(character.optString("name") + " \u00b7 " + character.optString("appearance")));
            }
            if (!script.optString("changeSummary").isEmpty()) {
                layout.addView(hint("\u672c\u8f6e\u4fee\u6539\uff1a" + script.optString("changeSummary")));
            }
            JSONArray segments = array(script, "segments");
            // A running total of segment durations gives each scene its time range. Durations of 5
            // and 8 give 0–5s and 5–13s.
            int elapsed = 0;
            for (int index = 0; index < segments.length(); index++) {
                JSONObject segment = item(segments, index);
                int seconds = segment.optInt("durationSeconds");
                gap(layout, 13);
                LinearLayout item = card();
                LinearLayout head = row();
                weight(head, text("\u573a\u666f " + String.format(Locale.CHINA, "%02d", index + 1), 16, INK, true));
                int start = elapsed;
                // The compound assignment moves elapsed forward and stores the new total as end in
                // one step.
                int end = elapsed += seconds;
                head.addView(pill(start + "\u2014" + end + "s \u00b7 " + seconds + "\u79d2", BLUE));
                item.addView(head);
                gap(item, 13);
                item.addView(hint(segment.optString("scene")));
                gap(item, 8);
                TextView action = text(segment.optString("action"), 15, INK, false);
                action.setTextIsSelectable(true);
                item.addView(action);
                String dialogue = segment.optString("dialogue");
                if (!dialogue.isEmpty()) {
                    gap(item, 12);
                    TextView line = text("\u201c" + dialogue + "\u201d", 16, 0xFF7160AC, true);
                    line.setTextIsSelectable(true);
                    item.addView(line);
                }
                layout.addView(item);
            }
            }
        }
        JSONObject storyboard = data.optJSONObject("storyboard");
        if (storyboard != null) {
            gap(layout, 22);
            layout.addView(text("03  \u5206\u955c\u63cf\u7ed8\u8bcd", 18, INK, true));
            JSONArray shots = array(storyboard, "shots");
            for (int index = 0; index < shots.length(); index++) {
                JSONObject shot = item(shots, index);
                gap(layout, 12);
                LinearLayout item = card();
                item.addView(pill("\u5206\u955c " + (index + 1), 0xFF2D9D8F));
                gap(item, 13);
                item.addView(text("\u53c2\u8003\u56fe\u63cf\u7ed8\u8bcd", 15, INK, true));
                gap(item, 7);
                TextView reference = text(shot.optString("referenceImagePrompt"), 14, INK, false);
                reference.setTextIsSelectable(true);
                item.addView(reference);
                gap(item, 15);
                item.addView(text("\u89c6\u9891\u63cf\u7ed8\u8bcd", 15, INK, true));
                gap(item, 7);
                TextView video = text(shot.optString("videoPrompt"), 14, INK, false);
                video.setTextIsSelectable(true);
                item.addView(video);
                layout.addView(item);
            }
        }
        // The export row appears only when formatResult returns text, which requires artifacts
        // with some content.
        String exported = formatResult(job);
        if (!exported.isEmpty()) {
            gap(layout, 22);
            LinearLayout actions = row();
            weight(actions, button("\u590d\u5236\u5b8c\u6574\u6210\u679c", false, () -> {
                ((ClipboardManager) getSystemService(CLIPBOARD_SERVICE))
                        .setPrimaryClip(ClipData.newPlainText("\u521b\u4f5c\u6210\u679c", exported));
                Toast.makeText(this, "\u5b8c\u6574\u6210\u679c\u5df2\u590d\u5236", Toast.LENGTH_SHORT).show();
            }));
            spacer(actions, 10);
            weight(actions, button("\u5bfc\u51fa\u6587\u672c", false, () -> {
                // Kept in a field because the chosen file arrives later in onActivityResult under
                // request code 73.
                exportText = exported;
                Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("text/plain");
                // The suggested file name uses the first 8 characters of the job id.
                intent.putExtra(Intent.EXTRA_TITLE, "短视频创作-" + id.substring(0, 8) + ".txt");
                startActivityForResult(intent, 73);
            }));
            layout.addView(actions);
        }
        // Jobs waiting for source material get a transcript box, and its text is sent untrimmed
        // through the source action.
        if (value.equals("awaiting_source")) {
            EditText transcript = input("\u7c98\u8d34\u8be5\u89c6\u9891\u7684\u771f\u5b9e\u53e3\u64ad\u9010\u5b57\u7a3f", true);
            field(layout, "\u8865\u5145\u7d20\u6750", transcript);
            gap(layout, 12);
            layout.addView(button("\u4f7f\u7528\u9010\u5b57\u7a3f\u7ee7\u7eed", true, () ->
                    action(id, "source", obj("transcript", transcript.getText().toString()))));
        }
        if (value.equals("failed")) {
            gap(layout, 14);
            layout.addView(hint("\u5df2\u6709\u5185\u5bb9\u4f1a\u4fdd\u7559\uff0c\u4f60\u53ef\u4ee5\u91cd\u8bd5\u8FD9\u4e00\u6b65\u3002"));
            gap(layout, 8);
            layout.addView(button("\u91cd\u8bd5\u5f53\u524d\u9636\u6bb5", false, () -> action(id, "retry", obj())));
        }
        // Cancel is offered for every status except done and cancelled, behind a confirmation
        // dialog.
        if (!value.equals("done") && !value.equals("cancelled")) {
            gap(layout, 18);
            TextView cancel = text("\u53d6\u6d88\u8fd9\u4e2a\u521b\u4f5c", 12, MUTED, false);
            cancel.setPadding(0, dp(10), 0, dp(10));
            cancel.setOnClickListener(view -> NativeDesign.alert(this, "\u53d6\u6d88\u8fd9\u4e2a\u521b\u4f5c\uff1f",
                    "\u53d6\u6d88\u540e\u4e0d\u4f1a\u7ee7\u7eed\u521b\u4f5c\uff0c\u5df2\u6709\u6210\u679c\u4f1a\u4fdd\u7559\u3002", "\u53d6\u6d88\u521b\u4f5c",
                    () -> action(id, "cancel", obj()), "\u7ee7\u7eed\u521b\u4f5c"));
            layout.addView(cancel);
        }
        // If this job's sheet is already open, the page is swapped in place; otherwise a new sheet
        // opens, which clears detailId.
        if (detailId.equals(id) && sheet != null && sheet.isShowing()) {
            sheet.setPage("\u521b\u4f5c\u8be6\u60c5", layout);
            NativeMotion.bind(layout);
        } else {
            showSheet("\u521b\u4f5c\u8be6\u60c5", layout);
        }
        // Must come after showSheet, because showSheet resets detailId to empty.
        detailId = id;
        // Jobs awaiting review get a footer linking to ScriptChatActivity with the job id. sheet
        // is non-null here, since a sheet was just shown or reused.
        if (value.equals("awaiting_review")) {
            LinearLayout actions = col();
            actions.setPadding(dp(16), dp(18), dp(16), dp(16));
            actions.addView(button("\u53bb\u8d85\u7ea7\u667a\u80fd\u4f53\u786e\u8ba4\u5267\u672c", true, () ->
                    startActivity(new Intent(this, ScriptChatActivity.class).putExtra("jobId", id))));
            sheet.setFooter(actions);
        }
    }

    /**
     * Collects revision feedback in its own sheet, separate from the shared one, and sends it with
     * the script revision number it applies to. After trimming, feedback must be 3 to 1000
     * characters.
     */
    private void revision(String id, int revision) {
        EditText feedback = input("\u4f8b\u5982\uff1a\u5f00\u5934\u51b2\u7a81\u66f4\u76f4\u63a5\uff0c\u7ed3\u5c3e\u4e0d\u8981\u8bf4\u6559\uff0c\u4fdd\u7559\u6e29\u6696\u7684\u53cd\u8f6c\u3002", true);
        LinearLayout form = col();
        field(form, "\u4fee\u6539\u610f\u89c1", feedback);
        NativeSheet modal = new NativeSheet(this, "\u4fee\u6539\u5267\u672c", form);
        modal.setFooter(button("\u4ea4\u7ed9 AI \u4fee\u6539", true, () -> {
            String value = feedback.getText().toString().trim();
            if (value.length() < 3 || value.length() > 1000) {
                feedback.setError("\u8bf7\u586b\u51993\u81f31000\u5b57\u4fee\u6539\u610f\u89c1");
                return;
            }
            modal.dismiss();
            action(id, "revise", obj("scriptRevision", revision, "feedback", value));
        }));
        modal.show();
    }

    /**
     * Posts one job action such as source, retry, cancel or revise. Only one runs at a time, and
     * taps while busy are ignored without feedback. An empty request id is passed.
     */
    private void action(String id, String action, JSONObject payload) {
        if (busy) return;
        busy = true;
        NativeLoading.Ticket ticket = NativeLoading.begin(this, "\u6b63\u5728\u63d0\u4ea4\u2026");
        io.execute(() -> {
            try {
                JSONObject response = api.productionPost("jobs/" + id + "/" + action, payload, "");
                JSONObject job = response.getJSONObject("job");
                ui(() -> {
                    busy = false;
                    // approve gets the stronger success motion; every other action gets a light
                    // haptic.
                    if (action.equals("approve")) {
                        NativeMotion.success(root, 2);
                    } else {
                        NativeMotion.haptic(root, 1);
                    }
                    // The returned job is drawn at once, and a background refresh then updates the
                    // lists.
                    renderDetail(job);
                    refresh(false);
                });
            } catch (Exception error) {
                ui(() -> {
                    busy = false;
                    alert("\u64cd\u4f5c\u672a\u5b8c\u6210", UserMessages.error(error));
                });
            } finally {
                if (ticket != null) {
                    ticket.close();
                }
            }
        });
    }

    /**
     * Builds the plain-text export and returns empty when there are no artifacts. A non-empty
     * plainScript is returned on its own; otherwise analysis, script and storyboard are appended
     * in that order, each only if present.
     */
    static String formatResult(JSONObject job) {
        StringBuilder value = new StringBuilder();
        JSONObject data = job.optJSONObject("artifacts");
        if (data == null) return "";
        JSONObject plain = data.optJSONObject("script");
        if (plain != null && !plain.optString("plainScript").isEmpty()) {
            return plain.optString("plainScript");
        }
        JSONObject analysis = data.optJSONObject("analysis");
        if (analysis != null) {
            value.append("\u7d20\u6750\u5206\u6790\n").append(analysis.optString("topic")).append("\n\u5f00\u573a\uff1a")
                    .append(analysis.optString("hook")).append('\n');
            JSONArray beats = array(analysis, "beats");
            for (int i = 0; i < beats.length(); i++) {
                value.append("\u00b7 ").append(beats.optString(i)).append('\n');
            }
            value.append(analysis.optString("limitations")).append("\n\n");
        }
        JSONObject script = data.optJSONObject("script");
        if (script != null) {
            // A markdown screenplay replaces the structured listing, as on the detail page.
            if (!script.optString("screenplayMarkdown").isEmpty()) {
                value.append(script.optString("screenplayMarkdown")).append("\n\n");
            } else {
                value.append("原创剧本 · ").append(script.optString("title")).append('\n');
            JSONArray characters = array(script, "characters");
            for (int i = 0; i < characters.length(); i++) {
                JSONObject character = item(characters, i);
                value.append(character.optString("name")).append("：")
                        .append(character.optString("appearance")).append('\n');
            }
            if (!script.optString("changeSummary").isEmpty()) {
                value.append("\n本轮修改：").append(script.optString("changeSummary")).append("\n");
            }
            JSONArray segments = array(script, "segments");
            for (int i = 0; i < segments.length(); i++) {
                JSONObject segment = item(segments, i);
                // Segments are labelled here by their id field, while the detail page numbers them
                // by position.
                value.append("\n").append(segment.optString("id")).append(" · ")
                        .append(segment.optInt("durationSeconds")).append("秒\n场景：")
                        .append(segment.optString("scene")).append("\n动作：")
                        .append(segment.optString("action")).append("\n对白：")
                        .append(segment.optString("dialogue")).append('\n');
            }
            }
        }
        // Storyboard shots are labelled by their segmentId.
        JSONObject storyboard = data.optJSONObject("storyboard");
        if (storyboard != null) {
            value.append("\n分镜描绘词\n");
            JSONArray shots = array(storyboard, "shots");
            for (int i = 0; i < shots.length(); i++) {
                JSONObject shot = item(shots, i);
                value.append("\n").append(shot.optString("segmentId")).append("\n参考图：")
                        .append(shot.optString("referenceImagePrompt")).append("\n视频：")
                        .append(shot.optString("videoPrompt")).append('\n');
            }
        }
        // Artifacts with none of the three sections give an empty string.
        return value.toString();
    }

    /**
     * Reduced-motion switch stored under the reduce key in the motion preferences; each toggle is
     * saved at once with apply().
     */
    private void motionSettings() {
        LinearLayout form = col();
        form.addView(hint("跟随系统动画设置，也可单独减少动态效果。"));
        NativeElasticSwitch reduced = new NativeElasticSwitch(this, "减少动态效果");
        reduced.setText("减少动态效果");
        reduced.setTextColor(INK);
        reduced.setChecked(getSharedPreferences("motion", MODE_PRIVATE).getBoolean("reduce", false));
        reduced.setOnCheckedChangeListener((button, value) ->
                getSharedPreferences("motion", MODE_PRIVATE).edit().putBoolean("reduce", value).apply());
        gap(form, 18);
        form.addView(reduced);
        showSheet("交互与反馈", form);
    }

    /**
     * Alert with a single button; the message is also passed through UserMessages.error.
     */
    private void alert(String title, String message) {
        NativeDesign.alert(this, title, UserMessages.error(message), "\u77e5\u9053\u4e86", null, null);
    }

    /**
     * The updater gets the first chance to handle the result. Otherwise, code 73 is the save-file
     * picker opened from the detail sheet.
     */
    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        if (updater.permissionResult(request)) return;
        if (request == 73 && result == RESULT_OK && data != null && data.getData() != null) {
            // exportText is copied before the async write, so a later export choice cannot change
            // what is written here.
            String value = exportText;
            Uri target = data.getData();
            io.execute(() -> {
                try (OutputStream stream = getContentResolver().openOutputStream(target)) {
                    if (stream == null) {
                        // A null stream from the resolver is treated as a write failure.
                        throw new IOException();
                    }
                    // Written as UTF-8 bytes. Try-with-resources closes the stream on both success
                    // and failure.
                    stream.write(value.getBytes("UTF-8"));
                    ui(() -> Toast.makeText(this, "\u6210\u679c\u5df2\u4fdd\u5b58", Toast.LENGTH_SHORT).show());
                } catch (Exception error) {
                    ui(() -> alert("\u4fdd\u5b58\u5931\u8d25", "\u8bf7\u91cd\u65b0\u9009\u62e9\u4fdd\u5b58\u4f4d\u7f6e"));
                }
            });
        }
    }

}
