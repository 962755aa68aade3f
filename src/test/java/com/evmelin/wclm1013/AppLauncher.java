/*
 * Drives the app end to end without assertions. launch builds MainActivity through its full
 * lifecycle and follows each screen that the current one starts while finishing itself. It then
 * pumps the main looper so answers from background threads are delivered, lays the window out at a
 * fixed size, and prints its visible texts depth first.
 */
package com.evmelin.wclm1013;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app in Robolectric, its host, as the launcher icon does: MainActivity is created,
 * started and resumed (and so is each screen it opens in its place), the network gets 5 s, then
 * the texts of the screen it shows are printed. Not a test: the README's start command runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    @Test
    public void launch() throws Exception {
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent next;
        // Each pass replaces a screen that finished itself with the one it started, as
        // MainActivity does when no login is saved. A screen that stays open, or that finishes
        // without starting another, ends the loop.
        while (activity.isFinishing() && (next = shadowOf(activity).getNextStartedActivity()) != null) {
            // The Intent names its target only as a string, so the class is loaded by name and
            // checked to be an Activity before it is built with that Intent.
            Class<? extends Activity> screen = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            activity = Robolectric.buildActivity(screen, next).setup().get();
        }
        // 50 rounds of 100 ms each: idle runs the work posted to the main thread, and the sleep
        // gives network threads time to post theirs.
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        View root = activity.getWindow().getDecorView();
        // Measuring and laying out at an exact 480 by 800 gives every run the same view sizes
        // before printing.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        System.out.println("== " + activity.getClass().getSimpleName());
        print(root);
    }

    private static void print(View view) {
        // A view that is not VISIBLE skips its whole subtree, so texts inside hidden sections are
        // not printed.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // EditText is itself a TextView, so it is tested first. It prints its content in brackets
        // and its hint in parentheses even when both are empty, for example [] (null).
        if (view instanceof EditText) {
            System.out.println("[" + ((EditText) view).getText() + "] (" + ((EditText) view).getHint() + ")");
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
