/*
 * Launches MainActivity with launcher intents, after Stand.up and with notification permission
 * granted before each test. The tests cover code sign-in with a new user name, a wrong code, an
 * inbox notice that opens MessageCenterActivity, and signing out. Whether a.signIn is null tells
 * whether the sign-in screen is up. launch, launcher, input and requestCode are static so that
 * MainTabsTest can reuse them.
 */
package cn.tortator.qidianoffice;

import static org.junit.Assert.*;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/** The launcher: sign-in, the home, notices and signing out, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    final Application app = RuntimeEnvironment.getApplication();

    @Before public void setUp() throws Exception {
        Stand.up();
        // Granted by default; the first test denies it to check that the guard waits.
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    }

    static MainActivity launch(Intent intent) {
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    static Intent launcher() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), MainActivity.class);
    }

    static EditText input(MainActivity a, String tag) { return (EditText) a.getWindow().getDecorView().findViewWithTag(tag); }

    /** Types a phone number on sign-in's first step and asks for a code. */
    static String requestCode(MainActivity a) throws Exception {
        String phone = Stand.phone();
        Stand.await(() -> Stand.shows(a, "获取验证码"));
        // The phone number goes into the first EditText among the views Stand.texts returns.
        EditText contact = Stand.texts(a.getWindow().getDecorView(), "").stream().filter(v -> v instanceof EditText)
                .map(v -> (EditText) v).findFirst().get();
        contact.setText(phone);
        Stand.tap(a, "获取验证码");
        // The code field, tagged signin-code, appears only after the code request succeeds.
        Stand.await(() -> input(a, "signin-code") != null);
        return phone;
    }

    @Test public void signedOutLauncherShowsSignInAndACodeSignsInAndTheGuardStartsOnceNotificationsAreAllowed() throws Exception {
        // Denied first, so no service may start after sign-in until the permission result arrives.
        Shadows.shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        MainActivity a = launch(launcher());
        assertTrue(a.signIn != null);
        String phone = requestCode(a);
        input(a, "signin-code").setText(Stand.code("login", phone));
        // A new phone number goes on to a username step before sign-in completes.
        Stand.await(() -> input(a, "signin-username") != null);
        input(a, "signin-username").setText("新用户" + System.nanoTime() % 10000);
        Stand.tap(a, "完成并登录");
        Stand.await(() -> a.signIn == null && Stand.shows(a, "首页"));
        assertFalse(new NativeApi(app).sessionValue().isEmpty());
        // No service has started while notifications are still denied.
        assertNull(Shadows.shadowOf(app).getNextStartedService());
        ShadowActivity.PermissionsRequest asked = Shadows.shadowOf(a).getLastRequestedPermission();
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // The request is answered by calling the callback directly with the recorded request code
        // and permissions.
        a.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        Intent service = Shadows.shadowOf(app).getNextStartedService();
        assertEquals(MessageGuard.class.getName(), service.getComponent().getClassName());
    }

    @Test public void wrongCodeShowsTheErrorAndStaysSignedOut() throws Exception {
        MainActivity a = launch(launcher());
        requestCode(a);
        // No tap follows, so entering the code alone triggers the check, as the error text shows.
        input(a, "signin-code").setText("000000");
        Stand.await(() -> Stand.shows(a, "验证码错误或已过期"));
        assertNotNull(a.signIn);
        // An empty session value means no session was stored.
        assertEquals("", new NativeApi(app).sessionValue());
    }

    @Test public void inboxNoticeOpensTheMessageCentre() throws Exception {
        Stand.signIn(app, "收件" + System.nanoTime() % 10000);
        // reviewNotice=inbox sends the launch straight on to the message centre.
        launch(launcher().putExtra("reviewNotice", "inbox"));
        Intent started = Shadows.shadowOf(app).getNextStartedActivity();
        assertEquals(MessageCenterActivity.class.getName(), started.getComponent().getClassName());
    }

    @Test public void accountLoginWhileSignedInShowsSignInAndSignOutEndsTheSession() throws Exception {
        Stand.signIn(app, "退出" + System.nanoTime() % 10000);
        // showAccountLogin brings up the sign-in screen even when a session exists.
        assertNotNull(launch(launcher().putExtra("showAccountLogin", true)).signIn);
        MainActivity a = launch(launcher());
        assertNull(a.signIn);
        Stand.tap(a, "我的");
        Stand.tap(a, "退出登录");
        // 退出 confirms the sign-out prompt.
        Stand.tap(a, "退出");
        Stand.await(() -> a.signIn != null);
        assertEquals("", new NativeApi(app).sessionValue());
    }
}
