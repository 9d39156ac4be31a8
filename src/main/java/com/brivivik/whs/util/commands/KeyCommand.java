/*
 * Sends remote-control key presses through the object given to the constructor, choosing the
 * command key and an optional formatted POST body by whether local MWS is enabled. Single keys are
 * normalised first: blank input becomes "space", and unless the "remotecontrol.extendedkeys"
 * preference is on, one-character keys are uppercased and anything but a letter or digit is
 * silently dropped. The string sender can first send 25 backspaces, then sends each character,
 * repeating digits to cycle a multi-press keypad and closing each repeated digit with "enter".
 */
package com.brivivik.whs.util.commands;

import android.util.Log;

import com.brivivik.whs.app.MoxiSharedPreferences;
import com.brivivik.whs.model.account.IMoxi;

public class KeyCommand {
    private static final String TAG = KeyCommand.class.getSimpleName();

    IMoxi _moxi;

    public KeyCommand(IMoxi moxi) {
        _moxi = moxi;
    }

    public String remoteKey() {
        return _moxi.isLocalMWSEnabled() ? "RemoteKeyMWS" : "RemoteKeyURL";
    }

    public String remoteKeyPostBody(String data) {
        String result = null;
        if (_moxi.isLocalMWSEnabled()) {
            result = MoxiSharedPreferences.getInstance().getString("RemoteKeyMWSPostBody", "");
            result = String.format(result, data);
        }
        return result;
    }

    /**
     * Without extended keys only uppercase A–Z, digits and whitespace survive, so lowercase is
     * removed, not converted: "ab1 C!" becomes "1 C".
     */
    public static String convertRemoteControlKeys(String keys) {
        StringBuffer newKeys = new StringBuffer();

        if (MoxiSharedPreferences.getInstance().getBoolean("remotecontrol.extendedkeys", false)) {
            // Don't change keys for extended characters
            newKeys.append(keys);
        }
        else {
            // Filter out any non-alphanumeric characters
            for (int ii = 0; ii < keys.length(); ii++) {
                final char value = keys.charAt(ii);

                if (value >= 'A' && value <= 'Z' || value >= '0'
                        && value <= '9' || Character.isWhitespace(value)) {
                    newKeys.append(value);
                }
            }
        }

        return newKeys.toString();
    }

    public boolean sendRemoteControlKey(String key) {
        Log.d(TAG, "sendRemoteControlKey " + key);

        boolean result = true;

        // An empty or all-whitespace key is sent as the named key "space".
        if (key.trim().length() == 0) {
            key = "space";
        }

        // A dropped key leaves result true, so callers see success although nothing was sent.
        if (key.length() == 1
                && !MoxiSharedPreferences.getInstance().getBoolean("remotecontrol.extendedkeys", false)) {
            key = key.toUpperCase();

            final char value = key.charAt(0);
            if (value < 'A' || value > 'Z') {
                if (value < '0' || value > '9') {
                    key = null;
                }
            }
        }

        if (key != null) {
            result = _moxi.sendLocalCommand(remoteKey(), key, remoteKeyPostBody(key), false);
        }

        return result;
    }

    /**
     * Stops at the first failed send; a count of zero or less sends nothing and returns true.
     */
    public boolean sendRemoteControlKeys(String key, int count) {
        boolean result = true;
        for (int ii = 0; result && ii < count; ii++) {
            result = sendRemoteControlKey(key);
        }
        return result;
    }

    public boolean sendRemoteControlKeys(String keys, boolean clear) {
        boolean result = true;

        if (clear) {
            for (int ii = 0; result && ii < 25; ii++) {
                // The clearing backspaces go through the held object's own sender, not this
                // class's normalising one.
                result = _moxi.sendRemoteControlKey("backspace");
            }
        }

        for (int ii = 0; result && ii < keys.length(); ii++) {
            int strokes = 1;

            // In multi-press mode a digit is sent several times and then confirmed: '7' sends "7"
            // five times, then "enter"; other characters are sent once with no "enter".
            if (!_moxi.isSingleRemoteKey()) {
                switch (keys.charAt(ii)) {
                    case '0':
                    case '1':
                        strokes = 2;
                        break;
                    case '2':
                    case '3':
                    case '4':
                    case '5':
                    case '6':
                    case '8':
                        strokes = 4;
                        break;
                    case '7':
                    case '9':
                        strokes = 5;
                        break;
                    default:
                        strokes = 1;
                }
            }

            result = sendRemoteControlKeys(keys.substring(ii, ii + 1), strokes);

            if (result && strokes > 1) {
                result = sendRemoteControlKey("enter");
            }
        }

        return result;
    }

}
