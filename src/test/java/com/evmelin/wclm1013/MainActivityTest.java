/*
 * Checks MainActivity's two start paths. Without a saved login it finishes and starts
 * LoginActivity. With a saved login it copies the phone and password into Common and shows the
 * page whose title text is compared.
 */
package com.evmelin.wclm1013;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.evmelin.wclm1013.UI.activity.LoginActivity;
import com.evmelin.wclm1013.tools.Common;

import org.junit.Test;
import org.robolectric.Robolectric;

public class MainActivityTest extends ServerTestBase {

    @Test
    public void noSavedLoginOpensLogin() {
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // ServerTestBase cleared Common and nothing saves a login in this test, so the phone read
        // back is empty and MainActivity takes the login branch.
        assertTrue(main.isFinishing());
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void savedLoginFillsCommonAndShowsFindPage() {
        saveLogin("13800000001", "pw1");
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("13800000001", Common.myPhone);
        assertEquals("pw1", Common.myPassword);
        // The title comes from FindFragment, which MainActivity adds only after it finds a saved
        // phone.
        assertEquals("发现", text(main.getWindow().getDecorView(), R.id.tv_title));
    }
}
