package com.brivivik.whs.views.settings.preferences;

/**
 * Told when an item of a MultiSelectListPreference is tapped (its key and new value are already
 * saved) or when its extra button is pressed.
 */
public interface IMultiSelectListPreferenceListener {
	void onListPreferenceItemClicked(int item, String key, Boolean value, MultiSelectListPreference preference);

	void onOtherButtonClicked();
}
