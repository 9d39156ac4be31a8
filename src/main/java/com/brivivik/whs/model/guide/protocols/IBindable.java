package com.brivivik.whs.model.guide.protocols;

import android.database.Cursor;

/**
 * A model object filled from the current row of a database cursor and known by an identity.
 */
public interface IBindable {
    void bind(Cursor cursor);
    String getIdentity();
}
