package com.brivivik.whs.model.vod.model;

import com.brivivik.whs.model.guide.protocols.IBindable;

import java.util.Calendar;

/**
 * A rental of a VOD asset, known by the provider's asset id (PAID) and provider id (PID).
 */
public interface IVODRental extends IBindable {
    String getPAID();
    String getPID();
    Calendar getRentalExpiry();
    /** Bookmark in the asset. */
    int getRentalPosition();
}
