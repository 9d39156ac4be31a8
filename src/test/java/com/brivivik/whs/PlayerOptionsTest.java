package com.brivivik.whs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.TextView;

import com.brivivik.whs.app.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import stubs.Host;

/**
 * J30: the player's options offer the audio languages and captions of the stream playing, keep
 * the ones chosen, and filter the mini guide.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerOptionsTest {

    static Activity options(Activity player) {
        PlayerTest.tap(player, R.id.btnPlayerOptions);
        return Host.follow();
    }

    /** Opens the option's list, checks what it offers and picks one. */
    static void choose(Activity options, int option, String offered, String choice) {
        PlayerTest.tap(options, option);
        assertTrue(Host.screenText(options).startsWith(offered));
        // a row not chosen reads dark on the light panel
        assertEquals(options.getColor(R.color.text), Flows.text(options, choice).getCurrentTextColor());
        Flows.tapRow(options, choice);
    }

    static String chosen(Activity options, int label) {
        return ((TextView) options.findViewById(label)).getText().toString();
    }

    @Test
    public void optionsOfferTheStreamsLanguagesAndCaptionsAndFilterTheMiniGuide() {
        MainActivity main = Flows.signIn();
        Activity player = PlayerTest.watch(WatchOnTvTest.openFromDashboard(main, "Movies on now"));
        PlayerTest.tune(player, "2");

        Activity options = options(player);
        assertEquals("English", chosen(options, R.id.current_language));
        assertEquals("None", chosen(options, R.id.current_closed_captioning));
        choose(options, R.id.ll_languages, "English\nFrench\n<", "French");
        choose(options, R.id.ll_closed_captioning, "None\nCC1 (English)\nCC2 (French)\n<", "CC2 (French)");
        assertEquals("French", chosen(options, R.id.current_language));
        assertEquals("CC2 (French)", chosen(options, R.id.current_closed_captioning));
        options.findViewById(R.id.hd_only_switch).performClick();
        Ui.back(player, options);
        assertTrue(options.isFinishing());

        assertEquals(Arrays.asList("2", "9", "21", "99"), PlayerTest.miniGuide(player));

        // a channel without French plays English; back on channel 2, French and its captions again
        PlayerTest.tune(player, "21");
        options = options(player);
        assertEquals("English", chosen(options, R.id.current_language));
        assertEquals("None", chosen(options, R.id.current_closed_captioning));
        Ui.back(player, options);
        PlayerTest.tune(player, "2");
        options = options(player);
        assertEquals("French", chosen(options, R.id.current_language));
        assertEquals("CC2 (French)", chosen(options, R.id.current_closed_captioning));
    }
}
