package com.brivivik.whs;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import com.brivivik.whs.app.MainActivity;

import stubs.Host;
import stubs.Portal;

/** J33: the checksum of an encrypted guide (a class of its own: the app's singletons live for the process). */
@RunWith(RobolectricTestRunner.class)
public class GuideChecksumTest {

    /** An encrypted guide whose checksum does not match is refused with an alert; a good one is taken later. */
    @Test
    public void guideWithWrongChecksumIsRefused() {
        Portal.start().corruptNextGuideChecksum();
        Portal.instance().corruptNextGuideChecksum(); // the download and its retry
        MainActivity main = DataLoadingTest.signIn("secure", "secure1234");
        main.findViewById(R.id.guide_menu_item_id).performClick();
        String alert = main.getString(R.string.alert_file_access_error, "epg.download", "7001", "7001");
        Host.await("the alert", () -> ShadowDialog.getShownDialogs().stream().anyMatch(d -> alert.equals(message(d))));
        assertFalse(DataLoadingTest.lines(main).contains("2"));
        // the on-demand database, encrypted too, was taken
        main.findViewById(R.id.vod_menu_item_id).performClick();
        Host.await("on-demand titles", () -> DataLoadingTest.lines(main).contains("Deep Reef: Night Dive"));

        main.findViewById(R.id.guide_menu_item_id).performClick();
        Host.leaveAndReturn(main);
        Host.await("the guide", () -> DataLoadingTest.lines(main).contains("2"));
    }

    private static String message(Dialog dialog) {
        return dialog instanceof AlertDialog ? String.valueOf(shadowOf((AlertDialog) dialog).getMessage()) : null;
    }
}
