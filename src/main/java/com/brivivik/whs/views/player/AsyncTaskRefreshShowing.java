/*
 * Looks up the current showing for each channel in _initData and files each entry under its new
 * end time in the shared _timeList. For each entry it asks GuideManager for the showing at the
 * current time in seconds and wraps it as a MiniGuideShowing. It then appends the entry to the
 * InfoEndTime with the same time, or creates a new group, and any new group triggers one sort at
 * the end. _timeList is changed in place, and both lists go to the listener in onPostExecute
 * unless removeListener was called first.
 */
package com.brivivik.whs.views.player;

import android.os.AsyncTask;
import android.util.Log;

import com.brivivik.whs.model.guide.epg.GuideManager;
import com.brivivik.whs.model.guide.epg.model.IShowing;
import com.brivivik.whs.model.player.MiniGuideShowing;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

public class AsyncTaskRefreshShowing extends AsyncTask<Void, Void, ArrayList<InfoRefreshedShowing>> {

	protected static final String TAG = AsyncTaskRefreshShowing.class.getSimpleName();
	
	private ArrayList<InfoRefreshedShowing> _initData;
	private ArrayList<InfoEndTime> _timeList;
	private RefreshCurrentShowingListener _listener;
	
	public void setRefreshList(ArrayList<InfoRefreshedShowing> list) {
		_initData = list;
	}
	
	public void setTimeList(ArrayList<InfoEndTime> timeList) {
		_timeList = timeList;
	}
	
	public void setListener(RefreshCurrentShowingListener listener) {
		_listener = listener;
	}
	
	public void removeListener() {
		_listener = null;
	}
	
	@Override
	protected ArrayList<InfoRefreshedShowing> doInBackground(Void... params) {
		Log.w(TAG, "doInBackground");
		ArrayList<InfoRefreshedShowing> newListPartial = new ArrayList<InfoRefreshedShowing>();
		IShowing currentShowing = null;
		Boolean needSort = false;
		
		for (InfoRefreshedShowing info : _initData) {
			// Taken per entry, as whole seconds since the epoch truncated to int.
			int time = (int) (new Date().getTime() / 1000);
			int id = info.getIdChannel();
			currentShowing = GuideManager.getInstance().getCurrentShowingWithChannelId(id, time);
			MiniGuideShowing miniGuideShowing = new MiniGuideShowing(currentShowing);
			info.setNewShowing(miniGuideShowing);
				
			// getPositionOf returns _timeList.size() when no group has this end time, which
			// selects the else branch below.
			int position = getPositionOf(currentShowing.getEndTimeInterval());
			if (position < _timeList.size()) {
				_timeList.get(position).addRefresedShowing(info);
			} else {
				InfoEndTime auxInfoEndTime = new InfoEndTime();
				ArrayList<InfoRefreshedShowing> auxList = new ArrayList<InfoRefreshedShowing>();
				auxList.add(info);
				auxInfoEndTime.set_listRefreshedShowings(auxList);
				auxInfoEndTime.set_time(currentShowing.getEndTimeInterval());
				_timeList.add(auxInfoEndTime);
				needSort = true;
			}
		}
		
		// Appending new groups at the end can break the ascending order of end times, so the list
		// is sorted only when at least one group was added.
		sortList(needSort);
		return _initData;
	}

	@Override
    protected void onPostExecute(ArrayList<InfoRefreshedShowing> result) {
        if(_listener != null) {
        	Log.w(TAG, "onPostExecute--> call listener");
        	_listener.onRefreshShowings(result, _timeList);
        }        
    }

	
	/**
	 * Linear scan on exact end times; it returns the index of the first match, or the list size
	 * when there is none. For example, times [100, 200] and a lookup of 300 give 2.
	 */
	private int getPositionOf(long time) {
		int position = 0;
		for(InfoEndTime info : _timeList) {
			if (info.get_time() == time) {
				break;
			}
			position++;
		}
		return position;
	}
	
	private void sortList(Boolean needSort) {
		if(needSort) {
			Collections.sort(_timeList, new CustomComparator());
		}
	}
	
		
	/**
	 * Delegates to InfoEndTime.compareTo, which orders groups by ascending time.
	 */
	private class CustomComparator implements Comparator<InfoEndTime> {
	    @Override
	    public int compare(InfoEndTime info1, InfoEndTime info2) {
	    	return info1.compareTo(info2);
	    }
	}
	
	
}
