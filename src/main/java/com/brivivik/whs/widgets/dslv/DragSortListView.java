package com.brivivik.whs.widgets.dslv;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * List whose rows are reordered by dragging. A touch on a row's drag handle (the view whose id the
 * layout gives in the attribute drag_handle_id) lifts the row; a layout naming no handle lifts it with
 * a long press instead. The row, drawn by the float view manager, follows the finger while the other
 * rows make room for it and the list scrolls near its top and bottom. On release the adapter, when it
 * is a {@link DropListener}, is told the old and new positions.
 */
public class DragSortListView extends ListView {

    /**
     * Told where a dragged row was dropped. Positions do not count header rows.
     */
    public interface DropListener {

        void drop(int from, int to);
    }

    /** Delay between two steps of scrolling while the finger is near an edge, in ms. */
    private static final int AUTO_SCROLL_DELAY = 30;

    private final int _dragHandleId;
    private DropListener _dropListener;
    private SimpleFloatViewManager _floatViewManager = new SimpleFloatViewManager(this);
    private boolean _dragEnabled = true;

    /** The view drawn under the finger; non-null while a drag is on. */
    private View _floatView;
    private int _from;
    private int _to;
    private int _floatLeft;
    private int _floatTop;
    private int _floatHeight;
    /** Distance from the top of the dragged row to the finger. */
    private int _touchOffset;
    private int _lastY;

    private final Runnable _autoScroll = new Runnable() {
        @Override
        public void run() {
            if (_floatView != null) {
                int edge = getHeight() / 6;
                int step = _lastY < edge ? -_floatHeight / 2 : _lastY > getHeight() - edge ? _floatHeight / 2 : 0;

                if (step != 0) {
                    smoothScrollBy(step, AUTO_SCROLL_DELAY);
                    moveFloatView(_lastY);
                }
                postDelayed(this, AUTO_SCROLL_DELAY);
            }
        }
    };

    public DragSortListView(Context context, AttributeSet attrs) {
        super(context, attrs);

        int handleId = 0;
        for (int i = 0; i < attrs.getAttributeCount(); i++) {
            if ("drag_handle_id".equals(attrs.getAttributeName(i))) {
                handleId = attrs.getAttributeResourceValue(i, 0);
            }
        }
        _dragHandleId = handleId;

        if (_dragHandleId == 0) {
            setOnItemLongClickListener(new OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                    return startDrag(position - getHeaderViewsCount(), _lastY);
                }
            });
        }
    }

    /**
     * An adapter that is a {@link DropListener} gets the drops.
     */
    @Override
    public void setAdapter(ListAdapter adapter) {
        super.setAdapter(adapter);
        _dropListener = adapter instanceof DropListener ? (DropListener) adapter : null;
    }

    public void setFloatViewManager(SimpleFloatViewManager manager) {
        _floatViewManager = manager;
    }

    /**
     * While false no drag starts.
     */
    public void setDragEnabled(boolean enabled) {
        _dragEnabled = enabled;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        _lastY = (int) ev.getY();

        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN && _dragHandleId != 0
                        && startDrag(handlePosition((int) ev.getX(), _lastY), _lastY)) {
            return true;
        }
        return _floatView != null || super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        _lastY = (int) ev.getY();

        if (_floatView == null) {
            return super.onTouchEvent(ev);
        }

        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_UP:
                stopDrag(true);
                break;
            case MotionEvent.ACTION_CANCEL:
                stopDrag(false);
                break;
            default:
                moveFloatView(_lastY);
                break;
        }
        return true;
    }

    /**
     * @return the position (headers not counted) of the row whose drag handle is at x, y, or -1
     */
    private int handlePosition(int x, int y) {
        int position = pointToPosition(x, y);
        View handle = position == INVALID_POSITION ? null
                        : getChildAt(position - getFirstVisiblePosition()).findViewById(_dragHandleId);

        if (handle == null) {
            return -1;
        }

        Rect rect = new Rect();
        handle.getDrawingRect(rect);
        offsetDescendantRectToMyCoords(handle, rect);
        return rect.contains(x, y) ? position - getHeaderViewsCount() : -1;
    }

    private int getItemCount() {
        return getCount() - getHeaderViewsCount() - getFooterViewsCount();
    }

    private boolean startDrag(int position, int y) {
        if (!_dragEnabled || _floatView != null || position < 0 || position >= getItemCount()) {
            return false;
        }

        View row = getChildAt(position + getHeaderViewsCount() - getFirstVisiblePosition());
        View floatView = row == null ? null : _floatViewManager.onCreateFloatView(position);

        if (floatView == null) {
            return false;
        }

        _floatHeight = row.getHeight();
        floatView.measure(MeasureSpec.makeMeasureSpec(row.getWidth(), MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(_floatHeight, MeasureSpec.EXACTLY));
        floatView.layout(0, 0, row.getWidth(), _floatHeight);

        _floatView = floatView;
        _floatLeft = row.getLeft();
        _touchOffset = y - row.getTop();
        _from = position;
        _to = position;
        moveFloatView(y);

        if (getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        post(_autoScroll);
        return true;
    }

    /**
     * Puts the float view under the finger; the row under its middle is where it would drop.
     */
    private void moveFloatView(int y) {
        _floatTop = Math.max(0, Math.min(getHeight() - _floatHeight, y - _touchOffset));

        int position = pointToPosition(getWidth() / 2, _floatTop + _floatHeight / 2);
        if (position != INVALID_POSITION) {
            _to = Math.max(0, Math.min(getItemCount() - 1, position - getHeaderViewsCount()));
        }
        invalidate();
    }

    private void stopDrag(boolean drop) {
        removeCallbacks(_autoScroll);

        View floatView = _floatView;
        _floatView = null;

        // The drop comes first, so the manager sees the new order when it lets go of the float view.
        if (drop && _dropListener != null) {
            _dropListener.drop(_from, _to);
        }
        _floatViewManager.onDestroyFloatView(floatView);
        invalidate();
    }

    /**
     * While dragging, the dragged row is left out and the rows between it and the drop position are
     * drawn moved by its height, which opens a gap where it would land.
     */
    @Override
    protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
        if (_floatView == null) {
            return super.drawChild(canvas, child, drawingTime);
        }

        int position = getFirstVisiblePosition() + indexOfChild(child) - getHeaderViewsCount();
        if (position == _from) {
            return false;
        }

        int shift = position > _from && position <= _to ? -_floatHeight
                        : position < _from && position >= _to ? _floatHeight : 0;

        canvas.save();
        canvas.translate(0, shift);
        boolean more = super.drawChild(canvas, child, drawingTime);
        canvas.restore();
        return more;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);

        if (_floatView != null) {
            canvas.save();
            canvas.translate(_floatLeft, _floatTop);
            _floatView.draw(canvas);
            canvas.restore();
        }
    }
}
