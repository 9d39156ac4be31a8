/*
 * Provides a leaf category whose assets are the user's current rentals, fetched from VODManager
 * rather than by category membership. The asset ids from the first fetch are cached in _assetIds
 * and reused by later calls. A receiver registered at construction clears that cache whenever a
 * rentals-change or load-complete notification arrives, then broadcasts a rentals-update
 * notification. Only close unregisters the receiver.
 */
package com.brivivik.whs.model.vod.model;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.brivivik.whs.app.BaseApplication;
import com.brivivik.whs.model.vod.VODManager;

import java.util.GregorianCalendar;
import java.util.List;

public class VODMyRentalCategory extends VODCategory implements
        IVODMyRentalCategory {

    private MyRentalBroadcastReceiver _broadcastReceiver;

    public VODMyRentalCategory(String name) {
        super(name);
        _name = name;
        // Identity is the name with a leading underscore, e.g. "Rentals" gives "_Rentals"; bind is
        // never called here, so the cursor-backed fields keep their defaults.
        _identity = "_" + name;
        _isLeaf = true;
        _numberAssets = 0;

        IntentFilter intentFilter = new IntentFilter(
                "vod_rentals_change");
        intentFilter.addAction("vod_load_complete");
        // Create a new broadcast receiver object.
        _broadcastReceiver = new MyRentalBroadcastReceiver();

        // Register the notification receiver with the notification manager.
        BaseApplication.registerNotificationReceiver(_broadcastReceiver,
                intentFilter);
    }

    public void close() {
        super.close();
        BaseApplication.unregisterNotificationReceiver(_broadcastReceiver);
    }

    @Override
    public List<IVODAsset> getAssets() {
        List<IVODAsset> assets;
        // Once ids are cached, assets are looked up by id; only the receiver resetting _assetIds
        // to null forces the full rentals query again.
        if (_assetIds != null) {
            assets = VODManager.getInstance().getCategoryAssetsForIds(
                    _assetIds, GregorianCalendar.getInstance());
        } else {
            assets = VODManager.getInstance().getMyRentalCategoryAssets(
                    GregorianCalendar.getInstance());

            assetIdsFromAssets(assets);
        }

        return assets;
    }

    @Override
    public List<IVODCategory> getChildCategories() {
        // Always null, even if addChildCategory was called, since rentals are exposed as a flat
        // list.
        return null;
    }

    /* ****************************************************************************************
     * MyRentals Broadcast Receiver
     */

    private class MyRentalBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();

            if (intentAction
                    .contentEquals("vod_rentals_change")
                    || intentAction
                    .contentEquals("vod_load_complete")) {
                // Clearing the ids before notifying means any getAssets run in response re-queries
                // the rentals instead of reusing stale ids.
                _assetIds = null;
                BaseApplication
                        .sendNotification(new Intent(
                                "vod_rentals_update"));
            }
        }
    }
}
