package com.brivivik.whs.model.vod.queries;

import java.util.Locale;

/**
 * Predefined SQL queries for the VOD database. The column lists keep a
 * fixed order for each table, so the resulting Cursor can be read by
 * column index. Every column gets an alias.
 */   
public class VODQuery
{
	//Columns for the category table for any category query.
	public static final String COLS_CATEGORY_DETAILS = 
	"vod_category.category_id AS cat_id, " +				//0
	"vod_category.name AS cat_name, " +					//1
	"vod_category.is_leaf AS cat_is_leaf, " +				//2
	"vod_category.service_id AS cat_service_id, " +		//3
	"vod_category.parent_id AS cat_parent_id, " +			//4
	"vod_category.channel_number AS cat_channel_number, " +//5
	"vod_category.icon_small AS cat_icon_small, " +		//6
	"vod_category.icon_medium AS cat_icon_medium, " +		//7
	"vod_category.full_path AS cat_full_path, " +		//8
	"vod_category.type AS cat_type, " + 				//9
	"vod_category.query AS cat_query, " +				//10
	"vod_category.number_assets AS cat_number_assets, " + //11
	"vod_category.number_categories AS cat_number_categories, " + //12
	"vod_category.seachange_context_id AS cat_seachange_context_id, " + //13
	"vod_category.service_type AS cat_service_type, " + //14
	"vod_category.ordinal AS cat_ordinal, " + //15	
	"vod_category.promotion AS cat_promotion"; //16
	
	/**
	 * Rows come back in the order given by the ordinal column. Ties keep no defined order.
	 */
	public static final String QUERY_CATEGORY_ALL = "SELECT " +
	COLS_CATEGORY_DETAILS + " FROM vod_category ORDER BY vod_category.ordinal ASC";
    
    /**
     * Binds one category id. Read the columns by the indices of COLS_CATEGORY_DETAILS.
     */
    public static final String QUERY_CATEGORY_DETAILS =
	    "SELECT " + COLS_CATEGORY_DETAILS +
	    " FROM vod_category" +
	    " WHERE vod_category.category_id=?";
   
    // Columns for the service table for any query.
	public static final String COLS_SERVICE_DETAILS = "vod_service.service_id AS svc_id, " + // 0
			"vod_service.type AS svc_type, " +     // 1
			"vod_service.title AS svc_title, " +   // 2
			"vod_service.description AS svc_descr, " + // 3
			"vod_service.cmm_service_code AS svc_code" ; // 4

	   /**
	    * Binds one service id.
	    */
	   public static final String QUERY_SERVICE_DETAILS =
	    "SELECT " + COLS_SERVICE_DETAILS +
	    " FROM vod_service WHERE vod_service.service_id=?";

	    public static final String QUERY_SERVICE_ALL = "SELECT " +
	    COLS_SERVICE_DETAILS + " FROM vod_service";
   
	//Columns for the asset table for any asset query.
	public static final String COLS_ASSET_DETAILS = "vod_asset.asset_id AS asset_id, " + //0
	"vod_asset.adi_provider_asset_id AS asset_provider_asset_id, " + //1
	"vod_asset.adi_provider_id AS asset_provider_id, " + //2
	"vod_asset.title AS asset_title, " +  //3
	"vod_asset.image_id AS asset_image_id, " + //4
	"vod_asset.description AS asset_description, " + //5
	"vod_asset.movie_rating AS asset_movie_rating, " + //6
	"vod_asset.movie_rating_system AS asset_movie_rating_system, " + //7
	"vod_asset.tv_rating AS asset_tv_rating, " +//8
	"vod_asset.tv_rating_system AS asset_tv_rating_system, " + //9
	"vod_asset.closed_captioning AS asset_closed_captioning, " + //10
	"vod_asset.run_time AS asset_run_time, " +   //11
	"vod_asset.year AS asset_year, " + //12
	"vod_asset.license_start AS asset_license_start, " + //13
	"vod_asset.license_end AS asset_license_end, " + //14
	"vod_asset.disp_new AS asset_disp_new, " + //15
	"vod_asset.disp_last_chance AS asset_disp_last_chance, " + //16
	"vod_asset.cmm_movie_id AS asset_movie_id, " +  //17
	"vod_asset.cmm_preview_id AS asset_preview_id, " + //18
	"vod_asset.cmm_collection_id AS asset_collection_id, " + //19
	"vod_asset.has_hd AS asset_has_hd, " + //20
	"vod_asset.cmm_npid AS asset_npid, " + //21
	"vod_asset.cmm_provider AS asset_provider, " +  //22
	"vod_asset.seachange_suspendable AS asset_suspendable, " + //23
	"vod_asset.languages AS asset_languages, " + //24
	"vod_asset.subtitle_languages AS asset_subtitles, " + //25
	"vod_asset.rental_period AS asset_rental_period, " + //26
	"vod_asset.price AS asset_price, " + //27
	"vod_asset.adi_episode_id AS asset_episode_id, " + //28
	"vod_asset.episode_number AS asset_episode_number, " + //29
	"vod_asset.episode_title AS asset_episode_title, " + //30
	"vod_asset.series_id AS asset_series_id, " + //31
	"vod_asset.season_number AS asset_season_number, " + //32
	"vod_asset.program_id AS asset_program_id, " + //33
	"vod_asset.service_id AS asset_service_id, " + //34
	"vod_asset.ref_category_id AS asset_ref_category_id, " + //35
	"vod_asset.genres AS asset_genres"; //36

	//Columns for the rental table for any rental query.   
	public static final String COLS_RENTAL_DETAILS = "rental.asset_id AS rental_asset_id, " + //0
	"rental.paid AS rental_provider_asset_id, " + //1
	"rental.pid AS rental_provider_id, " + //2
	"rental.expires AS rental_expiry, " + //3
	"rental.position AS rental_position";//4

	//Assets joined with their rentals, without any conditions.
	public static final String QUERY_ASSETS_FOR_CATEGORY_BASE =
		"SELECT " + COLS_ASSET_DETAILS + "," + COLS_RENTAL_DETAILS +
		" FROM vod_asset" +
		" LEFT OUTER JOIN rental " +
		"ON (vod_asset.adi_provider_id=rental.pid AND " +
		"vod_asset.adi_provider_asset_id=rental.paid) OR " +
		"(vod_asset.asset_id=rental.asset_id)";
    
    //Although the WHERE may be specified in the virtual query, the time range
    //selection always needs to be ANDed with it. If the WHERE clause isn't
    //present in the virtual query then we have to add one.    
    private static final String CONDITIONS_ASSETS_FOR_CATEGORY_BASE =
            "vod_asset.license_end>=?";
    
    /**
     * SQLite fails the statement if no collation named LOCALE_COLLATOR is registered on the
     * connection that runs it.
     */
    private static final String ORDER_BY_ASSETS_FOR_CATEGORY =
    	" ORDER BY vod_asset.title COLLATE LOCALE_COLLATOR";
    //Converts a virtual query for a category of assets and adds a time range
    //selector and, if the virtual query has none, an order by clause.
    //Returns null if the virtual query is null.
    public static String convertVirtualAssetQuery(String virtualQuery)
    {
    	String vQuery = null;
    	if(virtualQuery != null)
    	{
    	   StringBuilder query = new StringBuilder(QUERY_ASSETS_FOR_CATEGORY_BASE);
    	   // Keywords are searched in an upper-cased copy so that "where" and "order by" match in
    	   // any case. Locale.US keeps the result independent of the device locale. The copy is
    	   // used only for searching, and the appended text keeps its original case.
    	   String vQueryUC = virtualQuery.toUpperCase(Locale.US);
    	   // indexOf takes the first match anywhere in the text, not only a standalone keyword.
    	   int wc = vQueryUC.indexOf("WHERE");
    	   int ord = vQueryUC.indexOf("ORDER BY");
    	   if(wc >= 0)
    	   {   
    		   // The virtual WHERE condition, up to any ORDER BY that follows it, is kept in
    		   // parentheses and the time range condition is joined to it with AND.
    		   int end = (ord > wc) ? ord : virtualQuery.length();
    		   query.append(" WHERE (");
    		   query.append(virtualQuery.substring(wc + "WHERE".length(), end));
    		   query.append(") AND ");
    		   query.append(CONDITIONS_ASSETS_FOR_CATEGORY_BASE);
    	   }
    	   else
    	   {
    		   query.append(" WHERE ");
    		   query.append(CONDITIONS_ASSETS_FOR_CATEGORY_BASE);    		   
    	   }
    	   // An existing ORDER BY anywhere in the virtual query suppresses the default title
    	   // ordering.
    	   if(ord == -1)
    	   {
    		   query.append(ORDER_BY_ASSETS_FOR_CATEGORY);
    	   }
    	   else if(ord > wc)
    	   {
    		   query.append(" ");
    		   query.append(virtualQuery.substring(ord));
    	   }
    	   vQuery = query.toString();
    	}
    	return vQuery;
    }
    

	/**
	 * Binds the provider id first, then the provider asset id. Because the rental join matches on
	 * either key pair, an asset that matches several rental rows comes back once per rental row.
	 */
	public static final String QUERY_ASSET_FOR_PID_PAID =
		"SELECT " + COLS_ASSET_DETAILS + "," + COLS_RENTAL_DETAILS + 
		" FROM vod_asset" +
		" LEFT OUTER JOIN rental ON " +
	"(vod_asset.adi_provider_id=rental.pid AND " +
	"vod_asset.adi_provider_asset_id=rental.paid) OR " +
	"(vod_asset.asset_id=rental.asset_id)" +
		" WHERE vod_asset.adi_provider_id=? AND vod_asset.adi_provider_asset_id=?";

	/**
	 * Binds one asset id. This may still return more than one row when several rentals match the
	 * asset.
	 */
	public static final String QUERY_ASSET_FOR_ID =
		"SELECT " + COLS_ASSET_DETAILS + "," + COLS_RENTAL_DETAILS + 
		" FROM vod_asset" +
		" LEFT OUTER JOIN rental " +
		"ON (vod_asset.adi_provider_id=rental.pid AND " +
		"vod_asset.adi_provider_asset_id=rental.paid) OR " +
		"(vod_asset.asset_id=rental.asset_id)" +
		" WHERE vod_asset.asset_id=?";
	   
	
    /**
     * Binds two values: first the lower bound for rental.expires (exclusive), then the lower bound
     * for license_end. A NULL or empty expires counts as a rental that has not expired. Assets of
     * service type 2 appear only if that service's code is listed in rental_subscription. The
     * inner joins drop assets whose category or service row is missing.
     */
    public static final String QUERY_ASSETS_FOR_MY_RENTAL =
    		"SELECT " + COLS_ASSET_DETAILS + "," + COLS_RENTAL_DETAILS +
    		" FROM vod_asset"+
    		" LEFT OUTER JOIN rental " +
    		"ON (vod_asset.adi_provider_id=rental.pid AND " +
    		"vod_asset.adi_provider_asset_id=rental.paid) OR " +
    		"(vod_asset.asset_id=rental.asset_id)" +
    		" INNER JOIN vod_category ON vod_asset.ref_category_id=" +
    		"vod_category.category_id" +
    		" INNER JOIN vod_service ON vod_category.service_id=" +
    		"vod_service.service_id" +            			            			           
    		" WHERE (rental.paid IS NOT NULL AND rental.pid IS NOT NULL)" +
    		" AND (rental.expires>? OR rental.expires IS NULL" +
    		" OR rental.expires='') AND " + 
    		"vod_asset.license_end>=?" +
    		" AND (vod_service.type<>2 OR vod_service.cmm_service_code IN" +
    		" (SELECT service_code from rental_subscription))" +
    		" ORDER BY vod_asset.title COLLATE LOCALE_COLLATOR";
     //Assets for a set of asset ids that are within license validity.
	 //A left outer join is used with rental here because it allows us to
	 //discriminate not-rented assets with NULL pid and paid columns
	 //in each row of the cursor. The ${assetIds} parameter here is a comma
	 //separated list of asset_ids.
     public static final String QUERY_ASSETS_FOR_IDS =
               "SELECT " + COLS_ASSET_DETAILS + "," + COLS_RENTAL_DETAILS +
               " FROM vod_asset" +
    		   " LEFT OUTER JOIN rental " +
               "ON (vod_asset.adi_provider_id=rental.pid AND " +
               "vod_asset.adi_provider_asset_id=rental.paid) OR " +
               "(vod_asset.asset_id=rental.asset_id)" +
               " WHERE vod_asset.asset_id IN (${assetIds})" +
               " AND vod_asset.license_end>=?" +
               " ORDER BY vod_asset.title COLLATE LOCALE_COLLATOR";
     
     //This query returns the rentals that have an expiry date.
     //It orders by expiry date.
     public static final String QUERY_RENTALS_EXPIRED_ORDER =
    	  "SELECT " + COLS_RENTAL_DETAILS +
    	  " FROM rental" +
    	  " WHERE rental.expires IS NOT NULL AND rental.expires<>0" +
    	  " ORDER BY rental.expires ASC";
     
     //This query returns the rentals that are obsolete: those that have
     //expired and those without a matching asset.
     public static final String QUERY_RENTALS_INVALID_EXPIRED = 
    	  "SELECT " + COLS_RENTAL_DETAILS +
    	  " FROM rental" +
    	  " LEFT OUTER JOIN vod_asset ON (vod_asset.adi_provider_id=rental.pid AND " +
    	  "vod_asset.adi_provider_asset_id=rental.paid) OR " +
          "(vod_asset.asset_id=rental.asset_id)" +
    	  " WHERE (rental.expires IS NOT NULL" +
    	  " AND rental.expires<?) OR vod_asset.asset_id IS NULL";
    	   
	 //Assets in a category, selected through the vod_category_asset_map
	 //subquery and within license validity. The asset table here is joined
	 //with rental to be able to discriminate between rented and not-rented
	 //assets in the returned values. NULL pid and paid columns indicate a
	 //not-rented asset.
	public static final String QUERY_ASSETS_FOR_CATEGORY =
	QUERY_ASSETS_FOR_CATEGORY_BASE + " WHERE vod_asset.asset_id IN" +
    " (SELECT asset_id FROM vod_category_asset_map WHERE category_id=?)" +
      " AND vod_asset.license_end>=?" +
	  " ORDER BY vod_asset.title COLLATE LOCALE_COLLATOR";
    
	//Columns for the resource table for any resource query.
	public static final String COLS_RESOURCE_DETAILS = "vod_resource.resource_id AS rsc_id, " + //0
	"vod_resource.asset_id AS rsc_asset_id, " + //1
	"vod_resource.type AS rsc_type, " + //2
	"vod_resource.url AS rsc_url, " +  //3
	"vod_resource.is_hd AS rsc_is_hd, " + //4
	"vod_resource.cmm_request_encrypted AS rsc_encrypted, " + //5
	"vod_resource.trick_mode_restrict AS rsc_trick_mode_restrict, " +//6
	"vod_resource.platforms AS rsc_platforms, " + //7
	"vod_resource.audio_type AS rsc_audio_type, " + //8
	"vod_resource.bitrate AS rsc_bitrate, " +   //9
	"vod_resource.geo_restrictions AS rsc_geo_restrict, " + //10
	"vod_resource.countries AS rsc_countries, " + //11
	"vod_resource.drm_type AS rsc_drum_type"; //12
    
	/**
	 * Binds one asset id. An asset can have several resources, one row each.
	 */
	public static final String QUERY_RESOURCES_FOR_ASSET =
	"SELECT " + COLS_RESOURCE_DETAILS +
	" FROM vod_resource" +
	" WHERE vod_resource.asset_id=?";

	//Columns for the cast credit and cast person tables.   
	public static final String COLS_CAST_CREW_DETAILS = "vod_castcredit.appearance_id AS credit_appearance_id, " + //0
	"vod_castcredit.title AS credit_title, " + //1
	"vod_castcredit.character AS credit_character, " + //2
	"vod_castperson.person_id AS person_id, " + //3
	"vod_castperson.celebrity_id AS person_celebrity_id, " + //4
	"vod_castperson.name_first AS person_name_first, " + //5
	"vod_castperson.name_last AS person_name_last"; //6
	/**
	 * Binds one asset id and returns one row per credit. A person appears once for each credit on
	 * the asset, and persons without a credit on it are excluded by the inner join.
	 */
	public static final String QUERY_CAST_CREW_FOR_ASSET =
		 "SELECT " + COLS_CAST_CREW_DETAILS +
		" FROM vod_castperson" +
		" INNER JOIN vod_castcredit " +
		"ON vod_castperson.person_id=vod_castcredit.person_id" +
		" WHERE vod_castcredit.asset_id=?";
	
}
