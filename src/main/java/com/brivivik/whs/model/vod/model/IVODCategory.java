package com.brivivik.whs.model.vod.model;

import com.brivivik.whs.model.guide.protocols.IBindable;

import java.util.List;

/**
 * A node of the VOD catalog tree: child categories, or assets when it is a leaf.
 */
public interface IVODCategory extends IBindable {
    String getName();
    boolean isLeaf();
    String getServiceId();
    IVODService getService();
    void setService(IVODService service);
    IVODService.EVODServiceType getServiceType();
    int getChannelNumber();
    String getParentCategoryId();
    IVODCategory getParentCategory();
    void setParentCategory(IVODCategory parentCategory);
    String getIconSmall();
    String getIconMedium();
    String getFullPath();
    String getType();
    String getQuery();
    int getNumberAssets();
    int getNumberCategories();
    int getContextId();
    int getOrdinal();
    boolean getPromotion();
    void addChildCategory(IVODCategory category);
    List<IVODAsset> getAssets();
    List<IVODCategory> getChildCategories();
    /** The category with the identity of the given one in this subtree, or null. */
    IVODCategory find(IVODCategory category);
}
