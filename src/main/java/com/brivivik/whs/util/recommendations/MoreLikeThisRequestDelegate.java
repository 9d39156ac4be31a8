package com.brivivik.whs.util.recommendations;

import com.brivivik.whs.util.network.IURLResponseDelegate;
import com.brivivik.whs.util.network.URLRequestDelegate;

/**
 * Request delegate of the more-like-this request; adds no behavior of its own beyond
 * URLRequestDelegate.
 */
public class MoreLikeThisRequestDelegate extends URLRequestDelegate {

	public MoreLikeThisRequestDelegate(IURLResponseDelegate responseDelegate) {
		super(responseDelegate);
	}
}
