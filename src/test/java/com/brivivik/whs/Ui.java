package com.brivivik.whs;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import com.brivivik.whs.app.BaseApplication;
import com.brivivik.whs.app.LoginActivity;
import com.brivivik.whs.app.MainActivity;
import com.brivivik.whs.app.MoxiSharedPreferences;

import java.time.Duration;
import java.util.Arrays;

import org.robolectric.shadows.ShadowDialog;

import stubs.Host;

/**
 * Screen steps the tests share: taps by text, menus, overlays, dialogs, the PIN, the main screen's
 * tabs and a restart from the launcher.
 */
final class Ui {

    private Ui() { }

    /** Taps the view showing this text: the nearest clickable view holding it, else the list item holding it. */
    static void tap(Activity activity, String text) {
        for (View v = Flows.text(activity, text); ; v = (View) v.getParent()) {
            if (v.hasOnClickListeners()) {
                v.performClick();
                break;
            }
            if (v.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) v.getParent();
                int at = list.getPositionForView(v);
                list.performItemClick(v, at, list.getItemIdAtPosition(at));
                break;
            }
        }
        Host.idle();
    }

    /** Asserts the screen shows each text, once what loads in the background has come in. */
    static void assertShows(Activity activity, String... texts) {
        try {
            Host.await("the texts", () -> Arrays.stream(texts).allMatch(Host.screenText(activity)::contains));
        } catch (AssertionError timedOut) {
            // the assertions below name what is missing
        }
        String screen = Host.screenText(activity);
        for (String text : texts) {
            assertTrue("no \"" + text + "\" in\n" + screen, screen.contains(text));
        }
    }


    /** From the main screen's menu to a search for the text. */
    static Activity search(Activity main, String text) {
        menu(main, R.id.search);
        Activity search = Host.follow();
        searchFor(search, text);
        return search;
    }

    /** Types the text into the search field and runs the search; waits for the results. */
    static void searchFor(Activity search, String text) {
        EditText field = search.getActionBar().getCustomView().findViewById(R.id.search_input_edit);
        field.setText(text);
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        Host.await("results for " + text, () -> !search.findViewById(R.id.progress).isShown()
                && Host.screenText(search).matches("(?s).*(results|No results).*"));
    }


    /** The text of the dialog on top. */
    static String dialogText() {
        Dialog d = ShadowDialog.getLatestDialog();
        if (d == null || !d.isShowing()) {
            return "";
        }
        return Host.screenText(d.getWindow().getDecorView());
    }

    /** The PIN dialog on top, after a tap on something locked. */
    static Dialog pinDialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        assertNotNull("no PIN dialog: " + dialogText(), d == null ? null : d.findViewById(R.id.edit_pin));
        return d;
    }

    /** Enters the PIN in the PIN dialog and presses OK. */
    static void enterPin(Dialog pinDialog, String pin) {
        ((EditText) pinDialog.findViewById(R.id.edit_pin)).setText(pin);
        pinDialog.findViewById(R.id.btn_ok).performClick();
        Host.idle();
    }

    /** Presses a button of the alert on top: OK, or the other one. */
    static void press(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        Host.idle();
    }

    /** A first sign-in, with the notice of the first PIN read and closed (Later). */
    static Activity signInAndReadPin() {
        Activity main = Flows.signIn();
        assertTrue(dialogText(), dialogText().contains("Parental controls are on. Your PIN is 1234."));
        press(DialogInterface.BUTTON_NEGATIVE);
        return main;
    }

    /** Sets the parental-control values as the settings screen stores them for the account, and tells of the change as it does. */
    static void setParentalControls(String key, Object value) {
        if (value instanceof Boolean) {
            MoxiSharedPreferences.getInstance().putBoolean(key, (Boolean) value);
        } else {
            MoxiSharedPreferences.getInstance().putString(key, (String) value);
        }
        BaseApplication.sendNotification(new Intent("parental_controls_settings_changed"));
        Host.idle();
    }

    /** The overlay screen the app opened last, once it has slid in. */
    static Activity overlay() {
        Activity[] next = new Activity[1];
        Host.await("an overlay", () -> (next[0] = Host.follow()) != null);
        Host.pass(Duration.ofSeconds(1));
        return next[0];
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

    /**
     * Goes back from an overlay screen by its back link (or the action bar's home): to the overlay
     * before, or out of it; the host then gives its result to the screen below.
     */
    static void back(Activity below, Activity overlay) {
        View bar = overlay.getActionBar().getCustomView();
        if (bar != null && bar.findViewById(R.id.overlay_back) != null) {
            bar.findViewById(R.id.overlay_back).performClick();
        } else {
            shadowOf(overlay).clickMenuItem(android.R.id.home);
        }
        Host.idle();
    }

    /** Waits until the overlay has closed and the screen below is back. */
    static void closed(Activity below, Activity overlay) {
        Host.await("the overlay to close", overlay::isFinishing);
        Host.idle();
    }
}
