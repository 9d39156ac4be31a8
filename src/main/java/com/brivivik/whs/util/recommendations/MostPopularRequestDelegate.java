/*
 * Passes the given response delegate to URLRequestDelegate; MostPopularRequest builds its
 * URLRequest with this, passing itself.
 */
package com.brivivik.whs.util.recommendations;

import com.brivivik.whs.util.network.IURLResponseDelegate;
import com.brivivik.whs.util.network.URLRequestDelegate;

public class MostPopularRequestDelegate extends URLRequestDelegate {

	public MostPopularRequestDelegate(IURLResponseDelegate responseDelegate) {
		super(responseDelegate);
	}
}
