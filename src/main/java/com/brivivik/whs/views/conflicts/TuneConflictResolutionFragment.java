/*
 * Builds a tuner conflict for a showing the user wants to tune, using the recordings that are
 * currently in progress. Each recording becomes one choice, with the recording as its only
 * showing. Picking a choice cancels that recording. Picking a choice or cancelling resumes the
 * message queue and broadcasts "tune_conflict_update" with a "retune_channel" flag. The dialog
 * then notifies an OverlayActivity host. The static isVisible flag is shared with
 * ConflictResolverService to keep a single dialog on screen.
 */
package com.brivivik.whs.views.conflicts;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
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
import com.brivivik.whs.app.OverlayActivity;
import com.brivivik.whs.model.account.IMoxi;
import com.brivivik.whs.model.dvr.DVRManager;
import com.brivivik.whs.model.dvr.IDVRManager;
import com.brivivik.whs.model.dvr.recordings.DVRConflict;
import com.brivivik.whs.model.dvr.recordings.IDVRConflict;
import com.brivivik.whs.model.dvr.recordings.IDVRConflictChoice;
import com.brivivik.whs.model.dvr.recordings.IDVRRecording;
import com.brivivik.whs.model.guide.epg.GuideManager;
import com.brivivik.whs.views.overlays.adapters.ConflictShowingsListAdapter;

import java.util.List;

/***
 * Dialog resolving a tuner conflict between a showing to be tuned
 * and the recordings currently in progress.
 */
public class TuneConflictResolutionFragment extends DialogFragment {

  public static interface ConflictDialogActivity {
    void conflictDismissed(boolean actionApplied);
  }

  /** To check for parental controls status change */
  private BroadcastReceiver _parentalControlsReceiver;

  /** Used to build and display all possible showings and the cancel button */
  protected ConflictShowingsListAdapter _conflictListAdapter;

  /** DVR access */
  private IDVRManager _dvr;

  /** Showings displayed by the view */
  protected ListView _showingsList;

  /** if cancel choice is supported */
  protected boolean _cancelSupported;

  /** Conflict being displayed */
  protected DVRConflict _conflict;

  /** Bundle key for showing conflict Id */
  protected static final String BUNDLE_SHOWING_CONFLICT_ID = "ShowingConflictId";
  
  /**
   * This is static, so it spans every instance. It is set in onCreateDialog and cleared in
   * onDismiss or when there is no conflict.
   */
  public static boolean isVisible = false;
  
  /**
   * Only the guide showing id is stored; the conflict itself is rebuilt from live DVR state in
   * onCreate.
   */
  public static TuneConflictResolutionFragment newTunerInstance(
      int showingID) {
	  TuneConflictResolutionFragment f = new TuneConflictResolutionFragment();
    final Bundle args = new Bundle();
    args.putInt(BUNDLE_SHOWING_CONFLICT_ID, showingID);
    f.setArguments(args);
    return f;
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    Dialog dialog = super.onCreateDialog(savedInstanceState);
    dialog.getWindow().getAttributes().windowAnimations = R.style.conflictDialogAnimation;
    
    // Marks the dialog visible as soon as it is created, before any view is built.
    isVisible = true;
    
    return dialog;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    this.setCancelable(false);
    // Cancel is always offered here, so every list row receives the listener.
    _cancelSupported = true;

    if (MoxiDefaults.defaults().isPhone()) 
    {
      setStyle(DialogFragment.STYLE_NO_FRAME, android.R.style.Theme_Holo_Light);
    }
    else
    {      
      setStyle(DialogFragment.STYLE_NO_TITLE, 0);      
    }

    _dvr = DVRManager.getInstance();
    
    // The argument is the showing to be tuned; setupConflict leaves _conflict null when no
    // recording is in progress, and onCreateView then closes the dialog.
    setupConflict(getArguments().getInt(BUNDLE_SHOWING_CONFLICT_ID));

    _parentalControlsReceiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        heedParentalControlsStatus();
      }
    };
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // The layout is fixed and does not go through an overridable getLayout.
    View v = inflater.inflate(R.layout.fragment_choice_conflict_overlay, container, false);  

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

    String titleStr = getString(R.string.conflicts_title_tuner);

    if (title != null)
    {
      title.setText(titleStr);
    }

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
    
    // With no recording in progress, choose(null) closes the dialog at once. It broadcasts
    // retune_channel=false and calls conflictDismissed(false) on an OverlayActivity host.
    if (_conflict == null) {
      choose(null);
      isVisible = false;
      return v;
    }

    // Populate the program that has already been chosen
    View showing = v.findViewById(R.id.layout_conflict_showing);
    // The showing the user asked to tune is shown at the top, and the list below offers the
    // in-progress recordings.
    ConflictShowingsListAdapter.populateShowing(
        getActivity(), showing, _conflict.getShowing(), listener, null, false);

    // Populate the rest of available choices
    _showingsList = (ListView) v.findViewById(R.id.lv_conflict_showings);
    _conflictListAdapter = new ConflictShowingsListAdapter(
        getActivity(), R.layout.overlay_conflict_list_item, _conflict.getChoices(),
        _cancelSupported ? listener : null);
    _showingsList.setAdapter(_conflictListAdapter);

    return v;      
  }


  @Override
  public void onResume() {
    super.onResume();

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

    IMoxi moxi = _dvr.getMoxi();

    boolean retuneStatus = false;
    // setupConflict attaches each recording as the first and only showing of its choice, so get(0)
    // is that recording. retuneStatus becomes true only when the DVR reports the cancellation
    // succeeded.
    if ((choice != null) &&_dvr.cancelRecording((IDVRRecording) choice.getShowings().get(0)))
    {
    	retuneStatus = true;
    }

    if (moxi != null)
    {
      moxi.getMessageQueue().setSuspended(false);
    }

    // drop this conflict
    _conflict = null;
    
    // Example: the user picks a recording and cancelRecording returns true, so retune_channel is
    // true. Cancelling, or a failed cancellation, sends false.
    BaseApplication.sendNotification(new Intent ("tune_conflict_update").putExtra("retune_channel", retuneStatus));

    // Call our activity if it is an overlay activity
    if (getActivity() instanceof OverlayActivity) {
      ((OverlayActivity)getActivity()).conflictDismissed(retuneStatus);
    }
  }

  /**
   * Sets up the conflict from a showing Id
   * @param showingId
   */
  private void setupConflict(int showingId)
  {
    List<IDVRRecording> inProgress = _dvr.getInProgressRecordings();
    // If nothing is recording, _conflict stays null, which onCreateView treats as no conflict.
    if (inProgress.size() > 0) {
      _conflict =
        new DVRConflict(IDVRConflict.EDVRConflictStatus.DVR_CONFLICT_STATUS_TUNER,
            GuideManager.getInstance().getShowingDetails(showingId)); 

      for (IDVRRecording r : inProgress) {
        // Each choice is keyed by the recording's identity, and the choice just added is taken as
        // the last element so the recording can be attached to it.
        _conflict.addChoice(r.getIdentity());
        IDVRConflictChoice choice = _conflict.getChoices().get(_conflict.getChoices().size() - 1);
        choice.addShowing(r);
      } 
    }
  }

  /**
   * check for parental control updates
   */
  private void heedParentalControlsStatus() {
    _conflictListAdapter.notifyDataSetChanged();
  }

 @Override
 public void onDismiss(final DialogInterface dialog) {
	super.onDismiss(dialog);
	 // Dismissal through choose or any other path clears the flag, allowing
	 // ConflictResolverService to open a new tune dialog.
	 isVisible = false;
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
}
