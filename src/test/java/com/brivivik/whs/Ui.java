package com.brivivik.whs;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.shadows.ShadowDialog;

import stubs.Host;

/** What a user does on the search, details and PIN screens: taps by text, menus, overlays, dialogs. */
final class Ui {

    private Ui() { }

    /** Taps the view showing this text: the nearest clickable view holding it, else the list item holding it. */
    static void tap(Activity activity, String text) {
        View v = find(activity.getWindow().getDecorView(), text);
        assertNotNull("no \"" + text + "\" in\n" + Host.screenText(activity), v);
        for (; ; v = (View) v.getParent()) {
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

    private static View find(View v, String text) {
        if (v.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) {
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

    /** Leaves an overlay screen by its back link; the screen below gets its result, as the system gives it. */
    static void back(Activity below, Activity overlay) {
        overlay.getActionBar().getCustomView().findViewById(R.id.overlay_back).performClick();
        Host.idle();
        if (overlay.isFinishing()) {
            shadowOf(below).receiveResult(overlay.getIntent(), shadowOf(overlay).getResultCode(), shadowOf(overlay).getResultIntent());
            Host.idle();
        }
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

    /** Enters the PIN in the PIN dialog on top and presses OK. */
    static void enterPin(String pin) {
        Dialog d = ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.edit_pin)).setText(pin);
        d.findViewById(R.id.btn_ok).performClick();
        Host.idle();
    }

    /** Presses the button of the alert on top. */
    static void ok() {
        Dialog d = ShadowDialog.getLatestDialog();
        ((android.app.AlertDialog) d).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
    }
}
