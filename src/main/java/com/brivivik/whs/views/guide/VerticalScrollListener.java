package com.brivivik.whs.views.guide;

/**
 * Told by GuideVerticalScrollView each time it scrolls: the top and bottom of the visible area.
 */
public interface VerticalScrollListener
{
	void onVerticalScroll(int top, int bottom);
}
