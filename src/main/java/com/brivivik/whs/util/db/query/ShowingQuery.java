package com.brivivik.whs.util.db.query;

import com.brivivik.whs.app.MoxiSharedPreferences;

/**
 * String.format templates for single showings of the guide. Rows carry the schedule, station,
 * station attribute, program and recording columns that Showing.bind reads.
 */
public class ShowingQuery {

	private static final String SHOWING_COLUMNS = "Schedule.rowid AS _id, Schedule.rowid AS sched_id, " +
			"Schedule.air_date AS sched_start_date, Schedule.end_date AS sched_end_date, " +
			"Schedule.tv_rating AS sched_tv_rating, Schedule.schedule_flags AS sched_flags, " +
			"Station_channel.station_channel_id AS sc_id, Station_channel.major_channel AS sc_major_channel, " +
			"Station_channel.station_id AS sc_station_id, Station_channel.name AS sc_channel_name, " +
			"Station_channel.affiliation AS sc_channel_affiliation, Station_channel.call_sign AS sc_call_sign, " +
			"Station_channel.highdefinition AS sc_highdefinition, Station_channel.cl_service_tier AS sc_cl_service_tier, " +
			"maj_attr.hidden AS attr_hidden, maj_attr.user_hidden AS attr_user_hidden, maj_attr.favorite AS attr_favorite, " +
			"maj_attr.blocked AS attr_blocked, maj_attr.suspended AS attr_suspended, maj_attr.visible AS attr_visible, " +
			"maj_attr.tunable AS attr_tunable, attr.subscribed AS attr_subscribed, attr.streamable AS attr_streamable, " +
			"attr.stream_url AS attr_stream_url, attr.platforms AS attr_platforms, attr.stream_wan_live AS attr_stream_wan_live, " +
			"attr.stream_wan_dvr_inprogress AS attr_stream_wan_dvr_inprogress, " +
			"attr.stream_wan_dvr_complete AS attr_stream_wan_dvr_complete, " +
			"Program.program_id AS program_id, Program.external_identifier AS program_tmsid, " +
			"Program_Title.title AS program_title, Program.program_type AS program_type, " +
			"Program.description AS program_descr, Program.episode_title AS ep_title, " +
			"Program.season_episode_number AS episode_number, Program.season_number AS season_number, " +
			"Program.alt_series_id AS alt_series_id, Program.mpaa_rating AS mpaa_rating, " +
			"Program.star_rating AS star_rating, Program.year AS release_year, " + recommendationColumn() +
			recordingColumn("status", "rec_state") + ", " + recordingColumn("keep", "rec_keep") + ", " +
			recordingColumn("start_offset", "rec_start_offset") + ", " + recordingColumn("end_offset", "rec_end_offset");

	private static final String SHOWING_FROM = " FROM Station_Channel " +
			"LEFT OUTER JOIN LocalDB.station_major_attribute maj_attr ON station_channel.station_id = maj_attr.station_id " +
			"AND station_channel.major_channel = maj_attr.major_channel " +
			"LEFT OUTER JOIN LocalDB.station_attribute attr ON station_channel.station_id = attr.station_id " +
			"INNER JOIN Schedule ON Station_Channel.station_channel_id = Schedule.station_channel_id " +
			"INNER JOIN Program ON Schedule.program_id = Program.program_id " +
			"INNER JOIN Program_Title ON Program.program_title_id = Program_Title.program_title_id ";

	/**
	 * One showing with everything the details need, cast, categories and genres included.
	 * %d = the schedule rowid.
	 */
	public static final String DB_DETAILS_QUERY = "SELECT DISTINCT " + SHOWING_COLUMNS +
			", 1 AS program_bind_castcrew, 1 AS program_bind_cat, 1 AS program_bind_genre" + SHOWING_FROM +
			"WHERE (Schedule.rowid = %d)";

	/**
	 * All showings of a program, earliest first. %s = the program's external (TMS) id.
	 */
	public static final String DB_SHOWING_PROGRAM_DETAILS = "SELECT DISTINCT " + SHOWING_COLUMNS + SHOWING_FROM +
			"WHERE (Program.external_identifier = '%s') ORDER BY Schedule.air_date ASC";

	/**
	 * Episodes of a series that follow the given one and are still to start, on one channel,
	 * earliest first. Arguments: series id, season, episode number, season, major channel, limit.
	 */
	public static final String DB_UPCOMING_EPISODES_QUERY = "SELECT DISTINCT " + SHOWING_COLUMNS + SHOWING_FROM +
			"WHERE (Program.alt_series_id = '%s' " +
			"AND ((Program.season_number = %d AND CAST(Program.season_episode_number AS INTEGER) > CAST('%s' AS INTEGER)) " +
			"OR Program.season_number > %d) " +
			"AND Station_Channel.major_channel = %d " +
			"AND Schedule.air_date > CAST(strftime('%%s', 'now') AS INTEGER)) " +
			"ORDER BY Schedule.air_date ASC LIMIT %d";

	/**
	 * The program's recommendation id, which the details ask "more like this" with, where the
	 * account supports recommendations (as in ProgramQuery.setup); read when this class loads.
	 */
	private static String recommendationColumn() {
		return MoxiSharedPreferences.getInstance().getBoolean("mobile_recommendation_supported", false)
				? "Program.recommendation_id AS recommendation_id, " : "";
	}

	/**
	 * A column of the showing's recording, preferring a recording that is not in state 3.
	 */
	private static String recordingColumn(String column, String alias) {
		return "(SELECT DVR_Show_Recording." + column + " FROM DVR_Show_Recording " +
				"INNER JOIN DVR_Showing ON DVR_Showing.showing_id = DVR_Show_Recording.showing_id " +
				"INNER JOIN DVR_Station ON DVR_Showing.station_id = DVR_Station.station_id " +
				"WHERE DVR_Station.tmsid = Station_Channel.station_id " +
				"AND DVR_Station.major_channel_number = Station_Channel.major_channel " +
				"AND DVR_Showing.program_id = Program.external_identifier " +
				"AND DVR_Showing.start_date = Schedule.air_date AND DVR_Showing.end_date = Schedule.end_date " +
				"ORDER BY CASE WHEN DVR_Show_Recording.status = 3 THEN 2 ELSE 1 END, DVR_Show_Recording.status ASC LIMIT 1) AS " + alias;
	}
}
