/*
 * Builds the review cards for a creative flow inside the message list and sends the reviewer's
 * decisions to the API. The flowInfo JSON drives everything. A failed or awaiting-storyboard
 * status produces a failure or storyboard card, and an image stage produces a character card with
 * thumbnails. Review posts run on the single-thread io executor, guarded by busy. On success they
 * clear flowInfo, lastFlowSync and last, then call load() to refetch. Thumbnails download on the
 * two-thread media pool, are downsampled, and are then fitted to their frame on the UI thread.
 */
package cn.tortator.qidianoffice;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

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

    NativeApi api;
    LinearLayout messages;
    TextView status;
    /**
     * Review submissions run here one at a time, off the UI thread.
     */
    final ExecutorService io = Executors.newSingleThreadExecutor();
    /**
     * Set before a review post and cleared on the UI thread when it finishes, so a second tap
     * while a post is in flight is ignored.
     */
    boolean busy;
    /**
     * Checked in every background callback; once true, results are dropped instead of touching the
     * views.
     */
    boolean closed;
    String last = "";
    boolean plainMode;
    String jobId = "";
    long lastFlowSync = 0L;
    JSONObject flowInfo;
    GenerationSettings genSettings;
    /**
     * Image downloads run here, at most two at once, separate from review posts so thumbnails
     * never delay a submission.
     */
    final ExecutorService media = Executors.newFixedThreadPool(2);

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
                InputStream input = new URL(url).openStream(); ByteArrayOutputStream bytes = new ByteArrayOutputStream(); byte[] buffer = new byte[8192]; int read;
                // The size check runs after each chunk. Any exception, including this one, is
                // swallowed below, so a failed load simply shows no image.
                while ((read = input.read(buffer)) != -1) { bytes.write(buffer, 0, read); if (bytes.size() > IMAGE_MAX_BYTES) throw new IOException(); }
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

}
