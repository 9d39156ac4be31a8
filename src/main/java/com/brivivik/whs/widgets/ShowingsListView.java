package com.brivivik.whs.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;

/**
 * Reloads its data through a supplied runnable and can restore a saved scroll position afterwards.
 */
public class ShowingsListView extends ListView 
{
    /** Runnable to call to setup the listview's data */
    private Runnable _reloadDataRunnable;
    
    /** Flag to ignore reload calls */
    private boolean _ignoreReloads;
    
    /** boolean for scrolling to the current top */
    private boolean _scrollToTopOnReload;
    
    /** Previous top position */
    private int _previousPosition;

    /** Previous Offset for top */
    private int _previousTopOffset;
    
    /**
     * Main Constructor 
     * @param context The activity context 
     * @param attrs Attribute set from the the layout XML
     */
    public ShowingsListView(Context context, AttributeSet attrs) 
    {
        super(context, attrs);
        init();
    }
 
    /**
     * Main Constructor 
     * @param context The activity context 
     * @param attrs Attribute set from the the layout XML
     * @param defStyle 
     */
    public ShowingsListView(Context context, AttributeSet attrs, int defStyle) 
    {
        super(context, attrs, defStyle);
        init();
    }
    
    /**
     * Initialize this view.
     */
    private void init()
    {
        _ignoreReloads = false;
        _scrollToTopOnReload = false;
        _previousPosition = 0;
        _previousTopOffset = 0;
    }

    
    /**
     * Refresh the cell data
     * @param instant refresh the data immediately.
     */
    public void refreshCells(boolean instant)
    {
        // The flag is checked again in reloadData, because it can change during the 100 ms delay.
        if(!_ignoreReloads)
        {
            if(instant)
            {
                reloadData();
            }
            else
            {
                // Each delayed call posts its own reload. Several calls within 100 ms are not
                // merged into one.
                postDelayed(new Runnable()
                {
				    public void run()
				    {
				        reloadData();
				    }
                }, 100);
            }
        }
    }
    
    /**
     * Reload the list view data
     */
    private void reloadData()
    {
        if(!_ignoreReloads)
        {
            // Save scroll position: the first row and how far its top sits from the list's top
            _previousPosition = getFirstVisiblePosition();
            View first = getChildAt(0);
            _previousTopOffset = (first == null) ? 0 : first.getTop();
            _scrollToTopOnReload = true;

            if(_reloadDataRunnable != null)
            {
            	_reloadDataRunnable.run();
            }
            
            // Scroll to top
            if(_scrollToTopOnReload)
            {
                // The flag is cleared before scrolling, so a failure inside scrollToTop can set it
                // again for the next reload.
                _scrollToTopOnReload = false;
                scrollToTop(false);
            }
        }
    }
    

    /**
     * Scroll to the top item
     * @param animated true for animated scroll, false otherwise
     */
    private void scrollToTop(boolean animated)
    {
        // Do restore scroll
        try
        {
            // Restore the saved position
            setSelectionFromTop(_previousPosition, _previousTopOffset);
        }
        catch(Exception e)
        {
            // List view not ready
            _scrollToTopOnReload = true;
        }
    }

    
    /** set the runnable that reloads the data */
    public void setReloadDataRunnable(Runnable reloadData)
    {
        // With null, a reload only saves the position and does not refresh the data.
        _reloadDataRunnable = reloadData;    
    }
}
