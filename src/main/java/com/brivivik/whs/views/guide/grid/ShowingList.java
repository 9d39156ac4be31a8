package com.brivivik.whs.views.guide.grid;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.brivivik.whs.app.MoxiDefaults;
import com.brivivik.whs.model.guide.epg.model.IShowing;
import com.brivivik.whs.views.guide.viewCache.ProgramViewStack;

/**
 * ShowingList
 * Manages which view are displayed in the horizontal grid
 */
public class ShowingList extends AdapterView<ShowingListCursorAdapter>
{
    static final String TAG = ShowingList.class.getSimpleName();

    private ShowingListCursorAdapter _adapter;

    private Rect _onLayoutRect = new Rect(); // used in onLayout

    private int _position = AdapterView.INVALID_POSITION;

    private int _pixelsPerHour = 0;

    private ProgramViewStack _viewStack = new ProgramViewStack();

    // ================================================================
    // Constructors
    // ================================================================

    public ShowingList(Context context)
    {
        super(context);
        init(context);
    }

    public ShowingList(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init(context);
    }

    public ShowingList(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context)
    {
        _pixelsPerHour = MoxiDefaults.defaults().getGuideGridPixelsPerHour();
    }

    // ================================================================
    // android.view.View Methods
    // ================================================================

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom)
    {
        super.onLayout(changed, left, top, right, bottom);

        if (changed)
        {
            int nCount = getChildCount();
            for (int i = 0; i < nCount; i++) {
                getChildAt(i).forceLayout();
            }
        }

        getLocalVisibleRect(_onLayoutRect);
        updateViews(_onLayoutRect.left, _onLayoutRect.right);
    }

    // ================================================================
    // HorizontalScrollListener Methods
    // ================================================================

    public void onHorizontalScroll(int x, int y, int oldx)
    {
        if (updateViews(x, y))
        {
            invalidate();
        }
    }

    // ================================================================
    // Other Methods
    // ================================================================

    /**
     * Add views to the appropriate end of the ProgramList display.
     * 
     * @param left Left/top end coordinate of the values to get.
     * @param right Right/bottom end coordinate of the values to get.
     * @return True if there was a repaint.
     *******************************************************************************
     */
    public boolean updateViews(int left, int right)
    {
        boolean repaint = false;

        // Check if we don't have any data, in which case we can't do our
        // calculations.
        if (_adapter == null || _adapter.getCount() == 0)
        {
            if (getChildCount() > 0)
            {
                // No data, so we need to remove existing views.
                removeAndCacheAllViews();
                repaint = true;
            }
            return repaint;
        }

        // If the window is invalid then not much we can do here.
        if (left < 0)
        {
            return repaint;
        }

        // Remove views that are outside of the window.
        int nFirstView = -1;
        if (getChildCount() > 0)
        {
            nFirstView = 0;
        }
        while (nFirstView != -1)
        {
            // Find the first view, starting from the left and work towards the
            // right.
            View viewFromLeft = getChildAt(nFirstView);
            if (viewFromLeft.getRight() < left)
            {
                // Find the next view on the right.
                nFirstView++;
                if (nFirstView == getChildCount())
                {
                    // All views are to the left of the window.
                    break;
                }
            }
            else
            {
                break;
            }
        }

        // Remove those views that are less than the entire window.
        if (nFirstView > 0)
        {
            // The first item is less than the window so cache that view.
            removeAndCacheViews(0, nFirstView);
            repaint = true;
        }

        // Remove views that are outside of the window.
        int nLastView = -1;
        if (getChildCount() > 0)
        {
            nLastView = getChildCount() - 1;
        }
        while (nLastView != -1)
        {
            // Find the first view, starting from the right and work towards the
            // left.
            View viewFromRight = getChildAt(nLastView);
            if (viewFromRight.getLeft() > right)
            {
                // Find the next view on the left.
                nLastView--;
                if (nLastView < 0)
                {
                    nLastView = -1;
                }
            }
            else
            {
                break;
            }
        }

        // Remove those views that are less than the entire window.
        if (nLastView < getChildCount() - 1)
        {
            // The last item is less than the window so cache that view.
            removeAndCacheViews(nLastView + 1, getChildCount() - nLastView - 1);
            repaint = true;
        }

        int nAdapterViewCount = _adapter.getCount();

        // Add views to the left of the window.
        int nLeftAdapterView = -1;
        if (getChildCount() > 0)
        {
            // Get adapter view number at the left end of the window.
            nLeftAdapterView = ((ShowingView) getChildAt(0)).getPosition();
        }
        // If the leftmost view is visible but is not the first nAdapterView, then
        // we have to add views between the first and the leftmost.
        if (nLeftAdapterView != -1 && getChildCount() > 0)
        {
            // Loop until a view has been fully positioned or we run out of views.
            boolean bFoundView = false;
            View viewFromLeft = getChildAt(0);
            while (!bFoundView && --nLeftAdapterView >= 0)
            {
                if (viewFromLeft.getLeft() > left)
                {
                    // Insert the view between the left view and the adapter view
                    // position to the left.
                    viewFromLeft = obtainView(nLeftAdapterView);

                    if (viewFromLeft != null)
                    {
                        // Must add to the left of the leftmost item.
                        addShowing((ShowingView) viewFromLeft, true);
                        repaint = true;
                    }
                    else
                    {
                        break;
                    }
                }
                else
                {
                    bFoundView = true;
                }
            }
        }

        // Add views to the right of the window.
        int nRightAdapterView = -1;
        if (getChildCount() > 0)
        {
            // Get adapter view number at the right end of the window.
            nRightAdapterView = ((ShowingView) getChildAt(getChildCount() - 1)).getPosition();
        }
        // If the rightmost view is visible but not the last adapter view, then we
        // have to add views between this one and the last one.
        if (nRightAdapterView != -1 && getChildCount() > 0)
        {
            // Loop until a view has been fully positioned or we run out of views.
            boolean bFoundView = false;
            View viewFromRight = getChildAt(getChildCount() - 1);
            while (!bFoundView && ++nRightAdapterView < nAdapterViewCount)
            {
                if (viewFromRight.getRight() < right)
                {
                    // Append the view on the right of the adapter left view.
                    viewFromRight = obtainView(nRightAdapterView);
                    if (viewFromRight != null)
                    {
                        // Must add to the right of the rightmost item.
                        addShowing((ShowingView) viewFromRight, false);
                        repaint = true;
                    }
                    else
                    {
                        break;
                    }
                }
                else
                {
                    bFoundView = true;
                }
            }
        }
        else if (nAdapterViewCount > 0)
        {
            // There were no existing views, so this is the first time populating
            // views.

            // Obtain the last view to check whether any program reaches the window.
            View lastView = obtainView(nAdapterViewCount - 1);
            if (lastView != null)
            {
                if (lastView.getRight() > left)
                {
                    // Get the view that will be displayed at the left of the window.
                    int nViewToDisplayAtLeft = findLeftPosition(left, right,
                            nAdapterViewCount / 2, 0, nAdapterViewCount - 1);

                    View viewValue = null;

                    // Remove and cache any views at the beginning of the program
                    // list that will not be displayed.
                    for (int i = nViewToDisplayAtLeft; i < nAdapterViewCount; i++)
                    {
                        viewValue = obtainView(i);
                        if (viewValue != null)
                        {
                            if (viewValue.getRight() > left)
                            {
                                if (viewValue.getLeft() < right)
                                {
                                    // View is visible, so add it.
                                    addShowing((ShowingView) viewValue, false);
                                    repaint = true;
                                }
                                else
                                {
                                    // View is not visible, so cache any remaining
                                    // views.
                                    pushView((ShowingView) viewValue);
                                    break;
                                }
                            }
                            else
                            {
                                // Remove and cache the hidden view.
                                pushView((ShowingView) viewValue);
                            }
                        }
                    }
                }
                // Remove and cache the unneeded final view.
                pushView((ShowingView) lastView);
            }

        }

        // Keep the content of the leftmost view on screen.
        int nCount = getChildCount();
        for (int i = 0; i < nCount; i++)
        {
            ShowingView viewValue = (ShowingView) getChildAt(i);
            if (i == 0)
            {
                viewValue.keepContentOnScreen(left);
            }
            else
            {
                viewValue.resetContentPosition();
            }
        }

        return repaint;
    }

    /**
     * Recursive binary search algorithm to find the program that will be displayed
     * at the left of the grid. This will return a program that starts <= and ends
     * >= the passed left value, or the start of the remaining search window.
     * 
     * @param left - Left end of visible area.
     * @param right - Right end of visible area.
     * @param thisItem - Current view to be examined.
     * @param startItem - The window to be used for searches starting from 0.
     * @param endItem - The last item of the search window.
     * @return The view table offset.
     ******************************************************************************* 
     */
    private int findLeftPosition(int left, int right, int thisItem, int startItem,
            int endItem)
    {
        // 0 is the only number that will give these values.
        if (left == 0)
        {
            return 0;
        }

        // These values are the absolute ends of the search window, so return the
        // start of the window.
        if (thisItem == startItem || thisItem == endItem)
        {
            return startItem;
        }

        int leftBound = _adapter.calculateProgramLeft(thisItem, _pixelsPerHour);
        int rightBound = _adapter.calculateProgramRight(thisItem, _pixelsPerHour);

        if (rightBound < left)
        {
            // This item fully ends to the left of the screen.

            // Swap the start item.
            startItem = thisItem + 1;

            // Calculate a new middle point.
            thisItem = (startItem + endItem) / 2;

            // Search the right half for the item.
            return findLeftPosition(left, right, thisItem, startItem, endItem);
        }
        else if (leftBound > left)
        {
            // This item starts after the left bound . . .

            // Swap the end item.
            endItem = thisItem - 1;

            // Calculate a new middle point.
            thisItem = (startItem + endItem) / 2;

            // Search the left half for the item.
            return findLeftPosition(left, right, thisItem, startItem, endItem);
        }
        else
        {
            // This item starts <= the left boundary and ends >= the left boundary.
            return thisItem;
        }
    }

    /**
     * Set the layout params of the passed view.
     * 
     * @param showingView View to set.
     ******************************************************************************* 
     */
    private void setLayoutParams(ShowingView showingView)
    {
        Object data = showingView.getTag();
        IShowing showing = (IShowing) data;
        long duration = showing.getDuration();
        ViewGroup.LayoutParams params = showingView.getLayoutParams();

        int width = (int) (duration / 1000) * _pixelsPerHour / 3600;

        if (width != params.width)
        {
            // The width calculation has changed, so make sure we propagate that
            // through the view.
            params.width = width;
            showingView.setLayoutParams(params);
        }
    }

    /**
     * Obtains the view from the Adapter, sized and laid out at its position in
     * the grid.
     * 
     * @param position The position to obtain the view.
     * @return The view to add back into the row, or null if it could not be obtained.
     ******************************************************************************* 
     */
    private ShowingView obtainView(int position)
    {
        ShowingView showingView;

        try
        {
            showingView = (ShowingView) _adapter.getView(position,
                                                         popView(),
                                                         this);
        }
        catch (Exception e)
        {
            // The adapter's cursor may have been closed while the view was being
            // obtained.
            Log.w(TAG, "Exception in obtainView.  Cursor probably went out of window when the cursor is closed.", e);
            return null;
        }

        setLayoutParams(showingView);

        // Set the position so the view content can be adjusted based on the
        // position in the whole program list as opposed to on the left edge of
        // the physical window.
        showingView.setPosition(position);

        // Request layout so we can call layout for horizontal adjustments.
        showingView.measure(
                MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(getHeight(), MeasureSpec.EXACTLY));

        int start = _pixelsPerHour * (int) (showingView.getStart() / 1000) / 3600;
        int end = start
                + _pixelsPerHour * (int) (showingView.getDuration() / 1000) / 3600;

        if (start < 0)
        {
            start = 0;
        }

        showingView.layout(start, 0, end, showingView.getMeasuredHeight());

        return showingView;
    }

    /**
     * Called internally to add views to the program list.
     * 
     * @param child The child to add.
     ******************************************************************************* 
     */
    private void addShowing(ShowingView child, boolean addToFront)
    {
        ViewGroup.LayoutParams params = child.getLayoutParams();
        if (params == null)
        {
            params = new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        // Measure and layout the view.  The left and right bounds of the view will
        // be specified so that we can now restricted the bounds of the text view
        // which we wouldn't know if it was layed out in onLayout().
        child.measure(
                MeasureSpec.makeMeasureSpec(child.getRight() - child.getLeft(),
                        MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(getHeight(), MeasureSpec.EXACTLY));
        addViewInLayout(child, addToFront ? 0 : -1, params, false);
        child.layout(child.getLeft(), child.getTop(), child.getRight(),
                child.getBottom());
    }

    /**
     * Sets the position of this list.
     * 
     * @param position The new position.
     ******************************************************************************* 
     */
    public void setPosition(int position)
    {
        _position = position;
    }

    /**
     * Gets the position of this list.
     * 
     * @return The position of this list.
     ******************************************************************************* 
     */
    public int getPosition()
    {
        return _position;
    }

    // ================================================================
    // android.widget.AdapterView Methods
    // ================================================================

    @Override
    public ShowingListCursorAdapter getAdapter()
    {
        return _adapter;
    }

    @Override
    public void setAdapter(ShowingListCursorAdapter adapter)
    {
        if (_adapter != adapter)
        {
            _adapter = adapter;
            requestLayout();
        }
    }

    @Override
    public View getSelectedView()
    {
        return null;
    }

    @Override
    public void setSelection(int position)
    {
        // Do nothing.
    }

    // ================================================================
    // Clear and cache methods
    // ================================================================

    /**
     * Cache and remove the given range of views.
     *******************************************************************************
     */
    private void removeAndCacheViews(int start, int count)
    {
        for (int i = start; i < start + count; i++)
        {
            ShowingView viewValue = (ShowingView) getChildAt(i);
            pushView(viewValue);
        }
        removeViewsInLayout(start, count);
    }

    /**
     * Remove all current views.
     *******************************************************************************
     */
    public void removeAndCacheAllViews()
    {
        removeAndCacheViews(0, getChildCount());
    }

    /**
     * Push a view onto the view stack for reuse.
     * 
     * @param view The view that was displayed.
     *******************************************************************************
     */
    private void pushView(ShowingView view)
    {
        _viewStack.pushView(view);
    }

    /**
     * Pop a cached view from the view stack.
     * 
     * @return the view that is available or null if no view is cached
     *******************************************************************************
     */
    private ShowingView popView()
    {
        ShowingView viewToPopNow = _viewStack.popView();
        if (viewToPopNow != null)
        {
            // Set the view back to its standard position.
            viewToPopNow.resetContentPosition();
            viewToPopNow.invalidate();
        }
        return viewToPopNow;
    }
}
