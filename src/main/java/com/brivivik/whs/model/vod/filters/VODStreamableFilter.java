/*
 * Keeps only VOD assets that report themselves as streamable; asset filtering is always on.
 */
package com.brivivik.whs.model.vod.filters;

import com.brivivik.whs.model.vod.model.VODAsset;

public class VODStreamableFilter extends VODFilterBase {
	public VODStreamableFilter() {
		super("SVODStreamableFilter");
	}

	///
	/// Interface functions
	///
	public boolean filtersAssets() {
		return true;
	}

	@Override
	public boolean acceptsAsset(VODAsset asset) {
		return asset.isStreamable();
	}
	
	@Override
	public boolean filtersAssetsSql() {
    	return filtersAssets();
    }
	
	@Override
	public String addFilterAssetSql(String queryString) {
    	// The query string is returned as given; the streamable check happens only in
    	// acceptsAsset.
    	String returnString = queryString;
    	
    	if (filtersAssets()) {
    	}
		return returnString;
	}
}
