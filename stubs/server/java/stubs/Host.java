package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.Context;
import android.content.res.TypedArray;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.brivivik.whs.util.logging.LoggerService;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.IOException;
import java.net.InetAddress;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Iterator;

import java.util.function.BooleanSupplier;

/**
 * Stand-in for what the device gives the app when it runs on Robolectric, its host here: a device
 * id, the bound logging service, and the stand-in servers on loopback. It also lets the app's
 * threads and main looper run until something shows, and reads the screen.
 */
public final class Host {

    private static final Deque<Shown> s_shown = new ArrayDeque<>();

    private Host() { }

    /** Prepares the host for the app: call before starting an activity. */
    public static Application prepare() {
        Application app = RuntimeEnvironment.getApplication();
        try {
            Portal.start();
            Gateway.start();
            // a Wi-Fi network on this machine, where discovery finds the stand-in gateway
            ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
            shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                    ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
            WifiInfo wifi = ShadowWifiInfo.newInstance();
            wifi.setInetAddress(InetAddress.getByName(Gateway.HOST));
            shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
            // as the system does, it tells the app already running that the network changed
            app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("upnp_discovery_address", Gateway.HOST + ":" + Gateway.SSDP_PORT).commit();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5d1c0e7a9b3f2468");
        LoggerService service = Robolectric.buildService(LoggerService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, LoggerService.class), service.onBind(new Intent()));
        return app;
    }

    public static <T extends Activity> T launch(Class<T> type) {
        return launch(type, new Intent(RuntimeEnvironment.getApplication(), type));
    }

    /**
     * Starts the activity over the one on screen, as the system does: the one below is paused,
     * then stopped once the new one shows.
     */
    public static <T extends Activity> T launch(Class<T> type, Intent intent) {
        Shown below = s_shown.peek();
        if (below != null && below.resumed) {
            below.controller.pause();
        }
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        s_shown.push(new Shown(controller));
        if (below != null && below.resumed) {
            below.resumed = false;
            // one below a translucent window stays visible: paused, not stopped
            TypedArray theme = controller.get().getTheme().obtainStyledAttributes(new int[] {android.R.attr.windowIsTranslucent});
            below.stopped = !theme.getBoolean(0, false);
            theme.recycle();
            if (below.stopped) {
                below.controller.stop();
            }
        }
        idle();
        return controller.get();
    }

    /** The user leaves the app with the activity on screen, and comes back to it. */
    public static void leaveAndReturn(Activity activity) {
        Shown top = s_shown.peek();
        top.controller.pause().stop();
        idle();
        top.controller.restart().resume();
        idle();
    }

    /** Starts the activity the app asked for last, as the system would. */
    public static Activity follow() {
        Intent next = shadowOf((Application) RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (next == null || next.getComponent() == null) {
            return null;
        }
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
            return launch(type, next);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
        while (closeFinished()) {
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * As the system does: an activity that finished is destroyed, and the one below it comes back
     * on screen; one that started another stays on screen until that one shows. True when one was
     * closed.
     */
    private static boolean closeFinished() {
        boolean starting = shadowOf((Application) RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null;
        for (Iterator<Shown> it = s_shown.iterator(); it.hasNext();) {
            Shown shown = it.next();
            if (shown.controller.get().isFinishing() && !(starting && shown == s_shown.peek())) {
                boolean top = shown == s_shown.peek();
                it.remove();
                if (shown.resumed) {
                    shown.controller.pause();
                }
                Shown below = s_shown.peek();
                if (top && below != null && !below.controller.get().isFinishing()) {
                    giveResult(shown.controller.get(), below.controller.get());
                    if (below.stopped) {
                        below.controller.restart();
                    }
                    below.controller.resume();
                    below.resumed = true;
                    below.stopped = false;
                }
                // stopped only once the one below shows, so the app never looks left for a moment
                if (!shown.stopped) {
                    shown.controller.stop();
                }
                shown.controller.destroy();
                return true;
            }
        }
        return false;
    }

    /** The finished activity's result, to the one that started it for a result. */
    private static void giveResult(Activity finished, Activity below) {
        ShadowActivity shadow = shadowOf(finished);
        try {
            shadowOf(below).receiveResult(finished.getIntent(), shadow.getResultCode(), shadow.getResultIntent());
        } catch (RuntimeException notStartedForResult) {
            // started without asking for a result: nothing to give
        }
    }

    /** The activity on screen. */
    public static Activity top() {
        Shown top = s_shown.peek();
        return top == null ? null : top.controller.get();
    }

    /** An activity the host has on its stack, and whether it is the one resumed. */
    private static final class Shown {
        final ActivityController<?> controller;
        boolean resumed = true;
        boolean stopped;

        Shown(ActivityController<?> controller) {
            this.controller = controller;
        }
    }

    /**
     * Runs the main looper, its clock moving on, until the condition holds, as background work
     * finishes.
     */
    public static void await(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Lets the app run for a while of its own time, as a user would wait. */
    public static void pass(Duration time) {
        for (long t = 0; t < time.toMillis(); t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        idle();
    }

    /** The text on screen, one view a line. */
    public static String screenText(Activity activity) {
        return screenText(activity.getWindow().getDecorView());
    }

    /** The texts shown under the view, one a line. */
    public static String screenText(View v) {
        StringBuilder b = new StringBuilder();
        text(v, b);
        return b.toString();
    }

    private static void text(View v, StringBuilder b) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            b.append(((TextView) v).getText()).append('\n');
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                text(((ViewGroup) v).getChildAt(i), b);
            }
        }
    }
}
