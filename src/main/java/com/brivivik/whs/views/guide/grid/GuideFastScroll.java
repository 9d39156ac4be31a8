/*
 * A frame overlay that hands touches and drawing to a GuideFastScroller: intercept checks and
 * unhandled touches go to it first, and it draws over the frame's own content. setFastScroller
 * must be called before the view is drawn or checks an intercept, since those paths use the
 * scroller without a null check.
 */
package com.brivivik.whs.views.guide.grid;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.brivivik.whs.views.guide.GuideVerticalScrollView;
import com.brivivik.whs.views.guide.VerticalScrollListener;

public class GuideFastScroll extends FrameLayout implements VerticalScrollListener {
	
	float scrollY;
	private GuideFastScroller _fastScroller;
	private GuideVerticalScrollView _verticalScrollView = null;

	public GuideFastScroll( Context context ) {
		super( context );
		init();
	}

	public GuideFastScroll( Context context, AttributeSet attrs ) {
		super( context, attrs );
		init();
	}

	public GuideFastScroll( Context context, AttributeSet attrs, int defStyle ) {
		super( context, attrs, defStyle );
		init();
	}

	public void setFastScroller(GuideFastScroller fastScroller) {
		_fastScroller = fastScroller;
	}

	@Override
	protected void onMeasure( int widthMeasureSpec, int heightMeasureSpec ) {
		super.onMeasure( widthMeasureSpec, heightMeasureSpec );
		int height = getMeasuredHeight();
		int width = getMeasuredWidth();		
		setMeasuredDimension( width, height );
	}
	
	private void init() {		
		// ViewGroups skip onDraw by default; turning this off lets onDraw paint the fast scroller.
		setWillNotDraw( false );
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Returning true lets the fast scroller take the gesture away from child views.
		boolean isIntercept = _fastScroller.onInterceptTouchEvent(ev);
		return isIntercept;
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		if (_verticalScrollView != null) {
			int scrollTop = _verticalScrollView.getScrollY();
			int scrollBottom = scrollTop + _verticalScrollView.getHeight();
			onVerticalScroll(scrollTop, scrollBottom);
		}
	}	

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Returning true whatever the children and onTouchEvent report keeps this view receiving
		// the rest of each gesture.
		super.dispatchTouchEvent(ev);
		return true;
	}

	@Override
	public void onVerticalScroll(int top, int bottom) {
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		_fastScroller.draw(canvas);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {		
		if (_fastScroller != null) {
			// Events the fast scroller does not consume fall back to normal FrameLayout handling.
			boolean intercepted = _fastScroller.onTouchEventFromScrollOverlay(event);
			if (intercepted) {
				return true;
			}
		}		
		return super.onTouchEvent(event);
	}	
}
