package com.brivivik.whs.model.guide.filters;

/**
 * Filter choice for a showing's TV rating.
 */
public class ShowingTVRatingFilter extends GuideFilter {

    public ShowingTVRatingFilter(String name, String shortName, int iconResourceId, int color) {
        super(name, shortName, iconResourceId, color);
    }
}
