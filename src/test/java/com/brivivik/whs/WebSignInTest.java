/*
 * Goes through start and accept, chooses provider 2 and signs in as demo on the web page. It then
 * checks that the active account's portal identity is A1001 and waits until the dashboard shows
 * Recent recordings.
 */
package com.brivivik.whs;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.brivivik.whs.app.MainActivity;
import com.brivivik.whs.model.account.MoxiAccount;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.Host;

/** J5: sign in through the provider's web page. */
@RunWith(RobolectricTestRunner.class)
public class WebSignInTest {

    @Test
    public void thePagesRedirectWithTheDeviceTokenSignsIn() throws Exception {
        Activity login = Flows.startAndAccept();
        Flows.chooseProvider(login, 2);
        Flows.signInOnWebPage(login, "demo", "demo1234");
        MainActivity main = Flows.mainScreen();
        assertEquals("A1001", MoxiAccount.activeAccount().getPortalIdentity());
        Host.await("the dashboard", () -> Host.screenText(main).contains("Recent recordings"));
    }
}
