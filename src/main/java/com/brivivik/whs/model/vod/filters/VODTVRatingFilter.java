/*
 * Keeps VOD assets whose TV rating code is positive and no higher than a ceiling. A ceiling of 0
 * turns the filter off both in memory and in SQL.
 */
package com.brivivik.whs.model.vod.filters;

import com.brivivik.whs.model.vod.model.VODAsset;

public class VODTVRatingFilter extends VODFilterBase {
	private int _rating;

	public VODTVRatingFilter(int rating) {
		super("VODTVRating");
		_rating = rating;
	}

	public boolean filtersAssets() {
		return (_rating != 0);
	}

	@Override
	public boolean acceptsAsset(VODAsset asset) {
		int tvRating = asset.getTvRating();
		return ((tvRating > 0) && (tvRating <= _rating));
	}

	@Override
	public boolean filtersAssetsSql() {
		return filtersAssets();
	}

	@Override
	public String addFilterAssetSql(String queryString) {
		String returnString = queryString;

		if (filtersAssets()) {
			String tvRating = "asset_tv_rating";
			// With a ceiling of 4, this adds "(asset_tv_rating>0 AND asset_tv_rating<=4)", which
			// matches acceptsAsset in also rejecting unrated assets.
			returnString = addFilterSql(returnString, String.format("(%s>%d AND %s<=%d)",
					tvRating, 0, tvRating, _rating));
		}
		return returnString;
	}
}
