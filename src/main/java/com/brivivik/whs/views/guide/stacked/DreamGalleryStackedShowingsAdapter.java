/*
 * Stacked showings adapter that sends taps on two specific views to the guide event delegate and
 * passes every other click to the base adapter. The tag on the clicked view is expected to be an
 * IShowing.
 */
package com.brivivik.whs.views.guide.stacked;

import android.content.Context;
import android.database.Cursor;
import android.view.View;

import com.brivivik.whs.R;
import com.brivivik.whs.model.guide.epg.model.IShowing;
import com.brivivik.whs.views.guide.jsinterface.GuideEventDelegateFactory;

public class DreamGalleryStackedShowingsAdapter extends StackedShowingsAdapter {

    public DreamGalleryStackedShowingsAdapter(Context context, Cursor c, boolean autoRequery) {
		super(context, c, autoRequery);
	}
   
    public DreamGalleryStackedShowingsAdapter(Context context, Cursor c, int flags) {
		super(context, c, flags);
	}

    @Override
    public void onClick(View v) {		
        // The cast runs for every click, including clicks later handed to super.
        IShowing type = (IShowing) v.getTag();
     	     	
     	// Station-layout taps pass false as the last showingPressed argument and program-item taps
     	// pass true. The showing's identity is parsed with Integer.valueOf, which throws
     	// NumberFormatException if it is not numeric.
     	if (v.getId() == R.id.overlay_airings_station_layout) { 
     		GuideEventDelegateFactory.getGuideEventDelegate().showingPressed(v, Integer.valueOf(type.getIdentity()),false);
     	
     	}else if(v.getId() == R.id.guide_stacked_program_item){
     		GuideEventDelegateFactory.getGuideEventDelegate().showingPressed(v, Integer.valueOf(type.getIdentity()),true);
	    
     	}else super.onClick(v); 
    }

}
