/*
 * Signs in as an away account, then shows that two titles give the home-only alert while a third
 * opens PlayerActivity and finishes loading. It then points the home-network check at a loopback
 * socket that accepts but never replies, and sends a connectivity broadcast to start that check.
 * Once the connection is accepted it sends a second broadcast, and the app must settle quickly
 * instead of waiting behind the unanswered request.
 */
package com.brivivik.whs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import com.brivivik.whs.app.MoxiSharedPreferences;
import com.brivivik.whs.app.PlayerActivity;

import java.net.InetAddress;
import java.net.ServerSocket;

import stubs.Host;

/** J25, J13: away from the home network, what may be watched at home only is refused, the rest plays. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h1280dp")
public class HomeNetworkTest {

    @Test
    public void awayFromHomeOnlyWhatMayBeWatchedAwayPlays() throws Exception {
        Screen.signIn("away", "away1234");
        Screen.tap("Guide");
        Screen.tap("Deep Reef");
        Screen.tap("Watch");
        Screen.await("This can only be watched at home.");
        Screen.tap("OK");
        Screen.back();

        Screen.tap("Home");
        Screen.tap("Iron Coast");
        Screen.tap("Watch");
        Screen.await("This can only be watched at home.");
        Screen.tap("OK");
        Screen.back();
        Screen.tap("Night Train");
        Screen.tap("Watch");
        Activity player = Screen.top();
        assertEquals(PlayerActivity.class, player.getClass());
        // The title is loaded once the spinner is hidden and the pause/play button is enabled.
        Host.await("the title", () -> !player.findViewById(R.id.loadingSpinner).isShown()
                && player.findViewById(R.id.btnPausePlay).isEnabled());
        assertEquals("Night Train", PlayerTest.text(player, R.id.titleChannel));

        // the home network check gets no answer; a network change meanwhile is taken at once
        try (ServerSocket silent = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
            // Without this timeout, accept() would block the test for good if the app never
            // connected; with it, accept throws after ten seconds.
            silent.setSoTimeout(10000);
            MoxiSharedPreferences.getInstance().putString("webservice_url_portal_onnetwork",
                    "http://127.0.0.1:" + silent.getLocalPort() + "/onnetwork");
            RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            Host.idle();
            // Blocks until the app opens the connection, so the first check is known to be pending
            // before the second broadcast is sent.
            silent.accept();
            long changed = System.currentTimeMillis();
            RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            Host.idle();
            // Five seconds is half the socket timeout, so passing shows the second change did not
            // wait for the silent check.
            assertTrue(System.currentTimeMillis() - changed < 5000);
        }
    }
}
