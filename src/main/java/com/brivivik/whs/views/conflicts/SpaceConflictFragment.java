/*
 * A space-conflict variant of ConflictResolutionFragment with its own layout, title, details text
 * and a "make room" button. Cancel is switched off through the arguments. Making room dismisses
 * the dialog, tells the action to resolve by making room, and resumes the message queue.
 */
package com.brivivik.whs.views.conflicts;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.brivivik.whs.R;
import com.brivivik.whs.app.MoxiDefaults;
import com.brivivik.whs.model.account.IMoxi;

public class SpaceConflictFragment
  extends ConflictResolutionFragment
    implements ISpaceConflictFragment {

  /**
   * No type is stored, so the base class leaves the title empty; the cancel flag is set to false.
   */
  public static SpaceConflictFragment newInstance(int eventId) {
    Bundle args = new Bundle();
    args.putInt(BUNDLE_SCHEDULED_ACTION_ID, eventId);
    args.putBoolean(ConflictResolutionFragment.BUNDLE_CANCEL_SUPPORTED, false);
    SpaceConflictFragment frag = new SpaceConflictFragment();
    frag.setArguments( args );
    return frag;
  }

  @Override
public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
  // The base class inflates getLayout, fills the showings and marks the action shown; this
  // override then adjusts the result.
  View v = super.onCreateView(inflater, container, savedInstanceState);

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
  // This replaces the empty title the base class set for an untyped fragment.
  String titleStr = getString(R.string.conflicts_title_space);

  if (title != null)
  {
   title.setText(titleStr);
  }
 // The details text and the make-room button are hidden by default in the layout and are revealed
 // only here.
 TextView details = (TextView)v.findViewById(R.id.tv_shows_not_recorded);
   details.setVisibility(View.VISIBLE);
   
   Button makeRoom = (Button)v.findViewById(R.id.btn_conflict_make_room);
   makeRoom.setVisibility(View.VISIBLE);
      makeRoom.setOnClickListener(new View.OnClickListener() {
   
            @Override
            public void onClick(View arg0) {
              handleMakeRoom();
            }
          });

   return v;
 }

/**
   * User has chosen to make room, so dismiss and handle the request
   */
  private void handleMakeRoom() {
    // The dialog is dismissed before the action resolves by making room, and the queue is then
    // un-suspended if a moxi exists.
    dismiss();

    // Notify our action
    _action.resolveMakingRoom();
    IMoxi moxi = _action.getDvr().getMoxi();
    if (moxi != null)
    {
      moxi.getMessageQueue().setSuspended(false);
    }
    // Only the reference is dropped here; the base class's choose path is not used for making
    // room.
    _action = null;
  }

  @Override
  public int getLayout()
  {
    return R.layout.fragment_space_conflict_overlay;
  }

}
