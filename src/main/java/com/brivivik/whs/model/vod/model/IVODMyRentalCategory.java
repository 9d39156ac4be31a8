package com.brivivik.whs.model.vod.model;

/**
 * The category holding the user's rentals.
 */
public interface IVODMyRentalCategory extends IVODCategory {
}
