package com.brivivik.whs.model.vod;

import com.brivivik.whs.util.network.IURLRequestDelegate;

/**
 * Request delegate of the VOD portal requests (info, purchase, remove, bookmark, activity).
 */
public interface IVODRentalRequestDelegate extends IURLRequestDelegate {
}
