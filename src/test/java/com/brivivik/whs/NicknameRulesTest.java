/*
 * Signs in as the family account and opens the Account settings, which list two media players. For
 * each rule, Bedroom is renamed to a bad name and the matching alert is checked. Finally the
 * screen is recreated with the name dialog open, OK is pressed unchanged, and the portal must
 * still hold Bedroom with no nickname message sent.
 */
package com.brivivik.whs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.preference.PreferenceActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import stubs.Host;
import stubs.Portal;

/** J26: a media player's new name is checked for length, character and uniqueness before it is sent. */
@RunWith(RobolectricTestRunner.class)
public class NicknameRulesTest {

    @Test
    public void eachRuleShowsItsAlertAndKeepsTheName() {
        Activity login = Flows.startAndAccept();
        Flows.chooseProvider(login, 1);
        PreferenceActivity settings = Settings.open(Flows.signInWith(login, "family", "family1234"), "Account");
        assertTrue(Settings.text(Settings.list(settings)).contains("Media player names\nBedroom\nLiving Room\n"));
        // The empty name and the 34-character name break the length rule, the pipe is refused, and
        // "living room" clashes with "Living Room" even though only the case differs.
        String[][] cases = {
            {"", "A name must have 1 to 30 characters."},
            {"A name far too long for any player", "A name must have 1 to 30 characters."},
            {"Den | Office", "A name may not contain the character |."},
            {"living room", "Another media player already has this name."},
        };
        for (String[] c : cases) {
            Settings.tap(settings, "Bedroom");
            Settings.type(c[0]);
            Ui.press(AlertDialog.BUTTON_POSITIVE);
            assertEquals(c[1] + "\nOK\n", Settings.dialogText());
            // This second press closes the alert before the next case taps Bedroom again.
            Ui.press(AlertDialog.BUTTON_POSITIVE);
        }
        // the screen turns while the name is open; OK with it unchanged sends nothing
        Settings.tap(settings, "Bedroom");
        settings.recreate();
        Host.idle();
        Ui.press(AlertDialog.BUTTON_POSITIVE);
        // One second of host time lets any request reach the portal before the checks.
        Host.pass(Duration.ofSeconds(1));
        assertEquals("Bedroom", Portal.instance().account("family").players.get(0).nickname);
        assertTrue(Portal.instance().messages().stream().noneMatch(m -> m.body.contains("<nickname>")));
    }
}
