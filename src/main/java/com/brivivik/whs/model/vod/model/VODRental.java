package com.brivivik.whs.model.vod.model;

import android.database.Cursor;

import com.brivivik.whs.model.vod.VODManager;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * Base rental implementation class that can be subclassed by any model.  This is the common
 * implementation for all rental objects.
 */
public class VODRental implements IVODRental {
    /** Column alias for asset id for join query */
    public static final String DB_ALIAS_RENTAL_ASSET_ID = "rental_asset_id";
    /** Column alias for provider paid for join query */
    public static final String DB_ALIAS_RENTAL_PAID = "rental_provider_asset_id";
    /** Column alias for provider pid for join query */
    public static final String DB_ALIAS_RENTAL_PID = "rental_provider_id";
    /** Column alias for rental expiry for join query */
    public static final String DB_ALIAS_RENTAL_EXPIRES = "rental_expiry";
    /** Column alias for rental position for join query */
    public static final String DB_ALIAS_RENTAL_POSITION = "rental_position";
    
    /** Rental identity */ 
    private String _identity;
    /** The PAID for the rental asset */
    private String _PAID;
    /** The PID for the rental provider */
    private String _PID;
    /** The rental expiry date */
    private Calendar _rentalExpiry;
    /** The current rental position */
    private int _rentalPosition;

    /**
     * Constructor.
     */
    public VODRental(Cursor cursor) {
        bind(cursor);
    }
    
    /**
     * Reads one rental from the current row. The identity is the rental's asset id, and the PAID
     * alias reads the rental_provider_asset_id column.
     */
    public void bind(Cursor cursor) {
        //identity
        _identity = cursor.getString(cursor.getColumnIndex(DB_ALIAS_RENTAL_ASSET_ID));
        // PAID
        _PAID = cursor.getString(cursor.getColumnIndex(DB_ALIAS_RENTAL_PAID));
        //PID
        _PID = cursor.getString(cursor.getColumnIndex(DB_ALIAS_RENTAL_PID));
        //rental expiry
        _rentalExpiry = null;
        // A null or unparseable expiry leaves _rentalExpiry null because the ParseException is
        // ignored, so callers must handle a null expiry.
        String rentalExpiriesString = cursor.getString(cursor.getColumnIndex(DB_ALIAS_RENTAL_EXPIRES));
        if (rentalExpiriesString != null) {
            // Expiry text must match VODManager's portal date format.
            SimpleDateFormat sdf = VODManager.getPortalDateFormatter();

            try {
                Date date = sdf.parse(rentalExpiriesString);

                if (date != null) {
                    // Calendar in the default time zone, set to the parsed instant.
                    _rentalExpiry = GregorianCalendar.getInstance();
                    _rentalExpiry.setTime(date);
                }
            }
            catch (ParseException ex) {
            }
        }
        //rental position
        _rentalPosition = cursor.getInt(cursor.getColumnIndex(DB_ALIAS_RENTAL_POSITION));
    }
    
    /**
     * @see IBindable#getIdentity()
     */
    @Override
    public String getIdentity() {
        return _identity;
    }

    /**
     * @see IVODRental#getPAID()
     */
    @Override
    public String getPAID() {
        return _PAID;
    }
    
    /**
     * @see IVODRental#getPID()
     */
    @Override
    public String getPID() {
        return _PID;
    }
    
    /** @see IVODRental#getRentalExpiry() */
    @Override
    public Calendar getRentalExpiry() {
        return _rentalExpiry;
    }
    
    /** @see IVODRental#getRentalPosition() */
    @Override
    public int getRentalPosition() {
        return _rentalPosition;
    }

    /** @see IVODRental#isRented() */
    public boolean isRented() {
        // Every instance counts as rented; this class holds no not-rented state.
        return true;
    }
}
