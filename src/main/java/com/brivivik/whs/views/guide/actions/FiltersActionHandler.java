/*
 * Applies guide filters from the query string. Each parameter is checked independently, so one URL
 * may set several filters at once. hd and fav toggle on "0" or "1" only, the three rating filters
 * take integers, and genre is passed through as the raw string.
 */
package com.brivivik.whs.views.guide.actions;

import android.net.Uri;

import com.brivivik.whs.views.guide.jsinterface.IGuideControl;

public class FiltersActionHandler extends IActionHandler {

    public FiltersActionHandler() {
    }

    @Override
    public void handleAction(Uri actionUri, IGuideControl guideControl) {

        // handle filter actions
        String filter;

        if ((filter = actionUri.getQueryParameter("hd")) != null) {
            if (filter.equalsIgnoreCase("0")) {
                guideControl.hdFilter(false);
            } else if (filter.equalsIgnoreCase("1")) {
                guideControl.hdFilter(true);
            }
        }

        if ((filter = actionUri.getQueryParameter("fav")) != null) {
            if (filter.equalsIgnoreCase("0")) {
                guideControl.favFilter(false);
            } else if (filter.equalsIgnoreCase("1")) {
                guideControl.favFilter(true);
            }
        }

        // getIntValue turns an empty or non-numeric value into -1, so "stars=abc" calls
        // starsFilter(-1) rather than being skipped.
        if ((filter = actionUri.getQueryParameter("stars")) != null) {
            guideControl.starsFilter(getIntValue(filter));
        }

        if ((filter = actionUri.getQueryParameter("movierating")) != null) {
            guideControl.movieRatingFilter(getIntValue(filter));
        }

        if ((filter = actionUri.getQueryParameter("tvrating")) != null) {
            guideControl.tvRatingFilter(getIntValue(filter));
        }


        if ((filter = actionUri.getQueryParameter("genre")) != null) {
            guideControl.genresFilter(filter);
        }

    }
}
