package com.brivivik.whs.views.settings.preferences;

import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;

/**
 * Base of the parental controls dialog preferences (PIN change, channel locks).
 */
public class PCDialogPreference extends DialogPreference
{
	public PCDialogPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
