/*
 * Combines several VOD asset filters into one that accepts an asset only when every member accepts
 * it, and chains each member's SQL clause into a query. createVODFilters builds the set from a
 * ShowingFilter, the HD and streaming switches, and a stored preference.
 */
package com.brivivik.whs.model.vod.filters;

import com.brivivik.whs.app.MoxiSharedPreferences;
import com.brivivik.whs.model.vod.model.VODAsset;
import com.brivivik.whs.util.db.ShowingFilter;

import java.util.ArrayList;
import java.util.List;

public class CompoundVODFilter extends VODFilterBase {

	/**
	 * Stays null until the first filter is kept, so a non-null list means at least one filter was
	 * added at some point.
	 */
	ArrayList<IVODFilter> _assetFilters;

	public CompoundVODFilter() {
		super("CompoundVODFilter");
	}

	public CompoundVODFilter(List<IVODFilter> filters) {
		super("CompoundVODFilter");

		for (IVODFilter filter : filters) {
			addFilter(filter);
		}
	}

	@Override
	public boolean filtersAssets() {
		// Returns true once any filter has been kept, even if later removals have emptied the
		// list.
		return (_assetFilters != null);
	}

	@Override
	public boolean filtersAssetsSql() {
		// Reports SQL filtering only when every member can express itself in SQL. A list that
		// exists but has been emptied also returns true.
		if (_assetFilters == null) {
			return false;
		}
		for (IVODFilter filter : _assetFilters) {
			if (!filter.filtersAssetsSql()) {
				return false;
			}
		}
		return true;
	}

	@Override
	public boolean acceptsAsset(VODAsset asset) {
		// Stops at the first filter that rejects the asset. With no filters, every asset is
		// accepted.
		boolean acceptsAsset = true;
		if (_assetFilters != null) {
			for (IVODFilter filter : _assetFilters) {
				acceptsAsset = filter.acceptsAsset(asset);
				if (!acceptsAsset) {
					break;
				}
			}
		}
		return acceptsAsset;
	}

	@Override
	public String addFilterAssetSql(String queryString) {
		String returnString = queryString;
		if (_assetFilters != null) {
			for (IVODFilter filter : _assetFilters) {
				// Each filter receives the query as already extended by the earlier ones, so their
				// clauses build up in list order.
				returnString = filter.addFilterAssetSql(returnString);
			}
		}
		return returnString;
	}

	public void addFilter(IVODFilter filter) {
		// Filters that report no asset filtering when added are dropped, for example a rating
		// filter built with 0.
		if ((filter != null) && filter.filtersAssets()) {
			if (_assetFilters == null) {
				_assetFilters = new ArrayList<IVODFilter>();
			}
			_assetFilters.add(filter);
		}
	}

	public void removeFilter(IVODFilter filter) {
		if (_assetFilters != null) {
			_assetFilters.remove(filter);
		}
	}

	public void removeFilters(List<IVODFilter> filters) {
		for (IVODFilter filter : filters) {
			removeFilter(filter);
		}
	}

    public static CompoundVODFilter createVODFilters(ShowingFilter showingFilter, boolean showOnlyHD, boolean showOnlyStreaming) {
        CompoundVODFilter vodFilters = new CompoundVODFilter();
        // Rating filters are added only for positive ratings, and the genre filter only when a
        // genre is set. The coming-soon preference adds a license filter, which rereads that same
        // preference each time it is asked.
        if (showingFilter.hasFilter()) {
            // Tv rating filter
            if (showingFilter.getTvRating() > 0) {
                vodFilters.addFilter(new VODTVRatingFilter(showingFilter.getTvRating()));
            }

            // MPAA rating filter
            if (showingFilter.getMpaaRating() > 0) {
                vodFilters.addFilter(new VODMPAARatingFilter(showingFilter.getMpaaRating()));
            }

            if (showingFilter.getGenre() != null) {
                vodFilters.addFilter(new VODGenreFilter(showingFilter.getGenre()));
            }
        }
        if (showOnlyHD) {
            vodFilters.addFilter(new VODHDFilter());
        }

        if (showOnlyStreaming) {
            vodFilters.addFilter(new VODStreamableFilter());
        }

        MoxiSharedPreferences prefs = MoxiSharedPreferences.getInstance();
        if (prefs.getBoolean("mobile_vod_hide_coming_soon", false)) {
            vodFilters.addFilter(new VODLicenseFilter());
        }
        return vodFilters;
    }
}
