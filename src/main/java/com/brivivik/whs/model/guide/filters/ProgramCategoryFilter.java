package com.brivivik.whs.model.guide.filters;

/**
 * Filter choice for a program genre (root category).
 */
public class ProgramCategoryFilter extends GuideFilter {

    public ProgramCategoryFilter(String name, int iconResourceId) {
        super(name, name, iconResourceId, 0);
    }
}
