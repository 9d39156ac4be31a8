/*
 * Points UPnP discovery at a port beside the gateway stub's discovery port before signing in, so
 * no gateway is found. The remote then shows its offline panel, whose link opens the portal's
 * remote help. Watching on the Living Room player is instead sent through the portal, and the
 * gateway stub receives nothing.
 */
package com.brivivik.whs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.brivivik.whs.app.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.Gateway;
import stubs.Host;
import stubs.Portal;

/** Without a gateway on the network the remote shows its offline panel and watch on TV goes through the portal. */
@RunWith(RobolectricTestRunner.class)
public class NoGatewayTest {

    @Test
    public void remoteIsOfflineAndWatchOnTvGoesThroughThePortal() throws Exception {
        Activity login = Flows.startAndAccept();
        // Nothing answers discovery here.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("upnp_discovery_address", Gateway.HOST + ":" + (Gateway.SSDP_PORT + 1)).commit();
        Flows.chooseProvider(login, 1);
        MainActivity main = Flows.signInWith(login, "demo", "demo1234");

        Activity remote = RemoteTest.openRemote(main);
        assertTrue(remote.findViewById(R.id.fragment_remote_disabled_overlay).isShown());
        // The panel's text names the player that cannot be reached, followed by the help link.
        assertTrue(Host.screenText(remote).startsWith(
                "Living Room cannot be reached. Make sure it is on and on the same network.\nHow to connect\n"));
        remote.findViewById(R.id.fragment_remote_disabled_link).performClick();
        Intent help = shadowOf(remote).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, help.getAction());
        assertEquals(Portal.BASE + "/help/remote", help.getDataString());

        Activity details = WatchOnTvTest.openFromDashboard(main, "Movies on now");
        WatchOnTvTest.watchOn(details, "Living Room");
        // The portal's reports include a watch line for the account with the gateway's path and
        // channel 21.0.
        Host.await("the portal", () -> Portal.instance().reports().contains("watch demo /mws/" + Gateway.ID + "/mws/watch?channel=21.0"));
        // An empty received list shows the watch command never went to the gateway directly.
        assertEquals(0, Gateway.start().received().size());
    }
}
