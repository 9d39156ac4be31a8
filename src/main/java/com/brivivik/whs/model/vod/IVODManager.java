/*
 * Declares the catalog and rental operations of the VOD model. Catalog reads go from categories,
 * which an IVODFilter can narrow, to their assets, and single assets are kept in a cache that
 * callers can check and fill. Portal calls fetch rentals and act on them, and each purchase and
 * each removal has a matching in-progress query.
 */
package com.brivivik.whs.model.vod;

import android.content.Context;

import com.brivivik.whs.model.vod.filters.IVODFilter;
import com.brivivik.whs.model.vod.model.IVODAsset;
import com.brivivik.whs.model.vod.model.IVODCategory;
import com.brivivik.whs.model.vod.model.IVODRental;
import com.brivivik.whs.model.vod.model.VODAsset;
import com.brivivik.whs.model.vod.model.VODCastCrew;
import com.brivivik.whs.model.vod.model.VODCategory;
import com.brivivik.whs.model.vod.model.VODResource;
import com.brivivik.whs.model.vod.model.VODService;

import java.util.Calendar;
import java.util.List;

/**
 * The VOD catalog of the downloaded VOD database and the user's rentals on the VOD portal.
 */
public interface IVODManager {
    String getIdentity();
    boolean hasVodDb();
    Calendar getInfoBuildDate();
    Integer getInfoVersion();
    /** Asks the portal for the rentals and subscriptions. */
    void queryPortal();
    void getVodPortalInfo();
    List<String> getSubscriptions();

    List<IVODCategory> getCategories(Context context, IVODFilter filter);
    VODCategory getCategory(String categoryId);
    VODService getServiceForIdentity(String serviceId);

    /**
     * Returns the asset cached under this id, as put there by addAssetToCache.
     */
    VODAsset checkCacheForAssetId(String assetId);
    void addAssetToCache(VODAsset asset);
    /**
     * Each asset list is built for the date passed in.
     */
    List<IVODAsset> getCategoryAssetsForIds(List<String> assetIds, Calendar currentDate);
    List<IVODAsset> getMyRentalCategoryAssets(Calendar currentDate);
    List<IVODAsset> getCategoryAssets(VODCategory category, Calendar currentDate);
    IVODAsset getAssetForIdentity(String identity);
    List<VODResource> getAssetResources(VODAsset asset);
    VODCastCrew getAssetCastCrew(VODAsset asset);

    boolean trackActivityForRental(IVODAsset rental, Calendar startTime, Calendar endTime, long startNPT, long stopNPT);
    /**
     * Pass the same asset to isVodAssetPurchaseInProgress to learn whether this purchase is still
     * running.
     */
    boolean purchaseVodAsset(VODAsset asset);
    boolean isVodAssetPurchaseInProgress(VODAsset asset);
    /**
     * isVodRentalRemoveInProgress reports on the removal this starts.
     */
    boolean removeVodRental(IVODRental rental);
    boolean isVodRentalRemoveInProgress(IVODRental rental);
    /** Saves the position (bookMarkTime) reached in a rental. */
    boolean bookmarkVodRental(IVODRental rental, long bookMarkTime);
    boolean updateBookmarkVodRentalInfo(IVODRental rental);
}
