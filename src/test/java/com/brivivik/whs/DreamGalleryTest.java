package com.brivivik.whs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.preference.PreferenceManager;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import com.brivivik.whs.app.DreamGalleryBaseActivity;
import com.brivivik.whs.views.guide.actions.ActionDispatcher;
import com.brivivik.whs.views.guide.grid.DreamGalleryGridGuideController;
import com.brivivik.whs.views.guide.grid.GridGuideController;
import com.brivivik.whs.views.guide.grid.GuideView;
import com.brivivik.whs.views.guide.jsinterface.GuideControlFactory;
import com.brivivik.whs.views.guide.jsinterface.GuideEventDelegateFactory;
import com.brivivik.whs.views.guide.jsinterface.GuideViewJavaScriptInterface;
import com.brivivik.whs.views.guide.jsinterface.IGuideControl;
import com.brivivik.whs.views.guide.jsinterface.IGuideEventDelegate;
import com.brivivik.whs.views.guide.jsinterface.IGuideViewContainer;

import java.io.File;
import java.nio.file.Files;

import stubs.Databases;
import stubs.Host;

/**
 * J35: with app_mode DreamGallery the guide answers a scripted page from the guide database. The
 * page is not part of this project: this test does its part, calling the JavaScript interface
 * (and an action URL) and reading the calls the app makes back into its WebView. The host it runs
 * in is a DreamGalleryBaseActivity in an application of its own, with the guide files the box keeps.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DreamGalleryTest {

    @Test
    public void thePageIsAnsweredFromTheGuideDatabase() throws Exception {
        Activity host = Robolectric.buildActivity(DreamGalleryBaseActivity.class).setup().get();
        PreferenceManager.getDefaultSharedPreferences(host).edit().putString("app_mode", "DreamGallery").commit();
        long now = System.currentTimeMillis() / 1000;
        Databases guide = boxGuide(host, "epg.sqlite", now);
        WebView page = new WebView(host);
        IGuideEventDelegate events = GuideEventDelegateFactory.getGuideEventDelegate();
        IGuideControl control = GuideControlFactory.getGuideControl();
        events.setup(host, page);
        control.setActivity(host);
        control.setEventDelegate(events);
        GridGuideController grid = new DreamGalleryGridGuideController();
        control.setGuideViewContainer(new IGuideViewContainer() {
            public GuideView getGuideView() { return null; }
            public GridGuideController getGridGuideController() { return grid; }
            public void positionToFront(int startY, int endY) { }
            public void positionToBack() { }
            public void hide() { }
        });

        GuideViewJavaScriptInterface js = new GuideViewJavaScriptInterface();
        js.setHandler("guide");
        js.loadEPGSQLite("epg.sqlite");
        assertEquals("javascript:guide.epgSQLiteLoaded('epg.sqlite')", lastCall(page));
        long start = js.startDate();
        assertEquals(guide.showings.get(0).start * 1000, start);
        assertEquals("javascript:guide.startDate('" + start + "')", lastCall(page));
        assertTrue(new ActionDispatcher(control).processActionUrl("guide://page/guide?endDate=1"));
        assertEquals("javascript:guide.endDate('" + lastEnd(guide) * 1000 + "')", lastCall(page));

        // the box receives the next day's guide and the page switches to it
        Databases next = boxGuide(host, "epg2.sqlite", now + 86400);
        js.loadEPGSQLite("epg2.sqlite");
        Host.await("the new guide", () -> lastCall(page).equals("javascript:guide.epgSQLiteLoaded('epg2.sqlite')"));
        assertEquals(lastEnd(next) * 1000, js.endDate());
    }

    /** The guide database as the box keeps it in the app's databases folder. */
    private static Databases boxGuide(Activity host, String name, long time) throws Exception {
        Databases data = new Databases(new File("stubs/data"), time);
        File file = host.getDatabasePath(name);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), data.guide);
        return data;
    }

    private static long lastEnd(Databases data) {
        return data.showings.stream().mapToLong(s -> s.end).max().getAsLong();
    }

    private static String lastCall(WebView page) {
        Host.idle();
        return String.valueOf(shadowOf(page).getLastLoadedUrl());
    }
}
