package com.brivivik.whs.util;

/**
 * Null-safe string helpers.
 */
public class StringUtils {

    /**
     * True if both are null or both hold the same characters.
     */
    public static boolean equals(String a, String b) {
        return (a == null) ? b == null : a.equals(b);
    }

    /**
     * Joins the items with the separator between them, e.g. [a, b] and "," give "a,b".
     */
    public static String join(Iterable<?> items, String separator) {
        StringBuilder sb = new StringBuilder();
        for (Object item : items) {
            if (sb.length() > 0) {
                sb.append(separator);
            }
            sb.append(item);
        }
        return sb.toString();
    }
}
