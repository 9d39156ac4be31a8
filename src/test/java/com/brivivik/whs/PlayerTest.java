package com.brivivik.whs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.brivivik.whs.app.BaseActivity;
import com.brivivik.whs.app.MainActivity;
import com.brivivik.whs.app.PlayerActivity;
import com.brivivik.whs.app.RemoteActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubs.Gateway;
import stubs.Host;
import stubs.Portal;

/** J25: a live channel played on this device, by the clock of the stand-in streaming service. */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest {

    /** Taps Watch in the details on top; the player, once its stream plays. */
    static Activity watch(Activity details) {
        ((BaseActivity) details).getOverlayFragment().getView().findViewById(R.id.drop_down_main_button).performClick();
        Host.idle();
        Activity player = Host.follow();
        assertTrue(player instanceof PlayerActivity);
        Host.await("the stream", () -> !player.findViewById(R.id.loadingSpinner).isShown()
                && player.findViewById(R.id.btnPausePlay).isEnabled());
        return player;
    }

    /** The time shown played, in seconds. */
    static int elapsed(Activity player) {
        int seconds = 0;
        for (String part : text(player, R.id.textViewProgress).split(":")) {
            seconds = seconds * 60 + Integer.parseInt(part);
        }
        return seconds;
    }

    /** A text of the controls, which come and go on a timer of their own. */
    static String text(Activity player, int id) {
        return ((TextView) player.findViewById(id)).getText().toString();
    }

    /** The channels the mini guide lists. */
    static List<String> miniGuide(Activity player) {
        ViewGroup guide = player.findViewById(R.id.listviewHorizontalPlayer);
        List<String> channels = new ArrayList<>();
        for (int i = 0; i < guide.getChildCount(); i++) {
            channels.add(((TextView) guide.getChildAt(i).findViewById(R.id.player_itemoverlay_listview_numberChannel)).getText().toString());
        }
        return channels;
    }

    /** Picks a channel in the mini guide; returns once it plays. */
    static void tune(Activity player, String channel) {
        AdapterView<?> guide = player.findViewById(R.id.listviewHorizontalPlayer);
        View row = guide.getChildAt(miniGuide(player).indexOf(channel));
        guide.performItemClick(row, guide.getPositionForView(row), 0);
        Host.await("channel " + channel, () -> text(player, R.id.numberChannel).equals(channel)
                && !player.findViewById(R.id.loadingSpinner).isShown() && player.findViewById(R.id.btnPausePlay).isEnabled());
    }

    static void tap(Activity activity, int id) {
        activity.findViewById(id).performClick();
        Host.idle();
    }

    @Test
    public void watchesAChannelHereChangesItRecordsAndHandsItToTheTv() throws Exception {
        MainActivity main = Flows.signIn();
        RemoteTest.awaitGateway();
        Activity player = watch(WatchOnTvTest.openFromDashboard(main, "Movies on now"));
        assertEquals("21", text(player, R.id.numberChannel));
        assertEquals("The Long Orbit", text(player, R.id.titleChannel));
        // in portrait the title has a row of the top bar, not what the buttons leave
        assertTrue(player.findViewById(R.id.titleChannel).getWidth() > player.findViewById(R.id.player_topbar).getWidth() / 2);

        // another channel from the mini guide
        tune(player, "2");
        assertEquals("Morning Report", text(player, R.id.titleChannel));

        int start = elapsed(player);
        Host.pass(Duration.ofSeconds(10));
        assertTrue(elapsed(player) >= start + 9);
        tap(player, R.id.btnPausePlay);
        // the time shown catches up with where the stream paused at its next report
        Host.pass(Duration.ofSeconds(2));
        int paused = elapsed(player);
        Host.pass(Duration.ofSeconds(10));
        assertEquals(paused, elapsed(player));
        tap(player, R.id.btnPausePlay);
        Host.pass(Duration.ofSeconds(5));
        assertTrue(elapsed(player) >= paused + 4);

        tap(player, R.id.btnVolumeControl);
        ViewGroup volume = player.findViewById(R.id.containerVolumeControl);
        assertEquals(View.VISIBLE, volume.getVisibility());
        ((SeekBar) volume.getChildAt(0)).setProgress(4);
        assertEquals(4, ((AudioManager) player.getSystemService(Context.AUDIO_SERVICE)).getStreamVolume(AudioManager.STREAM_MUSIC));

        tap(player, R.id.btnRecord);
        // the button takes no second tap until the answer
        assertFalse(player.findViewById(R.id.btnRecord).isEnabled());
        Host.await("the recording", () -> Portal.instance().account("demo").device.recordings.values().stream()
                .anyMatch(r -> r.showing.station.id == 10001 && r.showing.program.title.equals("Morning Report")));

        // a swipe up the picture, between the top bar and the mini guide, hands the channel to the TV
        View screen = player.findViewById(R.id.container_media_player);
        float x = screen.getWidth() / 2f;
        long t = SystemClock.uptimeMillis();
        screen.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, screen.getHeight() * 0.5f, 0));
        screen.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, x, screen.getHeight() * 0.35f, 0));
        screen.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, x, screen.getHeight() * 0.2f, 0));
        Host.idle();
        assertEquals(Arrays.asList("watch channel 2.0"), RemoteTest.received(Gateway.start(), 0, 1));
        assertTrue(Host.follow() instanceof RemoteActivity);
        assertTrue(player.isFinishing());
    }
}
