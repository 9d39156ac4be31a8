/*
 * Signs in, changes the account's password at the stub portal only, then leaves and returns so the
 * app's next requests use the old one. The app must end on the login screen with no active
 * account, no stored portal id and the sign-in alert showing.
 */
package com.brivivik.whs;

import static org.junit.Assert.assertNull;

import android.app.Activity;

import com.brivivik.whs.app.LoginActivity;
import com.brivivik.whs.app.MainActivity;
import com.brivivik.whs.app.MoxiSharedPreferences;
import com.brivivik.whs.model.account.MoxiAccount;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.Host;
import stubs.Portal;

/** J7: the portal refuses the account (401): back to the login screen, which says so, stored account cleared. */
@RunWith(RobolectricTestRunner.class)
public class DeauthorizationTest {

    @Test
    public void aRefusalFromThePortalSignsOut() {
        MainActivity main = Flows.signIn();
        Host.await("the dashboard", () -> Host.screenText(main).contains("Recent recordings"));
        Portal.instance().account("demo").password = "changed on the portal";

        Host.leaveAndReturn(main);

        Activity[] next = new Activity[1];
        // The one-element array lets the lambda keep the activity Host.follow found; the wait ends
        // only when that activity is the login screen.
        Host.await("the login screen", () -> (next[0] = Host.follow()) instanceof LoginActivity);
        assertNull(MoxiAccount.activeAccount());
        assertNull(MoxiSharedPreferences.getInstance().getString("account_portal_id", null));
        SignInTest.assertAlert("Sign-in failed. Check your user name and password.");
    }
}
