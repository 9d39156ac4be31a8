package com.brivivik.whs.views.player;

/**
 * Told when the mini guide drawer opens (true) or closes (false).
 */
public interface OnChangeViewStatus {
	void setIsVisible(boolean isVisible);
}
