package com.brivivik.whs.views.guide;

import android.app.LoaderManager;
import android.database.Cursor;

import com.brivivik.whs.views.utils.guide.CursorCache;

/**
 * Runs the cursor loads of a windowed guide view, a limited number at a time. The implementer
 * is also the callback of the loaders it starts.
 */
public interface IWindowedLoaderManagerHandler extends LoaderManager.LoaderCallbacks<Cursor>
{
	LoaderManager getLoaderManager();

	CursorCache getCursorCache();

	/**
	 * @return the loader id used for an adapter position
	 */
	int positionToID(int position);

	/**
	 * @return how many loaders may run at a time
	 */
	int getMaxLoaders();

	/**
	 * Queues the positions to load next.
	 */
	void calculateNextLoad();
}
