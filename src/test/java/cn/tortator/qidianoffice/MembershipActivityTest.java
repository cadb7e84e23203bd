/*
 * Drives the membership screen and the recharge screen through Robolectric, checking what each
 * screen shows against what NativeApi reads back from the server. Before every test, signIn signs
 * in a fresh account, and the api field is used only for server-side checks. The poll helper
 * advances the main looper in 5-second jumps between short real sleeps, so payment checks the
 * screens schedule on the looper run without real waiting; a 30-second wall-clock limit bounds it.
 * The payment test goes through purchase, then pending, then expiry, and the recharge test goes
 * through a pending recharge, then a charge, then the ledger.
 */
package cn.tortator.qidianoffice;

import static org.junit.Assert.*;

import android.content.Intent;
import android.os.Looper;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;

/** The membership centre and the recharge screen as the home opens them, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MembershipActivityTest {
    NativeApi api;

    /**
     * The suffix System.nanoTime() % 10000 lies between 0 and 9999 and makes each test's username
     * unlikely to repeat a recent one.
     */
    @Before public void signIn() throws Exception { api = Stand.signIn(RuntimeEnvironment.getApplication(), "会员" + System.nanoTime() % 10000); }

    /** Lets the screens' 5 s payment polls run (the looper's clock) until the condition holds. */
    static void poll(BooleanSupplier condition) throws Exception {
        // The limit is real time, not looper time: with 300 ms sleeps about 100 rounds fit into 30
        // s, and each round moves the looper clock 5 s, so roughly 500 s of screen time can pass
        // before the AssertionError.
        for (long end = System.currentTimeMillis() + 30_000; System.currentTimeMillis() < end; Thread.sleep(300)) {
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
            if (condition.getAsBoolean()) return;
        }
        throw new AssertionError("condition not met in time");
    }

    @Test public void buyingAPlanLeavesTheOrderPendingOnTheCashierUntilItExpires() throws Exception {
        MembershipActivity a = Robolectric.buildActivity(MembershipActivity.class).setup().get();
        Stand.await(() -> Stand.shows(a, "创作会员中心") && Stand.shows(a, "旗舰会员") && Stand.shows(a, "¥19"));
        Stand.tap(a, "季付");
        // The quarterly price matches 3 × ¥19 × 0.9 = ¥51.3.
        Stand.await(() -> Stand.shows(a, "¥51.3") && Stand.shows(a, "每月到账 300 积分 · 连续 3 个月"));
        Stand.tap(a, "立即开通");
        Stand.await(() -> !Stand.onScreen("确认开通").isEmpty() && !Stand.onScreen("创作会员 · 季付").isEmpty()
                && !Stand.onScreen("¥51.30").isEmpty());
        // A plain await is not enough here because the pending text only appears after the
        // screen's scheduled payment checks have run.
        poll(() -> !Stand.onScreen("等待支付确认").isEmpty());
        assertEquals("pending", api.get("membership/payments/" + a.paymentNumber).getString("status"));
        // The number is kept in a local so the later server lookup uses the order shown while
        // pending, whatever the activity holds after the order expires.
        String number = a.paymentNumber;
        poll(() -> "订单已过期，请重新开通".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(Stand.onScreen("确认开通").isEmpty());
        assertEquals("expired", api.get("membership/payments/" + number).getString("status"));
        // A paid tier of 0 shows that the expired order granted no membership.
        assertEquals(0, MemberIdentityCard.paidTier(api.get("membership")));
    }

    @Test public void rechargeAttemptStaysPendingAndTheLedgerShowsOnlyWhatHappened() throws Exception {
        MembershipActivity m = Robolectric.buildActivity(MembershipActivity.class).setup().get();
        Stand.tap(m, "充值积分");
        Intent recharge = Shadows.shadowOf(m).getNextStartedActivity();
        PointsRechargeActivity r = Robolectric.buildActivity(PointsRechargeActivity.class, recharge).setup().get();
        Stand.await(() -> Stand.shows(r, "可用积分") && Stand.shows(r, "200") && Stand.shows(r, "立即充值 · ¥10"));
        Stand.tap(r, "500 积分");
        Stand.tap(r, "立即充值 · ¥45");
        Stand.await(() -> !Stand.onScreen("确认充值").isEmpty() && !Stand.onScreen("¥45.00").isEmpty());
        poll(() -> !Stand.onScreen("等待支付确认，完成后积分自动到账").isEmpty());
        // The balance is still the 200 shown on the recharge screen, because the 500-point
        // recharge never left the pending state.
        assertEquals(200, api.get("membership/payments/recharge").getLong("balance"));
        // This job is posted straight to the server so the ledger gets a charge besides the
        // sign-up grant; later the test expects 200 − 10 = 190 points.
        api.post("image/jobs", new JSONObject().put("prompt", "海边的灯塔").put("model", "img-paint-3").put("duration", 0).put("ratio", "1:1"));

        // A second membership screen is opened with openPoints set, and the test then expects the
        // points balance and the ledger on it directly.
        MembershipActivity home = Robolectric.buildActivity(MembershipActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MembershipActivity.class).putExtra("openPoints", true)).setup().get();
        poll(() -> !Stand.onScreen("当前可用积分").isEmpty());
        assertFalse(Stand.onScreen("新用户赠送积分").isEmpty());
        assertFalse(Stand.onScreen("+200").isEmpty());
        assertFalse(Stand.onScreen("2 笔").isEmpty());
        // The filter keeps only a view whose whole text is the label, not other views that
        // onScreen returns for it.
        Stand.onScreen("使用").stream().filter(t -> t.getText().toString().equals("使用")).findFirst().get().performClick();
        Stand.await(() -> !Stand.onScreen("图片生成 · 灵动绘图").isEmpty() && !Stand.onScreen("-10").isEmpty());
        JSONObject member = api.get("membership");
        assertEquals(190, member.getLong("points"));
        // There are two entries, the grant and the image charge; the pending recharge adds none.
        assertEquals(2, member.getJSONArray("ledger").length());
    }

    @Test public void rulesShowTheServersText() throws Exception {
        MembershipActivity a = Robolectric.buildActivity(MembershipActivity.class).setup().get();
        Stand.tap(a, "会员说明");
        Stand.await(() -> !Stand.onScreen("支付订单超时未完成会自动关闭").isEmpty());
    }
}
