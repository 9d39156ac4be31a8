package com.brivivik.whs.model.vod.filters;

/**
 * The category types a VODCategoryFilter lets through: raw, vcat, or vcat and mcat; NONE
 * filters nothing.
 */
public enum EVODCategoryFilter {
    VOD_CATEGORY_FILTER_NONE,
    VOD_CATEGORY_FILTER_RAW,
    VOD_CATEGORY_FILTER_VCAT,
    VOD_CATEGORY_FILTER_VCAT_MCAT
}
