/*
 * Exercises the home screen's update flow under Robolectric. One test installs the announced
 * version code and expects a manual check from 我的 to report the app as current. The other keeps
 * the default and follows the download dialog until the package check fails, after which no file
 * remains and no installer is started.
 */
package cn.tortator.qidianoffice;

import static org.junit.Assert.*;

import android.content.Context;
import android.widget.ProgressBar;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;

/** The home's update check against the update stand-in, which announces versionCode 2. */
@RunWith(RobolectricTestRunner.class)
public class CloudUpdaterTest {
    @Before public void up() throws Exception { Stand.up(); }

    @Test public void manualCheckWithTheSameVersionInstalledAnswersAlreadyLatest() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Makes the installed version code equal to the announced 2.
        Shadows.shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).setLongVersionCode(2);
        Stand.signIn(app, "更新" + System.nanoTime() % 10000);
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The silent check at start finds nothing newer and says nothing.
        for (Thread t : Thread.getAllStackTraces().keySet()) if (t.getName().equals("office-update-check")) t.join();
        Stand.tap(a, "我的");
        Stand.tap(a, "检查更新");
        Stand.await(() -> "已是最新版本".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(Stand.inDialog("发现新版本"));
    }

    @Test public void newerVersionIsDownloadedWithProgressAndRefusedAtItsPackageCheck() throws Exception {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        // With the installed version code left unchanged, the check at start opens the new-version
        // dialog on its own.
        Stand.await(() -> Stand.inDialog("发现新版本 1.1.0") != null && Stand.inDialog("优化体验与稳定性") != null);
        Stand.tapDialog("立即更新");
        // Found before the failure closes the download dialog, so its final value can still be
        // read.
        ProgressBar bar = Stand.find(Stand.inDialog("正在下载更新").getRootView(), ProgressBar.class, "");
        Stand.await(() -> Stand.inDialog("下载或校验失败，请稍后重新检查更新。") != null);
        // The download reached 100 before the package check refused it.
        assertEquals(100, bar.getProgress());
        assertNull(Stand.inDialog("正在下载更新"));
        // Both the finished and the partial download are deleted after the refusal.
        assertFalse(new File(a.getExternalFilesDir(null), "update.apk").exists());
        assertFalse(new File(a.getExternalFilesDir(null), "update.part").exists());
        assertNull(Shadows.shadowOf(a).getNextStartedActivity());
    }
}
