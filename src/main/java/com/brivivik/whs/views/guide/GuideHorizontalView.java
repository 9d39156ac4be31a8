/*
 * Keeps a horizontal scroller snapped to positions chosen by a SnapController, and mirrors its
 * touches, key presses and snap scrolls onto an optional partner view of the same type. A fling
 * only sets isFlinging. Each later scroll change re-arms a delayed message, so the snap runs once
 * scrolling has been quiet for 200 ms, while a plain finger lift snaps at once from the touch
 * listener. The two isOn flags stop endless recursion when two views are set as each other's
 * partner. Each scroll reports its visible span to registered HorizontalScrollListener objects.
 */
package com.brivivik.whs.views.guide;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;

import com.brivivik.whs.util.logging.LogManager;

import java.util.Vector;

public class GuideHorizontalView extends HorizontalScrollView implements Handler.Callback
{
	private static final String TAG = GuideHorizontalView.class.getSimpleName();

	/**
	 * Message code for the delayed snap; handleMessage ignores the code, so any message on
	 * snapHandler triggers a snap.
	 */
	private static final int SNAP_AFTER_FLING = 1;

	private Handler snapHandler;
	/**
	 * Partner view that receives copies of this view's touches, unhandled keys and snap scrolls;
	 * null means no mirroring.
	 */
	private GuideHorizontalView syncHorizontalView;
	private GestureDetector gestureDetector;
	private SnapController snapController;
	private Vector<HorizontalScrollListener> scrollListeners = new Vector<HorizontalScrollListener>();

	/**
	 * Set by the gesture detector on a fling and cleared only when the delayed snap runs.
	 */
	private boolean isFlinging = false;
	private boolean isOnInterceptTouchEvent = false;
	private boolean isOnTouchEvent = false;

	public GuideHorizontalView(Context context)
	{
		super(context);
		init();
	}

	public GuideHorizontalView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init();
	}

	public GuideHorizontalView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		init();
	}


	/**
	 * Runs for the message queued by onScrollChanged; returning true marks it handled.
	 */
	@Override
	public boolean handleMessage(Message msg)
	{
		snapAfterFling();
		return true;
	}

	/**
	 * Passes the current x through the controller, or keeps it when there is none, then
	 * smooth-scrolls this view and the partner to it with y fixed at 0.
	 */
	private void snapAfterFling()
	{
		if (LogManager.isDebug()) Log.d(TAG, "snapAfterFling");

		isFlinging = false;
		int snapX = getScrollX();
		if (snapController != null) {
			snapX = snapController.getHorizontalSnap(snapX);
		}
		smoothScrollTo(snapX, 0);
		if (syncHorizontalView != null) {
			syncHorizontalView.smoothScrollTo(snapX, 0);
		}
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event)
	{
		// The partner acts only on keys the normal focus dispatch left unhandled; its result is
		// ignored, and this view's own executeKeyEvent decides the return value.
		boolean handled = super.dispatchKeyEvent(event);
		if (handled == false) {
			if (syncHorizontalView != null) {
				syncHorizontalView.executeKeyEvent(event);
			}
			handled = executeKeyEvent(event);
		}
		return handled;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev)
	{
		boolean result = false;
		// True here means the partner is forwarding this same gesture back; reporting it consumed
		// without acting breaks the cycle.
		if (isOnTouchEvent)
		{
			result = true;
		}
		else
		{
			isOnTouchEvent = true;
			try
			{
				result = super.onTouchEvent(ev);
				if (syncHorizontalView != null)
				{
					// A copy goes to the partner and is recycled right after, leaving the
					// framework's event untouched.
					MotionEvent ev2 = MotionEvent.obtain(ev);
					syncHorizontalView.onTouchEvent(ev2);
					ev2.recycle();
				}
				isOnTouchEvent = false;
			}
			catch (Exception ex)
			{
				// Any failure in scrolling code is swallowed: the event is reported consumed, and
				// the view is removed and re-added at its old index in a later pass of the message
				// loop.
				Log.w(TAG, "onTouchEvent " + ex.getMessage());
				isOnTouchEvent = false;
				result = true;
				final ViewGroup parent = (ViewGroup) getParent();
				Handler handler = getHandler();
				final int index = parent.indexOfChild(this);
				final GuideHorizontalView view = this;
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
			if (syncHorizontalView != null)
			{
				MotionEvent ev2 = MotionEvent.obtain(ev);
				// Moves the copy's y to the vertical middle of the partner so it falls inside the
				// partner's bounds, e.g. partner height 100 and touch y 30 give an offset of 20
				// and a y of 50. The partner's result is ignored.
				ev2.offsetLocation(0.0f, (syncHorizontalView.getHeight() / 2.0f) - ev.getY());
				syncHorizontalView.onInterceptTouchEvent(ev2);
				ev2.recycle();
			}
			isOnInterceptTouchEvent = false;
		}
		return result;
	}

	public void setSyncScroller(GuideHorizontalView horizontalView)
	{
		syncHorizontalView = horizontalView;
	}

	private void init()
	{
		// In the layout editor no handler, detector or listener is created.
		if (!isInEditMode())
		{
			snapHandler = new Handler(this);
			gestureDetector = new GestureDetector(getContext(), new MyGestureDetector());
			setOnTouchListener(new View.OnTouchListener()
			{
				public boolean onTouch(View v, MotionEvent event)
				{
					boolean result = false;
					// The detector returns true when onFling fires, so a lift that ends a fling
					// skips this branch, reaches the base class and is snapped later by the
					// delayed message.
					if (!gestureDetector.onTouchEvent(event))
					{
						if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL)
						{
							// Consuming up or cancel here keeps that event from reaching
							// onTouchEvent; the snap itself only happens when a SnapController is
							// set.
							result = true;
							int snapX = GuideHorizontalView.this.getScrollX();
							if (snapController != null) {
								snapX = snapController.getHorizontalSnap(snapX);
								smoothScrollTo(snapX, 0);
								if (syncHorizontalView != null) {
									syncHorizontalView.smoothScrollTo(snapX, 0);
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
	protected void onScrollChanged(int scrollX, int scrollY, int oldX, int oldY) {
		super.onScrollChanged(scrollX, scrollY, oldX, oldY);
		// E.g. scrollX 300 on a view 800 wide reports the visible span 300 to 1100.
		int rightX = scrollX + getWidth();
		notifyHorizontalListeners(scrollX, rightX, oldX);
		if (isFlinging) {
			// Dropping the earlier request means every scroll step during a fling pushes the snap
			// another 200 ms out; message code 1 is SNAP_AFTER_FLING.
			snapHandler.removeMessages(1);
			snapHandler.sendEmptyMessageDelayed(SNAP_AFTER_FLING, 200);
		}
	}

	private void notifyHorizontalListeners(int leftX, int rightX, int oldLeftX) {
		for (HorizontalScrollListener l : scrollListeners) {
			l.onHorizontalScroll(leftX, rightX, oldLeftX);
		}
	}

	public void addHorizontalScrollListener(HorizontalScrollListener listener) {
		scrollListeners.add(listener);
	}

	public void removeHorizontalScrollListener(HorizontalScrollListener listener) {
		scrollListeners.remove(listener);
	}

	public void setSnapController(SnapController snapController)
	{
		this.snapController = snapController;
	}

	private class MyGestureDetector extends GestureDetector.SimpleOnGestureListener
	{
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
		{
			try
			{
				// Only flags the fling; returning true is what lets the touch listener skip its
				// immediate snap.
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
