package com.brivivik.whs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.speech.RecognizerIntent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.brivivik.whs.app.MainActivity;
import com.brivivik.whs.model.account.Moxi;
import com.brivivik.whs.widgets.RadioButtonCenter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import stubs.Gateway;
import stubs.Host;

/** J23: the remote control sends what the user does to the gateway that discovery found. */
@RunWith(RobolectricTestRunner.class)
public class RemoteTest {

    /** Waits until discovery has found the account's gateway and its web services answered. */
    static void awaitGateway() {
        Host.await("the gateway", () -> Moxi.activeMoxi() != null && Moxi.activeMoxi().isLocalMWSEnabled());
    }

    /** The remote, opened from the Remote item of the main screen's action bar. */
    static Activity openRemote(MainActivity main) {
        shadowOf(main).clickMenuItem(R.id.remote);
        return Host.follow();
    }

    /** Picks a remote type in the remote's action bar. */
    static void show(Activity remote, int navId) {
        View tab = remote.getActionBar().getCustomView().findViewById(navId);
        assertTrue(tab.isShown());
        tab.performClick();
        Host.idle();
    }

    /** What the gateway got after its first {@code from} entries, once it got {@code count} more. */
    static List<String> received(Gateway gateway, int from, int count) {
        Host.await(count + " commands", () -> gateway.received().size() >= from + count);
        List<String> all = gateway.received();
        return all.subList(from, all.size());
    }

    /** Taps the microphone; the recognizer hears the words. */
    private static void speak(Activity remote, String words) {
        remote.findViewById(R.id.btnSpeak).performClick();
        ShadowActivity.IntentForResult asked = shadowOf(remote).getNextStartedActivityForResult();
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, asked.intent.getAction());
        shadowOf(remote).receiveResult(asked.intent, Activity.RESULT_OK, new Intent()
                .putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(Arrays.asList(words))));
        Host.idle();
    }

    @Test
    public void remoteSendsKeysTextGesturesAndVoiceToTheGateway() throws Exception {
        MainActivity main = Flows.signIn();
        awaitGateway();
        Gateway gateway = Gateway.start();
        Activity remote = openRemote(main);
        assertFalse(remote.findViewById(R.id.fragment_remote_disabled_overlay).isShown());
        // each remote type's label shows below its icon
        for (int id : new int[] {R.id.remote_nav_remote_rbc, R.id.remote_nav_keyboard_rbc, R.id.remote_nav_gesture_rbc, R.id.remote_nav_voice_rbc}) {
            RadioButtonCenter type = remote.getActionBar().getCustomView().findViewById(id);
            assertTrue(type.getText() + " under its icon", type.getTotalPaddingTop() >= type.getButtonDrawable().getIntrinsicHeight());
        }

        // The remote opens on the keyboard; sending clears the TV's field first.
        EditText text = remote.findViewById(R.id.remote_keyboard_editText);
        assertEquals("Type text for Living Room", text.getHint().toString());
        text.setText("ab 1");
        assertEquals("AB 1", text.getText().toString());
        text.onEditorAction(EditorInfo.IME_ACTION_SEND);
        List<String> sent = new ArrayList<>(Collections.nCopies(25, "key backspace"));
        sent.addAll(Arrays.asList("key A", "key B", "key space", "key 1"));
        assertEquals(sent, received(gateway, 0, 29));

        show(remote, R.id.remote_nav_remote_rbc);
        ArrayList<View> guide = new ArrayList<>();
        remote.getWindow().getDecorView().findViewsWithText(guide, "Guide", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        guide.get(0).performClick();
        assertEquals("Living Room - Menu", ((TextView) remote.findViewById(R.id.remote_menu)).getText().toString());
        remote.findViewById(R.id.remote_menu).performClick();
        assertEquals(Arrays.asList("key guide", "key menu"), received(gateway, 29, 2));

        // One key per 75 px of a swipe; a tap is enter.
        show(remote, R.id.remote_nav_gesture_rbc);
        View pad = remote.findViewById(R.id.trackpad_layout);
        Flows.drag(pad, 10, 170);
        long t = SystemClock.uptimeMillis();
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 50, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 50, 50, 0));
        assertEquals(Arrays.asList("key right", "key right", "key right", "key enter"), received(gateway, 31, 4));
        // A swipe that comes back sends keys the other way, one per 75 px back.
        t = SystemClock.uptimeMillis();
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 50, 0));
        for (int x : new int[] {90, 170, 90, 10}) {
            pad.dispatchTouchEvent(MotionEvent.obtain(t, t += 50, MotionEvent.ACTION_MOVE, x, 50, 0));
        }
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 10, 50, 0));
        assertEquals(Arrays.asList("key right", "key right", "key right", "key left", "key left"), received(gateway, 35, 5));

        // Number words count as digits; speech no rule matches sends nothing.
        show(remote, R.id.remote_nav_voice_rbc);
        speak(remote, "go to channel two oh four");
        speak(remote, "what is on");
        speak(remote, "show the guide");
        assertTrue(Host.screenText(remote).contains("show the guide"));
        assertEquals(Arrays.asList("goto 204", "key guide"), received(gateway, 40, 2));

        shadowOf(remote).clickMenuItem(R.id.options);
        Activity options = Host.follow();
        assertTrue(Host.screenText(options).contains("Media player\nLiving Room"));
        options.findViewById(R.id.trackpad_gesture_help).performClick();
        Host.idle();
        assertTrue(Host.screenText(options).contains("Two-finger tap\nGo back\n"));
        options.getActionBar().getCustomView().findViewById(R.id.overlay_back).performClick();
        Host.idle();
        options.findViewById(R.id.ll_tv_media_players).performClick();
        Host.idle();
        ListView players = options.findViewById(R.id.options_list);
        assertEquals(1, players.getCount());
        assertEquals("Living Room", players.getItemAtPosition(0));
        players.performItemClick(players.getChildAt(0), 0, 0);
        Host.await("the options to close", options::isFinishing);
    }
}
