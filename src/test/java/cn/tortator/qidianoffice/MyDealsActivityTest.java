/*
 * Moves one creator deal through every stage on the my-deals screen. A profile and an application
 * are made through the API, using the profile and dealId helpers from CreatorDealsActivityTest.
 * The screen is then driven through asking to start, publishing with a link, asking for settlement
 * and confirming payment. The ActivityController is kept so the activity can be paused and resumed
 * after each step that waits on the other party; the next stage's button is tapped right after
 * that. The final stage is then checked on the server.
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** 我的商单 as a "deal" notice and the home open it, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class MyDealsActivityTest {
    NativeApi api;

    @Before public void signIn() throws Exception { api = Stand.signIn(RuntimeEnvironment.getApplication(), "达人" + System.nanoTime() % 10000); }

    @Test public void anApprovedApplicationMovesThroughItsStagesToSettled() throws Exception {
        api.post("creator-profile", CreatorDealsActivityTest.profile("1.2万"));
        String id = CreatorDealsActivityTest.dealId(api, "新品面霜开箱测评短视频");
        api.post("creator-deals/apply", new JSONObject().put("dealId", id).put("schedule", new JSONObject().put("type", "anytime")));
        // This listing of the user's own deals runs before the screen opens; its result is not
        // used.
        api.get("creator-deals/mine");
        ActivityController<MyDealsActivity> controller = Robolectric.buildActivity(MyDealsActivity.class).setup();
        MyDealsActivity a = controller.get();
        Stand.await(() -> Stand.shows(a, "已报名，申请开始制作"));

        Stand.tapExact(a, "申请开始制作");
        Stand.await(() -> Stand.shows(a, "「开始制作」已提交，等品牌方确认") && Stand.shows(a, "待确认"));
        // The next button is tapped straight after pause and resume, with no other step in
        // between.
        controller.pause().resume();
        Stand.tapExact(a, "标记为已发布");
        EditText link = (EditText) Stand.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "").stream()
                .filter(v -> v instanceof EditText).findFirst().get();
        link.setText("abc");
        Stand.tapDialog("确认发布");
        Stand.await(() -> Stand.shows(a, "请填写作品链接，要以 http:// 或 https:// 开头"));
        assertNotNull(Stand.inDialog("确认发布"));
        link.setText("我的新作品 https://v.douyin.com/Wk9x2Ab/ 复制此链接打开抖音");
        // The field keeps only the link part of the pasted text and drops the words around it, and
        // that link is what the work line later shows.
        assertEquals("https://v.douyin.com/Wk9x2Ab/", link.getText().toString());
        Stand.tapDialog("确认发布");
        Stand.await(() -> Stand.shows(a, "作品：https://v.douyin.com/Wk9x2Ab/") && Stand.exact(a.getWindow().getDecorView(), "申请结算") != null);

        Stand.tapExact(a, "申请结算");
        Stand.await(() -> Stand.shows(a, "「申请结算」已提交，等品牌方确认"));
        controller.pause().resume();
        Stand.tapExact(a, "确认佣金到账");
        Stand.tapDialog("确认到账");
        Stand.await(() -> Stand.shows(a, "已结算，佣金按「星图结算」发放"));
        assertFalse(Stand.shows(a, "确认佣金到账"));
        // The server's record for the deal must also read "settled".
        assertEquals("settled", api.get("creator-deals/mine").getJSONArray("items").getJSONObject(0).getString("stage"));
    }
}
