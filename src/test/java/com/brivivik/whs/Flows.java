package com.brivivik.whs;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.brivivik.whs.app.LoginActivity;
import com.brivivik.whs.app.MainActivity;

import stubs.Host;

/** What a user does again and again in the tests: start, accept, choose, sign in, swipe. */
public final class Flows {

    private Flows() { }

    /** A first start up to the provider list, with the terms accepted. */
    public static Activity startAndAccept() {
        Host.prepare();
        Activity login = Host.launch(LoginActivity.class);
        login.findViewById(R.id.terms_accept).performClick();
        Host.await("the providers", () -> Host.screenText(login).contains("Stub Cable"));
        return login;
    }

    /** Swipes the provider list to the provider at that position and continues. */
    public static void chooseProvider(Activity login, int position) {
        ViewGroup list = login.findViewById(R.id.providerList);
        int item = list.getChildAt(0).getWidth();
        drag(list, list.getWidth() / 2f, list.getWidth() / 2f - item * position);
        Host.await("the continue button", () -> login.findViewById(R.id.providerContinueButton).isShown());
        login.findViewById(R.id.providerContinueButton).performClick();
        Host.idle();
    }

    /** Fills the sign-in form and signs in; the main screen the app opens. */
    public static MainActivity signInWith(Activity login, String user, String password) {
        ((EditText) login.findViewById(R.id.txt_username)).setText(user);
        ((EditText) login.findViewById(R.id.txt_password)).setText(password);
        login.findViewById(R.id.btn_sign_in).performClick();
        Activity[] next = new Activity[1];
        Host.await("the main screen", () -> (next[0] = Host.follow()) != null);
        assertTrue(next[0] instanceof MainActivity);
        return (MainActivity) next[0];
    }

    /** A new user's way to the main screen as the stand-in portal's demo account. */
    public static MainActivity signIn() {
        Activity login = startAndAccept();
        chooseProvider(login, 1);
        return signInWith(login, "demo", "demo1234");
    }

    /** A finger drag along the view, held still at the end so that it does not fling. */
    public static void drag(View view, float fromX, float toX) {
        long t = SystemClock.uptimeMillis();
        float y = view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, y, 0));
        for (int i = 1; i <= 10; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, fromX + (toX - fromX) * i / 10, y, 0));
        }
        for (int i = 1; i <= 5; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + 200 + i * 100, MotionEvent.ACTION_MOVE, toX, y, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 800, MotionEvent.ACTION_UP, toX, y, 0));
        Host.idle();
    }
}
