/*
 * Groups channel entries whose showings end at the same time. Equality and ordering depend only on
 * that time, so two groups with equal times are equal whatever their lists hold.
 */
package com.brivivik.whs.views.player;

import java.util.ArrayList;

public class InfoEndTime implements Comparable<InfoEndTime>{
	private long _time;
	private ArrayList<InfoRefreshedShowing> _listRefreshedShowings;
	
	public InfoEndTime() {
		_time = 0;
		_listRefreshedShowings = new ArrayList<InfoRefreshedShowing>();
	}

	public long get_time() {
		return _time;
	}

	public void set_time(long _time) {
		this._time = _time;
	}

	public ArrayList<InfoRefreshedShowing> get_listRefreshedShowings() {
		return _listRefreshedShowings;
	}

	public void set_listRefreshedShowings(
			ArrayList<InfoRefreshedShowing> _listRefreshedShowings) {
		this._listRefreshedShowings = _listRefreshedShowings;
	}
	
	public void addRefresedShowing (InfoRefreshedShowing infoRS) {
		_listRefreshedShowings.add(infoRS);
	}
	
	@Override
	public int compareTo(InfoEndTime info2) {
		// An earlier time gives -1, an equal time 0, and a later time 1; for example, 100 against
		// 200 gives -1. A null argument also gives -1, so null sorts after every group.
		return ((info2 == null) || (this.get_time() < info2.get_time())) ? (-1) : (this.equals(info2) ? (0) : 1);
	}
	
	@Override
	public boolean equals(Object object)
    {
        boolean sameSame = false;

        if (object != null && object instanceof InfoEndTime)
        {
            sameSame = this.get_time() == ((InfoEndTime) object).get_time();
        }

        return sameSame;
    }
}
