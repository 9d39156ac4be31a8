package com.brivivik.whs.views.utils;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.Scroller;

import java.util.LinkedList;

/**
 * Horizontally scrolling list of adapter views, dragged and flung with the finger; only the views
 * on screen exist, and views scrolled out are handed back to the adapter for reuse. All items are
 * taken to be as wide as the first one, so item i starts at i times that width. A tap reports the
 * item to the OnItemClickListener.
 */
public class HorizontalListView extends AdapterView<ListAdapter>
{
    private static final String TAG = HorizontalListView.class.getSimpleName();

    private ListAdapter _adapter;
    /** Width of every item; 0 until the first item has been measured. */
    private int _itemWidth;
    /** Content offset at the left edge; negative when an edge inset shows space before item 0. */
    private int _scrollX;
    /** Adapter position of child 0. */
    private int _firstPosition;
    private int _pendingSelection = -1;
    private boolean _dragging;
    /** A fling or smooth scroll is running on _scroller. */
    private boolean _settling;
    /** The current touch stopped a running fling or smooth scroll. */
    private boolean _interrupted;
    private Scroller _scroller;
    private GestureDetector _gestureDetector;
    private LinkedList<View> _recycled = new LinkedList<View>();

    private DataSetObserver _observer = new DataSetObserver()
    {
        @Override
        public void onChanged()
        {
            resetList();
        }

        @Override
        public void onInvalidated()
        {
            resetList();
        }
    };

    private Runnable _layoutRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            requestLayout();
        }
    };

    private Runnable _scrollFinishedRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            onScrollFinished();
        }
    };

    public HorizontalListView(Context context)
    {
        super(context);
        init();
    }

    public HorizontalListView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init();
    }

    public HorizontalListView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        init();
    }

    private void init()
    {
        _scroller = new Scroller(getContext());
        _gestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener()
        {
            @Override
            public boolean onDown(MotionEvent e)
            {
                _interrupted = _settling;
                _scroller.forceFinished(true);
                _settling = false;
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
            {
                if (!_dragging)
                {
                    // A mostly vertical move is left to the parent.
                    if (Math.abs(distanceX) < Math.abs(distanceY))
                    {
                        return false;
                    }
                    _dragging = true;
                    if (getParent() != null)
                    {
                        getParent().requestDisallowInterceptTouchEvent(true);
                    }
                    onScrollStarted();
                }
                _scrollX += (int) distanceX;
                requestLayout();
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
            {
                if (!_dragging)
                {
                    return false;
                }
                _scroller.fling(_scrollX, 0, (int) -velocityX, 0, getMinScrollX(), getMaxScrollX(), 0, 0);
                _settling = true;
                requestLayout();
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e)
            {
                if (getOnItemClickListener() == null)
                {
                    return false;
                }
                Rect rect = new Rect();
                for (int i = 0; i < getChildCount(); i++)
                {
                    View child = getChildAt(i);
                    child.getHitRect(rect);
                    if (rect.contains((int) e.getX(), (int) e.getY()))
                    {
                        int position = _firstPosition + i;
                        performItemClick(child, position, _adapter.getItemId(position));
                        return true;
                    }
                }
                return false;
            }
        });
    }

    @Override
    public ListAdapter getAdapter()
    {
        return _adapter;
    }

    @Override
    public void setAdapter(ListAdapter adapter)
    {
        if (_adapter != null)
        {
            _adapter.unregisterDataSetObserver(_observer);
        }
        _adapter = adapter;
        if (_adapter != null)
        {
            _adapter.registerDataSetObserver(_observer);
        }
        _recycled.clear();
        _scrollX = 0;
        resetList();
    }

    @Override
    public View getSelectedView()
    {
        return null;
    }

    /**
     * Scrolls, without animation, so that the item sits at the start (or at the snap position of
     * a subclass). Applied at the next layout.
     */
    @Override
    public void setSelection(int position)
    {
        _pendingSelection = position;
        requestLayout();
    }

    @Override
    public int getPositionForView(View view)
    {
        int index = indexOfChild(view);
        return index < 0 ? INVALID_POSITION : _firstPosition + index;
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams()
    {
        return new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev)
    {
        boolean wasDragging = _dragging;
        // Once a drag has started the children no longer get the touch.
        boolean handled = wasDragging || super.dispatchTouchEvent(ev);
        handled |= _gestureDetector.onTouchEvent(ev);
        if (!wasDragging && _dragging)
        {
            MotionEvent cancel = MotionEvent.obtain(ev);
            cancel.setAction(MotionEvent.ACTION_CANCEL);
            super.dispatchTouchEvent(cancel);
            cancel.recycle();
        }
        int action = ev.getActionMasked();
        if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && _dragging)
        {
            _dragging = false;
            // After a fling, onLayout reports the end once the scroller stops.
            if (!_settling)
            {
                notifyScrollFinished();
            }
        }
        else if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && _interrupted)
        {
            _interrupted = false;
            notifyScrollFinished();
        }
        return handled;
    }

    /**
     * A height that is not exact (wrap_content) becomes the height of the first item.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY && _adapter != null && _adapter.getCount() > 0)
        {
            View child = obtainView(0);
            child.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            recycle(child);
            int height = child.getMeasuredHeight() + getPaddingTop() + getPaddingBottom();
            setMeasuredDimension(getMeasuredWidth(), resolveSize(height, heightMeasureSpec));
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom)
    {
        super.onLayout(changed, left, top, right, bottom);
        if (changed)
        {
            clearChildren();
            _itemWidth = 0;
        }
        int count = _adapter == null ? 0 : _adapter.getCount();
        if (count == 0)
        {
            clearChildren();
            return;
        }
        if (_itemWidth == 0)
        {
            View child = obtainView(0);
            measureItem(child);
            _itemWidth = child.getMeasuredWidth();
            recycle(child);
            if (_itemWidth == 0)
            {
                return;
            }
        }

        boolean scrollFinished = false;
        if (_pendingSelection >= 0)
        {
            _scrollX = getPositionX(Math.min(_pendingSelection, count - 1));
            _pendingSelection = -1;
            _scroller.forceFinished(true);
            _settling = false;
            scrollFinished = true;
        }
        if (_settling)
        {
            if (_scroller.computeScrollOffset())
            {
                _scrollX = _scroller.getCurrX();
            }
            else
            {
                _settling = false;
                scrollFinished = !_dragging;
            }
        }
        _scrollX = clampScrollX(_scrollX);

        fillChildren(count);

        if (_settling)
        {
            postOnAnimation(_layoutRunnable);
        }
        if (scrollFinished)
        {
            notifyScrollFinished();
        }
    }

    /**
     * Posted, so that a subclass may start a new scroll from onScrollFinished.
     */
    private void notifyScrollFinished()
    {
        removeCallbacks(_scrollFinishedRunnable);
        post(_scrollFinishedRunnable);
    }

    /**
     * Keeps the children for positions first..last, reusing those already there, and places them.
     */
    private void fillChildren(int count)
    {
        int first = Math.max(0, (int) Math.floor((double) _scrollX / _itemWidth));
        int last = Math.min(count - 1, (int) Math.floor((double) (_scrollX + getContentWidth() - 1) / _itemWidth));
        if (last < first)
        {
            clearChildren();
            return;
        }
        while (getChildCount() > 0 && _firstPosition < first)
        {
            removeChildAt(0);
            _firstPosition++;
        }
        while (getChildCount() > 0 && _firstPosition + getChildCount() - 1 > last)
        {
            removeChildAt(getChildCount() - 1);
        }
        if (getChildCount() == 0)
        {
            _firstPosition = first;
        }
        while (_firstPosition > first)
        {
            _firstPosition--;
            addChild(_firstPosition, 0);
        }
        while (_firstPosition + getChildCount() - 1 < last)
        {
            addChild(_firstPosition + getChildCount(), -1);
        }
        for (int i = 0; i < getChildCount(); i++)
        {
            View child = getChildAt(i);
            int childLeft = getPaddingLeft() + (_firstPosition + i) * _itemWidth - _scrollX;
            child.layout(childLeft, getPaddingTop(), childLeft + child.getMeasuredWidth(), getPaddingTop() + child.getMeasuredHeight());
        }
    }

    private void addChild(int position, int index)
    {
        View child = obtainView(position);
        LayoutParams params = child.getLayoutParams();
        if (params == null)
        {
            params = generateDefaultLayoutParams();
        }
        addViewInLayout(child, index, params, true);
        measureItem(child);
    }

    private void removeChildAt(int index)
    {
        View child = getChildAt(index);
        removeViewInLayout(child);
        recycle(child);
    }

    private void clearChildren()
    {
        while (getChildCount() > 0)
        {
            removeChildAt(0);
        }
    }

    private View obtainView(int position)
    {
        return _adapter.getView(position, _recycled.poll(), this);
    }

    private void recycle(View view)
    {
        // Views are only reused when the adapter has a single view type.
        if (_adapter.getViewTypeCount() == 1)
        {
            _recycled.add(view);
        }
    }

    private void measureItem(View child)
    {
        LayoutParams params = child.getLayoutParams();
        if (params == null)
        {
            params = generateDefaultLayoutParams();
        }
        int available = getHeight() - getPaddingTop() - getPaddingBottom();
        int heightSpec = params.height >= 0 ? MeasureSpec.makeMeasureSpec(params.height, MeasureSpec.EXACTLY)
                : MeasureSpec.makeMeasureSpec(available, params.height == LayoutParams.MATCH_PARENT ? MeasureSpec.EXACTLY : MeasureSpec.AT_MOST);
        int widthSpec = params.width >= 0 ? MeasureSpec.makeMeasureSpec(params.width, MeasureSpec.EXACTLY)
                : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        child.measure(widthSpec, heightSpec);
    }

    private void resetList()
    {
        removeAllViewsInLayout();
        _itemWidth = 0;
        // Re-evaluates the empty view against the new data.
        if (getEmptyView() != null)
        {
            setEmptyView(getEmptyView());
        }
        requestLayout();
        invalidate();
    }

    private int getMinScrollX()
    {
        return -getEdgeInset();
    }

    private int getMaxScrollX()
    {
        int count = _adapter == null ? 0 : _adapter.getCount();
        return Math.max(getMinScrollX(), count * _itemWidth - getContentWidth() + getEdgeInset());
    }

    private int clampScrollX(int x)
    {
        return Math.max(getMinScrollX(), Math.min(getMaxScrollX(), x));
    }

    protected int getContentWidth()
    {
        return getWidth() - getPaddingLeft() - getPaddingRight();
    }

    protected int getItemWidth()
    {
        return _itemWidth;
    }

    /**
     * Space a subclass leaves before the first and after the last item, so that those items can
     * scroll to its snap position. 0 here.
     */
    protected int getEdgeInset()
    {
        return 0;
    }

    /**
     * Scroll offset that puts the item at the start of the content, moved by the edge inset.
     */
    protected int getPositionX(int position)
    {
        return position * _itemWidth - getEdgeInset();
    }

    /**
     * The item nearest to the position getPositionX gives, judging by the current offset.
     */
    protected int getNearestPosition()
    {
        int count = _adapter == null ? 0 : _adapter.getCount();
        if (_itemWidth == 0 || count == 0)
        {
            return 0;
        }
        int position = Math.round((float) (_scrollX + getEdgeInset()) / _itemWidth);
        return Math.max(0, Math.min(count - 1, position));
    }

    /**
     * Animates to the offset x, kept inside the scroll range.
     * @return false when already there, so nothing moves
     */
    protected boolean smoothScrollToX(int x)
    {
        int target = clampScrollX(x);
        if (target == _scrollX)
        {
            return false;
        }
        _scroller.startScroll(_scrollX, 0, target - _scrollX, 0);
        _settling = true;
        requestLayout();
        return true;
    }

    /** Called when a drag starts. */
    protected void onScrollStarted()
    {
    }

    /** Called when the list comes to rest after a drag, fling, smooth scroll or setSelection. */
    protected void onScrollFinished()
    {
    }
}
