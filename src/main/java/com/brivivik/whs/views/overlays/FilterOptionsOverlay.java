/*
 * Provides the shared options overlay with HD-only, favorites-only and streaming-only switches,
 * plus genre and rating spinners driven by a FilterController, and reports the choices to a
 * FilterOptionsListener. Start-up values come from fragment arguments, or from _filtersValues when
 * that holder exists. Saved instance state then overrides the switch values, and later taps change
 * them. Every switch toggle and spinner change goes through filterChanged, which pushes results at
 * once on non-phone devices. On phones nothing is pushed until onDestroyView, and the spinner
 * filter is sent only if it differs from the positions recorded at start. ShowOptionsFilter is the
 * parcelable carrier of the three switch flags.
 */
package com.brivivik.whs.views.overlays;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import com.brivivik.whs.R;
import com.brivivik.whs.app.AlertHandler;
import com.brivivik.whs.app.BaseApplication;
import com.brivivik.whs.app.MoxiDefaults;
import com.brivivik.whs.app.MoxiSharedPreferences;
import com.brivivik.whs.util.ColorImageHelper;
import com.brivivik.whs.util.ColorizeBrandColorHelper;
import com.brivivik.whs.util.db.ShowingFilter;
import com.brivivik.whs.util.usage.UsageTracker;
import com.brivivik.whs.views.utils.tabs.FilterController;

import java.util.ArrayList;

public abstract class FilterOptionsOverlay extends BaseOptionsOverlay {
    private static final String TAG = FilterOptionsOverlay.class.getSimpleName();
    /**
     * Keys are prefixed with this class's simple name, so they read like
     * "FilterOptionsOverlay.filter". Subclasses use them both for newInstance arguments and for
     * saved state.
     */
    protected static final String BUNDLE_KEY_FILTER = TAG + ".filter";
    protected static final String BUNDLE_KEY_HD = TAG + ".hdOnly";
    protected static final String BUNDLE_KEY_FAV = TAG + ".favOnly";
    protected static final String BUNDLE_KEY_STREAMING = TAG + ".streamingOnly";
    protected static final String BUNDLE_KEY_SORT_BY_TITLE = TAG + ".sort_by_title";
    protected static final String BUNDLE_KEY_SORT_ASC = TAG + ".sort_asc";

    /**
     * onFilter receives the spinner-based ShowingFilter and onShowOptionsFilter receives the three
     * switch flags. Both are called together from filterChanged or onDestroyView.
     */
    public static interface FilterOptionsListener {
        public void onFilter(ShowingFilter filter);

        public void onShowOptionsFilter(ShowOptionsFilter filter);
    }
    
    public static interface StationOptionsListener {
        public void onStationFilter(boolean hdOnly, boolean favOnly);
    }

    public static interface SortOptionsListener {
        public void onSort(boolean sortByTitle, boolean asc);
    }

    private View.OnClickListener _helpClickListener;

    /**
     * Created in onCreate. It is set to null in onCreateView when the layout has no header_filter,
     * and every later use checks for null.
     */
    protected FilterController _filterController;
    protected FilterOptionsListener _filterOptionsListener;
    protected View _guideView;
    protected Switch _favOnlyButton;

    protected StationOptionsListener _stationOptionsListener;
    protected TextView _editLineupTv;
    protected SortOptionsListener _sortOptionsListener;


    private Switch _hdOnlyButton;
    private Switch _streamingOnlyButton;
    private View _helpView;
    private View _clearButton;
    
    /**
     * Spinner positions captured when the start-up filter was applied. isFilterChanged compares
     * the live selections against these baselines.
     */
    private int _initialGenre = 0;
    private int _initialStarRating = 0;
    private int _initialMPAARating = 0;
    private int _initialTVRating = 0;


    /**
     * Created lazily in onSaveInstanceState on phones and cleared in onDestroy. While it is
     * non-null, initFilters and initShowFilterProperties prefer it over the arguments.
     */
    private FilterOptionsValue _filtersValues;

    
    /**
     * These flags start false, may be overwritten from the arguments or _filtersValues, and then
     * from savedInstanceState in onCreateView.
     */
    private boolean _isHDOnly = false;
    private boolean _isFavoritesOnly = false;
    protected boolean _isStreamingOnly = false;
    protected ViewGroup _recordedTvOptions;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Routes the controller's filter() callback to filterChanged, so spinner changes take the
        // same reporting path as switch toggles.
        _filterController = new FilterController(getActivity()) {
            
            @Override
            public void filter() {
                FilterOptionsOverlay.this.filterChanged();
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        Log.i(TAG, "onCreateView");

        View curView = super.onCreateView(inflater, container, savedInstanceState);

        // Only layouts with the header_filter section get spinners. For any other layout the
        // controller is dropped, so the spinner logic below and in later callbacks is skipped.
        if (curView.findViewById(R.id.header_filter) != null) {
            _filterController.attach(getActivity(), curView, savedInstanceState, this);
            setOnItemClickListener(_filterController);
        } else {
            _filterController = null;
        }

        // Arguments are applied before the switches are looked up, so the savedInstanceState
        // checks below can override them.
        Bundle arguments = getArguments();
        if (arguments != null) {
            initFilters(arguments);
            initShowFilterProperties(arguments);
        }
        _hdOnlyButton = (Switch) curView.findViewById(R.id.hd_only_switch);
        if (_hdOnlyButton != null) {
            ColorizeBrandColorHelper.setSwitchThumbDrawable(_hdOnlyButton);

            // Saved state wins over the arguments, so the user's last toggle survives recreation.
            if (savedInstanceState != null && savedInstanceState.containsKey(BUNDLE_KEY_HD)) {
                _isHDOnly = savedInstanceState.getBoolean(BUNDLE_KEY_HD);
            }

            // The checked state is set before the listener is attached, so restoring it does not
            // fire filterChanged.
            _hdOnlyButton.setChecked(_isHDOnly);
            _hdOnlyButton
                    .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            _isHDOnly = isChecked;
                            filterChanged();
                        }
                    });
        }

        // Favorites are only wired when the "mobile_epg_supported" preference is true. Otherwise
        // the row is hidden, but _isFavoritesOnly is not reset and keeps whatever the arguments
        // gave it.
        if (MoxiSharedPreferences.getInstance().getBoolean("mobile_epg_supported", false)) {
            _favOnlyButton = (Switch) curView.findViewById(R.id.favorites_only_switch);
            if (_favOnlyButton != null) {
                ColorizeBrandColorHelper.setSwitchThumbDrawable(_favOnlyButton);

                if (savedInstanceState != null && savedInstanceState.containsKey(BUNDLE_KEY_FAV)) {
                    _isFavoritesOnly = savedInstanceState.getBoolean(BUNDLE_KEY_FAV);
                }

                _favOnlyButton.setChecked(_isFavoritesOnly);
                _favOnlyButton
                        .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                // The usage event's category is the current "active_tab"
                                // preference, and its action is "favorites.filter.activate" or
                                // "favorites.filter.deactivate".
                                UsageTracker
                                        .getSharedTracker()
                                        .sendEventWithCategory(
                                                MoxiSharedPreferences.getInstance().getString(
                                                        "active_tab", null),
                                                String.format("favorites.filter.%s",
                                                        isChecked ? "activate" : "deactivate"),
                                                null, null);
                                _isFavoritesOnly = isChecked;
                                filterChanged();
                            }
                        });
            }
        } else {
            curView.findViewById(R.id.favorites_only).setVisibility(View.GONE);
        }

        _streamingOnlyButton = (Switch) curView.findViewById(R.id.streaming_only_switch);
        if (_streamingOnlyButton != null) {
            ColorizeBrandColorHelper.setSwitchThumbDrawable(_streamingOnlyButton);
            if (savedInstanceState != null && savedInstanceState.containsKey(BUNDLE_KEY_STREAMING)) {
                _isStreamingOnly = savedInstanceState.getBoolean(BUNDLE_KEY_STREAMING);
            }
            _streamingOnlyButton.setChecked(_isStreamingOnly);
            _streamingOnlyButton
                    .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            _isStreamingOnly = isChecked;
                            filterChanged();
                        }
                    });
        }

        // Check for the preference on whether to show the Streaming Only option
        boolean isEnabled = MoxiSharedPreferences.getInstance().getBoolean("mobile_stream_android",
                false);
        View _containerStreamingOnly = curView.findViewById(R.id.streaming_only);

        // Show or hide the Streaming Only option based on the preference. If it is
        // hidden, set the _isStreamingOnly to false as well.
        if (isEnabled) {
            _containerStreamingOnly.setVisibility(View.VISIBLE);
        } else {
            _containerStreamingOnly.setVisibility(View.GONE);
            _isStreamingOnly = false;
        }

        _helpView = curView.findViewById(R.id.help_rl);

        if (_helpView != null) {
            _helpClickListener = new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The view's context is fetched at click time rather than captured when the
                    // listener is built.
                    AlertHandler.handleHelp(getView().getContext());
                }
            };

            _helpView.setOnClickListener(_helpClickListener);
            // show the help only when a help URL is available
            _helpView.setVisibility(AlertHandler.getHelpUrl() != null
                    && !AlertHandler.getHelpUrl().isEmpty() ? View.VISIBLE : View.GONE);
        }

        _clearButton = curView.findViewById(R.id.btn_clear_filter);
        if (_clearButton != null) {
            _clearButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Clicking clear resets the spinner filter and closes the overlay. The
                    // switches are left as they are.
                    clearAll();
                }
            });
        }

        ImageView closeIcon = (ImageView) curView.findViewById(R.id.clear_all_close_icon);
        if (closeIcon != null) {
            // Tints the clear-all close icon with the app's gray color.
            Drawable aux = ColorImageHelper.colorize(closeIcon.getDrawable(),
                    BaseApplication.getAppContext().getResources().getColor(R.color.gray));

            closeIcon.setImageDrawable(aux);
        }
        // The guide row starts hidden here. Subclasses may show it again.
        _guideView = curView.findViewById(R.id.guide_rl);
        if (_guideView != null) {
            _guideView.setVisibility(View.GONE);
        }

        _editLineupTv = (TextView) curView.findViewById(R.id.edit_lineup_tv);
        _recordedTvOptions = (ViewGroup) curView.findViewById(R.id.recorded_tv_options);
        _recordedTvOptions.setVisibility(View.GONE);

        //Set the header and filter texts to the brand color
        setCorrectBrandColor(curView, R.id.guide);
        // setCorrectBrandColor skips ids that are missing from the inflated layout, so one list
        // serves every layout variant.
        setCorrectBrandColor(curView, R.id.filtering);
        setCorrectBrandColor(curView, R.id.show);
        setCorrectBrandColor(curView, R.id.current_source);
        setCorrectBrandColor(curView, R.id.current_genre);
        setCorrectBrandColor(curView, R.id.tv_any_star_rating);
        setCorrectBrandColor(curView, R.id.current_source);

        return curView;
    }

    private void setCorrectBrandColor(View parent, int id) {
        TextView textView = (TextView) parent.findViewById(id);
        if (textView != null) {
            textView.setTextColor(BaseApplication.getBrandColor());
        }
    }

    /**
     * Acts only when a filter argument is present. When _filtersValues holds a filter from an
     * earlier save, that filter is passed as the saved one so the spinners restore it, while the
     * argument filter still sets the baseline.
     */
    private void initFilters(Bundle arguments) {
        if (arguments.containsKey(BUNDLE_KEY_FILTER)) {
            ShowingFilter initFilter = arguments.getParcelable(BUNDLE_KEY_FILTER);
            
            setSpinnerSelectionsFromFilter(initFilter, _filtersValues == null ? null
                    : _filtersValues.get_filter());
        }
    }

    /**
     * With _filtersValues present, all three flags come from it. Otherwise each flag is
     * overwritten only when its own key is present in the arguments.
     */
    private void initShowFilterProperties(Bundle arguments) {
        if (_filtersValues != null) {
            _isHDOnly = (Boolean) _filtersValues.get_isHDOnly();
            _isFavoritesOnly = (Boolean) _filtersValues.get_isFavoritesOnly();
            _isStreamingOnly = (boolean) _filtersValues.get_isStreamingOnly();
        } else {
            if (arguments.containsKey(BUNDLE_KEY_HD)) {
                _isHDOnly = arguments.getBoolean(BUNDLE_KEY_HD);
            }
            if (arguments.containsKey(BUNDLE_KEY_FAV)) {
                _isFavoritesOnly = arguments.getBoolean(BUNDLE_KEY_FAV);
            }
            if (arguments.containsKey(BUNDLE_KEY_STREAMING)) {
                _isStreamingOnly = arguments.getBoolean(BUNDLE_KEY_STREAMING);
            }
        }
    }

    @Override
    public void onDestroyView() {
        Log.i(TAG, "onDestroyView");

        // On phones the listener hears about changes only here. The flags are always sent, and the
        // spinner filter is sent only when isFilterChanged reports a difference from the baseline.
        if (MoxiDefaults.defaults().isPhone() && _filterOptionsListener != null) {
            ShowOptionsFilter filter = new ShowOptionsFilter(_isHDOnly, _isFavoritesOnly,
                    _isStreamingOnly);
            _filterOptionsListener.onShowOptionsFilter(filter);
            if(_filterController != null && isFilterChanged()){            
              _filterOptionsListener.onFilter(_filterController.getFilter());
            }
        }

        if (_filterController != null) {
            // Detach comes after the filter is read above, because that read goes through the
            // controller.
            _filterController.detach();
        }

        super.onDestroyView();
    }
    
    /**
     * Checks if any filter item is different from its original value
     */
    public boolean isFilterChanged(){
      boolean changed = false;

      if(_filterController != null){
        if(_filterController.getGenreSelection() != _initialGenre)
          changed = true;
        
        if(_filterController.getStarRatingSelection() != _initialStarRating)
          changed = true;

        if(_filterController.getMPAARatingSelection() != _initialMPAARating)
          changed = true;
        
        if(_filterController.getTVRatingSelection() != _initialTVRating)
          changed = true;
      }
      return changed;
    }

    public boolean hasFilter() {
        // Defers to the current ShowingFilter's own hasFilter check, and returns false when there
        // is no controller.
        return _filterController != null ? _filterController.getFilter().hasFilter() : false;
    }

    /**
     * The baseline always reflects initFilter. With no saved filter, the spinners are set from
     * initFilter and the baseline is read back from the controller. With a saved filter, the
     * spinners show the saved choice while the baseline is worked out from initFilter by value
     * lookup.
     */
    protected void setSpinnerSelectionsFromFilter(ShowingFilter initFilter, ShowingFilter savedFilter) {
        if (_filterController != null){
          if(savedFilter == null){
            _filterController.updateSelectionsFromFilter(initFilter, true);
            
            _initialGenre = _filterController.getGenreSelection();
            _initialStarRating = _filterController.getStarRatingSelection();
            _initialMPAARating = _filterController.getMPAARatingSelection();
            _initialTVRating = _filterController.getTVRatingSelection();
          }
          else{
            _filterController.updateSelectionsFromFilter(savedFilter, true);
            
            _initialGenre = getPositionForGenre(initFilter.getGenre());
            // The star rating value is stored as-is and used as its spinner position.
            _initialStarRating = initFilter.getStarRating();
            _initialMPAARating = getPositionForTVAndMpaaRating(initFilter.getMpaaRating(), true);
            _initialTVRating = getPositionForTVAndMpaaRating(initFilter.getTvRating(), false);
          }
        }
    }
    
    /**
     * Searches the controller's genre values for "guide_categories_" plus the genre. For genre "x"
     * it looks for "guide_categories_x". It returns 0 for a null genre, no controller, or no
     * match.
     */
    private int getPositionForGenre(String genre) {
      int position = 0;
      
      if(genre != null && _filterController != null){
        String[] auxGenresValues = _filterController.getGenresValues();
        String s = "guide_categories_" + genre;
        
        for (int i = 0; i < auxGenresValues.length; i++)
          if(s.equals(auxGenresValues[i])){
            position = i;
            break;
          }
      }
      return position;
    }
    
    /**
     * Returns the index of the first entry in the MPAA or TV rating list whose int value equals
     * rating, or 0 when none matches or there is no controller.
     */
    private int getPositionForTVAndMpaaRating(int rating, Boolean isMpaaRating) {
      int position = 0;
      
      if(_filterController != null){
        ArrayList <Integer> auxArray;
        if (isMpaaRating){
          auxArray = _filterController.getMpaareatingValues();
          // sets default MPAA Rating selection for the spinner
          for (Integer ratingValue : auxArray) {
            if (ratingValue.intValue() == rating) {
                position = auxArray.indexOf(ratingValue);
                break;
            }
          }
        } else {
          auxArray = _filterController.getTvRatingValues();
          for (Integer item : auxArray){
            if (item.intValue() == rating) {
                position = auxArray.indexOf(item);
                break;
            }
          }
        }
      }
      return position;
    }

    protected void filterChanged() {
        // Only non-phone devices push on every change. Phones defer to onDestroyView.
        if (!MoxiDefaults.defaults().isPhone()) {

            if (_filterOptionsListener != null) {
                ShowOptionsFilter filter = new ShowOptionsFilter(_isHDOnly, _isFavoritesOnly,
                        _isStreamingOnly);
                _filterOptionsListener.onShowOptionsFilter(filter);
            }
            // The switch flags go out first, then the current spinner filter, on each toggle or
            // spinner change.
            if (_filterOptionsListener != null && _filterController != null) {
                _filterOptionsListener.onFilter(_filterController.getFilter());
            }
        }
    }

    protected void clearAll() {
        if (_filterController != null) {
            _filterController.resetFilter();
        }
        dismissOptions();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        Log.i(TAG, "onSaveInstanceState");

        if (_filterController != null) {
            // The controller writes its own state into outState. On phones, the filter it stored
            // under FilterController.BUNDLE_KEY_FILTER is read back and kept in _filtersValues, so
            // a rebuilt view in this same instance can restore it.
            _filterController.onSaveInstanceState(outState);
            // Save the genre,rating filter values:
            if(MoxiDefaults.defaults().isPhone()){
              ShowingFilter savedFilter = outState
                  .getParcelable(FilterController.BUNDLE_KEY_FILTER);
              if(_filtersValues == null)
                _filtersValues = new FilterOptionsValue();
              
              _filtersValues.set_filter(savedFilter);
            }
        }
        //Save HD, Favorites and Streaming values
        if(MoxiDefaults.defaults().isPhone()){
          if(_filtersValues == null)
            _filtersValues = new FilterOptionsValue();
          
          _filtersValues.set_isFavoritesOnly(_isFavoritesOnly);
          _filtersValues.set_isHDOnly(_isHDOnly);
          _filtersValues.set_isStreamingOnly(_isStreamingOnly);
        }
        // The flags are always written to outState as well, for onCreateView to restore on any
        // device.
        outState.putBoolean(BUNDLE_KEY_HD, _isHDOnly);
        outState.putBoolean(BUNDLE_KEY_FAV, _isFavoritesOnly);
        outState.putBoolean(BUNDLE_KEY_STREAMING, _isStreamingOnly);
    }

    @Override
    public void onDestroy() {
        Log.i(TAG, "onDestroy");
        // Clearing the holder here means only view rebuilds within this fragment instance reuse
        // it.
        _filtersValues = null;
        super.onDestroy();
    }

    /**
     * Parcelable carrier of the three switch flags.
     */
    public static class ShowOptionsFilter implements Parcelable {
        private boolean isHDOnly = false;
        private boolean isFavoritesOnly = false;
        private boolean isStreamingOnly = false;

        public ShowOptionsFilter(Parcel src) {

            // Reads the flags from indices 0 to 2 in the same order writeToParcel writes them (HD,
            // favorites, streaming), so both sides must change together.
            boolean[] val = src.createBooleanArray();
            this.isHDOnly = val[0];
            this.isFavoritesOnly = val[1];
            this.isStreamingOnly = val[2];
        }

        public ShowOptionsFilter(boolean hdOnly, boolean favoritesOnly, boolean streamingOnly) {
            this.isHDOnly = hdOnly;
            this.isFavoritesOnly = favoritesOnly;
            this.isStreamingOnly = streamingOnly;
        }

        public boolean get_isHDOnly() {
            return isHDOnly;
        }

        public boolean get_isFavoritesOnly() {
            return isFavoritesOnly;
        }

        public boolean get_isStreamingOnly() {
            return isStreamingOnly;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {

            boolean[] val = new boolean[] {
                    isHDOnly, isFavoritesOnly, isStreamingOnly
            };
            dest.writeBooleanArray(val);
        }

        public static final Creator<ShowOptionsFilter> CREATOR = new Creator<ShowOptionsFilter>() {
            public ShowOptionsFilter createFromParcel(Parcel source) {
                return new ShowOptionsFilter(source);
            }

            public ShowOptionsFilter[] newArray(int size) {
                return new ShowOptionsFilter[size];
            }
        };
    }
}
