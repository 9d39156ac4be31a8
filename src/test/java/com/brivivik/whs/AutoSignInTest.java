package com.brivivik.whs;

import static org.junit.Assert.assertEquals;

import com.brivivik.whs.app.BaseApplication;
import com.brivivik.whs.app.LoginActivity;
import com.brivivik.whs.app.MainActivity;
import com.brivivik.whs.model.account.MoxiAccount;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.Host;

/** J6: the stored account signs in again on the next start, without typing. */
@RunWith(RobolectricTestRunner.class)
public class AutoSignInTest {

    @Test
    public void theNextStartSignsInFromTheStoredAccount() {
        MainActivity first = Flows.signIn();
        Host.await("the dashboard", () -> Host.screenText(first).contains("Recent recordings"));
        first.finish();
        Host.idle();
        // The app's process ends: the next one starts with no account in memory, only the stored one.
        ((BaseApplication) RuntimeEnvironment.getApplication())._activeAccount = null;

        Host.launch(LoginActivity.class);
        MainActivity next = Flows.mainScreen();
        assertEquals("A1001", MoxiAccount.activeAccount().getPortalIdentity());
        Host.await("the dashboard", () -> Host.screenText(next).contains("Recent recordings"));
    }
}
