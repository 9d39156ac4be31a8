/*
 * Drives sign-in with the provider account that refuses rooted devices, and checks that it ends in
 * a refusal alert with no active account and nothing for the host to follow. The test waits on the
 * host first for the sign-in form and then for a shown alert, because both appear only after
 * queued work runs.
 */
package com.brivivik.whs;

import static org.junit.Assert.assertNull;

import android.app.Activity;

import com.brivivik.whs.model.account.MoxiAccount;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.Host;

/** J4: an account whose provider refuses rooted devices is not signed in on this host, which answers to su. */
@RunWith(RobolectricTestRunner.class)
public class RootedDeviceTest {

    @Test
    public void aRootedDeviceIsRefused() {
        Activity login = Flows.startAndAccept();
        Flows.chooseProvider(login, 1);
        // Waiting for the sign-in button to show keeps the submit from running before the
        // provider's form is on screen.
        Host.await("the sign-in form", () -> login.findViewById(R.id.btn_sign_in).isShown());
        Flows.submitSignIn(login, "strict", "strict1234");
        // Both checks are needed: the latest alert is null until one is built, and an earlier
        // alert may no longer be showing.
        Host.await("the refusal", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        SignInTest.assertAlert("stub service cannot be used on a rooted device.");
        assertNull(MoxiAccount.activeAccount());
        assertNull(Host.follow());
    }
}
