/*
 * Feeds the grid guide with database cursors through the platform LoaderManager: loader id 0 loads
 * the channel list, and every other id loads the showings of the channel with that id. Finished
 * cursors go into a CursorCache held by the GuideLoaderManager singleton under
 * GRID_CURSOR_CACHE_ID. Each finished load calls loadShowings again, so loads chain one after
 * another. calculatePositions widens the visible rows into a load window, and calculateNextLoad
 * drops cached showings that left the window and queues visible and off-screen rows separately.
 * Showings are only queued once the channel cursor is cached.
 */
package com.brivivik.whs.views.guide.grid;

import android.app.LoaderManager;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;

import com.brivivik.whs.model.guide.epg.GuideManager;
import com.brivivik.whs.model.guide.protocols.IStationBase;
import com.brivivik.whs.util.logging.LogManager;
import com.brivivik.whs.views.guide.GuideLoaderManager;
import com.brivivik.whs.views.guide.GuideVerticalScrollView;
import com.brivivik.whs.views.guide.WindowedLoaderManagerHandler;
import com.brivivik.whs.views.utils.guide.CursorCache;
import com.brivivik.whs.views.utils.settings.GuideHelper;

import java.util.ArrayList;

public class GridLoaderManagerHandler extends WindowedLoaderManagerHandler implements LoaderManager.LoaderCallbacks<Cursor> {
	private static final String TAG = GridLoaderManagerHandler.class.getSimpleName();
	public static final int GRID_CURSOR_CACHE_ID = 1;
	/**
	 * calculatePositions places up to 100 of these rows before the first visible row and the rest
	 * from the last visible row onward.
	 */
	static final int MAX_WINDOW = 200;  //max rows in the load window
    final static int MAX_LOADERS = 1;
    
	private GridGuideController _gridGuideController;
	private CursorCache _cursorCache = null;
	/**
	 * Counted in the background channel load only while still 0, so a failed count is tried again
	 * on the next channel load.
	 */
	private int _unFilteredChannelCount = 0;

	private int _startPosition = 0;     //Starting position of load window
	private int _endPosition = 0;
	private int _visibleStart = 0;	    //First visible row position, never less than _startPosition
	private int _visibleEnd = 0;    	//Last visible row position, never greater than _endPosition
	private int _prevStartPosition = 0; //Previous start and end positions 
	private int _prevEndPosition = 0;
	/**
	 * Row count of the last channel cursor, or 0 when that load returned null; calculatePositions
	 * clamps the window to it.
	 */
	private int _rowCount;
	private boolean _isDebug = false;
	private boolean isDebug() {
		return _isDebug && LogManager.isDebug();
	}

	public Cursor getGridCursor(int id) {
		return GuideLoaderManager.getInstance().getCursorCache(GRID_CURSOR_CACHE_ID).getCursor(id);		
	}

	public GridLoaderManagerHandler(GridGuideController gridGuideController) {
		_gridGuideController = gridGuideController;
		// Reusing the singleton's cache lets a new handler find cursors loaded by an earlier one;
		// a new cache is only created and registered when none exists.
		_cursorCache = GuideLoaderManager.getInstance().getCursorCache(GRID_CURSOR_CACHE_ID);
		if (LogManager.isDebug())
			Log.d(TAG, "cursorCache=" + _cursorCache);
		if (_cursorCache == null) {
			_cursorCache = new CursorCache();
			GuideLoaderManager.getInstance().putCursorCache(GRID_CURSOR_CACHE_ID, _cursorCache);
		}
	}

	@Override
	public LoaderManager getLoaderManager() {
		return _gridGuideController.getLoaderManager();
	}

	private Context getContext() {
		return _gridGuideController.getContext();
	}

	@Override
	public void markCursorsStale() {
		_cursorCache.markCursorsStale();
	}

	@Override
	public void setCursorsNull() {
		_cursorCache.setCursorsNull();
	}

	@Override
	public void clearCursorCache() {
		if (isDebug())
			Log.d(TAG, "clearCursorCache");
		_cursorCache.clear(); 
	}

	@Override
	public Loader<Cursor> onCreateLoader(final int id, Bundle arg1) {
		if (isDebug())
			Log.d( TAG, "onCreateLoader " + id );
		// Loader id 0 is reserved for the channel list; any other id is taken as a channel id and
		// loads that channel's showings.
		return id == 0 ?
		
		    //Create a loader for a vertical channel list.  That is, all channels
			new CursorLoader( getContext() ) {
				@Override
				public Cursor loadInBackground() {
					Cursor cursor = null;
					try	{
						cursor = GuideManager.getInstance().getAllStations( _gridGuideController.getFilterTypes(), GuideHelper.getChannelTypes(), GuideHelper.getStationSort( getContext() ) );
						if ( cursor != null ) {
							cursor.moveToFirst();
						}
						// The unfiltered count is needed even when filters are active, so a second
						// query with an empty filter list is run and closed at once, since only
						// its count is kept.
						if ( _unFilteredChannelCount == 0 )	{
							if ( _gridGuideController.getFilterTypes().size() == 0 ) {
								//This is an un-filtered list, count the channels
								_unFilteredChannelCount = cursor.getCount();
							} else {
								//Getting the count of un-filtered channels
								ArrayList<IStationBase.EFilterTypes> filterTypes = new ArrayList<IStationBase.EFilterTypes>();
								Cursor c = GuideManager.getInstance().getAllStations( filterTypes, GuideHelper.getChannelTypes(), GuideHelper.getStationSort( getContext() ) );
								if ( c != null ) {
									_unFilteredChannelCount = c.getCount();
									c.close();
								}
							}
						}						
					} catch( Exception anyE ) {
						// Any failure closes the partial cursor and yields null, which
						// onLoadFinished caches and counts as 0 rows.
						Log.w(TAG, "Exception in loadInBackground.  Probably geting new EPG data");
						if ( cursor != null ) {
							try {
								cursor.close();
								cursor = null;
							} catch( Exception e) {}
						}
						return null;
					}				
					return cursor;
				}
			}
			//Create a loader for a horizontal showings for a channel id.  That is, all showings for the channel
			: new CursorLoader( getContext() ) {
				@Override
				public Cursor loadInBackground() {
					Cursor cursor = null;
					try {
						cursor = GuideManager.getInstance().getShowingsWithChannelID( id );
						if ( cursor != null ) {
							cursor.moveToFirst();
						}
					} catch( Exception anyE ) {
						// A failure here also yields null rather than throwing, so onLoadFinished
						// still runs and caches null for this channel.
						Log.w(TAG, "Exception in loadInBackground.  Probably geting new EPG data");
						if ( cursor != null ) {
							try {
								cursor.close();
							} catch( Exception e) {}
							cursor = null;
						}
					}					
					return cursor;
				}
			};		
	}

	@Override
	public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor cursor) {
		if (isDebug())
			Log.d( TAG, "onLoadFinished " + (cursorLoader != null ? cursorLoader.getId() : null ) );
		int id = cursorLoader.getId();
		// Only the channel list sets _rowCount; showing loads leave it unchanged.
		if ( id == 0 ) {
			if ( cursor != null ) {
				_rowCount = cursor.getCount();				
			} else {
				_rowCount = 0;
			}
		}		
		// The loader is released, the cursor cached and its pending flag cleared before the
		// controller is notified, so the cache already holds the cursor at that point;
		// loadShowings then starts the next queued load.
		removeActiveLoader( id );
		_cursorCache.putCursor( id, cursor );
		getCursorCache().setLoadPending( id, false );
		_gridGuideController.onLoadFinished( cursorLoader.getId(), cursor );
        loadShowings();
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		if (isDebug())
			Log.d( TAG, "onLoaderReset " + (loader != null ? loader.getId() : null ) );		
		_gridGuideController.onLoaderReset(loader.getId());
	}

	public void initLoader(int id) {
		if (isDebug())
			Log.d(TAG, "initLoader id=" + id + " cursor=" + _cursorCache.getCursor(id)); 
		// A cached cursor means the data is already loaded, so no loader is created; restartLoader
		// forces a reload.
		if (_cursorCache.getCursor(id) == null) {
			getLoaderManager().initLoader(id, null, this);
		}		
	}

	public void restartLoader(int id) {
		getLoaderManager().restartLoader(id, null, this);		
	}
	
	public Cursor getCursor(int id) {
		return _cursorCache.getCursor(id);
	}

	@Override
	public CursorCache getCursorCache() {
		return _cursorCache;
	}
	
	public int getUnFilteredChannelCount() {
		return _unFilteredChannelCount;
	}

	@Override
	public int positionToID(int position) {
		// Reads column 0 of the channel cursor at that row as the channel id; returns -1 if the
		// channel list is not cached or the row is out of range.
		int value = -1;
		Cursor channelCursor = getCursorCache().getCursor(0); 
		if ( channelCursor != null ) {
			if ( !channelCursor.moveToPosition( position ) ) {
				Log.e(TAG, "Error channelCursor move false." );
			} else {
				value = channelCursor.getInt( 0 );
			}
		} else {
			Log.e(TAG, "Error channelCursor is null.");
		}
		return value;
	}

	@Override
	public int getMaxLoaders() {
		return MAX_LOADERS;
	}

	public void loadShowings(int start, int end) {
		calculatePositions(start, end);
		if (isActiveLoaderAvailable()) {
			loadShowings();
		} else {
			if (isDebug())
				Log.d(TAG, "loadShowings No active loader available");
		}
	}

	public void calculatePositions(int start, int end) {
		_prevStartPosition = _startPosition;
		_prevEndPosition = _endPosition;
		_visibleStart = start;
		_visibleEnd = end;
		
		_startPosition = start;
		_endPosition = end;
		//Keep up to 100 rows before the visible start in the load window
		int removeLeft = 100;
		// When fewer than 100 rows lie above the visible start, removeLeft shrinks to the start
		// itself: with start 30 it becomes 100 - 70 = 30, the window starts at 0, and the end
		// grows by 200 - 30 = 170 rows. With start 150 and end 160 the window is 50 to 260.
		if ( removeLeft > _startPosition )  {
			removeLeft -= Math.abs( _startPosition - removeLeft );
		}
		_startPosition -= removeLeft;
		if ( _startPosition < 0 ) {
			_startPosition = 0;
		}
		//Extend the end of the window to make it match MAX_WINDOW rows
		_endPosition += MAX_WINDOW - removeLeft;
		// Clamping to _rowCount - 1 gives -1 when the channel list is empty.
		if ( _endPosition >= _rowCount ) {
			_endPosition = _rowCount - 1;
		}
		if ( _visibleEnd >= _rowCount ) {
			_visibleEnd = _rowCount - 1;
		}
	}

	@Override
	protected void loadShowings() {
		if ( getCursorCache().getCursor( 0 ) != null ) {
			super.loadShowings();
		} else {		
			if ( getLoaderManager().getLoader( 0 ) == null ) {
				initLoader( 0 );
			}
		}
	}

	@Override
	public void calculateNextLoad() {
		GuideView guideView = _gridGuideController.getGuideView();
		final GuideVerticalScrollView vscroll = guideView.getVerticalScroll();
		//Calculate start and end based on top of vertical scroller, corresponding to a channel id
		int top = guideView.getVerticalScroll().getScrollY();
		int bottom = guideView.getVerticalScroll().getBottom();

		_visibleStart = guideView.getChannelList().pixelsToPosition( top );
		_visibleEnd = guideView.getChannelList().pixelsToPosition( top + bottom );

		// calculatePositions also saves the old window into _prevStartPosition and
		// _prevEndPosition, which the eviction loops below compare against.
		calculatePositions( _visibleStart, _visibleEnd );

		if (isDebug())
			Log.d(TAG, "calculateNextLoad _visibleStart="
					+ _visibleStart + " _visibleEnd=" + _visibleEnd + " _startPosition=" + _startPosition
					+ " _endPosition=" + _endPosition);
		// Both queues are rebuilt from scratch on each call.
		_visibleLoadQueue.clear();
		_pendingLoadQueue.clear();
		//Start with end, finish with start.  Clear evacuated cursors
		Cursor channelCursor = getCursorCache().getCursor( 0 ); 
		// The old end is clamped in case the channel list shrank since the last window; the
		// channel cursor must already be cached here.
		if ( _prevEndPosition >= channelCursor.getCount() ) {
			_prevEndPosition = channelCursor.getCount()-1;
		}		
		// Rows between the new and old window ends lose their cached showings and their loader;
		// for example, old window 50 to 260 and new window 0 to 210 clears rows 211 to 260.
		for( int i=_endPosition+1; i<=_prevEndPosition; ++i ) {
			int channelID = positionToID( i );
			if ( getCursorCache().getCursor( channelID ) != null ) {
				if (isDebug())
					Log.d(TAG, "calcNextLoad delete past end i=" + i + " id=" + channelID);
				getCursorCache().clearData( channelID );							
				getLoaderManager().destroyLoader( channelID );				
			}
		}		
		// Rows that fell off the top are cleared the same way, from just above the new start back
		// to the old start.
		for( int i=_startPosition-1; i>=_prevStartPosition; --i ) {
			int channelID = positionToID( i );
			if ( getCursorCache().getCursor( channelID ) != null ) {
				if (isDebug())
					Log.d(TAG, "calcNextLoad delete before start i=" + i + " id=" + channelID);
				getCursorCache().clearData( channelID );							
				getLoaderManager().destroyLoader( channelID );				
			}
		}
		//Finished evacuating the cursors.
		//Add the un-loaded from the load window to the pending load queue
		if (!vscroll.isBeingDragged()) {
			// Outside a drag, the off-screen rows of the window are queued as pending: first those
			// above the visible start, then those from the window end down to just past the
			// visible end.
			for (int i = _startPosition; i < _visibleStart; i++) {
				addPendingLoad(i);
			}
			for (int i = _endPosition; i > _visibleEnd; --i) {
				addPendingLoad(i);
			}
		} else {
			// During a drag no off-screen rows are queued; loadShowings is posted to the scroll
			// view's handler so it runs later on the UI thread instead of inside this call.
			vscroll.getHandler().post(new Runnable() {
				@Override
				public void run() {
					loadShowings();
				}
			});
		}
		//Add the visible rows to the visible load queue (to get loaded now)
		for (int i = _visibleEnd; i >= _visibleStart; --i) {
			addVisibleLoad(i);
		}		
	}

	/**
	 * Clears the stopped flag, then loads the channel list if it is not cached; otherwise resumes
	 * showing loads from the cached channel cursor.
	 */
	public void onStart() {
		setStopped( false );		
		if ( getCursorCache().getCursor( 0 ) == null ) {
			initLoader( 0 );
		} else {
			loadShowings();
		}						
	}	
}
