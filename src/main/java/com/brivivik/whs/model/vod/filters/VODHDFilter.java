/*
 * Keeps only VOD assets that have an HD version, using asset.hasHd in memory and the asset_has_hd
 * column in SQL.
 */
package com.brivivik.whs.model.vod.filters;

import com.brivivik.whs.model.vod.model.VODAsset;

public class VODHDFilter extends VODFilterBase {
	///
	/// Only accepts protected initialization
	///
	protected VODHDFilter() {
		super("VODHDFilter");
	}

	///
	/// Interface functions
	///
	public boolean filtersAssets() {
		return true;
	}

	@Override
	public boolean acceptsAsset(VODAsset asset) {
		return asset.hasHd();
	}

	@Override
	public boolean filtersAssetsSql() {
		return filtersAssets();
	}

	@Override
	public String addFilterAssetSql(String queryString) {
		String returnString = queryString;

		if (filtersAssets()) {
			// Builds the condition "(asset_has_hd=1)", which addFilterSql splices into the query.
			returnString = addFilterSql(returnString, String.format("(%s=%d)",
					"asset_has_hd", 1));
		}
		return returnString;
	}
}
