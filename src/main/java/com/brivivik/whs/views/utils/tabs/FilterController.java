/*
 * Builds the four guide filter pickers (genre, star rating, TV rating and movie rating) from
 * preference arrays, and keeps a ShowingFilter in step with what the user picks. The constructor
 * loads each option list into a FilterItemAdapter. attach() then hangs each adapter, a title and a
 * choice mode on its container view as tags. Clicks on those views go through onClick, which adds
 * the current position before passing the view on. When the user picks an item, onItemClick
 * updates the shared _showingFilter, the selected position and the summary view, then calls the
 * subclass's filter(). Call the constructor first, then attach() before any selection or reset
 * method, because those methods write into the views that attach() finds.
 */
package com.brivivik.whs.views.utils.tabs;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.brivivik.whs.R;
import com.brivivik.whs.app.BaseApplication;
import com.brivivik.whs.app.MoxiSharedPreferences;
import com.brivivik.whs.model.guide.filters.GuideFilter;
import com.brivivik.whs.model.guide.filters.ProgramCategoryFilter;
import com.brivivik.whs.model.guide.filters.ProgramMPAARatingFilter;
import com.brivivik.whs.model.guide.filters.ProgramStarRatingFilter;
import com.brivivik.whs.model.guide.filters.ShowingTVRatingFilter;
import com.brivivik.whs.util.ColorImageHelper;
import com.brivivik.whs.util.ImageTextComponent;
import com.brivivik.whs.util.db.ShowingFilter;

import java.util.ArrayList;

public abstract class FilterController implements OnItemClickListener, OnClickListener {
	private static final String TAG = FilterController.class.getSimpleName();

	// bundle
	public static final String BUNDLE_KEY_FILTER = TAG + ".filter";

	/**
	 * Holds the criteria this controller owns; getFilter() and onSaveInstanceState hand out this
	 * same object, and a restored bundle replaces it.
	 */
	protected ShowingFilter						_showingFilter;

	// views
	private View								_genreView;
	private View								_starRatingView;
	private View								_starRatingAnyRatingView;
	private View								_starRatingSelectionParent;
	private ImageView							_starRatingSelection;
	private View								_tvRatingView;
	private View								_movieRatingView;
	private ImageTextComponent							_movieRatingSelection;
	private TextView							_genreSelection;
	private ImageTextComponent							_tvRatingSelection;

	// click listener
	private OnClickListener						_clickListener;

	// adapters
	private FilterItemAdapter					_genreTypeAdapter;
	private FilterItemAdapter					_starRatingAdapter;
	private FilterItemAdapter					_tvRatingAdapter;
	private FilterItemAdapter 					_movieRatingAdapter;

	// values
	private ArrayList<GuideFilter>				_genreFilters;
	/**
	 * Holds preference keys rather than display names; index i matches entry i of _genreFilters,
	 * and getPositionForGenre and onItemClick depend on that.
	 */
	private String[]							_genres;

	private ArrayList<GuideFilter>				_starRatingFilters;

	private ArrayList<GuideFilter>				_tvRatingFilters;
	/**
	 * Runs parallel to _tvRatingFilters: entry i is the rating value stored in the filter when
	 * item i is picked.
	 */
	private ArrayList<Integer>					_tvRatingValues;

	private ArrayList<GuideFilter>				_movieRatingFilters;
	private ArrayList<Integer>					_movieRatingValues;

	// positions
	private int									_genreSelectedPos;
	/**
	 * Each position indexes its own option list, and 0 means no restriction. The star position is
	 * also the star rating value itself, because onItemClick stores the position directly.
	 */
	private int									_starRatingSelectedPos;
	private int									_tvRatingSelectedPos;
	private int									_movieRatingSelectedPos;

	// misc
	private Context								_context;

	public FilterController(Context context) {
		Log.i(TAG, "create");

		_context = context;
		_genreSelectedPos = _starRatingSelectedPos = _tvRatingSelectedPos = _movieRatingSelectedPos = 0;

		_showingFilter = new ShowingFilter();

		MoxiSharedPreferences preferences = MoxiSharedPreferences.getInstance();

		_genreFilters = new ArrayList<GuideFilter>();
		// Each entry is a key that is resolved to a display name through the preferences, with
		// "unknown" used if the lookup fails.
		_genres = preferences.getStringArray("filters_root_genres", null);
		for (int i = 0; i < _genres.length; i++) {
			_genreFilters.add(new ProgramCategoryFilter(preferences.getString(_genres[i], "unknown"), 0));
		}
		_genreTypeAdapter = new FilterItemAdapter(context, android.R.layout.simple_spinner_item, _genreFilters);

		_starRatingFilters = new ArrayList<GuideFilter>();
		String[] starRatings = preferences.getStringArray("filters_star_ratings", null);
		for (int i = 0; i < starRatings.length; i++) {
			int color = BaseApplication.getBrandColor();

			// getIdentifier returns 0 when no drawable has that name, and
			// updateStarRatingSelection skips the icon in that case.
			_starRatingFilters.add(new ProgramStarRatingFilter(preferences.getArrayString(starRatings, i, "name", "unknown"),
					context.getResources().getIdentifier(preferences.getArrayString(starRatings, i, "image", "unknown"), "drawable", context.getPackageName()),
					color));
		}
		_starRatingAdapter = new FilterItemAdapter(context, android.R.layout.simple_spinner_item, _starRatingFilters);

		_tvRatingFilters = new ArrayList<GuideFilter>();
		// The key is built from the configured ratings system, so with the default the array read
		// is "filters_tv_us_ratings".
		String[] tvRatings = preferences.getStringArray(
				"filters_tv_" + preferences.getString("filters_tv_ratings_system", "us") + "_ratings", null);
		_tvRatingValues = new ArrayList<Integer>();
		for (int i = 0; i < tvRatings.length; i++) {
			_tvRatingValues.add(preferences.getArrayInteger(tvRatings, i, "rating", 0));
			_tvRatingFilters.add(new ShowingTVRatingFilter(preferences.getArrayString(tvRatings, i, "name", "unknown"),
					preferences.getArrayString(tvRatings, i, "short_name", "unknown"),
					context.getResources().getIdentifier(preferences.getArrayString(tvRatings, i, "image", "unknown"), "drawable", context.getPackageName()),
					BaseApplication.getBrandColor()));
		}
		// Forces the first entry, which is the "any" choice, to value 0, so a filter with TV
		// rating 0 maps back to position 0 and picking that entry stores 0.
		_tvRatingValues.set(0, 0);
		_tvRatingAdapter = new FilterItemAdapter(context, android.R.layout.simple_spinner_item, _tvRatingFilters);

		_movieRatingFilters = new ArrayList<GuideFilter>();
		String[] movieRatings = preferences.getStringArray(
				"filters_movie_" + preferences.getString("filters_movie_ratings_system", "mpaa") + "_ratings", null);
		_movieRatingValues = new ArrayList<Integer>();
		for (int i = 0; i < movieRatings.length; i++) {
			_movieRatingValues.add(preferences.getArrayInteger(movieRatings, i, "rating", 0));
			_movieRatingFilters.add(new ProgramMPAARatingFilter(preferences.getArrayString(movieRatings, i, "name", "unknown"),
					preferences.getArrayString(movieRatings, i, "short_name", "unknown"),
					context.getResources().getIdentifier(preferences.getArrayString(movieRatings, i, "image", "unknown"), "drawable", context.getPackageName()),
					BaseApplication.getBrandColor()));
		}
		_movieRatingAdapter = new FilterItemAdapter(context, android.R.layout.simple_spinner_item, _movieRatingFilters);
		// Does the same for the movie list. The adapter holds only the filters and not these
		// values, so running this after the adapter is built is fine.
		_movieRatingValues.set(0, 0);
	}

	/**
	 * Binds the layout's four picker views. The genre view gets no choice-mode tag, unlike the
	 * three rating views. The listener passed in is called after this controller's own onClick
	 * work.
	 */
	public void attach(Context context, View curView, Bundle savedInstanceState, OnClickListener clickListener) {
		Log.i(TAG, "attach");
		_clickListener = clickListener;

		_genreView = curView.findViewById(R.id.ll_tv_genres);
		_genreView.setTag(R.id.options_adapter_tag, _genreTypeAdapter);
		_genreView.setTag(R.id.options_title_tag, context.getString(R.string.filters_root_genres_title));
		_genreView.setOnClickListener(this);

		_starRatingAnyRatingView = curView.findViewById(R.id.tv_any_star_rating);

		_starRatingSelectionParent = curView.findViewById(R.id.ll_star_rating_selected);
		_starRatingView = curView.findViewById(R.id.ll_star_rating);
		_starRatingView.setTag(R.id.options_adapter_tag, _starRatingAdapter);
		_starRatingView.setTag(R.id.options_title_tag, context.getString(R.string.filters_star_ratings_title));
		_starRatingView.setTag(R.id.options_list_selected_mode_tag, ListView.CHOICE_MODE_MULTIPLE);
		_starRatingView.setOnClickListener(this);

		_tvRatingView = curView.findViewById(R.id.ll_tv_rating);
		_tvRatingView.setTag(R.id.options_adapter_tag, _tvRatingAdapter);
		_tvRatingView.setTag(R.id.options_title_tag, context.getString(R.string.filters_tv_ratings_title));
		_tvRatingView.setTag(R.id.options_list_selected_mode_tag, ListView.CHOICE_MODE_SINGLE);
		_tvRatingView.setOnClickListener(this);

		_movieRatingView = curView.findViewById(R.id.ll_movie_rating);
		_movieRatingView.setTag(R.id.options_adapter_tag, _movieRatingAdapter);
		_movieRatingView.setTag(R.id.options_title_tag, context.getString(R.string.filters_movie_ratings_title));
		_movieRatingView.setTag(R.id.options_list_selected_mode_tag, ListView.CHOICE_MODE_SINGLE);
		_movieRatingView.setOnClickListener(this);

		_genreSelection = (TextView)curView.findViewById(R.id.current_genre);
		_starRatingSelection = (ImageView)curView.findViewById(R.id.current_star_rating);
		_tvRatingSelection = (ImageTextComponent)curView.findViewById(R.id.current_tv_rating);
		_movieRatingSelection = (ImageTextComponent)curView.findViewById(R.id.current_movie_rating);

		// Runs last because updateSelectionsFromFilter writes into the selection views found
		// above.
		onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Only the four container views are released; the selection views and _clickListener stay
	 * referenced.
	 */
	public void detach() {
		Log.i(TAG, "detach");
		_genreView.setOnClickListener(null);
		_starRatingView.setOnClickListener(null);
		_tvRatingView.setOnClickListener(null);
		_movieRatingView.setOnClickListener(null);

		_genreView = null;
		_starRatingView = null;
		_tvRatingView = null;
		_movieRatingView = null;
	}

	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			ShowingFilter filter = savedInstanceState.getParcelable(BUNDLE_KEY_FILTER);

			if (filter != null) {
				_showingFilter = filter;

				updateSelectionsFromFilter(_showingFilter, false);
			}
		}
	}

	/**
	 * Copies the given filter into _showingFilter, then works out each position from the given
	 * filter and refreshes all four summary views. The star rating is used directly as a list
	 * index.
	 */
	public void updateSelectionsFromFilter(ShowingFilter filter, boolean forceFilter) {
		_showingFilter.updateFrom(filter);
		
		String genre = filter.getGenre();
		_genreSelectedPos = getPositionForGenre(genre);
		_starRatingSelectedPos = filter.getStarRating();
		// A rating with no matching value falls back to position 0, the "any" entry.
		_tvRatingSelectedPos = getPositionForTVAndMpaaRating(filter.getTvRating(), false);
		_movieRatingSelectedPos = getPositionForTVAndMpaaRating(filter.getMpaaRating(), true);
		
		_genreSelection.setText(_genreFilters.get(_genreSelectedPos).getName());
		updateStarRatingSelection(_starRatingSelectedPos, _starRatingFilters.get(_starRatingSelectedPos).getColor());
		_movieRatingSelection.setValue(_movieRatingFilters.get(_movieRatingSelectedPos).getShortName(), _movieRatingFilters.get(_movieRatingSelectedPos).getIconResourceId(),BaseApplication.getBrandColor());
		_tvRatingSelection.setValue(_tvRatingFilters.get(_tvRatingSelectedPos).getShortName(), _tvRatingFilters.get(_tvRatingSelectedPos).getIconResourceId(), BaseApplication.getBrandColor());
	}

	/**
	 * Adds the prefix back that onItemClick strips, so genre "X" matches the key
	 * "guide_categories_X". A null or unknown genre gives 0.
	 */
	private int getPositionForGenre(String genre) {
		if (genre != null) {
			genre = "guide_categories_" + genre;

			for (int i = 0; i < _genres.length; i++) {
				if (genre.equals(_genres[i])) {
					return i;
				}
			}
		}

		return 0;
	}

	/**
	 * Linear search over the chosen value list that returns the first matching index. Because of
	 * the set(0, 0) calls in the constructor, value 0 always resolves to position 0.
	 */
	private int getPositionForTVAndMpaaRating(int rating, Boolean isMovieRating) {
		int count = 0;
		ArrayList<Integer> auxArray;
		if (isMovieRating)
			auxArray = _movieRatingValues;
		else
			auxArray = _tvRatingValues;

		for (Integer curValue : auxArray) {
			if (curValue == rating) {
				return count;
			}

			count++;
		}

		return 0;
	}

	public void onSaveInstanceState(Bundle outState) {
		outState.putParcelable(BUNDLE_KEY_FILTER, getFilter());
	}

	@Override
	public void onClick(View v) {
		// Matches by view id and stores that picker's current position in a tag, so the listener
		// can read it together with the adapter, title and mode tags set in attach().
		if (v.getId() == _genreView.getId()) {
			v.setTag(R.id.options_list_selected_pos_tag, _genreSelectedPos);
		} else if (v.getId() == _starRatingView.getId()) {
			v.setTag(R.id.options_list_selected_pos_tag, _starRatingSelectedPos);
		} else if (v.getId() == _tvRatingView.getId()) {
			v.setTag(R.id.options_list_selected_pos_tag, _tvRatingSelectedPos);
		} else if (v.getId() == _movieRatingView.getId()) {
			v.setTag(R.id.options_list_selected_pos_tag, _movieRatingSelectedPos);
		}

		if (_clickListener != null) {
			_clickListener.onClick(v);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (parent.getAdapter() == _genreTypeAdapter) {
			// Position 0 clears the genre. Any other position strips the "guide_categories_"
			// prefix from the key, so "guide_categories_X" is stored as "X".
			_showingFilter.setGenre(position == 0 ? null : _genres[position].substring("guide_categories_".length()));
			_genreSelectedPos = position;

			_genreSelection.setText(_genreFilters.get(_genreSelectedPos).getName());
		} else if (parent.getAdapter() == _starRatingAdapter) {
			// Stores the list index itself as the star rating, for example the third item
			// (position 2) gives rating 2.
			_showingFilter.setStarRating(position);
			_starRatingSelectedPos = position;

			updateStarRatingSelection(_starRatingSelectedPos, _starRatingFilters.get(_starRatingSelectedPos).getColor());
		} else if (parent.getAdapter() == _tvRatingAdapter) {
			// Maps the list position to its configured rating value instead of storing the index.
			_showingFilter.setTvRating(_tvRatingValues.get(position));
			_tvRatingSelectedPos = position;
			
			_tvRatingSelection.setValue(_tvRatingFilters.get(_tvRatingSelectedPos).getShortName(), _tvRatingFilters.get(_tvRatingSelectedPos).getIconResourceId(), BaseApplication.getBrandColor());
		} else if (parent.getAdapter() == _movieRatingAdapter) {
			_showingFilter.setMpaaRating(_movieRatingValues.get(position));
			_movieRatingSelectedPos = position;

			_movieRatingSelection.setValue(_movieRatingFilters.get(_movieRatingSelectedPos).getShortName(), _movieRatingFilters.get(_movieRatingSelectedPos).getIconResourceId(),BaseApplication.getBrandColor());
		}

		// Runs for every item click, even when the adapter matches none of the four branches.
		filter();
	}

	/**
	 * Position 0 shows the "any rating" label and hides the icon holder. A higher position shows
	 * that entry's icon, tinted only when color is non-zero; an icon id of 0 leaves the previous
	 * image in place.
	 */
	private void updateStarRatingSelection(int position, int color) {
		if (position > 0) {
			_starRatingAnyRatingView.setVisibility(View.GONE);
			_starRatingSelectionParent.setVisibility(View.VISIBLE);

			int iconId = _starRatingFilters.get(position).getIconResourceId();
			if (iconId != 0) {
				Drawable drawable = _context.getResources().getDrawable(iconId);
				if (color != 0) {
					ColorImageHelper.colorize(drawable, color);
				}
				_starRatingSelection.setImageDrawable(drawable);
			}
		} else {
			_starRatingAnyRatingView.setVisibility(View.VISIBLE);
			_starRatingSelectionParent.setVisibility(View.GONE);
		}
	}

	/**
	 * Subclasses apply _showingFilter here. It is called after each item click, and by resetFilter
	 * only when something changed.
	 */
	public abstract void filter();

	public ShowingFilter getFilter() {
		return _showingFilter;
	}

	public int getGenreSelection() {
		return _genreSelectedPos;
	}

	public int getStarRatingSelection() {
		return _starRatingSelectedPos;
	}

	public int getMPAARatingSelection() {
		return _movieRatingSelectedPos;
	}

	public int getTVRatingSelection() {
		return _tvRatingSelectedPos;
	}

	public void resetFilter() {
		resetFilter(false);
	}

	/**
	 * Sets every position back to 0, refreshes the summaries and clears _showingFilter. filter()
	 * runs only if updateUI is true or at least one position was non-zero beforehand, so resetting
	 * an already cleared state does no filtering.
	 */
	public void resetFilter(boolean updateUI) {
		boolean update = updateUI || (_genreSelectedPos != 0);

		_genreSelectedPos = 0;
		_genreSelection.setText(_genreFilters.get(_genreSelectedPos).getName());

		update |= (_movieRatingSelectedPos != 0);
		_movieRatingSelectedPos = 0;
		_movieRatingSelection.setValue(_movieRatingFilters.get(_movieRatingSelectedPos).getShortName(), _movieRatingFilters.get(_movieRatingSelectedPos).getIconResourceId(),BaseApplication.getBrandColor());

		update |= (_tvRatingSelectedPos != 0);
		_tvRatingSelectedPos = 0;
		_tvRatingSelection.setValue(_tvRatingFilters.get(_tvRatingSelectedPos).getShortName(), _tvRatingFilters.get(_tvRatingSelectedPos).getIconResourceId(), BaseApplication.getBrandColor());

		update |= (_starRatingSelectedPos != 0);
		_starRatingSelectedPos = 0;
		updateStarRatingSelection(_starRatingSelectedPos, 0);

		_showingFilter.reset();

		if (update) {
			filter();
		}
	}

	public String[] getGenresValues() {
		return _genres;
	}

	/**
	 * Returns the internal list itself, so changes made by callers affect position lookups.
	 */
	public ArrayList<Integer> getMpaareatingValues() {
		return _movieRatingValues;
	}
	
	public ArrayList<Integer> getTvRatingValues() {
		return _tvRatingValues;
	}
}
