/*
 * Reacts to a completed swipe from SwipeDismissListViewTouchListener by showing or hiding the
 * row's delete button rather than removing the row. Left-to-right hides the button and the other
 * direction shows it. A tap on the button reports every position in reverseSortedPositions, with
 * the swiped view, to the DeleteButtonPressedCallback. Swipe permission comes from the
 * CanDismissCallback.
 */
package com.brivivik.whs.views.utils;

import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import com.brivivik.whs.R;

public class DismissCallbackIosStyle implements SwipeDismissListViewTouchListener.DismissCallbacks
{
    DeleteButtonPressedCallback deleteCallback;
    CanDismissCallback canDismissCallback;


    public DismissCallbackIosStyle(DeleteButtonPressedCallback callback, CanDismissCallback dismissCallback)
    {
        deleteCallback = callback;
        canDismissCallback = dismissCallback;
    }

    @Override
    public boolean canDismiss(int position, View swipedView)
    {
        return canDismissCallback.canDismiss(position, swipedView);
    }

    @Override
    public void onDismiss(ListView listView, final int[] reverseSortedPositions, final View dismissView, boolean leftToRight)
    {
        // Each row passed here needs a deleteButton, since it is used without a null check. The
        // click listener is replaced on every dismiss, whichever direction was swiped.
        final Button delete = (Button) dismissView.findViewById(R.id.deleteButton);
        if (leftToRight)
        {
            delete.setVisibility(View.GONE);
        } else
        {
            delete.setVisibility(View.VISIBLE);
        }
        delete.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                for (int position : reverseSortedPositions)
                {
                    deleteCallback.onDeleteButtonClicked(position, dismissView);
                    delete.setVisibility(View.GONE);
                }
            }
        });
    }

    public interface DeleteButtonPressedCallback
    {
        void onDeleteButtonClicked(int position, View dismissView);
    }

    public interface CanDismissCallback
    {
        boolean canDismiss(int position, View dismissView);
    }
}
