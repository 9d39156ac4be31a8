package com.brivivik.whs.model.guide.epg.model;

/**
 * Data bound to a list row from a cursor.
 */
public interface ICursorData {
    int getCursorPosition();
    boolean isUserHidden();
}
