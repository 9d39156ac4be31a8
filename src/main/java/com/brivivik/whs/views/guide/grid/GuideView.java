/*
 * Hosts the guide's program grid and ties it to the scroll views, channel bar and time bar found
 * in the fragment's root layout. init caches the pixels-per-hour scale and builds the ChannelList,
 * onCreateView must then run to add it, look up the sibling views and register this object as snap
 * controller, scroll listener and channel bar controller, and onDestroyView undoes that
 * registration. Horizontal offsets map to times relative to the grid controller's start time, and
 * snapping rounds them to half hours. Channel bar state changes and hide or favorite toggles are
 * saved to the local database, announced, mirrored in both lists and, where needed, trigger a grid
 * reload.
 */
package com.brivivik.whs.views.guide.grid;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brivivik.whs.R;
import com.brivivik.whs.app.MoxiDefaults;
import com.brivivik.whs.app.MoxiSharedPreferences;
import com.brivivik.whs.model.guide.epg.GuideManager;
import com.brivivik.whs.model.guide.epg.model.StationChannel;
import com.brivivik.whs.model.guide.protocols.IStationBase;
import com.brivivik.whs.util.db.SQLiteManagerFactory;
import com.brivivik.whs.util.usage.UsageTracker;
import com.brivivik.whs.views.guide.GuideHorizontalView;
import com.brivivik.whs.views.guide.GuideVerticalScrollView;
import com.brivivik.whs.views.guide.HorizontalScrollListener;
import com.brivivik.whs.views.guide.SnapController;
import com.brivivik.whs.views.guide.jsinterface.GuideEventDelegateFactory;
import com.brivivik.whs.views.utils.settings.GuideHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

public class GuideView extends FrameLayout implements HorizontalScrollListener, SnapController,
        Handler.Callback, ChannelBarLayout.ChannelBarStateChangeListener, IChannelBarController
{
    private static final String TAG = GuideView.class.getSimpleName();

    // The layout containing the program lists and their dates.
    private ChannelList _channelList;

    /**
     * Supplied by the fragment in onCreateView and given to the ChannelList.
     */
    private ChannelListCursorAdapter _channelAdapter;

    // The layout containing the channel list.
    private ChannelBarLayout _channelBar;

    /**
     * Main grid horizontal scroller: this view listens to it and forwards each offset to every
     * ShowingList row, and scrollTo moves it together with the time bar scroller.
     */
    private GuideHorizontalView _horizontalScroll;

    private GuideVerticalScrollView _verticalScroll;

    private GuideVerticalScrollView _verticalChannelBarScroll;

    /**
     * Time bar scroller: it only snaps through this controller, and scrollTo keeps its offset
     * equal to the grid's.
     */
    private GuideHorizontalView _horizontalTimebarScroll;

    private TextView _noResultText;

    private GuideFastScroll _guideFastScroll;

    private ChannelBarGrid _channelBarGrid;

    /**
     * Assigned in onCreateView, and almost every method below dereferences it, so calling them
     * earlier throws NullPointerException.
     */
    private IGridFragmentController _guideTab;

    /**
     * Grid scale read once in init, and used by both calendarToPixels and pixelsToCalendar so the
     * two conversions stay inverse to each other.
     */
    private int _pixelsPerHour;

    /**
     * Its left padding follows the channel bar state so the time labels line up with the grid
     * columns.
     */
    private LinearLayout _timeBarContainer;

    /**
     * Each of the three constructors ends in init, and the one-argument form passes null
     * attributes.
     */
    public GuideView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    public GuideView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init(context, attrs);
    }

    public GuideView(Context context)
    {
        super(context);
        init(context, null);
    }

    /**
     * The ChannelList is only created here, and onCreateView adds it as a child once the fragment
     * has supplied its adapter.
     */
    private void init(Context context, AttributeSet attrs)
    {
        Log.i(TAG, "init");
        // Cache the grid scale.
        _pixelsPerHour = MoxiDefaults.defaults().getGuideGridPixelsPerHour();

        // UI Objects.
        _channelList = new ChannelList(context, null);
    }

    /**
     * setShowHidden must run before reload so the reloaded grid uses the new mode, where only the
     * expanded state shows hidden channels.
     */
    @Override
    public void onStateChanged(ChannelBarLayout.State state)
    {
        //The user has expanded or collapsed the channel strip view
        //Reload the data
        _guideTab.getGridController().setShowHidden(state == ChannelBarLayout.State.Expand);

        //The user has collapsed or expanded the channel bar, notify channel fragment
        _guideTab.updateChannelBarLayoutState();

        //change mode for gridController
        _guideTab.getGridController().reload();

        // The absolute value turns these margin dimensions into non-negative left padding for the
        // time bar.
        int marginExpanded = Math.abs(getContext().getResources()
                .getDimensionPixelSize(R.dimen.guide_channel_strip_margin_left_initial));
        int marginSemiCollapsed = Math.abs(getContext().getResources()
                .getDimensionPixelSize(R.dimen.guide_channel_strip_margin_left_partial));

        // Expanded and semi-collapsed states pad by their margin, while full collapse removes
        // padding, and no other state changes it.
        switch (state)
        {
            case Expand:
                //Need to align the timebar with the fixed channel bar width,
                // just add fixed padding to the timebar scroll view
                _timeBarContainer.setPadding(marginExpanded, 0, 0, 0);
                break;

            case SemiCollapse:
                _timeBarContainer.setPadding(marginSemiCollapsed, 0, 0, 0);
                break;

            case FullCollapse:
                _timeBarContainer.setPadding(0, 0, 0, 0);
                break;
        }
    }

    /**
     * The change is saved to the local database, announced to the guide event delegate, mirrored
     * in the channel bar and grid lists and logged for usage, then the grid reloads.
     */
    @Override
    public void onHiddenChanged(int station_channel_id, boolean isHidden)
    {
        //Update the station listing in local db
        IStationBase stationChannel = GuideManager.getInstance().getStationChannelDetails(station_channel_id);
        stationChannel.setHidden(isHidden);
        stationChannel.upsertLocalDB(SQLiteManagerFactory.getSQLiteManager());

        //Post notification
        if (isHidden)
        {
            GuideEventDelegateFactory.getGuideEventDelegate().hiddenChannelAdded(station_channel_id);
        }
        else
        {
            GuideEventDelegateFactory.getGuideEventDelegate().hiddenChannelRemoved(station_channel_id);
        }

        // Both lists are updated so the channel bar and the grid rows agree before the reload.
        _channelBarGrid.getChannelBarList().setHidden(station_channel_id, isHidden);
        _channelList.setHidden(station_channel_id, isHidden);
        // The usage category is the stored "active_tab" preference, which is null when that key is
        // absent.
        UsageTracker.getSharedTracker()
                .sendEventWithCategory(MoxiSharedPreferences.getInstance().getString("active_tab", null),
                                       isHidden ? "hide.channel" : "show.channel",
                                       null, null);

        //Force refresh
        _guideTab.getGridController().reload();
        // The changed channel is reloaded after the full reload.
        _guideTab.getGridController().reloadChannel(station_channel_id);
    }

    /**
     * Persists, announces and mirrors the favorite flag like onHiddenChanged, but without
     * reloading the grid.
     */
    @Override
    public void onFavoriteChanged(int station_channel_id, boolean isFavorite)
    {
        //Update the station listing in local db
        IStationBase stationChannel = GuideManager.getInstance().getStationChannelDetails(station_channel_id);
        stationChannel.setFavorite(isFavorite);
        stationChannel.upsertLocalDB(SQLiteManagerFactory.getSQLiteManager());

        //Post notification
        if (isFavorite)
        {
            GuideEventDelegateFactory.getGuideEventDelegate().favoriteChannelAdded(station_channel_id);
        }
        else
        {
            GuideEventDelegateFactory.getGuideEventDelegate().favoriteChannelRemoved(station_channel_id);
        }
        UsageTracker.getSharedTracker()
                .sendEventWithCategory(MoxiSharedPreferences.getInstance().getString("active_tab", null),
                                       isFavorite ? "set.favorite" : "clear.favorite",
                                       null, null);
        _channelBarGrid.getChannelBarList().setFavorite(station_channel_id, isFavorite);
        _channelList.setFavorite(station_channel_id, isFavorite);
    }

    /**
     * Every message hides the fast scroll view, and returning true marks it handled so the Handler
     * does no further processing.
     */
    @Override
    public boolean handleMessage(Message msg)
    {
        if (_guideFastScroll != null)
        {
            _guideFastScroll.setVisibility(View.GONE);
        }
        return true;
    }

    // ==========================================================================
    // HorizontalScrollListener Methods
    // ==========================================================================

    @Override
    public void onHorizontalScroll(int x, int y, int oldx)
    {
        // _channelList is null after onDestroyView, so late scroll events are ignored.
        if (_channelList != null)
        {
            for (int nChild = 0; nChild < _channelList.getChildCount(); nChild++)
            {
                // Every child of the channel list is cast to ShowingList, so any other child type
                // throws ClassCastException here.
                ShowingList programList = (ShowingList) _channelList.getChildAt(nChild);
                programList.onHorizontalScroll(x, y, oldx);
            }
        }
    }

    // ==========================================================================
    // SnapController Methods
    // ==========================================================================

    @Override
    public int getHorizontalSnap(int x)
    {
        // Converts x to a time, rounds it to the nearest half hour and converts back: at 200
        // pixels per hour from an on-the-hour start of 18:00, x=170 gives 3,060,000 ms, or 18:51,
        // which passes 45 and snaps to 19:00, returning 200.
        GregorianCalendar timeAtEndOfScreen = pixelsToCalendar(x);
        // Round to the closest half hour.
        int minutes = timeAtEndOfScreen.get(Calendar.MINUTE);
        int addToHour = 0;
        // Minutes 46 to 59 go to the next hour, 16 to 45 go to :30, and 0 to 15 go to :00.
        if (minutes > 45)
        {
            minutes = 0;
            addToHour = 1;
        }
        else if (minutes > 15)
        {
            minutes = 30;
        }
        else
        {
            minutes = 0;
        }
        timeAtEndOfScreen.set(Calendar.MINUTE, minutes);
        timeAtEndOfScreen.set(Calendar.SECOND, 0);

        if (addToHour != 0)
        {
            // Calendar.add carries into the next day when the hour passes midnight.
            timeAtEndOfScreen.add(Calendar.HOUR_OF_DAY, addToHour);
        }
        return calendarToPixels(timeAtEndOfScreen);
    }

    /**
     * Rounds in place and returns the same object with thresholds that differ from
     * getHorizontalSnap: 10:24 becomes 10:00, 10:54 becomes 10:30 and 10:55 becomes 11:00, and
     * seconds are not cleared.
     */
    public Calendar roundToGuideHalfHour(Calendar cal)
    {
        int minute = cal.get(Calendar.MINUTE);

        if (minute < 25)
        {
            minute = 0;
        }
        else if (minute < 55)
        {
            minute = 30;
        }
        else
        {
            minute = 0;
            cal.add(Calendar.HOUR_OF_DAY, 1);
        }

        cal.set(Calendar.MINUTE, minute);

        return cal;
    }

    @Override
    public int getVerticalSnap(int y)
    {
        // After onDestroyView there is no list to snap to, so it returns offset 0.
        if (_channelList == null)
        {
            return 0;
        }
        else
        {
            return _channelList.getVerticalSnap(y);
        }
    }

    // ==========================================================================
    // GuideView Methods
    // ==========================================================================

    /**
     * Called by the Fragment when the View is created.
     */
    public void onCreateView(IGridFragmentController guideFragment, View rootView)
    {
        Log.i(TAG, "onCreateView");

        // Adds the list created in init as this frame's child.
        addView(_channelList);

        _guideTab = guideFragment;

        // UI Objects.
        _channelAdapter = guideFragment.getChannelListCursorAdapter();
        // The adapter is set before the fragment reference so the list has data to bind when the
        // fragment is attached.
        _channelList.setAdapter(_channelAdapter);
        _channelList.setFragment(guideFragment);

        // -- Grid Component --
        // Cache desired child views.
        _verticalScroll = (GuideVerticalScrollView) rootView.findViewById(R.id.GuideVerticalScroll);
        // Listen for vertical scrolling events to support snapping to regularly
        // spaced lines.
        _verticalScroll.setSnapController(this);

        // Kept for onStateChanged, which pads it to match the channel bar.
        _timeBarContainer = (LinearLayout) rootView.findViewById(R.id.time_bar_container);

        // -- Channel Bar Component --
        _verticalChannelBarScroll = (GuideVerticalScrollView) rootView
                .findViewById(R.id.GuideChannelBarVerticalScroll);
        // The channel bar's vertical scroller snaps through the same controller, so it snaps to
        // the same row positions as the grid.
        _verticalChannelBarScroll.setSnapController(this);

        _horizontalScroll = (GuideHorizontalView) rootView.findViewById(R.id.GuideHorizontalScroll);
        // Only the main grid scroller reports horizontal scrolling, and the time bar scroller only
        // snaps.
        _horizontalScroll.addHorizontalScrollListener(this);
        _horizontalScroll.setSnapController(this);

        _horizontalTimebarScroll = (GuideHorizontalView) rootView
                .findViewById(R.id.GuideSlotsHorizontalScroll);
        _horizontalTimebarScroll.setSnapController(this);

        _channelBarGrid = (ChannelBarGrid) rootView.findViewById(R.id.GuideChannelBarGrid);
        // The channel bar list takes its adapter from the grid controller, which is why _guideTab
        // is assigned first.
        _channelBarGrid.getChannelBarList().setAdapter(_guideTab.getGridController()
                .getChannelBarCursorAdapter());

        _noResultText = (TextView) rootView.findViewById(R.id.grid_no_result);

        _guideFastScroll = (GuideFastScroll) rootView.findViewById(R.id.GuideVerticalFastScroll);
        // Fast scrolling is enabled with this view before the next step fetches the list's fast
        // scroller to link back.
        _channelList.setFastScrollEnabled(true, _guideFastScroll);

        // See if we can link the scroller to the list.
        _guideFastScroll.setFastScroller(_channelList.getFastScroller());

        // Vertical grid scrolling is reported to the fast scroll view.
        _verticalScroll.addVerticalScrollListener(_guideFastScroll);

        // -- Channel List Component --
        _channelBar = (ChannelBarLayout) rootView.findViewById(R.id.GuideChannelLayout);
        // Registers for channel bar state changes, which arrive in onStateChanged.
        _channelBar.addStateChangeListener(this);

        // Paired with the null assignment at the start of onDestroyView.
        _guideTab.getGridController().setChannelBarController(this);
    }

    /**
     * Called by the Fragment when the View is destroyed.
     */
    public void onDestroyView()
    {
        Log.i(TAG, "onDestroyView");

        // Unhooks from the grid controller first, then clears snap controllers, the scroll
        // listener and list listeners before dropping references.
        _guideTab.getGridController().setChannelBarController(null);

        // Clean up anything linking in to us.
        _horizontalScroll.setSnapController(null);
        _verticalScroll.setSnapController(null);
        _verticalChannelBarScroll.setSnapController(null);
        _horizontalTimebarScroll.setSnapController(null);
        _horizontalScroll.removeHorizontalScrollListener(this);

        // Clean up any listeners...
        _channelBar.clearListeners();
        // After the references below are nulled, onHorizontalScroll and getVerticalSnap return
        // early instead of throwing.
        _channelList.detach();

        _horizontalScroll = null;
        _verticalScroll = null;
        _verticalChannelBarScroll = null;
        _channelList = null;
        _channelBar = null;
    }

    public TextView getNoResultText()
    {
        return _noResultText;
    }

    private boolean isHDFilter()
    {
        return _guideTab.isShowOnlyHD();
    }

    private boolean isFavoriteFilter()
    {
        return _guideTab.isShowOnlyFavs();
    }

    /**
     * Gets the cursor filter to apply on request
     *******************************************************************************
     */
    public List<IStationBase.EFilterTypes> getFilterTypes(boolean isChannelBar)
    {
        // For the channel bar the list stays empty, so hidden channels are included, and for the
        // grid it holds the optional HD and favorite filters plus VISIBLE: with both toggles on it
        // is [FILTER_HIGH_DEFINITION, FILTER_FAVORITE, FILTER_VISIBLE].
        List<IStationBase.EFilterTypes> filterTypes = new ArrayList<IStationBase.EFilterTypes>();

        // No filters are applied when hidden channels are to be shown.
        if (!isChannelBar)
        {
            if (isHDFilter())
            {
                filterTypes.add(IStationBase.EFilterTypes.FILTER_HIGH_DEFINITION);
            }

            if (isFavoriteFilter())
            {
                filterTypes.add(IStationBase.EFilterTypes.FILTER_FAVORITE);
            }

            filterTypes.add(IStationBase.EFilterTypes.FILTER_VISIBLE);

        }
        return filterTypes;
    }

    /**
     * Calculate the scrollX position for the given day/time.
     *******************************************************************************
     */
    private int calendarToPixels(Calendar cal)
    {
        // A null calendar maps to offset 0, the start of the guide.
        int scrollX = 0;

        if (cal == null)
        {
            // No time given, so stay at the start.
        }
        else
        {
            Calendar guideCal = _guideTab.getGridController().getStartTime();
            long time = cal.getTimeInMillis();
            // Times before the grid controller's start time give a negative offset.
            time -= guideCal.getTimeInMillis();
            // Pixels per hour * milliseconds / milliseconds per hour = pixels.
            scrollX = (int) (_pixelsPerHour * time / 3600000L);
            Log.d(TAG, "calendarToPixels time=" + time + " scrollX=" + scrollX + " calendar=" + cal.getTime() +
                    ", start time=" + guideCal.getTime());
        }

        return scrollX;
    }

    /**
     * Determine the day and time given the pixel offset.
     *******************************************************************************
     */
    private GregorianCalendar pixelsToCalendar(long x)
    {
        // Inverse of calendarToPixels in long arithmetic, truncating toward zero: 300 pixels at
        // 200 per hour gives 5,400,000 ms after the start time.
        long time = 3600L * x * 1000L / _pixelsPerHour;

        Calendar guideCal = _guideTab.getGridController().getStartTime();
        time += guideCal.getTime().getTime();

        // The result uses the default time zone, so minute fields read from it are local.
        GregorianCalendar calendar = new GregorianCalendar();
        calendar.setTime(new Date(time));

        return calendar;
    }

    // ==========================================================================
    // Other Methods
    // ==========================================================================

    /**
     * Scroll to the specified day/time.
     *******************************************************************************
     */
    public void scrollTo(Calendar cal)
    {
        // The caller's calendar is rounded in place by roundToGuideHalfHour.
        cal = roundToGuideHalfHour(cal);

        // Calculate the pixels.
        int pixels = calendarToPixels(cal);
        _horizontalScroll.scrollTo(pixels, 0);
        // Both scrollers get the same offset so the time bar stays aligned with the grid.
        _horizontalTimebarScroll.scrollTo(pixels, 0);
    }

    /**
     * Get the day/time in view at 0,0 coords in the local view window.
     *******************************************************************************
     */
    public Calendar getScrollTime()
    {
        // The time at the grid's left edge comes back unrounded.
        int scrollX = _horizontalScroll.getScrollX();
        GregorianCalendar cal = pixelsToCalendar(scrollX);
        return cal;
    }

    /**
     * Applies new filter parameters.
     *******************************************************************************
     */
    public void applyFilters(final boolean isFavorite, final boolean isHD)
    {
        // Wipe all the stations already showing guide data
        _guideTab.getGridController().reload();
    }

    /**
     * Shows the date picker for the given day.
     *******************************************************************************
     */
    public void showDatePicker(Calendar current)
    {
        // The fragment shows the picker.
        _guideTab.showDatePicker(current);
    }

    /**
     * Get the cursor filter to apply on request
     *******************************************************************************
     */
    public String getFilter()
    {
        // Grid filters, not channel bar ones, are combined with the configured service tiers into
        // a selection string for StationChannel.
        List<IStationBase.EFilterTypes> filterTypes = getFilterTypes(false);

        // get the channel service tiers
        List<IStationBase.EStationServiceTier> serviceTiers = GuideHelper.getChannelTypes();

        return StationChannel.calcSelection(filterTypes, serviceTiers, false);
    }

    public String getStationFilter()
    {
        // Same inputs as getFilter, but StationChannel.calcStationSelection builds the station
        // selection.
        List<IStationBase.EFilterTypes> filterTypes = getFilterTypes(false);

        // get the channel service tiers
        List<IStationBase.EStationServiceTier> serviceTiers = GuideHelper.getChannelTypes();

        return StationChannel.calcStationSelection(filterTypes, serviceTiers);
    }

    /**
     * @return the _verticalScroll
     */
    public GuideVerticalScrollView getVerticalScroll()
    {
        return _verticalScroll;
    }

    /**
     * @param verticalScroll the _verticalScroll to set
     */
    public void setVerticalScroll(GuideVerticalScrollView verticalScroll)
    {
        // Only the reference changes, and onDestroyView clears the snap controller on whatever
        // view is stored here.
        this._verticalScroll = verticalScroll;
    }

    public GuideVerticalScrollView getVerticalChannelBarScroll()
    {
        return _verticalChannelBarScroll;
    }

    public ChannelList getChannelList()
    {
        // Null after onDestroyView.
        return _channelList;
    }

    public ChannelBarGrid getChannelBarList()
    {
        return _channelBarGrid;
    }

    public GuideFastScroll getGuideFastScroll()
    {
        return _guideFastScroll;
    }
}
