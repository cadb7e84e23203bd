/*
 * Tests the video studio screen against the server reached through NativeApi, with a fresh account
 * signed in before each test. open() starts VideoGenerationActivity with a featureId and an
 * optional seed prompt, then waits until the balance line, the model spinner and an enabled submit
 * button are all present. From there the tests drive the form through taps and Stand helpers and
 * check both the screen and the server's jobs, draft and points balance. The cases cover a full
 * run with a reference image, playback and saving, plus refusals for an empty prompt, an
 * unaffordable job and a missing reference token. They also cover refilling the form from a draft
 * and deleting only finished videos.
 */
package cn.tortator.qidianoffice;

import static org.junit.Assert.*;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;

/** The video studio as the home and the script chat open it, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class VideoGenerationActivityTest {
    NativeApi api;

    /**
     * Runs before every test. The 200-point starting balance checked below matches the account
     * server's default welcome points.
     */
    @Before public void signIn() throws Exception { api = Stand.signIn(RuntimeEnvironment.getApplication(), "导演" + System.nanoTime() % 10000); }

    VideoGenerationActivity open(String seedPrompt) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoGenerationActivity.class)
                .putExtra("featureId", "video-generation").putExtra("seedPrompt", seedPrompt);
        VideoGenerationActivity a = Robolectric.buildActivity(VideoGenerationActivity.class, intent).setup().get();
        // Callers get the screen only once the balance prefix, a model and an enabled submit
        // button are present, so every test starts from a usable form.
        Stand.await(() -> Stand.shows(a, "可用积分 ") && a.model != null && a.submit.isEnabled());
        return a;
    }

    /** Picks a model the way the model picker does. */
    static void pickModel(VideoGenerationActivity a, String name) throws Exception {
        // Matches the spinner's displayed labels. When no label matches, the selection stays as it
        // was. idle() then runs the selection listeners posted to the main looper.
        for (int i = 0; i < a.model.getCount(); i++) if (a.model.getItemAtPosition(i).equals(name)) a.model.setSelection(i);
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    @Test public void videoWithAReferenceImageRunsToDonePlaysAndIsSaved() throws Exception {
        VideoGenerationActivity a = open("海边日落，镜头缓慢推进");
        // The default model at its default duration costs 20 of the 200 points.
        Stand.await(() -> Stand.shows(a, "可用积分 200 · 本次消耗 20 积分"));
        assertEquals("海边日落，镜头缓慢推进", a.prompt.getText().toString());
        Stand.pickPng(a, "＋ 参考图");
        Stand.await(() -> Stand.shows(a, "＋ 参考图 1/1"));
        Stand.tap(a, "生成");
        Stand.await(() -> Stand.shows(a, "排队中") && Stand.shows(a, "本次生成") && Stand.shows(a, "已提交，正在排队"));
        // Three later(4) steps must carry the job from 排队中 through 生成中 to a finished state with a
        // save button.
        Stand.later(4);
        Stand.await(() -> Stand.shows(a, "生成中"));
        Stand.later(4);
        Stand.later(4);
        Stand.await(() -> Stand.shows(a, "保存视频"));
        assertTrue(Stand.shows(a, "已完成"));
        assertTrue(Stand.shows(a, "灵动极速 视频"));

        JSONObject job = api.get("video/jobs").getJSONArray("jobs").getJSONObject(0);
        assertEquals("done", job.getString("status"));
        // 200 - 20 = 180, so the job was charged exactly once.
        assertEquals(180, api.get("points").getInt("balance"));
        JSONObject draft = api.get("video/jobs/" + job.getString("id") + "/draft").getJSONObject("draft");
        assertEquals(1, draft.getJSONArray("referenceIds").length());
        // The draft keeps the single picked image and the default five-second duration.
        assertEquals(5, draft.getInt("duration"));

        // Inline players are keyed by job id, and the poster must load before play is tapped.
        VideoGenerationActivity.InlinePlayer player = a.inlinePlayers.get(job.getString("id"));
        Stand.await(() -> player.poster.getDrawable() != null);
        Stand.tap(a, "点击播放");
        // Tapping play first shows the loading text on the player.
        assertEquals("成片加载中", player.state.getText().toString());

        Stand.tap(a, "保存视频");
        assertEquals("已添加到手机的下载任务", ShadowToast.getTextOfLatestToast());
        DownloadManager downloads = (DownloadManager) a.getSystemService(Context.DOWNLOAD_SERVICE);
        // The first download request must point at the job's mediaUrl.
        assertEquals(job.getString("mediaUrl"), Shadows.shadowOf(Shadows.shadowOf(downloads).getRequest(0)).getUri().toString());
    }

    @Test public void emptyPromptIsRefusedOnTheScreen() throws Exception {
        VideoGenerationActivity a = open(null);
        Stand.await(() -> a.submit.isEnabled());
        Stand.tap(a, "生成");
        // The refusal happens on the form itself, as a field error, and no job reaches the server.
        assertEquals("请填写画面描述", a.prompt.getError().toString());
        assertEquals(0, api.get("video/jobs").getJSONArray("jobs").length());
    }

    @Test public void jobTheBalanceCannotPayIsRefusedWithTheServersMessage() throws Exception {
        VideoGenerationActivity a = open("雨夜街头，霓虹倒影，长镜头");
        pickModel(a, "灵动影院 电影级");
        // The cinema model costs 260, more than the 200 available. The toast is the text the
        // account's points method refuses a charge with.
        Stand.await(() -> Stand.shows(a, "可用积分 200 · 本次消耗 260 积分"));
        Stand.tap(a, "生成");
        Stand.await(() -> "积分不足，请先充值".equals(ShadowToast.getTextOfLatestToast()));
        // A refused job leaves the balance and the job list unchanged.
        assertEquals(200, api.get("points").getInt("balance"));
        assertEquals(0, api.get("video/jobs").getJSONArray("jobs").length());
    }

    @Test public void referenceSyntaxModelNeedsTheTokenInThePrompt() throws Exception {
        VideoGenerationActivity a = open("主角从门口走进来");
        pickModel(a, "灵动导演 多素材");
        // This model accepts up to four reference images, and a picked image shows as an @图片1
        // chip.
        Stand.await(() -> Stand.shows(a, "＋ 参考图 0/4"));
        Stand.pickPng(a, "＋ 参考图");
        Stand.await(() -> Stand.shows(a, "@图片1"));
        Stand.tap(a, "生成");
        // Submitting is refused while the prompt does not mention the picked image's token.
        assertEquals("请在画面描述中引用所选素材，点击素材编号即可插入", ShadowToast.getTextOfLatestToast());
        // The cursor goes to the end, so tapping the chip appends the token followed by a space.
        a.prompt.setSelection(a.prompt.length());
        Stand.tap(a, "@图片1");
        assertEquals("主角从门口走进来@图片1 ", a.prompt.getText().toString());
        Stand.tap(a, "生成");
        Stand.await(() -> Stand.shows(a, "排队中"));
        JSONObject job = api.get("video/jobs").getJSONArray("jobs").getJSONObject(0);
        assertEquals("灵动导演 多素材", job.getString("modelName"));
        // 200 - 140 = 60, so this job was charged 60 points.
        assertEquals(140, api.get("points").getInt("balance"));
    }

    @Test public void editRefillsTheFormFromTheDraft() throws Exception {
        // The job is created directly through the API with the model id vid-director-1. The form
        // must show the matching display name, 12 秒, 9:16 and the motion parameter taken from the
        // draft.
        JSONObject job = api.post("video/jobs", new JSONObject().put("prompt", "山谷晨雾，航拍掠过").put("model", "vid-director-1")
                .put("duration", 12).put("ratio", "9:16").put("modelParams", new JSONObject().put("motion", "high"))
                .put("referenceIds", new JSONArray()).put("requestKey", java.util.UUID.randomUUID().toString())).getJSONObject("job");
        VideoGenerationActivity a = open(null);
        Stand.await(() -> Stand.shows(a, "山谷晨雾，航拍掠过"));
        Stand.tap(a, "编辑");
        Stand.await(() -> a.prompt.getText().toString().equals("山谷晨雾，航拍掠过"));
        assertEquals("灵动导演 多素材", a.model.getSelectedItem());
        assertEquals("12 秒", a.duration.getSelectedItem());
        assertEquals("9:16", a.ratio.getSelectedItem());
        assertEquals("high", a.parameterInputs.get("motion").getSelectedItem());
        // In edit mode the submit button reads 重新生成.
        assertEquals("重新生成", a.submit.getText().toString());
        Stand.tap(a, "重新生成");
        Stand.await(() -> {
            // Failures from the call count as not yet, so the wait simply retries.
            try { return api.get("video/jobs").getJSONArray("jobs").length() == 2; } catch (Exception e) { return false; }
        });
        // The newest job is listed first, and its id differs from the edited job's id, so
        // regenerating adds a job rather than replacing one.
        assertNotEquals(job.getString("id"), api.get("video/jobs").getJSONArray("jobs").getJSONObject(0).getString("id"));
    }

    @Test public void onlyAFinishedVideoCanBeDeleted() throws Exception {
        for (String prompt : new String[]{"第一段：城市天际线", "第二段：街角咖啡馆"})
            api.post("video/jobs", new JSONObject().put("prompt", prompt).put("model", "vid-swift-2").put("duration", 5).put("ratio", "16:9")
                    .put("requestKey", java.util.UUID.randomUUID().toString()));
        // Three list reads come between the first two posts and the third. The test then treats
        // only the third, newest job as unfinished.
        for (int i = 0; i < 3; i++) api.get("video/jobs");
        api.post("video/jobs", new JSONObject().put("prompt", "第三段：夜晚车流").put("model", "vid-swift-2").put("duration", 5).put("ratio", "16:9")
                .put("requestKey", java.util.UUID.randomUUID().toString()));
        VideoGenerationActivity a = open(null);
        Stand.await(() -> Stand.shows(a, "第三段：夜晚车流") && Stand.shows(a, "第一段：城市天际线"));
        java.util.List<android.widget.TextView> deletes = Stand.texts(a.getWindow().getDecorView(), "删除");
        assertEquals(3, deletes.size());
        // The first delete button belongs to the newest job, which must be disabled; the second,
        // for an earlier job, must be enabled.
        assertFalse(deletes.get(0).isEnabled());
        assertTrue(deletes.get(1).isEnabled());
        deletes.get(1).performClick();
        Stand.tapDialog("删除");
        Stand.await(() -> Stand.shows(a, "作品已删除"));
        JSONArray left = api.get("video/jobs").getJSONArray("jobs");
        assertEquals(2, left.length());
        // After the second job is deleted, two jobs remain, with the first job last in the list.
        assertEquals("第一段：城市天际线", left.getJSONObject(1).getString("prompt"));
    }
}
