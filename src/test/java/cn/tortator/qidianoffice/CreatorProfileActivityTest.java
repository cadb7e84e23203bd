/*
 * Drives CreatorProfileActivity under Robolectric with a signed-in NativeApi. It covers a first
 * save built from messy input, a name change held for review across later openings, and local
 * checks on the phone and wechat fields before anything is sent. fields() collects the five
 * inputs, fill() sets them, and results are read back from the creator-profile endpoint.
 */
package cn.tortator.qidianoffice;

import static org.junit.Assert.*;

import android.widget.EditText;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The creator profile form as the deal list and a "profile" notice open it, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class CreatorProfileActivityTest {
    NativeApi api;

    @Before public void signIn() throws Exception { api = Stand.signIn(RuntimeEnvironment.getApplication(), "达人" + System.nanoTime() % 10000); }

    /** The five inputs in screen order: name, followers, homepage, phone, wechat. */
    static EditText[] fields(CreatorProfileActivity a) {
        // Keeps only the EditText views from the texts found under the window, in their order.
        return Stand.texts(a.getWindow().getDecorView(), "").stream().filter(v -> v instanceof EditText).toArray(EditText[]::new);
    }

    static void fill(EditText[] f, String name, String followers, String homepage, String phone, String wechat) {
        // Each argument goes to the input at the same position that fields returns.
        f[0].setText(name); f[1].setText(followers); f[2].setText(homepage); f[3].setText(phone); f[4].setText(wechat);
    }

    @Test public void aPastedShareTextIsCutToItsLinkAndNamesTheAccount() throws Exception {
        CreatorProfileActivity a = Robolectric.buildActivity(CreatorProfileActivity.class).setup().get();
        // The name is left empty, the homepage is a pasted share text, and the phone contains a
        // space and a hyphen.
        fill(fields(a), "", "1.2万", "【小林的作品】长按复制此条消息，打开抖音搜索，查看TA的更多作品。 https://v.douyin.com/iAbC123x/ 复制此链接", "138 0000-1111", "xiaolin_01");
        Stand.tap(a, "保存资料");
        // The screen finishing is the sign that the first save succeeded.
        Stand.await(a::isFinishing);
        JSONObject saved = api.get("creator-profile").getJSONObject("profile");
        // The empty name was filled from the share text, the link was cut out of it, and the phone
        // was reduced to its 11 digits.
        assertEquals("小林", saved.getString("douyinName"));
        assertEquals("https://v.douyin.com/iAbC123x/", saved.getString("homepage"));
        assertEquals("13800001111", saved.getString("phone"));
        // Followers are stored exactly as typed.
        assertEquals("1.2万", saved.getString("followers"));
    }

    @Test public void aNameChangeWaitsForReviewWithTheScreenOpenThenTakesEffect() throws Exception {
        // Saved through the API first, so the screen opens in edit mode with 保存修改 as its button.
        api.post("creator-profile", new JSONObject().put("douyinName", "小林的日常").put("followers", "3000")
                .put("homepage", "https://v.douyin.com/iAbC123x/").put("phone", "13800001111").put("wechat", "xiaolin_01"));
        CreatorProfileActivity a = Robolectric.buildActivity(CreatorProfileActivity.class).setup().get();
        Stand.await(() -> Stand.shows(a, "保存修改") && fields(a)[0].getText().toString().equals("小林的日常"));
        fields(a)[0].setText("小林2号");
        Stand.tap(a, "保存修改");
        Stand.await(() -> Stand.shows(a, "修改待审核：小林的日常 → 小林2号"));
        assertTrue(Stand.shows(a, "修改已提交审核，通过后生效"));
        // A submitted name change leaves the screen open, unlike the first save, which finishes
        // it.
        assertFalse(a.isFinishing());

        // Opened again, the change still waits; on the read after that the review has approved it.
        CreatorProfileActivity again = Robolectric.buildActivity(CreatorProfileActivity.class).setup().get();
        Stand.await(() -> Stand.shows(again, "修改待审核：小林的日常 → 小林2号"));
        CreatorProfileActivity later = Robolectric.buildActivity(CreatorProfileActivity.class).setup().get();
        Stand.await(() -> fields(later)[0].getText().toString().equals("小林2号"));
        assertFalse(Stand.shows(later, "修改待审核"));
    }

    @Test public void phoneAndWechatAreCheckedBeforeSending() throws Exception {
        CreatorProfileActivity a = Robolectric.buildActivity(CreatorProfileActivity.class).setup().get();
        EditText[] f = fields(a);
        // This phone number has 10 digits, one short of the 11 the form requires.
        fill(f, "小林", "12000", "https://v.douyin.com/iAbC123x/", "1380000111", "xiaolin_01");
        Stand.tap(a, "保存资料");
        assertTrue(Stand.shows(a, "手机号请填 11 位大陆手机号"));
        f[3].setText("13800001111");
        f[4].setText("xiao lin");
        Stand.tap(a, "保存资料");
        // With the phone fixed, the wechat value with a space is refused next.
        assertTrue(Stand.shows(a, "微信号不能带空格"));
        assertFalse(a.isFinishing());
        // Neither attempt reached the server, so no profile exists.
        assertFalse(api.get("creator-profile").has("profile"));
    }
}
