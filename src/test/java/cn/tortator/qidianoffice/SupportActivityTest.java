/*
 * Drives the support chat screen under Robolectric against the server that NativeApi talks to.
 * Each test signs in a fresh account, builds SupportActivity and uses Stand.await to wait for
 * on-screen text or the activity's flags before it asserts. The tests cover four cases: a message
 * sent and its reply arriving on the next poll, a send that survives pause and resume, older
 * messages loaded page by page, and a hand-off to MainActivity's account login when the session
 * has ended or is missing.
 */
package cn.tortator.qidianoffice;

import static org.junit.Assert.*;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;

import java.time.Duration;
import java.util.UUID;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

/** The support chat as the message centre and the home open it, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SupportActivityTest {
    /**
     * Each call signs in a new name with a four-digit suffix taken from nanoTime mod 10000, so
     * separate tests usually get separate accounts. For example, a nanoTime ending in 123456 gives
     * "留言3456".
     */
    static NativeApi signIn() throws Exception { return Stand.signIn(RuntimeEnvironment.getApplication(), "留言" + System.nanoTime() % 10000); }

    @Test public void aMessageIsSentAndTheReplyArrivesWithThePollAndIsRead() throws Exception {
        NativeApi api = signIn();
        SupportActivity a = Robolectric.buildActivity(SupportActivity.class).setup().get();
        Stand.await(() -> a.synced);
        a.input.setText("视频导出后没有声音");
        Stand.tap(a, "发送");
        // The wait needs exactly one copy of the sent text and the "发送" label back on screen, so a
        // duplicated message or a send that never finishes makes it time out.
        Stand.await(() -> Stand.texts(a.messages, "视频导出后没有声音").size() == 1 && Stand.shows(a, "发送"));
        // No reply shows right after sending, so a reply seen later can only come from the work
        // that runs once the clock moves on.
        assertTrue(Stand.texts(a.messages, "灵动客服").isEmpty());
        // Moves the main looper's clock forward five seconds, so posted work that is delayed up to
        // that long, such as the poll, now runs.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        Stand.await(() -> Stand.shows(a, "已收到你关于「视频导出后没有声音」的留言") && Stand.shows(a, "灵动客服"));
        // Once the reply has been shown, the server's unread count for support must drop to zero.
        // Any exception from the call is rethrown as an AssertionError.
        Stand.await(() -> { try { return api.get("support").getInt("unread") == 0; } catch (Exception e) { throw new AssertionError(e); } });
    }

    @Test public void aSendFinishesWhenTheScreenIsLeftAndReopenedMeanwhile() throws Exception {
        signIn();
        ActivityController<SupportActivity> screen = Robolectric.buildActivity(SupportActivity.class).setup();
        SupportActivity a = screen.get();
        Stand.await(() -> a.synced);
        a.input.setText("会员到期后作品还在吗");
        // submit() is called directly, and the screen is then paused and resumed before the send
        // completes. The message must still appear exactly once, and the send button must be
        // enabled again.
        a.submit();
        screen.pause().resume();
        Stand.await(() -> Stand.texts(a.messages, "会员到期后作品还在吗").size() == 1 && Stand.shows(a, "发送"));
        assertTrue(a.send.isEnabled());
    }

    @Test public void olderMessagesLoadPageByPage() throws Exception {
        NativeApi api = signIn();
        // Each of the twelve questions is posted with its own requestId. On first open, question
        // 12 must be visible but question 1 must not, so the older-messages link is needed.
        for (int i = 1; i <= 12; i++) {
            api.post("support", new JSONObject().put("text", "第 " + i + " 个问题").put("requestId", UUID.randomUUID().toString()));
            api.get("support");
        }
        SupportActivity a = Robolectric.buildActivity(SupportActivity.class).setup().get();
        Stand.await(() -> Stand.shows(a, "第 12 个问题") && Stand.shows(a, "查看更早的留言") && !a.fetching);
        assertFalse(Stand.shows(a, "第 1 个问题"));
        Stand.tap(a, "查看更早的留言");
        // The closing 」 makes the match hit reply texts, which quote each question in 「」.
        Stand.await(() -> Stand.shows(a, "第 1 个问题」") && Stand.shows(a, "第 12 个问题」"));
        // 24 is twelve questions plus their twelve replies, meaning every page has been loaded.
        // That is why the older-messages link is gone.
        assertEquals(24, a.loaded.size());
        assertEquals(View.GONE, a.older.getVisibility());
    }

    /**
     * Shared check that an intent opens MainActivity with showAccountLogin set to true.
     */
    static void assertOffersSignIn(Intent login) {
        assertEquals(MainActivity.class.getName(), login.getComponent().getClassName());
        assertTrue(login.getBooleanExtra("showAccountLogin", false));
    }

    @Test public void anEndedSessionOrNoneOffersSignIn() throws Exception {
        signIn();
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("native-api", Context.MODE_PRIVATE);
        // A random session value that no sign-in issued plays the part of an ended session.
        // commit() writes synchronously, so the activity built next already reads it.
        prefs.edit().putString("session", "ended" + UUID.randomUUID().toString().replace("-", "")).commit();
        SupportActivity ended = Robolectric.buildActivity(SupportActivity.class).setup().get();
        Stand.tap(ended, "登录已过期，点击重新登录");
        assertOffersSignIn(Shadows.shadowOf(ended).getNextStartedActivity());

        // With no session at all, sign-in is offered only once the user tries to send.
        prefs.edit().remove("session").commit();
        SupportActivity out = Robolectric.buildActivity(SupportActivity.class).setup().get();
        out.input.setText("还没登录能留言吗");
        Stand.tap(out, "发送");
        assertOffersSignIn(Shadows.shadowOf(out).getNextStartedActivity());
    }
}
