/*
 * Signs in and checks that the tab bar shows Home, Guide, Apps and More, that More lists the other
 * tabs, and that On Demand opens from it. The Guide is picked before a restart and must be open
 * after it. Menu actions are then checked against the intents they start. tabs reads the visible
 * labels of the bar; started takes the next intent the application started.
 */
package com.brivivik.whs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.brivivik.whs.app.MainActivity;

import java.util.ArrayList;
import java.util.List;

import stubs.Host;
import stubs.Portal;

/** J8: the main screen's tab bar, its More overlay, the last tab, and the action-bar menu. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    @Test
    public void tabsMoreLastTabAndMenu() {
        MainActivity main = Flows.signIn();
        assertEquals("[Home, Guide, Apps, More]", tabs(main).toString());

        // All five tabs beyond the bar appear in the screen text once More is opened.
        Ui.tab(main, R.id.more_menu_item_id);
        String more = Host.screenText(main);
        for (String tab : new String[] {"Recordings", "On Demand", "Offers", "Support", "Settings"}) {
            assertTrue(tab + " in More:\n" + more, more.contains(tab));
        }
        Ui.click(main, "On Demand");
        Host.await("the On Demand tab", () -> Host.screenText(main).contains("Deep Reef: Night Dive"));

        Ui.tab(main, R.id.guide_menu_item_id);
        MainActivity again = Ui.restart(main);
        // A non-null Now button shows the guide, the last tab chosen, opened first after the
        // restart.
        Host.await("the guide again", () -> again.findViewById(R.id.btn_guide_now) != null);

        Ui.menu(again, R.id.search);
        assertEquals("com.brivivik.whs.app.SearchActivity", started().getComponent().getClassName());
        Ui.menu(again, R.id.remote);
        assertEquals("com.brivivik.whs.app.RemoteActivity", started().getComponent().getClassName());
        Ui.menu(again, R.id.help);
        // Help opens the portal's help page in a browser view rather than an app activity.
        Intent help = started();
        assertEquals(Intent.ACTION_VIEW, help.getAction());
        assertEquals(Portal.BASE + "/help", help.getDataString());
    }

    /**
     * Collects the label of each visible child of the bar, reading it from that child's second
     * view. Hidden tabs are left out, which is how More is absent when every tab fits.
     */
    static List<String> tabs(Activity main) {
        List<String> shown = new ArrayList<String>();
        ViewGroup bar = main.findViewById(R.id.linearLayout1);
        for (int i = 0; i < bar.getChildCount(); i++) {
            View tab = bar.getChildAt(i);
            if (tab.getVisibility() == View.VISIBLE) {
                shown.add(((TextView) ((ViewGroup) tab).getChildAt(1)).getText().toString());
            }
        }
        return shown;
    }

    static Intent started() {
        // Robolectric removes the intent it returns, so each call takes the next start in order,
        // and each menu action must be checked before the next.
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertFalse("nothing started", next == null);
        return next;
    }
}
