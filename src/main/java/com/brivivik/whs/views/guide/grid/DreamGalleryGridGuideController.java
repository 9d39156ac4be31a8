/*
 * Grid guide controller for the dream gallery. onCreate builds the channel list adapter and a
 * channel bar adapter that hides visibility toggles, then gives both the grid cursor the loader
 * handler already holds, if there is one. A saved channel bar state is read from the bundle when
 * present, and updateChannelBarLayoutState does nothing.
 */
package com.brivivik.whs.views.guide.grid;

import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;

import com.brivivik.whs.util.logging.LogManager;
import com.brivivik.whs.views.tabs.GuideTab;

import java.util.Calendar;

public class DreamGalleryGridGuideController extends GridGuideController {

    private final static String TAG = DreamGalleryGridGuideController.class.getSimpleName();

    @Override
	public void onCreate(IGridFragmentController guideTab, Bundle savedInstanceState){
    	Log.i(TAG, "onCreate");
    	
        _guideTab = guideTab;

        Calendar startTime = getStartTime();

        _channelAdapter = new ChannelListCursorAdapter(_guideTab.getActivity(),
            this, null, 0, startTime);

        _channelBarCursorAdapter = new DreamGalleryChannelBarCursorAdapter(_guideTab.getActivity(), null, 0);
        Cursor cursor = _gridLoaderManagerHandler.getGridCursor(0);
        // When no cursor is ready yet, both adapters stay empty until a later swap.
        if(cursor != null) {
        	_channelBarCursorAdapter.swapCursor(cursor);
        	_channelAdapter.swapCursor(cursor);
        }
        
        if(savedInstanceState != null && savedInstanceState.containsKey(GuideTab.KEY_CHANNELBAR_STATE)) {
            _savedChannelBarState = (ChannelBarLayout.State)savedInstanceState.getSerializable(GuideTab.KEY_CHANNELBAR_STATE);
            if(LogManager.isDebug()) {
            	Log.d(TAG, "onCreate _channelBarState="+_savedChannelBarState.toString());
            }
        }
    }
    
    @Override
    public void updateChannelBarLayoutState() {
    }

}
