package com.brivivik.whs.model.vod.filters;

/**
 * A VOD filter that lets through only categories of given types.
 */
public interface IVODCategoryFilter extends IVODFilter {
}
