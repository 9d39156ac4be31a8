/*
 * Supplies SQL for reading station channels together with per-station attributes from the LocalDB
 * tables, plus ORDER BY and WHERE fragments to combine with them. The four SELECT constants share
 * one column list and the same two left outer joins, and differ only in their WHERE part.
 * calcOrderBy maps a sort choice to one of the order strings, and getTunableClaus builds a filter
 * from a shared preference. The fragments refer to the sc_ column aliases and to the maj_attr and
 * attr table aliases, so they fit only queries built on these constants.
 */
package com.brivivik.whs.util.db.query;

import com.brivivik.whs.app.MoxiSharedPreferences;
import com.brivivik.whs.model.guide.protocols.IStationBase;

public class StationChannelQuery {

	/**
	 * Takes one bind parameter; with no WHERE clause it sets the tier on every row of
	 * station_channel.
	 */
	final public static String DB_UPDATE_SERVICE_TIER = "UPDATE station_channel SET cl_service_tier = ?";
	
	//////////////COLUMN DEFINITIONS //////////////	 
	public final static String COLUMN_CUR_ID = "_id";

	// ------------------
	// base query column definitions for station channel.
	// uses the ("as sc_") prefixes
	//
	final public static String DB_DETAILS_QUERY_COLS    = 	"Station_channel.station_channel_id as sc_id, " +
															"Station_channel.major_channel as sc_major_channel, " +
															"Station_channel.station_id as sc_station_id, " +
															"Station_channel.name as sc_channel_name, " +
															"Station_channel.affiliation as sc_channel_affiliation, " +
															"Station_channel.call_sign as sc_call_sign, " +
															"Station_channel.highdefinition as sc_highdefinition, " +
															"Station_channel.cl_service_tier as sc_cl_service_tier, " +
															"maj_attr.blocked AS attr_blocked";
	
	/**
	 * Has no WHERE clause. Both joins are left outer, so channels without attribute rows still
	 * appear with null attr_ columns. maj_attr matches on station id and major channel, while attr
	 * matches on station id alone, so one attr row applies to every channel of that station.
	 */
	public final static String QUERY_ALL	=   "SELECT DISTINCT  Station_channel.station_channel_id as _id, " +
																DB_DETAILS_QUERY_COLS + ", " +
																"maj_attr.hidden AS attr_hidden, maj_attr.user_hidden AS attr_user_hidden, " +
																"maj_attr.favorite AS attr_favorite, maj_attr.blocked AS attr_blocked, " +
																"maj_attr.suspended AS attr_suspended, maj_attr.visible AS attr_visible, " +
																"maj_attr.tunable AS attr_tunable, " +
																"attr.subscribed AS attr_subscribed, attr.streamable AS attr_streamable, " +
																"attr.stream_url AS attr_stream_url, attr.platforms AS attr_platforms, " +
																"attr.stream_wan_live AS attr_stream_wan_live, " +
																"attr.stream_wan_dvr_inprogress AS attr_stream_wan_dvr_inprogress, " +
																"attr.stream_wan_dvr_complete AS attr_stream_wan_dvr_complete " +
																"FROM station_channel " +
																"LEFT OUTER JOIN LocalDB.station_major_attribute maj_attr ON " +
																"station_channel.station_id = maj_attr.station_id AND " +
																"station_channel.major_channel = maj_attr.major_channel " +
																"LEFT OUTER JOIN LocalDB.station_attribute attr ON " +
																"station_channel.station_id = attr.station_id";
	
	/**
	 * Takes two %d arguments in order: the station id, then the major channel.
	 */
	public final static String QUERY_STATION_DETAILS = 
			"SELECT DISTINCT  Station_channel.station_channel_id as _id, " +
												DB_DETAILS_QUERY_COLS + ", " +
												"maj_attr.hidden AS attr_hidden, maj_attr.user_hidden AS attr_user_hidden, " +
												"maj_attr.favorite AS attr_favorite, maj_attr.blocked AS attr_blocked, " +
												"maj_attr.suspended AS attr_suspended, maj_attr.visible AS attr_visible, " +
												"maj_attr.tunable AS attr_tunable, " +
												"attr.subscribed AS attr_subscribed, attr.streamable AS attr_streamable, " +
												"attr.stream_url AS attr_stream_url, attr.platforms AS attr_platforms, " +
												"attr.stream_wan_live AS attr_stream_wan_live, " +
												"attr.stream_wan_dvr_inprogress AS attr_stream_wan_dvr_inprogress, " +
												"attr.stream_wan_dvr_complete AS attr_stream_wan_dvr_complete " +
												"FROM station_channel " +
												"LEFT OUTER JOIN LocalDB.station_major_attribute maj_attr ON " +
												"station_channel.station_id = maj_attr.station_id AND " +
												"station_channel.major_channel = maj_attr.major_channel " +
												"LEFT OUTER JOIN LocalDB.station_attribute attr ON " +
												"station_channel.station_id = attr.station_id " +
												"WHERE ( Station_channel.station_id = %d AND Station_channel.major_channel = %d )";

	/**
	 * Selects a single channel by station_channel_id, the same value returned as _id.
	 */
	public final static String QUERY_STATION_CHANNEL_DETAILS = 
			"SELECT DISTINCT  Station_channel.station_channel_id as _id, " +
												DB_DETAILS_QUERY_COLS + ", " +
												"maj_attr.hidden AS attr_hidden, maj_attr.user_hidden AS attr_user_hidden, " +
												"maj_attr.favorite AS attr_favorite, maj_attr.blocked AS attr_blocked, " +
												"maj_attr.suspended AS attr_suspended, maj_attr.visible AS attr_visible, " +
												"maj_attr.tunable AS attr_tunable, " +
												"attr.subscribed AS attr_subscribed, attr.streamable AS attr_streamable, " +
												"attr.stream_url AS attr_stream_url, attr.platforms AS attr_platforms, " +
												"attr.stream_wan_live AS attr_stream_wan_live, " +
												"attr.stream_wan_dvr_inprogress AS attr_stream_wan_dvr_inprogress, " +
												"attr.stream_wan_dvr_complete AS attr_stream_wan_dvr_complete " +
												"FROM station_channel " +
												"LEFT OUTER JOIN LocalDB.station_major_attribute maj_attr ON " +
												"station_channel.station_id = maj_attr.station_id AND " +
												"station_channel.major_channel = maj_attr.major_channel " +
												"LEFT OUTER JOIN LocalDB.station_attribute attr ON " +
												"station_channel.station_id = attr.station_id " +
												"WHERE Station_channel.station_channel_id = %d";

	/**
	 * Filters on attr.hidden from the station_attribute join; a channel with no attr row has a
	 * null hidden value and is kept.
	 */
	public final static String QUERY_VISIBLE = 
			"SELECT DISTINCT  Station_channel.station_channel_id as _id, " +
															DB_DETAILS_QUERY_COLS + ", " +
															"maj_attr.hidden AS attr_hidden, maj_attr.user_hidden AS attr_user_hidden, " +
															"maj_attr.favorite AS attr_favorite, maj_attr.blocked AS attr_blocked, " +
															"maj_attr.suspended AS attr_suspended, maj_attr.visible AS attr_visible, " +
															"maj_attr.tunable AS attr_tunable, " +
															"attr.subscribed AS attr_subscribed, attr.streamable AS attr_streamable, " +
															"attr.stream_url AS attr_stream_url, attr.platforms AS attr_platforms, " +
															"attr.stream_wan_live AS attr_stream_wan_live, " +
															"attr.stream_wan_dvr_inprogress AS attr_stream_wan_dvr_inprogress, " +
															"attr.stream_wan_dvr_complete AS attr_stream_wan_dvr_complete " +
															"FROM station_channel " +
															"LEFT OUTER JOIN LocalDB.station_major_attribute maj_attr ON " +
															"station_channel.station_id = maj_attr.station_id AND " +
															"station_channel.major_channel = maj_attr.major_channel " +
															"LEFT OUTER JOIN LocalDB.station_attribute attr ON " +
															"station_channel.station_id = attr.station_id " +
															"WHERE attr.hidden is null OR attr.hidden=0";
	
	/**
	 * Channels sharing a major number are ordered by station id.
	 */
	final public static String ORDER_BY = "sc_major_channel asc, sc_station_id asc ";	
		
	/**
	 * Ascending by channel number, with ties broken by name; calcOrderBy returns this for every
	 * sort other than the two it handles.
	 */
	final public static String ORDER_STATIONS_BY_NUMBER =
		"sc_major_channel asc, sc_channel_name asc ";
			
	/**
	 * Only the name key uses LOCALE_COLLATOR; the channel number key compares by its stored value.
	 */
	final public static String ORDER_STATIONS_BY_NAME = "sc_channel_name COLLATE LOCALE_COLLATOR asc, sc_major_channel asc ";
		
	/**
	 * Both keys descend, the reverse of ORDER_STATIONS_BY_NUMBER.
	 */
	final public static String ORDER_STATIONS_LIKE_MOXI = "sc_major_channel desc, sc_channel_name desc ";

	/**
	 * Returns only the ORDER BY terms, without the keywords, for the caller to place after ORDER
	 * BY. For example, SORT_STATIONS_BY_NAME yields the name-then-number order.
	 */
	public static String calcOrderBy(IStationBase.EStationSort sortBy) {
		
		// any other sort falls back to ordering by number
		String orderby = StationChannelQuery.ORDER_STATIONS_BY_NUMBER;
		
		// A null sortBy throws NullPointerException here, since switching on an enum dereferences
		// it.
		switch(sortBy){
				
			case SORT_STATIONS_BY_NAME:
				orderby = ORDER_STATIONS_BY_NAME;
				break;
				
			case SORT_STATIONS_LIKE_MOXI:
				orderby = ORDER_STATIONS_LIKE_MOXI;			
				break;

			// Keeps the number-order default set before the switch.
			default:
				break;
		} // switch
		
		return orderby;
	}

	public static final String getTunableClaus() {
		
		// Leaves the decision to the preference alone, without forcing the filter.
		return getTunableClaus(false);

	}

	/**
	 * Returns a boolean SQL expression for the WHERE clause of a query that joins attr and
	 * maj_attr.
	 */
	public static final String getTunableClaus(boolean forceFilterUnsubscribed) {
			
		// Always-true expression so the caller can insert the clause whether or not filtering
		// applies.
		String clause = "(1 = 1) ";
		
		// The preference defaults to true, so filtering is on unless it is stored as false.
		boolean filterUnsubscribedChannels = MoxiSharedPreferences.getInstance().getBoolean("mobile_filter_unsubscribed", true);
		
		// restrict to subscribed or tunable channels when filtering is enabled or forced
		if (filterUnsubscribedChannels || forceFilterUnsubscribed)
		{
			// Keeps a channel if either attribute table marks it. A channel with no attribute rows
			// has nulls in both, so the expression is not true and the row is dropped.
			clause = "( (attr.subscribed = 1) OR (maj_attr.tunable = 1)) ";
		}
		
		// Both variants end in a space, so more SQL can be appended directly.
		return clause;
	}
}
