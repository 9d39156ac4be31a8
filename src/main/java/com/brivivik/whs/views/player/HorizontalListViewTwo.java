package com.brivivik.whs.views.player;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.brivivik.whs.views.utils.HorizontalListView;

/**
 * HorizontalListView that can bring an item to its centre. With setCenterList(true) there is
 * room before the first and after the last item, so every item can be centred.
 */
public class HorizontalListViewTwo extends HorizontalListView
{
    private boolean _centerList;

    public HorizontalListViewTwo(Context context)
    {
        super(context);
    }

    public HorizontalListViewTwo(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public HorizontalListViewTwo(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    public void setCenterList(boolean centerList)
    {
        _centerList = centerList;
        requestLayout();
    }

    @Override
    protected int getEdgeInset()
    {
        return _centerList ? Math.max(0, (getContentWidth() - getItemWidth()) / 2) : 0;
    }

    /**
     * Scrolls smoothly until the given child view is in the middle of the list (as far as the
     * scroll range allows).
     */
    public void centerOnItem(View view)
    {
        int position = getPositionForView(view);
        if (position != INVALID_POSITION)
        {
            smoothScrollToX(position * getItemWidth() - (getContentWidth() - getItemWidth()) / 2);
        }
    }
}
