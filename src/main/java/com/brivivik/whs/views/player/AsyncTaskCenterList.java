/*
 * Scans a channel list off the UI thread to find where the selected channel sits among the rows
 * that parental controls leave unlocked, and groups every row by the end time of its showing.
 * doInBackground counts the unlocked rows and records the matching channel's index among them.
 * prepareData fills _mapTimeToObj for all rows, locked or not, and sortAndPrepearingtMap then
 * orders those groups by ascending end time. The InfoCenter result reaches the listener on the UI
 * thread in onPostExecute. setData must be called before execute, because the loop reads
 * _dataAdapter with no null check.
 */
package com.brivivik.whs.views.player;

import android.os.AsyncTask;
import android.util.Log;

import com.brivivik.whs.model.player.MiniGuideShowing;
import com.brivivik.whs.util.parentalcontrols.ParentalControls;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

public class AsyncTaskCenterList extends AsyncTask<Void, Void, InfoCenter> {
	protected static final String TAG = AsyncTaskCenterList.class.getSimpleName();
	
	private ArrayList<MiniGuideShowing> _dataAdapter;
	private int _numChannelSelected;
	private CenterListListener _listener;
	
	/**
	 * Keyed by end time; each value collects the rows whose showing ends at that moment.
	 */
	Map<Long, InfoEndTime> _mapTimeToObj = new HashMap<Long, InfoEndTime>();
	
	public void setData(ArrayList<MiniGuideShowing> data) {
		_dataAdapter = data;
	}
	
	public void setNumChannelSelectedItem(int numChannel) {
		_numChannelSelected = numChannel;
	}
	
	public void setListener(CenterListListener listener) {
		_listener = listener;
	}
	
	@Override
	protected InfoCenter doInBackground(Void... params) {
		Log.w(TAG, "doInBackground");
		int visibleItem = 0, j =0;
		InfoCenter result = new InfoCenter();
		ParentalControls parentalControls = ParentalControls.getInstance();
		for (int i = 0; i < _dataAdapter.size(); i++) {
			MiniGuideShowing aux = _dataAdapter.get(i);
			ParentalControls.EPCLockType lockType = parentalControls.getLockTypeBasedOn(aux.getMpaaRating(), aux.getTvRating());
			if (lockType == ParentalControls.EPCLockType.PCLOCK_UNLOCKED) {
				visibleItem++;
				// j counts only unlocked rows, so the stored position is an index into the
				// filtered list. For example, if row 0 is locked and row 2 matches, the position
				// is 1. If several unlocked rows match, the last one wins; if none match, the
				// position stays 0.
				if (aux.getMajorChannelNumber() == _numChannelSelected) { // we found the channel
					result.setPosition(j);
				}
				j++;
			}
			
			// Runs for locked rows too, so the time groups keep positions in the full _dataAdapter
			// list, not the filtered one.
			prepareData(aux, i);
		}
		result.setCountVisibleItem(visibleItem);
		result.setArrayTimes(sortAndPrepearingtMap());

		return result;
	}

    @Override
    protected void onPostExecute(InfoCenter result) {
		Log.w(TAG, "onPostExecute");
        if(_listener != null) {
        	Log.w(TAG, "onPostExecute--> call listener");
        	_listener.onGetPositionToCenter(result);
        }        
    }
	
	private void prepareData(MiniGuideShowing showing, int position) {
		long auxTime = showing.getEndTimeInterval();
		int auxId = showing.getStationChannelId();
		int numChannel = showing.getMajorChannelNumber();
		InfoRefreshedShowing auxOb = new InfoRefreshedShowing();
		
		auxOb.setIdChannel(auxId);
		auxOb.setPositionOnData(position);
		auxOb.setNumChannel(numChannel);
		
		// Rows that share an end time join one InfoEndTime; two channels both ending at 1800 give
		// one entry holding a two-item list.
		if (_mapTimeToObj.containsKey(auxTime)) {
			InfoEndTime aux = _mapTimeToObj.get(auxTime);
			aux.addRefresedShowing(auxOb);
		} else {
			InfoEndTime auxInfoEndTime = new InfoEndTime();
			ArrayList<InfoRefreshedShowing> auxList = new ArrayList<InfoRefreshedShowing>();
			auxList.add(auxOb);
			auxInfoEndTime.set_listRefreshedShowings(auxList);
			auxInfoEndTime.set_time(auxTime);
			_mapTimeToObj.put(auxTime, auxInfoEndTime);
		}		
	}
	
	private ArrayList<InfoEndTime> sortAndPrepearingtMap() {
		// Copying into a TreeMap orders the entries by their Long key, so the returned list runs
		// from the earliest to the latest end time.
		Map<Long, InfoEndTime> sortedMap = new TreeMap<Long, InfoEndTime>(_mapTimeToObj);
		ArrayList<InfoEndTime> arrayResult = new ArrayList<InfoEndTime>();
		
		for (Map.Entry<Long, InfoEndTime> entry : sortedMap.entrySet()){
			arrayResult.add(entry.getValue());
		}
		return arrayResult;
	}
}
