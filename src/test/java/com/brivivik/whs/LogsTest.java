/*
 * Turns on the development-build flag, then drives the Logs settings screen. Sending logs first
 * fails with no mail app installed, and no log files exist yet. Setting the level to Information
 * starts a file holding a restart line. A mail activity registered in Robolectric's package
 * manager then receives a chooser whose send intent carries the account text and one URI per log
 * file. The test reads the first attached file back.
 */
package com.brivivik.whs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.brivivik.whs.app.MainActivity;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import stubs.Host;

/** J31: the log level starts logging to files, which "send logs" attaches to an e-mail. */
@RunWith(RobolectricTestRunner.class)
public class LogsTest {

    /**
     * Turns IOException into AssertionError so read can be called inside the await lambda, which
     * allows no checked exception.
     */
    private static String read(File file) {
        try {
            return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void levelStartsLogFilesThatTheMailAttaches() throws Exception {
        MainActivity main = Flows.signIn();
        Application app = RuntimeEnvironment.getApplication();
        // a development build, which offers the log level
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("development_build", true).commit();
        PreferenceActivity settings = Settings.open(main, "Logs");
        Settings.button(settings, "Send logs by e-mail");
        // With nothing able to take ACTION_SEND_MULTIPLE, the app shows this alert instead of
        // starting a chooser.
        assertEquals("No e-mail app is installed.\nOK\n", Settings.dialogText());

        File logs = new File(app.getFilesDir(), "logs");
        // The exists check comes first because list() gives null when the directory is absent.
        assertFalse("nothing logged by default", logs.exists() && logs.list().length > 0);
        Settings.tap(settings, "Log level");
        assertTrue(Settings.dialogText().contains("Default (D)\n"));
        Settings.choose("Information");
        // Only the first file is read, so the restart line is expected in it.
        Host.await("the restart in the log", () -> logs.exists() && logs.list().length > 0
                && read(logs.listFiles()[0]).contains(" I/LoggerService(    0): restart\n"));

        ComponentName mail = new ComponentName("org.example.mail", "org.example.mail.Compose");
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND_MULTIPLE);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("text/html");
        // Registering the activity and its ACTION_SEND_MULTIPLE, default-category, text/html
        // filter lets the next send resolve to this mail app.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(mail);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(mail, filter);
        Settings.button(settings, "Send logs by e-mail");
        Intent chooser = shadowOf(app).getNextStartedActivity();
        // The app's send intent is wrapped in the chooser as EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("Account = demo"));
        List<Uri> files = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        // Each file in the logs directory is attached once, so the counts match.
        assertEquals(logs.list().length, files.size());
        // left open: closing a file descriptor on Robolectric needs java.io opened to it
        InputStream in = app.getContentResolver().openInputStream(files.get(0));
        String log = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(log, log.contains(" I/LoggerService(    0): restart\n"));
        // At the Information level, lines tagged D are not written.
        assertFalse("no debug lines at the information level", log.contains(" D/"));
    }
}
