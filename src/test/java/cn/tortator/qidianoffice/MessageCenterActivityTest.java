/*
 * Tests the message centre screen. Notices are first made on the server by posting support
 * questions, each followed by a support listing, and then the screen is built and checked for
 * counts, paging, tabs, swipe-to-delete and where each kind of item leads. unread reads the
 * server's unread count so screen state can be compared with server state. swipeLeft builds a
 * touch gesture on a NoticeSwipeRow and then advances the main looper one second so the row can
 * settle. Each test signs in a new account, so the inbox starts from a fresh account's state.
 */
package cn.tortator.qidianoffice;

import static org.junit.Assert.*;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import java.time.Duration;
import java.time.Instant;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.util.ReflectionHelpers;

/** The message centre as the home's bell opens it, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MessageCenterActivityTest {
    static NativeApi signIn() throws Exception { return Stand.signIn(RuntimeEnvironment.getApplication(), "消息" + System.nanoTime() % 10000); }

    /** Support questions whose replies become notices in the message centre. */
    static void ask(NativeApi api, String... questions) throws Exception {
        for (String q : questions) {
            // A random requestId for each post means two equal questions still count as two
            // separate posts.
            api.post("support", new JSONObject().put("text", q).put("requestId", UUID.randomUUID().toString()));
            // The listing's result is ignored. It runs once after each post, before the next
            // question is sent.
            api.get("support");
        }
    }

    static int unread(NativeApi api) {
        // Checked exceptions are wrapped in AssertionError so unread can be called inside await
        // lambdas with no throws clause.
        try { return api.get("notifications").getInt("unread"); } catch (Exception e) { throw new AssertionError(e); }
    }

    static void swipeLeft(NoticeSwipeRow row) {
        long t = SystemClock.uptimeMillis();
        // The gesture starts 20 px inside the right edge, at half the row's height.
        float y = row.getHeight() / 2f, x = row.getWidth() - 20;
        row.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // There are five moves, 16 ms apart, each 60 px further left. The last move and the
        // ACTION_UP at t + 96 both sit at x − 300, so the swipe covers 300 px in 96 ms.
        for (int i = 1; i <= 5; i++) row.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 16, MotionEvent.ACTION_MOVE, x - i * 60, y, 0));
        row.dispatchTouchEvent(MotionEvent.obtain(t, t + 96, MotionEvent.ACTION_UP, x - 300, y, 0));
        // The idle second lets any posted callbacks or animations run before the test reads
        // row.opened.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test public void anEmptyListSaysSoOnTheNextVisitToo() throws Exception {
        signIn();
        // Building the screen twice checks that the empty-list text also appears on a freshly
        // built screen, not only on the first one.
        for (int visit = 0; visit < 2; visit++) {
            MessageCenterActivity a = Robolectric.buildActivity(MessageCenterActivity.class).setup().get();
            Stand.await(() -> Stand.shows(a, "暂时没有新消息"));
        }
    }

    @Test public void markingAllReadAndSwipingToDeleteReachTheServer() throws Exception {
        NativeApi api = signIn();
        ask(api, "发票怎么开", "积分什么时候到账");
        MessageCenterActivity a = Robolectric.buildActivity(MessageCenterActivity.class).setup().get();
        Stand.await(() -> Stand.shows(a, "2 条未读消息") && Stand.shows(a, "积分什么时候到账"));
        Stand.tap(a, "全部已读");
        Stand.await(() -> Stand.shows(a, "消息已全部读完") && unread(api) == 0);

        // Row 0 is expected to hold the later question, because deleting it leaves only the first
        // question on the server.
        NoticeSwipeRow row = a.swipeRows.get(0);
        swipeLeft(row);
        // The delete button is clicked only after the row reports itself open and the button is
        // enabled.
        Stand.await(() -> row.opened && row.delete.isEnabled());
        row.delete.performClick();
        Stand.await(() -> !Stand.onScreen("确定删除这条消息吗").isEmpty());
        Stand.tapOnScreen("确认删除");
        Stand.await(() -> Stand.shows(a, "已删除") && !Stand.shows(a, "积分什么时候到账"));
        JSONArray items = api.get("notifications").getJSONArray("items");
        assertEquals(1, items.length());
        assertTrue(items.getJSONObject(0).getString("summary").contains("发票怎么开"));
    }

    @Test public void tabsExpandingAndPagesOfThirty() throws Exception {
        NativeApi api = signIn();
        String[] questions = new String[31];
        for (int i = 0; i < 31; i++) questions[i] = "问题 " + (i + 1);
        // The 31st question is swapped for a long text, which the expand step below needs.
        questions[30] = "我上周开通的会员在电脑上登录后看不到，换了手机也一样，已经重新安装过应用，请帮忙看看是哪里出了问题";
        ask(api, questions);
        MessageCenterActivity a = Robolectric.buildActivity(MessageCenterActivity.class).setup().get();
        // 31 notices are one more than a page of 30, so the load-more button shows and the oldest,
        // "问题 1", is missing from the first page.
        Stand.await(() -> Stand.shows(a, "31 条未读消息") && Stand.shows(a, "加载更多消息"));
        assertFalse(Stand.shows(a, "「问题 1」"));
        Stand.tap(a, "加载更多消息");
        Stand.await(() -> Stand.shows(a, "「问题 1」") && !Stand.shows(a, "加载更多消息"));

        Stand.tap(a, "展开内容");
        // Expanding the long notice marks it read, so unread drops from 31 to 30 on both the
        // screen and the server.
        Stand.await(() -> Stand.shows(a, "收起内容") && Stand.shows(a, "30 条未读消息") && unread(api) == 30);
        Stand.tap(a, "待审核");
        Stand.await(() -> Stand.shows(a, "暂时没有待审核内容"));
        Stand.tap(a, "客服");
        Stand.await(() -> Stand.shows(a, "「问题 2」") && Stand.shows(a, "加载更多消息"));

        Stand.tap(a, "查看详情");
        Intent support = Shadows.shadowOf(a).getNextStartedActivity();
        assertEquals(SupportActivity.class.getName(), support.getComponent().getClassName());
    }

    @Test public void aProductionItemOpensItsScriptAndAnItemWithoutAScreenGoesHome() throws Exception {
        NativeApi api = signIn();
        String jobId = api.productionPost("jobs", new JSONObject().put("topic", "新品发布会前夜，团队发现样机有缺陷").put("durationSeconds", 30),
                UUID.randomUUID().toString()).getJSONObject("job").getString("id");
        // The condition does all the work, so the body is empty: it reads the status up to six
        // times and stops early at awaiting_review. The test goes on either way.
        for (int i = 0; i < 6 && !api.productionGet("jobs/" + jobId).getJSONObject("job").getString("status").equals("awaiting_review"); i++) {}
        api.post("image/jobs", new JSONObject().put("prompt", "产品开箱").put("model", "img-paint-3").put("duration", 0).put("ratio", "1:1"));
        // Three image listings happen before the screen opens, the same count ResultsActivityTest
        // uses to finish a route's jobs.
        for (int i = 0; i < 3; i++) api.get("image/jobs");
        MessageCenterActivity a = Robolectric.buildActivity(MessageCenterActivity.class).setup().get();
        Stand.tap(a, "去审核");
        Intent script = Shadows.shadowOf(a).getNextStartedActivity();
        assertEquals(ScriptChatActivity.class.getName(), script.getComponent().getClassName());
        assertEquals(jobId, script.getStringExtra("jobId"));
        Stand.tap(a, "图片生成完成");
        Intent home = Shadows.shadowOf(a).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
        // An item with no screen of its own sends the user home with a reviewNotice extra starting
        // "image:", and the message centre finishes.
        assertTrue(home.getStringExtra("reviewNotice").startsWith("image:"));
        assertTrue(a.isFinishing());
    }
}
