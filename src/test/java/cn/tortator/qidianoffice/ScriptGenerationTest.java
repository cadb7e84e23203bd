/*
 * Drives script generation from start to end. ScriptChatActivity, in script mode or opened with
 * only a jobId, sends a topic; the production job runs on the server, and the test reads it back
 * with productionGet to match what the screen shows. send puts text in the input field and clicks
 * send. Stand.pump is used where the job has to pass through several server steps, and Stand.await
 * where one change is enough. The tests cover length and skill choice, revision after feedback,
 * stop, delete from the records, archive, failure after automatic retries, a stale approval, and
 * InlineScriptComposer working from pasted link text inside a NativeSheet hosted by
 * NativeActivity.
 */
package cn.tortator.qidianoffice;

import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Script generation (剧本生成) against the stand-in's production jobs: the chat screen and the inline composer. */
@RunWith(RobolectricTestRunner.class)
public class ScriptGenerationTest {
    /**
     * The topic ends with the youngest daughter paying, and the first test checks that the
     * generated script names "小女儿".
     */
    static final String TOPIC = "家庭聚餐上，三兄妹为父亲的住院费争执。最后是平时最没话语权的小女儿拿出了钱。";
    NativeApi api;

    @Before public void signIn() throws Exception { api = Stand.signIn(RuntimeEnvironment.getApplication(), "编剧" + System.nanoTime() % 10000); }

    static ScriptChatActivity scriptScreen() {
        return Robolectric.buildActivity(ScriptChatActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ScriptChatActivity.class).putExtra("scriptMode", true)).setup().get();
    }

    static void send(ScriptChatActivity a, String text) throws Exception {
        a.input.setText(text);
        Stand.click(() -> a.getWindow().getDecorView(), "发送");
    }

    @Test public void scriptModeWritesTheChosenLengthAndSkillThenApproves() throws Exception {
        ScriptChatActivity a = scriptScreen();
        Stand.click(() -> a.getWindow().getDecorView(), "创作参数");
        Stand.click(() -> a.getWindow().getDecorView(), "成片时长");
        Stand.click(Stand::dialog, "30 秒");
        // The skill dialog lists skillItems, so the test waits for them to load before opening it.
        Stand.await(() -> a.skillItems.length() > 0);
        Stand.click(() -> a.getWindow().getDecorView(), "剧本 Skill");
        Stand.click(Stand::dialog, "职场反转");
        send(a, TOPIC);
        Stand.pump(() -> Stand.shows(a, "确认这版剧本"));
        JSONObject job = api.productionGet("jobs/" + a.jobId).getJSONObject("job");
        assertEquals("awaiting_review", job.getString("status"));
        assertEquals("workplace-twist", job.getJSONObject("input").getJSONObject("scriptSkill").getString("id"));
        JSONArray segments = job.getJSONObject("artifacts").getJSONObject("script").getJSONArray("segments");
        int total = 0;
        // The segment lengths must add up to the chosen 30 seconds; how the time is split between
        // segments is not checked.
        for (int i = 0; i < segments.length(); i++) total += segments.getJSONObject(i).getInt("durationSeconds");
        assertEquals(30, total);
        assertTrue(Stand.shows(a, "小女儿"));
        Stand.click(() -> a.getWindow().getDecorView(), "确认这版剧本");
        // After approval the screen's own job object must reach done, and the server is then
        // checked as well.
        Stand.pump(() -> a.job != null && a.job.optString("status").equals("done"));
        assertEquals("done", api.productionGet("jobs/" + a.jobId).getJSONObject("job").getString("status"));
        assertFalse(Stand.shows(a, "确认这版剧本"));
    }

    @Test public void feedbackWhileAwaitingReviewRevisesToASecondRevision() throws Exception {
        ScriptChatActivity a = scriptScreen();
        send(a, TOPIC);
        Stand.pump(() -> Stand.shows(a, "确认这版剧本"));
        send(a, "结尾让小女儿多说一句话");
        // The wait needs both the second revision and the approve button back, since the button
        // reappears only once the revised script is ready for review.
        Stand.pump(() -> a.job.optJSONObject("artifacts").optInt("scriptRevision") == 2 && Stand.shows(a, "确认这版剧本"));
        assertTrue(Stand.shows(a, "按你的意见修改：结尾让小女儿多说一句话"));
        JSONObject job = api.productionGet("jobs/" + a.jobId).getJSONObject("job");
        assertEquals(2, job.getJSONObject("artifacts").getInt("scriptRevision"));
    }

    @Test public void stopCancelsTheRunningJob() throws Exception {
        ScriptChatActivity a = scriptScreen();
        send(a, TOPIC);
        // Stop is clicked right after sending, with no pump, so the job is still running when it
        // is cancelled.
        Stand.click(() -> a.getWindow().getDecorView(), "停止");
        Stand.await(() -> a.job != null && a.job.optString("status").equals("cancelled"));
        assertEquals("cancelled", api.productionGet("jobs/" + a.jobId).getJSONObject("job").getString("status"));
        // Once the job is cancelled, the send button is enabled again.
        assertTrue(a.send.isEnabled());
    }

    @Test public void deletingTheShownJobFromTheRecordsForgetsIt() throws Exception {
        ScriptChatActivity a = scriptScreen();
        send(a, TOPIC);
        Stand.await(() -> !a.jobId.isEmpty() && a.job != null);
        String id = a.jobId;
        Stand.click(() -> a.getWindow().getDecorView(), "记录");
        Stand.click(Stand::dialog, "删除");
        // The first delete is in the records dialog and the second confirms it.
        Stand.click(Stand::dialog, "删除");
        Stand.await(() -> Stand.shows(a, "记录已删除"));
        assertTrue(Stand.shows(a, "怎么用"));
        // The job id stored under jobKey in the activity's preferences is cleared to an empty
        // string, which is why a new screen opens on the guide.
        assertEquals("", a.getPreferences(Context.MODE_PRIVATE).getString(a.jobKey(), ""));
        assertEquals(0, api.productionGet("jobs").getJSONArray("jobs").length());
        // A new screen starts from the guide instead of the deleted job.
        ScriptChatActivity again = scriptScreen();
        assertTrue(Stand.shows(again, "怎么用"));
        assertEquals("", again.jobId);
    }

    @Test public void aJobOpenedByIdAloneShowsThatJob() throws Exception {
        // This job is made only through the API, as a 60-second, script-only job with the
        // family-satire skill, so the screen has nothing to go on but the id.
        String id = api.productionPost("jobs", new JSONObject().put("topic", TOPIC).put("brief", TOPIC).put("skillId", "family-satire")
                .put("durationSeconds", 60).put("scriptOnly", true), java.util.UUID.randomUUID().toString()).getJSONObject("job").getString("id");
        ScriptChatActivity a = Robolectric.buildActivity(ScriptChatActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ScriptChatActivity.class).putExtra("jobId", id)).setup().get();
        Stand.pump(() -> Stand.shows(a, "确认这版剧本"));
        assertTrue(Stand.shows(a, "你的创作要求"));
        assertEquals(id, a.jobId);
    }

    @Test public void archivingMovesTheJobToTheArchivedListAndBack() throws Exception {
        ScriptChatActivity a = scriptScreen();
        send(a, TOPIC);
        Stand.pump(() -> Stand.shows(a, "确认这版剧本"));
        Stand.click(() -> a.getWindow().getDecorView(), "归档");
        Stand.await(() -> Stand.shows(a, "已归档到成品存档"));
        // The archived=1 query lists only archived jobs, and the job leaves the normal list, so it
        // sits in exactly one of the two.
        assertEquals(a.jobId, api.productionGet("jobs?archived=1").getJSONArray("jobs").getJSONObject(0).getString("id"));
        assertEquals(0, api.productionGet("jobs").getJSONArray("jobs").length());
        Stand.click(() -> a.getWindow().getDecorView(), "取消归档");
        Stand.await(() -> Stand.shows(a, "复制剧本"));
        assertEquals(0, api.productionGet("jobs?archived=1").getJSONArray("jobs").length());
    }

    @Test public void aLengthTooShortForTheStoryFailsWithTheReasonAndRetriesOnRequest() throws Exception {
        ScriptChatActivity a = scriptScreen();
        Stand.click(() -> a.getWindow().getDecorView(), "创作参数");
        Stand.click(() -> a.getWindow().getDecorView(), "成片时长");
        Stand.click(Stand::dialog, "15 秒");
        // Four story beats in 15 seconds are expected to fail, with the screen reporting 3 rounds
        // of automatic retries.
        send(a, "开场吵架。中间翻旧账。然后摔门而去。最后又回来吃饭。");
        Stand.pump(() -> Stand.shows(a, "这次没有生成完成"));
        assertTrue(Stand.shows(a, "15 秒太短"));
        assertTrue(Stand.shows(a, "已自动重试 3 轮"));
        Stand.click(() -> a.getWindow().getDecorView(), "重新生成");
        // Retrying has to make the screen running again before it fails a second time.
        Stand.await(() -> a.running());
        Stand.pump(() -> Stand.shows(a, "这次没有生成完成"));
    }

    @Test public void aStaleApprovalShowsTheServersMessage() throws Exception {
        ScriptChatActivity a = scriptScreen();
        send(a, TOPIC);
        Stand.pump(() -> Stand.shows(a, "确认这版剧本"));
        // Revision 1 is approved through the API first, so the screen's own approval is stale. The
        // empty third argument passes an empty key.
        api.productionPost("jobs/" + a.jobId + "/approve", new JSONObject().put("scriptRevision", 1), "");
        Stand.click(() -> a.getWindow().getDecorView(), "确认这版剧本");
        Stand.await(() -> Stand.shows(a, "当前没有待确认的剧本"));
    }

    @Test public void composerWritesFromALinkAndApproves() throws Exception {
        Activity host = Robolectric.buildActivity(NativeActivity.class).setup().get();
        NativeSheet sheet = new InlineScriptComposer(host, api).show("剧本创作");
        View root = sheet.getWindow().getDecorView();
        List<TextView> fields = Stand.texts(root, "");
        EditText link = (EditText) fields.stream().filter(v -> v instanceof EditText).findFirst().get();
        link.setText("【饭桌上的房产证】 https://v.douyin.com/a1b2c3/ 复制此链接");
        Stand.click(() -> root, "开始创作");
        // Stand.exact is used so only a view whose text is exactly "审核通过" counts, not longer texts
        // that contain it.
        Stand.pump(() -> Stand.exact(root, "审核通过") != null);
        assertNotNull(Stand.exact(root, "复制全文"));
        Stand.click(() -> root, "审核通过");
        Stand.pump(() -> Stand.exact(root, "已完成") != null);
        JSONObject job = api.productionGet("jobs").getJSONArray("jobs").getJSONObject(0);
        assertEquals("done", job.getString("status"));
        assertTrue(job.getJSONObject("input").getString("sourceUrl").contains("https://v.douyin.com/a1b2c3/"));
        // The first piece of analysis evidence must mention the link's host, showing the composer
        // used the pasted link.
        assertTrue(job.getJSONObject("artifacts").getJSONObject("analysis").getJSONArray("evidence").getString(0).contains("v.douyin.com"));
    }
}
