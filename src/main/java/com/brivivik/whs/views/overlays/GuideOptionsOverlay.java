/*
 * Adds guide-tab behavior on top of FilterOptionsOverlay: it hides the spinner header, adds an
 * edit-lineup toggle, and shows the guide row only while no spinner filter is set. newInstance
 * packs the start-up filter, lineup mode and the three flags into arguments under the parent's
 * keys, which the parent's onCreateView applies. onAttach takes both listeners from the target
 * fragment when one is set, otherwise from the activity. After the parent builds the view, the
 * streaming option is re-evaluated against two preferences instead of one.
 */
package com.brivivik.whs.views.overlays;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.brivivik.whs.R;
import com.brivivik.whs.app.MoxiSharedPreferences;
import com.brivivik.whs.util.db.ShowingFilter;
import com.brivivik.whs.util.usage.ITrackableView;

public class GuideOptionsOverlay extends FilterOptionsOverlay implements ITrackableView {
  public static interface EditLineupListener {
    public void onEditLineup(boolean isEditingLineup);
  }

  private final static String TAG = GuideOptionsOverlay.class.getSimpleName();
  private final static String BUNDLE_KEY_EDIT_LINEUP = TAG + ".editLineup";

  private EditLineupListener _editLineupListener;
  private boolean _hasFilter = false;
  private boolean _isEditingLineup = false;

  /**
   * The lineup flag uses this class's own key. The other values use the parent's keys so the
   * parent's initialization picks them up.
   */
  public static GuideOptionsOverlay newInstance(ShowingFilter filter, boolean isInEditLineupMode,
      boolean filterOnHD, boolean filterOnFav, boolean filterOnStreaming) {

    GuideOptionsOverlay frag = new GuideOptionsOverlay();
    Bundle arguments = new Bundle();
    arguments.putBoolean(BUNDLE_KEY_EDIT_LINEUP, isInEditLineupMode);

    // Add all the attributes that will need to be remembered to the bundle
    arguments.putParcelable(BUNDLE_KEY_FILTER, filter);
    arguments.putBoolean(BUNDLE_KEY_HD, filterOnHD);
    arguments.putBoolean(BUNDLE_KEY_FAV, filterOnFav);
    arguments.putBoolean(BUNDLE_KEY_STREAMING, filterOnStreaming);
    frag.setArguments(arguments);
    return frag;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    Bundle arguments = getArguments();
    if (arguments != null && arguments.containsKey(BUNDLE_KEY_EDIT_LINEUP)) {
      _isEditingLineup = arguments.getBoolean(BUNDLE_KEY_EDIT_LINEUP);
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    Log.i(TAG, "onCreateView");
    View curView = super.onCreateView(inflater, container, savedInstanceState);
    // The parent kept the controller because header_filter exists in this layout. Hiding it here
    // removes the header from view without dropping the spinner logic.
    LinearLayout headerFilter = (LinearLayout) curView.findViewById(R.id.header_filter);
    if (headerFilter != null) {
      headerFilter.setVisibility(View.GONE);
    }
    // The label names the action a tap will take: hide the editor while editing, otherwise edit
    // the lineup.
    _editLineupTv.setText(getResources().getString(
        _isEditingLineup ? R.string.options_overlay_hide_lineup_editor
            : R.string.options_overlay_edit_lineup));

    _editLineupTv.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        if (_editLineupListener != null) {
          // Sends the inverted mode, then closes the overlay whether or not a listener is set.
          _editLineupListener.onEditLineup(!_isEditingLineup);
        }
        dismissOptions();
      }
    });

    // gets if a filter has been set
    _hasFilter =
        _filterController != null && _filterController.getFilter() != null ? _filterController
            .getFilter().hasFilter() : false;
    _guideView.setVisibility(_hasFilter ? View.GONE : View.VISIBLE);

    // Streaming enable/disable flag.
    boolean isEnabled =
        MoxiSharedPreferences.getInstance().getBoolean("mobile_stream_android", false);
    boolean isEnabledStreamLive =
        MoxiSharedPreferences.getInstance().getBoolean("mobile_stream_live", false);

    // Show the Streaming Only option only if both streaming preferences are enabled.
    isEnabled = isEnabled && isEnabledStreamLive;

    View _containerStreamingOnly = curView.findViewById(R.id.streaming_only);

    // Show or hide the Streaming Only option based on the preference. If it is
    // hidden, set the _isStreamingOnly to false as well.
    if (isEnabled) {
      _containerStreamingOnly.setVisibility(View.VISIBLE);
    } else {
      _containerStreamingOnly.setVisibility(View.GONE);
      _isStreamingOnly = false;
    }

    return curView;
  }

  @Override
  public void onAttach(Activity activity) {
    Log.i(TAG, "onAttach");
    super.onAttach(activity);

    // A target fragment takes priority over the activity for both listeners.
    Fragment target = getTargetFragment();

    try {
      if (target != null) {
        _filterOptionsListener = (FilterOptionsListener) target;
      } else {
        _filterOptionsListener = (FilterOptionsListener) activity;
      }
    } catch (ClassCastException e) {
      // A cast failure is rethrown as a ClassCastException with an explanatory message, which
      // stops the attach.
      throw new ClassCastException(activity.toString() + " must implement FilterOptionsListener");
    }

    try {
      if (target != null) {
        _editLineupListener = (EditLineupListener) target;
      } else {
        _editLineupListener = (EditLineupListener) activity;
      }
    } catch (ClassCastException e) {
      throw new ClassCastException(activity.toString() + " must implement EditLineupListener");
    }
  }

  @Override
  public int getLayout() {
    return R.layout.options_filter;
  }

  @Override
  public String getTrackerIdentity() {
    return "guide.header.options";
  }

  @Override
  protected void filterChanged() {
    // The parent pushes the change first on non-phone devices, then the guide row visibility is
    // recomputed from the current filter.
    super.filterChanged();
    // hide the guide option while a filter is set
    _hasFilter = hasFilter();
    _guideView.setVisibility(_hasFilter ? View.GONE : View.VISIBLE);
  }

  @Override
  public String getOverlayTitle() {
    return getString(R.string.guide_options_title);
  }
}
