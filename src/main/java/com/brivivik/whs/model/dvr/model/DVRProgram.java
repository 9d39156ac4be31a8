/*
 * Models a recorded program's metadata and persists it to the DVR_Program table in the DVR
 * database. Values come in through setters, through the field-by-field constructor, or from a
 * cursor whose columns use the DProgram_ aliases of DB_SELECT_ALL_COLUMNS. upsertDB then writes
 * them with an insert or an update keyed on the identity held by DVRRoot. Search and sort forms of
 * the title, episode title and description are computed lazily and cached, and each text setter
 * clears the caches it affects. The type and series ID fall back to values inferred from a
 * 14-character identity when they are not set explicitly.
 */
package com.brivivik.whs.model.dvr.model;

import android.database.Cursor;

import com.brivivik.whs.model.account.MoxiAccount;
import com.brivivik.whs.model.dvr.IDVRManager;
import com.brivivik.whs.model.guide.protocols.ICastCrewBase;
import com.brivivik.whs.model.guide.protocols.IProgramBase;
import com.brivivik.whs.model.guide.protocols.IShowingBase;
import com.brivivik.whs.model.guide.protocols.ProgramBase;
import com.brivivik.whs.util.StringFormatters;
import com.brivivik.whs.util.db.ISQLiteManager;

import java.text.Normalizer;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

public class DVRProgram extends DVRRoot 
implements IDVRProgram
{
	//
	// Members
	//
	private String _title;
	private String _episodeTitle;
	private String _description;
	private String _episodeNumber;
	private int _starRating;
	private int _mpaaRating;
	private int _releaseYear;
	/**
	 * Stored in the database as epoch milliseconds and read back as a calendar in the account time
	 * zone.
	 */
	private Calendar _originalAirDate;
    private String _seriesID;
    private String _recommendationId;
	private ICastCrewBase _castCrew;
	/**
	 * Starts as unknown so that getType can infer the type from the identity prefix.
	 */
	private EProgrammingType _type = EProgrammingType.PROGRAMMINGTYPE_UNKNOWN;
	
	/**
	 * These five fields are lazy caches filled by the getSearchable and getSortable methods; null
	 * means the value has not been computed yet.
	 */
	private String _sortableTitle;
	private String _searchableTitle;
	private String _sortableEpisodeTitle;
	private String _searchableEpisodeTitle;
	private String _searchableDescription;
    /**
     * Set to the identity once upsertDB has written the row; while it is non-null, upsertDB skips
     * the database.
     */
    private String _dbUpdatedKey;
	
	//
	// Database
	//
    public static final String DB_TABLE_NAME = "DVR_Program";

    public static final String DB_COLUMN_PROGRAM_ID = "program_id";
    public static final String DB_COLUMN_TITLE = "title";
    public static final String DB_COLUMN_EPISODE_TITLE = "episode_title";
    public static final String DB_COLUMN_DESCRIPTION = "description";
    public static final String DB_COLUMN_EPISODE_NUMBER = "episode_number";
    public static final String DB_COLUMN_STAR_RATING = "star_rating";
    public static final String DB_COLUMN_MPAA_RATING = "mpaa_rating";
    public static final String DB_COLUMN_RELEASE_YEAR = "release_year";
    public static final String DB_COLUMN_ORIGINAL_AIR_DATE = "original_air_date";
    public static final String DB_COLUMN_SERIES_ID = "alt_series_id";
    public static final String DB_COLUMN_TYPE = "type";

    /**
     * Target for foreign keys in other tables, rendered as DVR_Program(program_id).
     */
    public static final String DB_FOREIGN_KEY_PROGRAM_ID = DB_TABLE_NAME + "(" + DB_COLUMN_PROGRAM_ID + ")";

    /**
     * Column order here fixes the positional order of the eleven placeholders in DB_INSERT and of
     * the argument array in insertDB, so all three must stay in step.
     */
    private static final String DB_TABLE_CREATE = "CREATE TABLE " +
                                                  DB_TABLE_NAME + "(" +
                                                  DB_COLUMN_PROGRAM_ID + " TEXT PRIMARY KEY," +
                                                  DB_COLUMN_TITLE + " TEXT," +
                                                  DB_COLUMN_EPISODE_TITLE + " TEXT," +
                                                  DB_COLUMN_DESCRIPTION + " TEXT," +
                                                  DB_COLUMN_EPISODE_NUMBER + " TEXT," +
                                                  DB_COLUMN_STAR_RATING + " INTEGER NOT NULL," +
                                                  DB_COLUMN_MPAA_RATING + " INTEGER NOT NULL," +
                                                  DB_COLUMN_RELEASE_YEAR + " INTEGER NOT NULL," +
                                                  DB_COLUMN_ORIGINAL_AIR_DATE + " INTEGER," + //long milliseconds
                                                  DB_COLUMN_SERIES_ID + " TEXT," +
                                                  DB_COLUMN_TYPE + " INTEGER NOT NULL" +
                                                  ")";
    private static final String DB_TABLE_DROP = "DROP TABLE IF EXISTS " + DB_TABLE_NAME;
    /**
     * A conflict on the program_id primary key is ignored, so inserting an existing ID leaves the
     * stored row unchanged; upsertDB checks for the row first and sends existing IDs to DB_UPDATE
     * instead.
     */
    public static final String DB_INSERT = "INSERT OR IGNORE INTO " +
                                           DB_TABLE_NAME + " VALUES (?,?,?,?,?,?,?,?,?,?,?)";
    /**
     * Ten SET placeholders are followed by the WHERE key, which is why updateDB passes the
     * identity last.
     */
    public static final String DB_UPDATE = "UPDATE " +
                                           DB_TABLE_NAME +
                                           " SET " +
                                           DB_COLUMN_TITLE + " = ?, " +
                                           DB_COLUMN_EPISODE_TITLE + " = ?, " +
                                           DB_COLUMN_DESCRIPTION + " = ?, " +
                                           DB_COLUMN_EPISODE_NUMBER + " = ?, " +
                                           DB_COLUMN_STAR_RATING + " = ?, " +
                                           DB_COLUMN_MPAA_RATING + " = ?, " +
                                           DB_COLUMN_RELEASE_YEAR + " = ?, " +
                                           DB_COLUMN_ORIGINAL_AIR_DATE + " = ?, " +
                                           DB_COLUMN_SERIES_ID + " = ?, " +
                                           DB_COLUMN_TYPE + " = ? " +
                                           "WHERE " +
                                           DB_COLUMN_PROGRAM_ID + " = ? ";
    public static final String DB_DELETE = "DELETE FROM " +
                                           DB_TABLE_NAME +
                                           " WHERE " +
                                           DB_COLUMN_PROGRAM_ID + " = ?";
    /**
     * upsertDB uses this only to test whether a row with the given ID exists.
     */
    public static final String DB_SELECT_ALL = "SELECT * FROM " +
                                               DB_TABLE_NAME +
                                               " WHERE " +
                                               DB_COLUMN_PROGRAM_ID + " = ?";

    public static final String DB_INDEX_SERIES_ID = "dvr_index_alt_series_id";
    /**
     * Index on alt_series_id; getCreateTableDB creates it after the table, and getDropTableDB
     * drops it before the table.
     */
    private static final String DB_INDEX_CREATE_SERIES_ID = "CREATE INDEX " + DB_INDEX_SERIES_ID +
                                                            " ON " +
                                                            DB_TABLE_NAME +
                                                            "(" +
                                                            DB_COLUMN_SERIES_ID +
                                                            ")";
    private static final String DB_INDEX_DROP_SERIES_ID = "DROP INDEX IF EXISTS " + DB_INDEX_SERIES_ID;

    /**
     * The prefix gives these columns names that other tables in the same query do not share;
     * program_id keeps its bare name.
     */
    public static final String DB_ALIAS_PREFIX = "DProgram_";
    public static final String DB_ALIAS_PROGRAM_ID = DB_COLUMN_PROGRAM_ID;
    public static final String DB_ALIAS_TITLE = DB_ALIAS_PREFIX + DB_COLUMN_TITLE;
    public static final String DB_ALIAS_EPISODE_TITLE = DB_ALIAS_PREFIX + DB_COLUMN_EPISODE_TITLE;
    public static final String DB_ALIAS_DESCRIPTION = DB_ALIAS_PREFIX + DB_COLUMN_DESCRIPTION;
    public static final String DB_ALIAS_EPISODE_NUMBER = DB_ALIAS_PREFIX + DB_COLUMN_EPISODE_NUMBER;
    public static final String DB_ALIAS_STAR_RATING = DB_ALIAS_PREFIX + DB_COLUMN_STAR_RATING;
    public static final String DB_ALIAS_MPAA_RATING = DB_ALIAS_PREFIX + DB_COLUMN_MPAA_RATING;
    public static final String DB_ALIAS_RELEASE_YEAR = DB_ALIAS_PREFIX + DB_COLUMN_RELEASE_YEAR;
    public static final String DB_ALIAS_ORIGINAL_AIR_DATE = DB_ALIAS_PREFIX + DB_COLUMN_ORIGINAL_AIR_DATE;
    public static final String DB_ALIAS_SERIES_ID = DB_ALIAS_PREFIX + DB_COLUMN_SERIES_ID;
    public static final String DB_ALIAS_TYPE = DB_ALIAS_PREFIX + DB_COLUMN_TYPE;

    /**
     * Select list that renames every column to its alias. A cursor passed to the Cursor
     * constructor must carry these aliased names, because that constructor looks each column up by
     * alias.
     */
    public static final String DB_SELECT_ALL_COLUMNS = DB_TABLE_NAME + "." + DB_COLUMN_PROGRAM_ID + " AS " + DB_COLUMN_PROGRAM_ID + ", " +
                                                       DB_TABLE_NAME + "." + DB_COLUMN_TITLE + " AS " + DB_ALIAS_TITLE + ", " +
                                                       DB_TABLE_NAME + "." + DB_COLUMN_EPISODE_TITLE + " AS " + DB_ALIAS_EPISODE_TITLE + ", " +
                                                       DB_TABLE_NAME + "." + DB_COLUMN_DESCRIPTION + " AS " + DB_ALIAS_DESCRIPTION + ", " +
                                                       DB_TABLE_NAME + "." + DB_COLUMN_EPISODE_NUMBER + " AS " + DB_ALIAS_EPISODE_NUMBER + ", " +
                                                       DB_TABLE_NAME + "." + DB_COLUMN_STAR_RATING + " AS " + DB_ALIAS_STAR_RATING + ", " +
                                                       DB_TABLE_NAME + "." + DB_COLUMN_MPAA_RATING + " AS " + DB_ALIAS_MPAA_RATING + ", " +
                                                       DB_TABLE_NAME + "." + DB_COLUMN_RELEASE_YEAR + " AS " + DB_ALIAS_RELEASE_YEAR + ", " +
                                                       DB_TABLE_NAME + "." + DB_COLUMN_ORIGINAL_AIR_DATE + " AS " + DB_ALIAS_ORIGINAL_AIR_DATE + ", " +
                                                       DB_TABLE_NAME + "." + DB_COLUMN_SERIES_ID + " AS " + DB_ALIAS_SERIES_ID + ", " +
                                                       DB_TABLE_NAME + "." + DB_COLUMN_TYPE + " AS " + DB_ALIAS_TYPE;


	//
	// DVRProgram
	//
    public DVRProgram(IDVRManager dvr, String tmsid, String seriesId, EProgrammingType type) {
        // Only the identity, series ID and type are set here; the text fields stay null and the
        // ratings and year stay 0.
        super(dvr, tmsid);
        _seriesID = seriesId;
        _type = type;
    }

    public DVRProgram(IDVRManager dvr,
                      String tmsid,
                      String title,
                      String episodeTitle,
                      String description,
                      String episodeNumber,
                      int starRating,
                      int mpaaRating,
                      int releaseYear,
                      Calendar originalAirDate,
                      String seriesId,
                      EProgrammingType type) {
        super(dvr, tmsid);
        // Goes through the setters, so these values follow the same rules as later changes.
        setTitle(title);
        setEpisodeTitle(episodeTitle);
        setDescription(description);
        setEpisodeNumber(episodeNumber);
        setStarRating(starRating);
        setMpaaRating(mpaaRating);
        setReleaseYear(releaseYear);
        setOriginalAirDate(originalAirDate);
        setSeriesID(seriesId);
        setType(type);
    }

	//
	// IDVRProgram
	//
	public void setTitle(String title)
	{
		// Clearing both caches makes the next getSearchableTitle or getSortableTitle call rebuild
		// its value from the new title.
		_title = title;
		_sortableTitle = null;
		_searchableTitle = null;
	}
	
	public String getTitle()
	{
		return _title;
	}
	
	public void setEpisodeTitle(String episodeTitle)
	{
		_episodeTitle = episodeTitle;
		// Clears both episode-title caches for the same reason setTitle clears the title caches.
		_sortableEpisodeTitle = null;
		_searchableEpisodeTitle = null;
	}
	
	public String getEpisodeTitle()
	{
		return _episodeTitle;
	}
	
	public void setDescription(String description)
	{
		_description = description;
		// The description has only a searchable form, so only that cache is cleared.
		_searchableDescription = null;
	}
	
	public String getDescription()
	{
		return _description;
	}
    public String getRecommendationId()
    {
        return _recommendationId;
    }

	public  String getTmsid() 
	{
		// The TMS ID is the identity stored by DVRRoot; getType and getSeriesID inspect its prefix
		// and length.
		return _identity;
	}

	public int compareTitle(IProgramBase compare)
	{
		// Delegates to ProgramBase so that DVR programs and guide programs compare by the same
		// rule.
		return ProgramBase.compareTitle(this, compare);
	}
	
	public int compareEpisodeTitle(IProgramBase compare)
	{
		return ProgramBase.compareEpisodeTitle(this, compare);
	}

    public boolean isEpisode() {
        boolean result = false;
        // getType may infer and store the type as a side effect. Shows and episodes count as
        // episodes; movies, sports and unknown types do not.
        EProgrammingType type = getType();
        if (type == EProgrammingType.PROGRAMMINGTYPE_SHOW
            || type == EProgrammingType.PROGRAMMINGTYPE_EPISODE) {
            result = true;
        }
        return result;
    }

    public void setSeriesID(String seriesId) {
        _seriesID = seriesId;
    }
    /**
     * A non-empty explicit series ID is returned as is. Otherwise, for shows and episodes with a
     * 14-character identity, the characters at indexes 2 to 9 are used: EP012345670001 yields
     * 01234567. In every other case the result is null.
     */
    public String getSeriesID() {
        String seriesId = null;

        if (_seriesID != null
            && _seriesID.length() > 0) {
            seriesId = _seriesID;
        }
        else {
            String tmsid = getTmsid();
            if (isEpisode() && tmsid != null && tmsid.length() == 14) {
                seriesId = getTmsid().substring(2, 10);
            }
        }
        return seriesId;
    }

	public boolean matchCategory(String category)
	{
		return false;
	}
	
	public String getPrimaryCategory()
	{
		return null;
	}
	
	public List<String> getCategories()
	{
		return null;
	}
	
	public List<String> getGenres()
	{
		return null;
	}

	public String getSearchableTitle()
	{
		if (_searchableTitle == null)
		{
			if (_title != null)
			{
				// Lowercased with the default locale, then stripped of accents, so Café becomes
				// cafe. While the title is null the cache stays null and the check runs again on
				// each call.
				_searchableTitle = getSearchableString(_title.toLowerCase(Locale.getDefault()));
			}
		}
		return _searchableTitle;
	}
	
	public String getSortableTitle()
	{
		if (_sortableTitle == null)
		{
			if (_title != null)
			{
				// Built from the searchable form, so the text passed to stripArticles is already
				// lowercase and free of accents.
				_sortableTitle = StringFormatters.stripArticles(getSearchableTitle());
			}
		}
		return _sortableTitle;
	}

	public String getSearchableDescription()
	{
		if (_searchableDescription == null)
		{
			if (_description != null)
			{
				// Same lowercase-and-strip pipeline as the title, cached until setDescription
				// clears it.
				_searchableDescription = getSearchableString(_description.toLowerCase(Locale.getDefault()));
			}
		}
		return _searchableDescription;
	}
	
	public String getSearchableEpisodeTitle()
	{
		if (_searchableEpisodeTitle == null)
		{
			if (_episodeTitle != null)
			{
				// Same pipeline again, cached until setEpisodeTitle clears it.
				_searchableEpisodeTitle = getSearchableString(_episodeTitle.toLowerCase(Locale.getDefault()));
			}
		}
		return _searchableEpisodeTitle;
	}
	
	public String getSortableEpisodeTitle()
	{
		if (_sortableEpisodeTitle == null)
		{
			if (_episodeTitle != null)
			{
				// As with the title, the sortable form is derived from the searchable one.
				_sortableEpisodeTitle = StringFormatters.stripArticles(getSearchableEpisodeTitle());
			}
		}
		return _sortableEpisodeTitle;
	}
	
	public List<? extends IShowingBase> getShowings()
	{
		return null;
	}
	
	public int getShowingsCount()
	{
		return 0;
	}
	
	public void setType(EProgrammingType type)
	{
		_type = type;
	}

	public EProgrammingType getType()
	{
		// Inference runs only when the type is unknown or its ordinal is at or past
		// PROGRAMMINGTYPE_INVALID, and the identity is 14 characters long. The first two letters
		// then pick the type, and anything unmatched becomes unknown. The result is stored back,
		// so a known type is inferred just once, while an unknown result is retried on every call.
		if ((_type == EProgrammingType.PROGRAMMINGTYPE_UNKNOWN || _type.ordinal() >= EProgrammingType.PROGRAMMINGTYPE_INVALID.ordinal())
			&& getTmsid() != null && getTmsid().length() == 14)
		{
			if (_identity.startsWith("SH")) // Show
			{
				_type = EProgrammingType.PROGRAMMINGTYPE_SHOW;
			}
			else if (_identity.startsWith("EP")) //Episode
			{
				_type = EProgrammingType.PROGRAMMINGTYPE_EPISODE;
			}
			else if (_identity.startsWith("MV")) //Movie
			{
				_type = EProgrammingType.PROGRAMMINGTYPE_MOVIE;
			}
			else if (_identity.startsWith("SP")) //Sports
			{
				_type = EProgrammingType.PROGRAMMINGTYPE_SPORTS;
			}
			else
			{
				_type = EProgrammingType.PROGRAMMINGTYPE_UNKNOWN; 
			}
		}
		return _type;
	}
	
	public int getMpaaRating()
	{
		return _mpaaRating;
	}
	
	public void setMpaaRating(int rating)
	{
		_mpaaRating = rating;
	}
	
	public int getStarRating()
	{
		return _starRating;
	}
	
	public void setStarRating(int rating)
	{
		_starRating = rating;
	}
	
	public int getReleaseYear()
	{
		return _releaseYear;
	}
	
	public void setReleaseYear(int year)
	{
		_releaseYear = year;
	}
	
	public Calendar getOriginalAirDate()
	{
		return _originalAirDate;
	}
	
	public void setOriginalAirDate(Calendar date)
	{
		_originalAirDate = date;
	}
	
	public ICastCrewBase getCastCrew()
	{
		return _castCrew;
	}
	
	public void setCastCrew(ICastCrewBase castCrew)
	{
		_castCrew = castCrew;
	}
	
	public String getEpisodeNumber()
	{
		return _episodeNumber;
	}
	
	public void setEpisodeNumber(String episodeNumber)
	{
		_episodeNumber = episodeNumber;
	}

	public int getSeasonNumber() {
		return 0;
	}

	public void setSeasonNumber(int seasonNumber) {

	}

	/**
	 * Overwrites the cache directly; a later setTitle clears it again. The four setters below work
	 * the same way.
	 */
	public void setSearchableTitle(String searchableTitle) {
		_searchableTitle = searchableTitle;
	}

	public void setSortableEpisodeTitle(String sortableEpisodeTitle) {
		_sortableEpisodeTitle = sortableEpisodeTitle;
	}

	public void setSearchableEpisodeTitle(String searchableEpisodeTitle) {
		_searchableEpisodeTitle = searchableEpisodeTitle;
	}

	public void setSearchableDescription(String searchableDescription) {
		_searchableDescription = searchableDescription;
	}
	
	public void setSortableTitle(String sortableTitle) {
		_sortableTitle = sortableTitle;
	}

	//
	// Internal
	//
	private String getSearchableString(String string) {
		// Lowercases again, then NFD splits each accented letter into a base letter plus combining
		// marks. The next line removes those marks, so é becomes e followed by an acute mark,
		// which leaves e.
		string = Normalizer.normalize(string.toLowerCase(Locale.getDefault()), Normalizer.Form.NFD);
		return string.replaceAll("\\p{InCombiningDiacriticalMarks}+", "");
	}

    /**
     * The table has to exist before its index, so the table statement comes first.
     */
    public static String[] getCreateTableDB() {
        String[] sqlStatements = {
            // Table
            DB_TABLE_CREATE,

            // Indexes
            DB_INDEX_CREATE_SERIES_ID,
        };

        return sqlStatements;
    }

    /**
     * Reverse of the creation order: the index is dropped before the table.
     */
    public static String[] getDropTableDB() {
        String[] sqlStatements = {
            // Indexes
            DB_INDEX_DROP_SERIES_ID,

            // Table
            DB_TABLE_DROP,
        };

        return sqlStatements;
    }

    public String upsertDB(ISQLiteManager sqliteManager) {
        // Writes at most once per instance. The first call queries by identity, inserts when no
        // row is found and updates otherwise, then caches the identity. Later calls just return
        // that key, so field changes made after the first call are not written by this method.
        if (_dbUpdatedKey == null) {
            String selectSQL = DB_SELECT_ALL;
            String[] selectArgs = {
                                   _identity,
                                  };
            Cursor cursor = sqliteManager.query(ISQLiteManager.DatabaseSelector.DatabaseDVR,
                                                selectSQL,
                                                selectArgs);
            boolean update = false;
            // A null cursor counts as no existing row, which leads to an insert.
            if (cursor != null) {
                update = cursor.moveToFirst();
                cursor.close();
            }

            if (!update) {
                _dbUpdatedKey = insertDB(sqliteManager);
            }
            else {
                _dbUpdatedKey = updateDB(sqliteManager);
            }
        }

        return _dbUpdatedKey;
    }

    private String insertDB(ISQLiteManager sqliteManager) {
        // The air date goes in as epoch milliseconds or NULL. Series ID and type come from their
        // getters, so inferred values are what gets stored, with the type saved as its enum
        // ordinal; reordering EProgrammingType constants would change how stored rows read back.
        sqliteManager.execSQL(ISQLiteManager.DatabaseSelector.DatabaseDVR,
                              DB_INSERT,
                              new Object[] {
                                            _identity,
                                            _title,
                                            _episodeTitle,
                                            _description,
                                            _episodeNumber,
                                            _starRating,
                                            _mpaaRating,
                                            _releaseYear,
                                            _originalAirDate != null ? _originalAirDate.getTimeInMillis() : null,
                                            getSeriesID(),
                                            getType().ordinal(),
                          });
        return _identity;
    }

    private String updateDB(ISQLiteManager sqliteManager) {
        // Same values as insertDB, with the identity moved to the end to fill the WHERE clause.
        sqliteManager.execSQL(ISQLiteManager.DatabaseSelector.DatabaseDVR,
                              DB_UPDATE,
                              new Object[] {
                                            _title,
                                            _episodeTitle,
                                            _description,
                                            _episodeNumber,
                                            _starRating,
                                            _mpaaRating,
                                            _releaseYear,
                                            _originalAirDate != null ? _originalAirDate.getTimeInMillis() : null,
                                            getSeriesID(),
                                            getType().ordinal(),
                                            _identity,
                          });
        return _identity;
    }

    public DVRProgram(IDVRManager dvr, Cursor cursor) {
        // Reads each column by its alias, so the cursor must come from a query that selects
        // DB_SELECT_ALL_COLUMNS. A NULL air date stays null, and the stored ordinal is turned back
        // into a type through EProgrammingType.get.
        this(dvr,
             cursor.getString(cursor.getColumnIndex(DB_ALIAS_PROGRAM_ID)),
             cursor.getString(cursor.getColumnIndex(DB_ALIAS_TITLE)),
             cursor.getString(cursor.getColumnIndex(DB_ALIAS_EPISODE_TITLE)),
             cursor.getString(cursor.getColumnIndex(DB_ALIAS_DESCRIPTION)),
             cursor.getString(cursor.getColumnIndex(DB_ALIAS_EPISODE_NUMBER)),
             cursor.getInt(cursor.getColumnIndex(DB_ALIAS_STAR_RATING)),
             cursor.getInt(cursor.getColumnIndex(DB_ALIAS_MPAA_RATING)),
             cursor.getInt(cursor.getColumnIndex(DB_ALIAS_RELEASE_YEAR)),
             cursor.isNull(cursor.getColumnIndex(DB_ALIAS_ORIGINAL_AIR_DATE)) ? null : calendarFromMs(cursor.getLong(cursor.getColumnIndex(DB_ALIAS_ORIGINAL_AIR_DATE))),
             cursor.getString(cursor.getColumnIndex(DB_ALIAS_SERIES_ID)),
             EProgrammingType.get(cursor.getInt(cursor.getColumnIndex(DB_ALIAS_TYPE))));
    }

    private static Calendar calendarFromMs(long timeMs) {
        // The calendar is built in the account's time zone before the instant is set, so its date
        // fields reflect that zone.
        Calendar cal = new GregorianCalendar(MoxiAccount.getTimeZone());
        cal.setTimeInMillis(timeMs);
        return cal;
    }
    public void bind(Cursor cursor)
    {

    }

}
