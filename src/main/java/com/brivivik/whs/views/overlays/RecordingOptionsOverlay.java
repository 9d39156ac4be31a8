/*
 * Shows the recording options for one showing or for a series inside a details overlay, and lets
 * the user change and save them. newInstance stores a RecordingOptionsParcel in the fragment
 * arguments, and onCreate copies its fields into this instance. onCreateView then decides whether
 * edits go to a separate options object or to the parcel's own object. It builds one spinner for
 * each option whose bit is set in the display mask and hides the other rows. When the update
 * button is pressed, onClick writes every visible spinner back into the edited options. save then
 * closes the overlay and passes the new and original options to the host activity, which onAttach
 * requires to implement the listener interface.
 */
package com.brivivik.whs.views.overlays;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.brivivik.whs.R;
import com.brivivik.whs.app.MoxiDefaults;
import com.brivivik.whs.app.MoxiSharedPreferences;
import com.brivivik.whs.model.dvr.recordings.DVRRecordingOptions;
import com.brivivik.whs.model.dvr.recordings.IDVRRecording;
import com.brivivik.whs.model.dvr.recordings.IDVRRecordingOptions;
import com.brivivik.whs.model.dvr.recordings.IDVRSeriesOptions;
import com.brivivik.whs.model.guide.protocols.IShowingBase;
import com.brivivik.whs.util.ColorizeBrandColorHelper;
import com.brivivik.whs.util.usage.ITrackableView;
import com.brivivik.whs.util.usage.UsageTracker;
import com.brivivik.whs.views.overlays.adapters.RecordingOptionsSpinnerAdapter;
import com.brivivik.whs.views.utils.RecordingOptionsParcel;
import com.brivivik.whs.widgets.ProgramImage;

/**
 * RecordingOptionsOverlay
 * 
 * extends DetailsOverlay such that recording information is immediately visible
 * and recording options are changeable and savable. 
 * 
 * this overlay is launched using a RecordingOptionsParcel which 
 * provides the constructed overlay with the necessary info to function.
 */
public class RecordingOptionsOverlay extends DetailsOverlay implements View.OnClickListener, ITrackableView {
    private static final String TAG = RecordingOptionsOverlay.class.getSimpleName();
    
    public static final String DVROPTIONS_KEY_TITLE = "title";
        
    public static final String DVROPTIONS_KEY_DISPLAY = "display_flags";
        
    public static final String DVROPTIONS_KEY_ORIGINAL = "original_options";    
    public static final String DVROPTIONS_KEY_COPY = "editing_copy";
    
    public static final String DVROPTIONS_KEY_SAVE = "save_title";
    
    public static final String DVROPTIONS_KEY_TIMES = "time_slots";
    
    public static final String DVROPTIONS_KEY_PROGRAM_ART_URL = "program_art_url";
    
    /**
     * Argument key under which newInstance stores the parcel and onCreate reads it back.
     */
    private static final String BUNDLE = "bundle";

    /**
     * Powers of two, so they can be OR-ed into one mask: START|KEEP = 1|4 = 5 shows only the start
     * and keep rows.
     */
    public static final int DVROPTIONS_DISPLAY_FLAG_START = 1;
    public static final int DVROPTIONS_DISPLAY_FLAG_STOP = 2;
    public static final int DVROPTIONS_DISPLAY_FLAG_KEEP = 4;
    public static final int DVROPTIONS_DISPLAY_FLAG_LIMIT = 8;
    public static final int DVROPTIONS_DISPLAY_FLAG_ACCEPT = 16;
    public static final int DVROPTIONS_DISPLAY_FLAG_TIMES = 32;
    public static final int DVROPTIONS_DISPLAY_FLAG_PRIORITY = 64;
    
    /**
     * -1 has every bit set in two's complement, so each flag test in onCreateView passes.
     */
    public static final int DVROPTIONS_DISPLAY_ALL = -1;
    
    // this is the static ctor for the RecordingOptionsOverlay.
    // it is constructed with a RecordingOptionsParcel
    // which has some static properties and an instance of IDVRRecordingOptions which should reflect the 
    // options for a given show or series.
    public static RecordingOptionsOverlay newInstance(RecordingOptionsParcel rp) {
        RecordingOptionsOverlay frag = new RecordingOptionsOverlay();
        Bundle args = new Bundle();
        // Putting the parcel in the fragment arguments keeps it available to onCreate, also when
        // the framework recreates the fragment.
        args.putParcelable(BUNDLE, rp);
        frag.setArguments(args);
        return frag;
    }
    
    
    private String _title;
    /**
     * Bit mask of DVROPTIONS_DISPLAY_FLAG_* values taken from the parcel; it decides which spinner
     * rows are built.
     */
    private int _display;
    
    /**
     * _options is the parcel's object, and _originalOptions is the same reference. _newOptions
     * receives the spinner writes. When _editCopy is false it is that same reference too, so the
     * listener gets one object twice, already changed.
     */
    private IDVRRecordingOptions _options;
    private IDVRRecordingOptions _newOptions;
    private IDVRRecordingOptions _originalOptions;
    
    private IDVRRecording _recording;
    
    /**
     * When true, edits go to the object returned by DVRRecordingOptions.optionsFromOptions instead
     * of straight into the parcel's options.
     */
    private boolean _editCopy;
    
    private Button _updateButton;
    private String _saveTitle;
    
    /**
     * Each spinner stays null when its row is hidden; onClick relies on that null to skip writing
     * that option.
     */
    private Spinner _startSpinner;
    private Spinner _stopSpinner;
    private Spinner _keepSpinner;
    private Spinner _episodeLimitSpinner;
    private Spinner _acceptsSpinner;
        
    private String _programTmsid;    
    /**
     * Ordinal of DVRShowingStatus, turned back into the enum with values()[ordinal], so it must be
     * a valid index into that enum.
     */
    private int _recordingStatusOrdinal;
    private TextView _headerTitle;
    /**
     * The host activity, cast in onAttach and called from save.
     */
    private OnRecordingOptionsChangeListener _callBack;
    
    
    /**
     * The hosting activity must implement this; it receives the edited and original options when
     * the user saves.
     */
    public interface OnRecordingOptionsChangeListener {
        void onRecordingOptionsUpdated(IDVRRecordingOptions newOptions, IDVRRecordingOptions oldOptions);
    }
    

    /**
     * Unpacks the parcel into fields. With no arguments, every field keeps its Java default,
     * including _display = 0, which hides all option rows.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.i(TAG, "onCreate");

        super.onCreate(savedInstanceState);

        Bundle data = getArguments();

        if (null != data) {
            RecordingOptionsParcel pRecording = data.getParcelable(BUNDLE);          
            
            _programTmsid = pRecording._programTmsid;
            _recordingStatusOrdinal = pRecording._recordingStatus;
                        
            _title = pRecording._title;
            _saveTitle = pRecording._saveTitle;
            
            _display = pRecording._visibleOptions;
            _editCopy = pRecording._editCopy;
            _options = pRecording._options;
            _recording = pRecording._recording;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        Log.i(TAG, "onCreateView");

        View view = super.onCreateView(inflater, container, savedInstanceState);

        // set up recording options display..        
        _originalOptions = _options;
        _newOptions = null;
        
        // Spinner positions below are read from _newOptions, so they show the current values of
        // whichever object will be edited.
        if (_editCopy) {
            _newOptions = DVRRecordingOptions.optionsFromOptions(_originalOptions);
        } else {
            _newOptions = _originalOptions;
        }
        
        // A row is built only if its bit is set. For _display = 5, 5&1 = 1 builds the start
        // spinner and 5&2 = 0 hides the stop row. The initial position is the enum index of the
        // current offset.
        if ((_display & DVROPTIONS_DISPLAY_FLAG_START) != 0) {
            _startSpinner = setupSpinner(view, R.id.options_start_spinner, R.array.pref_dvr_recording_default_start, IDVRRecordingOptions.DVRRecordingStartOption.toIndex(_newOptions.getStartOffset()));
        } else {
            hideSpinnerRow(view, R.id.options_start_tr);
            _startSpinner = null;
        }
        
        if ((_display & DVROPTIONS_DISPLAY_FLAG_STOP) != 0) {
            _stopSpinner = setupSpinner(view, R.id.options_stop_spinner, R.array.pref_dvr_recording_default_stop, IDVRRecordingOptions.DVRRecordingStopOption.toIndex(_newOptions.getStopOffset()));
        } else {
            hideSpinnerRow(view, R.id.options_stop_tr);
            _stopSpinner = null;
        }

        if ((_display & DVROPTIONS_DISPLAY_FLAG_KEEP) != 0) {
            _keepSpinner = setupSpinner(view, R.id.options_keep_spinner, R.array.pref_dvr_recording_default_keep, IDVRRecordingOptions.DVRRecordingKeepOption.toIndex(_newOptions.getKeep()));
        } else {
            hideSpinnerRow(view, R.id.options_keep_tr);
            _keepSpinner = null;
        }

        _headerTitle = (TextView)view.findViewById(R.id.header_title);
        
        // Only series options get the episode-limit and accepts rows, and only if their flags are
        // set. For single-showing options both rows are hidden whatever the mask says.
        if (_newOptions instanceof IDVRSeriesOptions) {
            _headerTitle.setText(getString(R.string.recording_options_label_series));

            // On phones the in-layout header is hidden, and the title moves to a custom action bar
            // view whose back label pops the back stack.
            if (MoxiDefaults.defaults().isPhone()) {
                _headerTitle.setVisibility(View.GONE);

                LayoutInflater mInflater = LayoutInflater.from(getActivity());

                View mCustomView = mInflater.inflate(
                        R.layout.custom_action_bar_layout, null);

                //Back Button
                final TextView mBackTextView = (TextView) mCustomView
                        .findViewById(R.id.overlay_back);

                mBackTextView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        popBackStack(true);
                    }
                });

                //Title
                final TextView mTitleTextView = (TextView) mCustomView
                        .findViewById(R.id.overlay_title);

                mTitleTextView.setText(R.string.recording_options_label_series);

                getActivity().getActionBar().setCustomView(mCustomView);
                getActivity().getActionBar().setDisplayShowCustomEnabled(true);
            }

            if ((_display & DVROPTIONS_DISPLAY_FLAG_LIMIT) != 0) {
                // The cast holds because this branch runs only when _newOptions is an
                // IDVRSeriesOptions.
                _episodeLimitSpinner = setupSpinner(view, R.id.options_episode_limit_spinner, R.array.pref_dvr_recording_default_episode_limits, IDVRSeriesOptions.DVRSeriesLimitOption.toIndex(((IDVRSeriesOptions)_newOptions).getLimit()));
            } else {
                hideSpinnerRow(view, R.id.options_episode_limit_tr);
                _episodeLimitSpinner = null;
            }

            if ((_display & DVROPTIONS_DISPLAY_FLAG_ACCEPT) != 0) {
                // Repeats map to position 1 when true and 0 when false; onClick reverses this by
                // testing position == 1.
                _acceptsSpinner = setupSpinner(view, R.id.options_accepts_spinner, R.array.pref_dvr_recording_default_accept, (((IDVRSeriesOptions)_newOptions).getRepeats()?1:0));
            } else {
                hideSpinnerRow(view, R.id.options_accepts_tr);
                _acceptsSpinner = null;
            }            
        } else {
            // Same phone action-bar setup as the series branch, but with the episode label.
            _headerTitle.setText(getString(R.string.recording_options_label_episode));
            
            if (MoxiDefaults.defaults().isPhone()) {
                _headerTitle.setVisibility(View.GONE);

                LayoutInflater mInflater = LayoutInflater.from(getActivity());

                View mCustomView = mInflater.inflate(
                        R.layout.custom_action_bar_layout, null);

                //Back Button
                final TextView mBackTextView = (TextView) mCustomView
                        .findViewById(R.id.overlay_back);

                mBackTextView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        popBackStack(true);
                    }
                });

                //Title
                final TextView mTitleTextView = (TextView) mCustomView
                        .findViewById(R.id.overlay_title);

                mTitleTextView.setText(R.string.recording_options_label_episode);

                getActivity().getActionBar().setCustomView(mCustomView);
                getActivity().getActionBar().setDisplayShowCustomEnabled(true);
            }

            hideSpinnerRow(view, R.id.options_episode_limit_tr);
            _episodeLimitSpinner = null;

            hideSpinnerRow(view, R.id.options_accepts_tr);
            _acceptsSpinner = null;
        }
        
        // put the title in there       
        _capsuleTitle = (TextView)view.findViewById(R.id.fragment_title_tv);

        // The capsule title shows getTitle(), which falls back to a default string; the null check
        // covers layouts without this view.
        if (null != _capsuleTitle) {
            _capsuleTitle.setText(this.getTitle());
        }
        
        _updateButton = (Button)view.findViewById(R.id.options_update_btn);
                
        // The button keeps its layout text unless the parcel supplied a non-empty save title.
        if (!TextUtils.isEmpty(_saveTitle)) {
            _updateButton.setText(_saveTitle);
        }
        
        // The fragment itself handles the click, in onClick.
        _updateButton.setOnClickListener(this);        
        
        _programImage = (ProgramImage) view.findViewById(R.id.ProgramImage);
        _capsuleFlagImageView = (ImageView) view.findViewById(
            R.id.iv_showing_flag);
        _capsuleStatusImageView = (ImageView) view.findViewById(
            R.id.iv_showing_status);
        _recordingStatus = (RelativeLayout) view.findViewById(
            R.id.recording_status);

        if (null != _programImage) {
            // need to set the program id on the image view to 
            // query/fetch the art.
            _programImage.setProgramId(_programTmsid);
        }            
        
        // The status row is forced visible before configureCapsuleStatus fills it from the
        // parcel's status ordinal.
        if (null != _recordingStatus) {
            // set the overlay to visible.
            _recordingStatus.setVisibility(View.VISIBLE);
        }            
            
        // show the recording status on the overlay..
        this.configureCapsuleStatus(IDVRRecording.DVRShowingStatus.values()[_recordingStatusOrdinal]);
        
        // The option labels are tinted with the brand color only when the app is not running on a
        // phone.
        if (!MoxiDefaults.defaults().isPhone()) {
            initLabels(view);
        }

        return view;     
    }
    
    /**
     * Tints all five option labels, including those in rows hidden above, by passing their ids to
     * ColorizeBrandColorHelper.
     */
    private void initLabels(View view) {
        ColorizeBrandColorHelper.setBrandColorText(R.id.start_label, view);
        ColorizeBrandColorHelper.setBrandColorText(R.id.stop_label, view);
        ColorizeBrandColorHelper.setBrandColorText(R.id.keep_label, view);
        ColorizeBrandColorHelper.setBrandColorText(R.id.episode_limit_label, view);
        ColorizeBrandColorHelper.setBrandColorText(R.id.accept_label, view);
    }
    
    
    /**
     * Throws a descriptive ClassCastException if the activity does not implement the listener, so
     * save can call _callBack without a check.
     */
    @Override
    public void onAttach(Activity activity) {
        
        Log.i(TAG, "onAttach");

        super.onAttach(activity);
        
        try {
            _callBack = (OnRecordingOptionsChangeListener)activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() +
                " must implement OnRecordingOptionsChangeListener");
        }
    }
    
    /**
     * Fills the spinner from a string-array resource and passes the initial index to the adapter.
     * A negative index leaves the spinner at its default position. Each later user selection is
     * reported to the adapter through setCurrentSelection.
     */
    private Spinner setupSpinner(View parentView, int spinnerViewResId, int spinnerLabelArrayResId, int selection) {
        Spinner spinner = (Spinner)parentView.findViewById(spinnerViewResId);
        RecordingOptionsSpinnerAdapter adapter = RecordingOptionsSpinnerAdapter.createFromResource(getActivity(), spinnerLabelArrayResId, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_list_item_checked);
        adapter.setInitialSelection(selection);
        spinner.setAdapter(adapter);
        if (selection >= 0) {
            spinner.setSelection(selection);
        }
        
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view,
                    int position, long id) {
                RecordingOptionsSpinnerAdapter adapter = (RecordingOptionsSpinnerAdapter) ((Spinner)parent).getAdapter();
                adapter.setCurrentSelection(position);
            }

            public void onNothingSelected(AdapterView<?> parent) {
                
            }
        });
        
        return spinner;
    }
    
    /**
     * Sets the whole table row, label included, to GONE so it takes no space; the spinner inside
     * is never configured.
     */
    private void hideSpinnerRow(View parentView, int spinnerTableRowResId) {
        View tableRowView = (View)parentView.findViewById(spinnerTableRowResId);
        tableRowView.setVisibility(View.GONE);        
    }
    
    /**
     * Layout resource for this overlay; onCreateView looks up the spinner rows, header and update
     * button in it.
     */
    @Override
    public int getLayout() {
        return R.layout.fragment_recording_options;
    }
    
    /**
     * Converts each visible spinner position into an option value with that option's fromIndex and
     * writes it into _newOptions. The write-back runs before the button check, so any click routed
     * here changes _newOptions, but only the update button triggers save. The series casts hold
     * because those two spinners exist only for IDVRSeriesOptions.
     */
    @Override
    public void onClick(View v) {
        // apply the spinner selections to the options
        if (null != _startSpinner) {
            _newOptions.setStartOffset(IDVRRecordingOptions.DVRRecordingStartOption.fromIndex(_startSpinner.getSelectedItemPosition()));
        }
        
        if (null != _stopSpinner) {
            _newOptions.setStopOffset(IDVRRecordingOptions.DVRRecordingStopOption.fromIndex(_stopSpinner.getSelectedItemPosition()));
        }
        
        if (null != _keepSpinner) {
            _newOptions.setKeep(IDVRRecordingOptions.DVRRecordingKeepOption.fromIndex(_keepSpinner.getSelectedItemPosition()));
        }
        
        if (null != _episodeLimitSpinner) {
            ((IDVRSeriesOptions)_newOptions).setLimit(IDVRSeriesOptions.DVRSeriesLimitOption.fromIndex(_episodeLimitSpinner.getSelectedItemPosition()));
        }

        if (null != _acceptsSpinner) {
            ((IDVRSeriesOptions)_newOptions).setRepeats(_acceptsSpinner.getSelectedItemPosition() == 1);
        }
        
        if (v.getId() == this._updateButton.getId()) {
            this.save();
        }
    }
    
    /**
     * Closes the overlay, then hands the edited and original options to the activity. It also logs
     * a usage event under the active tab name read from shared preferences, which may be null.
     */
    private void save() {
        removeOverlay(true);
        _callBack.onRecordingOptionsUpdated(_newOptions, _originalOptions);
        UsageTracker.getSharedTracker().sendEventWithCategory(MoxiSharedPreferences.getInstance().getString("active_tab",  null), "dvroptions.overlay.save", null, null);
    }
    
    @Override
    public void heedMessageAdd() {
    }

    @Override
    public void heedMessageRemove() {
    }

    @Override
    public void heedDVRUpdate() {
    }

    /**
     * A parental-controls status change calls removeAllOverlays; the other heed callbacks do
     * nothing in this overlay.
     */
    @Override
    public void heedParentalControlsStatus() {
        removeAllOverlays();
    }

    /**
     * Tracking identity for this view, and the prefix of the event name sent in save.
     */
    @Override
    public String getTrackerIdentity() {
        return "dvroptions.overlay";
    }

    /**
     * The parcel title, or the default show title when that is null or empty.
     */
    @Override
    public String getTitle() {
        return !TextUtils.isEmpty(_title) ? _title : getString(R.string.recording_options_title_show);
    }

    @Override
    public String activityTextForRecording(IDVRRecording recording) {
        return null;  // no need to show activity text in this view.
    }
    
    @Override
    public IShowingBase getShowing() {
        return null;  // no IShowingBase in this view.
    }    

    /**
     * Returns the recording supplied by the parcel; setRecording never replaces it.
     */
    @Override
    public IDVRRecording getRecording() {
        return _recording;
    }
    @Override
    public void setRecording(IDVRRecording recording) {
        /* the recording is fixed by the parcel; ignore updates */
    }
}
