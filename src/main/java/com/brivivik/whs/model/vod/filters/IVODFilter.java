package com.brivivik.whs.model.vod.filters;

import com.brivivik.whs.model.vod.model.VODAsset;
import com.brivivik.whs.model.vod.model.VODCategory;

/**
 * A filter of VOD categories and assets, applied either in memory (accepts...) or by adding a
 * condition to the query (add...Sql).
 */
public interface IVODFilter {
    String getName();

    boolean filtersCategories();
    boolean filtersCategoriesSql();
    boolean acceptsCategory(VODCategory category);
    String addFilterCategorySql(String queryString);

    boolean filtersAssets();
    boolean filtersAssetsSql();
    boolean acceptsAsset(VODAsset asset);
    String addFilterAssetSql(String queryString);
}
