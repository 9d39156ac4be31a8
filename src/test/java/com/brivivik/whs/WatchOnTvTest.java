/*
 * Signs in, waits on RemoteTest.awaitGateway, starts a Gateway, then watches three times on the
 * Living Room player and checks what the gateway receives each time. The first two watches come
 * from the details of the first "Movies on now" item and from its station overlay, and the third
 * from the first "Recent recordings" item. The index passed to RemoteTest.received goes 0, 1, 2,
 * one step for each watch.
 */
package com.brivivik.whs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.brivivik.whs.app.BaseActivity;
import com.brivivik.whs.app.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;

import stubs.Gateway;
import stubs.Host;
import stubs.Portal;

/** J24: watch on TV from showing details and from the station overlay tunes the gateway. */
@RunWith(RobolectricTestRunner.class)
public class WatchOnTvTest {

    /** Opens the details of the first item of the dashboard row with that title. */
    static Activity openFromDashboard(MainActivity main, String row) {
        // Each child of content_layout is taken as one dashboard row, and its asset_header text
        // must equal the title exactly.
        ViewGroup rows = main.findViewById(R.id.content_layout);
        for (int i = 0; i < rows.getChildCount(); i++) {
            View category = rows.getChildAt(i);
            if (((TextView) category.findViewById(R.id.asset_header)).getText().toString().equals(row)) {
                AdapterView<?> items = category.findViewById(R.id.assets);
                // The click waits until the row's list is shown and has at least one child; that
                // first child is then clicked with position 0 and id 0.
                Host.await(row, () -> items.isShown() && items.getChildCount() > 0);
                items.performItemClick(items.getChildAt(0), 0, 0);
                Host.idle();
                // The caller treats the activity returned after idling as the screen the item
                // opened.
                return Host.follow();
            }
        }
        // No header matched, so the test fails and names the row it looked for.
        throw new AssertionError("no row " + row);
    }

    /** Opens the list of media players beside Watch in the overlay on top and picks the one named. */
    static void watchOn(Activity overlays, String player) {
        // The overlay on top must show Watch on its main button before the more button beside it
        // is pressed.
        View overlay = ((BaseActivity) overlays).getOverlayFragment().getView();
        assertEquals("Watch", ((TextView) overlay.findViewById(R.id.drop_down_main_button)).getText().toString());
        overlay.findViewById(R.id.drop_down_more_button).performClick();
        Host.idle();
        // The more button opens an AlertDialog list, and the named player must be entry 0 before
        // that entry is clicked.
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(player, picker.getListView().getItemAtPosition(0));
        shadowOf(picker).clickOnItem(0);
        Host.idle();
    }

    @Test
    public void watchOnTvFromDetailsAndStationTunesTheGateway() throws Exception {
        MainActivity main = Flows.signIn();
        RemoteTest.awaitGateway();
        Gateway gateway = Gateway.start();

        Activity details = openFromDashboard(main, "Movies on now");
        // The details text starts with the title and then 21, and the watch sends that channel as
        // 21.0.
        assertTrue(Host.screenText(details).startsWith("The Long Orbit\n21\n"));
        watchOn(details, "Living Room");
        assertEquals(Arrays.asList("watch channel 21.0"), RemoteTest.received(gateway, 0, 1));

        // showing_ch_info opens the station overlay in the same activity, and watching from there
        // still sends channel 21.0.
        details.findViewById(R.id.showing_ch_info).performClick();
        Host.idle();
        assertTrue(Host.screenText(details).contains("Cinema One HD"));
        watchOn(details, "Living Room");
        assertEquals(Arrays.asList("watch channel 21.0"), RemoteTest.received(gateway, 1, 1));
        // Two back presses close the station overlay and then the details, so the activity ends up
        // finishing.
        for (int i = 0; i < 2; i++) {
            details.getActionBar().getCustomView().findViewById(R.id.overlay_back).performClick();
            Host.idle();
        }
        assertTrue(details.isFinishing());

        Activity recording = openFromDashboard(main, "Recent recordings");
        assertTrue(Host.screenText(recording).startsWith("City Derby\nNorthern Stars vs Rovers\n"));
        // The recording's id is looked up by episode title in the demo account, because the
        // expected command carries that id followed by bookmark.
        String id = null;
        for (Portal.Recording r : Portal.instance().account("demo").device.recordings.values()) {
            if ("Northern Stars vs Rovers".equals(r.showing.program.episodeTitle)) {
                id = r.id;
            }
        }
        watchOn(recording, "Living Room");
        assertEquals(Arrays.asList("watch recording " + id + " bookmark"), RemoteTest.received(gateway, 2, 1));
    }
}
