/*
 * Binds each cursor row of station channels to a channel-bar row showing the channel number, logo,
 * a tappable info area and favorite and visible toggles. newView inflates a row once, caching its
 * child views in a holder and attaching a reusable StationChannel; bindView points that
 * StationChannel at the cursor's current row and pushes its values into the views. Toggle changes
 * come back through onCheckedChanged, which writes to the local database, tells the optional
 * controller and broadcasts "channel_attribute_changed". Favorite changes are also cached in a
 * sparse map that overrides the row's own flag until the next cursor swap.
 */
package com.brivivik.whs.views.guide.grid;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.CompoundButton;
import android.widget.CursorAdapter;
import android.widget.TextView;

import com.brivivik.whs.R;
import com.brivivik.whs.app.BaseActivity;
import com.brivivik.whs.app.BaseApplication;
import com.brivivik.whs.app.MoxiSharedPreferences;
import com.brivivik.whs.model.guide.epg.model.StationChannel;
import com.brivivik.whs.model.guide.img.StationIconRequestProvider;
import com.brivivik.whs.model.guide.protocols.IStationBase;
import com.brivivik.whs.util.db.SQLiteManagerFactory;
import com.brivivik.whs.util.logging.LogManager;
import com.brivivik.whs.views.guide.GuideVerticalScrollView;
import com.brivivik.whs.views.overlays.StationOverlay;
import com.brivivik.whs.views.utils.FragmentHelper;
import com.brivivik.whs.widgets.FavoriteToggle;
import com.brivivik.whs.widgets.StationImage;
import com.brivivik.whs.widgets.VisibleToggle;

public class ChannelBarCursorAdapter extends CursorAdapter implements CompoundButton.OnCheckedChangeListener {

    //"Log tag"
    private static final String TAG = ChannelBarCursorAdapter.class.getSimpleName();

    //Debug flag. Set to true to display debugging output
    private static boolean isDEBUG;

    private LayoutInflater _inflater;

    private IChannelBarController _channelBarController;
    /**
     * Found lazily in the first newView call from the parent's root view; the info-area click
     * handler calls resetDragState on it.
     */
    private GuideVerticalScrollView _verticalScrollView;

    //Map of favorite stations.
    //Data collection used by on favorite button check.
    private SparseBooleanArray _favoriteStations = new SparseBooleanArray();

    /**
     * Child views are looked up once in newView and kept here, so bindView does no findViewById
     * calls on recycled rows.
     */
    private class ViewHolder {
        TextView _channelNumText;
        StationImage _stationLogo;
        FavoriteToggle _favoriteButton;
        VisibleToggle _visibleButton;
        View _channelInfo;
    }

    public ChannelBarCursorAdapter(Context context, Cursor c, int flags) {
        super(context, c, flags);
        _inflater = LayoutInflater.from(context);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {

        if(isDEBUG && LogManager.isDebug()) Log.d(TAG, "newView " + cursor.getPosition());

        if ( _verticalScrollView == null)
        {
            // Searching from the root view finds the main grid scroll view anywhere in the window,
            // not just inside this list.
            _verticalScrollView = (GuideVerticalScrollView) parent.getRootView().findViewById(R.id.GuideVerticalScroll);
        }

        View channelItem = _inflater.inflate(R.layout.guide_channel_bar_item, parent, false);

        ViewHolder holder = new ViewHolder();
        holder._channelNumText = (TextView) channelItem.findViewById(R.id.tv_grid_channel_num);
        holder._stationLogo = (StationImage) channelItem.findViewById(R.id.iv_grid_channel_logo);
        holder._favoriteButton = (FavoriteToggle) channelItem.findViewById(R.id.btn_grid_favorite);
        holder._visibleButton = (VisibleToggle) channelItem.findViewById(R.id.btn_grid_visible);
        holder._channelInfo = channelItem.findViewById(R.id.ll_grid_channel);

        // The holder goes under a keyed tag because the plain tag is taken by the row's
        // StationChannel; bindView reads both tags.
        channelItem.setTag(R.id.view_holder, holder);
        // One StationChannel per row view, reused and rebound on every bindView, so a recycled
        // row's toggles and click handler see whichever station was bound last.
        channelItem.setTag(new StationChannel());

        return channelItem;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {

        if(isDEBUG && LogManager.isDebug())  Log.d(TAG, "bindView " + cursor.getPosition());

        //Get ViewHolder
        ViewHolder holder = (ViewHolder) view.getTag(R.id.view_holder);

        //Get the associated station channel object
        IStationBase stationChannel = (IStationBase) view.getTag();
        // Rebinding happens first because every view update below reads from this object.
        stationChannel.bind(cursor);

        //Bind view members
        TextView channelNumText = holder._channelNumText;
        channelNumText.setText(Integer.toString(stationChannel.getMajorChannelNumber()));

        bindChannelInfo(holder._channelInfo, stationChannel);
        bindLogo(holder._stationLogo, stationChannel);
        bindVisibleToggle(holder._visibleButton, stationChannel);
        bindFavoriteToggle(holder._favoriteButton, stationChannel);

        // Marks the recycled row for a fresh layout on the next pass instead of keeping its
        // previous measurement.
        view.forceLayout();
    }

    /**
     * Gets called when the user changes an attribute (i.e. favorite) on this adapter/list.
     * Updates the local db copy directly so that future swapping of cursors will not lose
     * the changes. Does not perform a server sync.
     *
     * @param buttonView
     * @param isChecked
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

        // One listener serves both toggles, told apart by view id; the station comes from the
        // R.id.station_id tag set in the toggle bind methods.
        if (buttonView.getId() == R.id.btn_grid_favorite) {

            IStationBase station = (IStationBase)buttonView.getTag(R.id.station_id);

            station.setFavorite(isChecked);
            station.upsertLocalDB(SQLiteManagerFactory.getSQLiteManager());

            // Recording the value means a rebind before the next cursor swap shows it, even if the
            // current cursor still carries the old favorite flag.
            _favoriteStations.put(station.getStationChannelId(), isChecked);

            // The controller is null until setChannelBarController is called, so notification is
            // skipped until then.
            if ( _channelBarController != null)
                _channelBarController.onFavoriteChanged(station.getStationChannelId(), isChecked);
        }
        else if (buttonView.getId() == R.id.btn_grid_visible) {

            IStationBase station = (IStationBase) buttonView.getTag(R.id.station_id);

            // The visible toggle is the inverse of hidden: checked means shown, so both the
            // station and the controller get !isChecked.
            station.setHidden(!isChecked);
            station.upsertLocalDB(SQLiteManagerFactory.getSQLiteManager());

            if ( _channelBarController != null)
                _channelBarController.onHiddenChanged(station.getStationChannelId(), !isChecked);
        }

        // broadcast the channel attribute changed message
        BaseApplication.sendNotification(new Intent("channel_attribute_changed"));
    }

    @Override
    public Cursor swapCursor(Cursor newCursor)
    {
        // The favorite overrides are cleared on every swap, so after a swap the favorite state
        // comes only from the new cursor's rows.
        _favoriteStations.clear();
        return super.swapCursor(newCursor);
    }

    /**
     * Binds the clickable channel info area of the item view for use
     * by the user to display the channel details.
     *
     * @param channelInfo
     * @param stationChannel
     */
    private void bindChannelInfo(View channelInfo, IStationBase stationChannel) {

        //Set enabled
        channelInfo.setEnabled(!stationChannel.isHidden());

        //Set alpha
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            // Before Honeycomb View.setAlpha is unavailable, so a zero-length AlphaAnimation with
            // fillAfter holds the view at 0.1 when hidden or 1.0 otherwise.
            AlphaAnimation animation = stationChannel.isHidden()
                    ? new AlphaAnimation(0.1f, 0.1f)
                    : new AlphaAnimation(1.0f, 1.0f);

            animation.setDuration(0);
            animation.setFillAfter(true);
            channelInfo.startAnimation(animation);
        } else {
            // Dimming and enabled state follow isHidden, whereas the visible toggle follows
            // isUserHidden.
            channelInfo.setAlpha(stationChannel.isHidden() ? 0.1f : 1.0f);
        }

        //Set on click listener
        channelInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View channelInfo) {

                _verticalScrollView.resetDragState();

                try {
                    //Get associated station channel
                    IStationBase station = (IStationBase) channelInfo.getTag();

                    // The station is the one tagged at the end of bindChannelInfo. When it is
                    // unsubscribed and "mobile_filter_unsubscribed" is true (true if unset), an
                    // alert is shown instead of the overlay.
                    if (station != null && !station.isSubscribed() &&
                            MoxiSharedPreferences.getInstance().getBoolean("mobile_filter_unsubscribed",true)){
                        MoxiSharedPreferences.displayAlert("alert_display_untunable_station", null, "alert_ok");
                    }else{

                        //Show channel overlay
                        StationOverlay channelOverlayFragment = StationOverlay.newInstance(
                                station.getTmsid(), station.getMajorChannelNumber());

                        ((BaseActivity) channelInfo.getContext()).addOverlayFragment(channelOverlayFragment
                                , true, false, R.animator.slide_in_right, R.animator.slide_out_left, R.animator.slide_in_left, R.animator.slide_out_right, true);
                    }
                }
                catch(Exception e)
                {
                     // Any exception while building or adding the overlay is only logged, so the
                     // tap then has no visible effect.
                     Log.d(TAG, "Exc showing channel " + e.getMessage());
                }

            }
        });

        channelInfo.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                if (event.getAction() == MotionEvent.ACTION_UP)
                {
                    // The raw screen position of the finger lift goes into static FragmentHelper
                    // fields, where the overlay code can read it.
                    FragmentHelper._animationStartPositionX = event.getRawX();
                    FragmentHelper._animationStartPositionY = event.getRawY();
                }

                // Returning false leaves the event to the view's own handling, so the click
                // listener above still fires.
                return false;
            }
        });

        //Stash the associated station channel in the view
        channelInfo.setTag(stationChannel);
    }

    /**
     * Loads the station's logo image for display in the channel bar.
     *
     * @param stationLogo
     * @param stationChannel
     */
    private void bindLogo(StationImage stationLogo, IStationBase stationChannel) {

        // The icon id is built from the TMS id string and the major channel number.
        String stationId = StationIconRequestProvider.getStationIconId(stationChannel.getTmsidString()
                , String.valueOf(stationChannel.getMajorChannelNumber()));
        stationLogo.setStationId(stationId);
    }

    /**
     * Sets the current state of the favorite button.
     *
     * @param favoriteButton
     * @param stationChannel
     */
    private void bindFavoriteToggle(FavoriteToggle favoriteButton, IStationBase stationChannel) {

        favoriteButton.setTag(R.id.station_id, stationChannel);
        // Detaching the listener first stops the setChecked calls below from reaching
        // onCheckedChanged and writing to the database during binding.
        favoriteButton.setOnCheckedChangeListener(null);

        // A key present in the map means the user changed it since the last swap, and that value
        // wins; e.g. unfavoriting station 42 stores {42: false}, so a rebind shows it unchecked
        // even if the cursor still says favorite.
        if(_favoriteStations.indexOfKey(stationChannel.getStationChannelId())>-1)
            favoriteButton.setChecked(_favoriteStations.get(stationChannel.getStationChannelId()));
        else
            favoriteButton.setChecked(stationChannel.isFavorite());

        favoriteButton.setOnCheckedChangeListener(this);
    }

    /**
     * Current state of the visible button (state is derived from the station's user hidden status).
     *
     * @param visibleButton
     * @param stationChannel
     */
    protected void bindVisibleToggle(VisibleToggle visibleButton, IStationBase stationChannel) {

        visibleButton.setTag(R.id.station_id, stationChannel);
        visibleButton.setOnCheckedChangeListener(null);
        // Checked means not user-hidden.
        visibleButton.setChecked(!stationChannel.isUserHidden());
        visibleButton.setOnCheckedChangeListener(this);
    }

    /**
     * Sets the channel bar controller.
     *
     * @param channelBarController
     */
    public void setChannelBarController(IChannelBarController channelBarController) {

        _channelBarController = channelBarController;
    }

    /**
     * A single cached view shared by every measurement call; it is inflated from
     * guide_program_item, not the channel bar item layout.
     */
    private View _unboundView = null;

    /**
     * Gets an unbound view to use during measure operations.
     * @param parent
     * @param context
     * @return
     */
    public View getUnboundView(ViewGroup parent, Context context)
    {
        // Inflated only on the first call; later calls ignore their parent and context arguments.
        if(_unboundView == null) {
            //Return un-bound view for adaptive measurements
            LayoutInflater inflater = LayoutInflater.from(context);
            _unboundView = inflater.inflate(R.layout.guide_program_item, parent, false);
        }

        return _unboundView;
    }
}
