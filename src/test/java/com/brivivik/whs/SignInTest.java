/*
 * Walks the sign-in form through an empty submit, a wrong password and then the demo account's
 * right one. Each refusal's exact alert text is checked, and on success so are the preferences
 * stored and the dashboard text. assertAlert lets pending work run, reads the newest alert's
 * message, and dismisses it with its positive button so that a later lookup cannot pick up a stale
 * one.
 */
package com.brivivik.whs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.brivivik.whs.app.MainActivity;
import com.brivivik.whs.app.MoxiSharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.Host;

/** J4: sign in with name and password. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    @Test
    public void nameAndPasswordReachTheMainScreenAfterTheFormsChecks() {
        Activity login = Flows.startAndAccept();
        Flows.chooseProvider(login, 1);
        Host.await("the sign-in form", () -> login.findViewById(R.id.btn_sign_in).isShown());

        login.findViewById(R.id.btn_sign_in).performClick();
        assertAlert("Enter your user name and password.");

        Flows.submitSignIn(login, "demo", "wrong");
        // A refusal comes back asynchronously, so the test waits for a shown alert before
        // assertAlert reads it.
        Host.await("the refusal", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertAlert("Sign-in failed. Check your user name and password.");

        MainActivity main = Flows.signInWith(login, "demo", "demo1234");
        // Success leaves these values in the app preferences.
        assertTrue(MoxiSharedPreferences.getInstance().getBoolean("mobile_dvr_supported", false));
        assertEquals("stub", MoxiSharedPreferences.getInstance().getString("default_mso", null));
        Host.await("the dashboard", () -> Host.screenText(main).contains("Recent recordings"));
    }

    static void assertAlert(String message) {
        Host.idle();
        android.app.AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(alert != null && alert.isShowing());
        String shown = ((android.widget.TextView) alert.findViewById(android.R.id.message)).getText().toString();
        assertEquals(message, shown);
        alert.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        Host.idle();
    }
}
