/*
 * Runs a caller-supplied reload runnable, either now or 100 ms later on the list's message queue.
 * Afterwards it puts the list back at the row and pixel offset it showed before the reload.
 */
package com.brivivik.whs.views.utils;

import android.view.View;
import android.widget.ListView;

/** Reloads a list's content through a runnable, remembering the list's scroll position before each reload.
*/
public class ListViewRefresher
{
    private ListView _listView;
    private boolean _ignoreReloads;
    private boolean _scrollToTopOnReload;
    private int _previousPosition;
    private int _previousTopOffset;
    private Runnable _reloadDataRunnable;

    public ListViewRefresher(ListView view)
    {
        _listView = view;
        init();
    }

    private void init()
    {
        _ignoreReloads = false;
        _scrollToTopOnReload = false;
        _previousPosition = 0;
        _previousTopOffset = 0;
    }

    public void refreshCells(boolean immediate)
    {
        if (!_ignoreReloads)
        {
            if (immediate)
            {
                reloadData();
            }
            else
            {
                // The delayed path posts to the list's own handler. reloadData checks
                // _ignoreReloads again when it finally runs.
                _listView.postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        reloadData();
                    }
                }, 100);
            }
        }
    }

    private  void reloadData()
    {
        if (!_ignoreReloads)
        {
            // The first row and how far its top sits from the list's top, which scrollToTop restores
            // after reloading.
            _previousPosition = _listView.getFirstVisiblePosition();
            View first = _listView.getChildAt(0);
            // An empty list has no first child, so the offset falls back to 0. Example: if row 12
            // is first visible with its top at -40 px, it is restored by setSelectionFromTop(12,
            // -40).
            _previousTopOffset = (first == null) ? 0 : first.getTop();
            // The flag is raised before the runnable runs and cleared before restoring, so the
            // restore happens once per reload.
            _scrollToTopOnReload = true;
            if (_reloadDataRunnable != null)
                _reloadDataRunnable.run();
            if (_scrollToTopOnReload)
            {
                _scrollToTopOnReload = false;
                scrollToTop(false);
            }
        }
    }

    private void scrollToTop(boolean animated)
    {
        try
        {
            // The list is not moved to position 0 but to the row and offset saved in reloadData.
            _listView.setSelectionFromTop(_previousPosition, _previousTopOffset);
        }
        catch (Exception e)
        {
            // positioning failed; try again on the next reload
            _scrollToTopOnReload = true;
        }
    }

    public void setReloadDataRunnable(Runnable reloadData)
    {
        _reloadDataRunnable = reloadData;
    }
}
