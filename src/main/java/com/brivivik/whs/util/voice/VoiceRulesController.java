/*
 * Builds a list of voice rules from shared preferences and matches spoken text against them after
 * spelled-out digits and sound-alike words are turned into numerals. The constructor reads the
 * "voice_commands" id array and, for each id, looks up name, pattern, action and value under keys
 * formed from that id. match then returns the first rule, in that order, whose pattern matches the
 * whole normalized text.
 */
package com.brivivik.whs.util.voice;

import android.util.Log;

import com.brivivik.whs.app.MoxiSharedPreferences;
import com.brivivik.whs.util.logging.LogManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VoiceRulesController {
    private static final String TAG = VoiceRulesController.class.getSimpleName();
    private List<VoiceRule> _rules = null;
    /**
     * Maps word-bounded regexes to digit strings; it is made read-only once filled in the
     * constructor.
     */
    private Map<String, String> _numbers;

    public VoiceRulesController() {
        _rules = new ArrayList<>();
        final MoxiSharedPreferences prefs = MoxiSharedPreferences.getInstance();
        final String sNameKey = "voice_command_%s_name";
        final String sPatternKey = "voice_command_%s_pattern";
        final String sActionKey = "voice_command_%s_action";
        final String sValueKey = "voice_command_%s_value";
        final String[] voiceCommands = prefs.getStringArray("voice_commands", null);
        for (int i = 0; i < voiceCommands.length; i++) {
            final String name = prefs.getString(String.format(sNameKey, voiceCommands[i]), "unknown");
            final String pattern = prefs.getString(String.format(sPatternKey, voiceCommands[i]), "");
            // An action text other than KEY or GOTO makes valueOf throw IllegalArgumentException,
            // which ends construction.
            final VoiceRule.Action action = VoiceRule.Action.valueOf(prefs.getString(String.format(sActionKey, voiceCommands[i]), "KEY"));
            final String value = prefs.getString(String.format(sValueKey, voiceCommands[i]), "");
            VoiceRule rule = new VoiceRule(name, pattern, action, value);
            if(LogManager.isDebug()) {
                Log.d(TAG, rule.toString());
            }
            _rules.add(rule);
        }

        Map<String, String> initMap = new HashMap<>();
        initMap.put("\\b(zero|oh)\\b", "0");
        initMap.put("\\b(one|won)\\b", "1");
        initMap.put("\\b(two|to|too)\\b", "2");
        initMap.put("\\b(three|tree)\\b", "3");
        initMap.put("\\b(four|for)\\b", "4");
        initMap.put("\\bfive\\b", "5");
        initMap.put("\\bsix\\b", "6");
        initMap.put("\\bseven\\b", "7");
        initMap.put("\\beight\\b", "8");
        initMap.put("\\bnine\\b", "9");
        _numbers = Collections.unmodifiableMap(initMap);
    }

    public VoiceRule match(String voice) {
        // Change words to numbers for rules and value matching
        voice = wordToNumeric(voice);

        // Match the voice to the rule
        for (VoiceRule rule: _rules) {
            if (rule.matches(voice)) {
                return rule;
            }
        }

        return null;
    }

    public String wordToNumeric(String voice) {
        // Each regex is applied in HashMap order; the word boundaries keep words such as "tone"
        // intact, while "go to one" becomes "go 2 1".
        for (String regex: _numbers.keySet()) {
            voice = voice.replaceAll(regex, _numbers.get(regex));
        }
        return voice;
    }
}
