/*
 * Exercises the On Demand tab against the portal stub: renting and removing titles, filters that
 * carry across categories, buttons that follow licence and subscription, and categories that stay
 * whole across reloads. Each test first signs in and opens the tab, which sets the main screen
 * every helper reads. drawer descends the category levels from the left drawer, and drawerTop
 * climbs back by the header labels, deepest first. details taps a grid title and returns its
 * overlay, and the portal is reset after every test so rentals do not carry over.
 */
package com.brivivik.whs;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.brivivik.whs.app.MainActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.Map;

import stubs.Host;
import stubs.Portal;

/** The On Demand tab: categories, drawer, filters, details, and rentals kept by the portal. */
@RunWith(RobolectricTestRunner.class)
public class VodTest {

    /**
     * Null until openOnDemand runs, so that call must come first in each test.
     */
    private MainActivity _main;

    @After
    public void resetPortal() throws Exception {
        Portal.instance().reset();
    }

    private void openOnDemand() {
        _main = Steps.signIn();
        Steps.tab(_main, "On Demand");
        // Night Train stands for the rentals row and Free for the free row.
        Host.await("the rentals and free rows", () -> Steps.shows(_main, "Night Train") && Steps.shows(_main, "Free"));
    }

    /** Opens the drawer and picks these categories in turn. */
    private void drawer(String... path) {
        View drawer = _main.findViewById(R.id.left_drawer);
        // The drawer is opened only when hidden, then drawn until its top item shows, since the
        // slide-in needs drawing to move.
        if (!drawer.isShown()) {
            Steps.home(_main);
            Steps.drawUntil(_main, "the drawer", () -> Ui.find(drawer, "All") != null);
        }
        for (String name : path) {
            // Each name is tapped in the list of the level reached, so the arguments form a path.
            Steps.tap(_main.findViewById(R.id.vod_category_list), name);
        }
    }

    private Activity details(String title) {
        // what the app started before (a player after a rent) is not the overlay to follow
        while (shadowOf(_main.getApplication()).getNextStartedActivity() != null) {
            continue;
        }
        Steps.tap(_main.findViewById(R.id.content_grid), title);
        Activity details = Steps.overlay();
        Host.await("the details of " + title, () -> Steps.shows(details, title));
        return details;
    }

    /** Goes up the drawer's levels to its top, through the header naming the category. */
    private void drawerTop(String... levels) {
        for (String name : levels) {
            // Names go deepest first: from Movies then New Releases, drawerTop("New Releases",
            // "Movies") returns to the top.
            Steps.tap(_main.findViewById(R.id.vod_category_label_layout), name);
        }
    }

    private static boolean shown(Activity activity, int id) {
        return activity.findViewById(id).isShown();
    }

    private static Map<String, Portal.Rental> rentals() {
        return Portal.instance().account("demo").rentals;
    }

    @Test
    public void rentAndRemoveReachThePortalAndMyRentals() {
        // the portal sends the price's minor units as text, as every setting
        Portal.start().account("demo").settings.put("vod_billing_currency_fraction", "100");
        openOnDemand();
        drawer("Movies", "New Releases");
        // Night Train gone shows that the grid was replaced, not added to.
        Host.await("the new releases", () -> Steps.shows(_main, "The Long Orbit") && !Steps.shows(_main, "Night Train"));

        Activity details = details("The Long Orbit");
        Steps.tap(details, "Rent $4.99");
        // without a way to play it here, the app asks first
        if (Steps.alert().endsWith("Rent it anyway?")) {
            Steps.answer("Rent");
        }
        Host.await("the rental at the portal", () -> rentals().containsKey("50001"));
        Host.await("the remove button", () -> Steps.shows(details, "Remove") && !Steps.shows(details, "Rent $4.99"));
        Steps.back(_main, details);

        drawerTop("New Releases", "Movies");
        drawer("My rentals");
        Host.await("both rentals", () -> Steps.shows(_main, "The Long Orbit") && Steps.shows(_main, "Night Train"));

        Activity rented = details("Night Train");
        assertTrue("resume from the portal's bookmark", Steps.shows(rented, "Resume"));
        // The (?s) flag lets dots cross lines; the screen needs a line starting with Expires
        // followed by a number, a slash, a number and a space.
        assertTrue("the rental ends within a day", Host.screenText(rented).matches("(?s).*\nExpires \\d+/\\d+ .*"));
        Steps.tap(rented, "Remove");
        Host.await("the rental gone at the portal", () -> !rentals().containsKey("50003"));
        // Once removed, the title offers renting again at its own price.
        Host.await("the rent button again", () -> Steps.shows(rented, "Rent $2.99"));
        Steps.back(_main, rented);
        Host.await("my rentals without it", () -> !Steps.shows(_main, "Night Train"));

        Steps.tab(_main, "Home");
        Host.await("the dashboard's rentals", () -> Steps.shows(_main, "The Long Orbit") && Steps.shows(_main, "My rentals"));
        // The dashboard lists only the rental still held.
        assertFalse(Steps.shows(_main, "Night Train"));
    }

    @Test
    public void filtersNarrowEveryCategory() {
        openOnDemand();
        drawer("Movies", "Action");
        Host.await("the action titles", () -> Steps.shows(_main, "Iron Coast") && Steps.shows(_main, "Night Train"));

        Ui.menu(_main, R.id.options);
        Activity options = Steps.overlay();
        options.findViewById(R.id.hd_only_switch).performClick();
        Steps.back(_main, options);
        // With HD only on, Iron Coast stays and Night Train goes.
        Host.await("the HD titles only", () -> Steps.shows(_main, "Iron Coast") && !Steps.shows(_main, "Night Train"));

        Ui.menu(_main, R.id.options);
        Activity genres = Steps.overlay();
        // The switch is tapped again to turn HD only back off, so the genre alone narrows the
        // results.
        genres.findViewById(R.id.hd_only_switch).performClick();
        Steps.tap(genres, "Genre");
        Steps.tap(genres, "Comedy");
        Host.await("the genre chosen", () -> "Comedy".contentEquals(((TextView) genres.findViewById(R.id.current_genre)).getText()));
        Steps.back(_main, genres);
        // Neither action title is a comedy, so the grid shows neither.
        Host.await("no comedy in action", () -> !Steps.shows(_main, "Iron Coast") && !Steps.shows(_main, "Night Train"));
        drawerTop("Action", "Movies");
        // At the top level the genre still applies: Open Late shows and the other free title does
        // not.
        Host.await("the comedy of the free titles", () -> Steps.shows(_main, "Open Late"));
        assertFalse(Steps.shows(_main, "Deep Reef: Night Dive"));
    }

    @Test
    public void detailsOfferWhatLicenceAndServiceAllow() {
        openOnDemand();
        drawer("Movies", "New Releases");
        // licence ending before a rental period would, and licence not begun: nothing to rent or watch
        for (String title : new String[] {"Desert Wind", "Summer Harbor"}) {
            Activity details = details(title);
            // Neither the rent button nor the watch button may show.
            assertFalse(title, shown(details, R.id.btn_ppv_purchase) || shown(details, R.id.btn_showing_media_player));
            Steps.back(_main, details);
        }
        drawerTop("New Releases", "Movies");
        drawer("Kids", "Cartoons");
        // a subscription the account holds, and a free title: watch, no rent
        Activity subscribed = details("Paper Boats");
        assertTrue(shown(subscribed, R.id.btn_showing_media_player) && !shown(subscribed, R.id.btn_ppv_purchase));
        Steps.back(_main, subscribed);
        drawerTop("Cartoons", "Kids");
        drawer("Free");
        Activity free = details("Deep Reef: Night Dive");
        assertTrue(shown(free, R.id.btn_showing_media_player) && !shown(free, R.id.btn_ppv_purchase));
        // its narrator is the same person in the guide
        Steps.tap(free, "Cast & Crew");
        Steps.tap(free, "Otto Berg");
        Host.await("his showings in the guide", () -> Steps.shows(free, "Deep Reef"));
    }

    @Test
    public void categoriesStayWholeWhileTheDatabaseReloads() {
        openOnDemand();
        for (int i = 0; i < 6; i++) {
            // each opening of the tab downloads the on-demand database again
            Steps.tab(_main, "Home");
            Steps.tab(_main, "On Demand");
            // Lets three seconds pass so that the download started by opening the tab can run
            // before the check.
            Host.pass(Duration.ofSeconds(3));
            assertTrue("round " + i, Steps.shows(_main, "Free") && Steps.shows(_main, "My rentals"));
        }
    }
}
