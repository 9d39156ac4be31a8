/*
 * Robolectric test that turns off confirmation under Recording defaults and then deletes a
 * recording from its details. The deletion is checked in two ways. The demo account's recording
 * count, read before the tap, must drop by one. No delete question may be showing afterward.
 */
package com.brivivik.whs;

import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.preference.PreferenceActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.brivivik.whs.app.MainActivity;

import java.util.Map;

import stubs.Host;
import stubs.Portal;

/** J28: the recording defaults of the recordings settings, as recording details follow them. */
@RunWith(RobolectricTestRunner.class)
public class RecordingDefaultsTest {

    @Test
    public void confirmOffDeletesWithoutAsking() {
        MainActivity main = Flows.signIn();
        PreferenceActivity settings = Settings.open(main, "Recordings");
        Settings.tap(settings, "Recording defaults");
        Settings.tap(Settings.list(Settings.dialog().getWindow().getDecorView()), "Confirm before deleting");
        Settings.dialog().dismiss();
        settings.finish();
        Host.await("the recordings", () -> Host.screenText(main).contains("Deep Reef"));
        Map<String, Portal.Recording> recordings = Portal.instance().account("demo").device.recordings;
        // before is read once, while recordings is kept as a reference, so the wait depends on
        // that same map shrinking by one.
        int before = recordings.size();
        Ui.tap(main, "Deep Reef");
        Activity details = Host.follow();
        details.findViewById(R.id.btn_showing_delete).performClick();
        Host.await("the deletion", () -> recordings.size() == before - 1);
        // The recording is already gone at this point, so the missing question shows the delete
        // went ahead without asking.
        assertFalse(Settings.dialogText().contains("Delete this recording?"));
    }
}
