/*
 * Robolectric test of two remote-control rules against the gateway stub. First, the single-key
 * version threshold is set to 10.0 in the default preferences before the provider is chosen and
 * sign-in runs; typed text then reaches the gateway with the digit repeated. Second, with the
 * gateway locked, the menu key brings up an alert carrying the gateway's error.
 */
package com.brivivik.whs;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.preference.PreferenceManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.brivivik.whs.app.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;

import stubs.Gateway;
import stubs.Host;

/** J23's key rules: an older gateway takes digits as repeated presses; a refusing gateway raises its error. */
@RunWith(RobolectricTestRunner.class)
public class RemoteGatewayRulesTest {

    @Test
    public void olderGatewayGetsRepeatedDigitsAndARefusalShowsTheGatewayError() throws Exception {
        Activity login = Flows.startAndAccept();
        // The gateway's software (2.4) is older than the version that takes a digit as one key,
        // though "2.4" sorts after "10.0" as text.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("UseSingleRemoteKeyVersion", "10.0").commit();
        Flows.chooseProvider(login, 1);
        MainActivity main = Flows.signInWith(login, "demo", "demo1234");
        RemoteTest.awaitGateway();
        Gateway gateway = Gateway.start();
        Activity remote = RemoteTest.openRemote(main);

        EditText text = remote.findViewById(R.id.remote_keyboard_editText);
        text.setText("a7");
        text.onEditorAction(EditorInfo.IME_ACTION_SEND);
        // received skips the 25 backspaces that clear the field, so the seven entries are A, then
        // key 7 five times, then enter. The typed "a" arrives as capital A.
        assertEquals(Arrays.asList("key A", "key 7", "key 7", "key 7", "key 7", "key 7", "key enter"),
                RemoteTest.received(gateway, 25, 7));

        gateway.lock(true);
        try {
            RemoteTest.show(remote, R.id.remote_nav_remote_rbc);
            AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
            remote.findViewById(R.id.remote_menu).performClick();
            Host.await("the alert", () -> ShadowAlertDialog.getLatestAlertDialog() != before);
            AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("This device may not control the media player (error 15).", shadowOf(alert).getMessage().toString());
            // The 25 backspaces plus the seven entries above make 32, so the refused menu key adds
            // nothing to what the gateway lists.
            assertEquals(32, gateway.received().size());
        } finally {
            // The finally unlocks the gateway even when an assertion fails, so it is not left
            // refusing keys.
            gateway.lock(false);
        }
    }
}
