/*
 * Lays out channel-bar rows from a ChannelBarCursorAdapter inside the channel bar's own vertical
 * scroll view. Its measured height comes from calcMeasuredHeight using that scroll view's height,
 * and after each layout it passes the currently visible top and bottom to updateViews. Item height
 * comes from an existing child, or from measuring the adapter's unbound view when no children
 * exist yet. Selection is not supported: getSelectedView returns null and setSelection does
 * nothing.
 */
package com.brivivik.whs.views.guide.grid;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.brivivik.whs.R;
import com.brivivik.whs.views.guide.GuideVerticalScrollView;

public class ChannelBarList extends ChannelAdapterView<ChannelBarCursorAdapter> {

    private ChannelBarCursorAdapter _adapter;

	public ChannelBarList(Context context) {
		super(context, ChannelBarList.class.getName());
	}

	public ChannelBarList(Context context, AttributeSet attrs) {
		super(context, attrs, ChannelBarList.class.getName());
	}

	public ChannelBarList(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle, ChannelBarList.class.getName());
	}

	@Override
	public ChannelBarCursorAdapter getAdapter() {
		return _adapter;
	}

	@Override
	public void setAdapter(ChannelBarCursorAdapter adapter) {
		_adapter = adapter;
		// Requests a layout so that the next pass runs against the new adapter.
		requestLayout();
	}

	@Override
	public View getSelectedView() {
		return null;
	}

	@Override
	public void setSelection(int position) {		
	}

    private Rect _onLayoutRect = new Rect();

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) 
    {
    
        super.onLayout(changed, l, t, r, b);

        if(!isPaintDisabled()) {

            // Gets the part of this view visible within its scroll parent, in its own coordinates.
            getLocalVisibleRect(_onLayoutRect);
            super.updateViews(_onLayoutRect.top, _onLayoutRect.bottom);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Edit mode is skipped because the scroll view lookup needs the real view tree.
        if(!isInEditMode())
        {
            // Resolved through getVerticalScrollView, which searches the root view once and caches
            // the result.
            _verticalScroll = getVerticalScrollView();

            int width = getMeasuredWidth();
            int height = calcMeasuredHeight(widthMeasureSpec, heightMeasureSpec, _verticalScroll.getHeight());

            setMeasuredDimension(width, height);

            setWidthMeasureSpec(widthMeasureSpec);

            onPostMeasure(width, height);
        }
    }

    /**
     * Gets the vertical scroll view.
     * @return
     */
    @Override
    public GuideVerticalScrollView getVerticalScrollView() {

        if ( _verticalScroll == null) {
            // get the vertical scroller
            _verticalScroll = (GuideVerticalScrollView) getRootView().findViewById(R.id.GuideChannelBarVerticalScroll);
        }

        return _verticalScroll;
    }

    /**
     * Gets the height of a child item.
     * @return
     */
    @Override
    protected int getChildHeight()
    {
        int childHeight;
        View child;

        if(getChildCount() > 0 )
        {
            //Get child height
            childHeight = super.getChildHeight();
        }
        else
        {
            //Measure child height
            child = _adapter.getUnboundView(this, getContext());
            // With no children yet, the adapter must already be set, since its unbound view
            // provides the sample row height.
            measureChild(child, child.getLayoutParams());

            //Get measured height
            childHeight = child.getMeasuredHeight();
        }

        return childHeight;
    }
}
