package com.brivivik.whs.util.db;

/**
 * Escaping of user text put into SQL statements.
 */
public class QueryEscapeUtil {

    /**
     * Escapes the LIKE wildcards (and the escape character itself) with a backslash, for use with
     * LIKE ... ESCAPE '\'.
     */
    public static String escapeLIKE(String value) {
        return value.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_");
    }
}
