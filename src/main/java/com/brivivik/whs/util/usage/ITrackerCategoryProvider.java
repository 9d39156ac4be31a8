package com.brivivik.whs.util.usage;

/**
 * Keeps the tracked category in step with the tab currently shown.
 */
public interface ITrackerCategoryProvider {
    void updateActiveTabCategory();
}
