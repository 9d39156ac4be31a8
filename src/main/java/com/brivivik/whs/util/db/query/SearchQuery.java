/*
 * Builds SQLite query text for the app's search screen by joining fixed SQL fragments held in
 * string constants with clauses computed at call time from preferences, parental controls, network
 * reachability and streaming services. buildQuery either returns a cast-and-crew name query or
 * wraps a union of up to three child selects (guide showings, DVR recordings, on-demand assets) in
 * a per-group summary or a single-group listing. Each child builder grows one WHERE string step by
 * step through buildWhere, the streamable clauses, the ShowingFilter and the parental-control
 * builders; each step adds " AND " only when the string is already non-empty. The returned text
 * still holds the ${date_now}, ${limit_value} and ${asc_desc} tokens and the ?1 (search pattern)
 * and ?2 (grouping id) parameters, and nothing in this class replaces or binds them. The class
 * keeps no state of its own; every input is read from singletons at the moment of the call.
 */
package com.brivivik.whs.util.db.query;

import android.util.Log;

import com.brivivik.whs.R;
import com.brivivik.whs.app.BaseApplication;
import com.brivivik.whs.app.MoxiDefaults;
import com.brivivik.whs.app.MoxiSharedPreferences;
import com.brivivik.whs.model.account.IMoxi;
import com.brivivik.whs.model.account.IMoxiAccount;
import com.brivivik.whs.model.account.MoxiAccount;
import com.brivivik.whs.model.guide.protocols.IStreamable;
import com.brivivik.whs.model.vod.VODManager;
import com.brivivik.whs.model.vod.model.IVODResource;
import com.brivivik.whs.model.vod.model.IVODService;
import com.brivivik.whs.util.db.ShowingFilter;
import com.brivivik.whs.util.db.VODFilter;
import com.brivivik.whs.util.network.Reachability;
import com.brivivik.whs.util.parentalcontrols.ParentalControls;
import com.brivivik.whs.util.player.StreamingServiceManager;
import com.brivivik.whs.util.preferences.Development;

import java.util.GregorianCalendar;

/**
 * Holds only static members. Every result is a new string built at call time, so two calls made
 * under different preferences, network state or parental settings can return different SQL for the
 * same arguments.
 */
public abstract class SearchQuery {

	/**
	 * Log tag used when buildChildShow logs its two WHERE strings.
	 */
	private static final String TAG = SearchQuery.class.getSimpleName();

	/**
	 * getSearchValueByInt maps an int to these constants by ordinal, so reordering or inserting a
	 * constant changes what a stored integer selects.
	 */
	public enum SearchValueBy {
		ALL,
		TITLE,
		KEYWORD,
		CAST_AND_CREW
	}

	/**
	 * buildChildUnion builds one child select for RECORDINGS, TV or ON_DEMAND, and a three-way
	 * union for ALL or any other value.
	 */
	public enum SearchSource {
		ALL,
		TV,
		ON_DEMAND,
		RECORDINGS
	}

	/**
	 * Column names of the result rows. _total is the per-group row count from GROUP_SELECT, _type
	 * is 'SHOW', 'REC' or 'VOD', and grouping_id is the key that both GROUP BY and the ?2
	 * comparison use.
	 */
	public static final String DB_COLUMN_ID = "_id";
	public static final String DB_COLUMN_TOTAL = "_total";
	public static final String DB_COLUMN_TYPE = "_type";
	public static final String DB_COLUMN_PROG_TYPE = "program_type";
	public static final String DB_COLUMN_GROUPING_ID = "grouping_id";

	/**
	 * Names of the two id columns in the cast-and-crew result. CAST_CREW_SELECT sums each one over
	 * a name group with NULL counted as 0, so a name found on only one side gets 0 for the other
	 * id.
	 */
	public static final String EPG_ACTOR_ID = "epg_actor_id";
	public static final String VOD_ACTOR_ID = "vod_actor_id";

	/*
	 * order by title
	 */
	public static final String[] GROUP_ORDERING_TITLE = new String[] {
	    "program_title",
	    "sched_start_date",
	    "sc_station_id"
	};
	/**
	 * Same columns as GROUP_ORDERING_TITLE with the start date first. buildQuery names
	 * program_title as the strip column for both arrays, so title ties are still compared after
	 * stripArticles.
	 */
	public static final String[] GROUP_ORDERING_START = new String[] {
	    "sched_start_date",
	    "program_title",
	    "sc_station_id"
	};

	/**
	 * rec_start_offset comes right after the start date, so two rows for the same showing are
	 * ordered by when their recordings begin.
	 */
	public static final String[] CHILD_ORDERING_TITLE = new String[] {
	    "ep_title",
	    "sched_start_date",
	    "rec_start_offset",
	    "sc_station_id"
	};
	/**
	 * Start-first variant. ep_title is the column that generateOrderBy passes through
	 * stripArticles.
	 */
	public static final String[] CHILD_ORDERING_START = new String[] {
	    "sched_start_date",
	    "rec_start_offset",
	    "ep_title",
	    "sc_station_id"
	};



	/**************************************************************
	 *  MAIN QUERY
	 *************************************************************/
	private static final String UNION_SELECT =
			"SELECT * FROM ( %s UNION %s UNION %s ) %s ";

	/**
	 * Collapses the child union into one row per grouping_id. sched_start_date becomes the
	 * earliest start at or after ${date_now}, or the latest start when all are past: starts 100,
	 * 200 and 300 with now 250 give 300, and with now 400 the MIN is NULL, so IFNULL falls back to
	 * MAX, which is 300. A SHOW group of exactly one row takes its rec_* columns from the
	 * correlated GROUP_SHOWING_REC_* subqueries. Any other group keeps the rec_* values of the one
	 * row SQLite picks for the group. The second %s receives the ORDER BY from generateOrderBy.
	 */
	private static final String GROUP_SELECT =
			"SELECT DISTINCT _id, " +
	"_type, " +
	"grouping_id, " +
	"IFNULL( MIN( CASE WHEN sched_start_date >= ${date_now} THEN sched_start_date END ), MAX( sched_start_date ) ) as sched_start_date, " +
	"MAX( sched_end_date ) as sched_end_date, " +
	"asset_year, " +
	"program_title, " +
	"ep_title, " +
	"sched_tv_rating, " +
	"mpaa_rating, " +
	"star_rating, " +
	"sc_station_id, " +
	"sc_major_channel, " + 
	" CASE WHEN _type = 'SHOW' AND count(*) = 1 THEN " + SearchQuery.GROUP_SHOWING_REC_STATUS + " ELSE rec_state END as rec_state, " +
	" CASE WHEN _type = 'SHOW' AND count(*) = 1 THEN " + SearchQuery.GROUP_SHOWING_REC_KEEP + " ELSE rec_keep END as rec_keep, " + 
	" CASE WHEN _type = 'SHOW' AND count(*) = 1 THEN " + SearchQuery.GROUP_SHOWING_REC_START_OFFSET + " ELSE rec_start_offset END as rec_start_offset, " + 
	" CASE WHEN _type = 'SHOW' AND count(*) = 1 THEN " + SearchQuery.GROUP_SHOWING_REC_END_OFFSET + " ELSE rec_end_offset END as rec_end_offset, " +
	"count( * ) as _total " +
	"FROM ( %s ) " +
	"GROUP BY grouping_id " +
	"%s " +
	"LIMIT ${limit_value}";


	/**
	 * Correlated subquery for a single-showing group. It matches DVR recordings by station,
	 * channel number, program and exact start and end times of the grouped row, and keeps only
	 * those whose offset start is still after ${date_now}. start_offset is multiplied by 60 before
	 * it is added to the start date, so a start of 1000 with offset -2 gives 880. The ORDER BY
	 * puts status 3 behind every other status and otherwise prefers the lowest, so statuses {3, 2,
	 * 1} yield 1 and {3} alone yields 3. LIMIT 1 keeps the result scalar, and no match gives NULL.
	 */
	private static final String GROUP_SHOWING_REC_STATUS =
			"(SELECT DVR_Show_Recording.status " +
					"FROM DVR_Show_Recording " +
					"INNER JOIN DVR_Showing ON DVR_Showing.showing_id = DVR_Show_Recording.showing_id " +
					"INNER JOIN DVR_Station ON DVR_Showing.station_id = DVR_Station.station_id " +
					"WHERE " +
					"DVR_Station.tmsid = sc_station_id " +
					"AND DVR_Station.major_channel_number = sc_major_channel " +
					"AND DVR_Showing.program_id = program_tmsid " +
					"AND DVR_Showing.start_date = sched_start_date " + 
					"AND DVR_Showing.end_date = sched_end_date " +
					"AND (DVR_Showing.start_date + (DVR_Show_Recording.start_offset * 60)) > ${date_now}" +
					" ORDER BY CASE WHEN DVR_Show_Recording.status = 3 THEN 2 ELSE 1 END, DVR_Show_Recording.status ASC" +
					" LIMIT 1)";


	// subquery portions:

	private static final String SHOW_GROUPING_ID = " CAST(CASE WHEN Program.alt_series_id NOT NULL AND Program.program_type in (2,3) THEN Program.alt_series_id ELSE Program.title END AS TEXT)";
	/**
	 * Returns keep for the recording that GROUP_SHOWING_REC_STATUS ranks first. The four
	 * GROUP_SHOWING_REC_* subqueries must keep the same WHERE and ORDER BY, or their columns would
	 * describe different recordings.
	 */
	private static final String GROUP_SHOWING_REC_KEEP = "(SELECT DVR_Show_Recording.keep " + 
			"FROM DVR_Show_Recording " +
			"INNER JOIN DVR_Showing ON DVR_Showing.showing_id = DVR_Show_Recording.showing_id " +
			"INNER JOIN DVR_Station ON DVR_Showing.station_id = DVR_Station.station_id " +
			"WHERE DVR_Station.tmsid = sc_station_id " +
			"AND DVR_Station.major_channel_number = sc_major_channel " +
			"AND DVR_Showing.program_id = program_tmsid " +
			"AND DVR_Showing.start_date = sched_start_date " +
			"AND DVR_Showing.end_date = sched_end_date " + 
			"AND (DVR_Showing.start_date + (DVR_Show_Recording.start_offset * 60)) > ${date_now}" +
			" ORDER BY CASE WHEN DVR_Show_Recording.status = 3 THEN 2 ELSE 1 END, DVR_Show_Recording.status ASC" +
			" LIMIT 1)";
	/**
	 * Start offset of the same first-ranked recording, with matching and ranking identical to
	 * GROUP_SHOWING_REC_STATUS.
	 */
	private static final String GROUP_SHOWING_REC_START_OFFSET = "(SELECT DVR_Show_Recording.start_offset " +
			"FROM DVR_Show_Recording " +
			"INNER JOIN DVR_Showing ON DVR_Showing.showing_id = DVR_Show_Recording.showing_id " +
			"INNER JOIN DVR_Station ON DVR_Showing.station_id = DVR_Station.station_id " +
			"WHERE DVR_Station.tmsid = sc_station_id " +
			"AND DVR_Station.major_channel_number = sc_major_channel " +
			"AND DVR_Showing.program_id = program_tmsid " +
			"AND DVR_Showing.start_date = sched_start_date " +
			"AND DVR_Showing.end_date = sched_end_date " +
			"AND (DVR_Showing.start_date + (DVR_Show_Recording.start_offset * 60)) > ${date_now}" +
			" ORDER BY CASE WHEN DVR_Show_Recording.status = 3 THEN 2 ELSE 1 END, DVR_Show_Recording.status ASC" +
			" LIMIT 1)";
	/**
	 * End offset of the same first-ranked recording. Any change to the match here must be made in
	 * the three sibling subqueries too.
	 */
	private static final String GROUP_SHOWING_REC_END_OFFSET = "(SELECT DVR_Show_Recording.end_offset " +
			"FROM DVR_Show_Recording " +
			"INNER JOIN DVR_Showing ON DVR_Showing.showing_id = DVR_Show_Recording.showing_id " +
			"INNER JOIN DVR_Station ON DVR_Showing.station_id = DVR_Station.station_id " +
			"WHERE DVR_Station.tmsid = sc_station_id " +
			"AND DVR_Station.major_channel_number = sc_major_channel " +
			"AND DVR_Showing.program_id = program_tmsid " +
			"AND DVR_Showing.start_date = sched_start_date " +
			"AND DVR_Showing.end_date = sched_end_date " + 
			"AND (DVR_Showing.start_date + (DVR_Show_Recording.start_offset * 60)) > ${date_now}" +
			" ORDER BY CASE WHEN DVR_Show_Recording.status = 3 THEN 2 ELSE 1 END, DVR_Show_Recording.status ASC" +
			" LIMIT 1)";

	/**
	 * Per-row form used by buildChildShow outside group mode. It correlates directly with the
	 * Schedule, Station_Channel and Program rows of the showing select and has no time condition,
	 * so a recording that has already started or finished still counts. Ranking is the same as in
	 * the group subqueries: any status other than 3 first, lowest status first.
	 */
	private static final String CHILD_SHOWING_REC_STATUS = "(SELECT DVR_Show_Recording.status " +
			"FROM DVR_Show_Recording " +
			"INNER JOIN DVR_Showing ON DVR_Showing.showing_id = DVR_Show_Recording.showing_id " +
			"INNER JOIN DVR_Station ON DVR_Showing.station_id = DVR_Station.station_id " +
			"WHERE " +
			"DVR_Station.tmsid = Station_Channel.station_id " +
			"AND DVR_Station.major_channel_number = Station_Channel.major_channel " +
			"AND DVR_Showing.program_id = Program.external_identifier " +
			"AND DVR_Showing.start_date = Schedule.air_date " + 
			"AND DVR_Showing.end_date = Schedule.end_date" +
			" ORDER BY CASE WHEN DVR_Show_Recording.status = 3 THEN 2 ELSE 1 END, DVR_Show_Recording.status ASC" +
			" LIMIT 1)";
	/**
	 * Keep value of the recording that CHILD_SHOWING_REC_STATUS ranks first. It must use the same
	 * match and ordering.
	 */
	private static final String CHILD_SHOWING_REC_KEEP =
			"(SELECT DVR_Show_Recording.keep " +
					"FROM DVR_Show_Recording " +
					"INNER JOIN DVR_Showing ON DVR_Showing.showing_id = DVR_Show_Recording.showing_id " +
					"INNER JOIN DVR_Station ON DVR_Showing.station_id = DVR_Station.station_id " +
					"WHERE " +
					"DVR_Station.tmsid = Station_Channel.station_id " +
					"AND DVR_Station.major_channel_number = Station_Channel.major_channel " +
					"AND DVR_Showing.program_id = Program.external_identifier " +
					"AND DVR_Showing.start_date = Schedule.air_date " + 
					"AND DVR_Showing.end_date = Schedule.end_date" +
					" ORDER BY CASE WHEN DVR_Show_Recording.status = 3 THEN 2 ELSE 1 END, DVR_Show_Recording.status ASC" +
					" LIMIT 1)";
	/**
	 * Start offset of that same first-ranked recording for the showing row.
	 */
	private static final String CHILD_SHOWING_REC_START_OFFSET =
			"(SELECT DVR_Show_Recording.start_offset " +
					"FROM DVR_Show_Recording " +
					"INNER JOIN DVR_Showing ON DVR_Showing.showing_id = DVR_Show_Recording.showing_id " +
					"INNER JOIN DVR_Station ON DVR_Showing.station_id = DVR_Station.station_id " +
					"WHERE " +
					"DVR_Station.tmsid = Station_Channel.station_id " +
					"AND DVR_Station.major_channel_number = Station_Channel.major_channel " +
					"AND DVR_Showing.program_id = Program.external_identifier " +
					"AND DVR_Showing.start_date = Schedule.air_date " + 
					"AND DVR_Showing.end_date = Schedule.end_date" +
					" ORDER BY CASE WHEN DVR_Show_Recording.status = 3 THEN 2 ELSE 1 END, DVR_Show_Recording.status ASC" +
					" LIMIT 1)";
	/**
	 * End offset of that same first-ranked recording for the showing row.
	 */
	private static final String CHILD_SHOWING_REC_END_OFFSET =
			"(SELECT DVR_Show_Recording.end_offset " +
					"FROM DVR_Show_Recording " +
					"INNER JOIN DVR_Showing ON DVR_Showing.showing_id = DVR_Show_Recording.showing_id " +
					"INNER JOIN DVR_Station ON DVR_Showing.station_id = DVR_Station.station_id " +
					"WHERE " +
					"DVR_Station.tmsid = Station_Channel.station_id " +
					"AND DVR_Station.major_channel_number = Station_Channel.major_channel " +
					"AND DVR_Showing.program_id = Program.external_identifier " +
					"AND DVR_Showing.start_date = Schedule.air_date " + 
					"AND DVR_Showing.end_date = Schedule.end_date" +
					" ORDER BY CASE WHEN DVR_Show_Recording.status = 3 THEN 2 ELSE 1 END, DVR_Show_Recording.status ASC" +
					" LIMIT 1)";

	/**
	 * Grouping key for recordings that follows the same rule as the guide key SHOW_GROUPING_ID.
	 * Program types 2 and 3 that have an alt_series_id group by that id, and all others group by
	 * title. The CAST to TEXT gives both kinds of key one type, so a recording and a showing of
	 * the same series share a grouping_id in GROUP BY and in grouping_id = ?2.
	 */
	private static final String REC_GROUPING_ID = " CAST(CASE WHEN DVR_Program.alt_series_id NOT NULL AND DVR_Program.type in (2,3) THEN DVR_Program.alt_series_id ELSE DVR_Program.title END AS TEXT)";

	/**
	 * Added by the show and recording builders only when the ShowingFilter has a genre. It adds
	 * one row per category, and the DISTINCT of the enclosing select keeps a program with several
	 * categories from appearing more than once.
	 */
	private static final String CATEGORY_JOIN = "INNER JOIN Program_Category ON Program.program_id = Program_Category.program_id";

	/**************************************************************
	 *   CHILD QUERY
	 *************************************************************/
	private static final String CHILD_SHOWING_SELECT =
			"SELECT * FROM ( SELECT DISTINCT " +
	"Schedule.rowid as _id, " +
	"'SHOW' as _type, " +
	"Program.program_type as program_type, " +
	SHOW_GROUPING_ID + " as grouping_id, " +
	"Schedule.air_date as sched_start_date, " +
	"Schedule.end_date as sched_end_date, " +
	"null AS asset_year, " +
	"Program.external_identifier as program_tmsid, " +
	"Program.title as program_title, " +
	"Program.episode_title as ep_title, " +
	"Schedule.tv_rating as sched_tv_rating, " +
	"Program.mpaa_rating as mpaa_rating, " +
	"Program.star_rating as star_rating, " +
	"Station_Channel.station_id as sc_station_id, " +
	"Station_Channel.major_channel as sc_major_channel, " +
	"CASE WHEN (Schedule.schedule_flags & 256) > 0 THEN 1 ELSE 0 END as sc_highdefinition, " +
	"maj_attr.favorite as attr_favorite, " +
	"%s as rec_state, " +
	"%s as rec_keep, " +
	"%s as rec_start_offset, " +
	"%s as rec_end_offset " +

	"FROM (SELECT distinct Program.*, Program_Title.* FROM Program " +
	"   INNER JOIN Program_Title USING (program_title_id) " +
	"   %s " +
	"    %s " +
	"    %s " +
	"    %s " +
	") as Program " +
	"INNER JOIN Schedule ON Program.program_id = Schedule.program_id " +
	"INNER JOIN Station_Channel ON Schedule.station_channel_id = Station_Channel.station_channel_id " +
	"LEFT OUTER JOIN LocalDB.station_major_attribute maj_attr ON Station_Channel.station_id = maj_attr.station_id AND Station_Channel.major_channel = maj_attr.major_channel " +
	"LEFT OUTER JOIN LocalDB.station_attribute attr ON maj_attr.station_id = attr.station_id " +

	" WHERE (maj_attr.hidden IS NULL OR maj_attr.hidden = 0) %s %s " +
				" LIMIT ${limit_value} )";

	/**
	 * Returns no rows (WHERE 1 = 2) but has the same 21 columns in the same order as the show,
	 * recording and VOD child selects. buildChildUnion puts it in any slot whose database is
	 * unavailable, and the UNION and outer selects still parse and return only the real rows.
	 */
	public static final String CHILD_FAKE_SELECT =
			"SELECT * FROM ( SELECT DISTINCT " +
					"null as _id, " +
					"null as _type, " +
					"null as program_type, " +
					"null as grouping_id, " +
					"null as sched_start_date, " +
					"null as sched_end_date, " +
					"null as asset_year, " +
					"null as program_tmsid, " +
					"null as program_title, " +
					"null as ep_title, " +
					"null as sched_tv_rating, " +
					"null as mpaa_rating, " +
					"null as star_rating, " +
					"null as sc_station_id, " +
					"null as sc_major_channel, " +
					"null as sc_highdefinition, " +
					"null as attr_favorite, " +
					"null as rec_state, " +
					"null as rec_keep, " +
					"null as rec_start_offset, " +
					"null as rec_end_offset " +
					"WHERE 1 = 2)";

	/**
	 * The ?2 is compared with the grouping_id alias of the same select; SQLite resolves
	 * select-list aliases in WHERE.
	 */
	private static final String CHILD_SHOWING_WHERE = "grouping_id = ?2 ";

	/**
	 * Keeps only programs that have a credited person whose first and last name, each defaulting
	 * to an empty string, match ?1. The derived cast_name column is what CAST_FIRST_LAST later
	 * tests. The join can add one row per matching credit, which DISTINCT collapses.
	 */
	private static final String CHILD_SHOWING_CC_JOIN =
			" INNER JOIN (SELECT program_id, " +
					"(IFNULL(Cast_Person.first_name, '') || ' ' || IFNULL(Cast_Person.last_name, '')) as cast_name " +
					"FROM Cast_Person " +
					"INNER JOIN Castcredit USING (cast_person_id) " +
					"WHERE cast_name LIKE ?1 ESCAPE '\\') as Cast_Person " +
					"ON Cast_Person.program_id = Program.program_id ";

	/**
	 * Search clause used for CAST_AND_CREW by the show and recording builders. The name match
	 * itself happens in CHILD_SHOWING_CC_JOIN, so this only requires that joined name to be
	 * present.
	 */
	private static final String CAST_FIRST_LAST = "cast_name not null";

	/**
	 * One row per VOD asset, grouped by title. sched_start_date is the Unix seconds of January 1
	 * of the asset year, so VOD rows sort by date alongside guide rows. '%%s' is doubled because
	 * this text is the format string of String.format, which turns it into the '%s' that strftime
	 * needs. The slots are the optional streamable joins, the WHERE and the ORDER BY.
	 */
	private static final String CHILD_VOD_SELECT =
			"SELECT * FROM ( SELECT DISTINCT " +
	"vod_asset.asset_id as _id, " +
	"'VOD' as _type, " +
	"null as program_type, " +
	"vod_asset.title as grouping_id, " +
	"cast(strftime('%%s', vod_asset.year || '-01-01') as int) as sched_start_date, " +
	"null as sched_end_date, "+
	"vod_asset.year as asset_year, " +
	"null as program_tmsid, " +
	"vod_asset.title as program_title, " +
	"vod_asset.episode_title as ep_title, " +
	"vod_asset.tv_rating as sched_tv_rating, " +
	"vod_asset.movie_rating as mpaa_rating, " +
	"0 as star_rating, " +
	"null as sc_station_id, " +
	"null as sc_major_channel, " +
	"vod_asset.has_hd as sc_highdefinition, " +
	"0 as favorite, " +
	"null as rec_state, " +
	"null as rec_keep, " +
	"null as rec_start_offset, " +
	"null as rec_end_offset " +
	"FROM vod_asset LEFT OUTER JOIN rental ON vod_asset.asset_id=rental.asset_id " +
	"%s " +
	" WHERE  %s  %s)";

	/**
	 * Restricts a VOD child select to the expanded group. It works because grouping_id is the
	 * asset title alias in CHILD_VOD_SELECT.
	 */
	public static final String CHILD_VOD_WHERE = "grouping_id = ?2 ";

	/**
	 * Joins that getVodStreamableClause refers to (vod_resource, vod_category, vod_service). An
	 * asset with several resources yields several joined rows, and SELECT DISTINCT merges those
	 * whose selected columns are equal.
	 */
	private static final String VOD_STREAMABLE_JOIN = " LEFT OUTER JOIN vod_resource on vod_resource.asset_id = vod_asset.asset_id LEFT OUTER JOIN vod_category on vod_category.category_id = vod_asset.ref_category_id LEFT OUTER JOIN vod_service on vod_category.service_id = vod_service.service_id";

	/**
	 * One row per DVR recording. It left-joins the guide Program by external identifier, so
	 * Program-based filters and CATEGORY_JOIN can apply, and those columns are NULL when the guide
	 * lacks the program. The four slots are the cast join, the category join, the WHERE and the
	 * ORDER BY.
	 */
	private static final String CHILD_RECORDING_SELECT =
			"SELECT * FROM ( SELECT DISTINCT " +
	"DVR_Show_Recording.recording_id as _id, " +
	"'REC' as _type, " +
	"DVR_Program.type as program_type, " + 
	REC_GROUPING_ID + " as grouping_id, " +
	"DVR_Showing.start_date as sched_start_date, " +
	"DVR_Showing.end_date as sched_end_date, " +
	"null AS asset_year, " +
	"DVR_Program.program_id as program_tmsid, " +
	"DVR_Program.title as program_title, " +
	"DVR_Program.episode_title as ep_title, " +
	"DVR_Showing.tv_rating as sched_tv_rating, " +
	"DVR_Program.mpaa_rating as mpaa_rating, " +
	"DVR_Program.star_rating as star_rating, " +
	"DVR_Station.tmsid as sc_station_id, " +
	"DVR_Station.major_channel_number as sc_major_channel, " +
	"CASE WHEN (DVR_Showing.flags & 256) > 0 THEN 1 ELSE 0 END as sc_highdefinition, " +
	"maj_attr.favorite as favorite, " +
	"DVR_Show_Recording.status as rec_state, " +
	"DVR_Show_Recording.keep as rec_keep, " +
	"DVR_Show_Recording.start_offset as rec_start_offset, " +
	"DVR_Show_Recording.end_offset as rec_end_offset " +
	"FROM DVR_Show_Recording " +
	"INNER JOIN DVR_Showing USING (showing_id) " + 
	"INNER JOIN DVR_Program USING (program_id) " +
	"INNER JOIN DVR_Station USING (station_id) " + 
	"LEFT OUTER JOIN program Program ON DVR_Program.program_id = Program.external_identifier " +
	"%s " + 
	"%s " + 
	"LEFT OUTER JOIN LocalDB.station_major_attribute maj_attr ON DVR_Station.tmsid = maj_attr.station_id AND DVR_Station.major_channel_number = maj_attr.major_channel " +
	"LEFT OUTER JOIN LocalDB.station_attribute attr ON  maj_attr.station_id = attr.station_id " +
	" WHERE %s %s )";


	/**
	 * In non-group mode, keeps recordings of the expanded group whose offset start is before
	 * ${date_now}. This is the complement of the after-now test in the GROUP_SHOWING_REC_*
	 * subqueries.
	 */
	private static final String CHILD_RECORDING_WHERE = "grouping_id = ?2 AND ((DVR_Showing.start_date + (DVR_Show_Recording.start_offset * 60)) < ${date_now})";
	/**
	 * Correlated probe for a showing row. It returns a recording id when the same station,
	 * channel, program and times already have a recording whose offset start is before
	 * ${date_now}, and NULL otherwise.
	 */
	private static final String CHILD_REC_MATCH_SHOW_SELECT =
			"SELECT DVR_Show_Recording.recording_id as _id " +
					"FROM DVR_Show_Recording " +
					"INNER JOIN DVR_Showing USING (showing_id) " + 
					"INNER JOIN DVR_Program USING (program_id) " +
					"INNER JOIN DVR_Station USING (station_id) " + 
					"WHERE DVR_Station.tmsid = Station_Channel.station_id " +
					"AND DVR_Station.major_channel_number = Station_Channel.major_channel " +
					"AND DVR_Showing.program_id = Program.external_identifier " +
					"AND DVR_Showing.start_date = Schedule.air_date " + 
					"AND DVR_Showing.end_date = Schedule.end_date " +
					"AND (DVR_Showing.start_date + (DVR_Show_Recording.start_offset * 60)) < ${date_now}";


	/**************************************************************
	 *   GROUPING QUERY
	 *************************************************************/

	private static final String GROUP_SHOWING_TITLE_WHERE =
			"(unaccented(title) LIKE unaccented(?1) ESCAPE '\\')";

	/**
	 * KEYWORD search on guide programs, matching the description or the episode title.
	 */
	private static final String GROUP_SHOWING_DESCRIPTION_WHERE =
			"(unaccented(Program.description) LIKE unaccented(?1) ESCAPE '\\' " +
					"OR unaccented(Program.episode_title) LIKE unaccented(?1) ESCAPE '\\')";

	/**
	 * Default guide search for ALL: title, description, episode title, or any credited person
	 * whose full name matches ?1.
	 */
	private static final String GROUP_SHOWING_WHERE =
			"(unaccented(title) LIKE unaccented(?1) ESCAPE '\\' " +
					"OR unaccented(Program.description) LIKE unaccented(?1) ESCAPE '\\' OR unaccented(Program.episode_title) LIKE unaccented(?1) ESCAPE '\\' OR Program.program_id IN (SELECT program_id FROM Castcredit INNER JOIN Cast_Person USING (cast_person_id) " +
					"WHERE unaccented(IFNULL(first_name, '') || ' ' || IFNULL(last_name, '')) LIKE unaccented(?1) ESCAPE '\\'))";

	/**
	 * License windows, formatted with the current time in seconds. With now 1000, an asset whose
	 * license ends at 900 is excluded. The second form also drops assets whose license starts
	 * after now, such as one starting at 1200.
	 */
	public static final String GROUP_VOD_LICENSE_WHERE = "vod_asset.license_end>=%s";
	public static final String GROUP_VOD_LICENSE_HIDE_COMING_SOON_WHERE = "vod_asset.license_start<=%s AND vod_asset.license_end>=%s";
	/**
	 * TITLE search for VOD. getVodSearchValueWhere also uses it for ALL.
	 */
	private static final String GROUP_VOD_TITLE_WHERE =
			"(unaccented(vod_asset.title) LIKE unaccented(?1) ESCAPE '\\')";
	
	/**
	 * KEYWORD search for VOD, matching the description or the episode title.
	 */
	private static final String GROUP_VOD_DESCRIPTION_WHERE =
			"(unaccented(vod_asset.description) LIKE unaccented(?1) ESCAPE '\\' " +
					"OR unaccented(vod_asset.episode_title) LIKE unaccented(?1) ESCAPE '\\')";
	
	/**
	 * Asset ids whose credited person's "first last" name matches ?1.
	 */
	private static final String GROUP_VOD_CC_WHERE =
			" vod_asset.asset_id IN (SELECT vod_castcredit.asset_id " +
					"FROM vod_castperson INNER JOIN vod_castcredit ON vod_castperson.person_id=vod_castcredit.person_id " +
					"WHERE unaccented(vod_castperson.name_first || ' ' || vod_castperson.name_last) LIKE unaccented(?1) ESCAPE '\\' COLLATE RTRIM)";

	/**
	 * VOD parental limits. The %s receives the rating number from ParentalControls, and rows must
	 * rate strictly below it.
	 */
	public static final String WHERE_PC_LOCK_MPAARATING_VOD = "vod_asset.movie_rating < %s";
	public static final String WHERE_PC_LOCK_TVRATING_VOD = "vod_asset.tv_rating < %s";


	/**
	 * TITLE search on recorded programs.
	 */
	private static final String GROUP_RECORDING_TITLE_WHERE =
			"(unaccented(DVR_Program.title) LIKE unaccented(?1) ESCAPE '\\')";

	/**
	 * KEYWORD search on recorded programs.
	 */
	private static final String GROUP_RECORDING_DESCRIPTION_WHERE =
			"(unaccented(DVR_Program.description) LIKE unaccented(?1) ESCAPE '\\' " +
					"OR unaccented(DVR_Program.episode_title) LIKE unaccented(?1) ESCAPE '\\')";

	/**
	 * Default recording search: title, description or episode title. Unlike the guide version, it
	 * does not match cast names.
	 */
	private static final String GROUP_RECORDING_WHERE =
			"(unaccented(DVR_Program.title) LIKE unaccented(?1) ESCAPE '\\' " +
					"OR unaccented(DVR_Program.description) LIKE unaccented(?1) ESCAPE '\\' OR unaccented(DVR_Program.episode_title) LIKE unaccented(?1) ESCAPE '\\')";

	/**
	 * Offset start before ${date_now}. It serves as the group-mode base WHERE for recordings and
	 * is appended by getRecStreamableClause.
	 */
	private static final String GROUP_RECORDING_STATE_WHERE = "((DVR_Showing.start_date + (DVR_Show_Recording.start_offset * 60)) < ${date_now})";


	/**************************************************************
	 * Cast and crew statements
	 *************************************************************/
	/** placeholder cast crew select that matches no rows. */
	private static final String FAKE_CAST_CREW_SELECT = "SELECT "
			+ " null AS _id, "
			+ "null AS epg_actor_id, "
			+ "null AS vod_actor_id, "
			+ "null AS cast_first_name, "
			+ "null AS cast_last_name, "
			+ "null AS name, "
			+ "null AS cast_role "
			+ "WHERE 1 = 2";

	/** cast crew select off of EPG DB. */
	private static final String CAST_CREW_EPG_SELECT = "SELECT "
			+ " cast_person_id AS _id, "
			+ "cast_person_id AS epg_actor_id, "
			+ "null AS vod_actor_id, "
			+ "first_name AS cast_first_name, "
			+ "last_name AS cast_last_name, "
			+ "name, " 
			+ "group_concat(cast_role) AS cast_role "
			+ "FROM (" + SearchQuery.CAST_CREW_EPG_FROM + ")"
			+ " GROUP BY cast_person_id";

	/**
	 * Finds people whose full name, with missing parts as empty strings, matches ?1, and joins
	 * every credit and role. DISTINCT on person and role makes group_concat in
	 * CAST_CREW_EPG_SELECT list each role once per person, however many programs use it.
	 */
	private static final String CAST_CREW_EPG_FROM = "SELECT DISTINCT cast_person_id, name, first_name, last_name, cast_role FROM "
			+ "("
			+ "(SELECT cast_person_id, first_name, last_name, IFNULL(cast_person.first_name, '') || ' ' || IFNULL(cast_person.last_name, '') AS name "
			+ "FROM cast_person "
			+ "WHERE unaccented(name) LIKE unaccented(?1) ESCAPE '\\' COLLATE RTRIM "
			+ "ORDER BY TRIM(name) COLLATE LOCALE_COLLATOR) "
			+ "INNER JOIN castcredit USING (cast_person_id) "
			+ "INNER JOIN cast_role USING (cast_role_id))";

	/** cast crew select off of VOD DB. */
	private static final String CAST_CREW_VOD_SELECT =
			"SELECT  person_id AS _id, null AS epg_actor_id, person_id AS vod_actor_id, name_first AS cast_first_name, name_last AS cast_last_name, name, group_concat(title) AS cast_role FROM ("
					+ SearchQuery.CAST_CREW_VOD_FROM + ")"
					+ "  GROUP BY person_id";

	/**
	 * VOD counterpart. The credit title is collected as the role, and rows are grouped per
	 * person_id by CAST_CREW_VOD_SELECT.
	 */
	private static final String CAST_CREW_VOD_FROM = "SELECT DISTINCT person_id, name, name_first, name_last, title FROM "
			+ "("
			+ "(SELECT person_id, name_first, name_last, vod_castperson.name_first || ' ' || vod_castperson.name_last AS name "
			+ "FROM vod_castperson "
			+ "WHERE unaccented(name) LIKE unaccented(?1) ESCAPE '\\' COLLATE RTRIM) "
			+ "INNER JOIN vod_castcredit USING (person_id))";

	/**
	 * UNION of the EPG and VOD person rows. Identical rows are removed.
	 */
	private static final String UNION_CAST_CREW_SELECT = "SELECT * FROM ( %s UNION %s)";

	/**
	 * Merges EPG and VOD people by name. An EPG row (epg 42, vod NULL) and a VOD row (epg NULL,
	 * vod 7) with the same name become one row with epg_actor_id 42 and vod_actor_id 7. Results
	 * are sorted by trimmed name and cut to ${limit_value}.
	 */
	private static final String CAST_CREW_SELECT = "SELECT *, SUM(CASE WHEN epg_actor_id IS NULL THEN 0 ELSE epg_actor_id END) AS epg_actor_id, SUM(CASE WHEN vod_actor_id IS NULL THEN 0 ELSE vod_actor_id END) AS vod_actor_id FROM ( %s ) GROUP BY name ORDER BY TRIM(name) COLLATE LOCALE_COLLATOR ASC LIMIT ${limit_value}";

	/**
	 * Service names passed to StreamingServiceManager.hasStreamingService. They decide which
	 * branch of the station and VOD streamable clauses can match.
	 */
	private static final String SLING_STREAMING_SERVICE = "SlingStreamingService";
	private static final String SECURE_MEDIA_STREAMING_SERVICE = "MSCStreamingService";

	/**************************************************************
	 * General where statements
	 *************************************************************/
	private static final String WHERE_FAV = "favorite = 1";
	/**
	 * Tested against the sc_highdefinition alias of each child select; bit 256 of the schedule or
	 * showing flags sets it to 1.
	 */
	private static final String WHERE_HD = "sc_highdefinition = 1";
	/**
	 * Always true. getStationStreamableClause uses it when the streaming check is disabled, and
	 * getVodGeoRestrictionClause uses it when the geographic check is overridden.
	 */
	private static final String WHERE_ALWAYS_MATCH = "(1 = 1)";
	/**
	 * Always false. It makes a whole branch return no rows when an entitlement or service is
	 * missing.
	 */
	private static final String WHERE_NOT_MATCH = "(1 = 2)";

	/**************************************************************
	 * Parental Control statements
	 *************************************************************/
	private static final String WHERE_PC_LOCK_MPAARATING = "Program.mpaa_rating < %s";
	/**
	 * Guide parental limit on the schedule TV rating. The row's rating must be below the formatted
	 * value.
	 */
	private static final String WHERE_PC_LOCK_TVRATING = "Schedule.tv_rating < %s";
	/**
	 * Recording parental limits. They use the DVR tables because recorded rows may have no guide
	 * Program.
	 */
	private static final String WHERE_PC_LOCK_MPAARATING_REC = "DVR_Program.mpaa_rating < %s";
	private static final String WHERE_PC_LOCK_TVRATING_REC = "DVR_Showing.tv_rating < %s";
	/**
	 * A NULL blocked value, meaning there is no attribute row for the channel, counts as not
	 * blocked.
	 */
	private static final String WHERE_PC_LOCK_CHANNELS = "(maj_attr.blocked = 0 OR maj_attr.blocked IS NULL)";
	/**
	 * Same test for recording rows, joined through DVR_Station.
	 */
	private static final String WHERE_PC_LOCK_CHANNELS_REC = "(maj_attr.blocked = 0 OR maj_attr.blocked IS NULL)";
	/**
	 * Added only when the PPV lock is on; it excludes channels whose service tier is 4.
	 */
	private static final String WHERE_PC_LOCK_PPV = "(Station_Channel.cl_service_tier <> 4)";
	/**
	 * Added only when the VOD lock is on; it excludes channels whose service tier is 1000.
	 */
	private static final String WHERE_PC_LOCK_VOD = "(Station_Channel.cl_service_tier <> 1000)";





	/** Builds the search query string. */
	public static String buildQuery(String searchText, SearchValueBy searchValueBy, SearchSource searchSource,
					boolean showOnlyFavs, boolean showOnlyHD, boolean showOnlyStreamable, 
					boolean isGroupQuery, boolean orderByTitle, String ascDesc, ShowingFilter showFilter) {

		String retVal = null;
		String order = "";

		// A cast-and-crew search returns the name query directly and ignores every other argument,
		// including the source, the filters and isGroupQuery.
		if (searchValueBy == SearchValueBy.CAST_AND_CREW) {
			return String.format(CAST_CREW_SELECT, buildCastAndCrewUnion());
		}

		else if (isGroupQuery) {
			// order by
			if (orderByTitle) {
				// Orders groups by title, then start date, then station. program_title is passed
				// through stripArticles.
				order = SearchQuery.generateOrderBy(SearchQuery.GROUP_ORDERING_TITLE,
								"program_title");
			}
			else {
				order = SearchQuery.generateOrderBy(SearchQuery.GROUP_ORDERING_START,
								"program_title");
			}
				
			// true here tells each child builder to leave out the grouping_id = ?2 test and, for
			// shows, the per-row recording subqueries, which GROUP_SELECT computes per group
			// instead.
			String childSelect = buildChildUnion(searchText, searchValueBy, searchSource,
							showOnlyFavs, showOnlyHD, showOnlyStreamable, true, orderByTitle, ascDesc, showFilter);

			// The child union goes in the FROM slot and the ORDER BY after GROUP BY. GROUP_SELECT
			// supplies its own LIMIT.
			retVal = String.format(GROUP_SELECT, childSelect, order);
		}
		else {
			// Non-group mode lists the rows of one group: each child keeps only grouping_id = ?2,
			// and ep_title is the column passed through stripArticles.
			order = orderByTitle ? SearchQuery.generateOrderBy(SearchQuery.CHILD_ORDERING_TITLE,
							"ep_title") : SearchQuery.generateOrderBy(
											SearchQuery.CHILD_ORDERING_START, "ep_title");
			// The outer select re-applies the order and ${limit_value} to the union, since an
			// ORDER BY inside a child select does not order the combined result.
			retVal = String.format("SELECT * FROM (%s) %s LIMIT ${limit_value}",
							buildChildUnion(searchText, searchValueBy, searchSource,
											showOnlyFavs, showOnlyHD, showOnlyStreamable, false, orderByTitle, ascDesc, showFilter), order);
		}

		return retVal;
	}

	private static String buildCastAndCrewUnion() {
		
		// initialize with placeholder values
		String epgUnion = FAKE_CAST_CREW_SELECT;
		// EPG names are searched only when mobile_epg_supported is true. Otherwise the zero-row
		// select keeps the UNION valid.
		boolean hasEpgDb = MoxiSharedPreferences.getInstance().getBoolean(
		                "mobile_epg_supported", false);
		if (hasEpgDb) {
			epgUnion = CAST_CREW_EPG_SELECT;	
		}
		
		String vodUnion = FAKE_CAST_CREW_SELECT;
		boolean hasVodDb = MoxiSharedPreferences.getInstance().getBoolean(
		                "mobile_vod_supported_dev", false);
		// VOD names need both the preference and VODManager reporting a VOD database, because the
		// VOD select refers to tables in that database.
		if (hasVodDb && VODManager.getInstance().hasVodDb()) {
			vodUnion = CAST_CREW_VOD_SELECT;			
		}
		
		return String.format(UNION_CAST_CREW_SELECT, epgUnion, vodUnion);
	}

	/**
	 * Chooses the child select or selects for the source. Each source is used only when its
	 * preference says the database exists, and CHILD_FAKE_SELECT is used otherwise.
	 */
	private static String buildChildUnion(String searchText, SearchValueBy searchValueBy, SearchSource searchSource,
					boolean showOnlyFavs, boolean showOnlyHD, boolean showOnlyStreamable, 
					boolean isGroupQuery, boolean orderByTitle, String ascDesc, ShowingFilter showFilter) {
		String retVal = "";

		// RECORDINGS depends only on mobile_dvr_supported. TV depends on mobile_epg_supported.
		// ON_DEMAND also needs VODManager.hasVodDb().
		if (SearchSource.RECORDINGS.equals(searchSource)) {
			retVal = CHILD_FAKE_SELECT;
			boolean hasDvrDb = MoxiSharedPreferences.getInstance().getBoolean(
			                "mobile_dvr_supported", false);
			if(hasDvrDb)
			{
				retVal = buildChildRec(searchText, searchValueBy, searchSource, showOnlyFavs, showOnlyHD, showOnlyStreamable, isGroupQuery, orderByTitle, ascDesc, showFilter);				
			}
		} else if(SearchSource.TV == searchSource) {
			retVal = CHILD_FAKE_SELECT;
			boolean hasEpgDb = MoxiSharedPreferences.getInstance().getBoolean(
			                "mobile_epg_supported", false);
			if(hasEpgDb)
			{
				retVal = buildChildShow(searchText, searchValueBy, searchSource, showOnlyFavs, showOnlyHD, showOnlyStreamable, isGroupQuery, orderByTitle, ascDesc, showFilter);					
			}
		} else if (SearchSource.ON_DEMAND.equals(searchSource)) {
			retVal = CHILD_FAKE_SELECT;
			boolean hasVodDb = MoxiSharedPreferences.getInstance().getBoolean(
			                "mobile_vod_supported_dev", false);
			if(hasVodDb && VODManager.getInstance().hasVodDb())
			{
				retVal = buildChildVod(searchText, searchValueBy, searchSource, showOnlyFavs, showOnlyHD, showOnlyStreamable, isGroupQuery, orderByTitle, ascDesc, showFilter);					
			}
		} else {
			// ALL and any other value: build all three children independently. Each one falls back
			// to CHILD_FAKE_SELECT, so turning every feature off still gives a valid query with no
			// rows.
			String showSelect = CHILD_FAKE_SELECT;
			boolean hasEpgDb = MoxiSharedPreferences.getInstance().getBoolean(
			                "mobile_epg_supported", false);
			if(hasEpgDb)
			{
				showSelect = buildChildShow(searchText, searchValueBy, searchSource, showOnlyFavs, showOnlyHD, showOnlyStreamable, isGroupQuery, orderByTitle, ascDesc, showFilter);
			}

			String recordingSelect = CHILD_FAKE_SELECT;
			boolean hasDvrDb = MoxiSharedPreferences.getInstance().getBoolean(
			                "mobile_dvr_supported", false);
			if(hasDvrDb)
			{
			    recordingSelect = buildChildRec(searchText, searchValueBy, searchSource, showOnlyFavs, showOnlyHD, showOnlyStreamable, isGroupQuery, orderByTitle, ascDesc, showFilter);
			}
			
			String vodSelect = CHILD_FAKE_SELECT;
			boolean hasVodDb = MoxiSharedPreferences.getInstance().getBoolean(
			                "mobile_vod_supported_dev", false);
			if(hasVodDb && VODManager.getInstance().hasVodDb())
			{
				vodSelect = buildChildVod(searchText, searchValueBy, searchSource, showOnlyFavs, showOnlyHD, showOnlyStreamable, isGroupQuery, orderByTitle, ascDesc, showFilter);
			}
			
			String order = "";
			// The fourth slot of UNION_SELECT is the empty order, so the union is unordered until
			// buildQuery wraps it. UNION also drops rows that are identical in every column.
			retVal = String.format(UNION_SELECT, showSelect, recordingSelect, vodSelect, order);
		} 		
		return retVal;
	}

	/**
	 * Builds the VOD child select: the license window first, then the favorites and HD flags, the
	 * search text, the streamable clause, the ShowingFilter via VODFilter and the parental limits,
	 * in that order.
	 */
	private static String buildChildVod(String searchText, SearchValueBy searchValueBy, SearchSource searchSource, boolean showOnlyFavs, boolean showOnlyHD, boolean showOnlyStreamable, 
					boolean isGroupQuery, boolean orderByTitle, String ascDesc, ShowingFilter showFilter) {
		String retVal = "";
		String streamable = "";
		String where = "";

		boolean hasSearchText = !(searchText == null || searchText.length() == 0);

		// Seconds since the epoch, the unit the license columns are compared in.
		String currentTimeSeconds = String.valueOf(GregorianCalendar.getInstance().getTimeInMillis()/1000);

		String groupWhere = "";
		// With mobile_vod_hide_coming_soon set, assets whose license has not started are also
		// excluded. Otherwise only the end of the license is checked.
		boolean hideComingSoon = MoxiSharedPreferences.getInstance().getBoolean("mobile_vod_hide_coming_soon", false);
		if(hideComingSoon) {
			groupWhere = String.format(GROUP_VOD_LICENSE_HIDE_COMING_SOON_WHERE, currentTimeSeconds, currentTimeSeconds);
		}
		else {
			groupWhere = String.format(GROUP_VOD_LICENSE_WHERE, currentTimeSeconds);
		}

		where = buildWhere(searchText, searchSource, showOnlyFavs, showOnlyHD, groupWhere);

		// getVodSearchValueWhere returns its own leading " AND ", which is safe here because the
		// license clause always makes where non-empty.
		if (isGroupQuery) {
			if(hasSearchText) {
				where += getVodSearchValueWhere(searchValueBy);
			}
		}
		else {
			where += " AND " + CHILD_VOD_WHERE;
			if(hasSearchText) {
				where += getVodSearchValueWhere(searchValueBy);
			}
		}

		// The streamable clause is a chain of conditions on vod_resource, vod_category and
		// vod_service, so its joins are added below whenever it is non-empty.
		if (showOnlyStreamable) {
			if(where.length() > 0)
			{
				where += " AND ";
			}
			streamable = getVodStreamableClause();
			where += streamable;
		}

		// Unlike buildChildShow, the VOD order is built in group mode too. It sits after the WHERE
		// inside the child select.
		String order = "";
		if (orderByTitle) {
			order = SearchQuery.generateOrderBy(SearchQuery.CHILD_ORDERING_TITLE,
							"ep_title");
		}
		else {
			order = SearchQuery.generateOrderBy(SearchQuery.CHILD_ORDERING_START,
							"ep_title");
		}

		// VODFilter receives the ShowingFilter and rewrites the whole where string, so it runs
		// after the streamable clause and before the parental limits.
		if(showFilter.hasFilter()) {
			VODFilter filter = new VODFilter(showFilter);
			where = filter.where(where);
		}

		/* VOD Parental Controls */
		// Only query the Parental Controls if Parental Controls are On
		ParentalControls pc = ParentalControls.getInstance();
		// Only ratings are limited for VOD. Channel, PPV and tier locks do not apply to assets.
		if (pc.getStatus() == ParentalControls.EPCStatus.PCSTATUS_ON) {
		    int mpaaRating = pc.getMPAARating();
		    int tvRating = pc.getTvRating();
		    where = buildParentalControlVODWhere(mpaaRating, tvRating, where);		    
		}
		
		// The joins follow the clause: an empty streamable string means no joins. The "(1 = 2)"
		// returned when the entitlement is off is non-empty, so the joins are still added.
		String streamableStationJoin = streamable.length() > 0 ? VOD_STREAMABLE_JOIN : "";
		retVal = String.format(CHILD_VOD_SELECT, streamableStationJoin, where, order);

		return retVal;
	}

	/**
	 * Builds the recording child select. The base WHERE is the started-recording test, which adds
	 * the grouping id outside group mode, and the streamable clause, search text, ShowingFilter
	 * and parental limits are added after it.
	 */
	private static String buildChildRec(String searchText, SearchValueBy searchValueBy, SearchSource searchSource, boolean showOnlyFavs, boolean showOnlyHD, boolean showOnlyStreamable, 
					boolean isGroupQuery, boolean orderByTitle, String ascDesc, ShowingFilter showFilter) {
		String retVal = "";
		String streamable = "";
		String where = "";

		boolean hasSearchText = !(searchText == null || searchText.length() == 0);

		String searchFrom = "";
		String inner_where = "";

		// Group mode needs all started recordings. Child mode needs only those of the group being
		// expanded, through ?2.
		if (isGroupQuery) {
			inner_where = GROUP_RECORDING_STATE_WHERE;
		}
		else
			inner_where = CHILD_RECORDING_WHERE;

		where = buildWhere(searchText, searchSource, showOnlyFavs, showOnlyHD, inner_where);

		// getRecStreamableClause refers to attr, maj_attr, DVR_Showing and DVR_Show_Recording, all
		// of which CHILD_RECORDING_SELECT joins.
		if (showOnlyStreamable) {
			if(where.length() > 0) {
				where += " AND ";
			}
			streamable = getRecStreamableClause();
			where += streamable;
		}
		// getRecSearchValueWhere returns a bare clause, so the joining " AND " is added here.
		if(hasSearchText) {
			if(where.length() > 0) {
				where += " AND ";
			}
			where += getRecSearchValueWhere(searchValueBy);
		}
		String order = "";
		if (orderByTitle) {
			order = SearchQuery.generateOrderBy(SearchQuery.CHILD_ORDERING_TITLE,
							"ep_title");
		}
		else {
			order = SearchQuery.generateOrderBy(SearchQuery.CHILD_ORDERING_START,
							"ep_title");
		}

		// The second argument true is passed to ShowingFilter.where only from this recording
		// builder; the show builder uses programWhere, genreWhere and scheduleWhere instead.
		if(showFilter.hasFilter()) {
			where = showFilter.where(where, true);
		}

		/* Recording Parental Controls */
		// Only query the Parental Controls if Parental Controls are On
		ParentalControls pc = ParentalControls.getInstance();
		// buildParentalControlRecWhere receives the PPV and VOD locks but adds only rating and
		// channel-block clauses.
		if (pc.getStatus() == ParentalControls.EPCStatus.PCSTATUS_ON) {
		    int mpaaRating = pc.getMPAARating();
		    int tvRating = pc.getTvRating();
		    boolean blockPPV = pc.getLockPPV();
		    boolean blockVOD = pc.getLockVOD();
		    where = buildParentalControlRecWhere(mpaaRating, tvRating, blockPPV, blockVOD, where);
		}
		
		
		
		// Fills the first join slot only for a cast search with text, pairing with the
		// CAST_FIRST_LAST clause added above.
		if(hasSearchText && searchValueBy == SearchValueBy.CAST_AND_CREW) {
			searchFrom = CHILD_SHOWING_CC_JOIN;
		}

		String catJoined = "";
		// The genre filter needs Program_Category, which joins through the left-joined guide
		// Program.
		if(showFilter.getGenre() != null) {
			catJoined = CATEGORY_JOIN;
		}
		
		// Four slots: cast join, category join, WHERE and ORDER BY.
		retVal = String.format(CHILD_RECORDING_SELECT, searchFrom, catJoined, where, order);

		return retVal;
	}


	/**
	 * Builds the guide-showing child select with two filter strings. searchTextWhere goes inside
	 * the inner Program subquery and filters programs before they are joined to the schedule.
	 * where goes on the outer schedule rows after the hidden-channel test. It starts from the
	 * tunable clause of StationChannelQuery.
	 */
	private static String buildChildShow(String searchText, SearchValueBy searchValueBy, SearchSource searchSource, boolean showOnlyFavs, boolean showOnlyHD, boolean showOnlyStreamable, 
					boolean isGroupQuery, boolean orderByTitle, String ascDesc, ShowingFilter showFilter) {
		String retVal = "";
		String streamable = "";
		String searchFrom = "";
		String searchTextWhere = "";
		String where = "";

		boolean hasSearchText = !(searchText == null || searchText.length() == 0);

		String order = "";

		where = StationChannelQuery.getTunableClaus();
		// The show streamable clause refers to attr and maj_attr, which CHILD_SHOWING_SELECT
		// always left-joins.
		if (showOnlyStreamable) {
			if(where.length() > 0) {
				where += " AND ";
			}
			streamable = getShowStreamableClause();
			where += streamable;
		}
		// In group mode only the search text is set. order stays empty, and the rec columns become
		// "null" below.
		if (isGroupQuery) {
			if(hasSearchText) {
				searchTextWhere = getShowSearchValueWhere(searchValueBy);
			}

		}
		else {
			// The child order is applied to the outer schedule rows. The inner subquery has its
			// own title order, chosen further down.
			if(orderByTitle) {
				order = SearchQuery.generateOrderBy(SearchQuery.CHILD_ORDERING_TITLE, "ep_title");
			}
			else {
				order = SearchQuery.generateOrderBy(SearchQuery.CHILD_ORDERING_START, "ep_title");
			}
			// Limits the rows to the expanded group through ?2.
			if(where.length() > 0) {
				where += " AND ";
			}
			where += CHILD_SHOWING_WHERE; // grouping id
			if(hasSearchText) {
				searchTextWhere = getShowSearchValueWhere(searchValueBy);
			}
		}

		where = buildWhere(searchText, searchSource, showOnlyFavs, showOnlyHD, where);

		// If searching all sources, we don't want to include the recordings.
		if(searchSource.equals(SearchSource.ALL)) {
			// For ALL, a showing that already has a started recording is dropped here, so that
			// showing appears once, as the row from the recording child.
			if(where.length() > 0) {
				where += " AND ";
			}
			where += "( " + CHILD_REC_MATCH_SHOW_SELECT + " ) IS NULL";
		}

		// Program-level filters (genre, MPAA, star rating) are applied inside the Program
		// subquery, where Program_Category and the Program columns are in scope.
		if(showFilter.getGenre() != null || showFilter.getMpaaRating() > 0 || showFilter.getStarRating() > 0) {
			searchTextWhere = showFilter.programWhere(searchTextWhere, false);
			searchTextWhere = showFilter.genreWhere(searchTextWhere, false);
		}
		// TV rating is a Schedule column, so that filter goes on the outer where.
		if(showFilter.getTvRating() > 0) {
			where = showFilter.scheduleWhere(where, false);
		}

		/* EPG Parental Controls */
		// Only query the Parental Controls if Parental Controls are On
		ParentalControls pc = ParentalControls.getInstance();
		// Adds the rating limits, the channel-block test and, when locked, the PPV and tier
		// exclusions.
		if (pc.getStatus() == ParentalControls.EPCStatus.PCSTATUS_ON) {
		    int mpaaRating = pc.getMPAARating();
		    int tvRating = pc.getTvRating();
		    boolean blockPPV = pc.getLockPPV();
		    boolean blockVOD = pc.getLockVOD();
		    where = buildParentalControlWhere(mpaaRating, tvRating, blockPPV, blockVOD, where);
		}
		
		
		// The cast join goes into the Program subquery, before the inner WHERE that tests
		// cast_name.
		if(hasSearchText && searchValueBy == SearchValueBy.CAST_AND_CREW) {
			searchFrom = CHILD_SHOWING_CC_JOIN;
		}

		String catJoined = "";
		// Category join is placed next to the cast join inside the Program subquery.
		if(showFilter.getGenre() != null) {
			catJoined = CATEGORY_JOIN;
		}

		// The inner subquery has no WHERE of its own, so the keyword is added here only when there
		// is something to test.
		if(searchTextWhere.length() > 0) {
			searchTextWhere = " WHERE " + searchTextWhere;
		}

		// The outer select already has "WHERE (maj_attr.hidden ...)", so where is appended with a
		// leading AND.
		if(where.length() > 0) {
			where = " AND " + where;
		}
		
		Log.i(TAG, "WHERE: " + where);
		Log.i(TAG, "INNER WHERE: " + searchTextWhere);

		// Orders the Program subquery by title. It follows ${asc_desc} only when ordering by
		// title, and is fixed ascending otherwise.
		String subQueryOrderBy = "";
		if (orderByTitle) {
			subQueryOrderBy = "ORDER BY title COLLATE LOCALE_COLLATOR ${asc_desc}";
		}
		else {
			subQueryOrderBy = "ORDER BY title  COLLATE LOCALE_COLLATOR ASC";
		}
		// Slots in order: four rec columns (literal null in group mode, since GROUP_SELECT
		// computes them per group), cast join, category join, inner WHERE, inner ORDER BY, outer
		// where and outer order.
		retVal = String.format(CHILD_SHOWING_SELECT, 
						isGroupQuery ? "null" : CHILD_SHOWING_REC_STATUS,
						isGroupQuery ? "null" : CHILD_SHOWING_REC_KEEP,
						isGroupQuery ? "null" : CHILD_SHOWING_REC_START_OFFSET,
						isGroupQuery ? "null" : CHILD_SHOWING_REC_END_OFFSET,
						searchFrom,
						catJoined,
						searchTextWhere,
						subQueryOrderBy,
						where, order);

		return retVal;
	}

	/**
	 * Appends the favorites and HD tests to the given where. With both flags false it returns the
	 * input unchanged, so an empty input stays empty.
	 */
	private static String buildWhere(String searchText, SearchSource searchSource, boolean showOnlyFavs, boolean showOnlyHD, String where) {

		// Favorites and HD joined to a non-empty base give "base AND favorite = 1 AND
		// sc_highdefinition = 1".
		if (showOnlyFavs) {
			if (where.length() > 0) {
				where += " AND ";
			}
			where += WHERE_FAV;
		}
		if (showOnlyHD) {
			if (where.length() > 0) {
				where += " AND ";
			}
			where += WHERE_HD;
		}

		return where;

	}

	/**
	 * Form for callers that use the result directly rather than as a String.format pattern.
	 */
	public static final String getRecStreamableClause() {
		return getRecStreamableClause(false);
	}

	/**
	 * return  part of query to return only streamable recordings. 
	 */
	public static final String getRecStreamableClause(boolean forStringFormat) {
		// Without the DVR and Android streaming entitlements no recording matches. Otherwise the
		// result is the service clause, platform, geography and started test, all ANDed.
		String retVal = "";
		if (!isRecordedStreamingEntitelmentEnabled()) {
			retVal = WHERE_NOT_MATCH;
		} else {
			// first the streaming service check
			retVal += getRecStreamingServiceStreamableClause();

			// The platform and geography clauses each begin with " AND ", and the geography clause
			// is empty when the network check is overridden.
			retVal += getStationPlatformClause(forStringFormat);

			// now add the geographic check
			retVal += getStationGeoRestrictionClause();

			// add the check for the recording start date
			if (retVal.length() > 0) {
				// The service clause is never empty, so this AND is always added.
				retVal += " AND ";
			}
			// Only recordings whose offset start is before ${date_now} are streamable.
			retVal += GROUP_RECORDING_STATE_WHERE;
		}
		return retVal;
	}

	/**
	 * Form for callers that use the result directly rather than as a String.format pattern.
	 */
	public static final String getShowStreamableClause() {
		return getShowStreamableClause(false);
	}

	/**
	 * return  part of query to return only streamable shows. 
	 */
	public static final String getShowStreamableClause(boolean forStringFormat) {
		// Requires both the live and Android streaming entitlements. With them, the result is the
		// live service clause ANDed with the station clause.
		String retVal = "";

		if (!isLiveStreamingEntitelmentEnabled()) {
			retVal = WHERE_NOT_MATCH;
		} else {
			// first the streaming service check
			retVal += getShowStreamingServiceStreamableClause();

			// now add the station checks
			retVal += " AND ";
			// false leaves out the WAN test in the station clause; the service clause built just
			// before already contains it.
			boolean checkWithDTLA = false;
			retVal += getShowStationStreamableClause(forStringFormat, checkWithDTLA);
		}

		return retVal;

	}

	/**
	 * Java booleans are written into the SQL as 'true'/'false' literals, so SQLite evaluates the
	 * device state as a constant per query. With no MCS service, "'false' = 'true'" fails and only
	 * the Sling branch can match.
	 */
	private static String getShowStreamingServiceStreamableClause() {
		String retVal = "";

		boolean hasSlingService = StreamingServiceManager.getInstance().hasStreamingService(
		                SLING_STREAMING_SERVICE);

		boolean hasMcsService = StreamingServiceManager.getInstance().hasStreamingService(
		                SECURE_MEDIA_STREAMING_SERVICE);

		boolean allowRemoteDTLA = MoxiSharedPreferences.getInstance().getBoolean(
		                "mobile_stream_wan_live", false);
		// Any network other than isOnMGWiFi counts as WAN.
		boolean isOnWan = !Reachability.getInstance().isOnMGWiFi();

		// The Sling branch needs a transcoder on the account's DVR unit.
		boolean hasTranscoder = (getTranscoderId() != null);

		// MCS branch: the service must exist and the channel must have a stream URL.
		retVal = "((";
		retVal += "'" + hasMcsService + "' = 'true'";
		retVal += " AND attr.stream_url IS NOT NULL)";

		retVal += "OR";

		// Sling branch: service, transcoder and a tunable channel.
		retVal += "( '" + hasSlingService + "' = 'true'";
		retVal += " AND '" + hasTranscoder + "' = 'true'";
		retVal += " AND maj_attr.tunable = 1";

		// on WAN, only channels allowed to stream over WAN match
		retVal += " AND NOT ('" + isOnWan + "' = 'true'"; // are we on WAN?
		// On WAN a channel is excluded when its effective permission is 0. attr.stream_wan_live of
		// -1 takes the account preference. For example, on WAN with -1 and the preference false,
		// CASE gives 0, the inner test is true and NOT drops the row. On isOnMGWiFi the inner test
		// is false, so the row stays.
		retVal += " AND CASE WHEN attr.stream_wan_live = -1 THEN ";
		retVal += allowRemoteDTLA ? "1" : "0"; // -1 falls back to the account setting
		retVal += " ELSE attr.stream_wan_live END = 0)";
		retVal += ")";// close the Sling clause
		retVal += ")";// close the OR with MCS

		return retVal;
	}

	/**
	 * Recordings have only the Sling path; there is no MCS branch. The WAN permission depends on
	 * whether the recording is in progress or complete, judged with both offsets.
	 */
	private static String getRecStreamingServiceStreamableClause() {
		String retVal = "";

		boolean hasSlingService = StreamingServiceManager.getInstance().hasStreamingService(
		                SLING_STREAMING_SERVICE);

		MoxiSharedPreferences prefs = MoxiSharedPreferences.getInstance();
		boolean allowRemoteDTLAForInProgressRec = prefs.getBoolean(
		                "mobile_stream_wan_dvr_inprogress",
		                false);
		boolean allowRemoteDTLAForCompletedRec = prefs.getBoolean(
		                "mobile_stream_wan_dvr_complete", false);

		// As in the live clause, any network other than isOnMGWiFi counts as WAN.
		boolean isOnWan = !Reachability.getInstance().isOnMGWiFi();

		boolean hasTranscoder = (getTranscoderId() != null);

		// Sling service and a DVR transcoder are required for any recording to stream.
		retVal = "(( '" + hasSlingService + "' = 'true'";
		retVal += " AND '" + hasTranscoder + "' = 'true'";
		// an in progress recording on WAN needs the in progress WAN permission
		retVal += " AND NOT (((DVR_Showing.start_date + (DVR_Show_Recording.start_offset * 60)) < ${date_now} AND (DVR_Showing.end_date + (DVR_Show_Recording.end_offset * 60)) > ${date_now} )";
		// In progress means start plus start offset is before now and end plus end offset is after
		// now. Such a recording is dropped on WAN when its stream_wan_dvr_inprogress, or the
		// preference when that is -1, is 0.
		retVal += " AND '" + isOnWan + "' = 'true'";
		retVal += " AND CASE WHEN attr.stream_wan_dvr_inprogress = -1 THEN ";
		retVal += (allowRemoteDTLAForInProgressRec == true) ? "1" : "0";
		retVal += " ELSE attr.stream_wan_dvr_inprogress END = 0)"; // end of the in progress rec clause
		// a completed recording on WAN needs the completed WAN permission
		retVal += " AND NOT (((DVR_Showing.end_date + (DVR_Show_Recording.end_offset * 60)) < ${date_now} )";
		// Complete means end plus end offset is before now. It is dropped on WAN when
		// stream_wan_dvr_complete, or its preference on -1, is 0. A recording not yet started
		// meets neither test.
		retVal += " AND '" + isOnWan + "' = 'true'";
		retVal += " AND CASE WHEN attr.stream_wan_dvr_complete = -1 THEN ";
		retVal += (allowRemoteDTLAForCompletedRec == true) ? "1" : "0";
		retVal += " ELSE attr.stream_wan_dvr_complete END = 0)"; // end of the completed rec clause
		// Closes the Sling clause and its outer group.
		retVal += " )) ";
		return retVal;
	}

	/**
	 * Station checks for show rows: always with the subscription and tunable tests, and with the
	 * WAN test only when forDTLA is true.
	 */
	private static final String getShowStationStreamableClause(boolean forStringFormat, boolean forDTLA) {
		boolean formSubscribeQuery = true;
		return getStationStreamableClause(forStringFormat, forDTLA, formSubscribeQuery);
	}

	/**
	 * return streamable station clause query for All channels, we always want to return subscribed to clause 
	 */
	public static final String getStationStreamableClause() {
		// All-channels form: the WAN test, the tunable test and the subscription check are all on.
		boolean forString = false;
		boolean forDTLA = true;
		boolean formSubscribeQuery = true;
		return getStationStreamableClause(forString, forDTLA, formSubscribeQuery);
	}

	/**
	 * build query statement that tries to restrict the query to only streamable channels 
	 */
	private static final String getStationStreamableClause(boolean forStringFormat, boolean forDTLA, boolean formSubscribeQuery) {
		// The entitlement test comes first, so with it off nothing matches even when the
		// development override is on.
		String retVal = "";

		// first if streaming disabled, then no rows should match
		if (!isStationStreamingEntitelmentEnabled()) {
			// "(1 = 2)" makes every station row fail.
			retVal += WHERE_NOT_MATCH;
		} else if (isStreamingCheckDisabled()) {
			// The development override makes every station row pass, skipping the service,
			// platform and geography checks.
			retVal += WHERE_ALWAYS_MATCH;
		} else {
			// the streaming service check, then the platform and geographic checks
			retVal += getStationStreamingServiceStreamableClause(forDTLA, formSubscribeQuery);

			// now also check if subscribed to channel
			if (formSubscribeQuery) {
				// formSubscribeQuery also switches on the tunable test inside the service clause
				// above.
				retVal += getStationSubscribedClause();
			}

			// The platform clause and the geographic clause each carry a leading " AND ", and the
			// geographic clause may be empty.
			retVal += getStationPlatformClause(forStringFormat);

			retVal += getStationGeoRestrictionClause();

		}

		return retVal;
	}

	/**
	 * Builds the streaming service check for stations, optionally with the
	 * WAN live streaming check and the tunable check.
	 */
	private static String getStationStreamingServiceStreamableClause(boolean forDTLA, boolean checkTunable) {
		// Same shape as the live show clause, except that the WAN and tunable tests are optional.
		String retVal = "";
		String remoteDTLAQuery = "";
		String tunableQuery = "";

		boolean hasSlingService = StreamingServiceManager.getInstance().hasStreamingService(
		                SLING_STREAMING_SERVICE);

		boolean hasSecureMediaStreamingService = StreamingServiceManager.getInstance().hasStreamingService(
		                SECURE_MEDIA_STREAMING_SERVICE);

		boolean allowRemoteDTLA = MoxiSharedPreferences.getInstance().getBoolean(
		                "mobile_stream_wan_live", false);
		boolean isOnWan = !Reachability.getInstance().isOnMGWiFi();

		boolean hasTranscoder = (getTranscoderId() != null);

		// NOT (on WAN AND effective stream_wan_live = 0), with -1 taking the
		// mobile_stream_wan_live preference.
		if (forDTLA) {
			remoteDTLAQuery += " AND NOT ('" + isOnWan + "' = 'true'";
			remoteDTLAQuery += " AND CASE WHEN attr.stream_wan_live = -1 THEN ";
			remoteDTLAQuery += allowRemoteDTLA ? "1" : "0";
			remoteDTLAQuery += " ELSE attr.stream_wan_live END = 0) ";
		}

		// Requires a tunable channel for the Sling branch.
		if (checkTunable) {
			tunableQuery = " AND maj_attr.tunable = 1";
		}

		// MCS needs only the service and a stream URL; neither optional test applies to it.
		retVal = "((";
		// first do the query for the MCS channels. 
		retVal += "'" + hasSecureMediaStreamingService + "' = 'true'";
		retVal += " AND attr.stream_url IS NOT NULL)";

		retVal += "OR";

		retVal += "( '" + hasSlingService + "' = 'true'";
		retVal += " AND '" + hasTranscoder + "' = 'true'";
		retVal += tunableQuery;
		retVal += remoteDTLAQuery;
		retVal += "))";

		return retVal;
	}

	private static String getStationSubscribedClause() {


		// Uses the StationChannelQuery tunable clause with true, ANDed onto the preceding clauses.
		String retVal = " AND " + StationChannelQuery.getTunableClaus(true);

		return retVal;
	}

	private static String getStationGeoRestrictionClause() {
		String retVal = "";

		// With on_network_check_disabled set, the result is empty and location is ignored.
		boolean overrideCheck = MoxiSharedPreferences.getInstance().getBoolean("on_network_check_disabled", false);
		if (!overrideCheck) {
			boolean mp_supported = MoxiSharedPreferences.getInstance().getBoolean("mobile_mp_supported", false);

			// A channel passes when it streams anywhere, when it is limited to home or network and
			// the device is in home, in network or, with mobile_mp_supported, on isOnMGWiFi, or
			// when it is limited to the country and the device is in the country. Any other
			// streamable value matches none of these.
			retVal += " AND ";
			retVal += "(attr.streamable = " + IStreamable.EStreamableGeoRestrictions.STREAMABLE_ANYWHERE.getValue() + " ";

			retVal += "OR (attr.streamable = " + IStreamable.EStreamableGeoRestrictions.STREAMABLE_IN_HOME_OR_ON_NETWORK.getValue();
			retVal += " AND ('" + Reachability.getInstance().isInHome() + "' = 'true'";
			retVal += " OR '" + Reachability.getInstance().isInNetwork() + "' = 'true'";
			retVal += " OR ( '" + mp_supported + "' = 'true' AND '" + Reachability.getInstance().isOnMGWiFi() + "'= 'true')";
			retVal += ")";

			retVal += ")";
			// The in-country branch depends only on Reachability.isInCountry.
			retVal += "OR (attr.streamable = " + IStreamable.EStreamableGeoRestrictions.STREAMABLE_IN_COUNTRY.getValue() + " AND '";
			retVal += Reachability.getInstance().isInCountry() + "' = 'true'))";
		}

		return retVal;
	}

	/**
	 * Platform filter on attr.platforms, with a leading " AND ".
	 */
	private static String getStationPlatformClause(boolean forStringFormat) {
		String retVal = "";
		// percent signs are doubled when the result is later passed through String.format()
		final String platform = getCurrentPlatform();
		// The pattern matches any value containing a comma followed by the platform name, such as
		// ",androidtablet,androidphone". The doubled form "%%,androidphone%%" turns back into
		// "%,androidphone%" after one String.format.
		String where = "%," + platform + "%";
		if (forStringFormat) {
			where = "%%," + platform + "%%";
		}

		retVal += " AND attr.platforms LIKE '" + where + "'";

		return retVal;
	}


	/**
	 * Without the VOD and Android entitlements no asset matches. Otherwise it requires a movie
	 * resource, the SM service, a current license, a subscription, the platform and the geography,
	 * all ANDed.
	 */
	private static String getVodStreamableClause() {
		String retVal = "";

		if (!isVodStreamingEntitelmentEnabled()) {
			retVal += WHERE_NOT_MATCH;
		} else {
			// Compares with the enum's numeric value, so only movie-type resources count.
			retVal += "(vod_resource.type = " + IVODResource.EVODResourceType.VOD_RESOURCE_MOVIE.getValue() + ")";

			retVal += " AND ";
			retVal += getVodStreamingServiceStreamableClause();

			retVal += " AND ";
			retVal += geVodLicenseClause();

			retVal += " AND ";
			retVal += getVodSubscribedClause();

			retVal += " AND ";
			retVal += geVodPlatformClause();

			retVal += " AND ";
			retVal += getVodGeoRestrictionClause();
		}

		return retVal;
	}

	/**
	 * Always hides assets whose license has not started, whatever mobile_vod_hide_coming_soon
	 * says.
	 */
	private static String geVodLicenseClause() {
		String retVal = "";
		String currentTimeSeconds = String.valueOf(GregorianCalendar.getInstance().getTimeInMillis()/1000);
		// With now 1000, a license from 500 to 2000 passes, and one starting at 1200 does not.
		retVal = String.format(GROUP_VOD_LICENSE_HIDE_COMING_SOON_WHERE, currentTimeSeconds, currentTimeSeconds);
		return retVal;
	}

	/**
	 * Unlike getStationPlatformClause, the percent signs are never doubled, so this text must only
	 * be passed as a format argument, never as the pattern.
	 */
	private static String geVodPlatformClause() {
		String retVal = "";

		final String platform = getCurrentPlatform();
		// The same comma-prefixed pattern as for stations, matched here against
		// vod_resource.platforms.
		final String where = "%," + platform + "%";

		retVal += " vod_resource.platforms LIKE '" + where + "'";

		return retVal;

	}

	/**
	 * Without the MCS service no VOD resource is streamable.
	 */
	private static String getVodStreamingServiceStreamableClause() {
		String retVal = "";

		boolean hasVodStreamingService = StreamingServiceManager.getInstance().hasStreamingService(
		                SECURE_MEDIA_STREAMING_SERVICE);

		if (!hasVodStreamingService) {
			retVal = WHERE_NOT_MATCH;
		} else {
			// Needs a non-empty URL and the 'SM' DRM type.
			retVal += "((vod_resource.url IS NOT null AND vod_resource.url != '')";
			retVal += " AND vod_resource.drm_type = 'SM')";
		}

		return retVal;
	}

	/**
	 * Non-SVOD categories always pass. SVOD categories pass only when LocalDB.rental_subscription
	 * has a row with the service's cmm_service_code. An asset with no joined category has a NULL
	 * service_type and meets neither test.
	 */
	private static String getVodSubscribedClause() {
		String retVal = "";

		// Compares with the numeric value of VOD_SERVICE_TYPE_SVOD.
		retVal += " ((vod_category.service_type != " + IVODService.EVODServiceType.VOD_SERVICE_TYPE_SVOD.getValue() + ")"; // non-subscription services
		retVal += " OR (vod_category.service_type == " + IVODService.EVODServiceType.VOD_SERVICE_TYPE_SVOD.getValue() + " AND exists";
		retVal += " (SELECT * FROM LocalDB.rental_subscription WHERE LocalDB.rental_subscription.service_code = vod_service.cmm_service_code)))";

		return retVal;
	}

	private static String getVodGeoRestrictionClause() {
		String retVal = "";

		// With on_network_check_disabled set, the result is "(1 = 1)" rather than empty, because
		// getVodStreamableClause has already written " AND " before it.
		boolean overrideCheck = MoxiSharedPreferences.getInstance().getBoolean("on_network_check_disabled", false);
		if (!overrideCheck) {
			final String currentCountry = Reachability.getInstance().getCountry();
			// A null or empty country from Reachability counts as unknown.
			final boolean hasCountry = (currentCountry != null && currentCountry.length() > 0);

			boolean mp_supported = MoxiSharedPreferences.getInstance().getBoolean("mobile_mp_supported", false);

			// The streams-anywhere and home-or-network branches work as in the station clause, but
			// test vod_resource.geo_restrictions.
			retVal += "     (vod_resource.geo_restrictions = " + IStreamable.EStreamableGeoRestrictions.STREAMABLE_ANYWHERE.getValue() + " ";
			retVal += "OR (vod_resource.geo_restrictions = " + IStreamable.EStreamableGeoRestrictions.STREAMABLE_IN_HOME_OR_ON_NETWORK.getValue();
			retVal += " AND ('" + Reachability.getInstance().isInHome() + "' = 'true'";
			retVal += " OR '" + Reachability.getInstance().isInNetwork() + "' = 'true'";
			retVal += " OR ( '" + mp_supported + "' = 'true' AND '" + Reachability.getInstance().isOnMGWiFi() + "'= 'true')))";

			retVal += " OR (vod_resource.geo_restrictions = " + IStreamable.EStreamableGeoRestrictions.STREAMABLE_IN_COUNTRY.getValue() + " AND (";
			// With a known country "XX", the resource must list ",XX".
			retVal += "('" + hasCountry + "' = 'true' AND vod_resource.countries LIKE '%," + currentCountry + "%')";

			// When the country is unknown or the resource has no country list, isInCountry
			// decides.
			retVal += " OR (('" + hasCountry + "' = 'false' OR vod_resource.countries IS NULL OR vod_resource.countries = '')";
			retVal += " AND '" + Reachability.getInstance().isInCountry() + "' = 'true'))))";
		}
		else {
			retVal += WHERE_ALWAYS_MATCH;
		}
		return retVal;
	}

	/**
	 * Guide parental clauses. A limit equal to the resource value for "any" adds nothing. Another
	 * value v adds "rating < v", so v = 4 keeps ratings 0 to 3.
	 */
	private static String buildParentalControlWhere(int mpaaRating, int tvRating, boolean blockPPV, boolean blockVOD, String where) {
		// The Integer from the resource is unboxed, so != compares numbers.
		Integer mpaaAny = BaseApplication.getAppContext().getResources().getInteger(R.integer.filters_movie_ratings_any);
		if (mpaaRating != mpaaAny) {
			if (where.length() > 0) {
				where += " AND ";
			}
			where += String.format(WHERE_PC_LOCK_MPAARATING, mpaaRating);
		}

		Integer tvAny = BaseApplication.getAppContext().getResources().getInteger(R.integer.filters_tv_ratings_any);
		if (tvRating != tvAny) {
			if (where.length() > 0) {
				where += " AND ";
			}
			where += String.format(WHERE_PC_LOCK_TVRATING, tvRating);
		}

		// Blocked channels are always excluded while parental controls are on, whatever the
		// ratings are.
		if (where.length() > 0) {
			where += " AND ";
		}
		where += WHERE_PC_LOCK_CHANNELS;

		// PPV and VOD locks exclude channels by service tier.
		if(blockPPV) {
			if (where.length() > 0) {
				where += " AND ";
			}
			where += WHERE_PC_LOCK_PPV;
		}

		if(blockVOD) {
			if (where.length() > 0) {
				where += " AND ";
			}
			where += WHERE_PC_LOCK_VOD;
		}
		
		return where;
	}

	/**
	 * Recording variant: rating limits on DVR_Program and DVR_Showing plus the channel block. The
	 * PPV and VOD arguments are not used.
	 */
	private static String buildParentalControlRecWhere(int mpaaRating, int tvRating, boolean blockPPV, boolean blockVOD, String where) {
		Integer mpaaAny = BaseApplication.getAppContext().getResources().getInteger(R.integer.filters_movie_ratings_any);
		if (mpaaRating != mpaaAny) {
			if (where.length() > 0) {
				where += " AND ";
			}
			where += String.format(WHERE_PC_LOCK_MPAARATING_REC, mpaaRating);
		}

		Integer tvAny = BaseApplication.getAppContext().getResources().getInteger(R.integer.filters_tv_ratings_any);
		if (tvRating != tvAny) {
			if (where.length() > 0) {
				where += " AND ";
			}
			where += String.format(WHERE_PC_LOCK_TVRATING_REC, tvRating);
		}
		if (where.length() > 0) {
			where += " AND ";
		}
		where += WHERE_PC_LOCK_CHANNELS_REC;
		return where;
	}

	/**
	 * VOD variant: only rating limits, on vod_asset.
	 */
	private static String buildParentalControlVODWhere(int mpaaRating, int tvRating, String where) {
		Integer mpaaAny = BaseApplication.getAppContext().getResources().getInteger(R.integer.filters_movie_ratings_any);
		if (mpaaRating != mpaaAny) {
			if (where.length() > 0) {
				where += " AND ";
			}
			where += String.format(WHERE_PC_LOCK_MPAARATING_VOD, mpaaRating);
		}

		Integer tvAny = BaseApplication.getAppContext().getResources().getInteger(R.integer.filters_tv_ratings_any);
		if (tvRating != tvAny) {
			if (where.length() > 0) {
				where += " AND ";
			}
			where += String.format(WHERE_PC_LOCK_TVRATING_VOD, tvRating);
		}
		return where;
	}



	/**
	 * Unlike the show and recording versions, this returns its clause with a leading " AND ".
	 */
	private static String getVodSearchValueWhere(SearchValueBy searchValueBy) {
		// Callers only append this when where is already non-empty.
		String retval = " AND ";

		switch(searchValueBy) {
		case TITLE:
			retval += GROUP_VOD_TITLE_WHERE;
			break;	
		case KEYWORD:
			retval += GROUP_VOD_DESCRIPTION_WHERE;
			break;
		case CAST_AND_CREW:
			retval += GROUP_VOD_CC_WHERE;
			break;
		// ALL and any other value search VOD titles only.
		default:
			retval += GROUP_VOD_TITLE_WHERE;
			break;
		}

		return retval;
	}

	/**
	 * Returns a bare clause; buildChildRec adds the " AND ".
	 */
	private static String getRecSearchValueWhere(SearchValueBy searchValueBy) {

		String retval = "";

		switch(searchValueBy) {
		case TITLE:
			retval = GROUP_RECORDING_TITLE_WHERE;
			break;	
		case KEYWORD:
			retval = GROUP_RECORDING_DESCRIPTION_WHERE;
			break;
		case CAST_AND_CREW:
			retval = CAST_FIRST_LAST;
			break;
		// ALL and any other value search title, description and episode title.
		default:
			retval = GROUP_RECORDING_WHERE;
			break;
		}


		return retval;
	}

	/**
	 * ALL also matches on the names of the program's cast and crew.
	 */
	private static String getShowSearchValueWhere(SearchValueBy searchValueBy) {
		// Returns a bare clause, which buildChildShow prefixes with " WHERE " for the inner
		// subquery.
		String retval = "";

		switch(searchValueBy) {
		case TITLE:
			retval = GROUP_SHOWING_TITLE_WHERE;
			break;	
		case KEYWORD:
			retval = GROUP_SHOWING_DESCRIPTION_WHERE;
			break;
		case CAST_AND_CREW:
			retval = CAST_FIRST_LAST;
			break;
		// ALL and any other value use GROUP_SHOWING_WHERE.
		default:
			retval = GROUP_SHOWING_WHERE;
			break;
		}

		return retval;
	}

	/**
	 * Maps an int to a constant by ordinal: 0 is ALL and 2 is KEYWORD.
	 */
	public static SearchValueBy getSearchValueByInt(int searchValueBy) {
		SearchValueBy retValue = null;
		// values() returns a new array, and any index outside 0 to 3 throws.
		try {
			retValue = SearchValueBy.values()[searchValueBy];
		} catch (ArrayIndexOutOfBoundsException ex) {
			// Out-of-range input, including negatives such as -1 or 7, falls back to ALL.
			retValue = SearchValueBy.ALL;
		}

		return retValue;

	}

	/**
	 * The station streaming check can be turned off only when preferences report development mode
	 * and the Development setting is on.
	 */
	private static boolean isStreamingCheckDisabled() {
		MoxiSharedPreferences prefs = MoxiSharedPreferences.getInstance();
		if (prefs.isDevelopment()) {
			boolean disabled = Development.getInstance().getDisableStreamingCheck();
			return disabled;
		}
		return false;
	}

	/**
	 * Android streaming entitlement. It is required by every station, live, recording and VOD
	 * streamable clause in this class.
	 */
	private static boolean isStationStreamingEntitelmentEnabled() {

		boolean stationEntitled = MoxiSharedPreferences.getInstance().getBoolean("mobile_stream_android", false);

		return stationEntitled;
	}

	/**
	 * Live streaming needs both mobile_stream_live and mobile_stream_android.
	 */
	private static boolean isLiveStreamingEntitelmentEnabled() {
		boolean liveStreamingEnabled = false;

		MoxiSharedPreferences prefs = MoxiSharedPreferences.getInstance();
		if (prefs.getBoolean("mobile_stream_live", false) &&
						prefs.getBoolean("mobile_stream_android", false)
				) {
			liveStreamingEnabled = true;
		}
		return liveStreamingEnabled;
	}

	/**
	 * Recording streaming needs both mobile_stream_dvr and mobile_stream_android.
	 */
	private static boolean isRecordedStreamingEntitelmentEnabled() {
		boolean streamingEnabled = false;
		MoxiSharedPreferences prefs = MoxiSharedPreferences.getInstance();

		if (prefs.getBoolean("mobile_stream_dvr", false) &&
						prefs.getBoolean("mobile_stream_android", false)
				) {

			streamingEnabled = true;
		}
		return streamingEnabled;
	}

	/**
	 * VOD streaming needs both mobile_stream_vod and mobile_stream_android.
	 */
	private static boolean isVodStreamingEntitelmentEnabled() {
		boolean streamingEnabled = false;
		MoxiSharedPreferences prefs = MoxiSharedPreferences.getInstance();

		if (prefs.getBoolean("mobile_stream_vod", false) &&
						prefs.getBoolean("mobile_stream_android", false)
				) {

			streamingEnabled = true;
		}
		return streamingEnabled;
	}

	/**
	 * Gives the platform name that the platform LIKE patterns search for.
	 */
	private static String getCurrentPlatform()
	{
		String retVal = "androidtablet";

		// Phones use "androidphone"; every other device uses "androidtablet".
		if(MoxiDefaults.defaults().isPhone())
		{
			retVal = "androidphone";
		}
		return retVal;
	}

	/**
	 * The Sling branches test only whether this is null, never its value.
	 */
	private static String getTranscoderId()
	{
		String retVal = null;// stays null when there is no DVR transcoder
		IMoxiAccount activeAccount = MoxiAccount.activeAccount();
		// No active account, no DVR unit, or a null transcoder all give null.
		if(activeAccount != null)
		{
			IMoxi moxi = activeAccount.getMoxiWithDVR();
			if(moxi != null)
			{
				retVal = moxi.getTranscoder();
			}

		}

		return retVal;
	}

	/**
	 * Generates an order by clause based on the order columns passed in and the strip column, if needed.
	 * @return The order by clause
	 */
	public static String generateOrderBy(String[] orderColumns, String stripColumn) 
	{
		// Builds "ORDER BY a ${asc_desc}, b ${asc_desc}, ..." with one direction token for every
		// column.
		StringBuilder orderby = new StringBuilder();

		// A null or empty array gives an empty string, and callers still format it into their
		// order slot.
		if (orderColumns != null && orderColumns.length > 0) {
			orderby.append("ORDER BY ");
			boolean needComma = false;
			for (String s : orderColumns) {
				if (needComma) {
					orderby.append(", ");
				}
				// Only the column equal to stripColumn is rewritten by QueryHelper.stripArticles.
				// With GROUP_ORDERING_TITLE and "program_title", only the first column changes.
				if (s.equals(stripColumn)) {
					s = QueryHelper.stripArticles(s);
				}
				// Each column is followed by the same ${asc_desc} token, so all columns sort in
				// one direction.
				orderby.append(s).append(" ${asc_desc}");
				needComma = true;
			}
		}

		return orderby.toString();  
	}
}
