package com.brivivik.whs.views.guide;

import android.content.Context;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.ScrollView;

/**
 * ScrollView base of the guide's vertical scrollers. It can be limited to a scroll height below
 * its content's (the channel list is measured for all channels while fewer may be shown), tells
 * whether the user is dragging it, and can end such a drag.
 */
public class GuideScrollView extends ScrollView
{
	/** Height of the scrollable content, or -1 for the content's own height. */
	private int _maxScroll = -1;
	private boolean _beingDragged;
	private float _downY;
	private int _touchSlop;

	public GuideScrollView(Context context)
	{
		super(context);
		_touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public GuideScrollView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		_touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	/**
	 * Scrolling stops where a content of maxScroll pixels ends.
	 */
	public void setMaxScroll(int maxScroll)
	{
		_maxScroll = maxScroll;
		scrollTo(getScrollX(), getScrollY());
	}

	public boolean isBeingDragged()
	{
		return _beingDragged;
	}

	/**
	 * Ends a drag the scroller still thinks is running, e.g. when a row takes a click. The cancel
	 * goes to ScrollView itself, so a paired view is not touched.
	 */
	public void resetDragState()
	{
		_beingDragged = false;
		long now = SystemClock.uptimeMillis();
		MotionEvent cancel = MotionEvent.obtain(now, now, MotionEvent.ACTION_CANCEL, 0, 0, 0);
		super.onTouchEvent(cancel);
		cancel.recycle();
	}

	public void guideSmoothScrollTo(int x, int y)
	{
		smoothScrollTo(x, y);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev)
	{
		trackDrag(ev);
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev)
	{
		trackDrag(ev);
		return super.onTouchEvent(ev);
	}

	@Override
	public void scrollTo(int x, int y)
	{
		super.scrollTo(x, clampScrollY(y));
	}

	/**
	 * Drags, flings and smooth scrolls all end up here.
	 */
	@Override
	protected void onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY)
	{
		super.onOverScrolled(scrollX, clampScrollY(scrollY), clampedX, clampedY);
	}

	private int clampScrollY(int y)
	{
		return _maxScroll < 0 ? y : Math.min(y, Math.max(0, _maxScroll - getHeight()));
	}

	/**
	 * A drag starts once the finger moved more than the touch slop and ends with the touch.
	 */
	private void trackDrag(MotionEvent ev)
	{
		switch (ev.getActionMasked())
		{
			case MotionEvent.ACTION_DOWN:
				_downY = ev.getY();
				break;
			case MotionEvent.ACTION_MOVE:
				if (Math.abs(ev.getY() - _downY) > _touchSlop)
				{
					_beingDragged = true;
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				_beingDragged = false;
				break;
		}
	}
}
