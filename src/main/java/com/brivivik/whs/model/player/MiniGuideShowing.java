/*
 * Holds a flattened snapshot of one schedule entry for a compact guide list, with program, station
 * and rating fields kept as plain values. It is filled either from an existing IShowing or by bind
 * from a database cursor row. Only bind also builds its own Showing from the row and records the
 * row position and categories; the IShowing constructor leaves those at their defaults.
 * getStationLogo fetches the station icon from the shared image cache.
 */
package com.brivivik.whs.model.player;

import android.database.Cursor;
import android.graphics.Bitmap;

import com.brivivik.whs.model.guide.epg.model.IShowing;
import com.brivivik.whs.model.guide.epg.model.Showing;
import com.brivivik.whs.model.guide.img.ImageCache;
import com.brivivik.whs.model.guide.img.StationIconRequestProvider;
import com.brivivik.whs.util.db.ColumnHelper;

public class MiniGuideShowing {

	String _identity;
	String _programIdentity;
	String _tmsId;
	String _title;
	String _episodeTitle;
	String _stationId;
	int _majorChannelNumber;
	int _stationChannelId;
	boolean _favorite;
	boolean _isHd;
	boolean _tuneable;
	boolean _streamable;
	long _endTimeInterval;
	int _mpaaRating;
	int _tvRating;
	int _position;
	private IShowing _showingReference;
	private String _categories;

	/**
	 * Reads every field through the showing's program and station, so both must be non-null. On
	 * this path the position stays 0 and the categories stay null.
	 */
	public MiniGuideShowing(IShowing showing) {

		_identity = showing.getIdentity();
		_programIdentity = showing.getProgram().getIdentity();
		_tmsId = showing.getProgram().getTmsid();
		_title = showing.getProgram().getTitle();
		_episodeTitle = showing.getProgram().getEpisodeTitle();
		_stationId = showing.getStation().getTmsidString();
		_majorChannelNumber = showing.getStation().getMajorChannelNumber();
		_stationChannelId = showing.getStation().getStationChannelId();
		_favorite = showing.getStation().isFavorite();
		_isHd = showing.getStation().isHD();
		_tuneable = showing.getStation().isTunable();
		_streamable = showing.isStreamable();
		_endTimeInterval = showing.getEndTimeInterval();
		_mpaaRating = showing.getProgram().getMpaaRating();
		_tvRating = showing.getTvRating();
		_showingReference = showing;

	}

	/**
	 * Leaves every field at its Java default until bind fills it.
	 */
	public MiniGuideShowing() {

	}

	public String getIdentity() {

		return _identity;
	}

	public String getProgramIdentity() {

		return _programIdentity;
	}

	public String getTmsId() {

		return _tmsId;
	}

	public String getTitle() {

		return _title;
	}

	public String getEpisodeTitle() {

		return _episodeTitle;
	}

	public int getMajorChannelNumber() {

		return _majorChannelNumber;
	}

	public int getStationChannelId() {

		return _stationChannelId;
	}

	public int getPosition() {

		return _position;
	}

	public boolean isFavorite() {

		return _favorite;
	}

	public boolean isHD() {

		return _isHd;
	}

	public boolean isTuneable() {

		return _tuneable;
	}

	public boolean isStreamable() {

		return _streamable;
	}

	public void setTuneable(boolean tuneable) {

		_tuneable = tuneable;
	}

	public long getEndTimeInterval() {

		return _endTimeInterval;
	}

	/**
	 * Each read passes a fallback: null for text, -1 for the channel number and channel id, false
	 * for flags and 0 for ratings. The end time falls back to the current clock.
	 */
	public void bind(Cursor cursor) {
		_identity = ColumnHelper.getCursorString(cursor, "sched_id", null);
		_programIdentity = ColumnHelper.getCursorString(cursor, "program_id",
				null);
		_tmsId = ColumnHelper.getCursorString(cursor, "program_tmsid", null);
		_title = ColumnHelper.getCursorString(cursor, "program_title", null);
		_episodeTitle = ColumnHelper.getCursorString(cursor, "ep_title", null);
		_stationId = ColumnHelper.getCursorString(cursor, "sc_station_id", null);
		_majorChannelNumber = ColumnHelper.getCursorInteger(cursor,
				"sc_major_channel", -1);
		_stationChannelId = ColumnHelper.getCursorInteger(cursor, "sc_id", -1);
		_favorite = ColumnHelper.getCursorBoolean(cursor, "attr_favorite", false);
		_isHd = ColumnHelper.getCursorBoolean(cursor, "sc_highdefinition", false);
		_tuneable = ColumnHelper.getCursorBoolean(cursor, "attr_tunable", false);
		_endTimeInterval = ColumnHelper.getCursorCalendar(cursor,
				"sched_end_date", System.currentTimeMillis()).getTimeInMillis();
		_mpaaRating = ColumnHelper.getCursorInteger(cursor, "mpaa_rating", 0);
		_tvRating = ColumnHelper.getCursorInteger(cursor, "sched_tv_rating", 0);
		// This is the row index within the cursor at bind time; the IShowing constructor never
		// sets it.
		_position = cursor.getPosition();

		// A new Showing is bound to the same row and kept as the reference that getShowingRefrence
		// returns. It must be bound before its streamable flag is read below.
		_showingReference = new Showing();
		_showingReference.bind(cursor);
		_categories = ColumnHelper.getCursorString(cursor, "program_bind_cat",
				null);
		// Streamable state is taken from the bound showing
		_streamable = _showingReference.isStreamable();
	}

	public IShowing getShowingRefrence() {
		return _showingReference;
	}

	/**
	 * The icon id is built from the station id and the major channel number as text.
	 */
	public Bitmap getStationLogo() {
		// For major channel 7 the channel argument is the text "7". A missing cursor value gives
		// -1, which becomes "-1".
		String requestId = StationIconRequestProvider.getStationIconId(_stationId,
				String.valueOf(_majorChannelNumber));
		return ImageCache.getInstance().getBitmap(requestId,
				ImageCache.ImageType.STATION);
	}

	public String getStationId() {
		return _stationId;
	}

	public int getMpaaRating() {
		return _mpaaRating;
	}

	public int getTvRating() {
		return _tvRating;
	}

	public String getCategories() {
		return _categories;
	}

}
