/*
 * Shows a help screen of trackpad gestures. It fills the layout's gesture grid with a
 * GestureGridAdapter and takes its title from a string resource.
 */
package com.brivivik.whs.views.overlays;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import com.brivivik.whs.R;
import com.brivivik.whs.util.usage.ITrackableView;
import com.brivivik.whs.views.remote.GestureGridAdapter;

/**
 * An overlay which displays the gestures available to a moxi remote application.
 *
 */
public class TrackpadHelpOverlay extends BaseOverlay implements ITrackableView {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View curView = super.onCreateView(inflater, container, savedInstanceState);

        GridView gridView = (GridView)curView.findViewById(R.id.gesture_grid);
        // The null check lets a layout without gesture_grid still display, just without the grid.
        if(gridView != null)
        {
        	gridView.setAdapter(new GestureGridAdapter(gridView.getContext()));
        }
        
        return curView;
	}
	
	@Override
	public String getTrackerIdentity() {
		// Returns no tracker identity, unlike overlays that return a fixed string.
		return null;
	}

	@Override
	public int getLayout() {
		return R.layout.fragment_trackpad_help;
	}

	@Override
	public String getTitle() {
		return getString(R.string.trackpad_gesture_help_label);
	}
}
