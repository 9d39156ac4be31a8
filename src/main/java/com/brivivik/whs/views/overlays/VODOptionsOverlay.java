package com.brivivik.whs.views.overlays;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.brivivik.whs.R;
import com.brivivik.whs.app.MoxiDefaults;
import com.brivivik.whs.app.MoxiSharedPreferences;
import com.brivivik.whs.util.db.ShowingFilter;
import com.brivivik.whs.util.usage.ITrackableView;

/**
 * Filter options for VOD: reuses the shared filter layout but hides the source, star-rating and
 * favorites controls, and shows streaming-only only when streaming is enabled.
 */
public class VODOptionsOverlay extends FilterOptionsOverlay implements ITrackableView, AdapterView.OnItemClickListener {
    @Override
    public String getTrackerIdentity() {
        return "guide.header.options";
    }
    
    private static final String TAG = VODOptionsOverlay.class.getSimpleName();

    /**
     * Returns an instance of the VODOptionsOverlay with parameters passed in.
     *
     * @param showingFilter
     * @param bHDOnly
     * @param bStreamingOnly
     * @return
     */
    public static VODOptionsOverlay newInstance(ShowingFilter showingFilter,
            boolean bHDOnly,
            boolean bStreamingOnly) {
        VODOptionsOverlay frag = new VODOptionsOverlay();

        // Pass the parameter in the Fragment's bundle.
        Bundle arguments = new Bundle();
        arguments.putParcelable(BUNDLE_KEY_FILTER, showingFilter);
        arguments.putBoolean(BUNDLE_KEY_HD, bHDOnly);
        arguments.putBoolean(BUNDLE_KEY_STREAMING, bStreamingOnly);
        frag.setArguments(arguments);

        return frag;
    }

    @Override
    // Make sure the parent activity implements the correct interface.
    public void onAttach(Activity activity) {
    	Log.i(TAG, "onAttach");
        super.onAttach(activity);
        try {
            // Make sure the container activity implements the callback interface so it can receive them.
            // The activity determines which callbacks are received.
        	if (!MoxiDefaults.defaults().isPhone()) {
	            // Save off our target fragment.
	        	Fragment target = getTargetFragment();
	        	// Without a target fragment the listener is not assigned here, so callbacks depend
	        	// on any earlier value.
	        	if (target != null)
	        	{
	        		_filterOptionsListener = (FilterOptionsListener) target;
	        	}
        	} else {
        		// On phones the hosting activity receives the callbacks instead of a target
        		// fragment.
        		_filterOptionsListener = (FilterOptionsListener) activity;
        	}
        } catch (ClassCastException e) {
            // The activity doesn't implement the interfaces, throw an exception.
            throw new ClassCastException(activity.toString() + " must implement FilterOptionsListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	Log.i(TAG, "onCreateView");
        View curView = super.onCreateView(inflater, container, savedInstanceState);

        View auxTypeView = curView.findViewById(R.id.ll_source);
        auxTypeView.setVisibility(View.GONE); // Hide the source type

        // hide the star rating
        View starRating = curView.findViewById(R.id.ll_star_rating);
        starRating.setVisibility(View.GONE);

        // hide the favorite control
        final View cbView = curView.findViewById(R.id.favorites_only);
        cbView.setVisibility(View.GONE);

        // Both preferences must be true; each defaults to false when missing.
        boolean streamingEnabled = MoxiSharedPreferences.getInstance().getBoolean("mobile_stream_android", false) &&
        		MoxiSharedPreferences.getInstance().getBoolean("mobile_stream_vod", false);
        View _containerStreamingOnly = (View)curView.findViewById(R.id.streaming_only);

        // Deal with the Streaming State
        if (streamingEnabled)
        {
        	_containerStreamingOnly.setVisibility(View.VISIBLE);
        }
        else
        {
        	_containerStreamingOnly.setVisibility(View.GONE);
        	// Cleared while the control is hidden, so a filter the user cannot see never restricts
        	// results.
        	_isStreamingOnly = false;
        }

        // Wrap up
        return curView;
    }
    
    @Override
    public String getOverlayTitle() {
    	return getString(R.string.vod_options_title);
    }

    @Override
	public int getLayout() {
        return R.layout.options_filter;
	}
}
