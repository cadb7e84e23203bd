/*
 * Each test signs a new account in, opens StoryboardActivity, drives it by visible labels and
 * content descriptions, and then checks both the screen and the server's creative-flows and
 * local-ai records. One test feeds a typed script plus a picked text file through production and
 * copies the result. The other test seeds a storyboard chat over the API, views it from the
 * history list, and deletes it through a confirmation dialog. The local helpers exact, click and
 * described walk the view tree parent-first; click waits with Stand.pump, so timed polls on the
 * main looper keep firing while it waits.
 */
package cn.tortator.qidianoffice;

import static org.junit.Assert.*;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The storyboard form screen, against the stand-in's local-ai. */
@RunWith(RobolectricTestRunner.class)
public class StoryboardActivityTest {
    /**
     * The session from Stand.signIn; it seeds chats and reads back flows and chats for the
     * assertions.
     */
    NativeApi api;

    /**
     * Stand.signIn uses a new phone number each call, so each test starts on a new account. This
     * is why the empty history and the zero-chat count can be asserted.
     */
    @Before public void signIn() throws Exception { api = Stand.signIn(RuntimeEnvironment.getApplication(), "分镜师" + System.nanoTime() % 10000); }

    /**
     * setup() takes the activity through create, start and resume, so its first loads are already
     * posted when this returns.
     */
    StoryboardActivity open() {
        return Robolectric.buildActivity(StoryboardActivity.class, new Intent(RuntimeEnvironment.getApplication(), StoryboardActivity.class)).setup().get();
    }

    /** The first TextView under root whose text is exactly this. */
    static TextView exact(View root, String text) {
        // Parent is checked before children, and the first match ends the search; null means no
        // TextView has exactly this text.
        if (root instanceof TextView && ((TextView) root).getText().toString().equals(text)) return (TextView) root;
        if (root instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
            TextView found = exact(((ViewGroup) root).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    static void click(View root, String text) throws Exception {
        Stand.pump(() -> exact(root, text) != null);
        View v = exact(root, text);
        while (!v.hasOnClickListeners() && v.getParent() instanceof View) v = (View) v.getParent();
        v.performClick();
        Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    static EditText described(View root, String description) {
        // Matches on the whole content description, not on text or hint, since the inputs are told
        // apart by their descriptions.
        if (root instanceof EditText && description.contentEquals(root.getContentDescription())) return (EditText) root;
        if (root instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
            EditText found = described(((ViewGroup) root).getChildAt(i), description);
            if (found != null) return found;
        }
        return null;
    }

    @Test public void scriptAndUploadBecomeAResultThatIsCopied() throws Exception {
        StoryboardActivity a = open();
        View root = a.getWindow().getDecorView();
        // Waiting for the empty-history text makes sure the first load has finished before
        // anything is typed.
        Stand.pump(() -> Stand.shows(a, "还没有制作记录"));
        described(root, "剧本素材输入框").setText("第一场：天台\n阿明靠在栏杆上，看着远处。");
        click(root, "添加剧本文件或参考图片");
        // The picker is answered only after the click above has started it, because pick reads the
        // next activity started for a result.
        Stand.pick(a, "第二场.txt", "text/plain", "阿明：你来了。\n小雨：我不会再走了。".getBytes(StandardCharsets.UTF_8));
        Stand.pump(() -> Stand.shows(a, "素材已添加") && Stand.shows(a, "第二场.txt"));
        click(root, "视频提示词");
        described(root, "分镜制作要求").setText("竖屏，节奏紧凑");
        click(root, "开始分镜制作");
        Stand.pump(() -> Stand.shows(a, "停止制作"));
        Stand.pump(() -> Stand.shows(a, "制作完成 · 请检查镜头与对白"));

        String result = a.output.getText().toString();
        // Two speakers with one line each and 4 clips totalling 60 seconds, which is 4 × 15 s,
        // matching the per-clip "15秒" checked next.
        assertTrue(result.startsWith("人物表：\n人物1（阿明）：台词 1 句\n人物2（小雨）：台词 1 句\n按「视频提示词」制作，共 4 个片段，总时长 60 秒\n整体要求：竖屏，节奏紧凑"));
        assertTrue(result.contains("片段4｜本段时长：15秒\n画面流畅，人物动作自然连贯"));
        assertTrue(result.contains("对白：小雨：我不会再走了。"));
        String flow = api.get("creative-flows").getJSONArray("items").getJSONObject(0).getString("id");
        // The server's flow holds the same 60 seconds that the screen shows.
        assertEquals(60, api.get("creative-flows/" + flow).getJSONObject("flow").getInt("totalSeconds"));
        assertTrue(exact(root, "开始分镜制作") != null);

        click(root, "复制制作成果");
        ClipboardManager clip = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
        // The clipboard must hold exactly the output text, character for character.
        assertEquals(result, clip.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("已复制", ShadowToast.getTextOfLatestToast());
        // After copying, the history lists the new entry, titled by the script's first line, with
        // its view button.
        Stand.pump(() -> exact(root, "第一场：天台") != null && exact(root, "查看成果") != null);
    }

    @Test public void aHistoryEntryIsViewedThenDeletedAfterConfirming() throws Exception {
        // Seeds history over the API in the message form the screen sends: a task line, the script
        // with a "# 出发" heading, and empty requirements.
        String id = api.post("local-ai/chats", new JSONObject().put("purpose", "storyboard")).getJSONObject("chat").getString("id");
        api.post("local-ai/chats/" + id + "/messages", new JSONObject().put("text", "制作任务：完整制作\n剧本素材：\n# 出发\n**场景**：天台\n阿明：我们走吧。\n制作要求：\n")
                .put("attachments", new JSONArray()).put("skillId", "drama-storyboard").put("requestId", UUID.randomUUID().toString()));
        StoryboardActivity a = open();
        View root = a.getWindow().getDecorView();
        // The history entry takes its title from the script's heading.
        Stand.pump(() -> exact(root, "出发") != null);
        click(root, "查看成果");
        // The seeded script has one speaker and one 15-second clip.
        Stand.pump(() -> Stand.shows(a, "制作完成 · 请检查镜头与对白") && a.output.getText().toString().contains("片段1｜本段时长：15秒"));
        assertTrue(a.output.getText().toString().startsWith("人物表：\n人物1（阿明）：台词 1 句\n按"));

        click(root, "删除");
        // The latest dialog is taken right after the delete click; the wait then checks that it is
        // the confirmation, by its title.
        Dialog confirm = ShadowDialog.getLatestDialog();
        Stand.pump(() -> confirm.isShowing() && exact(confirm.getWindow().getDecorView(), "删除制作记录") != null);
        // The search is limited to the dialog's window, since the activity also shows a "删除"
        // button.
        click(confirm.getWindow().getDecorView(), "删除");
        Stand.pump(() -> Stand.shows(a, "记录已删除") && Stand.shows(a, "还没有制作记录"));
        assertEquals("", a.output.getText().toString());
        // Deleting clears the output on screen and removes the chat on the server.
        assertEquals(0, api.get("local-ai/chats?purpose=storyboard").getJSONArray("chats").length());
    }
}
