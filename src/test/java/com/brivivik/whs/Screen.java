package com.brivivik.whs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.internal.view.menu.MenuView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

import stubs.Host;
import stubs.Portal;

/**
 * What the DVR tests do on screen as a user: tap, swipe, drag and type by the text shown, in the
 * activities and dialogs the app opens, which the host (stubs.Host) starts and closes as the
 * system does.
 */
final class Screen {

    private Screen() { }

    /** Signs in as the demo account of a fresh portal and answers the first-start prompt. */
    static void signIn() throws Exception {
        signIn("demo", "demo1234");
    }

    /** Signs in as this account of a fresh portal and answers the first-start prompt. */
    static void signIn(String user, String password) throws Exception {
        if (Portal.instance() != null) {
            Portal.instance().reset();
        }
        DataLoadingTest.signIn(user, password);
        settle();
        if (text().contains("Later")) {
            tap("Later");
        }
    }

    /** The demo account's gateway at the portal. */
    static Portal.Device gateway() {
        return Portal.instance().account("demo").device;
    }

    static Activity top() {
        return Host.top();
    }

    static Dialog dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() ? d : null;
    }

    private static View root() {
        return (dialog() != null ? dialog().getWindow() : top().getWindow()).getDecorView();
    }

    /** What the user sees: the dialog on top, then the activity on top, one text a line. */
    static String text() {
        StringBuilder b = new StringBuilder();
        if (dialog() != null) {
            b.append(Host.screenText(dialog().getWindow().getDecorView()));
        }
        return b.append(Host.screenText(top())).toString();
    }

    /** Waits until the screen shows this text. */
    static void await(String text) {
        Host.await("\"" + text + "\" on screen", () -> text().contains(text));
    }

    private static View find(String text) {
        View v = find(root(), text, TextView.class);
        if (v == null) {
            throw new AssertionError("no \"" + text + "\" on screen:\n" + text());
        }
        return v;
    }

    /** The topmost shown view of the type, with this text when one is given. */
    private static View find(View v, String text, Class<?> type) {
        if (v.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (type.isInstance(v) && (text == null || text.contentEquals(((TextView) v).getText()))) {
            return v;
        }
        for (int i = v instanceof ViewGroup ? ((ViewGroup) v).getChildCount() - 1 : -1; i >= 0; i--) {
            View found = find(((ViewGroup) v).getChildAt(i), text, type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static View row(String text) {
        View row = find(text);
        while (!(row.getParent() instanceof AdapterView)) {
            row = (View) row.getParent();
        }
        return row;
    }

    /** Whether the list row showing this text shows as selected. */
    static boolean selected(String text) {
        return row(text).isActivated();
    }

    /** Taps the view showing this text: its nearest clickable view, or its list row. */
    static void tap(String text) {
        press(find(text));
        settle();
    }

    /** Clicks the nearest clickable view around this one, or the list row holding it. */
    static void press(View v) {
        while (!v.isClickable() && !(v.getParent() instanceof AdapterView)) {
            v = (View) v.getParent();
        }
        if (v.isClickable()) {
            v.performClick();
        } else {
            AdapterView<?> list = (AdapterView<?>) v.getParent();
            int position = list.getPositionForView(v);
            list.performItemClick(v, position, list.getItemIdAtPosition(position));
        }
    }

    /** Swipes the list row showing this text from right to left. */
    static void swipe(String text) {
        int[] at = center(row(text));
        int width = row(text).getWidth() / 3;
        long t = SystemClock.uptimeMillis();
        touch(t, MotionEvent.ACTION_DOWN, at[0] + width, at[1]);
        touch(t, MotionEvent.ACTION_MOVE, at[0], at[1]);
        touch(t, MotionEvent.ACTION_UP, at[0] - width, at[1]);
        settle();
    }

    /** Holds a finger on the list row showing this text until it lifts, then drags it onto the row showing the other. */
    static void drag(String text, String onto) {
        int[] from = center(row(text)), to = center(row(onto));
        long t = SystemClock.uptimeMillis();
        touch(t, MotionEvent.ACTION_DOWN, from[0], from[1]);
        Host.pass(Duration.ofSeconds(1));
        for (int i = 1; i <= 10; i++) {
            touch(t, MotionEvent.ACTION_MOVE, from[0], from[1] + (to[1] - from[1]) * i / 10);
            Host.pass(Duration.ofMillis(50));
        }
        touch(t, MotionEvent.ACTION_UP, from[0], to[1]);
        settle();
    }

    private static void touch(long down, int action, int x, int y) {
        top().dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0));
    }

    private static int[] center(View v) {
        int[] at = new int[2];
        v.getLocationInWindow(at);
        return new int[] {at[0] + v.getWidth() / 2, at[1] + v.getHeight() / 2};
    }

    /** Types into the text field on top. */
    static void type(String text) {
        ((EditText) find(root(), null, EditText.class)).setText(text);
        settle();
    }

    /** Picks the item showing this text from the spinner's list. */
    static void choose(int spinner, String item) {
        Spinner s = top().findViewById(spinner);
        for (int i = 0; i < s.getCount(); i++) {
            if (item.contentEquals(String.valueOf(s.getItemAtPosition(i)))) {
                s.setSelection(i);
                settle();
                return;
            }
        }
        throw new AssertionError("no " + item + " to choose");
    }

    /** Taps an item of the action bar; the home item opens and closes a side drawer. */
    static void menu(int id) {
        View item = menuItem(top().getWindow().getDecorView(), id);
        if (item != null) {
            item.performClick();
        } else {
            shadowOf(top()).clickMenuItem(id);
        }
        settle();
    }

    private static View menuItem(View v, int id) {
        if (v instanceof MenuView.ItemView && ((MenuView.ItemView) v).getItemData().getItemId() == id) {
            return v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = menuItem(((ViewGroup) v).getChildAt(i), id);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Opens the side drawer and picks its item. */
    static void drawer(String item) {
        menu(android.R.id.home);
        tap(item);
    }

    /** The back key, as the platform takes it: the top fragment goes, else the activity. */
    static void back() {
        if (!top().getFragmentManager().popBackStackImmediate()) {
            top().onBackPressed();
        }
        settle();
    }

    /** An activity the app starts, as the system starts it. */
    static void open(android.content.Intent intent) {
        top().startActivity(intent);
        settle();
    }

    /**
     * Lets the app run and draw for a moment, and follows an activity it started.
     */
    static void settle() {
        Host.pass(Duration.ofMillis(600));
        View d = top().getWindow().getDecorView();
        Canvas canvas = new Canvas(Bitmap.createBitmap(Math.max(1, d.getWidth()), Math.max(1, d.getHeight()), Bitmap.Config.ARGB_8888));
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            d.draw(canvas);
        }
        Host.idle();
        if (shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null) {
            Host.follow();
            settle();
        }
    }

}
