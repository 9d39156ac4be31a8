/*
 * Backs a horizontal list of mini-guide showings: getView inflates a row or reuses a recycled one,
 * then fills it through checkParentalControl, which shows either a lock image or the showing's
 * channel, program and station details. Two lists are kept: _fullData is set only by setData,
 * while _data is what the rows show and can be narrowed by setFilteredData. getFilter hands the
 * full list and this adapter to a MiniGuideFilter. _numberCurrentChannel decides which row's
 * channel number is drawn in the brand color instead of gray.
 */
package com.brivivik.whs.views.player;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.brivivik.whs.R;
import com.brivivik.whs.app.BaseApplication;
import com.brivivik.whs.app.MoxiSharedPreferences;
import com.brivivik.whs.model.player.MiniGuideShowing;
import com.brivivik.whs.util.ColorImageHelper;
import com.brivivik.whs.util.parentalcontrols.ParentalControls;
import com.brivivik.whs.widgets.ProgramImage;
import com.brivivik.whs.widgets.StationImage;

import java.util.ArrayList;

public class MiniGuideAdapter extends BaseAdapter {
	/**
	 * Used to reach the inflater service and the gray color resource.
	 */
	protected Context _ctx;
	
	/**
	 * Stays 0 until setNumberCurrentChannel is called, so before that no real channel row matches
	 * it.
	 */
	protected int _numberCurrentChannel;

	protected ArrayList<MiniGuideShowing> _data = null;
	protected ArrayList<MiniGuideShowing> _fullData = null;
	
	public MiniGuideAdapter(Context ctx){
   		this._ctx = ctx;
   		_data = new ArrayList<MiniGuideShowing>();
   	}
	
	@Override
	public int getCount() {
		return _data.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns the position, not the showing, so callers read showings through getData().
		return position;
	}

	@Override
	public long getItemId(int position) {
		return  position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ItemOverlayViewHolder holder;
		if (convertView == null) {
			LayoutInflater inflater=(LayoutInflater) _ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView=inflater.inflate(R.layout.player_item_overlay_list, null);

			holder = new ItemOverlayViewHolder();
			holder.numChnl				= (TextView) 	convertView.findViewById(R.id.player_itemoverlay_listview_numberChannel);
			holder.title_imageChnl 		= (TextView) 	convertView.findViewById(R.id.player_itemoverlay_listview_image_name_channel);
			holder.logoProgram	  		= (ProgramImage)convertView.findViewById(R.id.player_itemoverlay_listview_logo_program);

			// The holder is stored before its last two fields are assigned, but the tag keeps the
			// same object, so those fields are still there when the row is recycled.
			convertView.setTag(holder);
			holder.logoChannel	  		= (StationImage)convertView.findViewById(R.id.player_itemoverlay_listview_logoChannel);
			holder.streamableIcon 		= (ImageView) convertView.findViewById(R.id.streamable_icon);

		}	
		else 
		{
			// A recycled row may come from a locked showing, whose number, title and program image
			// were set to GONE, so they are made visible again. The old program bitmap is also
			// cleared so it does not remain on the new showing's row.
			holder = (ItemOverlayViewHolder) convertView.getTag();
			holder.numChnl.setVisibility(View.VISIBLE);
			holder.title_imageChnl.setVisibility(View.VISIBLE);
			holder.logoProgram.setVisibility(View.VISIBLE);
			
			holder.logoProgram.setImageBitmap(null);
			holder.logoProgram.destroyDrawingCache();
			holder.streamableIcon.setVisibility(View.VISIBLE);
		}
		
		MiniGuideShowing item =  _data.get(position);
		
		// The icon shows only when both streaming preferences are on and the showing is not
		// streamable; every other case, including a null item, hides it.
		if(isLiveStreamingEntitelmentEnabled() && item != null && item.isStreamable() == false) {
			holder.streamableIcon.setVisibility(View.VISIBLE);
		} else {
			holder.streamableIcon.setVisibility(View.GONE);
		}

		if(item != null){			
			checkParentalControl(convertView, item, holder);
		}

		return convertView;
	}

	protected void checkParentalControl(View  convertView, MiniGuideShowing item, ItemOverlayViewHolder holder)
	{
		// Only PCLOCK_LOCKED takes the lock path. It swaps the station logo for a colorized lock
		// drawable and hides the number, title and program image. Any other lock type shows the
		// normal details.
		ParentalControls.EPCLockType lockType = ParentalControls.getInstance().lockTypeForShowing(item.getShowingRefrence(), true);
		if(lockType == ParentalControls.EPCLockType.PCLOCK_LOCKED)
		{
			holder.logoChannel.setImageResource(R.drawable.grid_btn_lock_on);
	  		ColorImageHelper.colorize(holder.logoChannel.getDrawable(), true);
	  		holder.numChnl.setVisibility(View.GONE);
			holder.title_imageChnl.setVisibility(View.GONE);
			holder.logoProgram.setVisibility(View.GONE);
		}
		else 
		{
			String stationId = item.getStationId();
			int	majorChannel = item.getMajorChannelNumber();
			String programId = item.getTmsId();
			String showingId = item.getIdentity();
			int brandColor = BaseApplication.getBrandColor();

			holder.numChnl.setTextColor(brandColor);
			holder.numChnl.setText(String.valueOf(majorChannel));
			holder.title_imageChnl.setText(item.getTitle());

			holder.logoProgram.setVisibility(View.VISIBLE);
			// The title view is hidden here and handed to the program image by setProgramName
			// below.
			holder.title_imageChnl.setVisibility(View.GONE);

			holder.logoChannel.setStationId(stationId);

			// For example, with current channel 5, the row for channel 5 keeps the brand color and
			// the row for channel 7 turns gray.
			if(majorChannel == _numberCurrentChannel){
				holder.numChnl.setTextColor(brandColor);
			}else{
				holder.numChnl.setTextColor(_ctx.getResources().getColor(R.color.gray));
			}				

			holder.logoProgram.setProgramName(holder.title_imageChnl);
			holder.logoProgram.setProgramId(programId);
			// The channel and showing tags are set only for streamable showings.
			if(item.isStreamable() == true)
			{
				holder.logoProgram.setTag(R.id.major_channel, majorChannel);
				holder.logoProgram.setTag(R.id.showing_info, showingId);
			}
		} 
	}

	static class ItemOverlayViewHolder {
		public TextView numChnl;
		public TextView title_imageChnl;
		public StationImage logoChannel;
		public ProgramImage logoProgram;
		public ImageView streamableIcon;
	}

	/**
	 * Both fields point to the same list, so a later setFilteredData replaces only _data, and
	 * getFilter still starts from the full list.
	 */
	public void setData(ArrayList<MiniGuideShowing> newData) {
		_data = newData;
		_fullData = newData;
	}
	
	public void setFilteredData(ArrayList<MiniGuideShowing> filteredData) {
		_data = filteredData;
	}
	
	public void setNumberCurrentChannel(int numberChannel){
		_numberCurrentChannel = numberChannel;
	}
	
	public int getNumberCurrentChannel(){
		return _numberCurrentChannel;
	}

	public ArrayList<MiniGuideShowing> getData() {
		return _data;
	}
	
	/**
	 * A new filter is built on each call. _fullData is null until setData has been called.
	 */
	public MiniGuideFilter getFilter() {
		MiniGuideFilter filter = new MiniGuideFilter(_fullData, this);
		return filter;
	}

	private static boolean isLiveStreamingEntitelmentEnabled() {
		boolean isStreamingEnabled = false;
		MoxiSharedPreferences prefs = MoxiSharedPreferences.getInstance();
		// True only when both "mobile_stream_live" and "mobile_stream_android" are true; a missing
		// key counts as false.
		isStreamingEnabled = prefs.getBoolean("mobile_stream_live", false) &&
		prefs.getBoolean("mobile_stream_android", false);
		
		return isStreamingEnabled;
	}
}
