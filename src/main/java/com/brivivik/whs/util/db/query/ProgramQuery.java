/*
 * Holds the SQL that loads one program's details, joined with its title, either by program id or
 * by external identifier, as mutable static strings. setup reads the recommendation flag from
 * shared preferences and passes it to ProgramBase. When the flag is true, setup adds a
 * recommendation_id column to the shared column list. It then rebuilds both queries through
 * detailsQuery so they pick up the current list. Until setup runs, the two queries hold the column
 * list as first initialised, without the recommendation column.
 */
package com.brivivik.whs.util.db.query;

import com.brivivik.whs.app.MoxiSharedPreferences;
import com.brivivik.whs.model.guide.protocols.ProgramBase;

public class ProgramQuery {

	/**
	 * Column list shared by both detail queries; the three bind columns are the literal 1 on every
	 * row, not table data.
	 */
	public static String DB_DETAILS_QUERY_COLS		= 	"Program.program_id AS program_id, " +
		 													"Program.external_identifier AS program_tmsid, " +							
		 													"Program_Title.title AS program_title, " +						
		 													"Program.program_type AS program_type, " +						
		 													"Program.description AS program_descr, " +						
		 													"Program.advisory_flags AS advisory_flags, " +					
		 													"Program.year AS release_year, " +
		 													"Program.mpaa_rating AS mpaa_rating, " +
		 													"Program.star_rating AS star_rating, " +			
		 													"Program.run_time AS program_runtime, " +
		 													"Program.season_episode_number AS episode_number, " +
		 													"Program.season_number AS season_number, " +
		 													"Program.alt_series_id AS alt_series_id, " +
		 													"Program.episode_title AS ep_title, " +
		 													"Program.original_air_date AS original_airtime, " + 
		 													"1 AS program_bind_castcrew, " +
		 													"1 AS program_bind_cat, " + 
		 													"1 AS program_bind_genre";
	
	/**
	 * The %1$d specifier takes the program id as an integer argument when the string is formatted.
	 */
	public static String DB_DETAILS_QUERY			= 	"SELECT DISTINCT Program.program_id AS _id, " +
															DB_DETAILS_QUERY_COLS + ", " +
															"Program.external_identifier AS program_tmsid " +
															"FROM Program " +
															"INNER JOIN Program_Title ON " +
		 													"Program.program_title_id = Program_Title.program_title_id " +
															"WHERE (Program.program_id = %1$d)";
	
	/**
	 * The %s specifier sits inside single quotes, so the external identifier is matched as a text
	 * literal.
	 */
	public static String DB_DETAILS_EXTERNAL_ID_QUERY = "SELECT DISTINCT Program.program_id AS _id, " +
															  DB_DETAILS_QUERY_COLS + ", " +
														 	  "Program.external_identifier AS program_tmsid " +
														 	  "FROM Program " +
														 	  "INNER JOIN Program_Title ON " +
														 	  "Program.program_title_id = Program_Title.program_title_id " +
														 	  "WHERE (Program.external_identifier = '%s')";

	public static void setup(){
		
		String recommendationColumn ="";
		
		boolean canSupportRecommendations = MoxiSharedPreferences.getInstance().getBoolean("mobile_recommendation_supported", false);
		
		ProgramBase.setRecommendationSupported(canSupportRecommendations);
		 
		if (canSupportRecommendations){
			
			// Add the recommendationId to the query.
			recommendationColumn =
					", Program.recommendation_id AS recommendation_id";		
		}
		
		// Each call appends again. The two queries above are rebuilt so they use the current column list.
		DB_DETAILS_QUERY_COLS += recommendationColumn;
		// Rebuilt with the same WHERE text as the initial value, so callers format it with the
		// same argument as before.
		DB_DETAILS_QUERY = detailsQuery("WHERE (Program.program_id = %1$d)");
		DB_DETAILS_EXTERNAL_ID_QUERY = detailsQuery("WHERE (Program.external_identifier = '%s')");
		
	}

	/**
	 * Reads DB_DETAILS_QUERY_COLS at call time, which is why setup changes the column list before
	 * calling it; whereClause is appended right after the join.
	 */
	private static String detailsQuery(String whereClause) {
		return "SELECT DISTINCT Program.program_id AS _id, " +
				DB_DETAILS_QUERY_COLS + ", " +
				"Program.external_identifier AS program_tmsid " +
				"FROM Program " +
				"INNER JOIN Program_Title ON " +
				"Program.program_title_id = Program_Title.program_title_id " +
				whereClause;
	}
}
