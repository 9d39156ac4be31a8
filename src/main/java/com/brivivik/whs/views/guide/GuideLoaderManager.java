package com.brivivik.whs.views.guide;

import android.app.LoaderManager;
import android.content.Loader;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseArray;

import com.brivivik.whs.views.utils.guide.CursorCache;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

/**
 * Process-wide LoaderManager of the guide tab. The guide's loaders and cursor caches live here
 * instead of in the fragment, so loaded showings survive leaving and re-entering the tab.
 * Results reach the callbacks only while started (doStart until doRetain); a result arriving in
 * between is kept and delivered by the next doStart. It also turns the guide broadcasts, forwarded
 * by its GuideLoaderManagerReceiver, into reloads of the attached guide.
 */
public class GuideLoaderManager extends LoaderManager implements Loader.OnLoadCompleteListener<Object>
{
	private static final String TAG = GuideLoaderManager.class.getSimpleName();

	private static GuideLoaderManager s_instance;

	private SparseArray<LoaderInfo> _loaders = new SparseArray<LoaderInfo>();
	private SparseArray<CursorCache> _cursorCaches = new SparseArray<CursorCache>();
	private IGuideEventListener _guideEventListener;
	private GuideLoaderManagerReceiver _receiver;
	private boolean _started;

	private static class LoaderInfo
	{
		Loader<Object> loader;
		LoaderCallbacks<Object> callbacks;
		boolean hasData;
		boolean delivered;
		/** Data waits for the next doStart: it arrived, or its callbacks were set, while not started. */
		boolean pending;
		Object data;
		/** Loader replaced by restartLoader; its data stays in use until this one delivers. */
		LoaderInfo previous;
	}

	public static synchronized GuideLoaderManager getInstance()
	{
		if (s_instance == null)
		{
			s_instance = new GuideLoaderManager();
		}
		return s_instance;
	}

	private GuideLoaderManager()
	{
		// The receiver registers itself for the guide broadcasts.
		_receiver = new GuideLoaderManagerReceiver();
	}

	public CursorCache getCursorCache(int id)
	{
		return _cursorCaches.get(id);
	}

	public void putCursorCache(int id, CursorCache cursorCache)
	{
		_cursorCaches.put(id, cursorCache);
	}

	public void setGuideEventListener(IGuideEventListener listener)
	{
		_guideEventListener = listener;
	}

	////////////////////////////////////////////////////////////////////////////
	// LoaderManager

	@SuppressWarnings("unchecked")
	@Override
	public <D> Loader<D> initLoader(int id, Bundle args, LoaderCallbacks<D> callback)
	{
		LoaderInfo info = _loaders.get(id);
		if (info == null)
		{
			info = createLoader(id, args, (LoaderCallbacks<Object>) (LoaderCallbacks<?>) callback);
		}
		else
		{
			info.callbacks = (LoaderCallbacks<Object>) (LoaderCallbacks<?>) callback;
			if (info.hasData && _started)
			{
				deliver(info);
			}
			else if (info.hasData)
			{
				info.pending = true;
			}
		}
		return (Loader<D>) info.loader;
	}

	@SuppressWarnings("unchecked")
	@Override
	public <D> Loader<D> restartLoader(int id, Bundle args, LoaderCallbacks<D> callback)
	{
		LoaderInfo old = _loaders.get(id);
		LoaderInfo info = createLoader(id, args, (LoaderCallbacks<Object>) (LoaderCallbacks<?>) callback);
		if (old != null)
		{
			old.loader.unregisterListener(this);
			// Data the callbacks already have is kept until the new loader delivers.
			if (old.delivered)
			{
				info.previous = old;
				if (old.previous != null)
				{
					old.previous.loader.reset();
					old.previous = null;
				}
			}
			else
			{
				old.loader.reset();
				info.previous = old.previous;
			}
		}
		return (Loader<D>) info.loader;
	}

	@Override
	public void destroyLoader(int id)
	{
		LoaderInfo info = _loaders.get(id);
		if (info != null)
		{
			_loaders.remove(id);
			if (info.delivered && info.callbacks != null)
			{
				info.callbacks.onLoaderReset(info.loader);
			}
			info.loader.unregisterListener(this);
			info.loader.reset();
			if (info.previous != null)
			{
				if (info.previous.callbacks != null)
				{
					info.previous.callbacks.onLoaderReset(info.previous.loader);
				}
				info.previous.loader.reset();
			}
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public <D> Loader<D> getLoader(int id)
	{
		LoaderInfo info = _loaders.get(id);
		return info != null ? (Loader<D>) info.loader : null;
	}

	@Override
	public void dump(String prefix, FileDescriptor fd, PrintWriter writer, String[] args)
	{
		writer.print(prefix);
		writer.println("GuideLoaderManager started=" + _started);
		for (int i = 0; i < _loaders.size(); i++)
		{
			writer.print(prefix);
			writer.println("  #" + _loaders.keyAt(i) + ": " + _loaders.valueAt(i).loader);
		}
	}

	@Override
	public void onLoadComplete(Loader<Object> loader, Object data)
	{
		LoaderInfo info = _loaders.get(loader.getId());
		// Results of a replaced or destroyed loader are dropped.
		if (info == null || info.loader != loader)
		{
			return;
		}
		info.data = data;
		info.hasData = true;
		if (_started)
		{
			deliver(info);
		}
		else
		{
			info.pending = true;
		}
	}

	private LoaderInfo createLoader(int id, Bundle args, LoaderCallbacks<Object> callback)
	{
		LoaderInfo info = new LoaderInfo();
		info.callbacks = callback;
		info.loader = callback.onCreateLoader(id, args);
		info.loader.registerListener(id, this);
		_loaders.put(id, info);
		if (_started)
		{
			info.loader.startLoading();
		}
		return info;
	}

	private void deliver(LoaderInfo info)
	{
		info.delivered = true;
		info.pending = false;
		if (info.callbacks != null)
		{
			info.callbacks.onLoadFinished(info.loader, info.data);
		}
		// The callbacks now hold the new data, so the replaced loader can release its own.
		if (info.previous != null)
		{
			info.previous.loader.reset();
			info.previous = null;
		}
	}

	/**
	 * Called from the guide's onStart: starts the loaders created since and delivers the results
	 * that arrived while retained.
	 */
	public void doStart()
	{
		_started = true;
		for (LoaderInfo info : currentLoaders())
		{
			if (_loaders.get(info.loader.getId()) != info)
			{
				continue;
			}
			if (!info.loader.isStarted())
			{
				info.loader.startLoading();
			}
			else if (info.pending)
			{
				deliver(info);
			}
		}
	}

	/**
	 * Called from the guide's onStop: the loaders keep running and keep their results, but
	 * nothing is delivered until doStart.
	 */
	public void doRetain()
	{
		_started = false;
	}

	private List<LoaderInfo> currentLoaders()
	{
		// A copy, since callbacks may create or destroy loaders.
		List<LoaderInfo> infos = new ArrayList<LoaderInfo>();
		for (int i = 0; i < _loaders.size(); i++)
		{
			infos.add(_loaders.valueAt(i));
		}
		return infos;
	}

	////////////////////////////////////////////////////////////////////////////
	// Guide broadcasts (from GuideLoaderManagerReceiver)

	/**
	 * Cached cursors are marked stale, so a guide created later does not reuse them either.
	 */
	private void markCursorsStale()
	{
		for (int i = 0; i < _cursorCaches.size(); i++)
		{
			_cursorCaches.valueAt(i).markCursorsStale();
		}
	}

	/** A new EPG database was loaded: reload everything and go back to now. */
	public void handleLoadComplete()
	{
		Log.i(TAG, "handleLoadComplete");
		markCursorsStale();
		if (_guideEventListener != null)
		{
			_guideEventListener.guideReloadAll(true);
		}
	}

	/** The channel line-up changed: reload the channel list. */
	public void handleMoxiLinupUpdate()
	{
		markCursorsStale();
		if (_guideEventListener != null)
		{
			_guideEventListener.guideReloadChannelList();
		}
	}

	/** Recordings changed: reload the showings, which carry the recording state. */
	public void handleDvrUpdate()
	{
		markCursorsStale();
		if (_guideEventListener != null)
		{
			_guideEventListener.guideReloadChannels();
		}
	}

	/** Lock states changed: reload the showings so they are drawn locked or unlocked. */
	public void handleParentalControlsStatus()
	{
		markCursorsStale();
		if (_guideEventListener != null)
		{
			_guideEventListener.guideReloadChannels();
		}
	}

	public void handleAccountActivate()
	{
		if (_guideEventListener != null)
		{
			_guideEventListener.guideActivate();
		}
	}

	/** The account is going away: drop every loader and cached cursor. */
	public void handleAccountDeautorize()
	{
		Log.i(TAG, "handleAccountDeautorize");
		for (LoaderInfo info : currentLoaders())
		{
			destroyLoader(info.loader.getId());
		}
		for (int i = 0; i < _cursorCaches.size(); i++)
		{
			_cursorCaches.valueAt(i).clear();
		}
	}
}
