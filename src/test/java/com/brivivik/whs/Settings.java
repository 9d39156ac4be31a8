package com.brivivik.whs;

import static org.junit.Assert.assertNotNull;

import android.app.Dialog;
import android.os.SystemClock;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.robolectric.shadows.ShadowDialog;

import com.brivivik.whs.app.MainActivity;

import stubs.Host;

/** What a user does in the settings: open a screen from its header, tap a row, answer a dialog. */
final class Settings {

    private Settings() { }

    /** Signs in, opens the Settings tab and taps the header of that title. */
    static PreferenceActivity open(String header) {
        return open(Flows.signIn(), header);
    }

    static PreferenceActivity open(MainActivity main, String header) {
        main.findViewById(R.id.settings_menu_item_id).performClick();
        PreferenceActivity settings = (PreferenceActivity) Host.follow();
        tap(settings.getListView(), header);
        return settings;
    }

    /** The list on screen whose rows are preferences. */
    static ListView list(View root) {
        if (root.isShown() && root instanceof ListView && ((ListView) root).getAdapter() != null
                && ((ListView) root).getAdapter().getCount() > 0
                && ((ListView) root).getAdapter().getItem(0) instanceof Preference) {
            return (ListView) root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                ListView l = list(((ViewGroup) root).getChildAt(i));
                if (l != null) {
                    return l;
                }
            }
        }
        return null;
    }

    static ListView list(PreferenceActivity a) {
        return list(a.getWindow().getDecorView());
    }

    /** The text of every row of the list, one row a line, as the user sees it while scrolling. */
    static String text(ListView list) {
        StringBuilder b = new StringBuilder();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            b.append(text(adapter.getView(i, null, list)));
        }
        return b.toString();
    }

    static String text(View v) {
        return Host.screenText(v);
    }

    /** Taps the row with a line that starts with the given text. */
    static View tap(ListView list, String title) {
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, list);
            if (adapter.isEnabled(i) && ("\n" + text(row)).contains("\n" + title)) {
                list.performItemClick(row, i, adapter.getItemId(i));
                Host.idle();
                return row;
            }
        }
        throw new AssertionError("no row " + title + " in\n" + text(list));
    }

    /** Presses the button of the row whose text starts with the given title. */
    static void button(PreferenceActivity a, String title) {
        ListView list = list(a);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (text(row).startsWith(title + "\n")) {
                long t = SystemClock.uptimeMillis();
                row.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
                row.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 10, 10, 0));
                Host.idle();
                return;
            }
        }
        throw new AssertionError("no row " + title + " in\n" + text(list));
    }

    static View tap(PreferenceActivity a, String title) {
        return tap(list(a), title);
    }

    /** The dialog on screen, its text. */
    static Dialog dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        assertNotNull("a dialog", d);
        return d;
    }

    static String dialogText() {
        return text(dialog().getWindow().getDecorView());
    }

    /** Types into the dialog's text box. */
    static void type(String text) {
        EditText box = find(dialog().getWindow().getDecorView(), EditText.class);
        box.setText(text);
    }

    /** Taps the item of the dialog's list that shows the given text. */
    static void choose(String item) {
        ListView list = find(dialog().getWindow().getDecorView(), ListView.class);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (text(list.getAdapter().getView(i, null, list)).startsWith(item + "\n")) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getAdapter().getItemId(i));
                Host.idle();
                return;
            }
        }
        throw new AssertionError("no item " + item + " in\n" + dialogText());
    }

    @SuppressWarnings("unchecked")
    static <T extends View> T find(View v, Class<T> type) {
        if (type.isInstance(v)) {
            return (T) v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T t = find(((ViewGroup) v).getChildAt(i), type);
                if (t != null) {
                    return t;
                }
            }
        }
        return null;
    }
}
