package com.brivivik.whs.util;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Fills named placeholders of the form ${name} with the values of a map. Placeholders without a
 * value are left as they are.
 */
public class NamedFormatter {

    private static final Pattern PLACEHOLDER = Pattern.compile("\\$\\{(\\w+)\\}");

    public static String format(String format, Map<String, String> values) {
        Matcher m = PLACEHOLDER.matcher(format);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            String value = values.get(m.group(1));
            m.appendReplacement(sb, Matcher.quoteReplacement(value != null ? value : m.group()));
        }
        m.appendTail(sb);
        return sb.toString();
    }
}
