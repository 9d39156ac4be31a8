/*
 * Drives a horizontally scrolling stacked guide. attach builds a StackedTimeAdapterView backed by
 * a StackedTimeAdapter, places it in the layout's frame, and wires scroll and snap callbacks from
 * the GuideHorizontalView. Pixels and times convert both ways through the pixels-per-hour setting
 * and the grid controller's start time. Scroll ranges become adapter positions and dates, which go
 * to a StackedLoaderManagerHandler that hands cursors back through swapCursor. The genre and
 * rating values of the last search are kept so performSearch() can tell when the filter changed.
 * attach must run before any method that dereferences the view, adapter or fragment, and detach
 * releases them.
 */
package com.brivivik.whs.views.guide.stacked;

import android.app.LoaderManager;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.widget.FrameLayout;

import com.brivivik.whs.R;
import com.brivivik.whs.app.MoxiDefaults;
import com.brivivik.whs.model.guide.protocols.IStationBase;
import com.brivivik.whs.util.db.ShowingFilter;
import com.brivivik.whs.util.logging.LogManager;
import com.brivivik.whs.views.guide.GuideHorizontalView;
import com.brivivik.whs.views.guide.HorizontalScrollListener;
import com.brivivik.whs.views.guide.SnapController;
import com.brivivik.whs.views.guide.grid.IGridFragmentController;
import com.brivivik.whs.views.tabs.GuideTab;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * Controls the Stacked Guide view
 */
public class StackedGuideController implements SnapController {
    protected static final String TAG = StackedGuideController.class.getSimpleName();

    /**
     * Created with the controller, so the same handler outlives detach and attach, which only swap
     * its back reference.
     */
    private StackedLoaderManagerHandler _loaderManagerHandler = new StackedLoaderManagerHandler();
    private StackedTimeAdapterView _stackedAdapterView;
    private StackedTimeAdapter _adapter;
    private FrameLayout _stackedLayout;
    private GuideHorizontalView _horizontalScroll;
    private IGridFragmentController _guideFragment;
    private int _pixelsPerHour;
    /**
     * First visible list positions keyed by view ID, restored from the saved Bundle in attach and
     * cleared whenever the data is dropped.
     */
    private StackedListViewState _listViewState = new StackedListViewState();
    /**
     * Filter values captured by the last performSearch(int, int); performSearch() compares them
     * with the current ShowingFilter to decide whether cached showings still apply.
     */
    private String _genre = null;
    private int _mpaaRating = 0;
    private int _starRating = 0;
    private int _tvRating = 0;
    /**
     * Set once the user scrolls or scrollTo runs; it lets searches run while the scroll offset is
     * still 0, which otherwise suppresses them.
     */
    private boolean _hasScrolled = false;



    /**
     * The null check lets this run after detach.
     */
    public void saveState() {
        if (_stackedAdapterView != null) {
            _stackedAdapterView.saveState();
        }
    }

    /**
     * Clearing the handler's back reference makes onLoadFinished skip swapping cursors into a view
     * that is gone. _pixelsPerHour, _hasScrolled and the stored list positions are not reset.
     */
    public void detach() {
        Log.i(TAG, "detach");
        _loaderManagerHandler.setStackedGuideController(null);
        _stackedLayout = null;
        _stackedAdapterView = null;
        _horizontalScroll = null;
        _adapter = null;
        _guideFragment = null;
        _genre = null;
        _mpaaRating = 0;
        _starRating = 0;
        _tvRating = 0;
    }

    public void attach(IGridFragmentController guideFragment, View view, Bundle savedInstanceState) {
        Log.i(TAG, "attach");
        // Must be assigned before the adapter is built, because getStartTime reads the start time
        // through this fragment.
        _guideFragment = guideFragment;
        Context context = view.getContext();
        _pixelsPerHour = MoxiDefaults.defaults().getGuideStackedPixelsPerHour();
        if (LogManager.isDebug()) Log.d(TAG, "_pixelsPerHour=" + _pixelsPerHour);

        _stackedLayout = (FrameLayout) view.findViewById(R.id.StackedGuideView);

        _stackedAdapterView = new StackedTimeAdapterView(context, null);
        _adapter = new StackedTimeAdapter(_pixelsPerHour, getStartTime());
        _stackedAdapterView.setAdapter(_adapter);
        _stackedLayout.addView(_stackedAdapterView);
        _stackedAdapterView.setGuideTab(guideFragment);

        HorizontalScrollListener horizontalScrollListener;
        _horizontalScroll = (GuideHorizontalView) view.findViewById(R.id.StackedGuideHorizontalScroll);

        horizontalScrollListener = new HorizontalScrollListener() {
            @Override
            public void onHorizontalScroll(final int left, final int right, final int oldLeft) {
                // Scroll events before the first measure are ignored, so no search or date change
                // is issued for a layout that has no size yet.
                if (_stackedAdapterView.hasMadeFirstMeasure()) {
                    _hasScrolled = true;
                    _stackedAdapterView.onHorizontalScroll(left, right, oldLeft);
                    performSearch(left, right);

                    // Reports the date of the column at the left edge back to the fragment, so the
                    // date shown follows the scroll.
                    int position = _adapter.getPosition(left);
                    Calendar dateTime = _adapter.getDateAtPosition(position);
                    _guideFragment.setNewDate(dateTime, false, true);


                }
            }
        };

        _horizontalScroll.addHorizontalScrollListener(horizontalScrollListener);
        _horizontalScroll.setSnapController(this);

        // From here on, loader callbacks reach this controller again.
        _loaderManagerHandler.setStackedGuideController(this);
        if (savedInstanceState != null) {
            SparseArray<StackedListViewState.State> listViewState = savedInstanceState.getSparseParcelableArray(GuideTab.KEY_LIST_POSITIONS);
            if (listViewState != null) {
                // Merges the restored positions into _listViewState; entries for other view IDs
                // stay.
                putFirstVisiblePositons(listViewState);
            }
        }
    }

    public int getPixelsPerHour() {
        return _pixelsPerHour;
    }

    public void scrollTo(Calendar dateTime) {
        if (_horizontalScroll != null) {
            _hasScrolled = true;

            // Works on a copy truncated to the hour; the argument's seconds and milliseconds are
            // kept.
            GregorianCalendar pixelTime = new GregorianCalendar();
            pixelTime.setTimeInMillis(dateTime.getTimeInMillis());
            pixelTime.set(Calendar.MINUTE, 0);

            int left = calendarToPixels(pixelTime);

            left = getHorizontalSnap(left);

            _horizontalScroll.scrollTo(left, 0);

            // Before the first measure only the scroll position is set and no search is issued.
            if (_stackedAdapterView.hasMadeFirstMeasure()) {
                int right = left  + _horizontalScroll.getWidth();
                performSearch(left, right);

            }

         }
    }

    /**
     * Divides the time since the grid start by two hours' worth of milliseconds. With 300 pixels
     * per hour, a date one hour after the start gives 300 * 3,600,000 / 7,200,000 = 150 pixels.
     * Times before the start give negative values. The product is computed as a long and only the
     * result is cast to int.
     */
    public int calendarToPixels(Calendar date) {
        Calendar start = _guideFragment.getGridController().getStartTime();
        long diff = date.getTimeInMillis();
        diff -= start.getTimeInMillis();
        // diff in milliseconds
        int left = (int) (getPixelsPerHour() * diff / (2 * 60 * 60 * 1000));
        return left;
    }

    public Calendar getScrollTime() {
        int scrollX = _horizontalScroll.getScrollX();
        return pixelsToCalendar(scrollX);
    }

    /**
     * Inverse of calendarToPixels. At 300 pixels per hour, 150 pixels is 150 * 7,200,000 / 300 =
     * 3,600,000 ms, one hour after the grid start. Integer division drops any remainder.
     */
    private GregorianCalendar pixelsToCalendar(long scrollX) {
        long milliseconds = scrollX * 60 * 60 * 1000 * 2 / getPixelsPerHour();

        Calendar start = _guideFragment.getGridController().getStartTime();
        milliseconds += start.getTime().getTime();

        GregorianCalendar dateTime = new GregorianCalendar();
        dateTime.setTime(new Date(milliseconds));
        return dateTime;
    }

    public Context getContext() {
        return _stackedLayout.getContext();
    }

    public StackedDateRange getDateRange(int position) {
        return _adapter.getDateRange(position);
    }

    /**
     * Combines the guide view's filter with the showing filter's where clause built on top of it.
     */
    public String getFilter() {
        String filter = _guideFragment.getGuideView().getFilter();
        filter = _guideFragment.getShowingFilter().where(filter, false);

        return filter;
    }

    public String getStationFilter() {
        return _guideFragment.getGuideView().getStationFilter();
    }

    public ShowingFilter getScheduleFilter() {
        return _guideFragment.getShowingFilter();
    }

    public boolean hasGenreFilter() {
        return _guideFragment.getShowingFilter().getGenre() != null;
    }

    public boolean showHDOnly() {
        return _guideFragment.getGuideView().getFilterTypes(false)
                .contains(IStationBase.EFilterTypes.FILTER_HIGH_DEFINITION);
    }

    public int getPosition(Calendar startTime) {
        return _adapter.getPositionOfCalendar(startTime);
    }

    public LoaderManager getLoaderManager() {
        return _guideFragment.getLoaderManager();
    }

    /**
     * Called by the handler when a cursor for an adapter position arrives or is reset to null.
     */
    public void swapCursor(int position, Cursor cursor) {
        _stackedAdapterView.swapCursor(position, cursor);
    }

    /**
     * The handler treats the argument as an adapter position and adds its loader ID offset before
     * the cache lookup.
     */
    public Cursor getCursor(int id) {
        return _loaderManagerHandler.getCursor(id);
    }

    /**
     * A change is any difference in genre, MPAA, TV or star rating from the last search. A null
     * and a non-null genre count as different; two nulls do not.
     */
    public void performSearch() {
        ShowingFilter filter = _guideFragment.getShowingFilter();
        boolean changedFilter = false;
        if (_genre != null) {
            if (filter.getGenre() != null) {
                changedFilter = !_genre.equals(filter.getGenre());
            } else {
                changedFilter = true;
            }
        } else {
            if (filter.getGenre() != null) {
                changedFilter = true;
            }
        }

        if (_mpaaRating != filter.getMpaaRating()) {
            changedFilter = true;
        }
        if (_tvRating != filter.getTvRating()) {
            changedFilter = true;
        }
        if (_starRating != filter.getStarRating()) {
            changedFilter = true;
        }
        performSearch(changedFilter);

    }

    public void performSearch(boolean changedFilter) {

        if (LogManager.isDebug()) {
            Log.d(TAG, "performSearch isClearData=" + changedFilter + " _genre=" + _genre + " _tvRating=" + _tvRating + " _starRating=" + _starRating + " _mpaaRating=" + _mpaaRating);
            ShowingFilter filter = _guideFragment.getShowingFilter();
            Log.d(TAG, "performSearch filter." + filter.getGenre() + " filter.getTvRating()=" + filter.getTvRating() + " filter.getStarRating()=" + filter.getStarRating() + " filter.getTvRating()=" + filter.getTvRating() + " filter.getMpaaRating()=" + filter.getMpaaRating());
        }

        // Cached cursors, loaders, list positions and child views all belong to the old filter, so
        // they are dropped and progress is shown before new results load.
        if (changedFilter) {
            _loaderManagerHandler.setCursorsNull();
            _loaderManagerHandler.markCursorsStale();
            _loaderManagerHandler.stopLoaders();
            _listViewState.clear();
            _stackedAdapterView.removeAndCacheViews(0, _stackedAdapterView.getChildCount());
            progressLoading();

        }
        int scrollX = _horizontalScroll.getScrollX();
        int right = scrollX + _horizontalScroll.getWidth();
        // At scroll 0 with no scroll yet, no search runs here.
        if (scrollX > 0 || _hasScrolled) {
            performSearch(scrollX, right);
        }
    }

    /**
     * Unlike performSearch(true), this clears through clearDataAll and shows no progress.
     */
    public void clearData() {
        _loaderManagerHandler.clearDataAll();
        _loaderManagerHandler.stopLoaders();
        _listViewState.clear();
        _stackedAdapterView.removeAndCacheViews(0, _stackedAdapterView.getChildCount());
    }

    protected void performSearch(int left, int right) {
        if (LogManager.isDebug()) Log.d(TAG, "performSearch " + left + ", " + right);

        ShowingFilter filter = _guideFragment.getShowingFilter();
        // Recording the filter here makes the next performSearch() compare against what was
        // actually searched.
        _genre = filter.getGenre();
        _mpaaRating = filter.getMpaaRating();
        _starRating = filter.getStarRating();
        _tvRating = filter.getTvRating();

        // Both pixel edges become adapter positions, then the dates at those positions, which the
        // handler turns back into positions.
        int leftPosition = _adapter.getPosition(left);
        int rightPosition = _adapter.getPosition(right);
        Calendar startTime = _adapter.getDateAtPosition(leftPosition);
        Calendar endTime = _adapter.getDateAtPosition(rightPosition);

        // With no filter set, nothing is loaded.
        if (filter.hasFilter()) {
            if (LogManager.isDebug()) Log.d(TAG, " performSearch loadShowings");
            _loaderManagerHandler.loadShowings(startTime, endTime);
        }
    }

    /**
     * Each reference is null checked so this can run after detach. Cursors are marked stale and
     * the loader count reset before the visible range is searched again under the same scroll rule
     * as performSearch(boolean).
     */
    public void reload() {
        if (LogManager.isDebug()) Log.d(TAG, "reload _horizontalScroll=" + _horizontalScroll);
        if (_stackedAdapterView != null) {
            _stackedAdapterView.onReload();
        }

        _loaderManagerHandler.markCursorsStale();
        _loaderManagerHandler.resetActiveLoaderCount();

        if (_guideFragment != null) {
            if (_guideFragment.isStackedVisible() && _horizontalScroll != null) {
                int scrollX = _horizontalScroll.getScrollX();
                int right = scrollX + _horizontalScroll.getWidth();
                if (scrollX > 0 || _hasScrolled) {
                    performSearch(scrollX, right);
                }
            }
        }
    }

    /**
     * Stops the handler's loaders before the view saves its state.
     */
    public void onStop() {
        Log.i(TAG, "onStop");
        _loaderManagerHandler.onStop();
        saveState();
    }

    public void onStart() {
        Log.i(TAG, "onStart");
        _loaderManagerHandler.onStart();
    }

    public void onDestroy() {
        Log.i(TAG, "onDestroy");
    }

    @Override
    public int getHorizontalSnap(int left) {

        GregorianCalendar dateTime = pixelsToCalendar(left);
        int minute = dateTime.get(Calendar.MINUTE);
        int hour = 0;
        if (minute > 30) {
            minute = 0;
            hour = 1;
        } else {
            minute = 0;
        }
        dateTime.set(Calendar.MINUTE, minute);
        if (hour != 0)
            dateTime.add(Calendar.HOUR_OF_DAY, hour);

        left = calendarToPixels(dateTime);
        return left;
    }

    @Override
    public int getVerticalSnap(int top) {
        // No vertical snap; the result is always 0.
        return 0;
    }



    public void progressLoading() {
        _guideFragment.progressLoading();
    }

    public void dismissLoadingProgress() {
        _guideFragment.dismissLoadingProgress();
    }

    public void onOrientationChanged() {
        if (_stackedAdapterView != null) {
            // getHandler is null while the view is not attached to a window, and then nothing is
            // posted.
            if (_stackedAdapterView.getHandler() != null) {
                // After 200 ms all children are removed and cached and a new layout is requested,
                // so the children are laid out again.
                _stackedAdapterView.getHandler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        _stackedAdapterView.removeAndCacheViews(0, _stackedAdapterView.getChildCount());
                        _stackedAdapterView.requestLayout();
                    }
                }, 200);
            }
        }

    }

    public void putFirstVisiblePositon(int viewId, int firstVisiblePosition) {
        _listViewState.putFirstVisiblePosition(viewId, firstVisiblePosition);
    }

    public int getFirstVisiblePosition(int viewId) {
        return _listViewState.getFirstVisiblePosition(viewId);
    }

    /**
     * Returns a new array that holds the same State objects.
     */
    public SparseArray<StackedListViewState.State> getFirstVisiblePositions() {
        return _listViewState.getFirstVisiblePositions();
    }

    public void putFirstVisiblePositons(SparseArray<StackedListViewState.State> listViewState) {
        _listViewState.putFirstVisiblePositions(listViewState);
    }

    public String getGenre() {
        return _genre;
    }

    public void setGenre(String genre) {
        this._genre = genre;
    }

    public int getMpaaRating() {
        return _mpaaRating;
    }

    public void setMpaaRating(int mpaaRating) {
        this._mpaaRating = mpaaRating;
    }

    public int getStarRating() {
        return _starRating;
    }

    public void setStarRating(int starRating) {
        this._starRating = starRating;
    }

    public int getTvRating() {
        return _tvRating;
    }

    public void setTvRating(int tvRating) {
        this._tvRating = tvRating;
    }

    public void stopLoaders() {
        _loaderManagerHandler.stopLoaders();
    }

    public void resetActiveLoaderCount() {
        _loaderManagerHandler.resetActiveLoaderCount();
    }

    /**
     * Reads the grid controller's start time, the origin for the pixel and time conversions here.
     */
    public Calendar getStartTime() {
        return _guideFragment.getGridController().getStartTime();
    }
}
