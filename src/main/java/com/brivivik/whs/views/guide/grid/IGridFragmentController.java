/*
 * Gives the guide's controllers and views what they need from the hosting fragment: its activity,
 * managers and root view, the guide view with its grid and stacked controllers, the channel list
 * adapter and showing filter, and calls for date changes, layout, filters, scroll position and
 * loading progress.
 */
package com.brivivik.whs.views.guide.grid;

import android.app.Activity;
import android.app.FragmentManager;
import android.app.LoaderManager;
import android.view.View;

import com.brivivik.whs.app.BaseFragment;
import com.brivivik.whs.util.db.ShowingFilter;
import com.brivivik.whs.views.guide.stacked.StackedGuideController;

import java.util.Calendar;

/**
 * The fragment hosting the guide, in its grid and stacked layouts, as seen by the guide's
 * controllers and views.
 */
public interface IGridFragmentController
{
    // Fragment members used by the controllers
    Activity getActivity();
    FragmentManager getFragmentManager();
    LoaderManager getLoaderManager();
    boolean isDetached();

    BaseFragment getFragment();
    View getGuideRoot();

    /**
     * The guide's controllers reach both layouts and their shared adapter and filter through this
     * interface, so they need no reference to the fragment class itself.
     */
    GuideView getGuideView();
    GridGuideController getGridController();
    StackedGuideController getStackedController();
    ChannelListCursorAdapter getChannelListCursorAdapter();
    ShowingFilter getShowingFilter();

    void setNewDate(Calendar newDate, boolean updateGuide, boolean updateHeaderDisplay);
    void showDatePicker(Calendar calendar);

    void afterViewsMeasured();
    void updateChannelBarLayoutState();
    void htcFix();

    boolean isShowOnlyHD();
    boolean isShowOnlyFavs();
    boolean isStackedVisible();

    int getScrollY();
    void setScrollY(int scrollY);

    void dismissLoadingProgress();
    void progressLoading();
    void handleFilterChanged();
}
