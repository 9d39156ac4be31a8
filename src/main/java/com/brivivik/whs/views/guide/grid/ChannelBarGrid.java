package com.brivivik.whs.views.guide.grid;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;

import com.brivivik.whs.R;
import com.brivivik.whs.views.guide.GuideVerticalScrollView;
import com.brivivik.whs.views.guide.VerticalScrollListener;

/**
 * Shadow of GuideGrid. Shows current channels list.
 */
public class ChannelBarGrid extends FrameLayout implements VerticalScrollListener {

    //"Log tag"
    private static final String TAG = ChannelBarGrid.class.getSimpleName();

    /**
     * Created in code and added as the only child. The grid's XML attributes are forwarded to it.
     */
    ChannelBarList _channelBarList;
    GuideVerticalScrollView _verticalScroll; // parent container of _channelBarList
    GuideVerticalScrollView _mainVerticalScroll;

    public ChannelBarGrid(Context context) {
        super(context);
        init(context, null);
    }

    public ChannelBarGrid(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public ChannelBarGrid(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        // create and insert the ChannelBarList
        _channelBarList = new ChannelBarList(context, attrs);
        addView(_channelBarList);
    }

	/**
	 * Registers the channel bar and program grid scroll views so
	 * that they scroll in tandem.
	 * 
	 * @param guideFragment
	 */
    public void attach(IGridFragmentController guideFragment, View fragmentView) {
 
        Log.i(TAG, "attach");

        _verticalScroll = (GuideVerticalScrollView) fragmentView.findViewById(R.id.GuideChannelBarVerticalScroll); // get the ChannelBar scroll view
        // This grid listens to the channel bar scroll view and passes its scroll range to the
        // list.
        _verticalScroll.addVerticalScrollListener(this); // everything else will be slave to this object

        _mainVerticalScroll = (GuideVerticalScrollView) fragmentView.findViewById(R.id.GuideVerticalScroll); // get the main grid scroll view
        // The main grid scroll view gets a no-op listener.
        _mainVerticalScroll.addVerticalScrollListener(new VerticalScrollListener() {
            @Override public void onVerticalScroll(int top, int bottom) { /* do nothing */ }
        });

        // sync the two scrollers
        _mainVerticalScroll.setSyncScroller(_verticalScroll);
        // Each scroll view is set as the other's sync scroller, so scrolling either one moves
        // both.
        _verticalScroll.setSyncScroller(_mainVerticalScroll);

        requestLayout();

    }

    /**
     * Clears the sync scroller on both vertical scroll views.
     */
    public void detach() {
        Log.i(TAG, "detach");

        // Sync links are cleared before the references are dropped. Calling attach again is needed
        // before the scroll views are used.
        _verticalScroll.setSyncScroller(null);
        _mainVerticalScroll.setSyncScroller(null);

        _verticalScroll = null;
        _mainVerticalScroll = null;
    }

    @Override
    public void onVerticalScroll(int top, int bottom) {
        _channelBarList.onVerticalScroll(top, bottom);
    }

    /**
     * Gets access to the associated channel bar list view.
     * @return
     */
    public ChannelBarList getChannelBarList() {
        return _channelBarList;
    }
    
}
