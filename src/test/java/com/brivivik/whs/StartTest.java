/*
 * Launches the login screen on a fresh install and checks the terms page loaded in its WebView.
 * Accepting shows the provider list, and a second launch has no accept button. The terms link
 * opens a separate terms screen that loads the same page, both before and after a provider is
 * chosen.
 */
package com.brivivik.whs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.webkit.WebView;

import com.brivivik.whs.app.LoginActivity;
import com.brivivik.whs.app.TermsOfUseActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.Host;

/**
 * J1 start and J2 terms of use. Each test class runs in a process of its own, as the app's
 * singletons live for the process: one flow per class.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    private static final String EULA = "file:///android_res/raw/eula.html";

    @Test
    public void firstStartShowsTheTermsWhoseAcceptanceLeadsOnForGood() {
        Application app = Host.prepare();
        LoginActivity login = Host.launch(LoginActivity.class);
        Host.await("the local database", () -> app.getDatabasePath("local.sqlite").exists());
        WebView terms = login.findViewById(R.id.terms_of_use);
        assertEquals(EULA, shadowOf(terms).getLastLoadedUrl());

        login.findViewById(R.id.terms_accept).performClick();
        Host.await("the providers", () -> Host.screenText(login).contains("Stub Cable"));

        Activity next = Host.launch(LoginActivity.class);
        // Acceptance persists: the relaunched layout holds no accept button, so findViewById
        // returns null.
        assertNull(next.findViewById(R.id.terms_accept));
        Host.await("the providers", () -> Host.screenText(next).contains("Stub Cable"));

        next.findViewById(R.id.tv_terms_of_use).performClick();
        assertTermsShown();
        // The link is tapped again after a provider is chosen, as the screen has changed state.
        Flows.chooseProvider(next, 1);
        next.findViewById(R.id.tv_terms_of_use).performClick();
        assertTermsShown();
    }

    /**
     * Idles so the start of the terms screen is recorded before it is followed, then asserts its
     * class and URL.
     */
    private static void assertTermsShown() {
        Host.idle();
        Activity terms = Host.follow();
        assertTrue(terms instanceof TermsOfUseActivity);
        WebView page = terms.findViewById(R.id.terms_of_use);
        assertEquals(EULA, shadowOf(page).getLastLoadedUrl());
    }
}
