/*
 * Shows a dialog for one scheduled DVR action whose conflict (series or tuner) needs a user
 * decision. The action id and conflict type arrive in the fragment arguments. onCreate looks the
 * action up in the remote DVR, and onCreateView fills the title, the action's own showing and the
 * list of alternative choices. Every click path ends in choose, which either records the chosen
 * resolution or undoes the action's pending messages and options. choose then resumes the message
 * queue, removes the conflict action and tells the host activity. A parental-controls broadcast
 * refreshes the list only between onResume and onPause.
 */
package com.brivivik.whs.views.conflicts;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.brivivik.whs.R;
import com.brivivik.whs.app.BaseApplication;
import com.brivivik.whs.app.MoxiDefaults;
import com.brivivik.whs.model.account.IMoxi;
import com.brivivik.whs.model.dvr.DVRManager;
import com.brivivik.whs.model.dvr.recordings.IDVRConflictChoice;
import com.brivivik.whs.model.dvr.remote.IDVRScheduleAction;
import com.brivivik.whs.views.overlays.adapters.ConflictShowingsListAdapter;

import java.util.List;

/**
 * Dialog letting the user resolve a series or tuner conflict of a scheduled DVR action.
 */
public class ConflictResolutionFragment extends DialogFragment implements IConflictResolutionFragment {

  /**
   * Callback for host activities: actionApplied is true when a choice was recorded and false when
   * the user cancelled.
   */
  public static interface ConflictDialogActivity {
    void conflictDismissed(boolean actionApplied);
  }

  /**
   * Different conflict fragment types
   */
  private enum ConflictType {
    /**
     * UNDEFINED_TYPE stays in place when the arguments carry no type, and onCreateView then leaves
     * the title empty.
     */
    UNDEFINED_TYPE, SERIES_TYPE, TUNER_TYPE
  };

  /** To check for parental controls status change */
  private BroadcastReceiver _parentalControlsReceiver;

  /** Used to build and display all possible showings and the cancel button */
  protected ConflictShowingsListAdapter _conflictListAdapter;

  /** currently displayed action */
  protected IDVRScheduleAction _action;

  /** conflict action ID currently being displayed */
  protected int _scheduledActionId;

  /** Bundle key for scheduled action Id */
  protected static final String BUNDLE_SCHEDULED_ACTION_ID = "ScheduledActionId";

  /** Bundle key for whether cancel is supported */
  protected static final String BUNDLE_CANCEL_SUPPORTED = "CancelSupported";

  /** if cancel choice is supported */
  protected boolean _cancelSupported = true;

  /** Type of fragment being displayed */
  protected ConflictType _conflictType = ConflictType.UNDEFINED_TYPE;

  /** Bundle key for fragment type */
  private static final String BUNDLE_FRAGMENT_TYPE = "FragmentType";

  /** Showings displayed by the view */
  protected ListView _showingsList;

  /**
   * The type and action id travel in the arguments, so they are available again in onCreate when
   * the fragment is recreated.
   */
  public static ConflictResolutionFragment newSeriesInstance(
      int actionId) {
    ConflictResolutionFragment fragment = new ConflictResolutionFragment();
    final Bundle args = new Bundle();
    args.putSerializable(BUNDLE_FRAGMENT_TYPE, ConflictType.SERIES_TYPE);
    args.putInt(BUNDLE_SCHEDULED_ACTION_ID, actionId);
    fragment.setArguments(args);
    return fragment;
  }

  /**
   * Same arguments as the series variant with the tuner type; only the title shown in onCreateView
   * differs.
   */
  public static ConflictResolutionFragment newTunerInstance(
      int actionId) {
    ConflictResolutionFragment fragment = new ConflictResolutionFragment();
    final Bundle args = new Bundle();
    args.putSerializable(BUNDLE_FRAGMENT_TYPE, ConflictType.TUNER_TYPE);
    args.putInt(BUNDLE_SCHEDULED_ACTION_ID, actionId);
    fragment.setArguments(args);
    return fragment;
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    Dialog dialog = super.onCreateDialog(savedInstanceState);
    dialog.getWindow().getAttributes().windowAnimations = R.style.conflictDialogAnimation;

    return dialog;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Back presses and outside touches do not close the dialog, so it ends only through choose,
    // which always removes the conflict action.
    this.setCancelable(false);

    if (MoxiDefaults.defaults().isPhone()) 
    {
      setStyle(DialogFragment.STYLE_NO_FRAME, android.R.style.Theme_Holo_Light);
    }
    else
    {      
      setStyle(DialogFragment.STYLE_NO_TITLE, 0);      
    }

    Bundle args = getArguments();

    _scheduledActionId = args.getInt(BUNDLE_SCHEDULED_ACTION_ID);
    // The action must still be registered under this id, because onCreateView and choose use
    // _action directly.
    _action = DVRManager.getInstance().getRemoteDVR().getConflictAction(_scheduledActionId);

    // SpaceConflictFragment builds its arguments without a type, so for it _conflictType stays
    // UNDEFINED_TYPE.
    if (args.containsKey(BUNDLE_FRAGMENT_TYPE))
    {
      _conflictType = (ConflictType) args.getSerializable(BUNDLE_FRAGMENT_TYPE);
    }

    // SpaceConflictFragment passes false here; without the key the field keeps its default of
    // true.
    if (args.containsKey(BUNDLE_CANCEL_SUPPORTED))
    {
      _cancelSupported = args.getBoolean(BUNDLE_CANCEL_SUPPORTED, true);
    }

    // The receiver is only created here; onResume registers it and onPause unregisters it.
    _parentalControlsReceiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        heedParentalControlsStatus();
      }
    };
  }

  /**
   * Layout inflated by this fragment; subclasses may override it.
   * @return the layout resource id
   */
  @Override
  public int getLayout()
  {
    return R.layout.fragment_choice_conflict_overlay;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // getLayout lets subclasses swap the layout while reusing all the population code below.
    View v = inflater.inflate(getLayout(), container, false);  

    TextView title;
    if (MoxiDefaults.defaults().isPhone())
    {
      title = (TextView)v.findViewById(R.id.fragment_title_phone_tv);
      title.setVisibility(View.VISIBLE);

    }
    else 
    {
      title = (TextView)v.findViewById(R.id.fragment_title_tv);
    }

    String titleStr = "";

    // With UNDEFINED_TYPE the title stays empty, which is why SpaceConflictFragment sets its own
    // title afterwards.
    switch (_conflictType)
    {
    case SERIES_TYPE:
      titleStr = getString(R.string.conflicts_title_series); break;
    case TUNER_TYPE:
      titleStr = getString(R.string.conflicts_title_tuner); break;
    default:
      break;
    }

    // The tablet title view may be absent from a layout, so a null result is skipped rather than
    // dereferenced.
    if (title != null)
    {
      title.setText(titleStr);
    }

    // One listener serves the top showing, the list rows and the phone cancel button, and a null
    // choice means cancel.
    final ConflictShowingsListAdapter.CancelOnClickListener listener = new ConflictShowingsListAdapter.CancelOnClickListener() {
      public void onClick(IDVRConflictChoice choice) {
        choose(choice);
      }
    };

    if (MoxiDefaults.defaults().isPhone())
    {
      Button cancelBtn = (Button)v.findViewById(R.id.btn_conflict_cancel_phone);
      cancelBtn.setOnClickListener(new View.OnClickListener() {

        @Override
        public void onClick(View v) {
          listener.onClick(null);

        }
      });
      cancelBtn.setVisibility(View.VISIBLE);
    }

    // Populate the program that has already been chosen
    View showing = v.findViewById(R.id.layout_conflict_showing);
    // The action's own recording is shown at the top; it gets the listener even when cancel is not
    // supported.
    ConflictShowingsListAdapter.populateShowing(
        getActivity(), showing, _action.getRecording().getShowing(), listener, null, false);

    // Populate the rest of available choices
    _showingsList = (ListView) v.findViewById(R.id.lv_conflict_showings);
    // The choices come from the action's conflict, and the list receives the listener only when
    // _cancelSupported is true.
    _conflictListAdapter = new ConflictShowingsListAdapter(
        getActivity(), R.layout.overlay_conflict_list_item, _action.getConflict().getChoices(),
        _cancelSupported ? listener : null);
    _showingsList.setAdapter(_conflictListAdapter);

    // Mark this conflict action as shown
    DVRManager.getInstance().getRemoteDVR().setConflictActionShown(_scheduledActionId);
    return v;      
  }


  @Override
  public void onResume() {
    super.onResume();

    // Registering on resume, paired with unregistering in onPause, limits list refreshes to the
    // time the dialog is in the foreground.
    IntentFilter filter = new IntentFilter();
    filter.addAction("parental_controls_status");
    BaseApplication.registerNotificationReceiver(_parentalControlsReceiver, filter);
  }


  /**
   * Handles a choice, and notifies our activity (if implemented)
   * @param choice null if cancelling.
   */
  private void choose(IDVRConflictChoice choice) {
    dismiss();

    // moxi may be null, in which case every message-queue step below is skipped.
    IMoxi moxi = _action.getDvr().getMoxi();

    boolean needResolution = false;
    if (choice != null) {
      needResolution = true;
      // A real choice keeps the queued messages and only stores the resolution on the action.
      _action.setResolution(choice);
    } else {
      // Cancel choice
      if (moxi != null)
      {
        // Cancelling drops the queued messages of the action's group and restores the recording
        // options from their backup.
        moxi.getMessageQueue().cancelMessagesInGroup(_action.getActionGroup());
      }
      _action.getRecording().restoreOptionsFromBackup();
    }

    if (moxi != null)
    {
      // Both paths un-suspend the message queue.
      moxi.getMessageQueue().setSuspended(false);
    }

    // remove this conflict action
    _action = null;
    DVRManager.getInstance().getRemoteDVR().removeConflictAction(_scheduledActionId);

    // Call our activity if we're implemented
    if (getActivity() instanceof ConflictDialogActivity) {
      ((ConflictDialogActivity)getActivity()).conflictDismissed(needResolution);
    }
  }

  @Override
  public void onPause() {
    super.onPause();
    BaseApplication.unregisterNotificationReceiver(_parentalControlsReceiver);
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    _parentalControlsReceiver = null;
  }

  /**
   * check for parental control updates
   */
  private void heedParentalControlsStatus() {
    // The adapter is redrawn so its rows reflect the new parental-controls status; it exists only
    // once onCreateView has run.
    _conflictListAdapter.notifyDataSetChanged();
  }
}
