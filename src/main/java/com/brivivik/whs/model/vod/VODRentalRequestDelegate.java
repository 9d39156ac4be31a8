package com.brivivik.whs.model.vod;

import com.brivivik.whs.util.network.IURLResponseDelegate;
import com.brivivik.whs.util.network.URLRequestDelegate;

/**
 * Request delegate of the portal rental requests (info, purchase, remove, bookmark, activity);
 * the reply is handed to the response delegate, which reads it.
 */
public class VODRentalRequestDelegate extends URLRequestDelegate implements IVODRentalRequestDelegate {

    public VODRentalRequestDelegate(IURLResponseDelegate responseDelegate) {
        super(responseDelegate);
    }
}
