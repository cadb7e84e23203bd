/*
 * Runs a storyboard-making screen: the user pastes a script or uploads up to three files, picks
 * one of three modes, and submits them as a chat to a local-ai service, whose assistant reply is
 * polled and shown as it grows. Network work runs on the single-thread io executor, while cancel
 * requests go through a separate control executor so they do not wait behind an in-flight poll or
 * submit. Every background result returns through runOnUiThread and is dropped once destroyed is
 * set. The chat being shown is held in currentId and saved per session in preferences, so
 * reopening the screen resumes polling it. bind reads each server snapshot to decide whether work
 * is still running, and reschedules tick only while working and resumed.
 */
package cn.tortator.qidianoffice;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.OpenableColumns;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public final class StoryboardActivity extends NativeActivity {
  final ExecutorService io = Executors.newSingleThreadExecutor();
  final ExecutorService control = Executors.newSingleThreadExecutor();
  final Handler timer = new Handler();
  NativeApi api;
  /**
   * Uploaded attachment objects, each carrying at least "id" and "name", waiting to be sent with
   * the next submission.
   */
  JSONArray pending = new JSONArray();
  EditText script, requirements;
  LinearLayout attachments, history;
  TextView[] modes;
  TextView submit, status, output, receipt;
  /**
   * skillId always holds one entry of skillIds; requestId is a fresh UUID on submit and is later
   * overwritten by bind with the id of the latest user message, which stop sends to the cancel
   * endpoint.
   */
  String skillId = "drama-storyboard", requestId = "", session;
  /**
   * Volatile because create writes it on the io thread while the UI thread reads it in stop, poll
   * and the copy button.
   */
  volatile String currentId = "";
  /**
   * Set on the UI thread by stop and read on the io thread by create between its two requests.
   */
  volatile boolean stopping;
  /**
   * UI-thread flags: working mirrors the last bound assistant status, polling keeps at most one
   * poll request in flight, and resumed gates timer rescheduling.
   */
  boolean working, uploading, destroyed, resumed, polling;
  /**
   * Index-aligned with modeNames and with the mode chips, so position i selects skillIds[i] and
   * shows modeNames[i].
   */
  final String[] skillIds = {"drama-storyboard", "short-drama-storyboard", "short-drama-video-prompts"};
  final String[] modeNames = {"完整制作", "导演分镜", "视频提示词"};
  final Runnable tick = () -> poll();

  LinearLayout col() {
    LinearLayout value = new LinearLayout(this);
    value.setOrientation(LinearLayout.VERTICAL);
    return value;
  }
  int dp(int value) {
    return NativeDesign.dp(this, value);
  }
  void gap(LinearLayout parent, int height) {
    parent.addView(new View(this), new LinearLayout.LayoutParams(1, dp(height)));
  }
  TextView text(String value, int size, boolean bold) {
    TextView view = new TextView(this);
    NativeDesign.type(view, size, 0xff191c1f, bold);
    view.setText(value);
    return view;
  }
  LinearLayout card() {
    LinearLayout value = col();
    value.setPadding(dp(18), dp(20), dp(18), dp(20));
    value.setBackground(NativeDesign.surface(this, 0xffffffff, 0xfffafbff, 24, 0xffe5e7ef));
    return value;
  }
  EditText input(String hint, int lines) {
    EditText view = new EditText(this);
    view.setHint(hint);
    view.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
    view.setGravity(Gravity.TOP);
    view.setMinLines(lines);
    view.setMaxLines(12);
    view.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
    NativeDesign.input(view);
    view.setTextSize(15);
    NativeDesign.scrollableEditor(view);
    return view;
  }
  void label(LinearLayout parent, String value) {
    parent.addView(text(value, 16, true));
    gap(parent, 12);
  }

  @Override public void onCreate(Bundle state) {
    super.onCreate(state);
    api = new NativeApi(this);
    api.setFeatureId("prompt");
    session = api.sessionValue();
    getWindow().setStatusBarColor(0xfff4f4f4);
    getWindow().setNavigationBarColor(0xfff4f4f4);
    getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
    LinearLayout root = col(); root.setBackground(new NativeBackdrop());
    LinearLayout top = new LinearLayout(this); top.setGravity(Gravity.CENTER_VERTICAL);
    top.setPadding(dp(14), dp(8), dp(18), dp(8));
    top.addView(NativeDesign.back(this, this::finish));
    TextView title = text("剧本分镜制作", 19, true); title.setPadding(dp(8), 0, 0, 0);
    top.addView(title, new LinearLayout.LayoutParams(0, dp(48), 1)); title.setGravity(Gravity.CENTER_VERTICAL);
    top.addView(new FeatureIcon(this, "storyboard", 0xff494fdf), new LinearLayout.LayoutParams(dp(36), dp(36)));
    root.addView(top);
    ScrollView scroll = new ScrollView(this); scroll.setFillViewport(true);
    LinearLayout column = col(); column.setPadding(dp(18), dp(16), dp(18), dp(28));
    scroll.addView(column); root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));

    column.addView(text("从剧本，到镜头", 25, true)); gap(column, 7);
    TextView sub = text("设计人物调度、画面节奏与生成提示词", 13, false);
    sub.setTextColor(0xff505a63); column.addView(sub); gap(column, 22);

    LinearLayout sourceCard = card(); label(sourceCard, "01  剧本素材");
    script = input("粘贴已确认的剧本，或添加剧本文件、参考图片", 5);
    script.setContentDescription("剧本素材输入框"); sourceCard.addView(script, new LinearLayout.LayoutParams(-1, -2)); gap(sourceCard, 12);
    sourceCard.addView(NativeDesign.button(this, "添加剧本文件或参考图片", false, this::chooseFile));
    attachments = col(); sourceCard.addView(attachments); column.addView(sourceCard); gap(column, 14);

    LinearLayout requestCard = card(); label(requestCard, "02  制作要求");
    LinearLayout modeRow = new LinearLayout(this); modes = new TextView[3];
    for (int index = 0; index < 3; index++) {
      int position = index;
      TextView mode = NativeDesign.chip(this, modeNames[index], index == 0, () -> selectMode(position));
      mode.setTextSize(12); mode.setPadding(dp(6), dp(12), dp(6), dp(12)); mode.setGravity(Gravity.CENTER); modes[index] = mode;
      LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(0, -2, 1);
      if (index > 0) param.leftMargin = dp(8); modeRow.addView(mode, param);
    }
    requestCard.addView(modeRow); gap(requestCard, 14);
    requirements = input("例如：竖屏、现实质感，突出人物的压迫感和反应", 3);
    requirements.setContentDescription("分镜制作要求"); requestCard.addView(requirements, new LinearLayout.LayoutParams(-1, -2));
    gap(requestCard, 10); TextView hint = text("每个独立生成片段不超过 15 秒", 12, false); hint.setTextColor(0xff505a63); requestCard.addView(hint);
    gap(requestCard, 18);
    // One button toggles between submitting and stopping, based on working.
    submit = NativeDesign.button(this, "开始分镜制作", true, () -> {
      if (working) stop(); else create();
    });
    requestCard.addView(submit, new LinearLayout.LayoutParams(-1, -2)); column.addView(requestCard); gap(column, 22);

    LinearLayout result = card(); label(result, "03  制作成果");
    status = text("等待你的剧本", 13, true); status.setTextColor(0xff494fdf); result.addView(status); gap(result, 14);
    output = text("完成的分镜和提示词会直接显示在这里。", 15, false); output.setTextIsSelectable(true); output.setLineSpacing(dp(5), 1.04f);
    result.addView(output); gap(result, 18);
    result.addView(NativeDesign.button(this, "复制制作成果", false, () -> {
      // Copies nothing until some chat is selected, so the placeholder text is never copied.
      if (output.length() == 0 || currentId.isEmpty()) return;
      ((ClipboardManager) getSystemService(CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("分镜制作成果", output.getText()));
      Toast.makeText(this, "已复制", Toast.LENGTH_SHORT).show();
    }));
    receipt = text("Token费用×2后整元进位 · 1元＝10积分", 11, false); receipt.setTextColor(0xff505a63); gap(result, 12); result.addView(receipt); column.addView(result); gap(column, 24);

    column.addView(text("历史制作", 18, true)); gap(column, 12); history = col(); column.addView(history);
    setContentView(root); NativeMotion.bind(root);
    // Restores the chat for this session; the fallback reads a key kept by another screen's
    // preferences, built from the same name-based UUID of the session.
    currentId = getPreferences(MODE_PRIVATE).getString(cursorKey(), "");
    if (currentId.isEmpty()) currentId = getSharedPreferences("LocalAIActivity", MODE_PRIVATE).getString("storyboard-chat-" + UUID.nameUUIDFromBytes(session.getBytes(StandardCharsets.UTF_8)), "");
    loadHistory();
    // Resumes polling the restored chat, which also sets working from its status.
    if (!currentId.isEmpty()) poll();
  }
  /**
   * nameUUIDFromBytes gives the same UUID for the same session string, so each session keeps its
   * own saved chat id under a stable key.
   */
  String cursorKey() { return "storyboard-work-" + UUID.nameUUIDFromBytes(session.getBytes(StandardCharsets.UTF_8)); }
  void selectMode(int position) {
    // Mode changes are ignored while a job runs, so skillId stays equal to the skill that was
    // submitted.
    if (working) return; skillId = skillIds[position];
    for (int index = 0; index < modes.length; index++) {
      modes[index].setSelected(position == index); modes[index].setBackground(NativeDesign.surface(this, position == index ? 0xffe9ebff : 0xfff4f5f9, position == index ? 0xffeef0ff : 0xfff4f5f9, 16, position == index ? 0xffa9aff0 : 0xffe3e5ed));
      modes[index].setTextColor(position == index ? 0xff494fdf : 0xff505a63);
    }
    NativeMotion.select(modes[position]);
  }

  /**
   * Rebuilds all attachment rows from pending, so row positions always match array indexes.
   */
  void showPending() {
    attachments.removeAllViews();
    for (int index = 0; index < pending.length(); index++) {
      JSONObject item = pending.optJSONObject(index);
      LinearLayout row = new LinearLayout(this); row.setGravity(Gravity.CENTER_VERTICAL);
      TextView name = text(item.optString("name"), 12, false); name.setMaxLines(2);
      row.addView(name, new LinearLayout.LayoutParams(0, -2, 1));
      final int position = index;
      row.addView(NativeDesign.chip(this, "移除", false, () -> {
        // After removing one entry the list is redrawn at once, because the captured positions of
        // later rows shift down by one.
        if (working) return; pending.remove(position); showPending();
      }));
      gap(attachments, 10); attachments.addView(row);
    }
  }
  @SuppressWarnings("deprecation") void chooseFile() {
    if (working || uploading) return;
    // The three-item limit is checked here only; an upload already running cannot slip past it,
    // since uploading blocks a second pick.
    if (pending.length() >= 3) { Toast.makeText(this, "最多添加3份素材", Toast.LENGTH_SHORT).show(); return; }
    Intent picker = new Intent(Intent.ACTION_OPEN_DOCUMENT); picker.setType("*/*"); picker.addCategory(Intent.CATEGORY_OPENABLE);
    picker.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"text/plain", "text/markdown", "application/pdf", "application/vnd.openxmlformats-officedocument.wordprocessingml.document", "image/png", "image/jpeg", "image/webp"});
    startActivityForResult(picker, 801);
  }
  /**
   * Handles only the picker result with request code 801; a cancelled pick or missing URI leaves
   * the state unchanged.
   */
  @Override @SuppressWarnings("deprecation") protected void onActivityResult(int request, int result, Intent data) {
    super.onActivityResult(request, result, data);
    if (request != 801 || result != RESULT_OK || data == null) return;
    Uri uri = data.getData(); if (uri == null) return;
    uploading = true; status.setText("正在添加素材");
    io.execute(() -> {
      try {
        String name = "剧本素材", mime = getContentResolver().getType(uri);
        try (Cursor cursor = getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
          // Falls back to the default name when the provider has no display-name row.
          if (cursor != null && cursor.moveToFirst()) name = cursor.getString(0);
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = getContentResolver().openInputStream(uri)) {
          byte[] buffer = new byte[8192]; int count;
          while ((count = in.read(buffer)) != -1) {
            bytes.write(buffer, 0, count);
            // The size is checked after each chunk of up to 8192 bytes, so reading stops shortly
            // past 3 MiB (3145728 bytes) rather than loading a very large file fully.
            if (bytes.size() > 3 * 1024 * 1024) throw new IOException("单份素材最多3MB");
          }
        }
        // A provider that reports no type is treated as plain text for the upload.
        if (mime == null) mime = "text/plain";
        final JSONObject attachment = api.uploadChatAttachment(bytes.toByteArray(), name, mime);
        runOnUiThread(() -> {
          // uploading is cleared even after destroy so the flag never stays stuck; only the view
          // updates are skipped.
          uploading = false; if (destroyed) return; pending.put(attachment); showPending(); status.setText("素材已添加");
        });
      } catch (Exception error) {
        runOnUiThread(() -> { uploading = false; if (!destroyed) status.setText(UserMessages.error(error)); });
      }
    });
  }

  void create() {
    if (uploading || working) return;
    String source = script.getText().toString().trim();
    String detail = requirements.getText().toString().trim();
    if (source.isEmpty() && pending.length() == 0) { script.setError("请粘贴或添加剧本素材"); return; }
    // The mode name is found by the index of skillId in skillIds; for "short-drama-storyboard"
    // that is index 1, so modeNames[1] heads the text.
    String text = "制作任务：" + modeNames[Arrays.asList(skillIds).indexOf(skillId)] + "\n剧本素材：\n" + source + "\n制作要求：\n" + detail;
    // The 12000-character limit counts the added labels and line breaks as well as the script and
    // requirements.
    if (text.length() > 12000) { script.setError("素材与要求合计最多12000字，可改为上传文件"); return; }
    JSONArray ids = new JSONArray(); for (int index = 0; index < pending.length(); index++) ids.put(pending.optJSONObject(index).optString("id"));
    final String requestedSkill = skillId; requestId = UUID.randomUUID().toString(); final String requested = requestId;
    // Clearing currentId before the chat exists makes stop() skip the cancel request; create then
    // sees stopping after the chat is created and ends the job itself.
    currentId = ""; working = true; stopping = false; submit.setText("停止制作"); status.setText("正在提交制作"); output.setText("");
    io.execute(() -> {
      try {
        JSONObject created = api.post("local-ai/chats", obj("purpose", "storyboard")).getJSONObject("chat");
        // The new chat id is saved before the message is posted, so a restart can still find and
        // poll this job.
        String id = created.optString("id"); currentId = id; getPreferences(MODE_PRIVATE).edit().putString(cursorKey(), id).apply();
        // A stop pressed while the chat was being created ends here, before any message is sent.
        if (stopping) { runOnUiThread(() -> { working = false; submit.setText("开始分镜制作"); status.setText("已停止"); }); return; }
        JSONObject chat = api.post("local-ai/chats/" + id + "/messages", obj("text", text, "attachments", ids, "skillId", requestedSkill, "requestId", requested)).getJSONObject("chat");
        // bind sets working and schedules polling from the returned snapshot; loadHistory adds the
        // new chat to the list.
        runOnUiThread(() -> { if (destroyed) return; bind(chat); loadHistory(); });
      } catch (Exception error) {
        runOnUiThread(() -> { if (destroyed) return; working = false; submit.setText("开始分镜制作"); status.setText(UserMessages.error(error)); });
      }
    });
  }
  void stop() {
    // The chat id is captured now so a later switch to another chat does not redirect the cancel.
    stopping = true; status.setText("正在停止制作"); final String chatId = currentId;
    if (chatId.isEmpty()) return;
    control.execute(() -> {
      try {
        JSONObject chat = api.post("local-ai/chats/" + chatId + "/cancel", obj("requestId", requestId)).getJSONObject("chat");
        // The cancel response is bound only if the same chat is still shown; otherwise it would
        // overwrite another chat's output.
        runOnUiThread(() -> { if (!destroyed && chatId.equals(currentId)) bind(chat); });
      } catch (Exception error) { runOnUiThread(() -> { if (!destroyed) status.setText(UserMessages.error(error)); }); }
    });
  }
  void poll() {
    // The polling guard allows one request at a time; a later call during a poll returns at once
    // and is picked up by the chat-id check on return.
    if (destroyed || currentId.isEmpty() || polling) return; polling = true; final String chatId = currentId;
    io.execute(() -> {
      try {
        JSONObject chat = api.get("local-ai/chats/" + chatId).getJSONObject("chat");
        // If currentId changed while this request ran, the result is discarded and a new poll
        // starts for the new chat.
        runOnUiThread(() -> { polling = false; if (destroyed) return; if (chatId.equals(currentId)) bind(chat); else poll(); });
      } catch (Exception error) { runOnUiThread(() -> { polling = false; if (!destroyed) { if (!chatId.equals(currentId)) { poll(); return; } status.setText(UserMessages.error(error)); if (working && resumed) timer.postDelayed(tick, 3000); } }); }
    });
  }
  /**
   * Uses the last assistant message as the job's state; a chat with no assistant message yet
   * changes nothing and schedules no further poll.
   */
  void bind(JSONObject chat) {
    JSONArray messages = chat.optJSONArray("messages"); JSONObject assistant = null;
    if (messages != null) for (int index = messages.length() - 1; index >= 0; index--) { JSONObject item = messages.optJSONObject(index); if (item != null && item.optString("role").equals("assistant")) { assistant = item; break; } }
    if (assistant == null) return;
    String state = assistant.optString("status"), generated = assistant.optString("text");
    // queued, running and cancelling count as in progress; any other status, including an empty
    // one, ends the job.
    working = Arrays.asList("queued", "running", "cancelling").contains(state);
    output.setText(generated);
    // For example, status "running" with empty text shows the first in-progress label, "done"
    // shows the completion label, and an unknown status falls through to the unfinished label.
    status.setText(state.equals("cancelling") ? "正在停止制作" : working ? (generated.isEmpty() ? "正在设计镜头…" : "正在完善分镜…") : state.equals("done") ? "制作完成 · 请检查镜头与对白" : state.equals("cancelled") ? "制作已停止" : "本次制作未完成");
    submit.setText(working ? "停止制作" : "开始分镜制作");
    if (messages != null) for (int index = messages.length() - 1; index >= 0; index--) { JSONObject message = messages.optJSONObject(index); if (message != null && message.optString("role").equals("user")) { requestId = message.optString("id"); break; } }
    // Any pending tick is removed first so at most one poll is scheduled; it repeats every 700 ms
    // only while working and on screen.
    timer.removeCallbacks(tick); if (working && resumed) timer.postDelayed(tick, 700);
  }

  void loadHistory() {
    io.execute(() -> { try {
      JSONArray chats = api.get("local-ai/chats?purpose=storyboard").optJSONArray("chats");
      runOnUiThread(() -> { if (!destroyed) drawHistory(chats); });
    } catch (Exception error) { runOnUiThread(() -> { if (!destroyed) Toast.makeText(this, UserMessages.error(error), Toast.LENGTH_LONG).show(); }); } });
  }
  void drawHistory(JSONArray chats) {
    history.removeAllViews();
    // A null or empty list shows the empty-state label instead of cards.
    if (chats == null || chats.length() == 0) { TextView empty = text("还没有制作记录", 13, false); empty.setTextColor(0xff505a63); history.addView(empty); return; }
    for (int index = 0; index < chats.length(); index++) {
      JSONObject chat = chats.optJSONObject(index); if (chat == null) continue;
      String id = chat.optString("id"); LinearLayout card = card();
      TextView title = text(chat.optString("title", "分镜制作"), 14, true); title.setMaxLines(2); card.addView(title); gap(card, 12);
      LinearLayout actions = new LinearLayout(this);
      // Switching chats is refused while a job runs; otherwise the chosen id becomes current, is
      // saved, and one poll shows it.
      actions.addView(NativeDesign.chip(this, "查看成果", false, () -> { if (working) { Toast.makeText(this, "请先停止当前制作", Toast.LENGTH_SHORT).show(); return; } currentId = id; getPreferences(MODE_PRIVATE).edit().putString(cursorKey(), id).apply(); poll(); }), new LinearLayout.LayoutParams(0, -2, 1));
      actions.addView(new View(this), new LinearLayout.LayoutParams(dp(10), 1));
      // Deletion only runs after the confirmation dialog's delete action.
      actions.addView(NativeDesign.chip(this, "删除", false, () -> NativeDesign.alert(this, "删除制作记录", "删除后将移除这份制作记录。", "删除", () -> delete(id), "取消")), new LinearLayout.LayoutParams(0, -2, 1));
      card.addView(actions); history.addView(card); gap(history, 10);
    }
  }
  void delete(String id) {
    // Refused while a job runs, so the chat being produced cannot be deleted from under its
    // polling.
    if (working) return;
    io.execute(() -> { try { api.delete("local-ai/chats/" + id); runOnUiThread(() -> {
      // If the shown chat was deleted, its saved id and output are cleared so the next launch does
      // not try to poll it.
      if (destroyed) return; if (id.equals(currentId)) { currentId = ""; getPreferences(MODE_PRIVATE).edit().remove(cursorKey()).apply(); output.setText(""); status.setText("记录已删除"); } loadHistory();
    }); } catch (Exception error) { runOnUiThread(() -> { if (!destroyed) Toast.makeText(this, UserMessages.error(error), Toast.LENGTH_LONG).show(); }); } });
  }
  /**
   * Builds a JSON object from alternating key and value arguments; with an odd count the
   * out-of-range read for the last value is caught, so the trailing key is left out.
   */
  static JSONObject obj(Object... items) {
    JSONObject value = new JSONObject();
    try { for (int index = 0; index < items.length; index += 2) value.put(items[index].toString(), items[index + 1]); } catch (Exception ignored) {}
    return value;
  }
  /**
   * destroyed is set first so callbacks that are already queued return early; shutdownNow stops
   * queued tasks and interrupts running ones.
   */
  @Override protected void onDestroy() { destroyed = true; timer.removeCallbacksAndMessages(null); io.shutdownNow(); control.shutdownNow(); super.onDestroy(); }
  /**
   * Polling pauses off screen; bind and the error path also check resumed before scheduling.
   */
  @Override protected void onPause() { resumed = false; timer.removeCallbacks(tick); super.onPause(); }
  /**
   * If the stored session no longer matches the one this screen started with, the screen closes;
   * otherwise an active job resumes polling at once.
   */
  @Override protected void onResume() { super.onResume(); resumed = true; if (api != null && !new NativeApi(this).sessionValue().equals(session)) { finish(); return; } if (working) timer.post(tick); }
}
