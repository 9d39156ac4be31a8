package com.brivivik.whs.views.guide.stacked;

import java.util.Calendar;

/**
 * Time span of one stacked guide page; end is the start of the next page.
 */
public class StackedDateRange {
    public Calendar start;
    public Calendar end;
}
