/*
 * AlphabetIndexer for a cursor column of titles that groups rows by first character, ignoring a
 * leading "the", "an" or "a" and letter case. Sections are a space, the digits and A–Z, listed in
 * reverse for a descending sort. compare reduces each title to its first key character and
 * compares it with the section letter through a primary-strength Collator.
 */
package com.brivivik.whs.widgets.indexers;

import android.database.Cursor;
import android.widget.AlphabetIndexer;

import java.text.Collator;
import java.util.Locale;

public class ArticleIndexer extends AlphabetIndexer {
    private static final String ALPHABET 
                = " 0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ";
    private static final String REVERSE_ALPHABET 
                = " ZYXWVUTSRQPONMLKJIHGFEDCBA9876543210";
    private Collator _collator;
    private boolean _isAscendingOrder;

    public ArticleIndexer(Cursor cursor, int sortedColumnIndex, boolean ascendingOrder) {
        super(cursor, sortedColumnIndex, ascendingOrder ? 
                                         ALPHABET 
                                       : REVERSE_ALPHABET);
        _collator = Collator.getInstance();
        // PRIMARY strength ignores case and accents, so "w" and "W" compare equal.
        _collator.setStrength(Collator.PRIMARY);
        _isAscendingOrder = ascendingOrder;
    }

    @Override
    protected int compare(String word, String letter) {
        String firstLetter;
        String preCandidate = keyFor(word);
        String candidate = keyFor(letter);
        // A blank title gives an empty key and maps to the leading space section.
        if (preCandidate.length() == 0) {
            firstLetter = " ";
        } else {
            firstLetter 
                = preCandidate.substring(0, 1);
        }
        int result = _collator.compare(firstLetter, candidate);
        if (!_isAscendingOrder) {
            // Negated for descending cursors, which are paired with REVERSE_ALPHABET.
            result = -result;
        }
        return result;
    }

    /**
     * Articles are stripped in sequence, e.g. "  The Wire" becomes "wire" and "the a team" becomes
     * "team".
     */
    private String keyFor(String item) {
        if (null != item) {
            item = item.trim().toLowerCase(Locale.US);
            if (item.startsWith("the ")) {
                item = item.substring(4);
            }
            if (item.startsWith("an ")) {
                item = item.substring(3);
            }
            if (item.startsWith("a ")) {
                item = item.substring(2);
            }
        }
        return item;
    }
}
