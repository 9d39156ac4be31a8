package com.brivivik.whs.views.vod;

import com.brivivik.whs.model.vod.model.IVODCategory;

/**
 * Told when a category is picked in the VOD menu.
 */
public interface IVODMenuListener
{
    void onVODCategoryClicked(IVODCategory category);
}
