/*
 * Robolectric test of the provider screen. For each of the first three providers listed, it checks
 * the saved contact name, the saved sign-on type, the content fragment shown and a screen-specific
 * sign that the screen has settled. Each choice then goes back to the provider list through the
 * change-provider link. This matters because every call of assertChoice starts from the list and
 * picks its provider by position.
 */
package com.brivivik.whs;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.webkit.WebView;

import com.brivivik.whs.app.BaseActivity;
import com.brivivik.whs.app.MoxiSharedPreferences;
import com.brivivik.whs.views.LoginFragment;
import com.brivivik.whs.views.LoginPairedFragment;
import com.brivivik.whs.views.LoginWebFragment;

import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.Host;

/** J3: the provider screen lists what the portal sends; the choice sets the sign-on type and the next screen. */
@RunWith(RobolectricTestRunner.class)
public class ProviderTest {

    @Test
    public void eachProviderLeadsToItsSignOnScreen() {
        Activity login = Flows.startAndAccept();

        assertChoice(login, 1, "Stub Cable", "sso", LoginFragment.class, () -> login.findViewById(R.id.btn_sign_in).isShown());
        assertChoice(login, 2, "Stub Cable Web", "web", LoginWebFragment.class, () -> pageAsked(login));
        assertChoice(login, 3, "Stub Cable Pairing", "pairing", LoginPairedFragment.class, () -> pageAsked(login));
    }

    /** The sign-on page was asked of the portal (Robolectric's WebView shows none). */
    static boolean pageAsked(Activity login) {
        // Only whether a URL was loaded is checked, not which one, so the web and pairing screens
        // share this test.
        return shadowOf((WebView) login.findViewById(R.id.wv_login_web_view)).getLastLoadedUrl() != null;
    }

    private static void assertChoice(Activity login, int position, String name, String signOn,
            Class<? extends Fragment> screen, BooleanSupplier settled) {
        Flows.chooseProvider(login, position);
        assertEquals(name, MoxiSharedPreferences.getInstance().getString("mso_contact_name", null));
        // The type is compared in lower case, so any capitalization of "sso", "web" or "pairing"
        // passes. A missing value throws a NullPointerException before the comparison.
        assertEquals(signOn, MoxiSharedPreferences.getInstance().getString("signon_type", null).toLowerCase());
        Fragment shown = ((BaseActivity) login).getContentFragment();
        assertEquals(screen, shown.getClass());
        Host.await("the sign-on screen", settled);
        login.findViewById(R.id.change_provider_link).performClick();
        // Waiting for the heading followed by the first provider's name ensures the list is filled
        // before the next call picks by position.
        Host.await("the providers", () -> Host.screenText(login).contains("Select your provider\nStub Cable"));
    }
}
