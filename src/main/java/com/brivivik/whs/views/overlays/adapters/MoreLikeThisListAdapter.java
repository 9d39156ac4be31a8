package com.brivivik.whs.views.overlays.adapters;

import android.content.Context;

import com.brivivik.whs.model.guide.epg.model.IShowing;
import com.brivivik.whs.views.tabs.adapters.DashboardShowingAdapter;

import java.util.List;

/**
 * "More like this" tiles of the showing details: recommended showings drawn like the dashboard's
 * showing tiles (artwork, title, lock state).
 */
public class MoreLikeThisListAdapter extends DashboardShowingAdapter {

    public MoreLikeThisListAdapter(Context context, List<IShowing> showings) {
        super(context, showings);
    }
}
