package com.brivivik.whs.model.guide.filters;

/**
 * Filter choice for a minimum program star rating; shown by its icon tinted with the colour.
 */
public class ProgramStarRatingFilter extends GuideFilter {

    public ProgramStarRatingFilter(String name, int iconResourceId, int color) {
        super(name, name, iconResourceId, color);
    }
}
