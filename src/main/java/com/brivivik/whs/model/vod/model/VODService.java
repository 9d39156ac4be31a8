package com.brivivik.whs.model.vod.model;

import android.database.Cursor;

/**
 * A VOD service (a TVOD or SVOD offering) of the VOD catalogue.
 */
public class VODService implements IVODService {
    /** Cursor column alias for _identity for use in joined queries */
    public static final String DB_ALIAS_SERVICE_ID = "svc_id";
    /** Cursor column alias for _type for use in joined queries */
    public static final String DB_ALIAS_SERVICE_TYPE = "svc_type";
    /** Cursor column alias for _title for use in joined queries */
    public static final String DB_ALIAS_SERVICE_TITLE = "svc_title";
    /** Cursor column alias for _description for use in joined queries */
    public static final String DB_ALIAS_SERVICE_DESCRIPTION = "svc_descr";
    /** Cursor column alias for _code for use in joined queries */
    public static final String DB_ALIAS_SERVICE_CODE = "svc_code";

    protected String _identity;
    protected EVODServiceType _type;
    protected String _title;
    protected String _description;
    protected String _code;

    public VODService(Cursor cursor) {
        bind(cursor);
    }

    @Override
    public void bind(Cursor cursor) {
        _identity = cursor.getString(cursor.getColumnIndex(DB_ALIAS_SERVICE_ID));
        _type = EVODServiceType.get(cursor.getInt(cursor.getColumnIndex(DB_ALIAS_SERVICE_TYPE)));
        _title = cursor.getString(cursor.getColumnIndex(DB_ALIAS_SERVICE_TITLE));
        _description = cursor.getString(cursor.getColumnIndex(DB_ALIAS_SERVICE_DESCRIPTION));
        _code = cursor.getString(cursor.getColumnIndex(DB_ALIAS_SERVICE_CODE));
    }

    @Override
    public String getIdentity() {
        return _identity;
    }

    @Override
    public String getCode() {
        return _code;
    }

    @Override
    public String getTitle() {
        return _title;
    }

    @Override
    public String getDescription() {
        return _description;
    }

    @Override
    public EVODServiceType getType() {
        return _type;
    }
}
