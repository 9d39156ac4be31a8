/*
 * Keeps VOD assets whose MPAA rating code is positive and no higher than a ceiling. A ceiling of 0
 * turns the filter off.
 */
package com.brivivik.whs.model.vod.filters;

import com.brivivik.whs.model.vod.model.VODAsset;

public class VODMPAARatingFilter extends VODFilterBase {
	private int _rating;

	public VODMPAARatingFilter(int rating) {
		super("VODMPAARatingFilter");
		_rating = rating;
	}

	public boolean filtersAssets() {
		return (_rating != 0);
	}

	@Override
	public boolean acceptsAsset(VODAsset asset) {
		int tvRating = asset.getMpaaRating();
		// Unrated assets, with 0 or below, are rejected. With a ceiling of 3, a rating of 3 passes
		// and 4 fails.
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
			String movieRating = "asset_movie_rating";
			// With a ceiling of 3, this adds "(asset_movie_rating>0 AND asset_movie_rating<=3)".
			returnString = addFilterSql(returnString, String.format("(%s>%d AND %s<=%d)",
					movieRating, 0, movieRating, _rating));
		}
		return returnString;
	}
}
