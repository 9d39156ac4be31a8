/*
 * Accepts the terms, marks one version string as disabled in the stub portal, then chooses a
 * provider. It waits until the login activity's content fragment is an InvalidVersionFragment,
 * with the invalid-version text shown.
 */
package com.brivivik.whs;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.brivivik.whs.app.BaseActivity;
import com.brivivik.whs.views.InvalidVersionFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.Host;
import stubs.Portal;

/** J4: a version the portal lists as disabled can't sign in. */
@RunWith(RobolectricTestRunner.class)
public class InvalidVersionTest {

    @Test
    public void aDisabledVersionShowsTheInvalidVersionScreen() {
        Activity login = Flows.startAndAccept();
        Portal.instance().disableVersion("1.0_1_com.brivivik.whs_android");
        Flows.chooseProvider(login, 1);
        Host.await("the invalid version screen",
                () -> ((BaseActivity) login).getContentFragment() instanceof InvalidVersionFragment);
        assertTrue(login.findViewById(R.id.text_app_invalid).isShown());
        // A null result means the sign-in button is not in the layout at all, not merely hidden.
        assertNull(login.findViewById(R.id.btn_sign_in));
    }
}
