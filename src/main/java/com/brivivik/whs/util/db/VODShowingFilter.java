/*
 * Implements IVODFilter without holding any state; the constructor ignores the ShowingFilter it is
 * given. Every filters method and both accepts methods return false, and both SQL methods return
 * null in place of the SQL string passed in.
 */
package com.brivivik.whs.util.db;

import com.brivivik.whs.model.vod.filters.IVODFilter;
import com.brivivik.whs.model.vod.model.VODAsset;
import com.brivivik.whs.model.vod.model.VODCategory;

public class VODShowingFilter implements IVODFilter {
    public VODShowingFilter(ShowingFilter _showingFilter) {
    }

    @Override
    public String getName() {
        return "VODShowingFilter";
    }

    @Override
    public boolean filtersCategories() {
        return false;
    }

    @Override
    public boolean filtersCategoriesSql() {
        return false;
    }

    @Override
    public boolean filtersAssets() {
        return false;
    }

    @Override
    public boolean filtersAssetsSql() {
        return false;
    }

    @Override
    public boolean acceptsCategory(VODCategory _vodCategory) {
        return false;
    }

    @Override
    public String addFilterCategorySql(String _sql) {
        return null;
    }

    @Override
    public boolean acceptsAsset(VODAsset _vodAsset) {
        return false;
    }

    @Override
    public String addFilterAssetSql(String _sql) {
        return null;
    }
}
