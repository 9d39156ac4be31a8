/*
 * Drives a grid-style program guide by binding two cursor adapters and a set of guide views to
 * loader results delivered through a GridLoaderManagerHandler. Loader id 0 carries the channel
 * list; non-zero ids are the channel ids used by initLoader(LoaderManager, Cursor), and their
 * results build that channel's row. The expected order is constructor, onCreate, attach, then
 * initLoader, with onDetach and onDestroy releasing views and adapters in turn. The showings
 * cursors are cached in a shared CursorCache with per-channel stale flags, and filter flags feed a
 * lazily rebuilt filter list. The scroll position lives on the owning tab, which onVerticalScroll
 * writes and onLoadFinished reads back.
 */
package com.brivivik.whs.views.guide.grid;

import android.app.LoaderManager;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.brivivik.whs.R;
import com.brivivik.whs.app.MoxiDefaults;
import com.brivivik.whs.model.guide.epg.GuideManager;
import com.brivivik.whs.model.guide.protocols.IStationBase.EFilterTypes;
import com.brivivik.whs.util.db.SQLiteManagerFactory;
import com.brivivik.whs.util.logging.LogManager;
import com.brivivik.whs.views.guide.GuideVerticalScrollView;
import com.brivivik.whs.views.guide.VerticalScrollListener;
import com.brivivik.whs.views.tabs.GuideTab;
import com.brivivik.whs.views.utils.guide.CursorCache;
import com.brivivik.whs.views.utils.settings.GuideHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Implements VerticalScrollListener so that each scroll reported by the guide's scroll view
 * triggers loadShowings for the rows now in view.
 */
public class GridGuideController implements VerticalScrollListener
{

	private static final String TAG = GridGuideController.class.getSimpleName();
	protected IGridFragmentController _guideTab; // back reference to the owner of this controller. probably will be a guideTab
	protected ChannelListCursorAdapter _channelAdapter;
	protected ChannelBarCursorAdapter _channelBarCursorAdapter;
	private GuideView _guideView;
	private View _guideRoot;

	// cached variables
	private int _pixelsPerHour;

	/**
	 * Holds the channel bar state between onDetach and the next attach, and between a saved Bundle
	 * and attach; FullCollapse until either one supplies a value.
	 */
	protected ChannelBarLayout.State _savedChannelBarState = ChannelBarLayout.State.FullCollapse;
	private boolean _showHidden = false;
	private boolean _showOnlyHD = false;
	private boolean _showOnlyFavs = false;
	private boolean _showOnlyStreaming = false;
	/**
	 * Only setScrollY and getScrollY touch this value; onVerticalScroll stores its position on the
	 * owning tab instead.
	 */
	private int _scrollY = 0;
	/**
	 * Filled lazily by getStartTime from GuideManager's first date and refreshed by reloadAll, so
	 * the grid's start stays fixed between reloads.
	 */
	private Calendar _startTime = null;
	private List<EFilterTypes> _filterTypes = null; // recalculated lazily after a filter changes

	// Sections of a channel guide entry
	private TimeBarGrid _timeBarGrid;
	private ChannelBarGrid _channelBarGrid;
	private ChannelBarLayout _channelBarLayout;
	private View _channelBarSlideBtn;

	public GridGuideController()
	{
		if (LogManager.isDebug())
			Log.d(TAG, "GridGuideControler");
		// The handler must exist before onCreate asks it for the cached channel cursor; the field
		// declared below has no initializer, so this assignment stands.
		_gridLoaderManagerHandler = new GridLoaderManagerHandler(this);
	}

	/**
	 * Valid only between onCreate and onDestroy, since _channelBarCursorAdapter is null outside
	 * that span.
	 */
	public void setChannelBarController(IChannelBarController iChannelBarController)
	{
		_channelBarCursorAdapter.setChannelBarController(iChannelBarController);
	}

	protected GridLoaderManagerHandler _gridLoaderManagerHandler;

	public void onCreate(IGridFragmentController iFragmentController, Bundle savedState)
	{
		Log.i(TAG, "onCreate");
		_guideTab = iFragmentController;

		Calendar startTime = getStartTime();
		_channelAdapter = new ChannelListCursorAdapter(_guideTab.getActivity(), this, null, 0, startTime); // adapter starts with null cursor, use swapCursor() once data loads
		_channelBarCursorAdapter = new ChannelBarCursorAdapter(_guideTab.getActivity(), null, 0);
		// A channel cursor already cached under id 0 is shown at once, so the adapters have data
		// before any loader reports back.
		Cursor cursor = _gridLoaderManagerHandler.getGridCursor(0);
		if (cursor != null)
		{
			_channelBarCursorAdapter.swapCursor(cursor);
			_channelAdapter.swapCursor(cursor);
		}

		// The restored state is only stored here; attach applies it to the layout once the views
		// exist.
		if ((savedState != null) && savedState.containsKey(GuideTab.KEY_CHANNELBAR_STATE))
		{
			_savedChannelBarState = (ChannelBarLayout.State) savedState.getSerializable(GuideTab.KEY_CHANNELBAR_STATE);
			if (LogManager.isDebug())
				Log.d(TAG, "onCreate _channelBarState=" + _savedChannelBarState.toString());
		}
	}

	public void onDestroy()
	{
		Log.i(TAG, "onDestroy");
		// After these are nulled, onLoadFinished takes its detached branch, which checks each
		// adapter for null before use.
		_guideTab = null;
		_channelAdapter = null;
		_channelBarCursorAdapter = null;
	}

	public void attach(View guidetabRootView)
	{
		Log.i(TAG, "attach");
		// Cached at attach time; getPixelsPerHour returns this copy until the next attach.
		_pixelsPerHour = MoxiDefaults.defaults().getGuideGridPixelsPerHour();
		_guideView = (GuideView) guidetabRootView.findViewById(R.id.GridView);
		_guideRoot = guidetabRootView.findViewById(R.id.GuideRoot);

		_timeBarGrid = (TimeBarGrid) guidetabRootView.findViewById(R.id.TimeBarGrid);
		_timeBarGrid.onCreate(_guideTab, guidetabRootView);

		_channelBarGrid = (ChannelBarGrid) guidetabRootView.findViewById(R.id.GuideChannelBarGrid);
		_channelBarGrid.attach(_guideTab, guidetabRootView);

		_channelBarLayout = (ChannelBarLayout) guidetabRootView.findViewById(R.id.GuideChannelLayout);
		_channelBarLayout.setState(_savedChannelBarState);

		_channelBarSlideBtn = guidetabRootView.findViewById(R.id.GuideChannelBarSlider);
		// Touches on the slider are passed to the channel bar layout so the slider drags the bar;
		// the layout is looked up on each touch, so after onDetach the call meets a null layout.
		_channelBarSlideBtn.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				return getChannelBarLayout().onTouchEvent(event);
			}
		});

		// The guide view is created last, after the time bar, channel bar grid and layout have
		// been bound.
		_guideView.onCreateView(_guideTab, guidetabRootView);
	}

	public void onDetach()
	{

		Log.i(TAG, "onDetach");

		// Assumes attach ran: _guideView is used without a null check, unlike the grids below.
		_guideView.onDestroyView();
		_guideView = null;

		if (_timeBarGrid != null)
		{
			_timeBarGrid.detach();
			_timeBarGrid = null;
		}
		if (_channelBarGrid != null)
		{
			_channelBarGrid.detach();
		}
		_channelBarGrid = null;

		// save the state (expanded/collapsed)
		if (_channelBarLayout != null)
			_savedChannelBarState = _channelBarLayout.getState();
		_channelBarLayout = null;
	}

	public void initLoader()
	{
		Log.i(TAG, "initLoader");
		// The "no result" text is hidden before loading starts so an earlier empty result does not
		// linger while data loads.
		hideNoResult();
		_gridLoaderManagerHandler.onStart();
	}

	private void hideNoResult()
	{
		if (_guideView != null)
			_guideView.getNoResultText().setVisibility(View.GONE);
	}

	private void showNoResult()
	{
		if (_guideView != null)
			_guideView.getNoResultText().setVisibility(View.VISIBLE);
	}

	public LoaderManager getLoaderManager()
	{
		// Returns null once onDestroy has dropped the owner.
		return _guideTab != null ? _guideTab.getLoaderManager() : null;
	}

	public Context getContext()
	{
		return _guideTab != null ? _guideTab.getActivity() : null;
	}

	// get the list of filter types for the current filter settings
	public List<EFilterTypes> getFilterTypes()
	{
		// A null list means a filter flag changed since the last build; every setter below nulls
		// it.
		if (_filterTypes == null)
		{
			calcFilterTypes();
		}
		return _filterTypes;
	}

	// calculate filter types. You should call this once every time filter parameters change.
	private void calcFilterTypes()
	{
		// With showHidden on, the list stays empty and nothing is filtered. Example: HD and
		// favorites on, streaming and hidden off gives [FILTER_HIGH_DEFINITION, FILTER_FAVORITE,
		// FILTER_VISIBLE].
		_filterTypes = new ArrayList<EFilterTypes>();

		if (!isShowHidden())
		{
			// is hd on?
			if (isShowOnlyHD())
			{
				_filterTypes.add(EFilterTypes.FILTER_HIGH_DEFINITION);
			}

			// is favorites only on?
			if (isShowOnlyFavs())
			{
				_filterTypes.add(EFilterTypes.FILTER_FAVORITE);
			}

			// is streaming only on?
			if (isShowOnlyStreaming())
			{
				_filterTypes.add(EFilterTypes.FILTER_STREAMING_ONLY);
			}

			// is showhidden off (filter out hidden channels only if it's off)
			if (!isShowHidden())
			{
				_filterTypes.add(EFilterTypes.FILTER_VISIBLE);
			}
		}
	}

	public void reload()
	{
		if (LogManager.isDebug())
			Log.d(TAG, "reload 0");

		// Adapters pick up the current start time and the station sort from settings before the
		// channel loader runs again.
		if (_channelAdapter != null)
		{
			_channelAdapter.setStartTime(getStartTime());
			_channelAdapter.setSortOrder(GuideHelper.getStationSort(getContext()));
		}

		if (_guideView != null)
		{
			// The time bar is found through the guide view's root view rather than the
			// _timeBarGrid field.
			TimeBarGrid timeBarGrid = (TimeBarGrid) _guideView.getRootView().findViewById(R.id.TimeBarGrid);
			timeBarGrid.onReload();
			hideNoResult();
		}

		// restart the channel loader after the TimeBar is reloaded
		Handler handler = new Handler();
		// new Handler() binds to the calling thread's looper, so the stop and restart run on a
		// later pass of that thread's message loop, not inside reload; a failure there is only
		// logged.
		handler.post(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					_gridLoaderManagerHandler.stopLoaders();
					_gridLoaderManagerHandler.restartLoader(0);
				}
				catch (Exception e)
				{
					Log.w(TAG, "failed to restart loader 0", e);
				}
			}
		});

	}

	public void reloadAll()
	{
		// Takes a fresh start time and marks every cached showings cursor stale, so the reload
		// that follows fetches showings again rather than reusing cached ones.
		_startTime = GuideManager.getInstance().getFirstDateTime();
		getCursorCache().markCursorsStale();
		reload();
	}

	public boolean isShowHidden()
	{
		return _showHidden;
	}

	public void setShowHidden(boolean showHidden)
	{
		// Setting a flag only drops the cached filter list; no reload happens until a caller asks
		// for one.
		_showHidden = showHidden;
		_filterTypes = null;
	}

	public boolean isShowOnlyHD()
	{
		return _showOnlyHD;
	}

	public void setShowOnlyHD(boolean showOnlyHD)
	{
		_showOnlyHD = showOnlyHD;
		_filterTypes = null;
	}

	public boolean isShowOnlyFavs()
	{
		return _showOnlyFavs;
	}

	public void setShowOnlyFavs(boolean showOnlyFavs)
	{
		_showOnlyFavs = showOnlyFavs;
		_filterTypes = null;
	}

	public boolean isShowOnlyStreaming()
	{
		return _showOnlyStreaming;
	}

	public void setShowOnlyStreaming(boolean showOnlyStreaming)
	{
		_showOnlyStreaming = showOnlyStreaming;
		_filterTypes = null;
	}

	public int getScrollY()
	{
		return _scrollY;
	}

	public void setScrollY(int i)
	{
		_scrollY = i;
	}

	public void onLoadFinished(int id, Cursor cursor)
	{

		if (LogManager.isDebug())
			Log.d(TAG, "onLoadFinished " + id + " _guideTab=" + _guideTab);

		// Views are updated only while the owner exists and is attached; otherwise the else branch
		// just keeps the adapters' channel cursor current.
		if (_guideTab != null && !_guideTab.isDetached())
		{
			if (id == 0)
			{

				// With no guide view, only the adapters receive the channel cursor.
				if (_guideView == null)
				{
					if (LogManager.isDebug())
						Log.d(TAG, "onLoadFinished _guideView is null" + id);
					if (id == 0)
					{
						if (_channelAdapter != null)
							_channelAdapter.swapCursor(cursor);

						if (_channelBarCursorAdapter != null)
							_channelBarCursorAdapter.swapCursor(cursor);
					}
				}
				else
				{
					// Got channel list - get the showings
					if (LogManager.isDebug())
						Log.d(TAG, "onLoadFinished really loading..." + id + " cursor.count=" + (cursor == null ? null : cursor.getCount()));

					// Both lists get the same unfiltered channel count so their row totals agree.
					int iUnfilteredRowCount = _gridLoaderManagerHandler.getUnFilteredChannelCount();
					_guideView.getChannelList().setUnfilteredRowCount(iUnfilteredRowCount);
					_guideView.getChannelBarList().getChannelBarList().setUnfilteredRowCount(iUnfilteredRowCount);

					ChannelList channelList = _guideView.getChannelList();
					ChannelBarGrid channelBarGrid = _guideView.getChannelBarList();
					GuideVerticalScrollView verticalScrollView = _guideView.getVerticalScroll();
					GuideVerticalScrollView channelBarScrollView = _guideView.getVerticalChannelBarScroll();

					// remember which items are visible
					List<Integer> visibleIDs = channelList.getVisibleIDs();

					// update the channel list with the new data
					Cursor oldCursor = channelList.swapCursor(cursor, null, GuideHelper.getStationSort(getContext()));
					channelBarGrid.getChannelBarList().swapCursor(cursor, null);

					// set max scroll amount
					int maxScroll = channelList.getMaxScroll();
					// Both scroll views share one limit so the grid and channel bar scroll in
					// step.
					verticalScrollView.setMaxScroll(maxScroll);
					channelBarScrollView.setMaxScroll(maxScroll);

					// make sure all the views are reset and get re-created
					channelList.clearViews();
					channelBarGrid.getChannelBarList().clearViews();

					channelList.requestLayout();
					channelBarGrid.requestLayout();
					channelBarGrid.getChannelBarList().requestLayout();

					channelList.invalidate();
					channelBarGrid.getChannelBarList().invalidate();


					verticalScrollView.requestLayout();

					// adjust view counts and calculate scroll positions and adjust scroll positions

					if (cursor != null && cursor.getCount() == 0)
					{
						_guideTab.dismissLoadingProgress();
						showNoResult();
					}

					if (cursor != null && cursor.getCount() > 0)
					{
						int scrollY = 0;
						if (oldCursor == null)
						{
							// we came off stop mode, so use old scroll position
							scrollY = _guideTab.getScrollY();
						}
						else
						{
							scrollY = channelList.calcScrollY(visibleIDs);
						}
						// The scrollable range is the child's height minus the viewport's; e.g.
						// 3000 - 800 = 2200, so a target of 2500 goes to the else branch and the
						// lists scroll once measured.
						if (scrollY <= (verticalScrollView.getChildAt(0).getHeight() - verticalScrollView.getHeight()))
						{
							verticalScrollView.scrollTo(0, scrollY);
							channelBarScrollView.scrollTo(0, scrollY);
						}
						else
						{
							// position beyond the current content: scroll again once the lists are measured
							verticalScrollView.scrollTo(0, scrollY);
							channelList.scrollAfterMeasure(scrollY);
							channelBarGrid.getChannelBarList().scrollAfterMeasure(scrollY);
						}
					}
					else
					{
						verticalScrollView.scrollTo(0, 0); // scroll to top
						channelBarScrollView.scrollTo(0, 0); // scroll to top
					}

					if (!_guideTab.isStackedVisible())
					{
					}
				}
			}

			else

			{
				// should have gotten a showing list - layout the channel

				if (_guideView != null)
				{
					// get the controllers for the current row
					ChannelList channelList = _guideView.getChannelList();

					// create the channel bar for the current row
					channelList.createChannel(id);
				}

				if (!_guideTab.isStackedVisible())
				{
				}

				// Any showings load dismisses the progress indicator, even when the guide view is
				// gone; _guideTab is non-null here by the outer check.
				_guideTab.dismissLoadingProgress();
			}

		}
		else
		{
			// Logged without the debug check, unlike the other messages in this method.
			Log.d(TAG, "onLoadFinished " + id + " isDetached=" + (_guideTab == null ? "null" : _guideTab.isDetached()));

			// keep the adapters' channel cursor up to date while detached
			if (id == 0)
			{
				if (_channelAdapter != null)
					_channelAdapter.swapCursor(cursor);

				if (_channelBarCursorAdapter != null)
					_channelBarCursorAdapter.swapCursor(cursor);
			}
		}

	}

	/**
	 * c must sit on a channel row whose column 0 is the channel id. Returns false only when the
	 * handler refuses a new active loader; otherwise true, even when nothing is loaded. Example:
	 * channel 42 on row 5 with no cache entry records position 5 and starts loader 42.
	 */
	protected boolean initLoader(LoaderManager lm, Cursor c)
	{
		int channelID = c.getInt(0);

		// do we already have a loader for this channel?
		CursorCache cursorCache = _gridLoaderManagerHandler.getCursorCache();
		int cursorPosition = cursorCache.getCursorPosition(channelID);
		if (cursorPosition == -1)
		{
			// no cursor position means no loader, load
			Cursor cursor = cursorCache.getCursor(channelID);
			if (cursor != null)
			{
				// get cursor from cache
				cursorCache.putCursorPosition(channelID, c.getPosition());
			}
			else
			{

				// The position is recorded only after a loader slot is granted, so a refused call
				// leaves no entry and a later call tries again.
				if (!_gridLoaderManagerHandler.addActiveLoader(channelID))
				{
					return false;   // too busy
				}

				cursorCache.putCursorPosition(channelID, c.getPosition());
				if (LogManager.isDebug())
					Log.d(TAG, "loadShowings initLoader" + channelID);
				_gridLoaderManagerHandler.initLoader(channelID);
			}
		}
		else
		{
			// already have a cursor position. Has it gone stale? If it has, load. Otherwise don't reload
			boolean isShowingStale = cursorCache.isCursorStale(channelID);
			// A known channel is reloaded only when its cursor is stale or missing; a fresh cached
			// cursor needs no loader.
			if (isShowingStale || cursorCache.getCursor(channelID) == null)
			{
				if (!_gridLoaderManagerHandler.addActiveLoader(channelID))
				{
					return false;   // too busy
				}
				_gridLoaderManagerHandler.restartLoader(channelID);
			}
		}
		return true;
	}

	public void onLoaderReset(int id)
	{
		if (LogManager.isDebug())
			Log.d(TAG, "onLoaderReset " + id);
		CursorCache cursorCache = _gridLoaderManagerHandler.getCursorCache();
		// The cached cursor for this id is dropped first; id 0 then empties both adapters, other
		// ids clear their cached data only while the guide view exists.
		cursorCache.putCursor(id, null);
		if (id == 0)
		{
			if (_channelAdapter != null)
				_channelAdapter.swapCursor(null);

			if (_channelBarCursorAdapter != null)
				_channelBarCursorAdapter.swapCursor(null);

		}
		else
		{
			if (_guideView != null)
			{
				cursorCache.clearData(id);
			}
		}
	}

	public ChannelListCursorAdapter getChannelAdapter()
	{
		return _channelAdapter;
	}

	public ChannelBarCursorAdapter getChannelBarCursorAdapter()
	{
		return _channelBarCursorAdapter;
	}

	public boolean isStopped()
	{
		return _gridLoaderManagerHandler.isStopped();
	}

	/**
	 * Pausing stops the loaders and empties both adapters; resuming restores the cached channel
	 * cursor, which may be null, and loads showings for the rows in view. Both adapters are used
	 * unchecked, so call between onCreate and onDestroy.
	 */
	public void setStopped(boolean paused)
	{
		_gridLoaderManagerHandler.setStopped(paused);
		if (paused)
		{
			_gridLoaderManagerHandler.stopLoaders();

			// clear the cursor from the adapters to pause
			_channelBarCursorAdapter.swapCursor(null);
			_channelAdapter.swapCursor(null);
		}
		else
		{
			// load cursor from cursorcache
			Cursor cursor = _gridLoaderManagerHandler.getCursorCache().getCursor(0);
			_channelBarCursorAdapter.swapCursor(cursor);
			_channelAdapter.swapCursor(cursor);

			// load necessary showings loaders
			loadShowings();
		}
	}

	/**
	 * Loads showings for the stations for the currently visible set of stations
	 */
	public void loadShowings()
	{
		if (_guideView != null)
		{

			// getTop and getBottom give the scroll view's edges in its parent's coordinates, not
			// its scroll offset; pixelsToPosition turns them into the row range passed to the
			// handler.
			int top = _guideView.getVerticalScroll().getTop();
			int bottom = _guideView.getVerticalScroll().getBottom();

			int firstRow = _guideView.getChannelList().pixelsToPosition(top);
			int lastRow = _guideView.getChannelList().pixelsToPosition(bottom);

			_gridLoaderManagerHandler.loadShowings(firstRow, lastRow);
		}
	}

	/**
	 * Reloads showings for the stations for the currently visible set of stations
	 */
	public void reloadChannels()
	{
		// Mark current items as stale
		CursorCache cursorCache = _gridLoaderManagerHandler.getCursorCache();
		// Marking all cursors stale makes initLoader restart the loader of each row that
		// loadShowings reaches.
		cursorCache.markCursorsStale();

		loadShowings();
	}

	public void reloadChannel(int id)
	{
		// Mark the channel as stale
		CursorCache cursorCache = _gridLoaderManagerHandler.getCursorCache();
		// Only this channel is marked stale; loadShowings reloads it if its row is in the visible
		// range.
		cursorCache.setCursorStale(id, true);

		loadShowings();
	}

	public CursorCache getCursorCache()
	{
		return _gridLoaderManagerHandler.getCursorCache();
	}

	public void resetActiveLoaderCount()
	{
		_gridLoaderManagerHandler.resetActiveLoaderCount();
	}

	/**
	 * @return number of pixels per hour for this grid.
	 */
	public int getPixelsPerHour()
	{
		return _pixelsPerHour;
	}

	public Calendar getStartTime()
	{
		if (_startTime == null)
		{
			// Read once from GuideManager and then reused until reloadAll replaces it.
			_startTime = GuideManager.getInstance().getFirstDateTime();
		}
		return _startTime;
	}

	public Calendar getEndTime()
	{
		// Not cached: each call reads GuideManager's last date afresh.
		return GuideManager.getInstance().getLastDateTime();
	}

	/**
	 * Shows loading progress if the EPG is still loading and reloads all guide data.
	 */
	public void activate()
	{
		// Progress is shown only when no channel cursor is cached and the EPG is still loading;
		// reloadAll runs in every case.
		if (getCursorCache().getCursor(0) == null && SQLiteManagerFactory.getSQLiteManager().isLoadingEPG())
			_guideTab.progressLoading();
		reloadAll();
	}

	public void clearData()
	{
		_gridLoaderManagerHandler.stopLoaders();
		// The channel list cursor under id 0 is kept, so the adapters can still be refilled from
		// the cache after this.
		_gridLoaderManagerHandler.getCursorCache().clearDataOtherThan(0);
	}

	/**
	 * used by scrollView implementor to let this controller know the scroll position has changed.
	 *
	 * @param top
	 */
	@Override
	public void onVerticalScroll(int top, int bottom)
	{

		// Showings are requested before any repaint; _guideView is used without a null check, so
		// this assumes the controller is attached.
		loadShowings();

		ChannelList channelList = _guideView.getChannelList();
		GuideFastScroll guideFastScroll = _guideView.getGuideFastScroll();

		if (!channelList.isPaintDisabled())
		{
			if (channelList != null)
			{
				channelList.onVerticalScroll(top, bottom);
				channelList.onScroll();
			}

			// show the fast scroll indication
			if (guideFastScroll != null)
			{
				guideFastScroll.setVisibility(View.VISIBLE);
				guideFastScroll.invalidate();
			}
		}

		if (_guideTab != null)
		{
			// The owner keeps the latest top offset, which onLoadFinished reads back when a
			// channel cursor arrives after a stop.
			_guideTab.setScrollY(top);
		}
	}

	public GuideView getGuideView()
	{
		return _guideView;
	}

	public View getGuideRoot()
	{
		return _guideRoot;
	}

	public void saveState(Bundle outState)
	{
		// save the state (expanded/collapsed)
		if (_channelBarLayout != null)
			outState.putSerializable(GuideTab.KEY_CHANNELBAR_STATE, _channelBarLayout.getState());
	}

	// //////////////////////////////////////////////
	// ChannelBar methods
	// //////////////////////////////////////////////

	public ChannelBarLayout getChannelBarLayout()
	{
		return _channelBarLayout;
	}


	public void setChannelBarState(ChannelBarLayout.State state)
	{
		if (_channelBarLayout != null)
			_channelBarLayout.setState(state);
	}

	public ChannelBarLayout.State getChannelBarState()
	{
		// Reports FullCollapse whenever the views are detached.
		return _channelBarLayout != null ? _channelBarLayout.getState() : ChannelBarLayout.State.FullCollapse;
	}

	public void updateChannelBarLayoutState()
	{
		// Only on phones: a fully collapsed bar hides the slider and disables dragging.
		if (MoxiDefaults.defaults().isPhone())
			updateChannelBarStatus(_channelBarLayout.getState() == ChannelBarLayout.State.FullCollapse);
	}

	public void updateChannelBarStatus(boolean hide)
	{
		// Requires attach to have run, since both the slider and the layout are used unchecked.
		_channelBarSlideBtn.setVisibility(hide ? View.GONE : View.VISIBLE);
		_channelBarLayout.setDragEnabled(!hide);
	}

	public TimeBarGrid getTimeBarGrid()
	{
		return _timeBarGrid;
	}
}
