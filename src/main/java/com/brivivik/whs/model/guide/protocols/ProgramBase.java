/*
 * Represents a guide program loaded from one database cursor row. bind reads the program's
 * columns; when the row's flag columns ask for it, bind then runs further queries keyed by the
 * program id to load cast/crew, category ids and genre names. Category ids are resolved against
 * the GuideCategories instance to give labels, either one primary label or the set of root labels.
 * Static comparisons order programs by collator-compared title then episode title, or the reverse,
 * with null titles placed after non-null ones.
 */
package com.brivivik.whs.model.guide.protocols;

import android.database.Cursor;

import com.brivivik.whs.app.MoxiDefaults;
import com.brivivik.whs.model.guide.epg.model.GuideCategories;
import com.brivivik.whs.model.guide.epg.model.IGuideCategories;
import com.brivivik.whs.util.db.ColumnHelper;
import com.brivivik.whs.util.db.ISQLiteManager;
import com.brivivik.whs.util.db.SQLiteManagerFactory;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class ProgramBase extends EpisodicBase implements IProgramBase
{
	//
	// Column Names
	//
	public static final String DB_COLUMN_PROGRAM_ID         = "program_id";
	public static final String DB_COLUMN_TMS_ID             = "program_tmsid";
	public static final String DB_COLUMN_PROGRAM_DESC       = "program_descr";
	public static final String DB_COLUMN_PROGRAMMING_TYPE   = "program_type";
	public static final String DB_COLUMN_EPISODE_NUMBER = "episode_number";
	public static final String DB_COLUMN_SEASON_NUMBER = "season_number";
	public static final String DB_COLUMN_SERIES_ID = "alt_series_id";
	public static final String DB_COLUMN_MPAA_RATING        = "mpaa_rating";
	public static final String DB_COLUMN_STAR_RATING        = "star_rating";
	public static final String DB_COLUMN_RELEASE_YEAR       = "release_year";
	public static final String DB_COLUMN_BIND_CATEGORIES    = "program_bind_cat";
	public static final String DB_COLUMN_BIND_GENRES        = "program_bind_genre";
	public static final String DB_COLUMN_BIND_CASTCREW      = "program_bind_castcrew";
	public static final String DB_COLUMN_RECOMMENDATION_ID  = "recommendation_id";

	/**
	 * Delegates to compareTitle, so sorting with it orders programs by title, then by episode
	 * title.
	 */
	public static Comparator<IProgramBase> TitleSort        = new Comparator<IProgramBase>()
															{
																public int compare(
																	IProgramBase program1,
																	IProgramBase program2)
																{
																	return program1.compareTitle(program2);
																}
															};

	/**
	 * Shared by every instance. bind reads the recommendation column only if this was set to true
	 * before bind ran; programs bound earlier keep a null recommendation id.
	 */
	private static boolean                 s_recommendationSupported = false;

	private String                         _identity        = null;
	protected String                       _tmsId           = null;
	protected String                       _description     = null;
	private String                         _searchableDescription;
	protected String                       _episodeNumber   = null;
	protected int                          _season_number   = 0;
	protected String                       _seriesID;
	protected int                          _programmingType;
	/**
	 * These start at -1. bind passes 0 as the fallback for the MPAA column and -1 for the star
	 * rating and release year.
	 */
	protected int                          _mpaaRating      = -1;
	protected int                          _starRating      = -1;
	protected int                          _releaseYear     = -1;
	/**
	 * Holds leaf category ids, not labels, as added by bindCategories; _genres holds genre text
	 * rather than ids.
	 */
	protected List<String>                 _categories      = new ArrayList<String>();
	protected List<String>                 _genres          = new ArrayList<String>();
	protected ICastCrewBase                _castCrew        = null;

	protected String                       _recommendationId           = null;
	
	protected ProgramBase()
	{
		// Created up front so getCastCrew has an object for bindCastCrew to bind rows into.
		_castCrew = new CastCrewBase();
	}

	public String getIdentity()
	{
		return _identity;
	}

	public String getTmsid()
	{
		return _tmsId;
	}

	public void setTitle(String title)
	{
		// _title is inherited from EpisodicBase.
		this._title = title;
	}

	public void setEpisodeTitle(String episodeTitle)
	{
		this._episodeTitle = episodeTitle;
	}

	public String getDescription()
	{
		return _description;
	}

	public void setDescription(String description)
	{
		this._description = description;
	}

	/**
	 * @return the _searchableDescription
	 */
	public String getSearchableDescription()
	{
		return _searchableDescription;
	}

	public String getEpisodeNumber()
	{
		return _episodeNumber;
	}

	public void setEpisodeNumber(String episodeNumber)
	{
		this._episodeNumber = episodeNumber;
	}

	public int getSeasonNumber()
	{
		return _season_number;
	}

	public void setSeasonNumber(int seasonNumber)
	{
		this._season_number = seasonNumber;
	}

	public boolean isEpisode()
	{
		boolean result = false;
		EProgrammingType type = getType();
		// Both SHOW and EPISODE count as episodic; every other type gives false.
		if (type.equals(EProgrammingType.PROGRAMMINGTYPE_SHOW)
			|| type.equals(EProgrammingType.PROGRAMMINGTYPE_EPISODE))
		{
			result = true;
		}

		return result;
	}

	public int getMpaaRating()
	{
		return _mpaaRating;
	}

	public int getStarRating()
	{
		return _starRating;
	}

	public int getReleaseYear()
	{
		return _releaseYear;
	}

	public void setReleaseYear(int releaseYear)
	{
		this._releaseYear = releaseYear;
	}

	/**
	 * Looks up the program's categories in the guide categories and returns
	 * the label of the first one without a parent category, or of the first
	 * one found if none is a root category. getCategories() instead returns
	 * the root category of every leaf category.
	 * 
	 * @return the primary category label, or null if there is none
	 */
	public String getPrimaryCategory()
	{
		IGuideCategories.IGuideCategory result = null;
		String catLabel;
		Map<String, IGuideCategories.IGuideCategory> categories =
			GuideCategories.getInstance()
				.getCategoriesByIdentity();
		// The first category looked up is kept as a fallback, and the loop stops at the first
		// category without a parent. For example, with ids [x, y] where x has a parent and y does
		// not, the result is y's label; if neither is a root, it is x's label.
		for (String leafCategoryId : _categories)
		{
			IGuideCategories.IGuideCategory category = categories.get(leafCategoryId);
			if (result == null)
				result = category;

			if (null == category.getParentCategory())
			{
				result = category;
				break;
			}
		}

		// An empty category list leaves result null, so the method returns null.
		catLabel = result == null ? null : result.getLabel();
		return catLabel;
	}

	public List<String> getCategories()
	{
		// The set collapses duplicates: two leaves under the same root add that root's label only
		// once.
		Set<String> all = new HashSet<String>();

		if (_categories != null)
		{
			Map<String, IGuideCategories.IGuideCategory> categories =
				GuideCategories.getInstance()
					.getCategoriesByIdentity();
			for (String leafCategoryId : _categories)
			{
				IGuideCategories.IGuideCategory category = categories.get(leafCategoryId);

				// Each leaf is replaced by its topmost ancestor before its label is taken.
				category = getRootCategory(category);
				all.add(category.getLabel());
			}
		}

		// The list follows HashSet iteration order, not the order of _categories.
		List<String> allUnique = new ArrayList<String>(all);
		return allUnique;
	}

	public List<String> getGenres()
	{
		return _genres;
	}

	private IGuideCategories.IGuideCategory getRootCategory(
		IGuideCategories.IGuideCategory leafCategory)
	{
		// Each call climbs one parent and stops at the category that has no parent.
		IGuideCategories.IGuideCategory parentCategory = leafCategory.getParentCategory();
		return parentCategory != null ? getRootCategory(parentCategory) : leafCategory;
	}

	public String getSeriesID()
	{
		return _seriesID;
	}

	public EProgrammingType getType()
	{
		// bind stores 0 here when the column is absent.
		return EProgrammingType.get(_programmingType);
	}

	public ICastCrewBase getCastCrew()
	{
		return _castCrew;
	}

	public boolean matchCategory(String cat)
	{
		boolean match = false;

		// Compares against the stored leaf ids, so cat must be a category id; a parent of a stored
		// leaf does not match.
		for (String category : _categories)
		{
			if (category.equals(cat))
			{
				match = true;
				break;
			}
		}

		return match;
	}

	// ~ Database Methods
	// ------------------------------------------------------------------------
	public String upsertDB(ISQLiteManager sqliteManager)
	{
		// TODO: Implement
		return null;
	}

	public void bind(Cursor cursor)
	{
		// Runs first so the inherited fields are filled before this class reads its own columns.
		super.bind(cursor);

		// Must be set before the bind helpers below run, because each helper passes getIdentity()
		// as its query parameter.
		_identity = ColumnHelper.getCursorString(cursor, DB_COLUMN_PROGRAM_ID, null);
		_tmsId = ColumnHelper.getCursorString(cursor, DB_COLUMN_TMS_ID, null);
		_programmingType = ColumnHelper.getCursorInteger(cursor, DB_COLUMN_PROGRAMMING_TYPE, 0);
		_description = ColumnHelper.getCursorString(cursor, DB_COLUMN_PROGRAM_DESC, null);
		_episodeNumber =  ColumnHelper.getCursorString(cursor, DB_COLUMN_EPISODE_NUMBER, null);
		_season_number =  ColumnHelper.getCursorInteger(cursor, DB_COLUMN_SEASON_NUMBER, 0);
		_seriesID =  ColumnHelper.getCursorString(cursor, DB_COLUMN_SERIES_ID, null);
		_mpaaRating = ColumnHelper.getCursorInteger(cursor, DB_COLUMN_MPAA_RATING, 0);
		_starRating = ColumnHelper.getCursorInteger(cursor, DB_COLUMN_STAR_RATING, -1);
		_releaseYear = ColumnHelper.getCursorInteger(cursor, DB_COLUMN_RELEASE_YEAR, -1);

		// With a false fallback, a row without the flag column skips the extra query.
		boolean bindCastCrew = ColumnHelper.getCursorBoolean(cursor, DB_COLUMN_BIND_CASTCREW, false);
		if (bindCastCrew)
		{
			bindCastCrew();
		}

		boolean bindCategories = ColumnHelper.getCursorBoolean(cursor, DB_COLUMN_BIND_CATEGORIES, false);
		if (bindCategories)
		{
			bindCategories();
		}

		boolean bindGenres = ColumnHelper.getCursorBoolean(cursor, DB_COLUMN_BIND_GENRES, false);
		if (bindGenres)
		{
			bindGenres();
		}

		if (s_recommendationSupported)
		{
			_recommendationId = ColumnHelper.getCursorString(cursor, DB_COLUMN_RECOMMENDATION_ID, null);
		}
	}
	
	public String getRecommendationId()
	{
		return _recommendationId;
	}
	
	public static void setRecommendationSupported(boolean supported)
	{
		s_recommendationSupported = supported;
	}

	private void bindCastCrew()
	{
		String commandText =
			"SELECT Castcredit.cast_person_id as _id, Castcredit.cast_person_id as cast_crew_id, "
				+ "Cast_Person.first_name as cast_first_name, Cast_Person.last_name as cast_last_name, "
				+ "Cast_Role.cast_role as cast_role "
				+ "FROM Program INNER JOIN Castcredit ON Castcredit.program_id = Program.program_id "
				+ "INNER JOIN Cast_Person ON Cast_Person.cast_person_id = Castcredit.cast_person_id "
				+ "INNER JOIN Cast_Role ON Cast_Role.cast_role_id = Castcredit.cast_role_id "
				+ "WHERE (Program.program_id = ?)";
		// The program id fills the single placeholder in the query.
		Cursor cursor =
			SQLiteManagerFactory
				.getSQLiteManager()
				.query(ISQLiteManager.DatabaseSelector.DatabaseAll,
					commandText, new String[]
					{ getIdentity() });

		if (cursor != null)
		{
			// Cast/crew is bound only when at least one row exists, and it receives the cursor
			// positioned on the first row.
			if (cursor.moveToFirst())
			{
				getCastCrew().bind(cursor);
			}
			// The cursor is closed as soon as the cast/crew bind returns, so it is not kept past
			// this call.
			cursor.close();
		}
	}

	private void bindCategories()
	{
		// The ORDER BY sets the order of _categories, which decides the fallback label in
		// getPrimaryCategory.
		String commandText =
			"SELECT Category.category_id as category_id, Category.category_parent_id as category_parent_id, Category.category_description as category_description "
				+ "FROM Program INNER JOIN Program_Category ON Program_Category.program_id = Program.program_id "
				+ "INNER JOIN Category ON Category.category_id = Program_Category.category_id "
				+ "WHERE (Program.program_id = ?) "
				+ "ORDER BY Category.category_parent_id";

		Cursor cursor =
			SQLiteManagerFactory
				.getSQLiteManager()
				.query(ISQLiteManager.DatabaseSelector.DatabaseAll,
					commandText, new String[]
					{ getIdentity() });

		if (cursor != null)
		{
			// Starting from before the first row, this reads every row and appends ids without
			// clearing earlier entries.
			while (cursor.moveToNext())
			{
				_categories.add(ColumnHelper.getCursorString(cursor, "category_id", null));
			}
			cursor.close();
		}
	}

	private void bindGenres()
	{
		// Genres are sorted in SQL with the LOCALE_COLLATOR collation, so _genres keeps that
		// order; getGenres returns this same list.
		String commandText =
			"SELECT Genre.genre_id as genre_id, Genre.genre_text as genre_text "
				+ "FROM Program INNER JOIN Program_Genre ON Program_Genre.program_id = Program.program_id "
				+ "INNER JOIN Genre ON Genre.genre_id = Program_Genre.genre_id "
				+ "WHERE (Program.program_id = ?) " + "ORDER BY Genre.genre_text COLLATE LOCALE_COLLATOR";

		Cursor cursor =
			SQLiteManagerFactory
				.getSQLiteManager()
				.query(ISQLiteManager.DatabaseSelector.DatabaseAll,
					commandText, new String[]
					{ getIdentity() });

		if (cursor != null)
		{
			while (cursor.moveToNext())
			{
				_genres.add(ColumnHelper.getCursorString(cursor, "genre_text", null));
			}
			cursor.close();
		}
	}

	public static int compareTitle(IProgramBase compare1, IProgramBase compare2)
	{
		int result;
		// The locale collator is fetched on each call, so comparisons follow the current defaults.
		Collator collator = MoxiDefaults.defaults().getLocaleCollator();

		// compare the titles, if the same then compare the episode titles
		String title1 = compare1.getSortableTitle();
		String title2 = compare2.getSortableTitle();

		// A null title sorts after a non-null one: a null title1 with title2 "A" gives 1, and two
		// nulls tie.
		if (title1 == null && title2 == null)
		{
			result = 0;
		}
		else if (title1 == null)
		{
			result = 1;
		}
		else if (title2 == null)
		{
			result = -1;
		}
		else
		{
			result = collator.compare(title1, title2);
		}

		// Episode titles are compared only when the main titles tie. For example, "News"/"Late"
		// against "News"/null gives -1, so the entry with an episode title comes first.
		if (result == 0)
		{
			// titles are the same, compare the episode titles
			title1 = compare1.getSortableEpisodeTitle();
			title2 = compare2.getSortableEpisodeTitle();

			if (title1 == null && title2 == null)
			{
				result = 0;
			}
			else if (title1 == null)
			{
				result = 1;
			}
			else if (title2 == null)
			{
				result = -1;
			}
			else
			{
				result = collator.compare(title1, title2);
			}
		}

		return result;
	}

	/**
	 * Mirrors compareTitle with the keys swapped: episode titles decide first, titles break ties,
	 * and nulls again sort last.
	 */
	public static int compareEpisodeTitle(IProgramBase compare1, IProgramBase compare2)
	{
		int result;
		Collator collator = MoxiDefaults.defaults().getLocaleCollator();

		// compare the episode titles, if the same then compare the titles
		String title1 = compare1.getSortableEpisodeTitle();
		String title2 = compare2.getSortableEpisodeTitle();

		if (title1 == null && title2 == null)
		{
			result = 0;
		}
		else if (title1 == null)
		{
			result = 1;
		}
		else if (title2 == null)
		{
			result = -1;
		}
		else
		{
			result = collator.compare(title1, title2);
		}

		if (result == 0)
		{
			// episode titles are the same, compare the titles
			title1 = compare1.getSortableTitle();
			title2 = compare2.getSortableTitle();

			if (title1 == null && title2 == null)
			{
				result = 0;
			}
			else if (title1 == null)
			{
				result = 1;
			}
			else if (title2 == null)
			{
				result = -1;
			}
			else
			{
				result = collator.compare(title1, title2);
			}
		}

		return result;
	}

	/**
	 * Passes this as the first argument, so a negative result means this program sorts before
	 * compare.
	 */
	public int compareTitle(IProgramBase compare)
	{
		return compareTitle(this, compare);
	}

	public int compareEpisodeTitle(IProgramBase compare)
	{
		return compareEpisodeTitle(this, compare);
	}

}
