/*
 * Accepts VOD assets whose genre list contains the configured genre, compared without regard to
 * case. It filters in memory only.
 */
package com.brivivik.whs.model.vod.filters;

import com.brivivik.whs.model.vod.model.VODAsset;

import java.util.List;

public class VODGenreFilter extends VODFilterBase {

	String _genre;

	protected VODGenreFilter(String genre) {
		super("VODGenreFilter");
		// Underscores become spaces, so "sci_fi" matches an asset genre of "Sci Fi".
		_genre = genre.replace("_", " ");
	}

	@Override
	public boolean filtersAssets() {
		return ((_genre != null) && (_genre.length() > 0));
	}

	@Override
	public boolean acceptsAsset(VODAsset asset) {
		boolean acceptsAsset = false;
		List<String> genres = asset.getGenres();
		for (String genre : genres) {
			if (genre.equalsIgnoreCase(_genre)) {
				acceptsAsset = true;
				break;
			}
		}
		return acceptsAsset;
	}

	@Override
	public boolean filtersAssetsSql() {
		return false;
	}

}
