/*
 * Runs DistributionActivity and DistributionHome under Robolectric with the app signed in and a
 * DistributionClient that sets up accounts, uploads and jobs outside the screen. Each test opens
 * one page through the distributionPage extra: 0 is the user centre, 1 upload and publish, 2
 * accounts, 3 job records, as these tests use them. The flows cover publishing an upload,
 * connecting an account through the QR sheet and its code, cancelling a scheduled job, syncing
 * metrics, and the home card's totals, which are checked against sums computed from the client's
 * overview and metrics.
 */
package cn.tortator.qidianoffice;

import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;

/** The distribution centre and the home's distribution card, against the distribution stand-in. */
@RunWith(RobolectricTestRunner.class)
public class DistributionActivityTest {
    Context app = RuntimeEnvironment.getApplication();
    DistributionClient client;

    @Before public void signIn() throws Exception {
        Stand.signIn(app, "分发" + System.nanoTime() % 10000);
        client = new DistributionClient(app);
    }

    DistributionActivity open(int page) {
        // The page number travels as the distributionPage extra; setup() takes the activity
        // through create, start and resume.
        return Robolectric.buildActivity(DistributionActivity.class, new Intent(app, DistributionActivity.class).putExtra("distributionPage", page)).setup().get();
    }

    /**
     * The root view of the dialog window showing this text, so the inputs inside it can be found.
     */
    static View sheet(String part) { return Stand.inDialog(part).getRootView(); }

    @Test public void uploadedVideoIsPublishedToAConnectedAccountAndShowsInTheRecords() throws Exception {
        Stand.connect(client, "douyin", "主账号");
        DistributionActivity a = open(1);
        Stand.tap(a, "选择视频上传");
        ShadowActivity.IntentForResult pick = Shadows.shadowOf(a).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.intent.getAction());
        // The picker result is delivered by hand, with Stand.VIDEO as the chosen document.
        Shadows.shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Stand.VIDEO));
        Stand.await(() -> Stand.shows(a, "上传完成 100%") && Stand.shows(a, "video.mp4"));
        assertEquals(100, Stand.find(a.getWindow().getDecorView(), ProgressBar.class, "").getProgress());
        Stand.find(a.getWindow().getDecorView(), EditText.class, "视频标题").setText("春日骑行");
        // Ticking the connected account makes the job target it.
        Stand.find(a.getWindow().getDecorView(), CheckBox.class, "主账号").performClick();
        Stand.tap(a, "确认并发布");
        Stand.tapDialog("确认提交");
        // Confirming creates a job that starts in the publishing state.
        Stand.await(() -> Stand.inDialog("已创建分发任务") != null && Stand.shows(a, "春日骑行") && Stand.shows(a, "抖音 · 正在发布"));
        Stand.tap(a, "刷新");
        // After two refreshes the job reports that it is done.
        Stand.tap(a, "刷新");
        Stand.await(() -> Stand.shows(a, "抖音 · 处理完成") && Stand.shows(a, "已在抖音发布"));
    }

    @Test public void accountIsConnectedThroughTheQrSheetWithItsSmsCode() throws Exception {
        DistributionActivity a = open(2);
        Stand.tap(a, "＋ 添加平台账号");
        Stand.await(() -> Stand.inDialog("生成登录二维码") != null);
        Stand.find(sheet("生成登录二维码"), Spinner.class, "").setSelection(2);
        // The label is unique per run, since the code sent to it is looked up by that label.
        String label = "视频号" + System.nanoTime() % 100000;
        Stand.find(sheet("生成登录二维码"), EditText.class, "账号备注").setText(label);
        Stand.tapDialog("生成登录二维码");
        Stand.await(() -> Stand.inDialog("请使用对应平台 App 扫码确认") != null);
        Stand.tapDialog("保存二维码");
        Intent save = Shadows.shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, save.getAction());
        File png = new File(app.getCacheDir(), "qr.png");
        // The QR image is saved to a file in the cache dir, given back as the create-document
        // result.
        Shadows.shadowOf(a).receiveResult(save, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
        // ISO-8859-1 maps each byte to one character, so the first four bytes are compared with
        // the PNG signature.
        assertEquals("\u0089PNG", new String(Files.readAllBytes(png.toPath()), 0, 4, "ISO-8859-1"));
        // The next poll, 2.5 s on, counts as scanned; 视频号 then asks for the code sent by SMS.
        Stand.await(() -> { Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500)); return Stand.inDialog("短信验证码") != null; });
        Stand.find(sheet("短信验证码"), EditText.class, "如提示短信验证").setText(Stand.code("platform", label));
        Stand.tapDialog("提交验证码");
        // Each poll advances the main looper by 2.5 s until the sheet reports the account
        // connected.
        Stand.await(() -> { Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500)); return Stand.inDialog("账号已连接") != null; });
        Stand.await(() -> Stand.shows(a, "视频号 · " + label) && Stand.shows(a, "已连接"));
    }

    @Test public void scheduledJobIsCancelledFromTheRecords() throws Exception {
        // The account is connected and the video uploaded through the client, so the screen only
        // has to show the record.
        String account = Stand.connect(client, "bilibili", "B站号"), asset = client.upload(app, Stand.VIDEO).getString("id");
        client.call("publish", "POST", new JSONObject().put("asset_id", asset).put("title", "周末预告")
                .put("account_ids", new JSONArray().put(account)).put("scheduled_at", System.currentTimeMillis() / 1000 + 3600));
        DistributionActivity a = open(3);
        Stand.await(() -> Stand.shows(a, "哔哩哔哩 · 待定时发布"));
        Stand.tap(a, "取消预约");
        Stand.tapDialog("取消预约");
        Stand.await(() -> Stand.shows(a, "哔哩哔哩 · 已取消"));
        // A cancelled job no longer offers to be cancelled.
        assertFalse(Stand.shows(a, "取消预约"));
    }

    @Test public void userCentreShowsCountsAndSyncsTheMetrics() throws Exception {
        Stand.published(app, client, "城市夜景", "kuaishou");
        DistributionActivity a = open(0);
        // Before any sync, plays and likes read 暂无数据 rather than zero.
        Stand.await(() -> Stand.shows(a, "已收录 1 个作品") && Stand.shows(a, "播放 暂无数据 · 点赞 暂无数据"));
        // At this point exactly four labels on the page read "1".
        assertEquals(List.of("1", "1", "1", "1"), exact(a.getWindow().getDecorView(), "1"));
        Stand.tap(a, "同步最新数据");
        Stand.await(() -> Stand.inDialog("数据同步完成") != null);
        // The first platform's work of the first video, filled in by the sync.
        JSONObject work = client.call("metrics", "GET", null).getJSONArray("videos").getJSONObject(0).getJSONArray("platforms").getJSONObject(0).getJSONObject("work");
        assertTrue(work.optLong("views") > 0);
        Stand.await(() -> Stand.shows(a, "播放 " + work.optLong("views") + " · 点赞 " + work.optLong("likes") + " · 评论 " + work.optLong("comments")));
    }

    /** The texts under root that are exactly one of values, in order. */
    static List<String> exact(View root, String... values) {
        List<String> all = List.of(values);
        return Stand.texts(root, "").stream().map(t -> t.getText().toString()).filter(all::contains).collect(java.util.stream.Collectors.toList());
    }

    /**
     * Values of 10000 and up are shown in 万 with one decimal: 12345 gives "1.2万", while 9999 stays
     * "9999".
     */
    static String shown(long value) { return value >= 10000 ? String.format(java.util.Locale.CHINA, "%.1f万", value / 10000.0) : String.valueOf(value); }

    @Test public void homeCardTotalsComeFromTheAccountsAndTheirPublishedWorks() throws Exception {
        Stand.published(app, client, "山间晨雾", "douyin", "xiaohongshu");
        // A bare Activity hosts the card, so DistributionActivity is not involved.
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        boolean[] opened = {false};
        // Before the first sync the platforms have reported nothing: no totals, not zeros.
        View card = DistributionHome.build(a, client.call("overview", "GET", null), client.call("metrics", "GET", null), false, true, () -> opened[0] = true);
        assertEquals(2, Stand.texts(card, "粉丝 0").size());
        // With nothing synced, one count reads 0 and the other three totals read "—".
        assertEquals(List.of("0", "—", "—", "—"), exact(card, "0", "—"));
        assertEquals(5, Stand.texts(card, "播放 —").size());
        client.call("metrics/sync", "POST", null);
        JSONObject accounts = client.call("overview", "GET", null), metrics = client.call("metrics", "GET", null);
        card = DistributionHome.build(a, accounts, metrics, false, true, () -> opened[0] = true);
        long followers = 0, views = 0, likes = 0, comments = 0;
        // Followers are summed over every account in the overview.
        for (int i = 0; i < accounts.getJSONArray("accounts").length(); i++) followers += accounts.getJSONArray("accounts").getJSONObject(i).getLong("follower_count");
        JSONArray works = metrics.getJSONArray("videos").getJSONObject(0).getJSONArray("platforms");
        // Views, likes and comments are summed over each platform work of the one published video.
        for (int i = 0; i < works.length(); i++) {
            JSONObject work = works.getJSONObject(i).getJSONObject("work");
            views += work.getLong("views");
            likes += work.getLong("likes");
            comments += work.getLong("comments");
        }
        // The card's four headline totals match these sums, formatted the way shown() formats
        // them.
        assertEquals(List.of(shown(followers), shown(views), shown(likes), shown(comments)), exact(card, shown(followers), shown(views), shown(likes), shown(comments)));
        // The two platforms the video went to each show one bound account.
        assertEquals(2, Stand.texts(card, "1 个账号").size());
        assertEquals(3, Stand.texts(card, "未绑定账号").size());
        assertEquals(3, Stand.texts(card, "粉丝 —").size());
        List<TextView> link = Stand.texts(card, "分发中心");
        // Tapping the first 分发中心 text must fire the callback.
        link.get(0).performClick();
        assertTrue(opened[0]);
    }
}
