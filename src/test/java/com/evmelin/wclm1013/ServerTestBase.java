/*
 * Base for the screen tests. Before each test it starts a ServiceStub loaded from stubs/pics.tsv,
 * points Common.mServerUrl at it, clears the static login and call fields, and deletes two txt
 * files under the image directory; after each test it stops the server. Subclasses use the helpers
 * to wait on the main looper, create accounts through the register address, save a login, and read
 * view texts.
 */
package com.evmelin.wclm1013;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.evmelin.wclm1013.tools.Common;
import com.evmelin.wclm1013.tools.FileUtils;
import com.evmelin.wclm1013.tools.Preferences;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import stubs.ServiceStub;

/** Each test gets its own stand-in server on a free port, and the app's setting points at it. */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTestBase {
    protected ServiceStub server;

    @Before
    public void startServer() throws Exception {
        server = new ServiceStub(0, Paths.get("stubs/pics.tsv"));
        Common.mServerUrl = "http://127.0.0.1:" + server.getPort();
        // Common's fields are static and outlive a single test, so they are cleared to keep one
        // test's login or number from reaching the next.
        Common.myPhone = Common.myPassword = Common.mCallName = Common.mCallPhone = null;
        // Removing these files means no copy saved by an earlier test is still on disk when the
        // next test starts.
        new FileUtils().deleteFile(Common.getDialImageDirPath(), Common.mCommendTxtFileName);
        new FileUtils().deleteFile(Common.getDialImageDirPath(), Common.mProductTxtFileName);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Runs the main looper until the condition holds, for 10 s at most. */
    protected static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        // 200 rounds of 50 ms make up the 10 s. The condition is checked right after each idle, so
        // work the looper just ran is seen before any sleep.
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(50);
        }
        return false;
    }

    /** An account on the server, as the register screen makes it. */
    protected void register(String phone, String password) throws Exception {
        // The phone goes in as is while the password is URL-encoded, so characters such as & and #
        // reach the server inside the value; p&w #3 is sent as p%26w+%233.
        HttpURLConnection c = (HttpURLConnection) new URL(Common.submitFreeRegisterPath()
                + "regnum=" + phone + "&regpwd=" + URLEncoder.encode(password, "utf-8")).openConnection();
        c.setRequestMethod("POST");
        // Opening the input stream sends the POST and waits for the answer; an error status throws
        // here and fails the calling test.
        c.getInputStream().close();
    }

    /** The login that LoginActivity saves. */
    protected static void saveLogin(String phone, String password) {
        // The values go to the same preference file and keys that MainActivity reads, through the
        // Robolectric application context.
        Preferences p = new Preferences(RuntimeEnvironment.getApplication());
        p.setPreferenceStringValue("my_phone", phone);
        p.setPreferenceStringValue("my_password", password);
    }

    protected static String text(View root, int id) {
        // Throws when the id is missing from root or does not name a TextView.
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
