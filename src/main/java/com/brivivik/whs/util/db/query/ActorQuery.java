/*
 * Builds the SQLite text listing what one cast person appears in. The result is a UNION of
 * scheduled showings and VOD assets, returned either flat (child mode) or folded into one row per
 * grouping_id (group mode). buildQuery picks the mode. buildChildUnion reads shared preferences
 * and VODManager on each call to decide which branches are real and which are empty placeholders,
 * and buildChildShow and buildChildVod fill the templates. The returned string holds numbered
 * parameters: ?1 for Castcredit.cast_person_id, ?2 for vod_castcredit.person_id and, in child
 * mode, ?3 for grouping_id. The ${limit_value} and ${date_now} tokens are left in the text
 * untouched by this class.
 */
package com.brivivik.whs.util.db.query;

import com.brivivik.whs.app.MoxiSharedPreferences;
import com.brivivik.whs.model.vod.VODManager;

import java.util.GregorianCalendar;

/**
 * Query builder for the actor database query.
 */
public abstract class ActorQuery
{
  /** Column aliases. */
  public static final String DB_COLUMN_ID = "_id";

  /**
   * Every real schedule row gets the literal 'SHOW' and every VOD row gets 'VOD'. GROUP_SELECT
   * tests _type = 'SHOW' to decide whether to recompute the recording columns, so changing either
   * literal means changing that test too.
   */
  public static final String DB_COLUMN_TYPE = "_type";

  /**
   * Name of the grouping key column. Schedule rows take it from SHOW_GROUPING_ID and VOD rows from
   * the asset title. GROUP_SELECT groups on it and the child where clauses compare it with ?3, so
   * binding ?3 to a group row's grouping_id makes a child query return that row's members.
   */
  public static final String DB_COLUMN_GROUPING_ID = "grouping_id";

  /**
   * Appears only in the group query, as count(*) over the union rows folded into one grouping_id.
   * For example, three airings keyed by a title plus one VOD asset whose title is the same text
   * give 4.
   */
  public static final String  DB_COLUMN_TOTAL       = "_total";

  /**
   * Grouping key for a schedule row. When Program.alt_series_id is non-null and program_type is 2
   * or 3, airings sharing that alt_series_id form one group; otherwise Program_Title.title is the
   * key. Because the VOD branch keys on its title, a show keyed by title and a VOD asset with
   * identical title text land in the same group.
   */
  private static final String SHOW_GROUPING_ID      =
      " CASE"
          + " WHEN Program.alt_series_id NOT NULL AND Program.program_type in (2,3) THEN Program.alt_series_id"
          + " ELSE Program_Title.title" + " END";

  /** Recording already scheduled for the showing; such showings are left out. */
  private static final String  CHILD_REC_MATCH_SHOW_SELECT         = "SELECT DVR_Show_Recording.recording_id as _id"
                                                                               + " FROM DVR_Show_Recording"
                                                                               + " INNER JOIN DVR_Showing USING (showing_id)"
                                                                               + " INNER JOIN DVR_Program USING (program_id)"
                                                                               + " INNER JOIN DVR_Station USING (station_id)"
                                                                               + " WHERE DVR_Station.tmsid = Station_Channel.station_id"
                                                                               + " AND DVR_Station.major_channel_number = Station_Channel.major_channel"
                                                                               + " AND DVR_Showing.program_id = Program.external_identifier"
                                                                               + " AND DVR_Showing.start_date = Schedule.air_date"
                                                                               + " AND DVR_Showing.end_date = Schedule.end_date";

  /**
   * Schedule-branch template with seven %s slots, filled in order by buildChildShow: four
   * recording columns, an extra join, the tunable clause and the where clause. The tunable slot
   * sits directly before the hidden test, so its text must be empty or end in AND. A showing is
   * kept only if its channel is not hidden in LocalDB and no matching recording exists.
   * sc_highdefinition is 1 when bit 256 of schedule_flags is set, so flags 257 give 1 and flags 1
   * give 0. Columns must stay in the same order as every other branch, because UNION pairs them by
   * position.
   */
  private static final String  CHILD_SHOWING_SELECT                = "SELECT * FROM ( SELECT DISTINCT"
                                                                               + " Schedule.rowid as _id"
                                                                               + ", 'SHOW' as _type"
                                                                               + ", Program.program_type as program_type"
                                                                               + ", "
                                                                               + SHOW_GROUPING_ID
                                                                               + " as grouping_id"
                                                                               + ", Schedule.air_date as sched_start_date"
                                                                               + ", Schedule.end_date as sched_end_date"
                                                                               + ", null AS asset_year"
                                                                               + ", Program.external_identifier as program_tmsid"
                                                                               + ", Program_Title.title as program_title"
                                                                               + ", Program.episode_title as ep_title"
                                                                               + ", Schedule.tv_rating as sched_tv_rating"
                                                                               + ", Program.mpaa_rating as mpaa_rating"
                                                                               + ", Program.star_rating as star_rating"
                                                                               + ", Station_Channel.station_id as sc_station_id"
                                                                               + ", Station_Channel.major_channel as sc_major_channel"
                                                                               + ", CASE WHEN (Schedule.schedule_flags & 256) > 0 THEN 1 ELSE 0 END as sc_highdefinition"
                                                                               + ", maj_attr.favorite as attr_favorite"
                                                                               + ", %s as rec_state"
                                                                               + ", %s as rec_keep"
                                                                               + ", %s as rec_start_offset"
                                                                               + ", %s as rec_end_offset" //rec status
                                                                               + " FROM Program"
                                                                               + " INNER JOIN Program_Title ON Program.program_title_id = Program_Title.program_title_id"
                                                                               + " INNER JOIN Castcredit ON CastCredit.program_id = Program.program_id"
                                                                               + " INNER JOIN Schedule ON Program.program_id = Schedule.program_id"
                                                                               + " INNER JOIN Station_Channel ON Schedule.station_channel_id = Station_Channel.station_channel_id"
                                                                               + " %s" // extra join clause
                                                                               + " LEFT OUTER JOIN LocalDB.station_major_attribute maj_attr ON Station_Channel.station_id = maj_attr.station_id"
                                                                               + " AND Station_Channel.major_channel = maj_attr.major_channel"
                                                                               + " LEFT OUTER JOIN LocalDB.station_attribute attr ON maj_attr.station_id = attr.station_id"
                                                                               + " WHERE"
                                                                               + " %s" // tunable clause
                                                                               + " (maj_attr.hidden IS NULL OR maj_attr.hidden = 0)"
                                                                               + " AND %s" // where clause
                                                                               + " AND ( " + CHILD_REC_MATCH_SHOW_SELECT + " ) IS NULL"
                                                                               + " LIMIT ${limit_value} )";

  /** Query used to select all shows matching the actor */
  private static final String  GROUP_SHOWING_WHERE                 = "Castcredit.cast_person_id = ?1";

  /**
   * Child-mode filter. ?3 is compared with the grouping_id alias from the select list, which
   * SQLite accepts in WHERE, and ?1 restricts the Castcredit rows to one person. The result is the
   * airings behind a single group row.
   */
  private static final String  CHILD_SHOWING_WHERE                 = "grouping_id = ?3 AND Castcredit.cast_person_id = ?1";

  /**
   * VOD-branch template whose single %s slot takes buildChildVod's where clause. Because the
   * template passes through String.format, %%s comes out as the %s that strftime needs.
   * sched_start_date becomes the epoch seconds of 1 January of vod_asset.year (year Y is read as
   * 'Y-01-01'), so VOD rows sort and group by time alongside showings. Its favorite column sits
   * where the other branches have attr_favorite; a UNION keeps the first branch's names, so
   * position decides where the value lands.
   */
  private static final String  CHILD_VOD_SELECT                    = "SELECT * FROM ( SELECT DISTINCT"
                                                                               + " vod_asset.asset_id as _id"
                                                                               + ", 'VOD' as _type"
                                                                               + ", null as program_type"
                                                                               + ", vod_asset.title as grouping_id"
                                                                               + ", cast(strftime('%%s', vod_asset.year || '-01-01') as int) as sched_start_date"
                                                                               + ", null as sched_end_date"
                                                                               + ", vod_asset.year as asset_year"
                                                                               + ", null as program_tmsid"
                                                                               + ", vod_asset.title as program_title"
                                                                               + ", vod_asset.episode_title as ep_title"
                                                                               + ", vod_asset.tv_rating as sched_tv_rating"
                                                                               + ", vod_asset.movie_rating as mpaa_rating"
                                                                               + ", 0 as star_rating"
                                                                               + ", null as sc_station_id"
                                                                               + ", null as sc_major_channel"
                                                                               + ", vod_asset.has_hd as sc_highdefinition"
                                                                               + ", 1 as favorite"
                                                                               + ", null as rec_state"
                                                                               + ", null as rec_keep"
                                                                               + ", null as rec_start_offset"
                                                                               + ", null as rec_end_offset"
                                                                               + " FROM vod_asset"
                                                                               + " INNER JOIN vod_castcredit ON vod_castcredit.asset_id=vod_asset.asset_id"
                                                                               + " WHERE "
                                                                               + " %s "
                                                                               + " LIMIT ${limit_value} )";
  /** Query used to select all vod matching the actor */
  private static final String  GROUP_VOD_WHERE                     = "vod_castcredit.person_id = ?2";

  /**
   * Child-mode VOD filter, parallel to CHILD_SHOWING_WHERE: ?3 is matched against the title-based
   * grouping_id alias and ?2 against the VOD credit's person.
   */
  private static final String  CHILD_VOD_WHERE                     = "grouping_id = ?3 AND vod_castcredit.person_id = ?2";

  /**
   * The slots are the schedule branch, the VOD branch and an order clause applied to the combined
   * rows. UNION, unlike UNION ALL, drops rows that are identical in all 21 columns.
   */
  private static final String  UNION_SELECT                        = "SELECT * FROM ( %s UNION %s ) %s ";

  /**
   * Used when EPG support is off. It has the same 21 columns as the schedule branch, but the inner
   * WHERE 1 = 2 yields no rows. The outer WHERE 1 = ?1 keeps parameter ?1 present in the
   * statement, although it cannot change the empty result.
   */
  private static final String  CHILD_SHOWING_FAKE_SELECT           = "SELECT * FROM ( SELECT DISTINCT"
                                                                               + " null as _id"
                                                                               + ", null as _type"
                                                                               + ", null as program_type"
                                                                               + ", null as grouping_id"
                                                                               + ", null as sched_start_date"
                                                                               + ", null as sched_end_date"
                                                                               + ", null as asset_year"
                                                                               + ", null as program_tmsid"
                                                                               + ", null as program_title"
                                                                               + ", null as ep_title"
                                                                               + ", null as sched_tv_rating"
                                                                               + ", null as mpaa_rating"
                                                                               + ", null as star_rating"
                                                                               + ", null as sc_station_id"
                                                                               + ", null as sc_major_channel"
                                                                               + ", null as sc_highdefinition"
                                                                               + ", null as attr_favorite"
                                                                               + ", null as rec_state"
                                                                               + ", null as rec_keep"
                                                                               + ", null as rec_start_offset"
                                                                               + ", null as rec_end_offset"
                                                                               + " WHERE 1 = 2)"
                                                                               + " WHERE  1 = ?1"; // epg not supported

  /**
   * VOD counterpart of CHILD_SHOWING_FAKE_SELECT. It produces no rows and keeps ?2 present in the
   * statement when the VOD branch is disabled.
   */
  private static final String  CHILD_VOD_FAKE_SELECT               = "SELECT * FROM ( SELECT DISTINCT"
                                                                               + " null as _id"
                                                                               + ", null as _type"
                                                                               + ", null as program_type"
                                                                               + ", null as grouping_id"
                                                                               + ", null as sched_start_date"
                                                                               + ", null as sched_end_date"
                                                                               + ", null as asset_year"
                                                                               + ", null as program_tmsid"
                                                                               + ", null as program_title"
                                                                               + ", null as ep_title"
                                                                               + ", null as sched_tv_rating"
                                                                               + ", null as mpaa_rating"
                                                                               + ", null as star_rating"
                                                                               + ", null as sc_station_id"
                                                                               + ", null as sc_major_channel"
                                                                               + ", null as sc_highdefinition"
                                                                               + ", null as attr_favorite"
                                                                               + ", null as rec_state"
                                                                               + ", null as rec_keep"
                                                                               + ", null as rec_start_offset"
                                                                               + ", null as rec_end_offset"
                                                                               + " WHERE 1 = 2)"
                                                                               + " WHERE 1 = ?2"; // vod not supported

  /**
   * Child-mode rec_state is a correlated scalar subquery. It finds DVR_Show_Recording rows whose
   * station tmsid, major channel, program identifier, start and end equal the current Schedule
   * row's, then returns one status. The ORDER BY puts status 3 after every other value and then
   * sorts ascending. So statuses {3, 5, 1} give 1, {3, 5} give 5 and {3} alone gives 3; with no
   * match the value is null.
   */
  private static final String  CHILD_SHOWING_REC_STATUS            = "(" + "SELECT DVR_Show_Recording.status"
                                                                               + " FROM DVR_Show_Recording"
                                                                               + " INNER JOIN DVR_Showing ON DVR_Showing.showing_id = DVR_Show_Recording.showing_id"
                                                                               + " INNER JOIN DVR_Station ON DVR_Showing.station_id = DVR_Station.station_id"
                                                                               + " WHERE DVR_Station.tmsid = Station_Channel.station_id"
                                                                               + " AND DVR_Station.major_channel_number = Station_Channel.major_channel"
                                                                               + " AND DVR_Showing.program_id = Program.external_identifier"
                                                                               + " AND DVR_Showing.start_date = Schedule.air_date"
                                                                               + " AND DVR_Showing.end_date = Schedule.end_date"
                                                                               + " ORDER BY CASE WHEN DVR_Show_Recording.status = 3 THEN 2 ELSE 1 END, DVR_Show_Recording.status ASC"
                                                                               + " LIMIT 1"
                                                                               + ")";                                                // rec status

  /**
   * Group-mode version of the status lookup with the same ranking. It is correlated on the inner
   * union's output columns (sc_station_id, sc_major_channel, program_tmsid, sched_start_date,
   * sched_end_date), because the outer grouping query no longer sees Schedule, Program or
   * Station_Channel.
   */
  private static final String  GROUP_SHOWING_REC_STATUS            = "(" + "SELECT DVR_Show_Recording.status"
                                                                               + " FROM DVR_Show_Recording"
                                                                               + " INNER JOIN DVR_Showing ON DVR_Showing.showing_id = DVR_Show_Recording.showing_id"
                                                                               + " INNER JOIN DVR_Station ON DVR_Showing.station_id = DVR_Station.station_id"
                                                                               + " WHERE DVR_Station.tmsid = sc_station_id"
                                                                               + " AND DVR_Station.major_channel_number = sc_major_channel"
                                                                               + " AND DVR_Showing.program_id = program_tmsid"
                                                                               + " AND DVR_Showing.start_date = sched_start_date"
                                                                               + " AND DVR_Showing.end_date = sched_end_date"
                                                                               + " ORDER BY CASE WHEN DVR_Show_Recording.status = 3 THEN 2 ELSE 1 END, DVR_Show_Recording.status ASC"
                                                                               + " LIMIT 1"
                                                                               + ")";                                             // rec status

  /**
   * Same match and status ranking as CHILD_SHOWING_REC_STATUS, but returns keep. The keep value
   * therefore comes from the recording chosen by the same status rule.
   */
  private static final String  CHILD_SHOWING_REC_KEEP              = "(" + "SELECT DVR_Show_Recording.keep"
                                                                               + " FROM DVR_Show_Recording"
                                                                               + " INNER JOIN DVR_Showing ON DVR_Showing.showing_id = DVR_Show_Recording.showing_id"
                                                                               + " INNER JOIN DVR_Station ON DVR_Showing.station_id = DVR_Station.station_id"
                                                                               + " WHERE DVR_Station.tmsid = Station_Channel.station_id"
                                                                               + " AND DVR_Station.major_channel_number = Station_Channel.major_channel"
                                                                               + " AND DVR_Showing.program_id = Program.external_identifier"
                                                                               + " AND DVR_Showing.start_date = Schedule.air_date"
                                                                               + " AND DVR_Showing.end_date = Schedule.end_date"
                                                                               + " ORDER BY CASE WHEN DVR_Show_Recording.status = 3 THEN 2 ELSE 1 END, DVR_Show_Recording.status ASC"
                                                                               + " LIMIT 1"
                                                                               + ")";                                              // rec keep

  /**
   * Group-mode keep lookup. It is correlated on the inner union's output columns like
   * GROUP_SHOWING_REC_STATUS and ranks recordings the same way.
   */
  private static final String  GROUP_SHOWING_REC_KEEP              = "(" + "SELECT DVR_Show_Recording.keep"
                                                                               + " FROM DVR_Show_Recording"
                                                                               + " INNER JOIN DVR_Showing ON DVR_Showing.showing_id = DVR_Show_Recording.showing_id"
                                                                               + " INNER JOIN DVR_Station ON DVR_Showing.station_id = DVR_Station.station_id"
                                                                               + " WHERE DVR_Station.tmsid = sc_station_id"
                                                                               + " AND DVR_Station.major_channel_number = sc_major_channel"
                                                                               + " AND DVR_Showing.program_id = program_tmsid"
                                                                               + " AND DVR_Showing.start_date = sched_start_date"
                                                                               + " AND DVR_Showing.end_date = sched_end_date"
                                                                               + " ORDER BY CASE WHEN DVR_Show_Recording.status = 3 THEN 2 ELSE 1 END, DVR_Show_Recording.status ASC"
                                                                               + " LIMIT 1"
                                                                               + ")";                                            // rec keep

  /**
   * Child-mode start_offset. It uses the same match on station, channel, program and times, and
   * the same status ranking as the other child recording columns.
   */
  private static final String  CHILD_SHOWING_REC_START_OFFSET      = "(" + "SELECT DVR_Show_Recording.start_offset"
                                                                               + " FROM DVR_Show_Recording"
                                                                               + " INNER JOIN DVR_Showing ON DVR_Showing.showing_id = DVR_Show_Recording.showing_id"
                                                                               + " INNER JOIN DVR_Station ON DVR_Showing.station_id = DVR_Station.station_id"
                                                                               + " WHERE DVR_Station.tmsid = Station_Channel.station_id"
                                                                               + " AND DVR_Station.major_channel_number = Station_Channel.major_channel"
                                                                               + " AND DVR_Showing.program_id = Program.external_identifier"
                                                                               + " AND DVR_Showing.start_date = Schedule.air_date"
                                                                               + " AND DVR_Showing.end_date = Schedule.end_date"
                                                                               + " ORDER BY CASE WHEN DVR_Show_Recording.status = 3 THEN 2 ELSE 1 END, DVR_Show_Recording.status ASC"
                                                                               + " LIMIT 1"
                                                                               + ")";                                           // rec start offset

  /**
   * Group-mode start_offset lookup. It is correlated on the union's output columns because the
   * grouping query cannot reach the base tables.
   */
  private static final String  GROUP_SHOWING_REC_START_OFFSET      = "(" + "SELECT DVR_Show_Recording.start_offset"
                                                                               + " FROM DVR_Show_Recording"
                                                                               + " INNER JOIN DVR_Showing ON DVR_Showing.showing_id = DVR_Show_Recording.showing_id"
                                                                               + " INNER JOIN DVR_Station ON DVR_Showing.station_id = DVR_Station.station_id"
                                                                               + " WHERE DVR_Station.tmsid = sc_station_id"
                                                                               + " AND DVR_Station.major_channel_number = sc_major_channel"
                                                                               + " AND DVR_Showing.program_id = program_tmsid"
                                                                               + " AND DVR_Showing.start_date = sched_start_date"
                                                                               + " AND DVR_Showing.end_date = sched_end_date"
                                                                               + " ORDER BY CASE WHEN DVR_Show_Recording.status = 3 THEN 2 ELSE 1 END, DVR_Show_Recording.status ASC"
                                                                               + " LIMIT 1"
                                                                               + ")";                                        // rec start

  /**
   * Child-mode end_offset. It matches and ranks recordings exactly like the other three child
   * recording subqueries.
   */
  private static final String  CHILD_SHOWING_REC_END_OFFSET        = "(" + "SELECT DVR_Show_Recording.end_offset"
                                                                               + " FROM DVR_Show_Recording"
                                                                               + " INNER JOIN DVR_Showing ON DVR_Showing.showing_id = DVR_Show_Recording.showing_id"
                                                                               + " INNER JOIN DVR_Station ON DVR_Showing.station_id = DVR_Station.station_id"
                                                                               + " WHERE DVR_Station.tmsid = Station_Channel.station_id"
                                                                               + " AND DVR_Station.major_channel_number = Station_Channel.major_channel"
                                                                               + " AND DVR_Showing.program_id = Program.external_identifier"
                                                                               + " AND DVR_Showing.start_date = Schedule.air_date"
                                                                               + " AND DVR_Showing.end_date = Schedule.end_date"
                                                                               + " ORDER BY CASE WHEN DVR_Show_Recording.status = 3 THEN 2 ELSE 1 END, DVR_Show_Recording.status ASC"
                                                                               + " LIMIT 1"
                                                                               + ")";                                         // rec end offset

  /**
   * Group-mode end_offset lookup. It uses the same output-column correlation and status ranking as
   * the other group recording subqueries.
   */
  private static final String  GROUP_SHOWING_REC_END_OFFSET        = "(" + "SELECT DVR_Show_Recording.end_offset"
                                                                               + " FROM DVR_Show_Recording"
                                                                               + " INNER JOIN DVR_Showing ON DVR_Showing.showing_id = DVR_Show_Recording.showing_id"
                                                                               + " INNER JOIN DVR_Station ON DVR_Showing.station_id = DVR_Station.station_id"
                                                                               + " WHERE DVR_Station.tmsid = sc_station_id"
                                                                               + " AND DVR_Station.major_channel_number = sc_major_channel"
                                                                               + " AND DVR_Showing.program_id = program_tmsid"
                                                                               + " AND DVR_Showing.start_date = sched_start_date"
                                                                               + " AND DVR_Showing.end_date = sched_end_date"
                                                                               + " ORDER BY CASE WHEN DVR_Show_Recording.status = 3 THEN 2 ELSE 1 END, DVR_Show_Recording.status ASC"
                                                                               + " LIMIT 1"
                                                                               + ")";                                       // rec end offset

  /** Grouping select for the group query. */
  private static final String  GROUP_SELECT                        = "SELECT DISTINCT"
                                                                               + " _id"
                                                                               + ", _type"
                                                                               + ", grouping_id"
                                                                               + ", IFNULL( MIN( CASE WHEN sched_start_date >= ${date_now} THEN sched_start_date END ), MAX( sched_start_date ) ) as sched_start_date"
                                                                               + ", MAX( sched_end_date ) as sched_end_date"
                                                                               + ", asset_year"
                                                                               + ", program_title"
                                                                               + ", ep_title"
                                                                               + ", sched_tv_rating"
                                                                               + ", mpaa_rating"
                                                                               + ", sc_station_id"
                                                                               + ", sc_major_channel"
                                                                               + ", (SELECT blocked FROM LocalDB.station_major_attribute attr"
                                                                               + " WHERE attr.station_id = sc_station_id"
                                                                               + " AND attr.major_channel = sc_major_channel"
                                                                               + " ) as attr_blocked"
                                                                               + ",  CASE WHEN _type = 'SHOW' AND count(*) = 1 THEN " + GROUP_SHOWING_REC_STATUS + " ELSE rec_state END as rec_state"
                                                                               + ",  CASE WHEN _type = 'SHOW' AND count(*) = 1 THEN " + GROUP_SHOWING_REC_KEEP + " ELSE rec_state END as rec_keep"
                                                                               + ",  CASE WHEN _type = 'SHOW' AND count(*) = 1 THEN " + GROUP_SHOWING_REC_START_OFFSET + " ELSE rec_state END as rec_start_offset"
                                                                               + ",  CASE WHEN _type = 'SHOW' AND count(*) = 1 THEN " + GROUP_SHOWING_REC_END_OFFSET + " ELSE rec_state END as rec_end_offset" // rec
                                                                               + ", count( * ) as _total"
                                                                               + " FROM ( %s )" // union select
                                                                               + " GROUP BY grouping_id" + " %s" // order clause
                                                                               + " LIMIT ${limit_value}";


  /**
   * Builds the query to return all Movies/Shows associated with the actor id bound as a query argument.
   * 
   * @param isGroupQuery true to group the results, false for child records only.
   * @return the query
   */
  public static String buildQuery(boolean isGroupQuery)
  {
    // In group mode the unordered union is wrapped in GROUP_SELECT, which folds rows sharing a
    // grouping_id and orders them by program_title through generateOrderBy. Its sched_start_date
    // is the earliest start at or after ${date_now}, or the latest start when none is upcoming.
    // For starts 100, 200 and 300, now 150 gives 200 and now 400 gives 300. A group holding one
    // 'SHOW' row gets its recording columns recomputed; larger groups copy rec_state, which is
    // null here. GROUP_SELECT is itself a format string, so any % added to it must be doubled.
    return isGroupQuery ?

    /*
     * WHEN GROUP QUERY
     * Entire split query grouped
     */
    String.format(GROUP_SELECT,
        buildChildUnion( isGroupQuery ),
        SearchQuery.generateOrderBy( SearchQuery.GROUP_ORDERING_START, "program_title" ) )

    /*
     * WHEN CHILD QUERY
     * Split query returned ungrouped
     */
    : buildChildUnion( isGroupQuery );

  }

  /**
   * Builds the two-branch UNION for either mode. The choice of real or placeholder branch is made
   * on each call from current preferences, so changing a preference affects the next query built.
   * With both branches disabled the statement is still valid and returns no rows.
   */
  private static String buildChildUnion( boolean isGroup )
  {
    // The placeholder is the default, so the UNION has two branches with matching columns even
    // when the schedule branch is off.
    String showSelect = CHILD_SHOWING_FAKE_SELECT;
    // A missing preference key reads as false, which keeps the schedule branch disabled.
    boolean epgSupported = MoxiSharedPreferences.getInstance().getBoolean( "mobile_epg_supported", false );
    if ( epgSupported )
    {
      // The real schedule query is shaped for the mode. Group mode gets null recording columns and
      // the person-only filter; child mode gets the recording subqueries and the ?3 test.
      showSelect = buildChildShow( isGroup );
    }

    // Stays empty in group mode, leaving the union unsorted. GROUP_SELECT applies its own ordering
    // after grouping, keyed on program_title rather than ep_title.
    String order = "";
    if ( !isGroup )
    {
      // only order child query. order group query afterwards
      order = SearchQuery.generateOrderBy( SearchQuery.CHILD_ORDERING_START, "ep_title" );
    }

    // Same default-to-placeholder pattern as the schedule branch, which keeps ?2 in the statement
    // when VOD is off.
    String vodSelect = CHILD_VOD_FAKE_SELECT;
    // VOD needs both the preference (default false) and VODManager reporting a VOD database. The
    // && means hasVodDb is not called when the preference is off.
    boolean vodSupported = MoxiSharedPreferences.getInstance().getBoolean( "mobile_vod_supported_dev", false )
        && VODManager.getInstance( ).hasVodDb( );
    if ( vodSupported )
    {
      // The real VOD query adds the license-window filter and the mode's person filter.
      vodSelect = buildChildVod( isGroup );
    }

    // Argument order fixes the UNION branch order, and that order decides the result's column
    // names. The schedule branch, real or fake, comes first, so the VOD favorite value surfaces
    // under attr_favorite.
    return String.format( UNION_SELECT, showSelect, vodSelect, order );
  }

  /**
   * Fills CHILD_SHOWING_SELECT for one mode. Group mode puts literal null into the four recording
   * columns and filters by person only. Child mode inlines the correlated recording subqueries and
   * also requires grouping_id = ?3.
   */
  private static String buildChildShow( boolean isGroup )
  {
    String where = isGroup ? GROUP_SHOWING_WHERE : CHILD_SHOWING_WHERE; // only include child record if
                                                                        // child query
    String tunableClause = StationChannelQuery.getTunableClaus();

    // getTunableClaus must not return null, because length() is called on it. An empty string
    // leaves the WHERE starting directly with the hidden-channel test.
    if ( tunableClause.length() > 0 )
    {
      // The template places the tunable slot immediately before the hidden test, so a non-empty
      // clause needs a trailing AND. For a clause X the WHERE reads: X AND (maj_attr.hidden IS
      // NULL OR maj_attr.hidden = 0) AND the where clause.
      tunableClause = new StringBuilder( tunableClause ).append( " AND " ).toString();
    }

    // Arguments follow the template's %s order, and the fifth (the extra join slot) is the empty
    // string here. The recording subqueries are passed as arguments rather than as format text, so
    // they are inserted without being parsed for %.
    String query = String.format(
        CHILD_SHOWING_SELECT,
        isGroup ? "null" : CHILD_SHOWING_REC_STATUS,
        isGroup ? "null" : CHILD_SHOWING_REC_KEEP,
        isGroup ? "null" : CHILD_SHOWING_REC_START_OFFSET,
        isGroup ? "null" : CHILD_SHOWING_REC_END_OFFSET,
        "",
        tunableClause,
        where );

    // The returned text still holds the ${limit_value} token inside its LIMIT.
    return query;
  }

  /**
   * Fills CHILD_VOD_SELECT. Its where clause is a license-window test followed by the person
   * filter on ?2, with grouping_id = ?3 added in child mode.
   */
  private static String buildChildVod( boolean isGroup )
  {
    // Current time in whole seconds since the epoch; integer division drops the milliseconds, so
    // 1234567 ms gives 1234. The number goes into the SQL as a literal rather than a bound
    // parameter.
    String now = String.valueOf( GregorianCalendar.getInstance().getTimeInMillis() / 1000 );
    // With this preference on (default false), assets whose license_start is still ahead are also
    // dropped. With now at 1000, an asset licensed from 1200 to 5000 appears only while the
    // preference is false. One ending at 900 is excluded either way.
    boolean hideNotAvail = MoxiSharedPreferences.getInstance().getBoolean( "mobile_vod_hide_coming_soon", false );

    // only assets whose license has not ended (and, when coming soon is hidden, has already started)
    String where = hideNotAvail ?
        String.format( "vod_asset.license_start<=%s AND vod_asset.license_end>=%s", now, now ) :
        String.format( "vod_asset.license_end>=%s", now );

    where += isGroup ? ( " AND " + GROUP_VOD_WHERE )
        : ( " AND " + CHILD_VOD_WHERE ); // only include child record if child query

    // String.format turns the template's %%s into the %s that strftime needs and places the where
    // clause in the single slot. Because where is an argument, any % inside it would be inserted
    // as plain text.
    String query = String.format( CHILD_VOD_SELECT, where );

    // Like the schedule branch, the result keeps the ${limit_value} token in its inner LIMIT.
    return query;
  }
}
