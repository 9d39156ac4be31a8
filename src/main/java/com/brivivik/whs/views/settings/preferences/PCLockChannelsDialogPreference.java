/*
 * A parental-control dialog lists every station of the guide's channel types, sorted by number,
 * and lets the user mark stations whose lock state should flip. _checkedStates holds one flag per
 * cursor row, meaning "invert this station", and the list adapter reads it to draw rows. Stations
 * load on a background task each time the dialog view is bound. A positive close starts another
 * background task that inverts each flagged station's blocked flag and passes the changed
 * stations, with locked and unlocked ids, to GuideManager. The flags are carried across
 * configuration changes by SavedState.
 */
package com.brivivik.whs.views.settings.preferences;

import android.content.Context;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import com.brivivik.whs.R;
import com.brivivik.whs.model.guide.epg.GuideManager;
import com.brivivik.whs.model.guide.epg.model.StationChannel;
import com.brivivik.whs.model.guide.protocols.IStationBase.EStationSort;
import com.brivivik.whs.views.settings.preferences.adapters.PCChannelLockListAdapter;
import com.brivivik.whs.views.utils.settings.GuideHelper;

import java.util.ArrayList;
import java.util.List;

public class PCLockChannelsDialogPreference  extends PCDialogPreference
{
	public static final String TAG = "PCLockChannelsDialogPreference";
	private int _drawableBgFocused = 0;
	ListView _channelList;
	PCChannelLockListAdapter _channelListAdapter;
	View _loadingView;
	/**
	 * Indexed by cursor position; true means the station's current lock state is inverted on save,
	 * not that it is locked.
	 */
	List<Boolean> 	_checkedStates = new ArrayList<Boolean>();
	
	@Override
	public void onBindDialogView(View view) {
		
		// Cleared on each bind so flags from an earlier showing don't carry over; setStations
		// refills it once the cursor arrives.
		_checkedStates.clear();
		View.OnClickListener listener = new View.OnClickListener() {
			
			public void onClick(View v) {
				boolean isLocked = false;
				
				if (v.getId() == R.id.pc_lock_all_btn) {
					isLocked = true;
				}
				
				for (int i=0; i < _checkedStates.size(); i++) {
					StationChannel station = getStation(i);
					// Example: "Lock all" on a blocked station gives true != true = false (no
					// change); on an unblocked one it gives true (will be locked). "Unlock all"
					// flags only blocked stations.
					_checkedStates.set(i, isLocked != station.isBlocked());
				}
				_channelListAdapter.notifyDataSetChanged();
			}
		};
		
		Button lock_all = (Button)view.findViewById(R.id.pc_lock_all_btn);
		Button unlock_all = (Button)view.findViewById(R.id.pc_unlock_all_btn);
		
		lock_all.setOnClickListener(listener);
		unlock_all.setOnClickListener(listener);
		
		_loadingView = view.findViewById(R.id.progress);
		_channelList = (ListView)view.findViewById(R.id.pc_channels_list);
		_channelList.setVisibility(View.GONE);
		if (_channelListAdapter != null) {
			// Closes the cursor left from the previous bind.
			_channelListAdapter.changeCursor(null);
		}
		// Starts with a null cursor; LoadStationsAsync supplies the real one later.
		_channelListAdapter = new PCChannelLockListAdapter(getContext(), null);
		_channelList.setAdapter(_channelListAdapter);
		
		// The list stays hidden and the progress view shown until setStations runs on completion.
		new LoadStationsAsync().execute();
		
		super.onBindDialogView(view);
	}
			
	@Override
	protected void onDialogClosed(boolean positiveResult) {
		// Only a positive close applies the flags; any other close leaves stations unchanged.
		if (positiveResult) {
			new UpdateStatusStationsTask().execute();
		}
	
		super.onDialogClosed(positiveResult);
	}
	
	
	private class UpdateStatusStationsTask extends AsyncTask<Void, Void, Boolean>{

		ArrayList<String> lockedStationsID;
		ArrayList<String> unlockedStationsID;
		ArrayList<StationChannel> updatedStations;
		
		@Override
		protected Boolean doInBackground(Void... unused){
			Boolean result = false;
			
			lockedStationsID = new ArrayList<String>();
			unlockedStationsID = new ArrayList<String>();
			updatedStations = new ArrayList<StationChannel>();
			try {
				// With no cursor the stations never loaded, so nothing is updated and the result
				// stays false.
				if (_channelListAdapter.getCursor() != null) {
					for (int i=0; i < _checkedStates.size(); i++) {
						if (_checkedStates.get(i)) {
							StationChannel station = getStation(i);
							// The station is a fresh object bound from the cursor row; after
							// inverting, its new state decides the list. Example: a blocked,
							// flagged station becomes unblocked and its id goes to
							// unlockedStationsID.
							station.setBlocked(!station.isBlocked());
							updatedStations.add(station);
							if (station.isBlocked()) {
								lockedStationsID.add(station.getTmsidString());
							} else {
								unlockedStationsID.add(station.getTmsidString());
							}
						}
					}
					GuideManager.getInstance().updatePCStatusStations(updatedStations, lockedStationsID, unlockedStationsID);
					result = true;
				}
				
			} catch (Exception e) {
				// Any failure is logged and reported as false; no change is rolled back here.
				Log.d(TAG, "Error updating stations:" + e.getMessage());
				result = false;
			}
			
			return result;
		}
	
		@Override
		protected void onPostExecute(Boolean result) {
			if (result) {
				Log.d(TAG, "Locked / Unlocked stations updated successfully");
			}
			// The lists are emptied after each run, whether it succeeded or not.
			lockedStationsID.clear();
			unlockedStationsID.clear();
			updatedStations.clear();
		}
	}
	
	/**
	 * Moves the adapter's shared cursor and copies that row into a new StationChannel, so changing
	 * the returned object does not alter the cursor.
	 */
	private StationChannel getStation(int position) {
		
		StationChannel stationChannel = null;
		
		// Get the selected StationChannel row from the cursor
		Cursor cursor = (Cursor)_channelListAdapter.getCursor();
		cursor.moveToPosition(position);
		stationChannel = new StationChannel();
		stationChannel.bind(cursor);
		return stationChannel;
	}

	private void setStations(Cursor stationsCursor){
		
		_loadingView.setVisibility(View.GONE);
		_channelList.setVisibility(View.VISIBLE);
		
		// One false flag per row is added only when the list is empty, so a list that already
		// holds flags is kept as is.
		if(stationsCursor!=null && _checkedStates.size()==0){
			for(int i=0; i<stationsCursor.getCount(); i++){
				_checkedStates.add(false);
			}
		}
		
		// Flags are handed to the adapter before the cursor swap, so rows are drawn with them.
		_channelListAdapter.setChangedStates(_checkedStates);
		_channelListAdapter.swapCursor(stationsCursor);
		
	}
	
	private class LoadStationsAsync extends AsyncTask<Void, Void, Cursor>{
	
		
		@Override
		protected Cursor doInBackground(Void... unused)
		{	
			Cursor result = null;
			
			// An empty list is passed as the first argument, with the current channel types and
			// number sorting.
			result =  GuideManager.getInstance().getAllStations(new ArrayList<>(), GuideHelper.getChannelTypes(), EStationSort.SORT_STATIONS_BY_NUMBER);
			// getCount is called here, on the background thread, so any work it triggers to count
			// rows is done before the cursor reaches the UI thread.
			if(result!=null)
				result.getCount();
			
			return result;
		}
		
		@Override
		protected void onPostExecute(Cursor result)
		{
			setStations(result);
		}
		
	}

	public PCLockChannelsDialogPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		TypedArray typedArray =
                context.obtainStyledAttributes(attrs, R.styleable.PCLockChannelsDialogPreference);
        // Falls back to 0 when the background attribute is absent; onBindView then leaves the row
        // background alone.
        _drawableBgFocused =
                typedArray.getResourceId(
                		R.styleable.PCLockChannelsDialogPreference_backgroundPCLockChannelsDialogPreference, 0);
        typedArray.recycle();
	}
	
	@Override
	protected void onBindView(View view) {
		super.onBindView(view);
		
		if(_drawableBgFocused!=0)
			view.setBackgroundResource(_drawableBgFocused);
	}

	@Override
	public void onRestoreInstanceState(Parcelable state) {
		if(state == null || !state.getClass().equals(SavedState.class)) {
			super.onRestoreInstanceState(state);
			return;
		}
		
		SavedState myState = (SavedState)state;
		super.onRestoreInstanceState(myState.getSuperState());
		// The restored list replaces the field itself rather than being copied into it.
		_checkedStates = myState._savedValue;
	}
	
	@Override
	public Parcelable onSaveInstanceState() {
		Parcelable superState = super.onSaveInstanceState();
		final SavedState myState = new SavedState(superState);
		myState._savedValue = _checkedStates;
		return myState;
	}
	
		private static class SavedState extends BaseSavedState {
	        
	    	/**
	    	 * Written with writeList and read back with readList using a null class loader, which
	    	 * is enough for Boolean entries.
	    	 */
	    	List<Boolean> _savedValue;
	        
	        public SavedState(Parcel source) {
	        	
	            super(source);
	            _savedValue = new ArrayList<Boolean>();
	            source.readList(_savedValue, null);
	        }

	        public SavedState(Parcelable superState) {
	        	
	            super(superState);
	        }

	        @Override
	        public void writeToParcel(Parcel dest, int flags) {
	        	
	            super.writeToParcel(dest, flags);
	            dest.writeList(_savedValue);
	        }

	        public static final Parcelable.Creator<SavedState> CREATOR =
	                new Parcelable.Creator<SavedState>() {
	            public SavedState createFromParcel(Parcel in) {
	                return new SavedState(in);
	            }

	            public SavedState[] newArray(int size) {
	                return new SavedState[size];
	            }
	        };

	    }
}
