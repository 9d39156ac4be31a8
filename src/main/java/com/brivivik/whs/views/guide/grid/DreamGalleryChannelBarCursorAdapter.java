/*
 * Channel bar adapter for the dream gallery that binds each visibility toggle as its parent class
 * does and then hides it, so none of the toggles is ever shown.
 */
package com.brivivik.whs.views.guide.grid;

import android.content.Context;
import android.database.Cursor;
import android.view.View;

import com.brivivik.whs.model.guide.protocols.IStationBase;
import com.brivivik.whs.widgets.VisibleToggle;

public class DreamGalleryChannelBarCursorAdapter extends ChannelBarCursorAdapter {

	public DreamGalleryChannelBarCursorAdapter(Context context, Cursor c,
			int flags) {
		super(context, c, flags);
	}

	@Override
	protected void bindVisibleToggle(VisibleToggle visibleButton, IStationBase stationChannel) {

		super.bindVisibleToggle(visibleButton, stationChannel);
		
		// Always hide the visibility toggle on the dream gallery
		visibleButton.setVisibility(View.GONE);
	}

}
