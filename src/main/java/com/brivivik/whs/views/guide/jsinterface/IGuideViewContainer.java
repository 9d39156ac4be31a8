package com.brivivik.whs.views.guide.jsinterface;

import com.brivivik.whs.views.guide.grid.GridGuideController;
import com.brivivik.whs.views.guide.grid.GuideView;

/**
 * The view holding the native guide, which a scripted page can bring to the front between a
 * header and a footer, send back or hide.
 */
public interface IGuideViewContainer {
	GuideView getGuideView();
	GridGuideController getGridGuideController();

	void positionToFront(int startY, int endY);
	void positionToBack();
	void hide();
}
