/*
 * Signs in as the demo account and checks the guide grid at the present time. It then turns on
 * playback for this phone and waits until the portal has received the account settings again, and
 * checks that the time bar still has a single strip. Next it uses the picker to jump eight hours
 * on in the account's time zone, returns with Now and drags the grid. Last it opens a programme's
 * details and a station's overlay. The helper shows is the on-screen text check used here and in
 * GuideFiltersTest.
 */
package com.brivivik.whs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.preference.PreferenceActivity;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.TimePicker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import com.brivivik.whs.app.MainActivity;

import java.time.Duration;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;

import stubs.Host;
import stubs.Portal;

/** J10: the guide grid from the downloaded guide: now, a picked time, Now again, scrolling, details and a channel. */
@RunWith(RobolectricTestRunner.class)
public class GuideGridTest {

    @Test
    public void gridJumpsScrollsAndOpens() {
        MainActivity main = Flows.signIn();
        Ui.tab(main, R.id.guide_menu_item_id);
        // channel 2 shows Morning Report now and Garden Hour two and eight hours on
        Host.await("the guide at now", () -> shows(main, "Morning Report") && shows(main, "Deep Reef"));
        assertFalse(shows(main, "Garden Hour"));

        // turning on playback for this phone has the account's settings, time zone and all, sent again
        PreferenceActivity settings = Settings.open(main, "Account");
        DevicesTest.open(settings);
        Settings.dialog().findViewById(R.id.enable_playback_button).performClick();
        // The wait passes once the entitle request was made and a POST to /rcc/1 came after it.
        // lastIndexOf of the POST must be greater than indexOf of the GET, so a POST sent before
        // the entitle does not count.
        Host.await("the settings again", () -> {
            List<String> asked = Portal.instance().requests();
            return asked.contains("GET /device/entitle/1")
                    && asked.lastIndexOf("POST /rcc/1?nokeyvalidation=1") > asked.indexOf("GET /device/entitle/1");
        });
        Host.pass(Duration.ofSeconds(1));
        Settings.dialog().dismiss();
        settings.finish();
        Host.idle();
        // After the settings are applied again, the time bar must still hold one child and not a
        // second strip.
        assertEquals("one strip of times", 1, ((ViewGroup) main.findViewById(R.id.TimeBarGrid)).getChildCount());

        // the picker (in the account's time zone) moved eight hours on, then Now
        main.findViewById(R.id.btn_guide_now).performClick();
        Host.idle();
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        DatePicker date = picker.findViewById(R.id.dp_guide_date);
        TimePicker time = picker.findViewById(R.id.tp_guide_time);
        // The zone setting is read as a path. The part after "zoneinfo/" (index + 9, the length of
        // that word) is the zone name. For example, ".../zoneinfo/America/Chicago" gives
        // "America/Chicago". If the setting lacks "zoneinfo/", indexOf returns -1 and the
        // substring starts at index 8.
        String zone = Portal.instance().account("demo").settings.get("locale_timezone");
        Calendar at = new GregorianCalendar(TimeZone.getTimeZone(zone.substring(zone.indexOf("zoneinfo/") + 9)));
        // The picker's date and time are read into a calendar in that zone before adding eight
        // hours. This way a day, month or year change rolls over correctly: 20:30 on 31 December
        // becomes 04:30 on 1 January.
        at.set(date.getYear(), date.getMonth(), date.getDayOfMonth(), time.getHour(), time.getMinute());
        at.add(Calendar.HOUR_OF_DAY, 8);
        date.updateDate(at.get(Calendar.YEAR), at.get(Calendar.MONTH), at.get(Calendar.DAY_OF_MONTH));
        time.setHour(at.get(Calendar.HOUR_OF_DAY));
        time.setMinute(at.get(Calendar.MINUTE));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.await("eight hours on", () -> shows(main, "Garden Hour") && !shows(main, "Morning Report"));
        main.findViewById(R.id.btn_guide_now).performClick();
        Host.idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        Host.await("now again", () -> shows(main, "Morning Report") && !shows(main, "Garden Hour"));

        // a finger drags the grid two hours on
        Flows.drag(main.findViewById(R.id.GuideVerticalScroll), 300, -340);
        Host.await("two hours on", () -> shows(main, "Garden Hour"));

        // Drags the same 640 px back to the right, which returns the grid to the present time.
        Flows.drag(main.findViewById(R.id.GuideVerticalScroll), 20, 660);
        Host.await("now after dragging back", () -> shows(main, "Deep Reef"));
        Ui.click(main, "Deep Reef");
        Activity details = Ui.overlay();
        assertTrue(Host.screenText(details), shows(details, "Life on the coral reefs, from the surface to the deep."));
        Ui.back(main, details);

        // Clicking the channel number "4" opens that station's overlay.
        Ui.click(main, "4");
        Activity station = Ui.overlay();
        assertTrue(Host.screenText(station), shows(station, "Valley Television"));
    }

    /**
     * Returns true when the text can be found on screen anywhere in the activity's window, as
     * decided by Ui.onScreen.
     */
    static boolean shows(Activity activity, String text) {
        return Ui.onScreen(activity.getWindow().getDecorView(), text);
    }
}
