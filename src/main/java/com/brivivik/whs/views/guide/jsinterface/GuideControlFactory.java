/*
 * Picks and caches one IGuideControl from the stored app_mode preference, so every caller after
 * the first shares the same instance.
 */
package com.brivivik.whs.views.guide.jsinterface;

import com.brivivik.whs.app.MoxiSharedPreferences;

public class GuideControlFactory {

	static IGuideControl _guideControl;
	
	public static IGuideControl getGuideControl() {

		// "moxi" (also the default when unset) gives MoxiGuideControl and "DreamGallery" gives
		// GuideControl, case ignored. Any other mode leaves the field null, so null is returned
		// and the preference is read again next call.
		if (_guideControl == null) {
			String appMode = MoxiSharedPreferences.getInstance().getString("app_mode", "moxi");
			if (appMode.equalsIgnoreCase("moxi")) {
				_guideControl = new MoxiGuideControl();
			} else if (appMode.equalsIgnoreCase("DreamGallery")) {
				_guideControl = new GuideControl();
			}
		}
		return _guideControl;
	}


}
