/*
 * Checks the two background paths that turn server notices into system notifications:
 * MessageGuard, started through MessageGuard.start, and ReviewReminderJob, run by calling
 * onStartJob directly. Before each test the notification permission is granted, and a fresh
 * account signs in and posts one support question followed by a listing, so one support reply is
 * expected to be waiting. The "enabled" flag in the "review-reminders" preferences decides whether
 * either path acts. stopGuard destroys any service a test built, so no service outlives its test.
 */
package cn.tortator.qidianoffice;

import static org.junit.Assert.*;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import java.util.UUID;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNotificationManager;

/** The background reminders (MessageGuard and ReviewReminderJob) against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ReviewRemindersTest {
    Application app = RuntimeEnvironment.getApplication();
    NativeApi api;
    ServiceController<MessageGuard> guard;

    @Before public void signInWithAReply() throws Exception {
        // Granting POST_NOTIFICATIONS keeps the runtime notification permission from blocking the
        // posts under test.
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        api = Stand.signIn(app, "提醒" + System.nanoTime() % 10000);
        api.post("support", new JSONObject().put("text", "怎么导出高清视频").put("requestId", UUID.randomUUID().toString()));
        api.get("support");
    }

    @After public void stopGuard() { if (guard != null) guard.destroy(); }

    ShadowNotificationManager notifications() { return Shadows.shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)); }

    boolean posted(String title) {
        // String.valueOf turns a missing title into "null", so a notification with no title does
        // not match a real title.
        for (Notification n : notifications().getAllNotifications())
            if (title.equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)))) return true;
        return false;
    }

    @Test public void theGuardStartedAfterSignInPostsTheNewReply() throws Exception {
        MessageGuard.start(app);
        // start only asks for the service, so the test takes the started intent and builds the
        // service from it.
        Intent started = Shadows.shadowOf(app).getNextStartedService();
        assertEquals(MessageGuard.class.getName(), started.getComponent().getClassName());
        guard = Robolectric.buildService(MessageGuard.class, started).create().startCommand(0, 1);
        Stand.await(() -> posted("客服回复了你的留言"));
        assertTrue(posted("灵动AI · 消息提醒已开启"));
        // There are exactly two notifications: the support reply and the notice that reminders are
        // on.
        assertEquals(2, notifications().size());
    }

    @Test public void remindersTurnedOffPostNothingUntilTurnedOn() throws Exception {
        app.getSharedPreferences("review-reminders", Context.MODE_PRIVATE).edit().putBoolean("enabled", false).commit();
        MessageGuard.start(app);
        // With the flag off, start starts no service at all.
        assertNull(Shadows.shadowOf(app).getNextStartedService());
        ReviewReminderJob job = Robolectric.setupService(ReviewReminderJob.class);
        // Job parameters are passed as null.
        job.onStartJob(null);
        Stand.await(() -> Shadows.shadowOf(job).getIsJobFinished());
        assertEquals(0, notifications().size());

        app.getSharedPreferences("review-reminders", Context.MODE_PRIVATE).edit().putBoolean("enabled", true).commit();
        ReviewReminderJob again = Robolectric.setupService(ReviewReminderJob.class);
        again.onStartJob(null);
        Stand.await(() -> Shadows.shadowOf(again).getIsJobFinished());
        // After the flag is turned back on, a new job posts the same reply, so the run while
        // disabled did not use it up.
        assertTrue(posted("客服回复了你的留言"));
    }
}
