/*
 * Holds one voice command rule: a regular expression that must match a whole utterance, an action
 * kind, and a value that is either returned as is or, when written as "${n}", taken from capture
 * group n of the utterance with spaces removed.
 */
package com.brivivik.whs.util.voice;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class VoiceRule {
    public enum Action {
        KEY,
        GOTO
    }
    private String _identifier;
    private Pattern _pattern;
    private Action _action;
    private String _defaultValue;

    public VoiceRule(String identifer, String pattern, Action action, String value) {
        _identifier = identifer;
        _pattern = Pattern.compile(pattern);
        _action = action;
        _defaultValue = value;
    }

    public boolean matches(String voice) {
        return _pattern.matcher(voice).matches();
    }

    /**
     * With value "${1}" and pattern "go (\\d+ \\d+)", the voice "go 1 2" yields "12"; only the
     * single digit after "${" is read, and if no match with a non-null group is found the raw
     * "${1}" text is returned.
     */
    public String value(String voice) {
        String value;
        if (_defaultValue.startsWith("${")) {
            Matcher matcher = _pattern.matcher(voice);
            int group = Integer.valueOf(_defaultValue.substring(2, 3));
            do {
                if (matcher.find()) {
                    value = matcher.group(group);
                } else {
                    return _defaultValue;
                }
            } while (value == null);
            value = value.replace(" ", "");
        } else {
            value = _defaultValue;
        }
        return value;
    }

    public String id() {
        return _identifier;
    }

    public Action getAction() {
        return _action;
    }
    @Override
    public String toString() {
        return "VoiceRule [identifier=" + _identifier + ", pattern=" + _pattern + ", action=" + _action
                + ", defaultValue=" + _defaultValue + "]";
    }



}
