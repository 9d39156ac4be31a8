/*
 * Tests the Apps tab's catalogue grid by setting up the shadow package manager so one catalogue
 * app counts as installed, then tapping tiles and checking which intent the screen starts after
 * its confirmation dialog. In the first test the installed app's launcher activity starts, and the
 * app not installed opens a market details page for its package. In the second the package is
 * installed without any launcher activity, and answering Open starts nothing. Tiles count as ready
 * only once their logo from the portal is a bitmap, so each wait also covers the image downloads.
 */
package com.brivivik.whs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.brivivik.whs.app.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import stubs.Host;

/** The Apps tab: the portal's app catalogue, launching an installed app or its store page. */
@RunWith(RobolectricTestRunner.class)
public class AppsTest {

    /** The catalogue tile of this app, once its logo from the portal shows. */
    private static View tile(GridView grid, String title) {
        // Looks only at the grid's laid-out child views; a tile matches when its title equals the
        // given one and its icon holds a BitmapDrawable, so a tile with any other drawable is
        // skipped.
        for (int i = 0; i < grid.getChildCount(); i++) {
            View tile = grid.getChildAt(i);
            if (title.contentEquals(((TextView) tile.findViewById(R.id.tv_app_title)).getText())
                    && ((ImageView) tile.findViewById(R.id.iv_app_icon)).getDrawable() instanceof BitmapDrawable) {
                return tile;
            }
        }
        // Host.await keeps polling while this is null.
        return null;
    }

    private static void tap(GridView grid, String title) {
        View tile = tile(grid, title);
        // performItemClick with the tile's adapter position goes through the grid's item click
        // listener as a tap would, and Host.idle runs the posted work so the dialog is up before
        // the caller reads it.
        grid.performItemClick(tile, grid.getPositionForView(tile), 0);
        Host.idle();
    }

    @Test
    public void launchesAnInstalledAppOrOpensItsStorePage() {
        // the device has the first catalogue app installed, with its launcher activity
        ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        PackageInfo installed = new PackageInfo();
        installed.packageName = "com.example.stubsports";
        // Installing the package alone gives it no launcher; the activity and a MAIN plus LAUNCHER
        // intent filter are added so a launch lookup for the package resolves to its Main
        // activity.
        packages.installPackage(installed);
        ComponentName launcher = new ComponentName("com.example.stubsports", "com.example.stubsports.Main");
        packages.addActivityIfNotPresent(launcher);
        IntentFilter main = new IntentFilter(Intent.ACTION_MAIN);
        main.addCategory(Intent.CATEGORY_LAUNCHER);
        packages.addIntentFilterForActivity(launcher, main);

        MainActivity screen = Steps.signIn();
        Steps.tab(screen, "Apps");
        GridView grid = screen.findViewById(R.id.grid_view);
        Host.await("the catalogue's logos", () -> tile(grid, "Stub Sports") != null && tile(grid, "Stub Movies") != null);
        // Exactly two tiles: the catalogue holds these two apps and no others.
        assertEquals(2, grid.getCount());

        tap(grid, "Stub Sports");
        assertEquals("Open this app?", Steps.alert());
        Steps.answer("Open");
        // getNextStartedActivity takes the oldest intent the screen started, so each check reads
        // the intent of the answer just given.
        assertEquals(launcher, shadowOf(screen).getNextStartedActivity().getComponent());

        tap(grid, "Stub Movies");
        assertEquals("This app is not installed. Get it from the store?", Steps.alert());
        Steps.answer("Get app");
        Intent store = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.example.stubmovies", store.getDataString());
    }

    @Test
    public void anInstalledAppWithoutALauncherActivityIsNotStarted() {
        // the first catalogue app is installed, but has no launcher activity
        PackageInfo installed = new PackageInfo();
        installed.packageName = "com.example.stubsports";
        // Only the package is registered here, with no activity or intent filter, so a launcher
        // lookup has nothing to find.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(installed);

        MainActivity screen = Steps.signIn();
        Steps.tab(screen, "Apps");
        GridView grid = screen.findViewById(R.id.grid_view);
        Host.await("the catalogue's logos", () -> tile(grid, "Stub Sports") != null);

        tap(grid, "Stub Sports");
        assertEquals("Open this app?", Steps.alert());
        Steps.answer("Open");
        // Null means the Open answer started no activity at all.
        assertNull(shadowOf(screen).getNextStartedActivity());
    }
}
