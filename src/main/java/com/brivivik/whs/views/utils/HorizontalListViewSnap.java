package com.brivivik.whs.views.utils;

import android.content.Context;
import android.util.AttributeSet;

/**
 * HorizontalListView that always comes to rest with one item in the snap position: the centre of
 * the list when snapping to centre, else its start. That item is the selected one; the listener
 * hears when an item settles there and when a drag moves it away.
 */
public class HorizontalListViewSnap extends HorizontalListView
{
    private boolean _snappingToCenter;
    private IHorizontalListViewSnapListener _snapListener;

    public HorizontalListViewSnap(Context context)
    {
        super(context);
    }

    public HorizontalListViewSnap(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public HorizontalListViewSnap(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    public void setSnappingToCenter(boolean snappingToCenter)
    {
        _snappingToCenter = snappingToCenter;
        requestLayout();
    }

    public void setSnapListener(IHorizontalListViewSnapListener snapListener)
    {
        _snapListener = snapListener;
    }

    @Override
    public int getSelectedItemPosition()
    {
        return getNearestPosition();
    }

    @Override
    protected int getEdgeInset()
    {
        return _snappingToCenter ? Math.max(0, (getContentWidth() - getItemWidth()) / 2) : 0;
    }

    @Override
    protected void onScrollStarted()
    {
        if (_snapListener != null)
        {
            _snapListener.onItemUnSelected();
        }
    }

    @Override
    protected void onScrollFinished()
    {
        // Either moves on to the snap position, which ends here again, or reports the item.
        if (!smoothScrollToX(getPositionX(getNearestPosition())) && _snapListener != null)
        {
            _snapListener.onItemSelected();
        }
    }
}
