/*
 * Hosts a SeriesAiringsView in an overlay, built either from a guide program and showing id or
 * from a DVR recording id. The factory methods store the ids in the argument bundle. onCreate
 * reads them, builds the view and resolves the program, onCreateView places the view in the base
 * layout's content frame, and onActivityCreated starts the data fetch. DVR, logo and
 * parental-controls updates are passed on to the view. The view's requests to add or remove
 * fragments come back through the listener methods and go to the overlay stack.
 */
package com.brivivik.whs.views.overlays;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.brivivik.whs.R;
import com.brivivik.whs.app.BaseFragment;
import com.brivivik.whs.model.dvr.DVRManager;
import com.brivivik.whs.model.dvr.IDVRManager;
import com.brivivik.whs.model.dvr.recordings.IDVRRecording;
import com.brivivik.whs.model.guide.epg.GuideManager;
import com.brivivik.whs.model.guide.epg.IGuideManager;
import com.brivivik.whs.model.guide.protocols.IProgramBase;
import com.brivivik.whs.util.usage.ITrackableView;

public class SeriesAiringsOverlay extends BaseOverlay implements ITrackableView, BaseFragment.OnFragmentEventListener {

	/**
	 * Argument keys; whether the program key or the recording key is present decides which view
	 * constructor onCreate uses.
	 */
	private static final String BUNDLE_KEY_PROGRAM_ID = "program_id";
	private static final String BUNDLE_KEY_SHOWING_ID = "showing_id";
	private static final String BUNDLE_KEY_RECORDING_ID = "recording_id";

	private SeriesAiringsView _seriesAiringsView;
	private String _programId;
	private String _showingId;
	private String _seriesRecordingId;
	private IProgramBase _program;
	private IGuideManager _guide;
	private IDVRManager _dvr;
    /**
     * Set when a parental-controls change arrives while the overlay is not visible, so the check
     * can be replayed once it is shown again.
     */
    private Boolean _shouldRemove = false;

	/**
	 * showingId may be null; fetchData then uses a start date of 0 and excludes no showing.
	 */
	public static SeriesAiringsOverlay newInstanceProgram(String programId, String showingId) {
		SeriesAiringsOverlay frag = new SeriesAiringsOverlay();

		Bundle arguments = new Bundle();
		arguments.putString(BUNDLE_KEY_PROGRAM_ID, programId);
		arguments.putString(BUNDLE_KEY_SHOWING_ID, showingId);
		frag.setArguments(arguments);

		return frag;
	}
	
	public static SeriesAiringsOverlay newInstanceRecording(String recordingId) {		
		SeriesAiringsOverlay frag = new SeriesAiringsOverlay();
		Bundle arguments = new Bundle();
		arguments.putString(BUNDLE_KEY_RECORDING_ID, recordingId);
		frag.setArguments(arguments);
		return frag;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		_dvr = DVRManager.getInstance();
		_guide = GuideManager.getInstance();		
		
		Bundle arguments = getArguments();
		if (arguments != null) {
			// If both keys were present, the recording branch below runs second and replaces the
			// view built here.
			if (arguments.containsKey(BUNDLE_KEY_PROGRAM_ID)) {
				this._programId = arguments.getString(BUNDLE_KEY_PROGRAM_ID);
				this._showingId = arguments.getString(BUNDLE_KEY_SHOWING_ID);
				_seriesAiringsView = new SeriesAiringsView(this.getActivity(), _programId, _showingId, this);
				_program = _guide.programWithID(_programId);
			}
			// Recording path: _showingId stays null, and for a program without a series id the
			// guide program is found by external id so airings can be queried by program id.
			if (arguments.containsKey(BUNDLE_KEY_RECORDING_ID)) {
				_seriesRecordingId = arguments.getString(BUNDLE_KEY_RECORDING_ID);
				_seriesAiringsView = new SeriesAiringsView(this.getActivity(), _seriesRecordingId, this);
				IDVRRecording recording = _dvr.recordingForIdentity(_seriesRecordingId);
				_program = recording.getProgram();
				if (_program.getSeriesID() == null) {
					IProgramBase program = _guide.programWithExternalID(_program.getIdentity());
					if (program != null) {
						_programId = program.getIdentity();
					}
				}
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View curView = super.onCreateView(inflater, container, savedInstanceState);
		
        // With neither key in the arguments no view exists, and the content frame is left empty.
        if(_seriesAiringsView != null) {
            FrameLayout content = (FrameLayout) curView.findViewById(R.id.content_layout);
            content.addView(_seriesAiringsView);
        }
        
		return curView;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if(_program != null && _seriesAiringsView != null) {
			// The series id lets the view choose between the series episodes and the single
			// program's airings.
			_seriesAiringsView.fetchData(_programId, _showingId, _program.getSeriesID());
		}
	}

	@Override
	public void onDestroy() {		
		// Cancels any pending load and releases the list cursor before the fragment goes.
		_seriesAiringsView.destroyView();
		super.onDestroy();
	}

	@Override
	public int getLayout() {
		return R.layout.fragment_series_overview;
	}
	
	@Override
	public void heedDVRUpdate() {
		_seriesAiringsView.heedDVRUpdate();		
	}

	@Override
	public void heedLogosUpdate(String station) {
		_seriesAiringsView.heedLogosUpdate(station);
	}
	
	@Override
	public void heedParentalControlsStatus() {
		// The view removes this overlay only when visible is true, so a hidden overlay records the
		// change for onHiddenChanged instead.
		boolean visible = isVisible();
		if (!visible) {
			_shouldRemove = true;
		}
		_seriesAiringsView.heedParentalControlsStatus(visible);
	}

	@Override
	public String getTrackerIdentity() {
		return "series.overlay";
	}

	@Override
	public String getTitle() {
		return _seriesAiringsView.getTitle();
	}

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Only the first showing after a hidden parental-controls change reruns the check, now
        // with visible true, which may remove the overlay if no rows remain.
        if (_shouldRemove && !hidden)
        {
            _shouldRemove = false;
            _seriesAiringsView.heedParentalControlsStatus(true);
        }
    }

	/* BaseFragment.OnFragmentEventListener delegate methods */

	@Override
	public void onRemoveFragment( boolean immediate ) { removeOverlay(immediate);	}

	@Override
	public void onAddFragment( Fragment fragment ) {
		addOverlayFragment(fragment, true);
	}
}
