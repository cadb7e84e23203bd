/*
 * Launches the home signed in, taps its entries, carousel pages and deck card, and reads from the
 * application shadow which activity each tap starts and with which extras. Other tests list image
 * and production jobs on the tasks tab and refresh the distribution card when the home restarts
 * after a publication. They also store settings that NativeMotion and ReviewNotifications read,
 * and show sign-in when a signed-out user taps a feature. next pops the application's next started
 * intent, so each tap's intent is consumed before the next tap.
 */
package cn.tortator.qidianoffice;

import static org.junit.Assert.*;

import android.app.Application;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** The home's tabs: each entry opens its screen, settings reach their readers, signed out shows sign-in. */
@RunWith(RobolectricTestRunner.class)
public class MainTabsTest {
    final Application app = RuntimeEnvironment.getApplication();

    /**
     * Returns null when no started intent is left, which the signed-out test relies on.
     */
    Intent next() { return Shadows.shadowOf(app).getNextStartedActivity(); }

    void opens(MainActivity a, String entry, Class<?> screen, String extra, Object value) throws Exception {
        Stand.tap(a, entry);
        Intent started = next();
        // The entry text is the assertion message, so a failure names the entry.
        assertEquals(entry, screen.getName(), started.getComponent().getClassName());
        // Extras come back boxed, e.g. Boolean true for scriptMode, and are compared with equals.
        if (extra != null) assertEquals(entry, value, started.getExtras().get(extra));
    }

    @Test public void eachFeatureEntryStartsItsScreenWithItsExtras() throws Exception {
        Stand.signIn(app, "功能" + System.nanoTime() % 10000);
        MainActivity a = MainActivityTest.launch(MainActivityTest.launcher());
        Stand.tap(a, "首页");
        // The menu switches to tab 1, where the feature entries are.
        a.menu.performClick();
        assertEquals(1, a.tab);
        opens(a, "灵感对话", LocalAIActivity.class, "featureId", "local-ai");
        opens(a, "剧本生成", ScriptChatActivity.class, "scriptMode", true);
        // Same activity as 剧本生成; the two differ only in scriptMode being false.
        opens(a, "超级智能体", ScriptChatActivity.class, "scriptMode", false);
        opens(a, "分镜制作", StoryboardActivity.class, null, null);
        opens(a, "视频生成", VideoGenerationActivity.class, "featureId", "video-generation");
        opens(a, "图片生成", ImageGenerationActivity.class, "featureId", "image-generation");
        opens(a, "我的作品", ResultsActivity.class, "kind", "all");
        opens(a, "创作项目", CreativeFlowActivity.class, null, null);
        opens(a, "视频变现", CreatorDealsActivity.class, null, null);
        opens(a, "我的商单", MyDealsActivity.class, null, null);
        opens(a, "多平台分发", DistributionActivity.class, null, null);
        opens(a, "会员中心", MembershipActivity.class, null, null);
        opens(a, "联系客服", SupportActivity.class, null, null);
        Stand.tap(a, "快速写剧本");
        // 快速写剧本 opens a dialog in place, not a screen.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        Stand.tap(a, "我的");
        opens(a, "账号设置", AccountSettingsActivity.class, null, null);
        // The points detail reuses MembershipActivity with openPoints set.
        opens(a, "积分明细", MembershipActivity.class, "openPoints", true);
        opens(a, "消息中心", MessageCenterActivity.class, null, null);
    }

    @Test public void carouselAndDeckPagesOpenTheirScreens() throws Exception {
        Stand.signIn(app, "轮播" + System.nanoTime() % 10000);
        MainActivity a = MainActivityTest.launch(MainActivityTest.launcher());
        String[] captions = {"灵感对话", "视频变现", "超级智能体"};
        Class<?>[] screens = {LocalAIActivity.class, CreatorDealsActivity.class, ScriptChatActivity.class};
        for (int kind = 0; kind < 3; kind++) {
            // Pages are offset by one, so captions[0] pairs with pages[1]; page 0 is not checked.
            View page = a.carousel.pages[kind + 1];
            assertEquals(captions[kind], page.getContentDescription());
            page.performClick();
            assertEquals(screens[kind].getName(), next().getComponent().getClassName());
        }
        View top = findDeck(a);
        top.performClick();
        Intent started = next();
        assertEquals(LocalAIActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("local-ai", started.getStringExtra("featureId"));
    }

    static View findDeck(MainActivity a) {
        for (int i = 0; i < a.body.getChildCount(); i++)
            if (a.body.getChildAt(i) instanceof NativeDeck) {
                NativeDeck deck = (NativeDeck) a.body.getChildAt(i);
                // The deck's last child, the one drawn last, is taken as the top card.
                return deck.getChildAt(deck.getChildCount() - 1);
            }
        throw new AssertionError("no deck");
    }

    @Test public void tasksTabListsTheAccountsJobsAndOpensOne() throws Exception {
        NativeApi api = Stand.signIn(app, "任务" + System.nanoTime() % 10000);
        // One image job and one production job are created directly, and the tasks tab must show
        // both a queued and a generating status.
        api.post("image/jobs", new org.json.JSONObject().put("prompt", "雨夜的霓虹街角").put("model", "img-paint-3").put("duration", 0).put("ratio", "1:1"));
        api.productionPost("jobs", new org.json.JSONObject().put("topic", "婆婆的生日宴").put("durationSeconds", 60), java.util.UUID.randomUUID().toString());
        MainActivity a = MainActivityTest.launch(MainActivityTest.launcher());
        Stand.tap(a, "任务");
        Stand.await(() -> Stand.shows(a, "排队中") && Stand.shows(a, "生成中"));
        Stand.tap(a, "雨夜的霓虹街角");
        Intent started = next();
        assertEquals(ImageGenerationActivity.class.getName(), started.getComponent().getClassName());
        // Opening an image job leads to ImageGenerationActivity with its feature id.
        assertEquals("image-generation", started.getStringExtra("featureId"));
    }

    @Test public void theHomeCardShowsAPublicationOnComingBackFromTheDistributionCentre() throws Exception {
        Stand.signIn(app, "回到首页" + System.nanoTime() % 10000);
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class, MainActivityTest.launcher()).setup();
        MainActivity a = home.get();
        // All five platforms start unbound.
        Stand.await(() -> Stand.texts(a.body, "未绑定账号").size() == 5);
        Stand.tap(a, "分发中心");
        assertEquals(DistributionActivity.class.getName(), next().getComponent().getClassName());
        // The home is paused and stopped before publishing and restarted after, so the card's
        // change has to come from the restart and resume path.
        home.pause().stop();
        Stand.published(app, new DistributionClient(app), "山间晨雾", "douyin");
        home.restart().resume();
        // After one douyin publication, one card reads "1 个账号" and the other four stay unbound: 5
        // = 1 + 4.
        Stand.await(() -> Stand.texts(a.body, "1 个账号").size() == 1 && Stand.texts(a.body, "未绑定账号").size() == 4);
    }

    @Test public void settingsAreStoredWhereTheirReadersReadThem() throws Exception {
        Stand.signIn(app, "设置" + System.nanoTime() % 10000);
        MainActivity a = MainActivityTest.launch(MainActivityTest.launcher());
        Stand.tap(a, "我的");
        assertTrue(NativeMotion.enabled(a));
        // The tap changes what NativeMotion.enabled reads right away.
        Stand.tap(a, "减少动态效果");
        assertFalse(NativeMotion.enabled(a));
        // After this tap, ReviewNotifications.schedule leaves JobScheduler with no pending job.
        Stand.tap(a, "审核与任务提醒");
        JobScheduler jobs = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // Checked before scheduling as well, so the tap itself scheduled nothing.
        assertTrue(jobs.getAllPendingJobs().isEmpty());
        ReviewNotifications.schedule(app);
        assertTrue(jobs.getAllPendingJobs().isEmpty());
    }

    @Test public void signedOutEntriesShowSignIn() throws Exception {
        // Stand.up with no sign-in leaves the app signed out.
        Stand.up();
        MainActivity a = MainActivityTest.launch(MainActivityTest.launcher());
        // Back closes the sign-in screen, so signIn becomes null.
        a.onBackPressed();
        assertNull(a.signIn);
        // select(1) opens tab 1 directly.
        a.select(1);
        Stand.tap(a, "视频生成");
        assertNotNull(a.signIn);
        // No activity started; the tap showed sign-in instead.
        assertNull(next());
    }
}
