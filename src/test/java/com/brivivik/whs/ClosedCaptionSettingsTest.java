package com.brivivik.whs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.View;
import android.view.accessibility.CaptioningManager;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import com.brivivik.whs.app.SettingsActivity;
import com.brivivik.whs.views.settings.ClosedCaptionSetting;

/**
 * J30: the caption style screen, opened as its header opens it, draws its sample text in the
 * caption style, which from API 19 on is the device's, and keeps the settings the user changes;
 * the screen is tall enough to draw every row.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1400dp")
public class ClosedCaptionSettingsTest {

    @Test
    public void sampleTextDrawsInTheCaptionStyleAndAChangeIsKept() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // large captions on the device: 1.25, the fourth of the screen's sizes
        shadowOf((CaptioningManager) app.getSystemService(Context.CAPTIONING_SERVICE)).setFontScale(1.25f);
        Screen.signIn();
        Screen.open(new Intent(app, SettingsActivity.class)
                .putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, ClosedCaptionSetting.class.getName()));

        TextView sample = Screen.top().findViewById(R.id.prf_closed_caption_example_text);
        assertEquals(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 22, app.getResources().getDisplayMetrics()),
                sample.getTextSize(), 0.01);
        // drawn, the sample fits its box around the text
        assertEquals(sample.getWidth() + 35, ((View) sample.getParent()).getWidth());

        Screen.tap("Text size");
        Screen.tap("Very large");
        assertEquals("4", PreferenceManager.getDefaultSharedPreferences(app).getString(ClosedCaptionSetting.CC_TEXT_SIZE, null));
        assertTrue(Screen.text().contains("Text size\nVery large\n"));

        Screen.tap("Background opacity");
        Screen.tap("50 percent");
        assertEquals("2", PreferenceManager.getDefaultSharedPreferences(app)
                .getString("closed_caption_background_opacity", null));
        assertTrue(Screen.text().contains("Background opacity\n50 percent\n"));
    }
}
