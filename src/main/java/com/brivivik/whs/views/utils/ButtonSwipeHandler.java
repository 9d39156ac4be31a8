/*
 * Detects row swipes through SwipeHandler's touch handling and turns them into a per-row delete
 * button. A right-to-left swipe shows the row's deleteButton and a left-to-right swipe hides it.
 * Tapping the shown button hides it again and passes the row view to the delete callback. Whether
 * a row may be swiped is decided by the CanDismissCallback, which must be non-null because
 * canSwipe calls it directly.
 */
package com.brivivik.whs.views.utils;

import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import com.brivivik.whs.R;

public class ButtonSwipeHandler extends SwipeHandler
{
    DeleteButtonPressedCallback deleteCallback;
    CanDismissCallback canDismissCallback;


    public ButtonSwipeHandler(ListView list, DeleteButtonPressedCallback callback, CanDismissCallback dismissCallback)
    {
        super(list);
        deleteCallback = callback;
        canDismissCallback = dismissCallback;
    }

    @Override
    public boolean canSwipe(View swipedView)
    {
        return canDismissCallback.canDismiss(swipedView);
    }

    @Override
    public void onSwipeLeftToRight(final View swipedView)
    {
        final Button delete = (Button) swipedView.findViewById(R.id.deleteButton);
        if (delete != null)
        {
            delete.setVisibility(View.GONE);
        }
    }

    @Override
    public void onSwipeRightToLeft(final View swipedView)
    {
        final Button delete = (Button) swipedView.findViewById(R.id.deleteButton);
        if (delete != null)
        {
            delete.setVisibility(View.VISIBLE);
            // A new listener replaces the previous one on every swipe, so a click reports the view
            // from the latest swipe.
            delete.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    delete.setVisibility(View.GONE);
                    // call delete presser only on the selected view remove
                    deleteCallback.onDeleteButtonClicked(swipedView);
                }
            });
        }
    }

    public interface CanDismissCallback
    {

        boolean canDismiss(View swipedView);
    }

    public interface DeleteButtonPressedCallback
    {
        void onDeleteButtonClicked(View swipedView);
    }
}
