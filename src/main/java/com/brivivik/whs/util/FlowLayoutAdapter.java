/*
 * Arranges a fixed set of child views into wrapping horizontal rows inside a parent LinearLayout.
 * queueLayoutUpdate first adds each child straight to the parent so it gets laid out. Then, on the
 * first global layout pass with a new parent width, fillFlowingLayout moves the children into new
 * horizontal rows. A new row starts whenever the running width passes the parent's width. Rows
 * carry a shared tag, so emptyViewGroup can detach children from them before the children are
 * reused.
 */
package com.brivivik.whs.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.widget.LinearLayout;

public class FlowLayoutAdapter
{
	/**
	 * -1 never equals a real width, so the first layout pass after queueing always triggers the
	 * fill.
	 */
	private int _lastParentWidth = -1;
	/**
	 * Rows are recognized by comparing this exact object, not by equality.
	 */
	private static final Object ROW_TAG = new Object();
	private LinearLayout _parentLL;
	private View[] _childViews;
	private Context _context;

	public FlowLayoutAdapter(LinearLayout parentLL, View[] childViews, Context context)
	{
		_context = context;
		_parentLL = parentLL;
		_childViews = childViews;
	}

	public void queueLayoutUpdate()
	{
		// Draw vertically
		prepareLayout();
		// The reset comes after the vertical pass, so the listener treats the next width as new.
		_lastParentWidth = -1;
	
		// Draw horizontal (after subscribing to onGlobalLayout)
		ViewTreeObserver viewTreeObserver = _parentLL.getViewTreeObserver();
		if (viewTreeObserver.isAlive())
		{
			viewTreeObserver.addOnGlobalLayoutListener(new OnGlobalLayoutListener()
			{	
				@Override
				public void onGlobalLayout()
				{
					// Make sure we were given a new width so that the layout changes get propagated back.
					if( _lastParentWidth != _parentLL.getWidth() )
					{
						_lastParentWidth = _parentLL.getWidth();
						// The listener is removed before filling, so the layout pass caused by the
						// fill does not run it again.
						removeOnGlobalLayoutListener(_parentLL, this);
						fillFlowingLayout();
					}
				}
			});					
		}
	}

	@SuppressLint("NewApi")
	private void removeOnGlobalLayoutListener(View v, OnGlobalLayoutListener listener) 
	{
		// Below API 16 only the older method name is available.
		if( Build.VERSION.SDK_INT < 16 )
			v.getViewTreeObserver().removeGlobalOnLayoutListener(listener);
		else
			v.getViewTreeObserver().removeOnGlobalLayoutListener(listener);
	}

	private void fillFlowingLayout()
	{
		emptyViewGroup(_parentLL); 
		int maxWidth = _parentLL.getWidth();
		LinearLayout rowLL = getNewRow();

		int widthSoFar = 0;
		for (int i = 0; i < _childViews.length; i++)
		{
			// Each child's width comes from the vertical pass. With a parent of 300 and children
			// of 120, 120 and 100, the running total is 120, then 240, then 340, so the third
			// child starts a new row at 100.
			widthSoFar += _childViews[i].getWidth();

			if (widthSoFar > maxWidth)
			{
				// If the first child alone is wider than the parent, the still-empty first row is
				// added before it.
				_parentLL.addView(rowLL);
				rowLL = getNewRow();
				rowLL.addView(_childViews[i]);
				widthSoFar = _childViews[i].getMeasuredWidth();
			}
			else
			{
				rowLL.addView(_childViews[i]);
			}
		}
		// The last row is always added, even when there are no children.
		_parentLL.addView(rowLL);
	}

	private LinearLayout getNewRow()
	{
		LinearLayout rowLL = new LinearLayout(_context);
		rowLL.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		rowLL.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
		rowLL.setOrientation(LinearLayout.HORIZONTAL);
		rowLL.setTag(ROW_TAG);
		return rowLL;
	}

	private void prepareLayout() 
	{
		emptyViewGroup(_parentLL);
		for (int i = 0; i < _childViews.length; i++) {
			_parentLL.addView(_childViews[i]);
		}
	}


	/**
	 * Removes all of the UI elements from the view, also emptying the rows this adapter created.
	 * 
	 * Ideally, nothing should be added to the hierarchy here so destroying the hierarchy is a good way to cleanup.
	 */
	private void emptyViewGroup(ViewGroup vg)
	{
		for (int i = 0; i < vg.getChildCount(); i++)
		{
			// Children are removed from the old rows first; a view that still has a parent cannot
			// be added to another one.
			if( vg.getChildAt(i) instanceof ViewGroup && vg.getChildAt(i).getTag() == ROW_TAG )
			{
				((ViewGroup)vg.getChildAt(i)).removeAllViews();
			}
		}

		vg.removeAllViews();
	}
	
	/**
	 * The setters only swap references; nothing is rebuilt until queueLayoutUpdate runs again.
	 */
	public void setContext(Context context){
		this._context = context;
	}
	
	public void setParentLayout(LinearLayout parentLL){
		this._parentLL = parentLL;
	}
	
	public void setChildViews(View[] childViews){
		this._childViews = childViews;
	}

}
