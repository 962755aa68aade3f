/*
 * Covers login and registration against the server. Registering with the code the server issued
 * saves the login, opens MainActivity and closes both screens. A wrong code, or a code issued for
 * another number, is refused. A valid login saves the account, and each login error produces its
 * own toast.
 */
package com.evmelin.wclm1013.UI.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;

import com.evmelin.wclm1013.MainActivity;
import com.evmelin.wclm1013.R;
import com.evmelin.wclm1013.ServerTestBase;
import com.evmelin.wclm1013.tools.Preferences;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class LoginRegisterTest extends ServerTestBase {

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static boolean opened(Activity activity, Class<?> target) {
        // peek leaves the Intent queued, so waitFor can poll opened repeatedly without consuming
        // it.
        Intent next = shadowOf(activity).peekNextStartedActivity();
        return next != null && next.getComponent().getClassName().equals(target.getName());
    }

    private static boolean toasted(String text) {
        return text.equals(ShadowToast.getTextOfLatestToast());
    }

    private LoginActivity login(String phone, String password) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.et_login_phone, phone);
        type(login, R.id.et_login_pwd, password);
        login.findViewById(R.id.bt_login).performClick();
        return login;
    }

    @Test
    public void registerSavesLoginOpensMainAndClosesLogin() throws Exception {
        // A LoginActivity is open first so the test can check that a successful registration also
        // finishes it.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        type(register, R.id.et_register_phone, "13900000001");
        // The password holds &, a space and #, to show that it survives encoding on the way to the
        // server and still works for a later login.
        type(register, R.id.et_register_account, "se&cret #1");
        Button codeButton = register.findViewById(R.id.bt_verity);
        codeButton.performClick();
        assertTrue(waitFor(() -> toasted("获取验证码成功")));
        // The code button is disabled as soon as the code is granted, and its text then changes as
        // the countdown runs.
        assertFalse(codeButton.isEnabled());
        assertTrue(waitFor(() -> codeButton.getText().toString().startsWith("剩")));

        // server.smsCode returns the code that the server issued for this phone.
        type(register, R.id.et_verity, server.smsCode("13900000001"));
        register.findViewById(R.id.bt_register).performClick();
        assertTrue(waitFor(() -> opened(register, MainActivity.class)));
        assertTrue(register.isFinishing());
        assertTrue(login.isFinishing());
        Preferences p = new Preferences(register);
        assertEquals("13900000001", p.getPreferenceStringValue("my_phone"));
        assertEquals("se&cret #1", p.getPreferenceStringValue("my_password"));

        // Sending message 2 directly avoids waiting out the countdown, and idling the looper
        // delivers it before the checks.
        register.mHandler.sendEmptyMessage(2); // the countdown's end
        shadowOf(register.getMainLooper()).idle();
        assertEquals("获取验证码", codeButton.getText().toString());
        assertTrue(codeButton.isEnabled());

        LoginActivity again = login("13900000001", "se&cret #1");
        assertTrue(waitFor(again::isFinishing)); // logged in with the password it registered
    }

    @Test
    public void registerRefusesWrongCode() throws Exception {
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        type(register, R.id.et_register_phone, "13900000002");
        type(register, R.id.et_register_account, "secret");
        register.findViewById(R.id.bt_verity).performClick();
        assertTrue(waitFor(() -> toasted("获取验证码成功")));
        type(register, R.id.et_verity, "wrong");
        register.findViewById(R.id.bt_register).performClick();
        // The toast is checked without waiting, so the code comparison must happen within the
        // click itself.
        assertEquals("验证码错误", ShadowToast.getTextOfLatestToast());

        // After the phone changes, even the right code for the first number must be refused with a
        // request for a new code.
        type(register, R.id.et_register_phone, "13900000009"); // the code was sent to another number
        type(register, R.id.et_verity, server.smsCode("13900000002"));
        register.findViewById(R.id.bt_register).performClick();
        assertEquals("请获取验证码", ShadowToast.getTextOfLatestToast());
        // Neither refusal started another screen.
        assertNull(shadowOf(register).getNextStartedActivity());
    }

    @Test
    public void loginSavesAccountAndOpensMain() throws Exception {
        register("13900000003", "p&w #3");
        LoginActivity login = login("13900000003", "p&w #3");
        assertTrue(waitFor(() -> opened(login, MainActivity.class)));
        assertTrue(login.isFinishing());
        Preferences p = new Preferences(login);
        assertEquals("13900000003", p.getPreferenceStringValue("my_phone"));
        assertEquals("p&w #3", p.getPreferenceStringValue("my_password"));
        // Login also stores the phone under sip_account.
        assertEquals("13900000003", p.getPreferenceStringValue("sip_account"));
    }

    @Test
    public void loginErrorsToast() throws Exception {
        register("13900000004", "pw4");
        // A wrong password and an unregistered phone each lead to a different toast.
        login("13900000004", "bad");
        assertTrue(waitFor(() -> toasted("密码错误")));
        login("13900000005", "pw5");
        assertTrue(waitFor(() -> toasted("此用户未注册")));
        // A 7-digit phone is rejected within the click, so its toast is read at once and no screen
        // is started.
        LoginActivity shortPhone = login("1390000", "pw");
        assertEquals("请输入正确的手机号码", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(shortPhone).getNextStartedActivity());
        // With the server stopped the request fails, and that failure shows its own toast.
        server.stop();
        login("13900000004", "pw4");
        assertTrue(waitFor(() -> toasted("请求失败")));
    }
}
