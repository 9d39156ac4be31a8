package com.brivivik.whs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.brivivik.whs.app.MainActivity;

import stubs.Portal;

/** J8 with fewer features entitled: the tab bar, the first tab and the Settings tab follow the account. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenFeaturesTest {

    @After
    public void restorePortal() throws Exception {
        Portal.instance().reset();
    }

    @Test
    public void tabsFollowTheFeatureSettings() {
        for (String off : new String[] {"dashboard.supported.dev", "applauncher.supported", "webtabs.supported", "vod.supported.dev"}) {
            Portal.start().account("demo").settings.put("mobile." + off, "false");
        }
        MainActivity main = Flows.signIn();
        // three tabs and Settings fit the bar, so More stays hidden; the guide opens first
        assertEquals("[Guide, Recordings, Settings]", MainScreenTest.tabs(main).toString());
        assertTrue(main.findViewById(R.id.btn_guide_now).isShown());
        Ui.tab(main, R.id.settings_menu_item_id);
        assertEquals("com.brivivik.whs.app.SettingsActivity", MainScreenTest.started().getComponent().getClassName());
    }
}
