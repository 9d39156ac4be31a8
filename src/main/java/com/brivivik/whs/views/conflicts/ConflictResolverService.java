/*
 * Routes DVR conflicts to the right handling: a dialog fragment, an automatic resolution or an
 * alert. Broadcasts and handleMissedConflicts both end in heedDVRConflict, keyed by the
 * "scheduled_action_id" extra. heedDVRConflict cleans the conflict, picks a fragment by its status
 * and then takes one of four branches. The automatic-space and unknown-status branches also
 * restore the recording's options, revert the action and broadcast "dvr_update".
 * handleTuneConflict separately shows at most one TuneConflictResolutionFragment at a time.
 */
package com.brivivik.whs.views.conflicts;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.brivivik.whs.app.BaseApplication;
import com.brivivik.whs.app.MoxiSharedPreferences;
import com.brivivik.whs.model.account.IMoxi;
import com.brivivik.whs.model.dvr.DVRManager;
import com.brivivik.whs.model.dvr.recordings.IDVRConflict;
import com.brivivik.whs.model.dvr.remote.IDVRScheduleAction;
import com.brivivik.whs.model.dvr.remote.IRemoteDVR;

public class ConflictResolverService
  extends BroadcastReceiver
    implements IConflictResolverService {

  private static final String TAG = ConflictResolverService.class.getSimpleName();

  /** Parent activity, used to show the conflict fragments */
  private Activity _activity;

  /**
   * 
   * @param activity showing the conflict dialogs.
   */
  public ConflictResolverService(Activity activity) {
    super();
    // The activity's fragment manager hosts every conflict dialog shown by this receiver.
    _activity = activity;
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    Log.i(TAG, "onReceive: "+intent.getAction());

    // Handles a single conflict action
    Bundle extras = intent.getExtras();
    // Each broadcast handles one action; if the extra is missing, Bundle.getInt yields 0 as the
    // id.
    heedDVRConflict(extras);
  }

  @Override
  public void handleMissedConflicts() {
    // Handles the conflict actions that have not been shown yet
    IRemoteDVR remote = DVRManager.getInstance().getRemoteDVR();
    if (remote != null) {

      // Each unshown id is wrapped in a Bundle under the same key the broadcasts use, so missed
      // conflicts take exactly the broadcast path.
      for (Integer eventId : remote.getUnshownConflictActions()) {
        Bundle extras = new Bundle();
        extras.putInt("scheduled_action_id", eventId);
        heedDVRConflict(extras);
      }
    }
  }

  /**
   * The static isVisible flag keeps a second tune dialog from stacking on one that is already
   * open.
   */
  public void handleTuneConflict(String showingId) {
    if( !TuneConflictResolutionFragment.isVisible )
    {
      TuneConflictResolutionFragment f = TuneConflictResolutionFragment.newTunerInstance(
          Integer.valueOf(showingId));
      if (f != null)
      {
        try {
          // An exception from show, for example when the activity has already saved its state, is
          // only logged and no dialog appears.
          f.show(_activity.getFragmentManager(), "dialog");
        } catch(Exception e) {
          Log.w(TAG, "handleTuneConflict()" + e.getMessage());
        }
      }
    }
  }

  private void heedDVRConflict(Bundle extras) {
    DialogFragment f = null;
    boolean registerBackup = false;
    IRemoteDVR remote = DVRManager.getInstance().getRemoteDVR();

    // Looks up the conflict action
    int scheduledActionId = extras.getInt("scheduled_action_id");
    IDVRScheduleAction action = remote.getConflictAction(scheduledActionId);

    // The conflict is cleaned before its status is read, so the switch and the branches below all
    // see the cleaned status.
    action.getConflict().clean();

    // Build the fragment matching the conflict status
    switch (action.getConflict().getStatus()) {
    case DVR_CONFLICT_STATUS_SPACE:
      f = SpaceConflictFragment.newInstance(scheduledActionId);
      break;
    case DVR_CONFLICT_STATUS_SERIES:
      f = ConflictResolutionFragment.newSeriesInstance(scheduledActionId);
      break;
    case DVR_CONFLICT_STATUS_TUNER:
      f = ConflictResolutionFragment.newTunerInstance(scheduledActionId);
      break;
    default:
      break;
    }

    IMoxi moxi = action.getDvr().getMoxi(); 

    // makeRoom runs only for the space status because of the short-circuit &&. Example: status
    // SPACE and makeRoom returns true gives an alert, the group's messages cancelled, the action
    // removed, the queue resumed and a revert. If makeRoom returns false, the next branch shows
    // the SpaceConflictFragment instead.
    if (action.getConflict().getStatus() == IDVRConflict.EDVRConflictStatus.DVR_CONFLICT_STATUS_SPACE &&
        action.makeRoom()) { 
      // alert the user
      MoxiSharedPreferences.displayAlert("alert_dvr_space_error",
          null, action.getRecording().getProgram().getTitle());
      // Cancel the pending messages of this action
      if (moxi != null)
      {
        moxi.getMessageQueue().cancelMessagesInGroup(action.getActionGroup());
      }
      remote.removeConflictAction(scheduledActionId);

      if (moxi != null)
      {
        moxi.getMessageQueue().setSuspended(false);
      }
      registerBackup = true;
    } else if (f != null) { 
      // Let the user resolve the conflict
      try {
        // When the dialog is shown, the conflict action stays registered until the fragment's own
        // handler runs.
        f.show(_activity.getFragmentManager(), "dialog");
      } catch(Exception e) {
        Log.w(TAG, "heedDVRConflict "+e.getMessage());
      }
    } else if (action.getConflict().getStatus() == IDVRConflict.EDVRConflictStatus.DVR_CONFLICT_STATUS_DUPLICATE) { 

      // Refresh the DVR, alert the user about the duplicate and return to normal
      action.getDvr().refresh();
      MoxiSharedPreferences.displayAlert("alert_duplicate_conflict",
          null, action.getRecording().getProgram().getTitle());

      if (moxi != null)
      {
        moxi.getMessageQueue().cancelMessagesInGroup(action.getActionGroup());
        moxi.getMessageQueue().setSuspended(false);
      }

      remote.removeConflictAction(scheduledActionId);
    } else {

      // Unknown conflict status, treated as a catch-all
      MoxiSharedPreferences.displayAlert("alert_unknown_conflict", null, action.getRecording().getProgram().getTitle());
      if (moxi != null)
      {
        moxi.getMessageQueue().cancelMessagesInGroup(action.getActionGroup());
      }
      remote.removeConflictAction(scheduledActionId);
      if (moxi != null)
      {
        moxi.getMessageQueue().setSuspended(false);
      }

      registerBackup = true;

    }

    // Restore the recording options and revert the action
    if (registerBackup)
    {
      // The options are restored before the action is reverted, and "dvr_update" is broadcast last
      // so listeners read the final state.
      action.getRecording().restoreOptionsFromBackup();
      action.revert();      
      BaseApplication.sendNotification(new Intent("dvr_update"));
    }
  }

}
