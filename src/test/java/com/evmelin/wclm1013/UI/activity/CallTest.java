/*
 * Follows the call flow from MainActivity's number field into SelectCallActivity. A free call
 * becomes a sip: Intent at the server's host. A normal call finishes the chooser and opens
 * CallingActivity, which shows the number and starts a tel: call. Cancel, or a touch outside the
 * dialog, closes the chooser.
 */
package com.evmelin.wclm1013.UI.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.EditText;

import com.evmelin.wclm1013.MainActivity;
import com.evmelin.wclm1013.R;
import com.evmelin.wclm1013.ServerTestBase;

import org.junit.Test;
import org.robolectric.Robolectric;

public class CallTest extends ServerTestBase {

    /** The chooser, opened as MainActivity opens it for the typed number. */
    private SelectCallActivity chooser(String number) {
        // A saved login keeps MainActivity on its own screen instead of sending it to
        // LoginActivity.
        saveLogin("13500000001", "pw");
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((EditText) main.findViewById(R.id.et_main_number)).setText(number);
        main.findViewById(R.id.bt_main_call).performClick();
        // Robolectric only records started Intents, so the test builds SelectCallActivity itself
        // from the recorded one.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(SelectCallActivity.class.getName(), intent.getComponent().getClassName());
        SelectCallActivity select = Robolectric.buildActivity(SelectCallActivity.class, intent).setup().get();
        // The chooser reads the number from Common.mCallPhone, which MainActivity's click has just
        // set.
        assertEquals(number, text(select.getWindow().getDecorView(), R.id.tv_diaplay_name));
        return select;
    }

    @Test
    public void freeCallStartsSipCall() {
        SelectCallActivity select = chooser("02088886666");
        select.findViewById(R.id.bt_call_1).performClick();
        Intent call = shadowOf(select).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("sip:02088886666@127.0.0.1", call.getDataString());
    }

    @Test
    public void normalCallOpensCallingScreenWithTelCall() {
        SelectCallActivity select = chooser("13512345678");
        select.findViewById(R.id.bt_call_2).performClick();
        assertTrue(select.isFinishing());
        Intent intent = shadowOf(select).getNextStartedActivity();
        assertEquals(CallingActivity.class.getName(), intent.getComponent().getClassName());

        CallingActivity calling = Robolectric.buildActivity(CallingActivity.class, intent).setup().get();
        // The name field shows the number, which CallingActivity falls back to when
        // Common.mCallName is null or empty.
        assertEquals("13512345678", text(calling.getWindow().getDecorView(), R.id.tv_calling_name));
        // CallingActivity starts the tel: call in onCreate, so the Intent is already recorded once
        // setup returns.
        Intent tel = shadowOf(calling).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, tel.getAction());
        assertEquals("tel:13512345678", tel.getDataString());
        calling.findViewById(R.id.bt_hangup).performClick();
        assertTrue(calling.isFinishing());
    }

    @Test
    public void cancelOrTouchOutsideClosesChooser() {
        SelectCallActivity select = chooser("10086");
        select.findViewById(R.id.bt_cancel).performClick();
        assertTrue(select.isFinishing());

        // A second chooser is built because the first one has already finished.
        SelectCallActivity touched = chooser("10086");
        long now = SystemClock.uptimeMillis();
        // A down event at 10,10 lands outside the chooser's content, and the test expects that
        // touch alone to finish it.
        touched.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        assertTrue(touched.isFinishing());
    }
}
