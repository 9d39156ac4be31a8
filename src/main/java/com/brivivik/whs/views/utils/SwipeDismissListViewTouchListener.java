/*
 * Tracks one touch at a time over the list's rows. A down over a row that canDismiss accepts
 * records the start point and opens a VelocityTracker, a sideways move past the slop turns the
 * touch into a swipe, and the up judges distance and velocity before calling onDismiss. Every up
 * or cancel ends in reset, which clears this per-touch state for the next touch.
 */
package com.brivivik.whs.views.utils;

import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AbsListView;
import android.widget.ListView;

/**
 * Touch listener for a ListView that reports a horizontal swipe (or fling) over a row to its
 * DismissCallbacks. The row is left in place; the callbacks decide what a swipe does. Set
 * makeScrollListener() as the list's scroll listener so no swipe starts while the list scrolls.
 */
public class SwipeDismissListViewTouchListener implements View.OnTouchListener
{
    /**
     * Implemented by the owner of the list.
     */
    public interface DismissCallbacks
    {
        /**
         * Asked on each down over a row; false leaves that touch untracked, so the list handles it
         * as usual.
         */
        boolean canDismiss(int position, View swipedView);

        /**
         * @param leftToRight true when the finger moved to the right
         */
        void onDismiss(ListView listView, int[] reverseSortedPositions, View dismissView, boolean leftToRight);
    }

    private ListView _listView;
    private DismissCallbacks _callbacks;
    /**
     * Distance in pixels the finger must move sideways before a swipe starts.
     */
    private int _slop;
    /**
     * Sixteen times the platform minimum, so only a fast flick counts as a fling without enough
     * travel.
     */
    private int _minFlingVelocity;
    private int _maxFlingVelocity;

    /**
     * True only while the list is being scrolled by touch, as set by the listener from
     * makeScrollListener.
     */
    private boolean _paused;
    /**
     * Raw screen coordinates, so the reference point stays fixed even if the row moves under the
     * finger.
     */
    private float _downX;
    private float _downY;
    private boolean _swiping;
    private View _downView;
    private int _downPosition;
    /**
     * Non-null only between an accepted down and the following up or cancel; MOVE and UP rely on
     * it to know a swipe is possible.
     */
    private VelocityTracker _velocityTracker;

    public SwipeDismissListViewTouchListener(ListView listView, DismissCallbacks callbacks)
    {
        ViewConfiguration vc = ViewConfiguration.get(listView.getContext());
        _slop = vc.getScaledTouchSlop();
        _minFlingVelocity = vc.getScaledMinimumFlingVelocity() * 16;
        _maxFlingVelocity = vc.getScaledMaximumFlingVelocity();
        _listView = listView;
        _callbacks = callbacks;
    }

    /**
     * Swipes are ignored while the list is being scrolled.
     */
    public AbsListView.OnScrollListener makeScrollListener()
    {
        return new AbsListView.OnScrollListener()
        {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState)
            {
                _paused = (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
            }

            @Override
            public void onScroll(AbsListView absListView, int first, int visibleCount, int totalCount)
            {
            }
        };
    }

    @Override
    public boolean onTouch(View view, MotionEvent event)
    {
        switch (event.getActionMasked())
        {
            case MotionEvent.ACTION_DOWN:
                if (_paused)
                {
                    // Returning false here and below lets the list still receive the down for its
                    // own scrolling and clicks.
                    return false;
                }
                _downView = findChild((int) event.getX(), (int) event.getY());
                if (_downView != null)
                {
                    _downPosition = _listView.getPositionForView(_downView);
                    if (_callbacks.canDismiss(_downPosition, _downView))
                    {
                        _downX = event.getRawX();
                        _downY = event.getRawY();
                        _velocityTracker = VelocityTracker.obtain();
                        _velocityTracker.addMovement(event);
                    }
                    else
                    {
                        _downView = null;
                    }
                }
                return false;

            case MotionEvent.ACTION_MOVE:
                if (_velocityTracker == null || _paused)
                {
                    break;
                }
                _velocityTracker.addMovement(event);
                float deltaX = event.getRawX() - _downX;
                float deltaY = event.getRawY() - _downY;
                // The move must pass the slop and be at least twice as wide as tall, e.g. deltaX
                // 30 with deltaY 14 starts a swipe when the slop is under 30, but deltaY 16 does
                // not.
                if (!_swiping && Math.abs(deltaX) > _slop && Math.abs(deltaY) < Math.abs(deltaX) / 2)
                {
                    // From here on the list neither scrolls nor clicks the row.
                    _swiping = true;
                    _listView.requestDisallowInterceptTouchEvent(true);
                    MotionEvent cancelEvent = MotionEvent.obtain(event);
                    cancelEvent.setAction(MotionEvent.ACTION_CANCEL);
                    // The list gets a cancel so it drops any pressed state or pending click for
                    // this touch.
                    _listView.onTouchEvent(cancelEvent);
                    cancelEvent.recycle();
                }
                if (_swiping)
                {
                    // Consuming the moves keeps the list from scrolling during the swipe.
                    return true;
                }
                break;

            case MotionEvent.ACTION_UP:
                if (_velocityTracker == null)
                {
                    break;
                }
                if (_swiping)
                {
                    float upDeltaX = event.getRawX() - _downX;
                    _velocityTracker.addMovement(event);
                    // Units of 1000 give pixels per second, the same units as the fling limits.
                    _velocityTracker.computeCurrentVelocity(1000);
                    float velocityX = _velocityTracker.getXVelocity();
                    // The fling must go the same way as the finger moved, e.g. a move of +50 with
                    // velocity -3000 is no fling.
                    boolean fling = Math.abs(velocityX) >= _minFlingVelocity && Math.abs(velocityX) <= _maxFlingVelocity
                            && (velocityX < 0) == (upDeltaX < 0);
                    // A swipe counts once it travels a quarter of the row or is flung the same way.
                    if (Math.abs(upDeltaX) > _downView.getWidth() / 4 || fling)
                    {
                        // One position only; leftToRight comes from the sign of the total
                        // horizontal travel.
                        _callbacks.onDismiss(_listView, new int[] { _downPosition }, _downView, upDeltaX > 0);
                    }
                }
                // Runs after every up, whether or not the swipe counted.
                reset();
                break;

            case MotionEvent.ACTION_CANCEL:
                reset();
                break;
        }
        return false;
    }

    private void reset()
    {
        if (_velocityTracker != null)
        {
            _velocityTracker.recycle();
            _velocityTracker = null;
        }
        _downView = null;
        _swiping = false;
    }

    /**
     * The event's coordinates are compared with hit rects in the list's own coordinates, so they
     * line up only when the touched view is the list.
     */
    private View findChild(int x, int y)
    {
        Rect rect = new Rect();
        for (int i = 0; i < _listView.getChildCount(); i++)
        {
            View child = _listView.getChildAt(i);
            child.getHitRect(rect);
            if (rect.contains(x, y))
            {
                return child;
            }
        }
        return null;
    }
}
