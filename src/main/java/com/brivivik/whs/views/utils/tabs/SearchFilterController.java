/*
 * Extends the shared filter controller with a search-source choice: all, live TV, on demand or
 * recordings. The constructor builds the option list from feature flags, attach() binds the source
 * row and its label, and picking an item updates the shared ShowingFilter, the selected source,
 * its position and the label. The selection is tracked both as a SearchSource and as a position in
 * the option list, kept in step through getIndexOfSource(). Only the position goes into the
 * Bundle. setSelectedSource() has no effect until attach() has found the label.
 */
package com.brivivik.whs.views.utils.tabs;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.brivivik.whs.R;
import com.brivivik.whs.app.MoxiSharedPreferences;
import com.brivivik.whs.model.guide.filters.GuideFilter;
import com.brivivik.whs.model.guide.filters.SourceFilter;
import com.brivivik.whs.util.db.ShowingFilter;
import com.brivivik.whs.util.db.query.SearchQuery;

import java.util.ArrayList;

public abstract class SearchFilterController extends FilterController {

    private final static String TAG = SearchFilterController.class.getSimpleName();

    /**
     * Bundle key under which the selected position, not the source type, is stored.
     */
    private static final String BUNDLE_KEY_SOURCE = TAG + ".source";

    // Source filter key
    private View _sourceView;
    private TextView _sourceSelection;

    // Adapter for the source options
    private FilterItemAdapter _sourceAdapter;

    /**
     * Position in _sourceFilters. Position 0 is always the ALL entry because it is added first.
     */
    private int _sourceSelectedPos = 0;
    private SearchQuery.SearchSource _sourceSelected = SearchQuery.SearchSource.ALL;

    // Source filters - need references for the names when setting values
    private ArrayList<GuideFilter> _sourceFilters;

    /**
     * Constructor, sets up all the data for various widgets and listeners
     */
    public SearchFilterController(Context context) {
        super(context);

        MoxiSharedPreferences prefs = MoxiSharedPreferences.getInstance();

        // ALL is always present and the other entries depend on flags, so positions shift.
        // Example: live TV off, on demand on and recorded on gives 0 ALL, 1 ON_DEMAND, 2
        // RECORDINGS.
        _sourceFilters = new ArrayList<GuideFilter>();
        _sourceFilters.add(new SourceFilter(context.getString(R.string.search_source_all), 0, SearchQuery.SearchSource.ALL));
        if (prefs.getBoolean("mobile_epg_supported", false)) {
            _sourceFilters.add(new SourceFilter(context.getString(R.string.search_source_live_tv), 0, SearchQuery.SearchSource.TV));
        }
        if (prefs.getBoolean("mobile_vod_supported_dev", false)) {
            _sourceFilters.add(new SourceFilter(context.getString(R.string.search_source_on_demand), 0, SearchQuery.SearchSource.ON_DEMAND));
        }
        if(MoxiSharedPreferences.getInstance().getBoolean("mobile_dvr_supported", false)) {
            _sourceFilters.add(new SourceFilter(context.getString(R.string.search_source_recorded_tv), 0, SearchQuery.SearchSource.RECORDINGS));
        }

        _sourceAdapter = new FilterItemAdapter(context, android.R.layout.simple_spinner_item, _sourceFilters);
    }

    /**
     * Attaches the cross-tab filter controls to the appropriate view
     *
     * @param curView - The current view.
     * @param savedState - Saved state of the current view.
     * @param listener - The click listener passed on to the base controller.
     */
    @Override
    public void attach(Context context, View curView, Bundle savedState, View.OnClickListener listener) {
        super.attach(context, curView, savedState, listener);

        _sourceView = curView.findViewById(R.id.ll_source);
        // The adapter and title are stored as tags on the row, the same way onClick() stores the
        // current position before the base controller handles the click.
        _sourceView.setTag(R.id.options_adapter_tag, _sourceAdapter);
        _sourceView.setTag(R.id.options_title_tag, context.getResources().getString(R.string.search_source_label));
        _sourceView.setOnClickListener(this);
        _sourceSelection = (TextView)curView.findViewById(R.id.current_source);
    }

    /** {@inheritDoc} */
    @Override
    public void detach() {
        super.detach();

        // _sourceSelection is kept, so setSelectedSource() still updates the label after detach.
        _sourceView.setOnClickListener(null);
        _sourceView = null;
    }

    /** {@inheritDoc} */
    @Override
    public void onClick(View view) {
        if(view.getId() == _sourceView.getId()){
            // The tag is set before delegating, so the base handling sees the position that is
            // current at click time.
            view.setTag(R.id.options_list_selected_pos_tag, Integer.valueOf(_sourceSelectedPos));
        }

        super.onClick(view);
    }

    /** {@inheritDoc} */
    @Override
    public void onItemClick(AdapterView<?> adapter, View arg1, int position, long id) {
        // Source picks are recognized by adapter identity; clicks in other lists go straight to
        // the base class.
        if (adapter.getAdapter() == _sourceAdapter) {
            SourceFilter sourceFilter = (SourceFilter)_sourceAdapter.getItem(position);
            SearchQuery.SearchSource sourceType = sourceFilter.getSourceType();
            _showingFilter.setSource(sourceType);
            _sourceSelected = sourceType;
            // The position is recomputed from the source type rather than taken from the clicked
            // position, and the label text is read at that index.
            _sourceSelectedPos = getIndexOfSource(sourceType);
            _sourceSelection.setText(_sourceFilters.get(_sourceSelectedPos).getName());
        }
        super.onItemClick(adapter, arg1, position, id);
    }

    public SearchQuery.SearchSource getSourceSelection() {
        return _sourceSelected;
    }

    public void resetFilter() {
        // Computed before the reset, so the base class is told whether the selection actually
        // moved off ALL.
        boolean filterChanged = _sourceSelectedPos != 0;
        _sourceSelectedPos = 0;
        _sourceSelected = SearchQuery.SearchSource.ALL;
        // Before attach this only leaves the position at 0, because setSelectedSource() ignores
        // calls while the label is null.
        setSelectedSource(_sourceSelectedPos);
        super.resetFilter(filterChanged);
    }

    /**
     * Stores the values currently selected in the attached controls so they can be restored again
     * later
     */
    public void onSaveInstanceState(Bundle savedState) {
        super.onSaveInstanceState(savedState);
        // Only the position is stored, so its meaning depends on the same feature flags being set
        // at restore time.
        savedState.putInt(BUNDLE_KEY_SOURCE, _sourceSelectedPos);
    }

    /**
     * Restore the values of the attached controls that were previously saved with
     * onSaveInstanceState() into the default values for our object.
     *
     * @param savedState The saved state to restore
     */
    protected void onRestoreInstanceState(Bundle savedState) {
        super.onRestoreInstanceState(savedState);
        if (savedState != null) {
            // A missing key reads as 0, the ALL entry. _sourceSelected is not changed here.
            _sourceSelectedPos = savedState.getInt(BUNDLE_KEY_SOURCE);
            setSelectedSource(_sourceSelectedPos);
        }
    }
    
    public void setSelectedSource(int position) {
        // Without an attached label nothing happens, not even the position update. position must
        // be a valid index into _sourceFilters.
        if (_sourceSelection != null) {
            _sourceSelection.setText(_sourceFilters.get(position).getName());
            _sourceSelectedPos = position;
        }
    }

    public void updateSelectionsFromFilter(ShowingFilter showingFilter, boolean notifyPageChanged) {
        super.updateSelectionsFromFilter(showingFilter, notifyPageChanged);

        _sourceSelected = showingFilter.getSource();
        // A source that is not in the list maps to 0, so the label shows the ALL name while
        // _sourceSelected keeps the given source.
        _sourceSelectedPos = getIndexOfSource(_sourceSelected);
        _sourceSelection.setText(_sourceFilters.get(_sourceSelectedPos).getName());
    }

    private int getIndexOfSource(SearchQuery.SearchSource source) {
        // Types are compared by ordinal. The first match wins, and 0 is the fallback when nothing
        // matches.
        int ret = 0;
        for (int i = 0; i < _sourceFilters.size(); i++) {
            SourceFilter sourceFilter = (SourceFilter) _sourceFilters.get(i);
            if (sourceFilter.getSourceType().ordinal() == source.ordinal()) {
                ret = i;
                break;
            }
        }
        return ret;
    }
}
