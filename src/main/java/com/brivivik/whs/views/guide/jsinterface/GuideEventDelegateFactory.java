/*
 * Chooses and caches the guide event delegate from app_mode, as GuideControlFactory does for the
 * control. "moxi" or an unset value gives MoxiGuideEventDelegate and "DreamGallery" gives
 * DreamGalleryGuideEventDelegate; other modes yield null and are retried.
 */
package com.brivivik.whs.views.guide.jsinterface;

import com.brivivik.whs.app.MoxiSharedPreferences;

public class GuideEventDelegateFactory {
	
	private static IGuideEventDelegate _guideEventDelegate;
	
	public static IGuideEventDelegate getGuideEventDelegate() {
		if (_guideEventDelegate == null) {
			String appMode = MoxiSharedPreferences.getInstance().getString("app_mode", "moxi");
			if (appMode.equalsIgnoreCase("moxi")) {
				_guideEventDelegate = new MoxiGuideEventDelegate();
			} else if (appMode.equalsIgnoreCase("DreamGallery")) {
				_guideEventDelegate = new DreamGalleryGuideEventDelegate();
			}
		}
		return _guideEventDelegate;
	}

}
