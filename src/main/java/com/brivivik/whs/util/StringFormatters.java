package com.brivivik.whs.util;

import com.brivivik.whs.app.MoxiDefaults;

/**
 * String conversions for sorting and for XML payloads.
 */
public class StringFormatters {

    private static final String[][] XML_ENTITIES = {
            {"&", "&amp;"}, {"<", "&lt;"}, {">", "&gt;"}, {"\"", "&quot;"}, {"'", "&apos;"}};

    /**
     * Removes a leading article (the ignored sort articles, matched without regard to case) so
     * that, for example, "The News" sorts as "News". Null gives null.
     */
    public static String stripArticles(String value) {
        if (value != null) {
            for (String article : MoxiDefaults.defaults().getIgnoredArticlesSort()) {
                if (value.length() > article.length() && value.regionMatches(true, 0, article, 0, article.length())) {
                    return value.substring(article.length());
                }
            }
        }
        return value;
    }

    /**
     * Replaces the XML special characters with their entities.
     */
    public static String xmlEncode(String value) {
        for (String[] entity : XML_ENTITIES) {
            value = value.replace(entity[0], entity[1]);
        }
        return value;
    }

    /**
     * Turns the XML entities back into their characters; "&amp;" last so "&amp;lt;" gives "&lt;".
     */
    public static String xmlDecode(String value) {
        for (int i = XML_ENTITIES.length - 1; i >= 0; i--) {
            value = value.replace(XML_ENTITIES[i][1], XML_ENTITIES[i][0]);
        }
        return value;
    }
}
