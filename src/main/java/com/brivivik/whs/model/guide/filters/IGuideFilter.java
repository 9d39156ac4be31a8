package com.brivivik.whs.model.guide.filters;

/**
 * A guide filter choice, as listed in the filter pickers.
 */
public interface IGuideFilter {

    String getName();

    String getShortName();

    int getIconResourceId();

    int getColor();
}
