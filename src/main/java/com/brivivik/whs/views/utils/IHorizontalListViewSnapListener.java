package com.brivivik.whs.views.utils;

/**
 * Told by HorizontalListViewSnap when an item settles in the snap position and when the list
 * starts moving away from it.
 */
public interface IHorizontalListViewSnapListener
{
    void onItemSelected();

    void onItemUnSelected();
}
