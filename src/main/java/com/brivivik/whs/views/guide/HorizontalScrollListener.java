package com.brivivik.whs.views.guide;

/**
 * Told by GuideHorizontalView each time it scrolls: the new left and right edges of the visible
 * area and the previous left edge.
 */
public interface HorizontalScrollListener
{
	void onHorizontalScroll(int left, int right, int oldLeft);
}
