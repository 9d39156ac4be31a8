package com.brivivik.whs.views.player;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.SlidingDrawer;

/**
 * Sliding drawer holding the player's mini guide. Its handle and content come from the layout
 * (android:handle, android:content), and the OnDrawerOpenListener / OnDrawerCloseListener types
 * are SlidingDrawer's.
 */
@SuppressWarnings("deprecation")
public class ArrisSlindingDrawer extends SlidingDrawer {

	public ArrisSlindingDrawer(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ArrisSlindingDrawer(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
