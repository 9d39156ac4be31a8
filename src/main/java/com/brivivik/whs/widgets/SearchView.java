/*
 * Search bar and result list: the user picks a search field (title, keyword or cast and crew),
 * picks a sort kind and direction, and types a query, and the results appear in an expandable
 * list. Every user action goes out through a single ChangeListener: filter and sort changes are
 * reported first, then performSearch sends any new search text and asks for a reload. Loading
 * state is driven from outside by calling progressStart and then progressEnd, which switch between
 * the progress indicator, the result header and list, the no-match text and the too-many-results
 * notice. The text field is created here only below API 11; from API 11 on it comes from whatever
 * view is passed to setAlternateSearchText.
 */
package com.brivivik.whs.widgets;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.brivivik.whs.R;
import com.brivivik.whs.app.BaseApplication;
import com.brivivik.whs.util.ColorImageHelper;
import com.brivivik.whs.util.db.query.SearchQuery;
import com.brivivik.whs.views.tabs.adapters.SearchAdapter;

/**
 * Class for Search filter top bar
 */
public class SearchView extends LinearLayout implements View.OnClickListener
{
    // ------------------------------------------------------------------------------
    // Member Variables
    // ------------------------------------------------------------------------------

    /** Change listener */
    private ChangeListener _changeListener;
    
    /** Original search value */
    private String _originalValue;
    
    /** Search field property */
    private SearchQuery.SearchValueBy _searchValueBy;
    
    /** Sort type */
    private boolean _sortByTitle = true;
    
    /** Sort direction */
    private boolean _sortAsc = true;
    
    /** context */
    private Context _context;
    
    /** edit text */
    private SearchText _searchEditText;

    /** Data list results */
    private ExpandableListView _searchResults;
    
    /** Filter button */
    private RadioButton _searchFilterByTitle;
    /**
     * Together with the title button these make up the three filter choices; each one's click sets
     * the field used for the query and forces a search.
     */
    private RadioButton _searchFilterByKeyword;
    private RadioButton _searchFilterByCastAndCrew;
    
    /** The <code>View</code> that holds the search results information */
    private View _searchResultsHeader;
    
    /** count text (number of found results) */
    private TextView _countText;
    
    /** Time button */
    private RadioButtonCenter _timeButton;
    
    /** Title button */
    private RadioButtonCenter _alphaButton;
    
    /** Sort or filter button group to toggle images and sort direction type click events */
    private RadioGroup _sortGroup;
    /**
     * Hidden and shown together with the sort buttons, because sorting is not offered for cast and
     * crew searches.
     */
    private TextView _sortLabel;
    
    /**
     * Shown by progressStart only when the caller reports that the soft keyboard is present, and
     * always hidden again by progressEnd.
     */
    private LinearLayout _progress;
    
    /** View shown when there are too many results */
    private LinearLayout _limitText;
    
    /** no match text view */
    private TextView _noMatchesText;
    
    /** 
     * Main constructor 
     * @param context Activity context
     */
    public SearchView(Context context)
    {
    	// Passes null attributes, so both constructors go through the same inflation and view
    	// setup.
    	this(context, null);
    }
    
    /** 
     * Main constructor 
     * @param context Activity context
     * @param attrs XML resource attributes
     */
    public SearchView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        _context = context;
        
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View curView = inflater.inflate(R.layout.search_view, this, true);

        //setup the header views: edit text, buttons and counters
        if(Build.VERSION.SDK_INT < 11) {
            // Below API 11 the search field in this layout is wired up here. From API 11 on, its
            // row is hidden and _searchEditText stays null until setAlternateSearchText is called,
            // so getSearchString returns null until then.
            setupEditArea(curView);
        }
        else {
            View v = curView.findViewById(R.id.search_input_layout);
            v.setVisibility(GONE);
        }

        _searchFilterByTitle = (RadioButton) curView.findViewById(R.id.search_filter_by_title);
        _searchFilterByTitle.setTextColor(getColorStateListRadio());
        _searchFilterByTitle.setOnClickListener(this);
        
        _searchFilterByKeyword = (RadioButton) curView.findViewById(R.id.search_filter_by_keyword);
        _searchFilterByKeyword.setTextColor(getColorStateListRadio());
        _searchFilterByKeyword.setOnClickListener(this);
        
        _searchFilterByCastAndCrew = (RadioButton) curView.findViewById(R.id.search_filter_by_cast_and_crew);
        _searchFilterByCastAndCrew.setTextColor(getColorStateListRadio());
        _searchFilterByCastAndCrew.setOnClickListener(this);

        // setup the list results
        _searchResultsHeader = curView.findViewById(R.id.search_results_header);
        // The header, progress, no-match and limit views all start hidden; only progressEnd makes
        // the results side visible.
        _searchResultsHeader.setVisibility(GONE);
        
        _countText = (TextView) curView.findViewById(R.id.search_size_count);
        
        _sortGroup = (RadioGroup) curView.findViewById(R.id.search_sort_toggleGroup);
        _sortLabel = (TextView) curView.findViewById(R.id.search_sorted_by_title);

        _timeButton = (RadioButtonCenter) curView.findViewById(R.id.search_sort_time_rb);
        _timeButton.setOnClickListener(this);

        _alphaButton = (RadioButtonCenter) curView.findViewById(R.id.search_sort_alpha_rb);
        _alphaButton.setOnClickListener(this);
        
        // Progress indicator
        _progress = (LinearLayout) curView.findViewById(R.id.progress);
    	_progress.setVisibility(GONE);
    	
        // Add a no search results matching view for 0 results
        _noMatchesText = (TextView)curView.findViewById(R.id.search_no_result);
        _noMatchesText.setVisibility(GONE);
        
        _limitText = (LinearLayout)curView.findViewById(R.id.search_too_many_results);
        _limitText.setVisibility(GONE);

        // Setup the listview
        _searchResults = (ExpandableListView) curView.findViewById(R.id.search_results_view);
        ColorImageHelper.colorizeFastScrollThumb(_searchResults);
    }

    /**
     * Builds the text colours for the filter buttons: the brand colour when checked and the
     * unselected tab colour otherwise. The rows are matched in order, and the negative
     * state_checked row matches any unchecked state.
     */
    private ColorStateList getColorStateListRadio()
    {
    	int unCheckedColor = BaseApplication.getAppContext().getResources().getColor(R.color.overlay_tab_unselected_text_color);
        ColorStateList colorStateList = new ColorStateList(
                new int[][] {
                    new int[] {android.R.attr.state_checked},
                    new int[] {-android.R.attr.state_checked}
                },
                new int[] {
                	BaseApplication.getBrandColor(),
                	unCheckedColor
                }
             );
        return colorStateList;
    }
    
    /** 
     * Set the <code>View</code> to get the search text
     * @param view the <code>View</code>
     */
    public void setAlternateSearchText(View view)
    {
        // The given view must contain the search input, clear button and matching ids that
        // setupEditArea looks up.
        setupEditArea(view);
    }

    /** 
     * Set the adapter for the list result for this page
     * @param adapter The <code>SearchAdapter</code>
     */
    public void setAdapter(SearchAdapter adapter)
    {
        // The adapter's group and child click listeners are attached to the list, and the adapter
        // is given a reference to the list. The refresh and the fast-scroll setup come after that.
        _searchResults.setAdapter(adapter);
        _searchResults.setOnGroupClickListener(adapter.getGroupClickListener());
        _searchResults.setOnChildClickListener(adapter.getChildClickListener());
        
        adapter.setExpandableListView(_searchResults);
        adapter.notifyDataSetChanged();
        _searchResults.setFastScrollEnabled(true);
        _searchResults.setScrollingCacheEnabled(true);
    }
    
    /**
     * Set the change listener for this page
     * @param listener the <code>ChangeListener</code>
     */
    public void setChangeListener(ChangeListener listener)
    {
        _changeListener = listener;
    }

    /**
     * Hides every result view before the load starts. The progress indicator appears only when
     * bSoftKeyboardPresent is true; otherwise nothing from the results area is shown.
     */
    public void progressStart(boolean bSoftKeyboardPresent)
    {
    	_limitText.setVisibility(GONE);
        _noMatchesText.setVisibility(GONE);
        _searchResultsHeader.setVisibility(GONE);
        _searchResults.setVisibility(GONE);
        _progress.setVisibility(bSoftKeyboardPresent ? View.VISIBLE : GONE);
    }
    
    /**
     * Called when a load finishes. When there are children to display, the header and list are
     * shown along with the count, and the limit notice appears only if bMaxedResults is true. When
     * there are none, the no-match text appears only if bShowNoMatches is true.
     */
    public void progressEnd(boolean bHasDisplayableChildren, boolean bMaxedResults, boolean bShowNoMatches, long nMaxResults)
    {
    	_progress.setVisibility(GONE);
    	
        if(bHasDisplayableChildren)
        {
            // We have programs
            _noMatchesText.setVisibility(GONE);
            _searchResultsHeader.setVisibility(VISIBLE);
            _searchResults.setVisibility(VISIBLE);
            
            // The count shown is nMaxResults, formatted through the search_result_count string
            // resource.
            _countText.setText(String.format(_context.getString(R.string.search_result_count), nMaxResults));
            
            _limitText.setVisibility(bMaxedResults ? VISIBLE : GONE);
        }
        else
        {
            // We don't have results
            _noMatchesText.setVisibility(bShowNoMatches ? VISIBLE : GONE);
            _searchResultsHeader.setVisibility(GONE);
            _searchResults.setVisibility(GONE);
            _limitText.setVisibility(GONE);
        }
    }
    
    /** 
     * Set the search value 
     * @param value search value
     */
    public void setSearchValue(String value)
    {
        // The text field is null when no edit area has been set up; the value is still stored as
        // _originalValue.
        if(_searchEditText != null)
        {
            _searchEditText.setText(value);
        }
        // Storing the value as the last search means a later performSearch(false) with unchanged
        // text does not report it again as a new search value.
        _originalValue = value;
    }
    
    /** 
     * Set the search field which is used for the query 
     * @param searchValueBy Title, Keyword or Cast and Crew
     */
    public void setSearchValueBy(SearchQuery.SearchValueBy searchValueBy)
    {
    	// Only the matching radio button is checked here; the listener is told about the new field
    	// in updateSearchValueBy.
    	switch (searchValueBy) 
    	{
	    	case TITLE:
	            _searchFilterByTitle.setChecked(true);
	            break;
	        case KEYWORD:
	        	_searchFilterByKeyword.setChecked(true);
	            break;
	        case CAST_AND_CREW:
	        	_searchFilterByCastAndCrew.setChecked(true);
	            break;
	        default:
	        	_searchFilterByTitle.setChecked(true);
	            break;
    	}
        _searchValueBy = searchValueBy;
        // Tells the listener the new field and hides the sort controls when the field is cast and
        // crew.
        updateSearchValueBy();
    }
    
    /**
     * Applies a sort chosen from outside. It updates the sort buttons, notifies the listener,
     * forces a search and then scrolls the list back to its start.
     */
    public void setSort(boolean byTitle, boolean asc) 
    {
        _sortAsc = asc;
        _sortByTitle = byTitle;
    	
        updateSortFilterButtons();

        // Perform a search
        performSearch(true);
        // setSelectionAfterHeaderView moves the list to its first item after any header views.
        this._searchResults.setSelectionAfterHeaderView();
    }
    
    /**
     * Retrieve the current sort direction
     * @return true for ascending
     */
    public boolean getSortAsc()
    {
    	return _sortAsc;
    }
    
    public boolean getSortByTitle()
    {
    	return _sortByTitle;
    }
    
    /**
     * Hide the keyboard
     */
    private void hideSoftKeyboard()
    {
    	// The keyboard is hidden using this view's window token, so the call depends on the view
    	// being attached.
    	if(this.getContext() != null)
    	{
	    	InputMethodManager inputMethodManager = (InputMethodManager)this.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
	        if(inputMethodManager != null)
	        {
	        	inputMethodManager.hideSoftInputFromWindow(this.getWindowToken(), 0);
	        }
    	}
    }
    
    /**
     * Setup the edit area
     * @param curView 
     */
    private void setupEditArea(View curView)
    {
        // Raw input type is used, so suggestions are turned off without changing the editor's
        // other input settings.
        _searchEditText = (SearchText) curView.findViewById(R.id.search_input_edit);
        _searchEditText.setRawInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        Drawable d = getResources().getDrawable(R.drawable.search_icon_left);
        // setCompoundDrawables draws a drawable using its own bounds, so the bounds are set to the
        // intrinsic size first.
        d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
        _searchEditText.setCompoundDrawables(ColorImageHelper.colorize(d, false), null, null, null);
        // SearchText calls this when the Back key is released. The current text is then submitted
        // as a non-forced search, so it only counts as new if it differs from the last value.
        _searchEditText.addOnKeyPreImeListener(new SearchText.OnKeyPreImeListener()
        {
            @Override
            public boolean onKeyPreIme(int keyCode, KeyEvent event)
            {
                performSearch(false);
                return false;
            }
        });
        _searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
            {
                boolean performAction = false;
                // Only the IME search action is handled and returned true; any other action
                // returns false so the default handling still runs.
                if (actionId == EditorInfo.IME_ACTION_SEARCH)
                {
                    performAction = true;
                    performSearch(false);
                }
                return performAction;
            }
        });
        
        final ImageButton clearBtn = (ImageButton)curView.findViewById(R.id.search_clear_input_btn);
        clearBtn.setColorFilter(BaseApplication.getAppContext().getResources().getColor(R.color.gray));
        // Clearing sets the text and _originalValue to empty and tells the listener, but it does
        // not reload.
        clearBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                clearSearchValue();
            }
        });
        
        _searchEditText.addTextChangedListener(new TextWatcher() 
        {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) 
			{
				// The clear button is visible only while the field holds at least one character.
				clearBtn.setVisibility(s.length() > 0 ? View.VISIBLE : View.GONE);
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			@Override
			public void afterTextChanged(Editable s) {}
		});
    }
    
    /**
     * The active sort button shows an up or down arrow for the direction, and the other button
     * shows its plain icon. For example, sorting by time descending shows the plain alpha icon and
     * the time-down icon, with the time button checked. The listener then gets the sort kind and
     * then the direction.
     */
    private void updateSortFilterButtons() 
    {
        if (_sortByTitle) 
        {
            _timeButton.setButtonDrawable(R.drawable.sort_btn_time);
            _alphaButton.setButtonDrawable(_sortAsc ? R.drawable.sort_btn_a_up : R.drawable.sort_btn_a_down);
            _sortGroup.check(R.id.search_sort_alpha_rb);
        }
        else
        {
            _alphaButton.setButtonDrawable(R.drawable.sort_btn_a);
            _timeButton.setButtonDrawable(_sortAsc ? R.drawable.sort_btn_time_up : R.drawable.sort_btn_time_down);
            _sortGroup.check(R.id.search_sort_time_rb);
        }
        
        if (_changeListener != null) {
            _changeListener.sortByTitle(_sortByTitle);
            _changeListener.sortAsc(_sortAsc);
        }
    }
    
    private void hideSortGroup(boolean isCastAndCrew) {
    	// INVISIBLE rather than GONE keeps the space of the sort controls, so the header layout
    	// does not shift when switching to or from cast and crew.
    	_sortGroup.setVisibility(isCastAndCrew ? INVISIBLE : VISIBLE);
    	_sortLabel.setVisibility(isCastAndCrew ? INVISIBLE : VISIBLE);
    }
    
    private void updateSearchValueBy() 
    {
        if (_changeListener != null)
        {
            _changeListener.searchValueBy(_searchValueBy);
        }
        
        // The comparison is called on _searchValueBy, so it must already be set before this runs.
        hideSortGroup(_searchValueBy.equals(SearchQuery.SearchValueBy.CAST_AND_CREW));
    }
    
    /**
     * Get the current search string
     * @return The search string or null
     */
    public String getSearchString()
    {
        // Stays null when no text field has been set up; an empty field gives an empty string
        // instead.
        String search = null;
        if(_searchEditText != null && _searchEditText.getText() != null)
        {
            search = _searchEditText.getText().toString();
        }
        return search;
    }
    
    /**
     * Clear the search value
     */
    private void clearSearchValue()
    {
        setSearchValue("");
        if(_changeListener != null) {
            _changeListener.searchValueClear();
        }
    }
    
    /** 
     * Perform the search
     * @param forceUpdate force an update even if the current search string
     * is the same as last.
     */
    private void performSearch(boolean forceUpdate)
    {
        hideSoftKeyboard();

        boolean bUpdate = forceUpdate;
        String searchValue = getSearchString();
        // A null search string never updates _originalValue or reports a value, but a reload is
        // still requested using forceUpdate. Example: with the last value "news", the text "news"
        // and forceUpdate false, reload(false) is called; with the text "sport", the listener gets
        // searchValue("sport") and then reload(true).
        if(searchValue != null && (forceUpdate || !searchValue.equals(_originalValue)))
        {
            _originalValue = searchValue;
            bUpdate = true;
            if(_changeListener != null)
            {
                _changeListener.searchValue(searchValue);
            }
        }
        
        if(_changeListener != null)
        {
            _changeListener.reload(bUpdate);
        }
    }
    
    @Override
    public void onClick(View view) 
    {
        // Sort-button clicks and filter-button clicks both come here, because this view is the
        // click listener for all five radio buttons.
        int id = view.getId();
        if(R.id.search_sort_time_rb == id || R.id.search_sort_alpha_rb == id)
        {
            // The sort kind follows the clicked button. The direction flips only when that kind
            // was already the sort.
            boolean clickWasOnLabel = _sortByTitle;
            _sortByTitle = R.id.search_sort_alpha_rb == id;
            // Clicking the already selected sort button toggles the direction
            if(_sortByTitle == clickWasOnLabel)
            {
                // Example: sorted by title ascending, clicking the alpha button keeps title sort
                // and switches to descending. Clicking the time button instead switches to time
                // sort and keeps ascending.
                _sortAsc = !_sortAsc;
            }

            updateSortFilterButtons();

            // Perform a search
            performSearch(true);
            // After a sort change the list jumps back to its first item, because the order of the
            // rows has changed.
            _searchResults.setSelectionAfterHeaderView();
        }
        else if(R.id.search_filter_by_title == id || R.id.search_filter_by_keyword == id || R.id.search_filter_by_cast_and_crew == id)
        {
        	// Perform a search
        	if(R.id.search_filter_by_title == id)
        	{
        		_searchValueBy = SearchQuery.SearchValueBy.TITLE;
        	}
        	else if(R.id.search_filter_by_keyword == id)
        	{
        		_searchValueBy = SearchQuery.SearchValueBy.KEYWORD;
        	}
        	else if(R.id.search_filter_by_cast_and_crew == id)
        	{
        		_searchValueBy = SearchQuery.SearchValueBy.CAST_AND_CREW;
        	}
        	
        	// The listener learns the new field before the forced search, so the reload uses it.
        	updateSearchValueBy();
            performSearch(true);
        }
    }  
    

    public void expandGroup(int position)
    {
    	// The group is expanded only if it is not already open, so repeated calls leave it
    	// unchanged.
    	if(!_searchResults.isGroupExpanded(position))
    	{
        	_searchResults.expandGroup(position);
    	}
    }
    
    public void collapseGroup(int group)
    {
    	_searchResults.collapseGroup(group);
    }

    /**
     * Listener callback for the change
     */
    public interface ChangeListener
    {
        /**
         * Search value
         * @param value
         */
        void searchValue(String value);
        
        /**
         * Clear the search value
         */
        void searchValueClear();
        
        /**
         * Called from updateSearchValueBy whenever the field is set in code or by a filter click.
         */
        void searchValueBy(SearchQuery.SearchValueBy valueBy);
        
        /**
         * sortByTitle and sortAsc are always called as a pair, in that order, from
         * updateSortFilterButtons.
         */
        void sortByTitle(boolean value);
        
        void sortAsc(boolean value);
        
        /**
         * Reload the data
         * @param forceUpdate force an update even if the current search string
         * is the same as last.
         */
        void reload(boolean forceUpdate);


		/**
		 * Receives a search source together with a search string.
		 */
		void searchSource(SearchQuery.SearchSource source, String search);
    }
}
