/*
 * Holds a program's title and episode title read from a cursor row. Searchable copies are set at
 * bind time, while sortable, article-stripped forms are computed lazily on first request. Calling
 * bind again resets those caches so they follow the new titles.
 */
package com.brivivik.whs.model.guide.protocols;

import android.database.Cursor;

import com.brivivik.whs.util.StringFormatters;
import com.brivivik.whs.util.db.ColumnHelper;

public abstract class EpisodicBase implements IEpisodicBase
{
	
	////////////////////////////////////////////////////////////////////////
	//  class
	////////////////////////////////////////////////////////////////////////

	public static final String		DB_COLUMN_PROGRAM_TITLE = "program_title";
	public static final String		DB_COLUMN_EPISODE_TITLE = "ep_title";


	////////////////////////////////////////////////////////////////////////
	//  instance
	////////////////////////////////////////////////////////////////////////

	protected String		_title					= null;
	protected String 		_episodeTitle			= null;
	protected String 		_sortableTitle			= null;
	protected String 		_sortableEpisodeTitle 	= null;
	protected String 		_searchableTitle		= null;
	protected String 		_searchableEpisodeTitle	= null;

	

	protected EpisodicBase()
	{
	}

	
	/*
	 * @return -	The title of the program without episode break down
	 * 
	 */
	public String getTitle()
	{
		return _title;
	}

	
	public String getSearchableTitle()
	{
		return _searchableTitle;
	}

	
	/**
	 * Caches the stripped title; if the stored result is null, the check passes again and
	 * stripping reruns on the next call.
	 */
	public String getSortableTitle()
	{
		if(_sortableTitle == null)
		{
			_sortableTitle	= StringFormatters.stripArticles(_title);
		}
		
		return _sortableTitle;
	}

	
	/*
	 * @return -	The episode portion of the title.
	 * 
	 */
	public String getEpisodeTitle()
	{
		return _episodeTitle;
	}

	
	public String getSearchableEpisodeTitle()
	{
		return _searchableEpisodeTitle;
	}
	
	
	/**
	 * Same lazy cache as getSortableTitle, applied to the episode portion.
	 */
	public String getSortableEpisodeTitle()
	{
		if(_sortableEpisodeTitle == null)
		{
			_sortableEpisodeTitle	= StringFormatters.stripArticles(_episodeTitle);
		}

		return _sortableEpisodeTitle;
	}


	/**
	 * Both titles default to null when their columns have no value.
	 */
	public void bind(Cursor cursor)
	{
		_title				= ColumnHelper.getCursorString(cursor, DB_COLUMN_PROGRAM_TITLE, null);
		_episodeTitle		= ColumnHelper.getCursorString(cursor, DB_COLUMN_EPISODE_TITLE, null);
		// Clearing the caches makes the sortable getters recompute from the newly bound titles
		// instead of returning values from a previous row.
		_sortableTitle		= null;
		_sortableEpisodeTitle	= null;
		// Searchable titles are the raw titles, unchanged.
		_searchableTitle			= _title;
		_searchableEpisodeTitle		= _episodeTitle;
	}


}
