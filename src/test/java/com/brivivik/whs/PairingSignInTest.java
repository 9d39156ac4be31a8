/*
 * Accepts the terms, chooses provider 3 and signs in on the web page. The main screen must then
 * show the dashboard, with the pairing saved in preferences. Unpairing runs from Settings, Account
 * and This device by pressing the dialog's negative button. The test waits for the login screen,
 * then checks the portal's unpair report and that the saved portal id is cleared.
 */
package com.brivivik.whs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;

import com.brivivik.whs.app.LoginActivity;
import com.brivivik.whs.app.MainActivity;
import com.brivivik.whs.app.MoxiSharedPreferences;
import com.brivivik.whs.model.account.MoxiAccount;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.Host;
import stubs.Portal;

/** J5: sign in by pairing this device with the account; J7: unpair it again. */
@RunWith(RobolectricTestRunner.class)
public class PairingSignInTest {

    @Test
    public void pairingSignsInAsAPairedAccount() throws Exception {
        Activity login = Flows.startAndAccept();
        Flows.chooseProvider(login, 3);
        Flows.signInOnWebPage(login, "demo", "demo1234");
        MainActivity main = Flows.mainScreen();
        // A1001 is the portal identity the stub gives the paired demo account.
        assertEquals("A1001", MoxiAccount.activeAccount().getPortalIdentity());
        assertTrue(MoxiSharedPreferences.getInstance().getBoolean("account_paired", false));
        Host.await("the dashboard", () -> Host.screenText(main).contains("Recent recordings"));

        main.findViewById(R.id.settings_menu_item_id).performClick();
        Activity settings = Host.follow();
        Flows.tapRow(settings, "Account");
        Flows.tapRow(settings, "This device");
        // On the This device dialog, the negative button unpairs.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // The lambda can only capture effectively final locals, so a one-slot array holds the
        // activity each poll follows.
        Activity[] next = new Activity[1];
        Host.await("the login screen", () -> (next[0] = Host.follow()) instanceof LoginActivity);
        assertTrue(Portal.instance().reports().toString(), Portal.instance().reports().toString().contains("unpair"));
        // The saved portal id is gone as well as the session.
        assertNull(MoxiSharedPreferences.getInstance().getString("account_portal_id", null));
    }
}
