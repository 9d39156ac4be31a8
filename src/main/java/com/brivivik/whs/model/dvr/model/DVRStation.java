/*
 * Maps a DVR station to a SQLite table and back. String constants build the table and index DDL,
 * an aliased select list, and the insert, update, delete and lookup statements. The cursor
 * constructor rebuilds a station from a row that carries the aliased columns plus optional attr_
 * columns. upsertDB looks the station up by its identity, then inserts or updates it, and caches
 * the returned key so later calls skip the database. Equality and hashing use only the identity.
 */
package com.brivivik.whs.model.dvr.model;

import android.database.Cursor;

import com.brivivik.whs.model.guide.protocols.GenericStationChannel;
import com.brivivik.whs.util.StringUtils;
import com.brivivik.whs.util.db.ColumnHelper;
import com.brivivik.whs.util.db.ISQLiteManager;

/*
 * Simple device station for scheduling DVR content
 *
 */
public class DVRStation extends GenericStationChannel implements IDVRStation {
	/**
	 * Every alias in DB_SELECT_ALL_COLUMNS gets this prefix, and the cursor constructor looks
	 * columns up by the prefixed names rather than the bare ones.
	 */
	public static final String DB_ALIAS_PREFIX = "DStation_";

	public static final String DB_TABLE_NAME	= "DVR_Station";

	public static final String DB_COLUMN_STATION_ID = "station_id";
	public static final String DB_COLUMN_TMSID = "tmsid";
	public static final String DB_COLUMN_MAJOR_CHANNEL_NUMBER = "major_channel_number";
	public static final String DB_COLUMN_NAME = "name";
	public static final String DB_COLUMN_CALLSIGN = "callsign";

	/**
	 * Evaluates to DVR_Station(station_id), the table-and-column form a REFERENCES clause takes.
	 */
	public static final String DB_FOREIGN_KEY_STATION_ID 
    = DB_TABLE_NAME + "(" + DB_COLUMN_STATION_ID + ")";
	/**
	 * The aliases are bare column names with the DStation_ prefix, for example DStation_tmsid.
	 */
	public static final String DB_ALIAS_STATION_ID = DB_ALIAS_PREFIX + DB_COLUMN_STATION_ID;
	public static final String DB_ALIAS_TMSID = DB_ALIAS_PREFIX + DB_COLUMN_TMSID;
	public static final String DB_ALIAS_MAJOR_CHANNEL_NUMBER = DB_ALIAS_PREFIX + DB_COLUMN_MAJOR_CHANNEL_NUMBER;
	public static final String DB_ALIAS_NAME = DB_ALIAS_PREFIX + DB_COLUMN_NAME;
	public static final String DB_ALIAS_CALLSIGN = DB_ALIAS_PREFIX + DB_COLUMN_CALLSIGN;

	/**
	 * Each column is renamed to its DStation_ alias. A query feeding the cursor constructor must
	 * select these aliases. Otherwise getColumnIndex finds no matching column for them.
	 */
	public static final String DB_SELECT_ALL_COLUMNS
    = DB_TABLE_NAME + "." + DB_COLUMN_STATION_ID                    + " AS " + DB_ALIAS_STATION_ID                   + ", "
    + DB_TABLE_NAME + "." + DB_COLUMN_TMSID                         + " AS " + DB_ALIAS_TMSID                        + ", "
    + DB_TABLE_NAME + "." + DB_COLUMN_MAJOR_CHANNEL_NUMBER          + " AS " + DB_ALIAS_MAJOR_CHANNEL_NUMBER         + ", "
    + DB_TABLE_NAME + "." + DB_COLUMN_NAME                          + " AS " + DB_ALIAS_NAME                         + ", "
    + DB_TABLE_NAME + "." + DB_COLUMN_CALLSIGN                      + " AS " + DB_ALIAS_CALLSIGN                     

	;

//****************************************
//Database DDL
//****************************************

	private static final String DB_TABLE_CREATE
    = "CREATE TABLE " + DB_TABLE_NAME
	                        + " (" 
	                        + DB_COLUMN_STATION_ID + " TEXT PRIMARY KEY,"
	                        + DB_COLUMN_TMSID + " TEXT NOT NULL,"
	                        + DB_COLUMN_MAJOR_CHANNEL_NUMBER + " INTEGER NOT NULL,"
	                        + DB_COLUMN_NAME + " TEXT,"
	                        + DB_COLUMN_CALLSIGN + " TEXT)";

	/**
	 * IF EXISTS lets the drop run even when the table was never created.
	 */
	private static final String DB_TABLE_DROP
    = "DROP TABLE IF EXISTS " + DB_TABLE_NAME;

	/**
	 * The index covers major_channel_number first, then tmsid.
	 */
	public static final String DB_INDEX_TMSID_CHANNEL = "dvr_index_tmsid_channel";

	/**
	 * IF NOT EXISTS lets the create script run again against an existing database without failing
	 * on the index.
	 */
	private static final String DB_INDEX_CREATE_TMSID_CHANNEL = "CREATE INDEX"
		                + " IF NOT EXISTS " + DB_INDEX_TMSID_CHANNEL + " ON " + DVRStation.DB_TABLE_NAME
		                + "(" + DVRStation.DB_COLUMN_MAJOR_CHANNEL_NUMBER + ","  + DVRStation.DB_COLUMN_TMSID + ")";

	private static final String DB_INDEX_DROP_TMSID_CHANNEL = "DROP INDEX IF EXISTS "+DB_INDEX_TMSID_CHANNEL;

	/**
	 * The table is created before the index, because the index statement names the table.
	 */
	public static String[] getCreateTableDB() {
		return new String[] {DB_TABLE_CREATE,DB_INDEX_CREATE_TMSID_CHANNEL};
	}

	/**
	 * The drop order is the reverse of creation: the index goes first, then the table.
	 */
	public static String[] getDropTableDB() {
		return new String[] {DB_INDEX_DROP_TMSID_CHANNEL,DB_TABLE_DROP};
	}

//****************************************
// Database Interface
//****************************************

	public DVRStation(String tmsId,int majorChannelNumber,int minorChannelNumber)
	{
		super(tmsId,majorChannelNumber,minorChannelNumber);
	}

	/**
	 * Chains to the minimal constructor for the channel fields, then applies every attribute
	 * through its setter.
	 */
	private DVRStation(String tmsId,int majorChannelNumber,int minorChannelNumber,String name,String callsign,boolean blocked,
	          int streamable,boolean tunable,boolean subscribed,String streamUrl,String platforms,int streamWanLive,int streamWanDvrInprogress,int streamWanDvrComplete)
	{
		this(tmsId,majorChannelNumber,minorChannelNumber);
		setName(name);
		setCallsign(callsign);
		setBlocked(blocked);
		setStreamable(streamable);
		setTunable(tunable);
		setSubscribed(subscribed);
		setStreamUrl(streamUrl);
		setPlatforms(platforms);
		setStreamWanLive(streamWanLive);
		setStreamWanDvrInprogress(streamWanDvrInprogress);
		setStreamWanDvrComplete(streamWanDvrComplete);
	}

	public DVRStation(Cursor cursor)
	{
		// The minor channel is always 0 here, and station_id is not read from the row. Each attr_
		// column goes through ColumnHelper with a default: false for blocked and subscribed, true
		// for tunable, null for the strings and -1 for the stream values.
		this(cursor.getString(cursor.getColumnIndex(DB_ALIAS_TMSID)),
				cursor.getInt(cursor.getColumnIndex(DB_ALIAS_MAJOR_CHANNEL_NUMBER)),
				0,
				cursor.getString(cursor.getColumnIndex(DB_ALIAS_NAME)),
				cursor.getString(cursor.getColumnIndex(DB_ALIAS_CALLSIGN)),
				ColumnHelper.getCursorBoolean(cursor,"attr_blocked",false),
                ColumnHelper.getCursorInteger(cursor,"attr_streamable",-1), 
                ColumnHelper.getCursorBoolean(cursor,"attr_tunable",true), 
                ColumnHelper.getCursorBoolean(cursor,"attr_subscribed",false), 
                ColumnHelper.getCursorString(cursor,"attr_stream_url",null),
                ColumnHelper.getCursorString(cursor,"attr_platforms", null),
                ColumnHelper.getCursorInteger(cursor,"attr_stream_wan_live",-1),
                ColumnHelper.getCursorInteger(cursor,"attr_stream_wan_dvr_inprogress",-1),
                ColumnHelper.getCursorInteger(cursor,"attr_stream_wan_dvr_complete",-1));
	}

    @Override
    public boolean isRecordable() {
	    // A DVR station always reports itself as not recordable.
	    return false;
	}

    @Override
    public void setAffiliation(String affiliation) {
        _affiliation = affiliation;
    }

    /**
     * Holds the key from the first upsertDB call. While it is non-null, upsertDB returns it
     * without querying, so later changes to this object are not written by upsertDB.
     */
    private String _dbUpdatedKey;

	public static final String DB_DELETE = "DELETE FROM " + DB_TABLE_NAME 
	                                     + " WHERE " + DB_COLUMN_STATION_ID + " = ?";
	/**
	 * Selects bare columns with no aliases. upsertDB only uses it to test whether a row exists.
	 */
	public static final String DB_SELECT_ALL = "SELECT * FROM " + DB_TABLE_NAME 
	                                     + " WHERE " + DB_COLUMN_STATION_ID + " = ?";

	/**
	 * The five values must follow the table's column order: station_id, tmsid,
	 * major_channel_number, name, callsign. OR IGNORE leaves any existing row with the same
	 * station_id unchanged.
	 */
	public static final String DB_INSERT = "INSERT OR IGNORE INTO " + DB_TABLE_NAME 
	                                     + " VALUES (?,?,?,?,?)";
	/**
	 * The parameter order is tmsid, major channel, name, callsign, and then station_id for the
	 * WHERE clause.
	 */
	public static final String DB_UPDATE = "UPDATE " + DB_TABLE_NAME 
	                                     + " SET "
	                                     + DB_COLUMN_TMSID + " = ?, "
	                                     + DB_COLUMN_MAJOR_CHANNEL_NUMBER + " = ?, "
	                                     + DB_COLUMN_NAME + " = ?, "
	                                     + DB_COLUMN_CALLSIGN + " = ? "
	                                     + " WHERE " + DB_COLUMN_STATION_ID + " = ? ";

	@Override
	public String upsertDB(ISQLiteManager sqliteManager) {
	    // Only the first call reaches the database. Every later call returns the cached key.
	    if(_dbUpdatedKey == null)
	    {
	        boolean update = false;
	        
	        Cursor c =  sqliteManager.query(ISQLiteManager.DatabaseSelector.DatabaseDVR,DB_SELECT_ALL,new String[]{_identity});
	        
	        if(c != null)
	        {
	            // moveToFirst is true when at least one row has this station_id, which chooses an
	            // update. A null cursor counts as no row, so the station is inserted.
	            update = c.moveToFirst();
	            // The cursor is closed at once, because only the presence of a row matters.
	            c.close();
	        }
	        
	        if(!update)
	        {
	            _dbUpdatedKey = insertDB(sqliteManager);
	        }
	        else
	        {
	            _dbUpdatedKey = updateDB(sqliteManager);
	        }
	    }
        return _dbUpdatedKey;
	}

	private String insertDB(ISQLiteManager sqliteManager)
	{
	    // The array order matches DB_INSERT's positional columns, with _identity stored as
	    // station_id.
	    sqliteManager.execSQL(ISQLiteManager.DatabaseSelector.DatabaseDVR,DB_INSERT,new Object[] {_identity,_tmsidString,_majorChannelNumber,_name,_callsign});
	    
        // Both the insert and update paths return _identity, so the cached key is always the
        // station's identity.
        return _identity;
	}
	
	private String updateDB(ISQLiteManager sqliteManager)
	{
        sqliteManager.execSQL(ISQLiteManager.DatabaseSelector.DatabaseDVR,DB_UPDATE,new Object[] {_tmsidString,_majorChannelNumber,_name,_callsign,_identity});
        
        return _identity;
	}
	
	@Override
	public int hashCode()
	{
	    // The hash depends only on _identity, which matches equals. A null identity hashes to 629.
	    return (_identity != null ? _identity.hashCode() : 0) + 629;
	}

    @Override
    public boolean equals(Object o) { // equals implies hashCode
        boolean ret = false;
        if (o != null) {
            if (o == this) {
                ret = true;

            } else if (o instanceof DVRStation) {
                DVRStation other = (DVRStation) o;
                // Stations with matching identities are equal even if their channel numbers, names
                // or callsigns differ.
                if (StringUtils.equals(_identity, other._identity)) {
                    ret = true;
                }
            }
        }
        return ret;
    }
}
