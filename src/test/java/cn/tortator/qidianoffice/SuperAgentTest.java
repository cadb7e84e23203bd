/*
 * Runs ScriptChatActivity's creative flow by its on-screen buttons: script, storyboard review,
 * character images, video setup, clip generation and final review. After each stage the server's
 * flow record is checked through NativeApi. storyboardUpForReview and approveStoryboardAndImages
 * chain the UI steps that later tests start from. approvedAgentFlow and post reach the same stages
 * over the API alone, so the archive screen (CreativeFlowActivity) and the download queue with
 * DownloadProgressActivity can be tested without the chat screen. Each post carries the flow's
 * current revision, read just before it is sent.
 */
package cn.tortator.qidianoffice;

import static org.junit.Assert.*;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDownloadManager;

/** The super agent (超级智能体) against the stand-in's creative flows: the chat screen, the archive screen and downloads. */
@RunWith(RobolectricTestRunner.class)
public class SuperAgentTest {
    /**
     * Sent both as the chat input and as topic and brief in approvedAgentFlow.
     */
    static final String TOPIC = "公司庆功宴上，领导把实习生做的方案说成自己的。实习生没有争辩，只是把投屏切回了自己的版本。";
    NativeApi api;

    @Before public void signIn() throws Exception { api = Stand.signIn(RuntimeEnvironment.getApplication(), "导演" + System.nanoTime() % 10000); }

    /**
     * Used as a supplier, so each poll in Stand.click reads the current decor view.
     */
    static View screen(android.app.Activity a) { return a.getWindow().getDecorView(); }

    /**
     * Gives "" while no flow has loaded yet, so the equals checks in waits can run before the
     * first load.
     */
    static String flowStatus(ScriptChatActivity a) { return a.flowInfo == null ? "" : a.flowInfo.optString("status"); }

    /** The agent screen as the home opens it, a 15-second script (one clip) sent, approved, and its storyboard up for review. */
    static ScriptChatActivity storyboardUpForReview() throws Exception {
        // Picks 15 seconds in the duration dialog before sending, so the flow has one clip.
        // Stand::dialog is passed as a supplier, so the dialog is looked up again while it opens.
        ScriptChatActivity a = Robolectric.buildActivity(ScriptChatActivity.class).setup().get();
        Stand.click(() -> screen(a), "创作参数");
        Stand.click(() -> screen(a), "成片时长");
        Stand.click(Stand::dialog, "15 秒");
        a.input.setText(TOPIC);
        Stand.click(() -> screen(a), "发送");
        Stand.pump(() -> Stand.exact(screen(a), "确认这版剧本") != null);
        Stand.click(() -> screen(a), "确认这版剧本");
        Stand.pump(() -> Stand.exact(screen(a), "分镜审核通过，制作人物图") != null);
        return a;
    }

    /**
     * Approves the storyboard, checks that the character image for 领导 is shown, approves the
     * images, and waits for status awaiting_video_setup before opening the video step.
     */
    static void approveStoryboardAndImages(ScriptChatActivity a) throws Exception {
        Stand.click(() -> screen(a), "分镜审核通过，制作人物图");
        Stand.pump(() -> Stand.exact(screen(a), "审核通过") != null);
        assertTrue(Stand.shows(a, "人物1 · 领导"));
        Stand.click(() -> screen(a), "审核通过");
        Stand.pump(() -> flowStatus(a).equals("awaiting_video_setup"));
        Stand.click(() -> screen(a), "视频生成");
    }

    static void chooseVideoModel(ScriptChatActivity a, String row) throws Exception {
        // The 生成参数 entry is reached through the 创作参数 panel; the panel is opened only when the
        // entry is not already on screen.
        if (Stand.exact(screen(a), "生成参数") == null) Stand.click(() -> screen(a), "创作参数");
        Stand.click(() -> screen(a), "生成参数");
        Stand.click(Stand::dialog, "视频模型");
        Stand.click(Stand::dialog, row);
        Stand.click(Stand::dialog, "完成");
    }

    /**
     * A fresh read of the flow from the server, not the activity's cached flowInfo.
     */
    JSONObject flow(String id) throws Exception { return api.get("creative-flows/" + id).getJSONObject("flow"); }

    @Test public void anAgentJobGoesFromItsApprovedScriptThroughEveryReviewToDone() throws Exception {
        ScriptChatActivity a = storyboardUpForReview();
        assertTrue(Stand.shows(a, "画面流畅运镜流畅"));
        approveStoryboardAndImages(a);
        Stand.click(() -> screen(a), "准备片段列表");
        Stand.click(() -> screen(a), "提交生成");
        // This button appears once a generated clip is up for review.
        Stand.pump(() -> Stand.exact(screen(a), "确认通过") != null);
        Stand.click(() -> screen(a), "确认通过");
        Stand.pump(() -> flowStatus(a).equals("done"));
        assertTrue(Stand.shows(a, "查看成片详情"));
        JSONObject done = flow(a.flowInfo.getString("id"));
        assertEquals("done", done.getString("status"));
        // The flow stays linked to the chat's script job.
        assertEquals(a.jobId, done.getString("scriptJobId"));
        assertEquals("approved", done.getJSONArray("videos").getJSONObject(0).getString("status"));
        assertTrue(done.getJSONArray("videos").getJSONObject(0).getString("mediaUrl").startsWith("https://app.example/api/video/media/"));
    }

    @Test public void aStoryboardSentBackWithFeedbackIsRemadeWithIt() throws Exception {
        ScriptChatActivity a = storyboardUpForReview();
        int before = a.flowInfo.getInt("revision");
        Stand.click(() -> screen(a), "未通过，填写修改意见");
        Stand.await(() -> Stand.exact(Stand.dialog(), "提交修改并重新制作") != null);
        // Every text contains "", so this lists every TextView in the dialog, and the first
        // EditText among them is the feedback field.
        EditText feedback = (EditText) Stand.texts(Stand.dialog(), "").stream().filter(v -> v instanceof EditText).findFirst().get();
        // One character is below the 3-character minimum, so the submit below must be refused with
        // a field error.
        feedback.setText("短");
        Stand.click(Stand::dialog, "提交修改并重新制作");
        assertEquals("请填写3至1000字修改意见", String.valueOf(feedback.getError()));
        feedback.setText("第一段的动作写得更具体一些");
        Stand.click(Stand::dialog, "提交修改并重新制作");
        // Waits both for the remade storyboard to carry the feedback and for the status to return
        // to review, so the assertions below see the finished remake.
        Stand.pump(() -> a.flowInfo != null && a.flowInfo.optString("storyboard").contains("调整：第一段的动作写得更具体一些")
                && flowStatus(a).equals("awaiting_storyboard_review"));
        assertTrue(Stand.shows(a, "调整：第一段的动作写得更具体一些"));
        JSONObject remade = flow(a.flowInfo.getString("id"));
        assertTrue(remade.getInt("revision") > before);
        // The newest archive entry keeps the feedback as its reason.
        assertEquals("第一段的动作写得更具体一些", remade.getJSONArray("archive").getJSONObject(0).getString("reason"));
    }

    @Test public void aClipTooLongForTheChosenChannelFailsAndRetriesAfterSwitchingInGenerationSettings() throws Exception {
        ScriptChatActivity a = storyboardUpForReview();
        approveStoryboardAndImages(a);
        chooseVideoModel(a, "高清视频 · 40 积分");
        // The choice reaches the screen's flow, is saved locally in GenerationSettings, and
        // becomes the server's preferred model, as the next asserts check.
        Stand.await(() -> "vid-pro".equals(a.flowInfo == null ? "" : a.flowInfo.optString("videoModel")));
        assertEquals("vid-pro", GenerationSettings.load(a).videoId);
        String id = a.flowInfo.getString("id");
        assertEquals("vid-pro", flow(id).getString("preferredVideoModel"));
        Stand.click(() -> screen(a), "准备片段列表");
        Stand.click(() -> screen(a), "提交生成");
        // The one clip is 15 seconds, beyond this model's 10-second limit, so generation fails and
        // offers a retry.
        Stand.pump(() -> flowStatus(a).equals("failed") && Stand.exact(screen(a), "重试当前制作步骤") != null);
        assertTrue(Stand.shows(a, "超出「高清视频」最长 10 秒"));
        // Switching to the standard model before retrying lets the same 15-second clip through to
        // review.
        chooseVideoModel(a, "标准视频 · 20 积分");
        Stand.await(() -> "vid-standard".equals(a.flowInfo.optString("videoModel")));
        Stand.click(() -> screen(a), "重试当前制作步骤");
        Stand.pump(() -> Stand.exact(screen(a), "确认通过") != null);
        JSONObject retried = flow(id);
        assertEquals("vid-standard", retried.getString("videoModel"));
        assertEquals("awaiting_review", retried.getJSONArray("videos").getJSONObject(0).getString("status"));
    }

    /** An agent job approved through the API: its flow's id. Each step reads the flow once, as a screen would. */
    String approvedAgentFlow() throws Exception {
        JSONObject body = new JSONObject().put("topic", TOPIC).put("brief", TOPIC).put("skillId", "workplace-twist")
                .put("durationSeconds", 15).put("scriptOnly", false).put("imageModelId", "").put("videoModelId", "").put("aspectRatio", "4:3");
        String job = api.productionPost("jobs", body, UUID.randomUUID().toString()).getJSONObject("job").getString("id");
        for (int i = 0; i < 3; i++) api.productionGet("jobs/" + job);
        // Approves revision 1 with the 15 seconds set above.
        api.productionPost("jobs/" + job + "/approve", new JSONObject().put("scriptRevision", 1).put("totalSeconds", 15), "");
        JSONArray items = api.get("creative-flows").getJSONArray("items");
        // The flow is found by its scriptJobId. Without a match, the approval did not create a
        // flow.
        for (int i = 0; i < items.length(); i++)
            if (job.equals(items.getJSONObject(i).optString("scriptJobId"))) return items.getJSONObject(i).getString("id");
        throw new AssertionError("no flow for the approved job");
    }

    JSONObject post(String id, String action, JSONObject body) throws Exception {
        // JSONObject.put returns the same body, so the caller's object gets the revision read just
        // before posting. Each post therefore carries the latest revision, even right after an
        // earlier post.
        return api.post("creative-flows/" + id + "/" + action, body.put("revision", flow(id).getInt("revision"))).getJSONObject("flow");
    }

    @Test public void theArchiveOpensTheProjectOfAScriptJobWithItsSections() throws Exception {
        String id = approvedAgentFlow();
        String job = flow(id).getString("scriptJobId");
        CreativeFlowActivity list = Robolectric.buildActivity(CreativeFlowActivity.class).setup().get();
        // The list screen shows the entry as a confirmed script with its storyboard awaiting
        // review.
        Stand.await(() -> Stand.shows(list, "已确认剧本 · 点击查看") && Stand.shows(list, "分镜待审核"));
        CreativeFlowActivity cf = Robolectric.buildActivity(CreativeFlowActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), CreativeFlowActivity.class).putExtra("scriptJobId", job)).setup().get();
        Stand.await(() -> Stand.shows(cf, "分镜待审核"));
        assertEquals(id, cf.flowId);
        assertTrue(Stand.shows(cf, "分镜描绘词"));
        Stand.click(() -> screen(cf), "分镜描绘词");
        // Clicking a section opens a new screen for it, with flowId and section "02", rather than
        // expanding in place.
        Intent section = Shadows.shadowOf(cf).getNextStartedActivity();
        assertEquals(id, section.getStringExtra("flowId"));
        assertEquals("02", section.getStringExtra("section"));
        CreativeFlowActivity page = Robolectric.buildActivity(CreativeFlowActivity.class, section).setup().get();
        Stand.await(() -> Stand.shows(page, "片段1（0-15秒）"));
    }

    @Test public void downloadAllQueuesEveryFileAndTheProgressPageListsThem() throws Exception {
        String id = approvedAgentFlow();
        flow(id);
        // Approves the storyboard with img-basic, approves the images, sets up video with
        // vid-standard at 4:3, then submits clip 0, so the flow has images and a video to
        // download.
        post(id, "review", new JSONObject().put("stage", "storyboard").put("decision", "approve").put("imageModel", "img-basic"));
        flow(id);
        post(id, "review", new JSONObject().put("stage", "images").put("decision", "approve").put("approveOnly", true));
        post(id, "review", new JSONObject().put("stage", "video_setup").put("decision", "approve").put("videoModel", "vid-standard").put("videoRatio", "4:3"));
        post(id, "segment", new JSONObject().put("index", 0).put("action", "submit").put("prompt", "").put("feedback", ""));
        JSONObject ready = flow(id);
        // One download per image and per video; the button label below includes this count.
        int files = ready.getJSONArray("images").length() + ready.getJSONArray("videos").length();
        CreativeFlowActivity cf = Robolectric.buildActivity(CreativeFlowActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), CreativeFlowActivity.class).putExtra("flowId", id)).setup().get();
        // Robolectric's download manager hands out id 0 first; the system's ids start at 1, and the app refuses 0.
        DownloadManager manager = (DownloadManager) cf.getSystemService(Context.DOWNLOAD_SERVICE);
        // Removing the throwaway request at once keeps it out of the request count checked below.
        manager.remove(manager.enqueue(new DownloadManager.Request(android.net.Uri.parse("https://app.example/"))));
        Stand.click(() -> screen(cf), "全部下载（" + files + " 个成品）");
        // The progress page starts after the requests are queued; the wait keeps the count
        // assertion from running early.
        Stand.await(() -> Shadows.shadowOf(cf).peekNextStartedActivity() != null);
        Intent progress = Shadows.shadowOf(cf).getNextStartedActivity();
        assertEquals(DownloadProgressActivity.class.getName(), progress.getComponent().getClassName());
        ShadowDownloadManager downloads = Shadows.shadowOf(manager);
        assertEquals(files, downloads.getRequestCount());
        JSONArray entries = new JSONArray(progress.getStringExtra("entries"));
        for (int i = 0; i < entries.length(); i++) {
            // Each entry's downloadId maps to a queued request for an image or video media URL
            // ending in a 36-character id.
            String url = Shadows.shadowOf(downloads.getRequest(entries.getJSONObject(i).getLong("downloadId"))).getUri().toString();
            assertTrue(url, url.matches("https://app\\.example/api/(image|video)/media/[a-f0-9-]{36}"));
        }
        // Marking one request successful should make the page report 1 of the total done.
        Shadows.shadowOf(downloads.getRequest(entries.getJSONObject(0).getLong("downloadId"))).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        DownloadProgressActivity page = Robolectric.buildActivity(DownloadProgressActivity.class, progress).setup().get();
        Stand.await(() -> Stand.shows(page, "已完成 1 / " + files + " 个文件"));
        assertTrue(Stand.shows(page, "人物图 1"));
        assertTrue(Stand.shows(page, "视频片段 1"));
        assertTrue(Stand.shows(page, "已保存到手机"));
    }
}
