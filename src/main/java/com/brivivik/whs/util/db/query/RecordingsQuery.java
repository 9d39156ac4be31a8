/*
 * Assembles SQLite query text for recorded, scheduled and series recordings by joining fixed SQL
 * fragments with String.format. buildQuery either returns buildChildSelect's per-recording rows,
 * or wraps them in an outer SELECT that collapses them per grouping_id and counts each group in
 * _total. The series path instead nests CHILD_SERIES_SELECT inside GROUP_SERIES_SELECT and
 * META_GROUP_SERIES_SELECT. The returned text still holds ${date_now}, ${asc_desc} and, for child
 * rows, ${group_id}, so these must be substituted before it runs. Nothing is executed here and no
 * state is kept between calls.
 */
package com.brivivik.whs.util.db.query;

public abstract class RecordingsQuery {
	/**
	 * Column aliases produced by the SQL below; renaming one here also requires renaming the
	 * matching alias inside the query text.
	 */
	public static final String DB_COLUMN_ID = "_id";
	public static final String DB_COLUMN_TYPE = "_type";
	public static final String DB_COLUMN_GROUPING_ID = "grouping_id";
	public static final String DB_COLUMN_COMPLETE_START_DATE = "completed_start_date";
	public static final String DB_COLUMN_NON_COMPLETE_START_DATE = "non_completed_start_date";
	public static final String DB_COLUMN_ALT_REC_TYPE = "rec_state_alt";
	public static final String DB_COLUMN_TOTAL = "_total";
	public static final String DB_COLUMN_PROG_TYPE = "program_type";

	// Select only the recorded items
	private static final String WHERE_RECORDED = "((DVR_Showing.start_date + (DVR_Show_Recording.start_offset * 60)) < ${date_now})";
	
	// Select only the scheduled items
	private static final String WHERE_SCHEDULED = "((DVR_Showing.start_date + (DVR_Show_Recording.start_offset * 60)) > ${date_now})";
	
	/**
	 * Remaps a series' rec_state_alt to the rec_state it reports: 4 becomes 2, 3 becomes 1, 2
	 * becomes 7, 1 becomes 3 and anything else 0. For example, a series whose highest row state is
	 * 4 reports rec_state 2.
	 */
	private static final String ALT_REC_STATUS_TYPE = " CASE WHEN rec_state_alt = 4 THEN 2 WHEN rec_state_alt = 3 THEN 1 WHEN rec_state_alt = 2 THEN 7 WHEN rec_state_alt = 1 THEN 3 ELSE 0 END";
	
	/**
	 * Derives a per-showing state from status, keep and the padded time window, where each offset
	 * is multiplied by 60 before being added to the showing date. Status 0 gives 4 while now lies
	 * inside the window and 3 when the window starts later. Status 3 gives 2 for keep 0 or 1, and
	 * 1 for keep -1, 2, 3 or 4. Every other case gives 0, including a null status from an empty
	 * join. For example, start_date 1000 with start_offset -2 opens the window at 880.
	 */
	private static final String SHOW_RECORDING_STATUS = "CASE "
														+ "WHEN (DVR_Show_Recording.status = 0 AND (DVR_Showing.start_date + (DVR_Show_Recording.start_offset * 60)) < (${date_now}) AND (DVR_Showing.end_date + (DVR_Show_Recording.end_offset * 60)) > (${date_now})) THEN 4 "
														+ "WHEN (DVR_Show_Recording.status = 0 AND (DVR_Showing.start_date + (DVR_Show_Recording.start_offset * 60)) > (${date_now})) THEN 3 "
														+ "WHEN (DVR_Show_Recording.status = 3 AND DVR_Show_Recording.keep IN (0,1)) THEN 2 "
														+ "WHEN (DVR_Show_Recording.status = 3 AND DVR_Show_Recording.keep IN (-1,2,3,4)) THEN 1 "
														+ "ELSE 0 END";

	/**
	 * Uses alt_series_id when present and falls back to the program title, so programs without one
	 * only group with others that have the same title.
	 */
	private static final String REC_GROUPING_ID = " CASE WHEN DVR_Program.alt_series_id NOT NULL THEN DVR_Program.alt_series_id ELSE DVR_Program.title END";
	/**
	 * Classifies a program by the first two characters of its program_id (SQLite substr is
	 * 1-based): MV gives 1, SH 2, EP 3, SP 4 and anything else 0.
	 */
	private static final String REC_PROGRAM_TYPE = " CASE substr(DVR_Showing.program_id,1,2) "
													+ " WHEN 'MV' THEN 1 "
													+ " WHEN 'SH' THEN 2 "
													+ " WHEN 'EP' THEN 3 "
													+ " WHEN 'SP' THEN 4 "
													+ " ELSE 0 END";


	// Query Building
	private static final String GROUP_SELECT = "SELECT DISTINCT _id, _type, grouping_id, %s( sched_start_date ) as sched_start_date, %s( sched_end_date ) as sched_end_date, program_title, ep_title, sc_station_id, sc_major_channel, sched_tv_rating, mpaa_rating, rec_state, rec_keep, rec_start_offset, rec_end_offset, (SELECT blocked FROM LocalDB.station_major_attribute attr WHERE attr.station_id = sc_station_id AND attr.major_channel = sc_major_channel LIMIT 1) as attr_blocked, count( * ) as _total FROM ( %s ) GROUP BY grouping_id %s";

	/**
	 * A child listing is restricted to one group; ${group_id} stays quoted for later substitution,
	 * and the %s receives the recorded or scheduled time test.
	 */
	private static final String CHILD_RECORDING_WHERE = "grouping_id = '${group_id}' AND %s";
	/**
	 * Group queries keep every group, so the time test alone fills the %s.
	 */
	private static final String GROUP_RECORDING_WHERE = "%s";

	/**
	 * When a series has no show recordings, its outer-joined program columns are null. This lookup
	 * and the two below then fetch the title, station tmsid and major channel through the series'
	 * own showing (sched_id).
	 */
	private static final String EMPTY_SERIES_PROGRAM_TITLE = "( SELECT DISTINCT" 
														+ "  DVR_Program.title FROM DVR_Program INNER JOIN DVR_Showing ON DVR_Showing.program_id = DVR_Program.program_id "
														+ "WHERE DVR_Showing.showing_id = sched_id )";

	private static final String EMPTY_SERIES_STATION_ID = "( SELECT DISTINCT" 
														+ "  DVR_Station.tmsid FROM DVR_Station INNER JOIN DVR_Showing ON DVR_Showing.station_id = DVR_Station.station_id "
														+ "WHERE DVR_Showing.showing_id = sched_id )";

	private static final String EMPTY_SERIES_MAJOR_CHANNEL = "( SELECT DISTINCT" 
														+ "  DVR_Station.major_channel_number FROM DVR_Station INNER JOIN DVR_Showing ON DVR_Showing.station_id = DVR_Station.station_id "
														+ "WHERE DVR_Showing.showing_id = sched_id )";

	/**
	 * Collapses series rows per series recording (_id). The latest completed start, the earliest
	 * non-completed start and the highest rec_state_alt are kept. A null title, station or channel
	 * falls back to the EMPTY_SERIES lookups. A series with no show recordings still yields one
	 * joined row, so its _total is 1.
	 */
	private static final String GROUP_SERIES_SELECT = "SELECT DISTINCT  _id, grouping_id, MAX( completed_start_date ) AS completed_start_date, MIN( non_completed_start_date ) AS non_completed_start_date, MAX( sched_end_date ) AS sched_end_date, CASE WHEN program_title IS NULL THEN "
			+ EMPTY_SERIES_PROGRAM_TITLE
			+ " ELSE program_title END AS program_title, " 
			+ "CASE WHEN sc_station_id IS NULL THEN "
			+ EMPTY_SERIES_STATION_ID
			+ " ELSE sc_station_id END AS sc_station_id, " 
			+ "CASE WHEN sc_major_channel IS NULL THEN "
			+ EMPTY_SERIES_MAJOR_CHANNEL
			+ " ELSE sc_major_channel END AS sc_major_channel, MAX( rec_state_alt )rec_state_alt, rec_keep, rec_start_offset, rec_end_offset, MAX(sched_tv_rating) as sched_tv_rating, MAX(mpaa_rating) as mpaa_rating, (SELECT blocked FROM LocalDB.station_major_attribute attr WHERE attr.station_id = sc_station_id AND attr.major_channel = sc_major_channel LIMIT 1) as attr_blocked, count( * ) AS _total FROM ( %s ) GROUP BY _id";
	/**
	 * Every join is LEFT OUTER, so this emits one row per show recording of each series recording,
	 * or one row of nulls for a series without any. Status 3 sends the start date to
	 * completed_start_date and any other status to non_completed_start_date, so the outer query
	 * can aggregate each separately. The trailing %s takes an optional WHERE clause.
	 */
	private static final String CHILD_SERIES_SELECT = "SELECT * FROM ( SELECT DVR_Series_Recording.series_recording_id as _id, "
			+ "DVR_Program.alt_series_id as grouping_id, "
			+ "DVR_Series_Recording.showing_id as sched_id, "
			+ "CASE WHEN DVR_Show_Recording.status = 3 THEN DVR_Showing.start_date ELSE NULL END AS completed_start_date, "
			+ "CASE WHEN DVR_Show_Recording.status != 3 THEN DVR_Showing.start_date ELSE NULL END AS non_completed_start_date, "
			+ "DVR_Showing.end_date as sched_end_date, "
			+ "DVR_Program.program_id as program_tmsid, "
			+ "DVR_Program.title as program_title, "
			+ "DVR_Program.episode_title as ep_title, "
			+ "DVR_Station.tmsid as sc_station_id, "
			+ "DVR_Station.major_channel_number as sc_major_channel, "

			// Show Recordings Status
			+ "DVR_Show_Recording.status AS rec_state, " + SHOW_RECORDING_STATUS + " AS rec_state_alt, "
			+ "DVR_Show_Recording.keep as rec_keep, "
			+ "DVR_Show_Recording.start_offset as rec_start_offset, "
			+ "DVR_Show_Recording.end_offset as rec_end_offset, "
			+ "DVR_Showing.tv_rating as sched_tv_rating, "
			+ "DVR_Program.mpaa_rating as mpaa_rating "
			+ "FROM DVR_Series_Recording " + 
					  "LEFT OUTER JOIN DVR_Show_Recording ON DVR_Show_Recording.series_recording_id = DVR_Series_Recording.series_recording_id " + 
					  "LEFT OUTER JOIN DVR_Showing ON DVR_Showing.showing_id = DVR_Show_Recording.showing_id " + 
					  "LEFT OUTER JOIN DVR_Program ON DVR_Program.program_id = DVR_Showing.program_id " + 
					  "LEFT OUTER JOIN DVR_Station ON DVR_Station.station_id = DVR_Showing.station_id " +
					  
					  "LEFT OUTER JOIN LocalDB.station_attribute attr ON DVR_Station.tmsid = attr.station_id " + 
					  "LEFT OUTER JOIN LocalDB.station_major_attribute maj_attr ON DVR_Station.tmsid = maj_attr.station_id AND DVR_Station.major_channel_number = maj_attr.major_channel " + 

			 "%s)";
	
	/**
	 * Emits one row per show recording with its showing, program and station; the INNER JOINs drop
	 * any recording lacking one of these. attr_blocked comes from the first matching
	 * station_major_attribute row and is null when none matches. The %s takes the whole WHERE
	 * condition.
	 */
	private static final String CHILD_RECORDING_SELECT = "SELECT *, (SELECT blocked FROM LocalDB.station_major_attribute attr WHERE attr.station_id = sc_station_id AND attr.major_channel = sc_major_channel LIMIT 1) as attr_blocked FROM ( SELECT DVR_Show_Recording.recording_id as _id, 'REC' as _type, " + REC_PROGRAM_TYPE + " as program_type, " + REC_GROUPING_ID + " as grouping_id, "
			+ "DVR_Showing.start_date as sched_start_date, "
			+ "DVR_Showing.end_date as sched_end_date, "
			+ "DVR_Program.program_id as program_tmsid, "
			+ "DVR_Program.title as program_title, "
			+ "DVR_Program.episode_title as ep_title, "
			+ "DVR_Showing.tv_rating as sched_tv_rating, "
			+ "DVR_Program.mpaa_rating as mpaa_rating, "
			+ "DVR_Station.tmsid as sc_station_id, "
			+ "DVR_Station.major_channel_number as sc_major_channel, "

			// Show_Recording Status
			+ "DVR_Show_Recording.status as rec_state, "
			+ "DVR_Show_Recording.keep as rec_keep, "
			+ "DVR_Show_Recording.start_offset as rec_start_offset, "
			+ "DVR_Show_Recording.end_offset as rec_end_offset "

			+ "FROM DVR_Show_Recording INNER JOIN DVR_Showing USING (showing_id) "
			+ "INNER JOIN DVR_Program USING (program_id) "
			+ "INNER JOIN DVR_Station USING (station_id) "
			
			+ "LEFT OUTER JOIN LocalDB.station_attribute attr ON DVR_Station.tmsid = attr.station_id " + 
					  "LEFT OUTER JOIN LocalDB.station_major_attribute maj_attr ON DVR_Station.tmsid = maj_attr.station_id AND DVR_Station.major_channel_number = maj_attr.major_channel "
			
			+ "WHERE %s )";

	/**
	 * Substituted in META_GROUP_SERIES_SELECT when a series row has no TV rating or no MPAA
	 * rating.
	 */
	private static final String DEFAULT_LOCKED_TV_RATING = "9";
	private static final String DEFAULT_LOCKED_MPAA_RATING = "11";

	/**
	 * Outermost series query. rec_state is remapped through ALT_REC_STATUS_TYPE, and
	 * sched_start_date becomes the completed date, else the non-completed date, else 0, so an
	 * empty series still sorts. The first %s takes the filled CHILD_SERIES_SELECT nested in
	 * GROUP_SERIES_SELECT; the second takes the ORDER BY.
	 */
	private static final String META_GROUP_SERIES_SELECT = " SELECT" + ALT_REC_STATUS_TYPE + " AS rec_state, CASE WHEN IFNULL( completed_start_date, non_completed_start_date ) IS NULL THEN 0 ELSE IFNULL( completed_start_date, non_completed_start_date ) END AS sched_start_date, *, " +
			"(SELECT blocked FROM LocalDB.station_major_attribute attr WHERE attr.station_id = sc_station_id AND attr.major_channel = sc_major_channel LIMIT 1) as attr_blocked, " +
			"CASE WHEN sched_tv_rating IS NULL THEN " + DEFAULT_LOCKED_TV_RATING + " ELSE sched_tv_rating END AS sched_tv_rating, " +
			"CASE WHEN mpaa_rating IS NULL THEN " + DEFAULT_LOCKED_MPAA_RATING + " ELSE mpaa_rating END AS mpaa_rating FROM ( " +
			GROUP_SERIES_SELECT + " ) %s";

	
	/**
	 * Group orderings sort on the QueryHelper.stripArticles expression for program_title and on
	 * start date, with station id as the last tie-breaker; ${asc_desc} gives every key the same
	 * direction.
	 */
	private static final String GROUP_ORDER_TITLE = "ORDER BY " + QueryHelper.stripArticles("program_title") + " ${asc_desc}, sched_start_date ${asc_desc}, sc_station_id ${asc_desc}";
	private static final String GROUP_ORDER_START = "ORDER BY sched_start_date ${asc_desc}, " + QueryHelper.stripArticles("program_title") + " ${asc_desc}, sc_station_id ${asc_desc}";
	
	/**
	 * Child orderings use the episode title and add rec_start_offset, so recordings with equal
	 * start dates are ordered by their start offset.
	 */
	private static final String CHILD_ORDER_TITLE = "ORDER BY " + QueryHelper.stripArticles("ep_title") + " ${asc_desc}, sched_start_date ${asc_desc}, rec_start_offset ${asc_desc}, sc_station_id ${asc_desc}";
	private static final String CHILD_ORDER_START = "ORDER BY sched_start_date ${asc_desc}, rec_start_offset ${asc_desc}, " + QueryHelper.stripArticles("ep_title") + " ${asc_desc}, sc_station_id ${asc_desc}";

	private static final String IF_NULL_START_DATE = "IFNULL( completed_start_date, non_completed_start_date )";

	/**
	 * Aggregate names spliced into GROUP_SELECT for a group's start and end dates.
	 */
	private static final String GROUP_DATE_MIN = "MIN";
	private static final String GROUP_DATE_MAX = "MAX";

	
	/**
	 * RECORDED and SCHEDULED split show recordings by whether their padded start is before or
	 * after ${date_now}. Because both tests are strict, a start exactly equal to now matches
	 * neither.
	 */
	public enum RecordingType {
		RECORDED,
		SCHEDULED,
		SERIES
	}

	/**
	 * Builds the recordings query, either grouped (one row per group with its number of children) or the plain child rows.
	 */
	public static String buildQuery(RecordingType type, boolean showOnlyStreaming, boolean isGroupQuery, boolean orderByTitle, String ascDesc) {
		
		String order = null;

		// For a group query the ordering is chosen here and applied to the outer SELECT, while the
		// child rows carry their own ordering from buildChildSelect.
		if (isGroupQuery) {
			// needs to be grouped by the episode name or alt series id
			// handle the ordering here
			if (orderByTitle) {
				order = GROUP_ORDER_TITLE;
			} else {
				order = GROUP_ORDER_START;
			}
			
			if (type != RecordingType.SERIES) {
				// all scheduled or all recorded
				String dateMinMax = GROUP_DATE_MIN;
	
				// Recorded groups report their latest dates and scheduled groups their earliest;
				// for example, starts at 100 and 200 report 200 when recorded and 100 when
				// scheduled.
				if (type == RecordingType.RECORDED) {
					dateMinMax = GROUP_DATE_MAX;
				}
	
				// The child select, with its own ORDER BY, becomes the FROM subquery, and the
				// group ORDER BY fills the last %s.
				return String.format(GROUP_SELECT, dateMinMax, dateMinMax, buildChildSelect(type, showOnlyStreaming, isGroupQuery, orderByTitle, ascDesc), order);
			} else {
				// series: grouped by series recording
				// some series recordings do not have any associated show recordings so
				// we need to fill in the extra information
				String SERIES_SELECT = CHILD_SERIES_SELECT;
				// Series rows have no time filter. The streamable clause is the only optional
				// condition, so without it the trailing %s of CHILD_SERIES_SELECT is left blank.
				String where = "";
				if (showOnlyStreaming) {
					where += " WHERE ";
					where += SearchQuery.getRecStreamableClause(showOnlyStreaming);
				}
				SERIES_SELECT = String.format(SERIES_SELECT, where);
				
				// The filled series select goes into GROUP_SERIES_SELECT's FROM, and order fills
				// the final %s.
				SERIES_SELECT = String.format(META_GROUP_SERIES_SELECT, SERIES_SELECT, order);
				
				return SERIES_SELECT;
			}
		} else {
			// its not grouped so we can return the default data
			return buildChildSelect(type, showOnlyStreaming, isGroupQuery, orderByTitle, ascDesc);
		}
	}
	
	
	/**
	 * Picks the child ordering, starts the condition from the group or child template, optionally
	 * appends the streamable clause, then fills the template's %s with the time test and nests the
	 * result in CHILD_RECORDING_SELECT.
	 */
	private static String buildChildSelect(RecordingType type, boolean showOnlyStreaming, boolean isGroupQuery, boolean orderByTitle, String ascDesc) {		
		String recordings_sql = null;
	 
		String order = null;
		
		if (orderByTitle) {
			order = CHILD_ORDER_TITLE;
		} else {
			order = CHILD_ORDER_START;
		}
		
		String where = "";
		
		if (isGroupQuery) {
			where = GROUP_RECORDING_WHERE;
		} else {
			where = CHILD_RECORDING_WHERE;
		}

		// The clause is appended before the time test is formatted in. A child listing therefore
		// reads: grouping_id = '${group_id}' AND the time test AND the streamable clause.
		if (showOnlyStreaming) {
			if (where.length() > 0) {
				where += " AND ";
			}
			
			where += SearchQuery.getRecStreamableClause(showOnlyStreaming);
		}
		
		// RECORDED keeps showings whose padded start is already before ${date_now}; SCHEDULED
		// keeps those starting after it.
		if (type == RecordingType.RECORDED) {
			where = String.format(where, WHERE_RECORDED);
			recordings_sql = String.format(CHILD_RECORDING_SELECT, where);
		} else if (type == RecordingType.SCHEDULED) {
			where = String.format(where, WHERE_SCHEDULED);
			recordings_sql = String.format(CHILD_RECORDING_SELECT, where);
		}
		
		// The ordering follows the closing parenthesis, so it sorts the outer child rows. In a
		// group query this whole text becomes GROUP_SELECT's subquery.
		return String.format("%s %s", recordings_sql, order);

	}
	
}
