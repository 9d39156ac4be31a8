/*
 * Schedules cursor loads for list positions through a LoaderManager while capping how many run at
 * once at getMaxLoaders. Subclasses supply the loader manager, the cursor cache, the
 * position-to-id mapping and calculateNextLoad, which fills two stacks: visible loads, served
 * first, and pending loads for prefetching. loadShowings drains them into running loaders, each
 * holding a slot in _activeLoaders and _loaderIDSet until removeActiveLoader frees it. The cache
 * tracks each id's position, staleness and pending flag.
 */
package com.brivivik.whs.views.guide;

import android.content.Loader;
import android.util.Log;

import com.brivivik.whs.util.logging.LogManager;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;

public abstract class WindowedLoaderManagerHandler implements IWindowedLoaderManagerHandler
{
	private static final String TAG = WindowedLoaderManagerHandler.class.getSimpleName();

	/**
	 * Both deques act as stacks: push adds at the front and peek and pop take from it, so after
	 * addVisibleLoad(3) then addVisibleLoad(4), position 4 loads first.
	 */
	protected Deque<LoadData> _pendingLoadQueue = new ArrayDeque<LoadData>();
	protected Deque<LoadData> _visibleLoadQueue = new ArrayDeque<LoadData>();
	
	/**
	 * Slots in use, counted against getMaxLoaders; the ids holding them are kept in _loaderIDSet.
	 */
	protected int _activeLoaders = 0;
	protected HashSet<Integer> _loaderIDSet = new HashSet<Integer>();
	/**
	 * While true, loadShowings starts nothing, but the queues keep their entries.
	 */
	private boolean _isStopped = false;

	private boolean isDebug = false;

	public void clear()
	{
		// Running loaders are destroyed and pending flags cleared before the queues and the whole
		// cache are emptied.
		stopLoaders();
		_pendingLoadQueue.clear();
		_visibleLoadQueue.clear();
		getCursorCache().clear();
	}

	public void stopLoaders()
	{
		// Unlike resetActiveLoaderCount, this destroys every tracked loader as well as forgetting
		// it.
		for (Integer id : _loaderIDSet)		{
			getLoaderManager().destroyLoader(id);
		}
		_loaderIDSet.clear();
		_activeLoaders = 0;
		getCursorCache().clearPending();
	}

	public void markCursorsStale()
	{
		getCursorCache().markCursorsStale();
	}

	public void setCursorsNull()
	{
		getCursorCache().setCursorsNull();
	}

	private boolean isDebug()
	{
		// Both the local flag, false by default, and the global debug setting must be on.
		return isDebug && LogManager.isDebug();
	}

	public void clearCursorCache()
	{
		if (isDebug()) {
			Log.d(TAG, "clearCursorCache");
		}
		getCursorCache().clear();
	}

	public void clearDataAll()
	{
		// The cache decides which ids lose their data and returns them for loader teardown.
		List<Integer> destoryList = getCursorCache().clearDataAll();
		destroyLoaders(destoryList);
	}

	// Loaders still counted as active are left running
	public void destroyLoaders(List<Integer> destoryList)
	{
		for (int id : destoryList) {
			if (! _loaderIDSet.contains(id)) {
				getLoaderManager().destroyLoader(id);
			}
		}
	}

	protected void addVisibleLoad(int position)
	{
		int id = positionToID(position);
		// A position is queued only when no load is pending for its id and its cursor is missing
		// or stale.
		if (!getCursorCache().isLoadPending(id))
		{
			if (getCursorCache().getCursor(id) == null || getCursorCache().isCursorStale(id)) {
				LoadData data = new LoadData(id, position);
				_visibleLoadQueue.push(data);
			}
		}
	}

	protected void addPendingLoad(int position)
	{
		int id = positionToID(position);
		if (!getCursorCache().isLoadPending(id))
		{
			if (getCursorCache().getCursor(id) == null || getCursorCache().isCursorStale(id)) {
				LoadData data = new LoadData(id, position);
				_pendingLoadQueue.push(data);
			}
		}
	}

	protected void loadShowings()
	{
		if (!_isStopped)
		{
			if (isActiveLoaderAvailable())
			{
				// Lets the subclass fill the queues before they are drained.
				calculateNextLoad();		
				while (!_visibleLoadQueue.isEmpty())
				{
					LoadData visibleData = _visibleLoadQueue.peek();
					// Peeking first keeps a position queued when no slot is free; the method then
					// returns and the rest waits for a later call.
					if (addActiveLoader(visibleData._id))
					{
						visibleData = _visibleLoadQueue.pop();
						int id = visibleData._id;
						getCursorCache().putCursorPosition(id, visibleData._position);
						if (getCursorCache().isCursorStale(id)) {
							if (isDebug()) { Log.d(TAG, "loadShowings stale " + id); }
							// A stale cursor forces a restart; otherwise a missing or reset loader
							// is created with initLoader, and a live one is restarted to load
							// again.
							getLoaderManager().restartLoader(id, null, this);
						} else {
							Loader<?> loader = getLoaderManager().getLoader(id);
							if (loader == null || loader.isReset()) {
								getLoaderManager().initLoader(id, null, this);
							} else {
								getLoaderManager().restartLoader(id, null, this);
					 		}
						}
						// While the pending flag is set, addVisibleLoad and addPendingLoad will
						// not queue this id again.
						getCursorCache().setCursorStale(id, false);
						getCursorCache().setLoadPending(id, true);
					}
					else
					{
						return;
					}
				}

				// Prefetch loads get only the slots left after every visible load has started,
				// since a full slot count returns from the loop above.
				while (!_pendingLoadQueue.isEmpty())
				{
					LoadData pendingData = _pendingLoadQueue.peek();
					if (addActiveLoader(pendingData._id))
					{
						pendingData = _pendingLoadQueue.pop();
						int id = pendingData._id;
						getCursorCache().putCursorPosition(id, pendingData._position);
						if (getCursorCache().isCursorStale(id)) {
							getLoaderManager().restartLoader(id, null, this);
						} else {
							Loader<?> loader = getLoaderManager().getLoader(id);
							if (loader == null || loader.isReset()) {
								getLoaderManager().initLoader(id, null, this);
							} else {
								getLoaderManager().restartLoader(id, null, this);
					 		}
						}
						getCursorCache().setCursorStale(id, false);
						getCursorCache().setLoadPending(id, true);
					}
					else
					{
						break;
					}
				}
			}
			else if (isDebug())
			{
				Log.d(TAG, "loadShowings No active loader available");
			}			
		}
	}

	public boolean isActiveLoaderAvailable()
	{
		return (_activeLoaders < getMaxLoaders());
	}

	public boolean addActiveLoader(int loaderID)
	{
		if (isDebug()) { Log.d(TAG, "addActiveLoader " + _activeLoaders); }
		boolean result = false;
		if (_activeLoaders < getMaxLoaders())
		{
			_activeLoaders += 1;
			_loaderIDSet.add(loaderID);
			result = true;
		}
		return result;
	}

	protected void removeActiveLoader(int loaderID)
	{
		// Only a tracked id frees a slot, so removing the same id twice cannot lower the count
		// twice.
		if (_loaderIDSet.remove(loaderID))
		{
			_activeLoaders -= 1;
			
		}
		if (isDebug()) { Log.d(TAG, "removeActiveLoader " + _activeLoaders); }
	}

	/**
	 * Forgets all slots and pending flags without destroying loaders, so any still running are no
	 * longer tracked.
	 */
	public void resetActiveLoaderCount()
	{
		_activeLoaders = 0;
		_loaderIDSet.clear();
		getCursorCache().clearPending();
	}

	public boolean isStopped() {
		return _isStopped;
	}

	public void setStopped(boolean _isStopped) {
		this._isStopped = _isStopped;
	}

	/**
	 * Queue entry pairing a loader id with the list position it loads.
	 */
	public static class LoadData
	{
		int _id;
		int _position;

		public LoadData(int id, int position) {
			_id = id;
			_position = position;
		}
	}
}
