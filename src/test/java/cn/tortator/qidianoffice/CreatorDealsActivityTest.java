/*
 * Drives CreatorDealsActivity and MyDealsActivity under Robolectric with a freshly signed-in
 * NativeApi. Profiles and applications are set up directly through the API before the screens
 * open. The tests cover applying for a custom day, being sent to the profile form when no profile
 * exists and coming back, filtering with chips, a rejection with its waiting period, and the
 * signed-out message. dealId finds a catalogue entry by its title.
 */
package cn.tortator.qidianoffice;

import static org.junit.Assert.*;

import android.content.Intent;

import java.time.LocalDate;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

/** The deal list "视频变现" as the home and 我的商单 open it, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class CreatorDealsActivityTest {
    NativeApi api;

    @Before public void signIn() throws Exception { api = Stand.signIn(RuntimeEnvironment.getApplication(), "达人" + System.nanoTime() % 10000); }

    /**
     * followers goes in as display text such as "1.2万" or "800", and the deal screens repeat it as
     * given.
     */
    static JSONObject profile(String followers) throws Exception {
        return new JSONObject().put("douyinName", "小林的日常").put("followers", followers).put("homepage", "https://v.douyin.com/iAbC123x/")
                .put("phone", "13800001111").put("wechat", "xiaolin_01");
    }

    /** The catalogue's id for the deal with this title. */
    static String dealId(NativeApi api, String title) throws Exception {
        JSONArray items = api.get("creator-deals").getJSONArray("items");
        for (int i = 0; i < items.length(); i++) if (items.getJSONObject(i).getString("title").equals(title)) return items.getJSONObject(i).getString("id");
        // The first item whose title matches exactly wins; if none matches, the test ends with an
        // AssertionError.
        throw new AssertionError("no deal " + title);
    }

    @Test public void applyingForADayInTheScheduleShowsPendingHereAndInMyDeals() throws Exception {
        // With a profile already saved, applying goes straight to the schedule dialog.
        api.post("creator-profile", profile("1.2万"));
        CreatorDealsActivity a = Robolectric.buildActivity(CreatorDealsActivity.class).setup().get();
        Stand.tap(a, "新品面霜开箱测评短视频");
        Stand.tap(a, "报名这个商单");
        Stand.tapDialog("自定义档期");
        Stand.tapDialog("明天");
        Stand.tapDialog("确定");
        LocalDate tomorrow = LocalDate.now().plusDays(1);
        // Tomorrow's month and day without leading zeros, each followed by 月 or 日, the way both
        // screens show it.
        String day = tomorrow.getMonthValue() + "月" + tomorrow.getDayOfMonth() + "日";
        assertNotNull(Stand.inDialog(day));
        Stand.tapDialog("报名");
        // Both the status message and a label reading exactly 待审核 must appear before the applied
        // flag is checked.
        Stand.await(() -> Stand.shows(a, "等待品牌方审核") && Stand.exact(a.getWindow().getDecorView(), "待审核") != null);
        assertTrue(Stand.shows(a, "已报名"));

        // A second screen for the same session shows the same application with its day and account
        // line.
        MyDealsActivity mine = Robolectric.buildActivity(MyDealsActivity.class).setup().get();
        Stand.await(() -> Stand.shows(mine, "等待品牌方审核，结果会在这里更新"));
        assertTrue(Stand.shows(mine, "新品面霜开箱测评短视频"));
        assertTrue(Stand.shows(mine, "档期 " + day));
        assertTrue(Stand.shows(mine, "报名账号：小林的日常 · 1.2万 粉丝"));
    }

    @Test public void applyingWithoutAProfileLeadsToTheProfileFormAndBackToTheSchedule() throws Exception {
        ActivityController<CreatorDealsActivity> controller = Robolectric.buildActivity(CreatorDealsActivity.class).setup();
        CreatorDealsActivity a = controller.get();
        Stand.tap(a, "家居收纳好物种草笔记");
        Stand.tap(a, "报名这个商单");
        Stand.tapDialog("去填写");
        // The profile form is only started, not run; the profile is saved through the API instead.
        Intent next = Shadows.shadowOf(a).getNextStartedActivity();
        assertEquals(CreatorProfileActivity.class.getName(), next.getComponent().getClassName());

        api.post("creator-profile", profile("3000"));
        // Pausing and resuming stands for the return from the profile form, which makes the screen
        // reload the profile.
        controller.pause().resume();
        // Coming back refetches the profile in the background; the screen shows nothing for it.
        java.lang.reflect.Field loaded = CreatorDealsActivity.class.getDeclaredField("profile");
        loaded.setAccessible(true);
        Stand.await(() -> { try { return loaded.get(a) != null; } catch (IllegalAccessException e) { throw new AssertionError(e); } });
        Stand.tap(a, "报名这个商单");
        Stand.await(() -> Stand.inDialog("报名账号") != null);
        assertNotNull(Stand.inDialog("小林的日常"));
    }

    @Test public void chipsFilterByVideoWorkAndByPlatform() throws Exception {
        CreatorDealsActivity a = Robolectric.buildActivity(CreatorDealsActivity.class).setup().get();
        Stand.tapExact(a, "视频承接");
        // Waits until the filtered list has replaced the full one.
        Stand.await(() -> Stand.shows(a, "产品宣传片剪辑") && !Stand.shows(a, "新品面霜开箱测评短视频"));
        assertTrue(Stand.shows(a, "口播短视频代拍"));
        Stand.tapExact(a, "快手");
        Stand.await(() -> Stand.shows(a, "地方特产零食试吃") && !Stand.shows(a, "产品宣传片剪辑"));
        assertTrue(Stand.shows(a, "CPM 25元"));
        assertFalse(Stand.shows(a, "城市咖啡店探店"));
    }

    @Test public void aRejectedApplicationShowsItsReasonAndTheDaysUntilReapplying() throws Exception {
        // The rejection checked below names a threshold of 1万, that is 10000 followers, well above
        // the 800 given here.
        api.post("creator-profile", profile("800"));
        String id = dealId(api, "新品面霜开箱测评短视频");
        // Applies through the API with an anytime schedule, bypassing the dialog.
        api.post("creator-deals/apply", new JSONObject().put("dealId", id).put("schedule", new JSONObject().put("type", "anytime")));
        api.get("creator-deals");
        CreatorDealsActivity a = Robolectric.buildActivity(CreatorDealsActivity.class).setup().get();
        Stand.tap(a, "新品面霜开箱测评短视频");
        // The detail shows the rejection with a three-day wait; MyDealsActivity words the same
        // wait as its own line.
        Stand.await(() -> Stand.shows(a, "未通过 · 3 天后可重报"));
        assertTrue(Stand.shows(a, "粉丝量未达到 1 万"));

        MyDealsActivity mine = Robolectric.buildActivity(MyDealsActivity.class).setup().get();
        Stand.await(() -> Stand.shows(mine, "还需 3 天才能重新报名"));
        assertNotNull(Stand.exact(mine.getWindow().getDecorView(), "未通过"));
    }

    @Test public void signedOutTheListSaysToSignInOnTheHome() throws Exception {
        // Removing session from the "native-api" prefs signs the app out, since NativeApi reads it
        // there on every call.
        RuntimeEnvironment.getApplication().getSharedPreferences("native-api", 0).edit().remove("session").commit();
        CreatorDealsActivity a = Robolectric.buildActivity(CreatorDealsActivity.class).setup().get();
        Stand.await(() -> Stand.shows(a, "登录后可查看平台商单，返回首页完成登录"));
    }
}
