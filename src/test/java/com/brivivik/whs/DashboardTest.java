package com.brivivik.whs;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.brivivik.whs.app.MainActivity;

import stubs.Host;

/** J9: the dashboard's rows from the portal and the databases; an item opens its details, a header its tab. */
@RunWith(RobolectricTestRunner.class)
public class DashboardTest {

    @Test
    public void rowsFillAndOpenDetails() {
        MainActivity main = Flows.signIn();
        // most popular from the portal, recordings from the DVR, movies and kids on now from the guide
        String[] items = {"Storm Chasers", "Northern Stars vs Rovers", "Salt and Iron", "The Long Orbit", "The Whale Song"};
        Host.await("the dashboard rows", () -> {
            String screen = Host.screenText(main);
            for (String item : items) {
                if (!screen.contains(item)) {
                    return false;
                }
            }
            return true;
        });

        Ui.tap(Flows.text(main, "The Long Orbit"));
        Activity details = Ui.overlay();
        assertTrue(Host.screenText(details), Host.screenText(details).contains("A stranded crew must bring their damaged station home."));
        Ui.back(main, details);

        // the rental (with the on-demand database) may land after Home first showed: the user
        // looks elsewhere and comes back
        Host.await("the rental", () -> {
            if (Host.screenText(main).contains("Night Train")) {
                return true;
            }
            Ui.tab(main, R.id.guide_menu_item_id);
            Ui.tab(main, R.id.dashboard_menu_item_id);
            return false;
        });

        Ui.click(main, "Movies on now");
        assertTrue(main.findViewById(R.id.btn_guide_now).isShown());
    }
}
