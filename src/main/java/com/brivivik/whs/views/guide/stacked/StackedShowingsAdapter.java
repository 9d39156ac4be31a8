/*
 * Turns each row of a showings cursor into one stacked guide item and handles taps on it. newView
 * inflates the item and gives it a fresh Showing as its tag. The same Showing also tags the
 * station layout inside the item, and this adapter is the click listener for both. bindView
 * re-binds that Showing to the current cursor row, then fills the item and its parental lock state
 * through ShowingContent. onClick asks for a PIN for locked showings before opening details; other
 * taps go to the guide event delegate. onTouch records where the finger was lifted into
 * FragmentHelper.
 */
package com.brivivik.whs.views.guide.stacked;

import android.app.Fragment;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;

import com.brivivik.whs.R;
import com.brivivik.whs.app.BaseActivity;
import com.brivivik.whs.model.guide.epg.model.IShowing;
import com.brivivik.whs.model.guide.epg.model.Showing;
import com.brivivik.whs.model.guide.protocols.IStationBase;
import com.brivivik.whs.util.logging.LogManager;
import com.brivivik.whs.util.parentalcontrols.ParentalControls;
import com.brivivik.whs.views.guide.jsinterface.GuideEventDelegateFactory;
import com.brivivik.whs.views.overlays.ShowingDetailsOverlay;
import com.brivivik.whs.views.utils.FragmentHelper;
import com.brivivik.whs.views.utils.showings.ShowingContent;

public class StackedShowingsAdapter extends CursorAdapter implements View.OnTouchListener, View.OnClickListener {
   private static final String TAG = StackedShowingsAdapter.class.getSimpleName();
   /**
    * Extra per-row logging happens only when this flag and LogManager.isDebug() are both true.
    */
   private static boolean _isDebug = false;


   public StackedShowingsAdapter(Context context, Cursor cursor, int flags) {
      super(context, cursor, flags);
   }

   public StackedShowingsAdapter(Context context, Cursor cursor, boolean autoRequery) {
      super(context, cursor, autoRequery);
   }

   /**
    * CursorAdapter reuses views, so the Showing created in newView is bound again for each new
    * row. The station layout holds the same object, so it follows the current row too.
    */
   @Override
   public void bindView(final View view, Context context, Cursor cursor) {
      if (LogManager.isDebug()  && _isDebug) {
         String msg = "bindView: " + cursor.getPosition();
         Log.d(TAG, msg);
      }
      IShowing showing = (IShowing)view.getTag();
      showing.bind(cursor);
      // The lock type is read only after bind, so it reflects the row now shown rather than an
      // earlier one.
      ParentalControls.EPCLockType lockType = showing.getLockType();
      ShowingContent.ShowingItemWrapper showingItemWrapper = ShowingContent.populateShowing(context, view, showing);
      ShowingContent.setParentalLockStatus(view, showingItemWrapper, lockType);
   }

   @Override
   public View newView(Context context, Cursor cursor, ViewGroup viewGroup) {
      if (LogManager.isDebug() && _isDebug)
      {
         Log.d(TAG, "newView " + cursor.getPosition());
      }

      LayoutInflater inflater = LayoutInflater.from(context);
      View v = inflater.inflate(R.layout.guide_stacked_program_item, viewGroup, false);
      // There is one Showing per item view, shared by both click targets, which lets onClick read
      // it from whichever view was tapped.
      final IShowing showing = new Showing();
      v.setTag(showing);
      v.setOnClickListener(StackedShowingsAdapter.this);
      v.setOnTouchListener(this);

      ViewHolder holder = new ViewHolder();
      holder.stationLayout = v.findViewById(R.id.overlay_airings_station_layout);
      holder.stationLayout.setOnClickListener(this);
      holder.stationLayout.setTag(showing);
      // The holder is stored under the R.id.view_holder key, so the default tag stays free for the
      // Showing.
      v.setTag(R.id.view_holder,holder);
      return v;
   }

   private class ViewHolder {
      View stationLayout;
   }


   /**
    * The order is held for callers through the getter and setter, and it starts as sorting by
    * station number.
    */
   private IStationBase.EStationSort _sortOrder = IStationBase.EStationSort.SORT_STATIONS_BY_NUMBER;

   public IStationBase.EStationSort getSortOrder() {
      return _sortOrder;
   }

   public void setSortOrder(IStationBase.EStationSort sortOrder) {
      this._sortOrder = sortOrder;
   }

   /**
    * CursorAdapter.swapCursor hands back the old cursor without closing it, so closing it is left
    * to the caller.
    */
   @Override
   public Cursor swapCursor(Cursor c)
   {
      Cursor cursor = super.swapCursor(c);
      return cursor;
   }


   @Override
   public void onClick(final View v) {
      // v is either the item root or its station layout; both carry the same Showing tag.
      final IShowing showing  = (IShowing)v.getTag();
      // a locked showing asks for the PIN before its details are shown
      ParentalControls.EPCLockType lockType = showing.getLockType();
      // For a locked showing the clicked view's id does not matter. Details open only after a
      // successful PIN entry, and a failed entry does nothing.
      if(lockType == ParentalControls.EPCLockType.PCLOCK_LOCKED) {

         ParentalControls parentalControls = ParentalControls.getInstance();

         parentalControls.suspend(new ParentalControls.PINEntryListener() {
                                     @Override
                                     public void onPINEntryResult(boolean success) {
                                        if (success) {

                                           Integer showingId = Integer.valueOf(showing.getIdentity());
                                           final Fragment showingDetail = ShowingDetailsOverlay.newShowingInstance(showingId);

                                           // This cast requires the item to have been inflated
                                           // with a BaseActivity context.
                                           BaseActivity activity = ((BaseActivity) v.getContext());
                                           activity.addOverlayFragment(showingDetail,
                                                   true, false,
                                                   R.animator.slide_in_right, R.animator.slide_out_left,
                                                   R.animator.slide_in_left, R.animator.slide_out_right, true);
                                        }
                                     }
                                  }
         );

      } else if (v.getId() == R.id.overlay_airings_station_layout) {
         // Both unlocked branches make the same showingPressed call. A view with any other id is
         // ignored.
         GuideEventDelegateFactory.getGuideEventDelegate().showingPressed(v, Integer.valueOf(showing.getIdentity()), false);
      }
      else if (v.getId() == R.id.guide_stacked_program_item) {
         GuideEventDelegateFactory.getGuideEventDelegate().showingPressed(v, Integer.valueOf(showing.getIdentity()), false);
      }
   }

   /**
    * Returning false leaves the touch unconsumed, so the click listener still fires after these
    * coordinates are stored.
    */
   public boolean onTouch(View v, MotionEvent event) {

      if (event.getAction() == MotionEvent.ACTION_UP) {

            // Only ACTION_UP is recorded, so the saved point is where the finger was lifted.
            FragmentHelper._animationStartPositionX = event.getRawX();
            FragmentHelper._animationStartPositionY = event.getRawY();
         }

      return false;
   }

}
