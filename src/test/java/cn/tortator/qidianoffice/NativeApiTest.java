/*
 * Checks NativeApi's session rules directly, with no screens: signed-out calls, error text from
 * the server, keeping and dropping the session, the username step for new accounts, and the cache
 * tied to a session. Tests that build a NativeApi without signing in call Stand.up first; the
 * others begin with Stand.signIn. A new NativeApi on the same context sees a stored session, which
 * several tests use to check that state is not held by one instance only.
 */
package cn.tortator.qidianoffice;

import static org.junit.Assert.*;

import android.content.Context;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** NativeApi's own rules, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class NativeApiTest {
    final Context context = RuntimeEnvironment.getApplication();

    @Test public void signedOutRequestsAreLoginRequired() throws Exception {
        Stand.up();
        NativeApi api = new NativeApi(context);
        // Signed out means an empty session value and a null identity; a get for the account then
        // throws LoginRequired.
        assertEquals("", api.sessionValue());
        assertNull(api.accountIdentity());
        assertThrows(NativeApi.LoginRequired.class, () -> api.get("account"));
    }

    @Test public void serverErrorTextBecomesTheMessage() throws Exception {
        Stand.up();
        Exception e = assertThrows(Exception.class, () -> new NativeApi(context).quickLogin(
                new JSONObject().put("phone", Stand.phone()).put("code", "000000").put("username", "")));
        assertEquals("验证码错误或已过期", e.getMessage());
    }

    @Test public void sessionIsKeptUntilLogout() throws Exception {
        NativeApi api = Stand.signIn(context, "会话" + System.nanoTime() % 10000);
        String session = api.sessionValue();
        assertFalse(session.isEmpty());
        assertEquals("public", new NativeApi(context).accountIdentity().getString("realm"));
        api.logout();
        assertEquals("", api.sessionValue());
        // A new instance also fails after logout, so logout removes the stored session, not only
        // this object's copy.
        assertThrows(NativeApi.LoginRequired.class, () -> new NativeApi(context).get("auth/identity"));
    }

    @Test public void newAccountIsAskedForAUsernameAndTheCodeStillWorks() throws Exception {
        Stand.up();
        NativeApi api = new NativeApi(context);
        String phone = Stand.phone();
        api.requestSmsCode(phone, "login");
        JSONObject body = new JSONObject().put("phone", phone).put("code", Stand.code("login", phone)).put("username", "");
        // The first call, with an empty username, returns needsUsername. The same body with a
        // username added then completes sign-in with the same code.
        assertTrue(api.quickLogin(body).optBoolean("needsUsername"));
        api.quickLogin(body.put("username", "新人" + System.nanoTime() % 10000));
        assertFalse(api.sessionValue().isEmpty());
    }

    @Test public void cachedEligibleGetComesBackForItsSessionOnly() throws Exception {
        NativeApi api = Stand.signIn(context, "缓存" + System.nanoTime() % 10000);
        assertNull(api.cached("notifications"));
        JSONObject inbox = api.get("notifications");
        assertEquals(inbox.toString(), api.cached("notifications").toString());
        // After another account signs in on the same context, api's cached inbox is no longer
        // returned, because cached entries belong to the session that fetched them.
        Stand.signIn(context, "缓存" + System.nanoTime() % 10000);
        assertNull(api.cached("notifications"));
    }
}
