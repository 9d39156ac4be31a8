package com.brivivik.whs.views.guide;

/**
 * Gives the scroll offset a guide scroller settles on after a drag or fling ends.
 */
public interface SnapController
{
	int getHorizontalSnap(int x);

	int getVerticalSnap(int y);
}
