package com.brivivik.whs;


import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import com.brivivik.whs.app.MainActivity;

import org.robolectric.shadows.ShadowDialog;

import java.util.function.BooleanSupplier;

import stubs.Host;

/** What a user does on the main screen and its overlays in the VOD, apps and web tab tests. */
final class Steps {

    private Steps() { }

    /** Signs in as the demo account and answers the parental-controls notice with "Later". */
    static MainActivity signIn() {
        MainActivity main = Flows.signIn();
        answer("Later");
        return main;
    }

    /** Opens a tab from the tab bar, or through More when the bar has no room for it. */
    static void tab(MainActivity main, String name) {
        if (Ui.find(main.findViewById(R.id.linearLayout1), name) == null) {
            tap(main, "More");
        }
        tap(main, name);
    }

    /** Taps the shown view with this text on the screen. */
    static void tap(Activity activity, String text) {
        if (!shows(activity, text)) {
            throw new AssertionError("no \"" + text + "\" on screen:\n" + Host.screenText(activity));
        }
        tap(activity.getWindow().getDecorView(), text);
    }

    /** Taps the shown view with this text under the given view: a button, a row, a list item. */
    static void tap(View under, String text) {
        View v = Ui.find(under, text);
        if (v == null) {
            throw new AssertionError("no \"" + text + "\" on screen");
        }
        Screen.press(v);
        Host.idle();
    }

    static boolean shows(Activity activity, String text) {
        return Ui.find(activity.getWindow().getDecorView(), text) != null;
    }

    /** Taps the button with this text in the alert on screen that has it. */
    static void answer(String button) {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && Ui.find(dialog.getWindow().getDecorView(), button) != null) {
                tap(dialog.getWindow().getDecorView(), button);
                return;
            }
        }
        throw new AssertionError("no alert with \"" + button + "\" on screen");
    }

    /** The message of the alert on screen. */
    static String alert() {
        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        return alert != null && alert.isShowing() ? ((TextView) alert.findViewById(android.R.id.message)).getText().toString() : "";
    }

    /** Taps the action bar's home button (the drawer button of the tabs with a drawer). */
    static void home(Activity activity) {
        View home = activity.findViewById(android.R.id.home);
        while (!home.isClickable()) {
            home = (View) home.getParent();
        }
        home.performClick();
        Host.idle();
    }

    /** Waits while the screen is drawn, as animations that move views (drawers) need drawing. */
    static void drawUntil(Activity activity, String what, BooleanSupplier condition) {
        View decor = activity.getWindow().getDecorView();
        Canvas canvas = new Canvas(Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()), Bitmap.Config.ARGB_8888));
        Host.await(what, () -> {
            decor.draw(canvas);
            return condition.getAsBoolean();
        });
    }

    /** The overlay screen the app opened last, once it shows. */
    static Activity overlay() {
        Activity[] next = new Activity[1];
        Host.await("an overlay", () -> (next[0] = Host.follow()) != null);
        return next[0];
    }

    /** Leaves the overlay with its Back button; the host gives its result to the screen below. */
    static void back(Activity below, Activity overlay) {
        Ui.back(below, overlay);
        Ui.closed(below, overlay);
    }
}
