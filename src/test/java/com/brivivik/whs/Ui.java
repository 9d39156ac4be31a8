package com.brivivik.whs;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import com.brivivik.whs.app.BaseApplication;
import com.brivivik.whs.app.MoxiSharedPreferences;

import org.robolectric.shadows.ShadowDialog;

import stubs.Host;

/** What a user does on the search, details and PIN screens: taps by text, menus, overlays, dialogs. */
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

    /** Asserts the screen shows each text. */
    static void assertShows(Activity activity, String... texts) {
        String screen = Host.screenText(activity);
        for (String text : texts) {
            assertTrue("no \"" + text + "\" in\n" + screen, screen.contains(text));
        }
    }

    /** Picks an item of the activity's action-bar menu. */
    static void menu(Activity activity, int id) {
        if (shadowOf(activity).getOptionsMenu() != null) {
            shadowOf(activity).getOptionsMenu().performIdentifierAction(id, 0);
        } else {
            shadowOf(activity).clickMenuItem(id);
        }
        Host.idle();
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

    /** Leaves an overlay screen by its back link (or the action bar's home); the screen below gets its result. */
    static void back(Activity below, Activity overlay) {
        View bar = overlay.getActionBar().getCustomView();
        if (bar != null && bar.findViewById(R.id.overlay_back) != null) {
            bar.findViewById(R.id.overlay_back).performClick();
        } else {
            shadowOf(overlay).clickMenuItem(android.R.id.home);
        }
        if (overlay.isFinishing()) {
            shadowOf(below).receiveResult(overlay.getIntent(), shadowOf(overlay).getResultCode(), shadowOf(overlay).getResultIntent());
        }
        Host.idle();
    }

    /** The text of the dialog on top. */
    static String dialogText() {
        Dialog d = ShadowDialog.getLatestDialog();
        if (d == null || !d.isShowing()) {
            return "";
        }
        StringBuilder b = new StringBuilder();
        text(d.getWindow().getDecorView(), b);
        return b.toString();
    }

    private static void text(View v, StringBuilder b) {
        if (v.getVisibility() == View.VISIBLE) {
            if (v instanceof TextView) {
                b.append(((TextView) v).getText()).append('\n');
            }
            for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
                text(((ViewGroup) v).getChildAt(i), b);
            }
        }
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
}
