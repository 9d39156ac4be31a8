package com.brivivik.whs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import com.brivivik.whs.app.LoginActivity;
import com.brivivik.whs.app.MainActivity;

import java.net.HttpURLConnection;
import java.time.Duration;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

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
        submitSignIn(login, user, password);
        return mainScreen();
    }

    /** Fills the sign-in form and sends it. */
    public static void submitSignIn(Activity login, String user, String password) {
        ((EditText) login.findViewById(R.id.txt_username)).setText(user);
        ((EditText) login.findViewById(R.id.txt_password)).setText(password);
        login.findViewById(R.id.btn_sign_in).performClick();
    }

    /** A new user's way to the main screen as the stand-in portal's demo account. */
    public static MainActivity signIn() {
        Activity login = startAndAccept();
        chooseProvider(login, 1);
        return signInWith(login, "demo", "demo1234");
    }

    /**
     * Does the sign-on page's part, which Robolectric's WebView can't: fetches the page the app
     * asked for from the portal, posts its form with the name and password, and hands the address
     * the portal sends the browser to back to the app's web view.
     */
    public static void signInOnWebPage(Activity login, String user, String password) throws Exception {
        WebView web = login.findViewById(R.id.wv_login_web_view);
        Host.await("the sign-on page", () -> shadowOf(web).getLastLoadedUrl() != null);
        URL page = new URL(shadowOf(web).getLastLoadedUrl());
        Map<String, String> query = new LinkedHashMap<>();
        for (String pair : page.getQuery().split("&")) {
            String[] kv = pair.split("=", 2);
            query.put(kv[0], URLDecoder.decode(kv[1], "UTF-8"));
        }
        HttpURLConnection form = (HttpURLConnection) new URL(page, page.getPath()).openConnection();
        form.setInstanceFollowRedirects(false);
        form.setDoOutput(true);
        String body = "uuid=" + URLEncoder.encode(query.get("uuid"), "UTF-8")
                + "&redirect=" + URLEncoder.encode(query.get("redirect"), "UTF-8")
                + "&username=" + URLEncoder.encode(user, "UTF-8") + "&password=" + URLEncoder.encode(password, "UTF-8");
        form.getOutputStream().write(body.getBytes("UTF-8"));
        assertEquals(302, form.getResponseCode());
        String redirect = form.getHeaderField("Location");
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, redirect);
    }

    /** The main screen the app opens next. */
    public static MainActivity mainScreen() {
        Activity[] next = new Activity[1];
        Host.await("the main screen", () -> (next[0] = Host.follow()) != null);
        assertTrue(next[0] instanceof MainActivity);
        return (MainActivity) next[0];
    }

    /** The shown view holding exactly this text. */
    public static TextView text(Activity activity, String text) {
        TextView found = (TextView) Ui.find(activity.getWindow().getDecorView(), text);
        assertTrue("no \"" + text + "\" on screen", found != null);
        return found;
    }

    /** Taps the row of a list that shows this text, as a finger does. */
    public static void tapRow(Activity activity, String text) {
        View row = text(activity, text);
        while (!(row.getParent() instanceof AdapterView)) {
            row = (View) row.getParent();
        }
        View list = (View) row.getParent();
        float x = row.getLeft() + row.getWidth() / 2f;
        float y = row.getTop() + row.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        Host.pass(Duration.ofMillis(200));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, x, y, 0));
        Host.pass(Duration.ofMillis(200));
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
