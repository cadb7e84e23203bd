/*
 * Drives AccountSettingsActivity under Robolectric with a freshly signed-in NativeApi: a nickname
 * edit, a password change that first fails on a mismatched confirmation, and a change rejected for
 * a wrong current password. Each test opens the activity, waits with Stand.await for the
 * background load, and checks the outcome both on screen and through api.accountDetails().
 */
package cn.tortator.qidianoffice;

import static org.junit.Assert.*;

import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The account window as the app opens it, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class AccountSettingsActivityTest {
    NativeApi api;

    /**
     * nanoTime % 10000 gives 0 to 9999, so each run signs in under a name unlikely to repeat.
     */
    @Before public void signIn() throws Exception { api = Stand.signIn(RuntimeEnvironment.getApplication(), "小林" + System.nanoTime() % 10000); }

    @Test public void overviewShowsAccountAndNicknameChangeIsSaved() throws Exception {
        String username = api.accountDetails().getString("username");
        AccountSettingsActivity a = Robolectric.buildActivity(AccountSettingsActivity.class).setup().get();
        // The activity loads in the background; the username line shows that the account has
        // arrived.
        Stand.await(() -> Stand.shows(a, "账号  " + username));
        Stand.tap(a, "昵称");
        Stand.await(() -> Stand.shows(a, "保存修改"));
        // The nickname input starts out holding the username, so that text is how it is found.
        EditText name = (EditText) Stand.texts(a.getWindow().getDecorView(), username).get(0);
        name.setText("新昵称");
        Stand.tap(a, "保存修改");
        Stand.await(() -> Stand.shows(a, "账号  " + username) && Stand.shows(a, "新昵称"));
        assertEquals("新昵称", api.accountDetails().getString("displayName"));
    }

    @Test public void aMismatchedPasswordKeepsTheCodeForTheCorrectedChange() throws Exception {
        String phone = api.accountDetails().getString("phone");
        AccountSettingsActivity a = Robolectric.buildActivity(AccountSettingsActivity.class).setup().get();
        // Waits until the loaded account JSON holds a username before tapping.
        Stand.await(() -> a.account.has("username"));
        Stand.tap(a, "修改密码");
        Stand.tap(a, "获取验证码");
        Stand.await(() -> "验证码已发送".equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()));
        // The inputs in screen order: code, new password, confirmation.
        EditText[] inputs = Stand.texts(a.getWindow().getDecorView(), "").stream().filter(v -> v instanceof EditText).toArray(EditText[]::new);
        inputs[0].setText(Stand.code("verify", phone));
        inputs[1].setText("first-password-1");
        inputs[2].setText("other-password-2");
        Stand.tap(a, "保存修改");
        Stand.await(() -> Stand.shows(a, "两次输入的密码不一致"));
        // Only the confirmation is corrected; the code from the first attempt is sent again and
        // accepted.
        inputs[2].setText("first-password-1");
        Stand.tap(a, "保存修改");
        Stand.await(() -> !Stand.shows(a, "保存修改"));
        assertTrue(api.accountDetails().getBoolean("passwordRequired"));
    }

    @Test public void wrongCurrentPasswordKeepsTheFormWithTheServersMessage() throws Exception {
        JSONObject details = api.accountDetails();
        // Sets a password through the API first, so the form then asks for the current password
        // instead of a code.
        api.currentAccountCode("phone");
        api.updateAccount(new JSONObject().put("kind", "password").put("currentCode", Stand.code("verify", details.getString("phone")))
                .put("password", "first-password-1").put("confirmPassword", "first-password-1"));
        AccountSettingsActivity a = Robolectric.buildActivity(AccountSettingsActivity.class).setup().get();
        Stand.await(() -> a.account.has("username"));
        Stand.tap(a, "修改密码");
        Stand.await(() -> Stand.shows(a, "当前密码"));
        EditText[] inputs = Stand.texts(a.getWindow().getDecorView(), "").stream().filter(v -> v instanceof EditText).toArray(EditText[]::new);
        inputs[0].setText("not-the-password");
        inputs[1].setText("second-password-2");
        inputs[2].setText("second-password-2");
        Stand.tap(a, "保存修改");
        Stand.await(() -> Stand.shows(a, "当前密码不正确"));
        // The save button still showing means the form stayed open after the server's refusal.
        assertTrue(Stand.shows(a, "保存修改"));
    }
}
