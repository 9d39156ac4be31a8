/*
 * Vertical list of guide rows, one ShowingList per channel, placed inside an outer vertical scroll
 * view and a horizontal scroll view that it looks up by id in the root view. A
 * ChannelListCursorAdapter supplies and binds the rows, and the row height together with the
 * vertical scroll offset decides which rows count as visible. Cursor swaps go through the
 * superclass, then refresh the adapter's sort order and section indexer and the fast scroller's
 * sections. When fast scrolling is enabled, onScroll feeds the fast scroller the scroll state and
 * draw paints it over the list. setFragment must be called before measuring, selection or channel
 * refreshes, since all of them read the controller through it.
 */
package com.brivivik.whs.views.guide.grid;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.brivivik.whs.R;
import com.brivivik.whs.model.guide.protocols.IStationBase;
import com.brivivik.whs.views.guide.GuideHorizontalView;
import com.brivivik.whs.views.guide.GuideVerticalScrollView;
import com.brivivik.whs.views.utils.guide.CursorCache;

import java.util.ArrayList;
import java.util.HashSet;

public class ChannelList extends ChannelAdapterView<ChannelListCursorAdapter> {

    static final String TAG = ChannelList.class.getSimpleName();

    private ChannelListCursorAdapter _adapter;
    private View _scrollOverlay;
    private Rect _onLayoutRect = new Rect();
    /**
     * Gives access to the guide view and the grid controller; it stays null until setFragment, so
     * onMeasure, setSelection and createChannel need it set first.
     */
    private IGridFragmentController _guideTab; // containing fragment tab
    private GuideHorizontalView _horizontalScroll = null;
    private GuideFastScroller _fastScroller = null;
    HashSet<Integer> _loaderIDSet = new HashSet<>();



    public ChannelList(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle, ChannelList.class.getSimpleName());
        init();
    }

    public ChannelList(Context context, AttributeSet attrs) {
        super(context, attrs, ChannelList.class.getSimpleName());
        init();
    }

    public ChannelList(Context context) {
        super(context, ChannelList.class.getSimpleName());
        init();
    }

    private void init() {
        Log.i(TAG, "init");
        // A ViewGroup that will not draw can have its own draw pass skipped, and then the draw
        // override that paints the fast scroller would not run.
        setWillNotDraw(false);
    }

    public GuideFastScroller getFastScroller() {
        return _fastScroller;
    }

    @Override
    public ChannelListCursorAdapter getAdapter() {
        return _adapter;
    }

    @Override
    public void setAdapter(ChannelListCursorAdapter gridRowAdapter) {
        this._adapter = gridRowAdapter;
        // A new adapter changes every row, so a layout pass is requested to rebuild them.
        this.requestLayout();
    }

    @Override
    public View getSelectedView() {
        return null;
    }

    @Override
    public void setSelection(int viewPosition) {
        // Row index times row height gives the target offset, clamped so the last page stays full:
        // if getMaxScroll returns 5000 and the viewport is 800 px high, row 45 at 100 px maps to
        // 4500 and is pulled back to 4200.
        int scrollY = viewPosition * getChildHeight();
        int height = _guideTab.getGuideView().getVerticalScroll().getHeight();
        if (scrollY > getMaxScroll() - height)
            scrollY = getMaxScroll() - height;
        // The vertical scroll view and the view it keeps in sync are both moved to the same
        // offset, so they stay aligned.
        _verticalScroll.scrollTo(0, scrollY);
        _verticalScroll.getSyncVerticalScrollView().scrollTo(0, scrollY);
    }

    public int getSelection() {
        // Integer division gives the row whose band holds the top edge: scrollY 250 with 100 px
        // rows gives row 2.
        return _verticalScroll.getScrollY() / getChildHeight();
    }

    /**
     * Refreshes the row of one channel. If no row is built for it, one is created only when its
     * position falls in the visible range; otherwise the existing row is rebound from the cursor
     * and relaid out when visible.
     */
    public void createChannel(int channelID) {
        if (_adapter.getCursor() == null) {
            Log.w(TAG, "createChannel Adapter cursor is null");
            return;
        }

        if (_adapter.getCursor().getCount() == 0)
            return;

        View view = findViewWithChannelID(channelID);
        CursorCache cursorCache = _guideTab.getGridController().getCursorCache();
        // A negative cursor position stops the method only when no row exists for the channel.
        int cursorPosition = cursorCache.getCursorPosition(channelID);

        _verticalScroll = getVerticalScrollView();
        int scrollTop = _verticalScroll.getScrollY();
        int scrollBottom = scrollTop + _verticalScroll.getHeight();

        int childHeight = getChildHeight();
        // A zero row height would make the divisions below throw.
        if (childHeight == 0)
            return;

        // Visible range in rows, both ends inclusive: scrollY 300 and height 800 with 100 px rows
        // give rows 3 to 11.
        int topChildPosition = scrollTop / childHeight;
        int bottomChildPositon = scrollBottom / childHeight;

        if (null == view) {
            if (cursorPosition < 0)
                return;
            // The cursor position is mapped to a position among the shown rows before it is
            // compared with the visible range.
            int viewPosition = getPositionInView(cursorPosition);
            if (viewPosition >= topChildPosition && viewPosition <= bottomChildPositon) {
                createChannel(topChildPosition, viewPosition);
            }
            return;
        }

        if (_adapter != null) {
        }

        int position = getPosition(view);
        // The shared cursor must sit on this row's position before bindView reads from it.
        _adapter.getCursor().moveToPosition(position);

        _adapter.bindView(view, view.getContext(), _adapter.getCursor());
        // forceLayout marks the row for relayout even off screen; requestLayout below, which asks
        // the parent for a new layout pass, runs only for a visible row.
        view.forceLayout();

        int viewPosition = getPositionInView(cursorPosition);
        if (viewPosition >= topChildPosition && viewPosition <= bottomChildPositon) {
            view.requestLayout();
        }
    }

    @Override
    protected View createChannel(int topChildPosition, int viewPosition) {
        ShowingList current = (ShowingList) super.createChannel(topChildPosition, viewPosition);
        return current;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (!isPaintDisabled()) {
            getLocalVisibleRect(_onLayoutRect);
            // Only the part of the list visible on screen is passed to the superclass, so the rows
            // it updates are those in that band.
            super.updateViews(_onLayoutRect.top, _onLayoutRect.bottom);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        _verticalScroll = getVerticalScrollView();

        /**
         * Set the guide view width using the controller's data
         */
        int width = _guideTab.getGridController().getPixelsPerHour() * 14 * 24;
        // Height comes from the outer scroll view's height; the width above spans 14 days of 24
        // hours at the controller's pixels per hour, so 200 px per hour gives 67200 px.
        int height = calcMeasuredHeight(widthMeasureSpec, heightMeasureSpec, _verticalScroll.getHeight());
        setMeasuredDimension(width, height);
        setWidthMeasureSpec(widthMeasureSpec);
        onPostMeasure(width, height);
    }

    public void setFragment(IGridFragmentController guideFragment) {
        _guideTab = guideFragment;
    }

    /**
     * Rounds a scroll offset to the nearest row boundary, with half a row or more rounding up:
     * with 100 px rows 249 snaps to 200 and 250 to 300. An empty adapter returns the offset
     * unchanged.
     */
    public int getVerticalSnap(int scrollY) {
        if (_adapter.getCount() != 0) {
            int childHeight = getChildHeight();
            int offset = scrollY % childHeight;
            if (offset < getChildHeight() / 2) {
                scrollY -= offset;
            } else {
                scrollY += childHeight - offset;
            }
        }
        return scrollY;
    }

    /**
     * The sort order is set before updateCursorMap, so the indexer is built for the new cursor
     * under the new order; then the fast scroller reloads its sections.
     */
    public Cursor swapCursor(Cursor cursor, ArrayList<Integer> hiddenSums, IStationBase.EStationSort eStationSort) {
        Cursor old = super.swapCursor(cursor, hiddenSums);
        _adapter.setSortOrder(eStationSort);
        _adapter.updateCursorMap(cursor);
        // Fast scrolling must be enabled before a swap, as the fast scroller is used here without
        // a null check.
        _fastScroller.onSectionsChanged();
        return old;
    }

    @Override
    public Cursor swapCursor(Cursor cursor, ArrayList<Integer> hiddenSums) {
        Cursor old = super.swapCursor(cursor, hiddenSums);
        _fastScroller.onSectionsChanged();
        return old;
    }


    @Override
    public boolean isInScrollingContainer() {
        return false;
    }


    /**
     * First visible row and visible count come from the first and last children: children at
     * positions 4 through 12 give 4 and 9, passed with the shown row count. With no children, both
     * are 0.
     */
    public void onScroll() {
        if (isPaintDisabled())
            return;
        View child = getChildAt(0);
        int firstVisibleItem = 0;
        int visibleItemCount = 0;
        if (null != child) {
            firstVisibleItem = getPositionInView(child);
            visibleItemCount = getPositionInView(getChildAt(getChildCount() - 1)) - firstVisibleItem + 1;
        }
        int totalItemCount = getVisibleCount();
        getFastScroller().onScroll(firstVisibleItem, visibleItemCount, totalItemCount);
    }

    public void reportScrollStateChange(int scrollStateIdle) {
        // no-op
    }

    /**
     * The fast scroller is created only once and draws into drawView; disabling stops it and drops
     * the reference, which draw checks for.
     */
    public void setFastScrollEnabled(boolean enabled, View drawView) {
        if (enabled) {
            if (_fastScroller == null) {
                _fastScroller = new GuideFastScroller(getContext(), this, drawView);
            }
        } else {
            if (_fastScroller != null) {
                _fastScroller.stop();
                _fastScroller = null;
            }
        }
    }

    /**
     * Releases the fast scroller and the cached overlay view; a later draw looks the overlay up
     * again.
     */
    public void detach() {
        Log.i(TAG, "detach");
        if (_fastScroller != null) {
            _fastScroller.detach();
            _fastScroller = null;
        }
        _scrollOverlay = null;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (_fastScroller != null) {
            boolean intercepted = false;
            if (intercepted) {
                return true;
            }
        }

        return super.onTouchEvent(event);
    }

    @Override
    public GuideVerticalScrollView getVerticalScrollView() {
        // Looked up by id in the root view on first use and cached for later calls.
        if (null == _verticalScroll) {
            _verticalScroll = (GuideVerticalScrollView) getRootView().findViewById(R.id.GuideVerticalScroll);
        }
        return _verticalScroll;
    }

    @Override
    public GuideHorizontalView getHorizontalScrollView() {
        if (null == _horizontalScroll) {
            _horizontalScroll = (GuideHorizontalView) getRootView().findViewById(R.id.GuideHorizontalScroll);
        }
        return _horizontalScroll;
    }


    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);

        // Makes sure the overlay is looked up before its left edge goes to the fast scroller,
        // which draws at the current horizontal and vertical scroll offsets.
        getScrollOverlay();
        if (_fastScroller != null)
            _fastScroller.drawToChannelList(canvas, getHorizontalScrollView().getScrollX(),
                    getVerticalScrollView().getScrollY(), _scrollOverlay.getLeft());

    }

    private View getScrollOverlay() {
        if (null == _scrollOverlay) {
            _scrollOverlay = getRootView().findViewById(R.id.GuideVerticalFastScroll);
        }
        return _scrollOverlay;
    }

    /**
     * Returns the position for the first rendered view in the list
     */
    public int getTopChildPosition() {
        int childHeight = getChildHeight();
        // A zero row height returns row 0 instead of dividing.
        if (childHeight == 0)
            return 0;
        else {
            _verticalScroll = getVerticalScrollView();

            int top = _verticalScroll.getScrollY();
            int topChildPosition = top / childHeight;

            return topChildPosition;
        }
    }

    /**
     * Returns the position for the last rendered view in the list
     */
    public int getBottomChildPosition() {
        int childHeight = getChildHeight();
        if (childHeight == 0)
            return 0;
        else {
            _verticalScroll = getVerticalScrollView();
            int bottom = _verticalScroll.getScrollY() + _verticalScroll.getHeight();

            // Bottom edge of the viewport divided by row height: scrollY 300 and height 800 with
            // 100 px rows give 11, a row that may be only partly shown.
            int bottomChildPosition = bottom / childHeight;
            return bottomChildPosition;
        }
    }

    @Override
    protected int getChildHeight() {
        if (getChildCount() > 0) {
            return super.getChildHeight();
        }

        // With no children yet, the height comes from measuring the adapter's single cached
        // unbound view, so row positions can be computed before any row is laid out.
        View child = _adapter.getUnboundView(this, getContext());
        measureChild(child, child.getLayoutParams());
        return child.getMeasuredHeight();
    }

}
