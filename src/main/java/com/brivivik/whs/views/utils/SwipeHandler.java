/*
 * Turns a touch sequence on a ListView into horizontal swipe calls on the row under the finger. On
 * ACTION_DOWN it records the x position and finds the touched child, after hiding delete buttons
 * if a different row is touched. It keeps that child only if canSwipe allows it. On ACTION_UP it
 * compares x positions and calls onSwipeLeftToRight or onSwipeRightToLeft once the distance
 * exceeds MIN_DISTANCE. Subclasses override canSwipe, which refuses every row here, and the two
 * swipe methods.
 */
package com.brivivik.whs.views.utils;

import android.graphics.Rect;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import com.brivivik.whs.R;

/**
* OnTouchListener that detects horizontal swipes on list items and calls the overridable swipe methods.
*/
public class SwipeHandler implements View.OnTouchListener
{
    private static final String TAG = SwipeHandler.class.getSimpleName();

    /**
     * Horizontal distance in pixels the finger must travel between down and up to count as a
     * swipe.
     */
    private static final int MIN_DISTANCE = 100;

    private ListView _listView;
    private float _downX;
    private float _upX;
    private View _selectedView;

    public SwipeHandler(ListView list)
    {
        _listView = list;
    }

    protected boolean canSwipe(View swipedView)
    {
        return false;
    }

    /**
     * Hides every visible delete button among the list's attached children, including the touched
     * row.
     */
    protected void onSwipeOtherView(View swipedView)
    {
        Log.i(TAG, "onSwipeOtherView");

        View other;
        Button deleteBtn;

        if(_listView!=null) {
            for(int i=0; i<_listView.getChildCount(); i++) {
                other = _listView.getChildAt(i);
                deleteBtn = (Button) other.findViewById(R.id.deleteButton);

                // reset all VISIBLE delete buttons
                if(deleteBtn!=null && deleteBtn.getVisibility()==View.VISIBLE)
                    deleteBtn.setVisibility(View.GONE);
            }
        }
    }

    protected void onSwipeLeftToRight(View swipedView)
    {
    }

    protected void onSwipeRightToLeft(View swipedView)
    {
    }

    @Override
    public boolean onTouch(View v, MotionEvent event)
    {
        switch (event.getAction())
        {
            case MotionEvent.ACTION_DOWN: {

                _downX = event.getX();

                if (_listView != null) {
                    // Raw coordinates are screen-based while child hit rects are in the list's
                    // space, so the list's screen offset is subtracted.
                    int[] listViewCoords = new int[2];
                    _listView.getLocationOnScreen(listViewCoords);

                    // these are the absolute screen coordinates, get the item at this position
                    int x = (int) event.getRawX() - listViewCoords[0];
                    int y = (int) event.getRawY() - listViewCoords[1];

                    View view = getTouchedView(x, y);

                    // reset all other views that may have a non-GONE delete button
                    if (view!= null && !view.equals(_selectedView)) {
                        onSwipeOtherView(view);
                    }

                    _selectedView = view;

                    if (_selectedView != null && !canSwipe(_selectedView)) {
                        _selectedView = null;
                    }
                }
                else {
                    _selectedView = null;
                }
            }
            break;

            case MotionEvent.ACTION_UP: {
                break;
            }

            // Move and every other action return at once, so only down and up reach the swipe
            // check.
            default: {
                return false;
            }
        }

        // On ACTION_DOWN this makes deltaX 0, so no swipe fires on the down event.
        _upX = event.getX();
        float deltaX = _downX - _upX;

        // Example: down at 300 and up at 150 give deltaX 150, which is over 100, so
        // onSwipeRightToLeft fires and the event is consumed. Up at 350 gives -50, which is too
        // short, so the up is passed to performClick.
        if (_selectedView!=null && Math.abs(deltaX) > MIN_DISTANCE)
        {
            // left or right
            if (deltaX < 0)
            {
                onSwipeLeftToRight(_selectedView);
                return true;
            }

            if (deltaX > 0)
            {
                onSwipeRightToLeft(_selectedView);
                return true;
            }
        }
        else if (event.getAction() == MotionEvent.ACTION_UP)
        {
            v.performClick();
        }

        return false;
    }

    private View getTouchedView(int x, int y) {
        View item = null;
        Rect rect = new Rect();

        // Returns the first child whose hit rect contains the point, or null when none does.
        for(int i = 0; i < _listView.getChildCount(); i++) {
            item = _listView.getChildAt(i);
            item.getHitRect(rect);

            if (rect.contains(x,y)) {
                break;
            }
            item = null;
        }

        return item;
    }
}
