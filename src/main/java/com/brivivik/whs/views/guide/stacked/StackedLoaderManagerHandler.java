/*
 * Loads showings for stacked guide columns with CursorLoaders, one loader ID per adapter position
 * offset by 10000. Cursors go into CursorCache 2, held by the GuideLoaderManager singleton, and
 * the constructor creates that cache if it is absent, so cached cursors outlive any one handler.
 * loadShowings(Calendar, Calendar) turns a visible time range into positions and a wider window,
 * and calculateNextLoad queues loads for that window. Each finished load is cached, passed to the
 * StackedGuideController through swapCursor, and followed by another loadShowings() call. The
 * controller reference must be set before loads start, since loader creation reads it.
 */
package com.brivivik.whs.views.guide.stacked;

import android.app.LoaderManager;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;

import com.brivivik.whs.model.guide.protocols.IStationBase;
import com.brivivik.whs.util.db.ShowingFilter;
import com.brivivik.whs.util.logging.LogManager;
import com.brivivik.whs.views.guide.GuideLoaderManager;
import com.brivivik.whs.views.guide.SnapController;
import com.brivivik.whs.views.guide.WindowedLoaderManagerHandler;
import com.brivivik.whs.views.utils.guide.CursorCache;
import com.brivivik.whs.views.utils.settings.GuideHelper;

import java.util.Calendar;
import java.util.List;

public class StackedLoaderManagerHandler extends WindowedLoaderManagerHandler
		implements LoaderManager.LoaderCallbacks<Cursor> {

	/**
	 * Added to a position to form its loader ID; position 3 uses ID 10003, and idToPosition
	 * subtracts it again.
	 */
	static final int FIRST_LOADER_ID = 10000;
	static final int MAX_LOADERS = 1;
	/**
	 * Total padding around the visible range; half goes on each side.
	 */
	static final int MAX_WINDOW = 20;
	private static final int STACKED_CURSOR_CACHE_ID = 2;
	public static final String TAG = StackedLoaderManagerHandler.class
			.getSimpleName();
	private StackedGuideController _stackedGuideController;
 	/**
 	 * Window to keep loaded: the visible range widened by MAX_WINDOW / 2 each way.
 	 */
 	private int _startPosition = 0;
	private int _endPosition = 0;
	/**
	 * Positions currently visible, clamped to 0 or more.
	 */
	private int _visibleStart = 0;
	private int _visibleEnd = 0;

	public StackedLoaderManagerHandler() {

		 CursorCache cursorCache = GuideLoaderManager.getInstance().getCursorCache(STACKED_CURSOR_CACHE_ID);
		 if (LogManager.isDebug()) Log.d(TAG, "cursorCache=" + cursorCache);
		 if (cursorCache == null) {
			 cursorCache = new CursorCache();
			 GuideLoaderManager.getInstance().putCursorCache(STACKED_CURSOR_CACHE_ID,cursorCache);
		 }
	}

	private Context getContext() {
		return _stackedGuideController.getContext();
	}

	@Override
	public LoaderManager getLoaderManager() {
		return _stackedGuideController.getLoaderManager();
	}

	public void loadShowings(Calendar startTime, Calendar endTime) {

		_startPosition = _stackedGuideController.getPosition(startTime);
		_endPosition = _stackedGuideController.getPosition(endTime);

		_visibleStart = _startPosition;
		_visibleEnd = _endPosition;

        if (_visibleStart < 0) _visibleStart = 0;
        if (_visibleEnd < 0) _visibleEnd = 0;

        // The visible range is loaded from any position, including position 0.
        if (_visibleStart >= 0) {

            // Visible positions 5 to 8 give the window 0 (5 - 10 clamped) to 18. The end is
            // clamped to at most 335.
            _startPosition -= MAX_WINDOW / 2;
            if (_startPosition < 0)
                _startPosition = 0;
            _endPosition += MAX_WINDOW / 2;
            if (_endPosition > 14 * 24 - 1)
                _endPosition = 14 * 24 - 1;

            // The window fields stay updated even when no loader is free.
            if (isActiveLoaderAvailable()) {

                loadShowings();
            } else {
                if (LogManager.isDebug()) Log.d(TAG, "loadShowings No active loader available");
            }

        }
	}

	@Override
	public void calculateNextLoad() {
        if (_visibleStart < 0) _visibleStart = 0;
        if (_visibleEnd < 0) _visibleEnd = 0;
        // Same range rule as loadShowings.
        if (_visibleStart >= 0) {
            Log.d(TAG, "calculateNextLoad _startPosition=" + _startPosition + " _endPosition=" + _endPosition + " _visibleStart=" + _visibleStart + " _visibleEnd=" + _visibleEnd);

            // Both queues are rebuilt from scratch for the current window.
            _visibleLoadQueue.clear();
            _pendingLoadQueue.clear();
            // Cached cursors outside the window are evicted and their loaders destroyed.
            List<Integer> startIDS = getCursorCache().clearDataAfter(positionToID(_endPosition));
            destroyLoaders(startIDS);
            startIDS = getCursorCache().clearDataBefore(positionToID(_startPosition));
            destroyLoaders(startIDS);

            // With window 0 to 18 and visible 5 to 8, pending loads are 0 to 4, then 18 down to 9,
            // and visible loads are 8 down to 5.
            for (int i = _startPosition; i < _visibleStart; i++) {
                addPendingLoad(i);
            }
            for (int i = _endPosition; i > _visibleEnd; i--) {
                addPendingLoad(i);
            }
            for (int i = _visibleEnd; i >= _visibleStart; i--) {
                addVisibleLoad(i);
            }
        }
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
		if (LogManager.isDebug()) Log.d(TAG, "onCreateLoader " + id);

		// Sort, date range and filter clauses are read now on the calling thread and captured as
		// finals, so the background query does not touch the controller.
		IStationBase.EStationSort sort = GuideHelper.getStationSort(getContext());
		int position = idToPosition(id);
		final StackedDateRange dateRange = _stackedGuideController
				.getDateRange(position);
		final String stationFilter = _stackedGuideController.getStationFilter();

		final ShowingFilter filter = _stackedGuideController
				.getScheduleFilter();
		final String programFilter = filter.programWhere("", false);
		final String scheduleFilter = filter.scheduleWhere("", false);
		final String genreFilter = filter.genreWhere("", false);
		final boolean hasGenre = _stackedGuideController.hasGenreFilter();

		final String orderBy = StackedQueryHelper.calcOrderBy(sort);
		final boolean isHD = _stackedGuideController.showHDOnly();

		final Loader<Cursor> loader = new CursorLoader(getContext()) {

			@Override
			public Cursor loadInBackground() {
				Cursor cursor = null;
				try {
					cursor = StackedQueryHelper.getShowings(dateRange.start,
							dateRange.end, scheduleFilter, programFilter,
							stationFilter, genreFilter, hasGenre, orderBy, isHD);
					// A non-null cursor is moved to its first row before delivery.
					if (cursor != null)
						cursor.moveToFirst();
				} catch (Exception e) {
					// Usually this exception is thrown if we are loading EPG
					// data.
					Log.w(TAG,
							"Error in loadInBackground.  Probably loading EPG data.");
					// On any error the partial cursor is closed and null is returned, so a null
					// cursor can be delivered and cached.
					if (cursor != null){
						try {
							cursor.close();
						} catch (Exception xe){

						}
					}
					cursor = null;
				}

				return cursor;
			}

		};

		return loader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor newCursor) {
		if (LogManager.isDebug())
			Log.d(TAG, "onLoadFinished " + ((loader != null) ? loader.getId() : null));

		int id = loader.getId();
		// The finished ID stops counting as active, then its cursor is cached and its pending flag
		// cleared.
		removeActiveLoader(id);

		getCursorCache().putCursor(id, newCursor);
		getCursorCache().setLoadPending(id, false);
		// After detach the cursor stays cached, but it is not shown and no further load starts
		// from here.
		if (_stackedGuideController != null) {
			int position = idToPosition(id);
			_stackedGuideController.swapCursor(position, newCursor);
			_stackedGuideController.dismissLoadingProgress();
			loadShowings();
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		if (LogManager.isDebug())
			Log.d(TAG, "onLoaderReset " + ((loader != null) ? loader.getId() : null));

		int id = loader.getId();
		removeActiveLoader(id);
		int position = idToPosition(id);
	    // Both the cache and the view drop the cursor for this position.
	    getCursorCache().putCursor(id, null);
		_stackedGuideController.swapCursor(position, null);
	}

	public SnapController getStackedGuideController() {
		return _stackedGuideController;
	}

	public void setStackedGuideController(
			StackedGuideController stackedGuideController) {
		this._stackedGuideController = stackedGuideController;
	}

    @Override
    public CursorCache getCursorCache() {
        return GuideLoaderManager.getInstance().getCursorCache(STACKED_CURSOR_CACHE_ID);
    }

    @Override
	public int positionToID(int position) {
		return position + FIRST_LOADER_ID;
	}

	/**
	 * Inverse of positionToID.
	 */
	public int idToPosition(int id) {
		return id - FIRST_LOADER_ID;
	}

	@Override
	public int getMaxLoaders() {
		return MAX_LOADERS;
	}
	/**
	 * Takes an adapter position, not a loader ID.
	 */
	public Cursor getCursor(int position) {
		int loaderID = positionToID(position);
        return getCursorCache().getCursor(loaderID);
	}
    /**
     * Marks the handler stopped before stopping its loaders.
     */
    public void onStop() {

        this.setStopped(true);
        stopLoaders();

    }

    public void onDestroy() {
        clear();

    }

    /**
     * Clears the stopped flag and resumes loading only when a filter is set; it needs the
     * controller reference.
     */
    public void onStart() {
        this.setStopped(false);

        ShowingFilter filter = _stackedGuideController.getScheduleFilter();
        if (filter.hasFilter()) {

            loadShowings();
        }


    }
}
