/*
 * Opens LocalAIActivity with chosen extras and checks it against the local-ai endpoints through
 * the signed-in NativeApi. The tests pick a skill and attach a resized image and a text file, list
 * and switch chats from history, stop a running reply partway, play an uploaded video with the
 * session cookie, and build storyboard cards for a chosen total length. The helpers flatten the
 * view tree with all and find views by description or exact text. click climbs to the nearest
 * clickable ancestor and idles the main looper. dialog reads the latest dialog's decor view, and
 * png builds a solid-colour PNG of a given size for uploads.
 */
package cn.tortator.qidianoffice;

import static org.junit.Assert.*;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/** The AI chat window, in general and storyboard mode, against the stand-in's local-ai. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LocalAIActivityTest {
    NativeApi api;

    /**
     * The nanoTime suffix gives each test a new user name, so the chats each test reads are its
     * own.
     */
    @Before public void signIn() throws Exception { api = Stand.signIn(RuntimeEnvironment.getApplication(), "阿青" + System.nanoTime() % 10000); }

    LocalAIActivity open(Intent extras) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LocalAIActivity.class).putExtras(extras);
        // Robolectric's setup() takes the activity through create, start and resume, so its views
        // exist on return.
        return Robolectric.buildActivity(LocalAIActivity.class, intent).setup().get();
    }

    /** Every view under root, depth first. */
    static List<View> all(View root) {
        // Preorder: each view is listed before its descendants, so every search helper returns the
        // first match in that order.
        List<View> out = new ArrayList<>();
        out.add(root);
        if (root instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) out.addAll(all(((ViewGroup) root).getChildAt(i)));
        return out;
    }

    static View described(View root, String description) {
        // A null description is compared as empty text instead of being passed to contentEquals.
        for (View v : all(root)) if (description.contentEquals(v.getContentDescription() == null ? "" : v.getContentDescription())) return v;
        return null;
    }

    static boolean has(View root, String exact) {
        // Only TextViews and their subclasses count, and the whole text must be equal, not just
        // contain the string.
        for (View v : all(root)) if (v instanceof TextView && ((TextView) v).getText().toString().equals(exact)) return true;
        return false;
    }

    /** Clicks the view whose text is exactly this (or its nearest clickable parent). */
    static void click(View root, String exact) throws Exception {
        // Pumps until the text exists, so the loop below finds a view with that text.
        Stand.pump(() -> has(root, exact));
        View v = null;
        for (View c : all(root)) if (c instanceof TextView && ((TextView) c).getText().toString().equals(exact)) { v = c; break; }
        while (!v.hasOnClickListeners() && v.getParent() instanceof View) v = (View) v.getParent();
        v.performClick();
        // Idling runs the main-thread work the click posted before the caller checks the screen.
        Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /**
     * Null when no dialog has been shown.
     */
    static View dialog() { Dialog d = ShadowDialog.getLatestDialog(); return d == null ? null : d.getWindow().getDecorView(); }

    /**
     * The latest dialog must still be showing, so a dismissed dialog that holds the text does not
     * count.
     */
    static boolean dialogShows(String part) { View d = dialog(); return d != null && ShadowDialog.getLatestDialog().isShowing() && !Stand.texts(d, part).isEmpty(); }

    static EditText input(LocalAIActivity a) {
        // The first EditText in tree order is taken as the message box.
        for (View v : all(a.getWindow().getDecorView())) if (v instanceof EditText) return (EditText) v;
        throw new AssertionError("no input");
    }

    static byte[] png(int w, int h) {
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        // eraseColor fills every pixel with one opaque colour; the quality value 100 has no effect
        // on PNG, which is lossless.
        b.eraseColor(0xff3366aa);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        b.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    @Test public void generalChatAnswersTextImageAndFileWithTheChosenSkillAndPreviewsThem() throws Exception {
        LocalAIActivity a = open(new Intent());
        View root = a.getWindow().getDecorView();
        // Waiting for the empty-chat greeting makes sure the screen has loaded before the skill
        // tap.
        Stand.pump(() -> Stand.shows(a, "让想法，开始发生"));
        Stand.tap(a, "Skill · 通用对话");
        Stand.pump(() -> dialogShows("问题梳理"));
        assertTrue(has(dialog(), "通用对话"));
        click(dialog(), "问题梳理");
        Stand.pump(() -> Stand.shows(a, "Skill · 问题梳理"));

        click(root, "图片");
        // A 2000×1000 image, which the reply later reports as photo.jpg at 1000×500, so the upload
        // re-encodes it and halves each side while keeping the 2:1 ratio.
        Stand.pick(a, "photo.png", "image/png", png(2000, 1000));
        Stand.pump(() -> a.pending.length() == 1);
        click(root, "文件");
        Stand.pick(a, "计划.txt", "text/plain", "周六去爬山。周日在家看书。".getBytes(StandardCharsets.UTF_8));
        Stand.pump(() -> a.pending.length() == 2 && Stand.shows(a, "附件已添加"));
        input(a).setText("帮我安排周末，别太累");
        click(root, "发送");

        // A one-element array lets the lambda set a flag, which a plain local variable cannot do.
        boolean[] progressed = new boolean[1];
        Stand.pump(() -> {
            // |= keeps the flag once any pump round saw a progress line, so these lines need to
            // show in only one round.
            progressed[0] |= Stand.shows(a, "正在阅读你的消息") || Stand.shows(a, "正在查看 2 个附件");
            // 发送 showing again marks the reply as finished; while the reply runs the control reads
            // 停止, as the stop test taps.
            return Stand.shows(a, "收到，这次按「问题梳理」来回答") && Stand.shows(a, "3. 然后：周日在家看书") && has(root, "发送");
        });
        assertTrue("progress lines showed while the reply grew", progressed[0]);
        assertTrue(Stand.shows(a, "你写道：“帮我安排周末，别太累”"));
        assertTrue("the image went up re-encoded as a JPEG of at most 1600px", Stand.shows(a, "· photo.jpg：图片，1000×500"));
        // 13 is the character count of the uploaded text with punctuation (6 + 7), not its UTF-8
        // length of 39 bytes.
        assertTrue(Stand.shows(a, "· 计划.txt：文件，共 13 字"));

        described(root, "图片预览").performClick();
        // The preview opens as a NativeSheet dialog.
        Stand.pump(() -> ShadowDialog.getLatestDialog() instanceof NativeSheet && ShadowDialog.getLatestDialog().isShowing());
        ImageView image = null;
        // Keeps the last ImageView in tree order whose drawable is a BitmapDrawable.
        for (View v : all(dialog())) if (v instanceof ImageView && ((ImageView) v).getDrawable() instanceof BitmapDrawable) image = (ImageView) v;
        // 1000 is the resized width, not the 2000 of the original.
        assertEquals(1000, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
        ShadowDialog.getLatestDialog().dismiss();
        // Tapping the file's name opens its text in a dialog.
        click(root, "计划.txt");
        Stand.pump(() -> dialogShows("周六去爬山。周日在家看书。"));
    }

    @Test public void newestChatOpensAndHistoryListsChatsAndLeadsToManagement() throws Exception {
        // Both chats are made through the API, older first, so the second is the most recent.
        String older = chatWith("第一件事：买菜");
        String newer = chatWith("第二件事：修车");
        LocalAIActivity a = open(new Intent());
        Stand.pump(() -> Stand.shows(a, "你写道：“第二件事：修车”") && has(a.getWindow().getDecorView(), "发送"));
        // With no extras, the activity opens the newest chat.
        assertEquals(newer, a.chatId);

        click(a.getWindow().getDecorView(), "历史对话");
        Stand.pump(() -> dialogShows("第一件事：买菜") && dialogShows("第二件事：修车"));
        click(dialog(), "第一件事：买菜");
        Stand.pump(() -> Stand.shows(a, "你写道：“第一件事：买菜”"));
        assertEquals(older, a.chatId);

        click(a.getWindow().getDecorView(), "历史对话");
        Stand.pump(() -> dialogShows("管理对话与删除"));
        click(dialog(), "管理对话与删除");
        // Managing chats starts ResultsActivity with kind "chat" instead of opening another
        // dialog.
        Intent started = Shadows.shadowOf(a).getNextStartedActivity();
        assertEquals(ResultsActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("chat", started.getStringExtra("kind"));
    }

    String chatWith(String text) throws Exception {
        // Creates a chat, posts one message with no attachments, an empty skill id, a null
        // storyboard setting and a random request id, and returns the chat id.
        String id = api.post("local-ai/chats", new JSONObject().put("purpose", "chat")).getJSONObject("chat").getString("id");
        api.post("local-ai/chats/" + id + "/messages", new JSONObject().put("text", text).put("attachments", new JSONArray())
                .put("requestId", java.util.UUID.randomUUID().toString()).put("skillId", "").put("storyboardSettings", JSONObject.NULL));
        return id;
    }

    @Test public void stopEndsARunningReplyAndKeepsWhatWasWritten() throws Exception {
        LocalAIActivity a = open(new Intent().putExtra("seedPrompt", "讲讲怎么学做饭。先从煎蛋开始。再学炒青菜。"));
        View root = a.getWindow().getDecorView();
        Stand.pump(() -> Stand.shows(a, "让想法，开始发生"));
        // The app's polls wait behind the send until the stop has landed, and two reads of the
        // test's own take the stand-in's reply to its first words, so the stop meets it mid-way.
        java.util.concurrent.CountDownLatch stopped = new java.util.concurrent.CountDownLatch(1);
        // The send is clicked directly rather than through click, so the main looper is not idled
        // here.
        a.send.performClick();
        // The task ignores interruption, so it ends on countDown, or early only if its thread is
        // interrupted.
        a.io.execute(() -> { try { stopped.await(); } catch (InterruptedException ignored) { } });
        // Waits for loading to clear before a.chatId is used for the reads below.
        Stand.await(() -> !a.loading);
        for (int read = 0; read < 2; read++) api.get("local-ai/chats/" + a.chatId);
        click(root, "停止");
        // The latch opens only after cancelSending has cleared, so the app's queued work resumes
        // after the cancel.
        Stand.await(() -> !a.cancelSending);
        stopped.countDown();
        // Done when 发送 is back and working is false.
        Stand.pump(() -> has(root, "发送") && !a.working);
        JSONArray messages = api.get("local-ai/chats/" + a.chatId).getJSONObject("chat").getJSONArray("messages");
        // The last message is the assistant's reply to the seed prompt.
        JSONObject reply = messages.getJSONObject(messages.length() - 1);
        assertEquals("cancelled", reply.getString("status"));
        // The reply lacks the later part of a full answer, which proves it stopped partway.
        assertFalse(reply.getString("text").contains("要点整理如下"));
        // If the stop came before any words were written, the 已停止生成 placeholder is expected;
        // otherwise the reply's opening line.
        assertTrue(Stand.shows(a, reply.getString("text").isEmpty() ? "已停止生成" : "收到，这次按「通用对话」来回答"));

        // A second stop of the finished reply changes nothing.
        JSONObject again = api.post("local-ai/chats/" + a.chatId + "/cancel", new JSONObject().put("requestId", messages.getJSONObject(0).getString("id")));
        assertEquals("cancelled", again.getJSONObject("chat").getJSONArray("messages").getJSONObject(1).getString("status"));
    }

    @Test public void videoAttachmentShowsItsLengthAndPlaysFromTheAssistantHostWithTheSession() throws Exception {
        // The path is resolved against the test process's working directory.
        byte[] clip = Files.readAllBytes(Paths.get("stubs/server/placeholder.mp4"));
        LocalAIActivity a = open(new Intent());
        View root = a.getWindow().getDecorView();
        click(root, "视频");
        Stand.pick(a, "clip.mp4", "video/mp4", clip);
        // 1秒 is the clip length that the attachment row shows.
        Stand.pump(() -> Stand.shows(a, "附件已添加") && Stand.shows(a, "1秒"));
        described(root, "视频预览").performClick();
        Stand.pump(() -> ShadowDialog.getLatestDialog() instanceof NativeSheet && dialogShows("视频按关键画面解读"));
        VideoView video = null;
        for (View v : all(dialog())) if (v instanceof VideoView) video = (VideoView) v;
        // VideoView keeps its source and request headers in the private fields mUri and mHeaders,
        // read here by reflection.
        Uri uri = ReflectionHelpers.getField(video, "mUri");
        Map<String, String> headers = ReflectionHelpers.getField(video, "mHeaders");
        // The URL points at the content of the pending attachment, by its id, on the assistant
        // host.
        assertEquals("https://assistant.example/api/local-ai/attachments/" + a.pending.getJSONObject(0).getString("id") + "/content", uri.toString());

        HttpURLConnection c = (HttpURLConnection) new URL(uri.toString()).openConnection();
        c.setRequestProperty("Cookie", headers.get("Cookie"));
        // With the activity's own Cookie header, the body equals the uploaded bytes.
        try (InputStream in = c.getInputStream()) { assertArrayEquals(clip, in.readAllBytes()); }
        HttpURLConnection stranger = (HttpURLConnection) new URL(uri.toString()).openConnection();
        // A second account's session, sent under the qidian_session cookie name.
        stranger.setRequestProperty("Cookie", "qidian_session=" + Stand.signIn(RuntimeEnvironment.getApplication(), "路人" + System.nanoTime() % 10000).sessionValue());
        // Another account gets 404 for the same URL.
        assertEquals(404, stranger.getResponseCode());
    }

    @Test public void storyboardModeDrawsCastAndSegmentCardsForTheChosenTotalAndLeadsToTheArchive() throws Exception {
        // A scene line, narration, and three lines of dialogue between two characters.
        String script = "场景：雨夜，便利店门口\n林夏推门进来，浑身湿透。\n林夏：还有热咖啡吗？\n周野：只剩最后一杯了。\n周野把杯子推过去。\n林夏：谢谢你。";
        LocalAIActivity a = open(new Intent().putExtra("storyboardMode", true).putExtra("featureId", "prompt").putExtra("seedPrompt", script)
                .putExtra("scriptJobId", "job-1"));
        View root = a.getWindow().getDecorView();
        // Storyboard mode with featureId "prompt" starts with this skill chosen.
        Stand.pump(() -> Stand.shows(a, "Skill · 剧本转视频描绘词"));
        click(root, "规则");
        Stand.pump(() -> dialogShows("分镜与画面规则"));
        ShadowDialog.getLatestDialog().dismiss();

        // 60秒 is the total length before any choice.
        click(root, "总时长 60秒");
        Stand.pump(() -> dialogShows("选择分镜总时长"));
        click(dialog(), "45 秒");
        Stand.pump(() -> Stand.shows(a, "总时长 45秒"));
        click(root, "发送");
        Stand.pump(() -> Stand.shows(a, "查看成品存档") && has(root, "发送") && !a.working);

        CreativeDocument doc = null;
        // Takes the last visible CreativeDocument in tree order.
        for (View v : all(root)) if (v instanceof CreativeDocument && v.getVisibility() == View.VISIBLE) doc = (CreativeDocument) v;
        List<String> kinds = new ArrayList<>();
        for (CreativeDocument.Piece p : doc.pieces) kinds.add(p.kind + ":" + p.heading.getText());
        // One cast card followed by three segment cards.
        assertEquals(List.of("cast:人物设定", "shot:片段1", "shot:片段2", "shot:片段3"), kinds);
        assertTrue(doc.pieces.get(0).body.getText().toString().contains("人物1（林夏）"));
        // Index 2 is 片段2, which must carry 林夏's first line of dialogue.
        assertTrue(doc.pieces.get(2).body.getText().toString().contains("林夏：还有热咖啡吗？"));
        for (int i = 1; i <= 3; i++) {
            // 45 seconds split over three segments gives 15秒 each.
            assertEquals("15秒", doc.pieces.get(i).timing.getText().toString());
            assertTrue(doc.pieces.get(i).copy.isEnabled());
        }
        // Copy on 片段1 puts its text on the clipboard, headed by the title and length and followed
        // by the scene.
        doc.pieces.get(1).copy.performClick();
        android.content.ClipboardManager clip = (android.content.ClipboardManager) a.getSystemService(android.content.Context.CLIPBOARD_SERVICE);
        assertTrue(clip.getPrimaryClip().getItemAt(0).getText().toString().startsWith("片段1｜本段时长：15秒\n环境：雨夜，便利店门口"));

        JSONObject chat = api.get("local-ai/chats/" + a.chatId).getJSONObject("chat");
        // The server stored the chosen 45 on the chat.
        assertEquals(45, chat.getJSONObject("storyboardSettings").getInt("totalSeconds"));
        click(root, "查看成品存档");
        Intent started = Shadows.shadowOf(a).getNextStartedActivity();
        // The archive opens CreativeFlowActivity for this chat.
        assertEquals(CreativeFlowActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(a.chatId, started.getStringExtra("chatId"));
    }
}
