package com.brivivik.whs.model.guide.filters;

/**
 * Filter choice for a program's movie (MPAA) rating.
 */
public class ProgramMPAARatingFilter extends GuideFilter {

    public ProgramMPAARatingFilter(String name, String shortName, int iconResourceId, int color) {
        super(name, shortName, iconResourceId, color);
    }
}
