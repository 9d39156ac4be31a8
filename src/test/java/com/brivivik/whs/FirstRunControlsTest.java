package com.brivivik.whs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.preference.PreferenceActivity;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.Host;

/**
 * J29: the first run of an account whose provider sets no default PIN but asks for parental
 * controls at start: an offer to set them up, the provider's TV rating limit, a PIN to create.
 */
@RunWith(RobolectricTestRunner.class)
public class FirstRunControlsTest {

    @Test
    public void offerToSetUpThenCreatePin() {
        Activity login = Flows.startAndAccept();
        Flows.chooseProvider(login, 1);
        Flows.signInWith(login, "family", "family1234");
        assertEquals("Parental controls\nSet up parental controls now?\nCancel\nSet up\n", Settings.dialogText());
        Ui.press(AlertDialog.BUTTON_POSITIVE);
        PreferenceActivity settings = (PreferenceActivity) Host.follow();
        Settings.tap(settings.getListView(), "Parental controls");
        // no TV rating 7 is listed, so the highest below it: TV-MA
        assertTrue(Settings.text(Settings.list(settings)).contains("TV rating\nMature audience\n"));

        Settings.tap(settings, "Create PIN");
        Dialog pin = Settings.dialog();
        assertEquals(View.GONE, pin.findViewById(R.id.edit_old_pin).getVisibility());
        ((EditText) pin.findViewById(R.id.edit_new_pin)).setText("2468");
        ((EditText) pin.findViewById(R.id.edit_new_pin_verify)).setText("2468");
        Ui.press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(Settings.text(Settings.list(settings)).contains("Relocking in"));
        Settings.tap(settings, "Relocking in");
        Settings.tap(settings, "Parental controls");
        Ui.enterPin(Ui.pinDialog(), "2468");
        assertTrue(Settings.text(Settings.list(settings)).contains("Change PIN"));
    }
}
