/*
 * Drives ImageGenerationActivity from an intent that carries a seed prompt. open returns only once
 * the points line shows, a model is set and submit is enabled. The first test picks HD quality and
 * a reference PNG, then generates and waits for a tile bitmap. It checks the 10-point charge,
 * saves the image from the preview dialog to DownloadManager, then regenerates from the job's
 * stored draft and checks the prompt, reference, quality and a second charge. The second test
 * cancels a pending tile and expects no jobs. image, hasBitmap and hasBitmapIn walk the view tree
 * recursively to find tiles and previews.
 */
package cn.tortator.qidianoffice;

import static org.junit.Assert.*;

import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The image studio as the script chat opens it, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class ImageGenerationActivityTest {
    NativeApi api;

    @Before public void signIn() throws Exception { api = Stand.signIn(RuntimeEnvironment.getApplication(), "画师" + System.nanoTime() % 10000); }

    ImageGenerationActivity open(String seedPrompt) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ImageGenerationActivity.class)
                .putExtra("featureId", "image-generation").putExtra("seedPrompt", seedPrompt);
        ImageGenerationActivity a = Robolectric.buildActivity(ImageGenerationActivity.class, intent).setup().get();
        // The taps that follow need all three at once: the balance text, a chosen model and an
        // enabled submit button.
        Stand.await(() -> Stand.shows(a, "可用积分 ") && a.model != null && a.submit.isEnabled());
        return a;
    }

    /** The first ImageView under root with this description. */
    static ImageView image(View root, String description) {
        // The search is depth first and tests the root before its children, so the first match in
        // child order wins. String.valueOf turns a null description into "null", which fails the
        // match rather than throwing.
        if (root instanceof ImageView && description.contentEquals(String.valueOf(root.getContentDescription()))) return (ImageView) root;
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                ImageView found = image(((ViewGroup) root).getChildAt(i), description);
                if (found != null) return found;
            }
        return null;
    }

    static boolean hasBitmap(ImageView view) {
        // A null view gives false, so image()'s result can be passed straight in.
        return view != null && view.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) view.getDrawable()).getBitmap() != null;
    }

    @Test public void imageJobRunsToATileAndRegeneratesFromItsDraft() throws Exception {
        ImageGenerationActivity a = open("一只橘猫坐在窗台上，午后阳光");
        Stand.await(() -> Stand.shows(a, "可用积分 200 · 本次消耗 10 积分"));
        Stand.tap(a, "生成参数");
        Stand.tap(a, "画质");
        // The quality choice opens as a PopupWindow, not a dialog, so it is read from the
        // application shadow's latest popup.
        PopupWindow popup = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        View hd = Stand.texts(popup.getContentView(), "高清").get(0);
        hd.performClick();
        assertTrue(Stand.shows(a, "画质\n高清"));
        Stand.pickPng(a, "＋ 参考图");
        Stand.await(() -> Stand.shows(a, "＋ 参考图 1/2"));
        Stand.tap(a, "生成");
        Stand.await(() -> Stand.shows(a, "取消"));
        for (int i = 0; i < 3; i++) Stand.later(4);
        Stand.await(() -> Stand.shows(a, "1 张") && hasBitmap(image(a.getWindow().getDecorView(), "生成的图片")));
        // The starting 200 minus the 10 shown as this job's cost gives 190.
        assertEquals(190, api.get("points").getInt("balance"));

        ((View) image(a.getWindow().getDecorView(), "生成的图片").getParent()).performClick();
        Dialog preview = ShadowDialog.getLatestDialog();
        Stand.await(() -> hasBitmapIn(preview.getWindow().getDecorView()));
        Stand.tapDialog("保存到手机");
        assertEquals("已添加到手机的下载任务", ShadowToast.getTextOfLatestToast());
        DownloadManager downloads = (DownloadManager) a.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals("image/png", Shadows.shadowOf(Shadows.shadowOf(downloads).getRequest(0)).getMimeType());
        preview.dismiss();

        // Reads the first listed job's draft and keeps its first reference id, so the refilled
        // form can be checked for that same reference.
        String reference = api.get("image/jobs/" + api.get("image/jobs").getJSONArray("jobs").getJSONObject(0).getString("id") + "/draft")
                .getJSONObject("draft").getJSONArray("referenceIds").getString(0);
        // Clearing the prompt first proves that the regenerate tap refills it from the draft.
        a.prompt.setText("");
        // This tap only refills the form, as the wait shows; the later tap on the same label
        // submits the job.
        Stand.tap(a, "重新生成");
        Stand.await(() -> a.prompt.getText().toString().equals("一只橘猫坐在窗台上，午后阳光") && a.referenceThumbnails.containsKey(reference));
        assertEquals("hd", a.parameterInputs.get("quality").getSelectedItem());
        assertTrue(Stand.shows(a, "＋ 参考图 1/2"));
        Stand.tap(a, "重新生成");
        Stand.await(() -> Stand.shows(a, "取消"));
        // Job 0 in the list is taken as the job just submitted.
        JSONObject latest = api.get("image/jobs").getJSONArray("jobs").getJSONObject(0);
        JSONObject draft = api.get("image/jobs/" + latest.getString("id") + "/draft").getJSONObject("draft");
        assertEquals("hd", draft.getJSONObject("modelParams").getString("quality"));
        assertEquals(1, draft.getJSONArray("referenceIds").length());
        // A second 10-point charge: 190 - 10 = 180.
        assertEquals(180, api.get("points").getInt("balance"));
    }

    static boolean hasBitmapIn(View root) {
        // Any ImageView holding a bitmap anywhere in the tree counts; unlike image, no description
        // is checked.
        if (root instanceof ImageView && hasBitmap((ImageView) root)) return true;
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) if (hasBitmapIn(((ViewGroup) root).getChildAt(i))) return true;
        return false;
    }

    @Test public void cancelOnAPendingTileDeletesTheJob() throws Exception {
        ImageGenerationActivity a = open("雪山下的木屋，星空");
        Stand.tap(a, "生成");
        Stand.await(() -> Stand.shows(a, "取消"));
        Stand.tap(a, "取消");
        // Cancelling asks for confirmation. Tapping 删除 deletes the job, after which the
        // empty-history text shows and the server lists no jobs.
        Stand.tapDialog("删除");
        Stand.await(() -> Stand.shows(a, "还没有生成记录"));
        assertEquals(0, api.get("image/jobs").getJSONArray("jobs").length());
    }
}
