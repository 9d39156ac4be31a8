/*
 * Builds and runs the SQL that lists the stacked guide's showings in a time window and returns it
 * as a Cursor. getShowings fills the three %s slots of FILTERED_SHOWING_QUERY with WHERE text for
 * the Schedule, Station_Channel and Program subqueries, in that order. When hasGenre is set it
 * also joins a filtered Program_Category. calcOrderBy supplies a title ordering string, and the
 * query itself is ordered by the sOrderByStation argument.
 */
package com.brivivik.whs.views.guide.stacked;

import android.database.Cursor;

import com.brivivik.whs.model.guide.protocols.IStationBase;
import com.brivivik.whs.util.db.ColumnHelper;
import com.brivivik.whs.util.db.ISQLiteManager;
import com.brivivik.whs.util.db.SQLiteManagerFactory;
import com.brivivik.whs.util.db.query.QueryHelper;

import java.util.Calendar;
import java.util.Locale;

public class StackedQueryHelper {

    /**
     * The result depends only on the program_title column: QueryHelper.stripArticles wraps that
     * column name, and " asc " is appended so titles sort A to Z.
     */
    public static String calcOrderBy(IStationBase.EStationSort sortOrder) {
        String sort = QueryHelper.stripArticles("program_title");

        sort += " asc ";

        return sort;

    }

    /**
     * Format template with exactly three %s slots and no other percent sign, since String.format
     * would read any other % as a format code. The inner "SELECT rowid, * FROM Schedule" is needed
     * because a FROM subquery exposes no rowid unless it selects one, and the outer Schedule.rowid
     * columns depend on it. The four DVR subqueries share the same WHERE and ORDER BY, so they all
     * read the same single recording row. CASE ranks status 3 last, then the lowest status wins:
     * with statuses 3 and 5, 5 is chosen, and with only 3, 3 is chosen. With no matching recording
     * every rec_* column is NULL. The LEFT OUTER JOINs keep channels that have no attribute rows,
     * with NULL attribute columns.
     */
    private static final String FILTERED_SHOWING_QUERY = "SELECT " +
                    "distinct Schedule.rowid as _id, " +
                    "Schedule.rowid as sched_id, " +
                    "Schedule.air_date as sched_start_date, " +
                    "Schedule.end_date as sched_end_date, " +
                    "Schedule.tv_rating as sched_tv_rating, " +
                    "Schedule.schedule_flags as sched_flags, " +

                    "Program.external_identifier as program_tmsid, " +
                    "Program_Title.title as program_title, " +
                    "Program.episode_title as ep_title, " +
                    "Program.mpaa_rating as mpaa_rating, " +

                    "Station_channel.major_channel as sc_major_channel, " +
                    "Station_channel.station_id as sc_station_id, " +
                    "Station_channel.highdefinition as sc_highdefinition, " +
                    "Station_channel.cl_service_tier as sc_cl_service_tier, " +

                    "Station_Channel.hidden AS attr_hidden, " +
                    "Station_Channel.user_hidden AS attr_user_hidden, " +
                    "Station_Channel.favorite AS attr_favorite, " +
                    "Station_Channel.blocked AS attr_blocked, " +
                    "Station_Channel.suspended AS attr_suspended, " +
                    "Station_Channel.visible AS attr_visible, " +
                    "Station_Channel.tunable AS attr_tunable, " +

                    "(SELECT DVR_Show_Recording.status FROM DVR_Show_Recording INNER JOIN DVR_Showing ON DVR_Showing.showing_id = DVR_Show_Recording.showing_id INNER JOIN DVR_Station ON DVR_Showing.station_id = DVR_Station.station_id WHERE DVR_Station.tmsid = Station_Channel.station_id AND DVR_Station.major_channel_number = Station_Channel.major_channel AND DVR_Showing.program_id = Program.external_identifier AND DVR_Showing.start_date = Schedule.air_date AND DVR_Showing.end_date = Schedule.end_date ORDER BY CASE WHEN DVR_Show_Recording.status = 3 THEN 2 ELSE 1 END, DVR_Show_Recording.status ASC LIMIT 1) AS rec_state, " +

                    "(SELECT DVR_Show_Recording.keep FROM DVR_Show_Recording INNER JOIN DVR_Showing ON DVR_Showing.showing_id = DVR_Show_Recording.showing_id INNER JOIN DVR_Station ON DVR_Showing.station_id = DVR_Station.station_id WHERE DVR_Station.tmsid = Station_Channel.station_id AND DVR_Station.major_channel_number = Station_Channel.major_channel AND DVR_Showing.program_id = Program.external_identifier AND DVR_Showing.start_date = Schedule.air_date AND DVR_Showing.end_date = Schedule.end_date ORDER BY CASE WHEN DVR_Show_Recording.status = 3 THEN 2 ELSE 1 END, DVR_Show_Recording.status ASC LIMIT 1) AS rec_keep, " +

                    "(SELECT DVR_Show_Recording.start_offset FROM DVR_Show_Recording INNER JOIN DVR_Showing ON DVR_Showing.showing_id = DVR_Show_Recording.showing_id INNER JOIN DVR_Station ON DVR_Showing.station_id = DVR_Station.station_id WHERE DVR_Station.tmsid = Station_Channel.station_id AND DVR_Station.major_channel_number = Station_Channel.major_channel AND DVR_Showing.program_id = Program.external_identifier AND DVR_Showing.start_date = Schedule.air_date AND DVR_Showing.end_date = Schedule.end_date ORDER BY CASE WHEN DVR_Show_Recording.status = 3 THEN 2 ELSE 1 END, DVR_Show_Recording.status ASC LIMIT 1) AS rec_start_offset, " +

                    "(SELECT DVR_Show_Recording.end_offset FROM DVR_Show_Recording INNER JOIN DVR_Showing ON DVR_Showing.showing_id = DVR_Show_Recording.showing_id INNER JOIN DVR_Station ON DVR_Showing.station_id = DVR_Station.station_id WHERE DVR_Station.tmsid = Station_Channel.station_id AND DVR_Station.major_channel_number = Station_Channel.major_channel AND DVR_Showing.program_id = Program.external_identifier AND DVR_Showing.start_date = Schedule.air_date AND DVR_Showing.end_date = Schedule.end_date ORDER BY CASE WHEN DVR_Show_Recording.status = 3 THEN 2 ELSE 1 END, DVR_Show_Recording.status ASC LIMIT 1) AS rec_end_offset " +

                    "FROM (SELECT rowid, * FROM Schedule %s) as Schedule " +
                    "INNER JOIN (SELECT * FROM Station_Channel     LEFT OUTER JOIN LocalDB.station_major_attribute maj_attr ON station_channel.station_id = maj_attr.station_id        AND station_channel.major_channel=maj_attr.major_channel     LEFT OUTER JOIN LocalDB.station_attribute attr ON maj_attr.station_id = attr.station_id     %s) as Station_Channel  ON Station_Channel.station_channel_id = Schedule.station_channel_id " +
                    "INNER JOIN (SELECT * FROM Program %s) as Program ON Schedule.program_id = Program.program_id " +
                    "INNER JOIN Program_Title ON Program.program_title_id = Program_Title.program_title_id";

    /**
     * Null or empty station, program and genre clauses add no WHERE to their subquery. The genre
     * clause is used only when hasGenre is true.
     */
    public static Cursor getShowings(
            Calendar gridStart,
            Calendar gridEnd,
            String sqlFilterClause,
            String programFilterClause,
            String stationFilterClause,
            String genreFilterClause,
            boolean hasGenre,
            String sOrderByStation,
            boolean isHD)
    {
        // This is an overlap test, not a containment test. With a grid from 11:00 to 12:00, a
        // showing from 10:30 to 11:30 passes because 11:30 > 11:00 and 10:30 < 12:00. A showing
        // that ends exactly at 11:00 is left out.
        String subqueryScheduleTemplate =
                "WHERE (Schedule.end_date > " + ColumnHelper.getSelectionLong(gridStart) + ")" +
                " AND (Schedule.air_date < " + ColumnHelper.getSelectionLong(gridEnd) + " )";

        // 256 is the HD flag in schedule_flags
        if (isHD)
            subqueryScheduleTemplate += " AND " + " ( Schedule.schedule_flags & 256 > 0 " + ")";

        // A null clause is skipped. An empty clause adds neither " AND " nor text, so the WHERE
        // clause stays valid.
        if (sqlFilterClause != null)
        {
            if (sqlFilterClause.length() > 0)
                subqueryScheduleTemplate += " AND ";

            subqueryScheduleTemplate += sqlFilterClause;
        }

        // Goes into the Station_Channel subquery after its joins, so the clause can refer to the
        // joined attribute columns as well.
        String subQueryStationFilter = "";
        if ((stationFilterClause != null) && (stationFilterClause.length() > 0))
        {
            subQueryStationFilter += "WHERE " + stationFilterClause;
        }
        String subQueryProgramFilter = "";
        if ((programFilterClause != null) && (programFilterClause.length() > 0))
        {
            subQueryProgramFilter += "WHERE " + programFilterClause;
        }

        String subQueryGenreFilter = "";
        if ((genreFilterClause != null) && (genreFilterClause.length() > 0))
        {
            subQueryGenreFilter = "WHERE " + genreFilterClause;
        }


        // Locale.ROOT keeps the formatting independent of the device locale. The argument order
        // must match the slot order in the template: Schedule, then Station_Channel, then Program.
        String query = String.format(Locale.ROOT, FILTERED_SHOWING_QUERY,
                subqueryScheduleTemplate, subQueryStationFilter, subQueryProgramFilter);
        // A program with several matching categories yields several joined rows. SELECT distinct
        // collapses them, because no Program_Category column is selected.
        if (hasGenre) {
            query += " INNER JOIN" +
                     " (SELECT * FROM Program_Category " + subQueryGenreFilter + ") as Program_Category" +
                     " ON Program.program_id = Program_Category.program_id";
        }

        // The query is passed with an empty selection, no selection arguments and sOrderByStation
        // as the ordering. The template names tables through the LocalDB prefix, and the query
        // runs against DatabaseSelector.DatabaseAll.
        ISQLiteManager sqlm = SQLiteManagerFactory.getSQLiteManager();
        return sqlm.query(ISQLiteManager.DatabaseSelector.DatabaseAll, query,
                "",
                null,
                sOrderByStation);
    }

}
