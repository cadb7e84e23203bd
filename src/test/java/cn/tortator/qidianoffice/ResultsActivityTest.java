/*
 * Tests the works list. Jobs are made through the API with make and moved forward by listing them
 * with finish; then ResultsActivity is opened for the kind given in its "kind" extra. titles
 * collects the visible texts that contain a fragment, in view-tree order, and the tests read order
 * and counts from it. hasBitmap searches a view tree depth-first for an ImageView that shows a
 * BitmapDrawable. The tests cover merging all kinds, filter chips, a detail sheet with delete, and
 * paging of 50.
 */
package cn.tortator.qidianoffice;

import static org.junit.Assert.*;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** My works, as the home and the studios' 作品 open it, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class ResultsActivityTest {
    NativeApi api;

    @Before public void signIn() throws Exception { api = Stand.signIn(RuntimeEnvironment.getApplication(), "作者" + System.nanoTime() % 10000); }

    JSONObject make(String route, String model, int duration, String ratio, String prompt) throws Exception {
        // A fresh requestKey for each call makes every call a new job, even when two prompts are
        // equal. The method returns the "job" object.
        return api.post(route + "/jobs", new JSONObject().put("prompt", prompt).put("model", model).put("duration", duration)
                .put("ratio", ratio).put("requestKey", UUID.randomUUID().toString())).getJSONObject("job");
    }

    /** Lists the route's jobs until they are done (each listing moves them one step). */
    void finish(String route) throws Exception { for (int i = 0; i < 3; i++) api.get(route + "/jobs"); }

    ResultsActivity open(String kind) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ResultsActivity.class).putExtra("kind", kind);
        return Robolectric.buildActivity(ResultsActivity.class, intent).setup().get();
    }

    static List<String> titles(ResultsActivity a, String part) {
        List<String> out = new ArrayList<>();
        for (TextView t : Stand.texts(a.getWindow().getDecorView(), part)) out.add(t.getText().toString());
        return out;
    }

    static boolean hasBitmap(View root) {
        // It returns true at the first bitmap found and false for any leaf without one.
        if (root instanceof ImageView && ((ImageView) root).getDrawable() instanceof BitmapDrawable) return true;
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) if (hasBitmap(((ViewGroup) root).getChildAt(i))) return true;
        return false;
    }

    @Test public void allMergesEveryKindNewestFirstAndChipsFilter() throws Exception {
        make("video", "vid-swift-2", 5, "16:9", "第一条 海浪拍岸");
        make("image", "img-paint-3", 0, "3:4", "第二条 海边灯塔");
        make("video", "vid-swift-2", 10, "9:16", "第三条 帆船远去");
        // Only the video jobs are finished, so the image job stays unfinished and shows as still
        // generating, while both videos show as done.
        finish("video");
        ResultsActivity a = open("all");
        // Each prompt contains "条 ", so this fragment picks up exactly the three titles.
        Stand.await(() -> titles(a, "条 ").size() == 3);
        // Newest first: the third job made is listed first.
        assertEquals(List.of("第三条 帆船远去", "第二条 海边灯塔", "第一条 海浪拍岸"), titles(a, "条 "));
        assertEquals(2, titles(a, "视频 · 已完成").size());
        assertTrue(Stand.shows(a, "图片 · 生成中"));
        Stand.tap(a, "图片");
        assertEquals(List.of("第二条 海边灯塔"), titles(a, "条 "));
        Stand.tap(a, "剧本");
        // No script jobs exist, so the script chip shows the empty-list text.
        assertTrue(Stand.shows(a, "还没有作品"));
    }

    @Test public void aWorkIsViewedInASheetAndDeleted() throws Exception {
        make("image", "img-paint-3", 0, "1:1", "晨光中的麦田");
        finish("image");
        make("video", "vid-swift-2", 5, "16:9", "城市延时摄影");
        finish("video");
        ResultsActivity a = open("image");
        Stand.await(() -> Stand.shows(a, "晨光中的麦田"));
        assertFalse(Stand.shows(a, "城市延时摄影"));
        Stand.tap(a, "查看成果");
        // The wait holds until the sheet's view tree holds a bitmap, because the image may not be
        // ready when the dialog first appears.
        Stand.await(() -> ShadowDialog.getLatestDialog() != null && hasBitmap(ShadowDialog.getLatestDialog().getWindow().getDecorView()));
        assertFalse(Stand.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "晨光中的麦田").isEmpty());
        Stand.tapDialog("删除这份作品");
        // Two taps are needed: the sheet's delete button, then the confirm dialog's button.
        Stand.tapDialog("删除");
        Stand.await(() -> "作品已删除".equals(ShadowToast.getTextOfLatestToast()) && Stand.shows(a, "还没有作品"));
        assertEquals(0, api.get("image/jobs").getJSONArray("jobs").length());
        // The image job is gone on the server, and the video job made in the same test is
        // untouched.
        assertEquals(1, api.get("video/jobs").getJSONArray("jobs").length());
    }

    @Test public void loadMoreAppendsTheNextPage() throws Exception {
        // 51 jobs are one more than a page of 50. They are made 1 to 51, so newest first puts "速写
        // 51" at index 0 and, after the next page, "速写 1" at index 50.
        for (int i = 1; i <= 51; i++) make("image", "img-sketch-1", 0, "1:1", "速写 " + i);
        ResultsActivity a = open("all");
        Stand.await(() -> Stand.shows(a, "加载更多作品"));
        assertEquals(50, titles(a, "速写 ").size());
        assertEquals("速写 51", titles(a, "速写 ").get(0));
        Stand.tap(a, "加载更多作品");
        Stand.await(() -> titles(a, "速写 ").size() == 51);
        assertEquals("速写 1", titles(a, "速写 ").get(50));
        assertFalse(Stand.shows(a, "加载更多作品"));
    }
}
