/*
 * Stores the user's chosen image model, video model and aspect ratio as one JSON string in private
 * shared preferences, and shows a bottom-sheet dialog for changing them. The static load and save
 * methods read and write that record, and summary and shortName turn it into display text. The
 * nested dialog switches one scrollable content area between a group page and three pick lists. It
 * fetches the model lists from the backend on a background thread and posts them back to the UI
 * thread. Each pick writes to the shared settings object, saves it at once, runs the caller's
 * callback and returns to the group page.
 */
package cn.tortator.qidianoffice;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

final class GenerationSettings {
  static final String PREFS = "generation-settings";
  /**
   * Pick order for the ratio list; showRatioList pairs each entry by index with its own four
   * detail strings, so both arrays must keep the same length and order.
   */
  static final String[] RATIOS = new String[]{"4:3", "16:9", "9:16", "1:1"};

  String imageId = "";
  String imageName = "跟随后台";
  String videoId = "";
  String videoName = "跟随后台";
  String ratio = "4:3";
  /**
   * Stays 0 when no stored record was read; save overwrites it with the current time in
   * milliseconds.
   */
  long savedAt = 0;

  /**
   * Always returns a usable object. When nothing is stored, or the stored text is not valid JSON,
   * every field keeps its default. Keys missing from a valid record also fall back to the
   * defaults, except savedAt, which becomes 1, so a nonzero savedAt means a stored object was
   * parsed.
   */
  static GenerationSettings load(Activity activity) {
    GenerationSettings settings = new GenerationSettings();
    try {
      String raw = activity.getSharedPreferences(PREFS, Activity.MODE_PRIVATE).getString("value", "");
      if (!raw.isEmpty()) {
        JSONObject object = new JSONObject(raw);
        settings.imageId = object.optString("imageId", "");
        settings.imageName = object.optString("imageName", "跟随后台");
        settings.videoId = object.optString("videoId", "");
        settings.videoName = object.optString("videoName", "跟随后台");
        settings.ratio = object.optString("ratio", "4:3");
        settings.savedAt = object.optLong("savedAt", 1);
      }
    } catch (Exception ignored) {}
    return settings;
  }

  /**
   * savedAt is set before the object is built so the stored record carries the save time. apply()
   * queues the preference write without blocking, and JSON errors are swallowed, leaving the
   * previous record in place.
   */
  void save(Activity activity) {
    try {
      savedAt = System.currentTimeMillis();
      JSONObject object = new JSONObject()
        .put("imageId", imageId).put("imageName", imageName)
        .put("videoId", videoId).put("videoName", videoName)
        .put("ratio", ratio).put("savedAt", savedAt);
      activity.getSharedPreferences(PREFS, Activity.MODE_PRIVATE)
        .edit().putString("value", object.toString()).apply();
    } catch (Exception ignored) {}
  }

  /**
   * A null or empty name falls back to the default label, but the ratio is used as stored. For
   * example, image "A", empty video name and ratio "16:9" give "A · <default label> · 16:9".
   */
  String summary() {
    String image = imageName == null || imageName.isEmpty() ? "跟随后台" : imageName;
    String video = videoName == null || videoName.isEmpty() ? "跟随后台" : videoName;
    return image + " · " + video + " · " + ratio;
  }

  /**
   * Keeps at most 13 characters and appends an ellipsis. A 20-character name becomes its first 13
   * characters plus "…", and a 13-character name is returned unchanged.
   */
  static String shortName(String value) {
    if (value == null || value.isEmpty()) return "跟随后台";
    return value.length() > 13 ? value.substring(0, 13) + "…" : value;
  }

  /**
   * Does nothing if either argument is null. onSaved may be null, since the panel checks it before
   * each call.
   */
  static void show(Activity activity, GenerationSettings settings, Runnable onSaved) {
    if (activity == null || settings == null) return;
    new Panel(activity, settings, onSaved).show();
  }

  private static final class Panel extends Dialog {
    /**
     * Values for listKind, which records the page on screen so a late model load knows whether to
     * redraw a model list.
     */
    private static final int LIST_GROUPS = 0;
    private static final int LIST_IMAGE = 1;
    private static final int LIST_VIDEO = 2;
    private static final int LIST_RATIO = 3;

    final Activity activity;
    final GenerationSettings settings;
    final Runnable onSaved;
    /**
     * Each entry is {id, name, detail text}, and index 0 is always the empty-id default entry that
     * loadModels adds first.
     */
    final ArrayList<String[]> imageModels = new ArrayList<>();
    final ArrayList<String[]> videoModels = new ArrayList<>();
    final LinearLayout contentHost;
    final FrameLayout backHolder;
    final TextView heading;
    final TextView subtitle;
    ScrollView scroller;
    TextView imageValue;
    TextView videoValue;
    TextView ratioValue;
    int listKind = LIST_GROUPS;
    /**
     * loading blocks a second fetch while one is running; ready turns true once a fetch has
     * finished, even if it returned no models.
     */
    boolean loading = false;
    boolean ready = false;
    /**
     * Set in onStop so the fetch callback does not rebuild views of a panel that has gone away.
     */
    boolean closed = false;

    Panel(Activity activity, GenerationSettings settings, Runnable onSaved) {
      super(activity, android.R.style.Theme_Material_Light_Dialog);
      this.activity = activity;
      this.settings = settings;
      this.onSaved = onSaved;
      requestWindowFeature(Window.FEATURE_NO_TITLE);

      LinearLayout root = new LinearLayout(activity);
      root.setOrientation(LinearLayout.VERTICAL);
      GradientDrawable sheet = new GradientDrawable();
      sheet.setColor(Color.WHITE);
      float radius = dp(22);
      // Only the top-left and top-right corners are rounded; the bottom stays square because the
      // window is placed at the bottom of the screen.
      sheet.setCornerRadii(new float[]{radius, radius, radius, radius, 0, 0, 0, 0});
      root.setBackground(sheet);

      // 收起面板的动作，关闭按钮、完成按钮与拖拽手势共用
      final Runnable ratioClose = SheetDrag.collapseOf(this, root, new boolean[]{false});
      root.addView(SheetDrag.handle(activity), new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT, dp(24)));

      LinearLayout top = new LinearLayout(activity);
      top.setGravity(Gravity.CENTER_VERTICAL);
      top.setPadding(dp(10), dp(8), dp(12), dp(8));
      backHolder = new FrameLayout(activity);
      backHolder.setBackground(NativeDesign.surface(activity, 0xFFF4F5FA, 0xFFF4F5FA, 12, 0));
      NativeIcon back = new NativeIcon(activity, "chevron", 0xFF191C1F);
      backHolder.addView(back, new FrameLayout.LayoutParams(dp(14), dp(14), Gravity.CENTER));
      backHolder.setContentDescription("返回生成参数");
      // The back button is hidden on the group page and shown by the list pages.
      backHolder.setOnClickListener(v -> showGroups());
      backHolder.setVisibility(View.GONE);
      top.addView(backHolder, new LinearLayout.LayoutParams(dp(32), dp(32)));

      LinearLayout titles = new LinearLayout(activity);
      titles.setOrientation(LinearLayout.VERTICAL);
      LinearLayout.LayoutParams titleParams =
        new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
      titleParams.leftMargin = dp(10);
      top.addView(titles, titleParams);
      heading = new TextView(activity);
      NativeDesign.type(heading, 17, 0xFF191C1F, true);
      titles.addView(heading);
      subtitle = new TextView(activity);
      NativeDesign.type(subtitle, 11, 0xFF505A63, false);
      subtitle.setLineSpacing(dp(2), 1.0f);
      LinearLayout.LayoutParams subtitleParams =
        new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
      subtitleParams.topMargin = dp(3);
      titles.addView(subtitle, subtitleParams);

      FrameLayout close = new FrameLayout(activity);
      close.setContentDescription("关闭生成参数");
      close.setBackground(NativeDesign.surface(activity, 0xFFF4F5FA, 0xFFF4F5FA, 10, 0));
      close.addView(new NativeIcon(activity, "close", 0xFF6B7285),
        new FrameLayout.LayoutParams(dp(15), dp(15), Gravity.CENTER));
      close.setOnClickListener(v -> ratioClose.run());
      top.addView(close, new LinearLayout.LayoutParams(dp(34), dp(34)));
      root.addView(top);

      scroller = new ScrollView(activity);
      scroller.setVerticalScrollBarEnabled(false);
      scroller.setClipToPadding(false);
      scroller.setOverScrollMode(View.OVER_SCROLL_IF_CONTENT_SCROLLS);
      contentHost = new LinearLayout(activity);
      contentHost.setOrientation(LinearLayout.VERTICAL);
      contentHost.setPadding(dp(12), dp(2), dp(12), dp(8));
      scroller.addView(contentHost);
      root.addView(scroller, new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

      LinearLayout bottom = new LinearLayout(activity);
      bottom.setOrientation(LinearLayout.VERTICAL);
      bottom.setPadding(dp(16), dp(6), dp(16), dp(12));
      TextView done = new TextView(activity);
      done.setText("完成");
      done.setGravity(Gravity.CENTER);
      NativeDesign.type(done, 14, Color.WHITE, true);
      done.setBackground(NativeDesign.surface(activity, 0xFF494FDF, 0xFF494FDF, 12, 0));
      done.setPadding(0, dp(11), 0, dp(11));
      done.setOnClickListener(v -> ratioClose.run());
      NativeMotion.bind(done);
      bottom.addView(done, new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT, dp(44)));
      root.addView(bottom);

      TextView note = new TextView(activity);
      note.setText("已选参数会随下一次剧本提交；分镜、人物图与视频沿用同一套设置。");
      NativeDesign.type(note, 11, 0xFF68717F, false);
      note.setPadding(dp(18), 0, dp(18), dp(10));
      note.setLineSpacing(dp(2), 1.0f);
      root.addView(note);

      SheetDrag.attach(root, ratioClose, titles, top);
      setContentView(root);
      setCanceledOnTouchOutside(true);
      // Window setup is deferred until the dialog is shown. The transparent window background lets
      // the rounded sheet show, and gravity plus MATCH_PARENT width pin the sheet to the bottom
      // edge. The slide-in only runs when NativeMotion.enabled allows it.
      setOnShowListener(dialog -> {
        Window window = getWindow();
        if (window == null) return;
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.setDimAmount(0.42f);
        window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        window.setGravity(Gravity.BOTTOM);
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT,
          WindowManager.LayoutParams.WRAP_CONTENT);
        if (NativeMotion.enabled(activity)) {
          root.setTranslationY(dp(26));
          root.setAlpha(0.6f);
          root.animate().translationY(0).alpha(1)
            .setDuration(190).setInterpolator(NativeMotion.EASE).start();
        }
      });
      // Every view field is assigned by now, which showGroups relies on. The fetch starts after
      // the group page is built, so the panel opens without waiting for the network.
      showGroups();
      loadModels();
    }

    int dp(float value) { return NativeDesign.dp(activity, value); }

    /**
     * Posts the work so contentHost has been laid out before its height is read. The scroller is
     * capped at 54% of the screen height. On a 2000 px screen the cap is 1080: content of 1400 px
     * gives 1080 and scrolls, content of 600 px gives 600, and an unmeasured height of 0 falls
     * back to WRAP_CONTENT. Layout params are only reset when the height changes.
     */
    void fitScroll() {
      if (scroller == null) return;
      scroller.post(() -> {
        int measured = contentHost.getHeight();
        int maxHeight = (int)(activity.getResources().getDisplayMetrics().heightPixels * 0.54f);
        int target = measured <= 0 ? ViewGroup.LayoutParams.WRAP_CONTENT
          : Math.min(measured, maxHeight);
        ViewGroup.LayoutParams params = scroller.getLayoutParams();
        if (params.height != target) {
          params.height = target;
          scroller.setLayoutParams(params);
        }
      });
    }

    /**
     * A 1 px wide blank view used only as vertical spacing between rows.
     */
    void gap(LinearLayout parent, int heightDp) {
      View space = new View(activity);
      parent.addView(space, new LinearLayout.LayoutParams(1, dp(heightDp)));
    }

    /**
     * Rebuilds the page from scratch each time. removeAllViews discards the old value labels, so
     * three new ones are created and handed to settingRow, and refreshValues fills them from the
     * current settings.
     */
    void showGroups() {
      listKind = LIST_GROUPS;
      backHolder.setVisibility(View.GONE);
      heading.setText("生成参数");
      subtitle.setText("点任意一项进入列表，选中立即保存，可继续选下一项");
      contentHost.removeAllViews();
      imageValue = new TextView(activity);
      videoValue = new TextView(activity);
      ratioValue = new TextView(activity);

      contentHost.addView(settingRow("图片模型", "人物图与封面按此模型生成",
        imageValue, () -> showModelList(true)));
      gap(contentHost, 9);
      contentHost.addView(settingRow("视频模型", "分镜视频按此模型生成",
        videoValue, () -> showModelList(false)));
      gap(contentHost, 9);
      contentHost.addView(settingRow("画面比例", "与剧本的 4:3 画幅一致时无需改动",
        ratioValue, this::showRatioList));
      gap(contentHost, 10);
      TextView tip = new TextView(activity);
      tip.setText("改完立即生效：之后开始的剧本、人物图与视频都按新参数走；"
        + "已经在生成中的任务保持原参数，不会中途改变。");
      NativeDesign.type(tip, 11, 0xFF8A90A0, false);
      tip.setLineSpacing(dp(2), 1.0f);
      tip.setPadding(dp(4), 0, dp(4), dp(2));
      contentHost.addView(tip);

      refreshValues();
      fitScroll();
    }

    /**
     * The caller passes in the value TextView so it can keep a reference and update its text
     * later; this method only styles it and adds it to the row. Long values are cut to one line of
     * at most 150 dp.
     */
    LinearLayout settingRow(String title, String detail, TextView value, Runnable onClick) {
      LinearLayout row = new LinearLayout(activity);
      row.setGravity(Gravity.CENTER_VERTICAL);
      row.setPadding(dp(16), dp(13), dp(14), dp(13));
      row.setBackground(NativeDesign.surface(activity, Color.WHITE, 0xFFFAFBFF, 14, 0xFFEEF0F6));
      LinearLayout texts = new LinearLayout(activity);
      texts.setOrientation(LinearLayout.VERTICAL);
      TextView name = new TextView(activity);
      name.setText(title);
      NativeDesign.type(name, 14, 0xFF191C1F, true);
      texts.addView(name);
      TextView sub = new TextView(activity);
      sub.setText(detail);
      NativeDesign.type(sub, 11, 0xFF505A63, false);
      sub.setSingleLine(true);
      sub.setEllipsize(TextUtils.TruncateAt.END);
      LinearLayout.LayoutParams subq = new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
      subq.topMargin = dp(3);
      texts.addView(sub, subq);
      row.addView(texts, new LinearLayout.LayoutParams(0,
        LinearLayout.LayoutParams.WRAP_CONTENT, 1));

      NativeDesign.type(value, 13, 0xFF494FDF, true);
      value.setSingleLine(true);
      value.setEllipsize(TextUtils.TruncateAt.END);
      value.setMaxWidth(dp(150));
      value.setGravity(Gravity.RIGHT);
      row.addView(value);
      TextView chevron = new TextView(activity);
      chevron.setText("›");
      NativeDesign.type(chevron, 16, 0xFFA3A9B8, false);
      LinearLayout.LayoutParams chevronParams =
        new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
          LinearLayout.LayoutParams.WRAP_CONTENT);
      chevronParams.leftMargin = dp(6);
      row.addView(chevron, chevronParams);
      row.setOnClickListener(v -> onClick.run());
      row.setClickable(true);
      NativeMotion.bind(row);
      return row;
    }

    /**
     * Null checks cover calls made before showGroups has created the labels.
     */
    void refreshValues() {
      if (imageValue != null) imageValue.setText(shortName(settings.imageName));
      if (videoValue != null) videoValue.setText(shortName(settings.videoName));
      if (ratioValue != null) ratioValue.setText(settings.ratio);
    }

    /**
     * Runs the two network requests off the UI thread. Each list starts with the default entry, so
     * a failed or empty fetch still leaves a list of size 1. Each request has its own try so a
     * failed image request does not skip the video request. Results are swapped into the shared
     * lists only on the UI thread.
     */
    void loadModels() {
      if (loading) return;
      loading = true;
      new Thread(() -> {
        ArrayList<String[]> images = new ArrayList<>();
        ArrayList<String[]> videos = new ArrayList<>();
        images.add(new String[]{"", "跟随后台", "跟随后台（默认）"});
        videos.add(new String[]{"", "跟随后台", "跟随后台（默认）"});
        try {
          NativeApi api = new NativeApi(activity);
          try { api.setFeatureId("image-generation"); collect(api, "image/models", images); } catch (Exception ignored) {}
          try { api.setFeatureId("video-generation"); collect(api, "video/models", videos); } catch (Exception ignored) {}
        } catch (Exception ignored) {}
        activity.runOnUiThread(() -> {
          if (closed) return;
          imageModels.clear();
          imageModels.addAll(images);
          videoModels.clear();
          videoModels.addAll(videos);
          loading = false;
          ready = true;
          // Redraws the list if the user opened a model list while it was still loading, replacing
          // the waiting text.
          if (listKind == LIST_IMAGE || listKind == LIST_VIDEO) {
            showModelList(listKind == LIST_IMAGE);
          }
        });
      }).start();
    }

    /**
     * Reads the "models" array from the response and skips entries that are not objects, have an
     * empty id or have enabled set to false. A missing name falls back to the id. When ids repeat,
     * only the first entry is kept. For example, id "m1", name "X" and pointsCost 5 give {"m1",
     * "X", "X · 5 积分"}, and a cost of 0 or less leaves the detail as just the name.
     */
    static void collect(NativeApi api, String path, ArrayList<String[]> out) throws Exception {
      JSONObject data = api.get(path);
      JSONArray models = data.optJSONArray("models");
      if (models == null) return;
      for (int i = 0; i < models.length(); i++) {
        JSONObject m = models.optJSONObject(i);
        if (m == null) continue;
        String id = m.optString("id");
        String name = m.optString("name", id);
        if (id.isEmpty() || !m.optBoolean("enabled", true)) continue;
        boolean duplicate = false;
        for (String[] existed : out) if (existed[0].equals(id)) { duplicate = true; break; }
        if (duplicate) continue;
        int points = m.optInt("pointsCost", 0);
        String detail = points > 0 ? name + " · " + points + " 积分" : name;
        out.add(new String[]{id, name, detail});
      }
    }

    void showModelList(boolean image) {
      listKind = image ? LIST_IMAGE : LIST_VIDEO;
      backHolder.setVisibility(View.VISIBLE);
      heading.setText(image ? "选择图片模型" : "选择视频模型");
      subtitle.setText("选中后立即保存并回到参数页，可继续选择其它参数");
      contentHost.removeAllViews();
      ArrayList<String[]> models = image ? imageModels : videoModels;
      // A size of 1 or less means only the default entry exists. Before any fetch has finished
      // this shows a waiting message; after a fetch has finished, the default row is drawn with an
      // explanatory note below it.
      if (models.size() <= 1 && !ready) {
        LinearLayout waiting = new LinearLayout(activity);
        waiting.setGravity(Gravity.CENTER);
        waiting.setPadding(0, dp(28), 0, dp(28));
        TextView text = new TextView(activity);
        text.setText("正在读取后台模型…");
        NativeDesign.type(text, 13, 0xFF505A63, false);
        waiting.addView(text);
        contentHost.addView(waiting);
        fitScroll();
        return;
      }
      String selected = image ? settings.imageId : settings.videoId;
      for (int i = 0; i < models.size(); i++) {
        String[] model = models.get(i);
        // A row is marked only when its id equals the stored id. The default row matches an empty
        // id, and a stored id the backend no longer returns matches no row.
        boolean active = model[0].equals(selected);
        LinearLayout row = pickRow(model[2], model[0].isEmpty() ? "使用后台当前默认模型" : "选中后立即保存",
          active, () -> {
            if (image) {
              settings.imageId = model[0];
              // Choosing the empty-id entry stores the default label as the name instead of the
              // entry's own name.
              settings.imageName = model[0].isEmpty() ? "跟随后台" : model[1];
            } else {
              settings.videoId = model[0];
              settings.videoName = model[0].isEmpty() ? "跟随后台" : model[1];
            }
            // Saves before calling onSaved, so the callback sees the persisted values, then
            // returns to the group page, which rebuilds with the new values.
            settings.save(activity);
            if (onSaved != null) onSaved.run();
            showGroups();
          });
        contentHost.addView(row);
        gap(contentHost, 8);
      }
      if (models.size() <= 1) {
        TextView empty = new TextView(activity);
        empty.setText("后台没有返回可选模型，可能登录状态失效或通道未配置；先按默认模型生成。");
        NativeDesign.type(empty, 12, 0xFF68717F, false);
        empty.setLineSpacing(dp(2), 1.0f);
        empty.setPadding(dp(4), dp(6), dp(4), dp(4));
        contentHost.addView(empty);
      }
      fitScroll();
    }

    void showRatioList() {
      listKind = LIST_RATIO;
      backHolder.setVisibility(View.VISIBLE);
      heading.setText("选择画面比例");
      subtitle.setText("选中后立即保存，并回到参数页");
      contentHost.removeAllViews();
      String[] details = new String[]{
        "与剧本默认画幅一致", "横屏宽画幅，适合平台播放", "竖屏短视频", "方形封面"};
      for (int i = 0; i < RATIOS.length; i++) {
        String ratio = RATIOS[i];
        String detail = details[i];
        // The stored ratio marks the active row by exact string match, so a stored value outside
        // RATIOS leaves no row marked.
        LinearLayout row = pickRow(ratio, detail, ratio.equals(settings.ratio), () -> {
          settings.ratio = ratio;
          settings.save(activity);
          if (onSaved != null) onSaved.run();
          showGroups();
        });
        contentHost.addView(row);
        gap(contentHost, 8);
      }
      fitScroll();
    }

    /**
     * The active row gets tinted colours, an accent title and a check icon; other rows are plain
     * white. The title and detail each wrap to at most two lines.
     */
    LinearLayout pickRow(String title, String detail, boolean active, Runnable onClick) {
      LinearLayout row = new LinearLayout(activity);
      row.setGravity(Gravity.CENTER_VERTICAL);
      row.setPadding(dp(14), dp(12), dp(12), dp(12));
      row.setBackground(NativeDesign.surface(activity, active ? 0xFFF3F4FF : Color.WHITE,
        active ? 0xFFF8F7FF : Color.WHITE, 12, active ? 0xFFDFE2FF : 0xFFEEF0F6));
      LinearLayout texts = new LinearLayout(activity);
      texts.setOrientation(LinearLayout.VERTICAL);
      TextView name = new TextView(activity);
      name.setText(title);
      NativeDesign.type(name, 14, active ? 0xFF494FDF : 0xFF191C1F, true);
      name.setMaxLines(2);
      texts.addView(name);
      TextView sub = new TextView(activity);
      sub.setText(detail);
      NativeDesign.type(sub, 11, 0xFF505A63, false);
      sub.setMaxLines(2);
      sub.setEllipsize(TextUtils.TruncateAt.END);
      LinearLayout.LayoutParams subq = new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
      subq.topMargin = dp(3);
      texts.addView(sub, subq);
      row.addView(texts, new LinearLayout.LayoutParams(0,
        LinearLayout.LayoutParams.WRAP_CONTENT, 1));
      if (active) {
        FrameLayout tick = new FrameLayout(activity);
        tick.addView(new NativeIcon(activity, "check", 0xFF494FDF),
          new FrameLayout.LayoutParams(dp(17), dp(17), Gravity.CENTER));
        row.addView(tick, new LinearLayout.LayoutParams(dp(24), dp(24)));
      }
      row.setOnClickListener(v -> onClick.run());
      row.setClickable(true);
      NativeMotion.bind(row);
      return row;
    }

    /**
     * Marks the panel closed before the superclass stops it, so any fetch result that arrives
     * afterwards is dropped.
     */
    @Override protected void onStop() {
      closed = true;
      super.onStop();
    }
  }
}
