/*
 * Holds one channel row for a refresh: the station channel id used to look up the guide, the row's
 * index in the full channel list, the major channel number, and the showing found for it.
 * AsyncTaskCenterList sets the id, position and number; _newShowing stays null until
 * AsyncTaskRefreshShowing fills it.
 */
package com.brivivik.whs.views.player;

import com.brivivik.whs.model.player.MiniGuideShowing;

public class InfoRefreshedShowing {
	private int _idChannel;
	/**
	 * Index in the unfiltered list, which includes rows hidden by parental controls.
	 */
	private int _positionOnData;
	private int _numChannel;
	private MiniGuideShowing _newShowing;

	public InfoRefreshedShowing() {
		_idChannel = 0;
		_positionOnData = 0;
		_numChannel = 0;
		_newShowing = null;
	}

	public InfoRefreshedShowing(int id, int position, int num) {
		_idChannel = id;
		_positionOnData = position;
		_numChannel = num;
		_newShowing = null;
	}

	public int getIdChannel() {
		return _idChannel;
	}

	public void setIdChannel(int idChannel) {
		this._idChannel = idChannel;
	}

	public int getPositionOnData() {
		return _positionOnData;
	}

	public void setPositionOnData(int positionOnData) {
		this._positionOnData = positionOnData;
	}

	public int getNumChannel() {
		return _numChannel;
	}

	public void setNumChannel(int numChannel) {
		this._numChannel = numChannel;
	}

	public MiniGuideShowing getNewShowing() {
		return _newShowing;
	}

	public void setNewShowing(MiniGuideShowing newShowing) {
		this._newShowing = newShowing;
	}
}
