/*
 * Keeps a vertical scroller built on GuideScrollView snapped to positions from a SnapController,
 * and mirrors its touches and snap scrolls onto an optional partner view. A fling sets isFlinging,
 * and each scroll change while it is set re-arms a 200 ms delayed message. Its handler posts a
 * jump of both views to the snapped y, while a finger lift without a fling smooth-scrolls both at
 * once. Re-entrancy flags stop recursion when two views are each other's partner. Each scroll
 * reports its visible top and bottom to VerticalScrollListener objects.
 */
package com.brivivik.whs.views.guide;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.brivivik.whs.util.logging.LogManager;

import java.util.Vector;

public class GuideVerticalScrollView extends GuideScrollView implements Handler.Callback
{
	private static String TAG = GuideVerticalScrollView.class.getSimpleName();

	/**
	 * handleMessage ignores the code, so any message on snapHandler triggers a snap.
	 */
	private static final int SNAP_AFTER_FLING = 1;

	private Handler snapHandler;
	private GestureDetector gestureDetector;
	private SnapController snapController;
	/**
	 * Package-visible partner; setSyncScroller and the get/set pair below all read or write this
	 * one field.
	 */
	GuideVerticalScrollView syncVerticalScrollView;
	Vector<VerticalScrollListener> scrollListeners = new Vector<VerticalScrollListener>();

	private boolean isFlinging = false;
	private boolean isOnInterceptTouchEvent = false;
	private boolean isOnTouchEvent = false;

	public GuideVerticalScrollView(Context context)
	{
		super(context);
		init();
	}

	public GuideVerticalScrollView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init();
	}

	@Override
	public boolean handleMessage(Message msg)
	{
		snapAfterFling();
		return true;
	}

	private void snapAfterFling()
	{
		if (LogManager.isDebug()) Log.d(TAG, "snapAfterFling " + snapController);
		
		isFlinging = false;
		int snapY = getScrollY();
		if (snapController != null) {
			snapY = snapController.getVerticalSnap(snapY);
		}
		// The snap is posted and uses scrollTo, so both views jump to the snapped y without
		// animation; with no handler attached the snap is dropped, though isFlinging is already
		// cleared.
		final int newScrollY = snapY;
		if (getHandler() != null) {
			getHandler().post(new Runnable()
			{
				@Override
				public void run()
				{
					scrollTo(0, newScrollY);
					if (syncVerticalScrollView != null)
					{
						syncVerticalScrollView.scrollTo(0, newScrollY);
					}
				}
			});
		}
	}

	private void init()
	{
		if (!isInEditMode())
		{
			snapHandler = new Handler(this);
			gestureDetector = new GestureDetector(getContext(), new MyGestureDetector());
			setOnTouchListener(new View.OnTouchListener()
			{
				@Override
				public boolean onTouch(View v, MotionEvent event)
				{
					boolean result = false;
					// A lift that ends a fling is claimed by the detector, skips this branch and
					// reaches the base class; its snap then comes from the delayed message.
					if (!gestureDetector.onTouchEvent(event))
					{
						if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL)
						{
							result = true;
							int snapY = GuideVerticalScrollView.this.getScrollY();
							// Drag state is reset on every lift, even when no SnapController is
							// set and no snap follows.
							GuideVerticalScrollView.this.resetDragState();
							if (snapController != null) {
								snapY = snapController.getVerticalSnap(snapY);
								guideSmoothScrollTo(0, snapY);
								if (syncVerticalScrollView != null) {
									syncVerticalScrollView.guideSmoothScrollTo(0, snapY);
								}
							}
						}
					}
					return result;
				}
			});
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev)
	{
		boolean result = false;
		// True here means the partner is forwarding this gesture back; claiming it without work
		// ends the cycle.
		if (isOnTouchEvent == true)
		{
			result = true;
		}
		else
		{
			isOnTouchEvent = true;
			try
			{
				result = super.onTouchEvent(ev);
				// The partner gets the same event object, not a copy, and only when the base class
				// consumed it.
				if (result && syncVerticalScrollView != null)
				{
				    syncVerticalScrollView.onTouchEvent(ev);
				}
				isOnTouchEvent = false;
			}
			catch (Exception ex)
			{
				// Errors from the base scrolling are swallowed: the event counts as consumed, and
				// the view is removed and re-added at its old index in a later pass of the message
				// loop.
				Log.w(TAG, "onTouchEvent " + ex.getMessage());
				isOnTouchEvent = false;
				result = true;
				final ViewGroup parent = (ViewGroup) getParent();
				Handler handler = getHandler();
				final int index = parent.indexOfChild(this);
				final GuideVerticalScrollView view = this;
				if (handler != null)
				{
					// Re-attach the view to recover from a broken touch state
					handler.post(new Runnable()
					{
						@Override
						public void run()
						{
							try
							{
								parent.removeView(view);
								parent.addView(view, index);
							}
							catch (Exception ex)
							{
								Log.w(TAG, "failed to remove and add view", ex);
							}
						}
					});
				}
			}
		}
		return result;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev)
	{
		boolean result = true;
		if (isOnInterceptTouchEvent == false)
		{
			isOnInterceptTouchEvent = true;
			result = super.onInterceptTouchEvent(ev);
			if (syncVerticalScrollView != null)
			{
				MotionEvent ev2 = MotionEvent.obtain(ev);
				
				// Centres the copy horizontally on the partner so it lands in its bounds, e.g.
				// partner width 400 and touch x 350 give an offset of -150 and an x of 200. The
				// partner's answer is ignored.
				ev2.offsetLocation((syncVerticalScrollView.getWidth() / 2.0f) - ev.getX(), 0);
				syncVerticalScrollView.onInterceptTouchEvent(ev2);
				ev2.recycle();
			}
			isOnInterceptTouchEvent = false;
		}
		return result;
	}

	public void setSyncScroller(GuideVerticalScrollView verticalScrollView)
	{
		syncVerticalScrollView = verticalScrollView;
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt)
	{
		super.onScrollChanged(l, t, oldl, oldt);
		// E.g. t 500 on a view 600 high reports 500 to 1100 as the visible range.
		int bottom = t + getHeight();
		notifyVerticalListeners(t, bottom);
		if (isFlinging) {
			// Cancelling and re-queuing on each scroll step keeps the snap 200 ms behind the last
			// movement.
			snapHandler.removeMessages(SNAP_AFTER_FLING);
			snapHandler.sendEmptyMessageDelayed(SNAP_AFTER_FLING, 200);
		}
	}

	public void addVerticalScrollListener(VerticalScrollListener listener)
	{
		scrollListeners.add(listener);
	}

	/**
	 * Removes a listener added by addVerticalScrollListener.
	 */
	public void removeHorizontalScrollListener(VerticalScrollListener listener)
	{
		scrollListeners.remove(listener);
	}

	private void notifyVerticalListeners(int topY, int bottomY) {
		for (VerticalScrollListener l : scrollListeners) {
			l.onVerticalScroll(topY, bottomY);
		}
	}

	public void setSnapController(SnapController snapController)
	{
		this.snapController = snapController;
	}

	public GuideVerticalScrollView getSyncVerticalScrollView()
	{
		return syncVerticalScrollView;
	}

	public void setSyncVerticalScrollView(GuideVerticalScrollView syncVerticalScrollView)
	{
		this.syncVerticalScrollView = syncVerticalScrollView;
	}

	private class MyGestureDetector extends GestureDetector.SimpleOnGestureListener
	{
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
		{
			try
			{
				// Only sets the flag; returning true makes the detector report the event handled,
				// so the touch listener skips its immediate snap.
				isFlinging = true;
			}
			catch (Exception e)
			{
				Log.e("Fling", "There was an error processing the Fling event:" + e.getMessage());
				return false;
			}
			return true;
		}
	}
}
