/*
 * Carries the result of AsyncTaskCenterList: how many rows are visible, the index of the selected
 * channel among them, and the end-time groups.
 */
package com.brivivik.whs.views.player;

import java.util.ArrayList;

public class InfoCenter {
	private int _countVisibleItem = 0;
	private int _positionOfSelectedItem = 0;
	private ArrayList<InfoEndTime> _arrayInfoEndTimes;
	
	public InfoCenter() {
		_arrayInfoEndTimes = new ArrayList<InfoEndTime>();
	}
	
	/**
	 * Leaves the group list null, unlike the no-argument constructor, so getArrayTimes returns
	 * null until setArrayTimes is called.
	 */
	public InfoCenter(int count, int position) {
		_countVisibleItem = count;
		_positionOfSelectedItem = position;
	}
	
	public int getCountVisibleItem() {
		return _countVisibleItem;
	}
	
	public int getPosition() {
		return _positionOfSelectedItem;
	}
	
	public void setCountVisibleItem (int count) {
		_countVisibleItem = count;
	}
	
	public void setPosition (int pos) {
		_positionOfSelectedItem = pos;
	}
	
	public void setArrayTimes(ArrayList<InfoEndTime> array) {
		_arrayInfoEndTimes = array;
	}
	
	public ArrayList<InfoEndTime> getArrayTimes() {
		return _arrayInfoEndTimes;
	}
}
