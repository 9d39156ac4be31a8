package com.brivivik.whs;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.brivivik.whs.app.LoginActivity;
import com.brivivik.whs.app.MainActivity;

import java.time.Duration;

import stubs.Host;

/** Screen steps the guide and main-screen tests share: overlays, the action-bar menu, views by text. */
final class Ui {

    private Ui() { }

    /** The overlay screen the app opened last, once it has slid in. */
    static Activity overlay() {
        Activity[] next = new Activity[1];
        Host.await("an overlay", () -> (next[0] = Host.follow()) != null);
        Host.pass(Duration.ofSeconds(1));
        return next[0];
    }

    /** Leaves the overlay with its Back button. */
    static void back(Activity below, Activity overlay) {
        click(overlay, "< Back");
        closed(below, overlay);
    }

    /** Once the overlay has closed, its result goes to the screen below, as the system does. */
    static void closed(Activity below, Activity overlay) {
        Host.await("the overlay to close", overlay::isFinishing);
        shadowOf(below).receiveResult(overlay.getIntent(), shadowOf(overlay).getResultCode(), shadowOf(overlay).getResultIntent());
        Host.idle();
    }

    /** The user leaves the main screen with Back twice and starts the app again from the launcher. */
    static MainActivity restart(MainActivity main) {
        main.onBackPressed();
        main.onBackPressed();
        Host.idle();
        assertTrue(main.isFinishing());
        Host.launch(LoginActivity.class);
        return Flows.mainScreen();
    }

    /** Taps a tab of the main screen's bar. */
    static void tab(Activity main, int tab) {
        main.findViewById(tab).performClick();
        Host.idle();
    }

    /** Chooses an action-bar menu item as a user would, through the window's menu. */
    static void menu(Activity activity, int item) {
        activity.getWindow().performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, item, 0);
        Host.idle();
    }

    /** The shown view whose text is exactly this, under the view given. */
    static View find(View v, String text) {
        if (v.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (v instanceof TextView && ((TextView) v).getText().toString().equals(text)) {
            return v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = find(((ViewGroup) v).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Whether the text shows within the window, not only on a view scrolled out of it. */
    static boolean onScreen(View v, String text) {
        if (v.getVisibility() != View.VISIBLE || !v.getGlobalVisibleRect(new Rect())) {
            return false;
        }
        if (v instanceof TextView && ((TextView) v).getText().toString().equals(text)) {
            return true;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            if (onScreen(((ViewGroup) v).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }

    /** Scrolls the view onto the screen, then taps its middle with a finger, as a touch given to the window. */
    static void tap(View view) {
        view.requestRectangleOnScreen(new Rect(0, 0, view.getWidth(), view.getHeight()), true);
        Host.idle();
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() / 2f;
        float y = at[1] + view.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        View root = view.getRootView();
        root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        root.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        Host.idle();
    }

    /** Taps the text: the click reaches the nearest view around it that handles clicks. */
    static void click(Activity activity, String text) {
        View v = Flows.text(activity, text);
        while (!v.hasOnClickListeners() && v.getParent() instanceof View) {
            v = (View) v.getParent();
        }
        v.performClick();
        Host.idle();
    }
}
