/*
 * Signs in, opens settings, goes through Account to the account row and confirms sign-out in the
 * alert. It then expects the login screen, with the active account and its stored portal id
 * cleared, both earlier screens finishing and no alert left open.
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

/** J7: sign out from the account settings. */
@RunWith(RobolectricTestRunner.class)
public class SignOutTest {

    @Test
    public void logoutBringsBackTheLoginScreenWithTheStoredAccountCleared() {
        MainActivity main = Flows.signIn();
        // Checked first, so the later null shows the value was cleared rather than never set.
        assertTrue(MoxiSharedPreferences.getInstance().contains("account_portal_id"));
        main.findViewById(R.id.settings_menu_item_id).performClick();
        Activity settings = Host.follow();
        Flows.tapRow(settings, "Account");
        Flows.tapRow(settings, "A1001");
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();

        Activity[] next = new Activity[1];
        // A lambda cannot assign a local, so the one-slot array carries each followed activity out
        // of it.
        Host.await("the login screen", () -> (next[0] = Host.follow()) instanceof LoginActivity);
        assertNull(MoxiAccount.activeAccount());
        assertNull(MoxiSharedPreferences.getInstance().getString("account_portal_id", null));
        assertTrue(main.isFinishing() && settings.isFinishing());
        assertEquals("", Steps.alert());
    }
}
