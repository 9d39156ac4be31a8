/*
 * Shows station channels from a cursor with lock icons, and lets the user toggle the locks on
 * screen without writing them anywhere. A separate list of booleans, indexed by cursor position,
 * records which rows the user has flipped. The lock shown is the channel's stored blocked flag XOR
 * that row's flip. Clicking a row changes only the list entry and redraws that row, so the caller
 * reads the list afterwards to find the pending changes.
 */
package com.brivivik.whs.views.settings.preferences.adapters;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.brivivik.whs.R;
import com.brivivik.whs.app.BaseApplication;
import com.brivivik.whs.model.guide.epg.model.IStationChannel;
import com.brivivik.whs.model.guide.epg.model.StationChannel;
import com.brivivik.whs.model.guide.img.StationIconRequestProvider;
import com.brivivik.whs.util.ColorImageHelper;
import com.brivivik.whs.widgets.StationImage;

import java.util.List;

public class PCChannelLockListAdapter extends CursorAdapter {

    private LayoutInflater _inflater;
    /**
     * Taken from the most recent inflated row's title and used as the unlocked title colour.
     */
    private int _defaultTextColor;

    /**
     * Must be set before the first bind and hold at least one entry per cursor row, because
     * bindView reads it by position.
     */
    private List<Boolean> _changedStates;

    public void setChangedStates(List<Boolean> changedStates) {
        this._changedStates = changedStates;
    }

    public PCChannelLockListAdapter(Context context, Cursor cursor) {
        super(context, cursor, 0);
        _inflater = LayoutInflater.from(context);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {

        // A fresh channel object per bind, so the click listener below keeps the channel for this
        // row and not one reused later.
        final IStationChannel stationChannel = new StationChannel();
        stationChannel.bind(cursor);

        final ViewHolder viewHolder = (ViewHolder)view.getTag();

        final String StationIconId = StationIconRequestProvider.getStationIconId(stationChannel
                .getTmsidString(), String.valueOf(stationChannel.getMajorChannelNumber()));

        viewHolder._stationLogo.setStationId(StationIconId);
        viewHolder._stationNumber.setText(Integer.toString(stationChannel.getMajorChannelNumber()));
        viewHolder._stationName.setText(stationChannel.getName());
        final int position = cursor.getPosition();
        updateLockStatusImage(viewHolder._stationLock, viewHolder._stationName,
                stationChannel.isBlocked() != _changedStates.get(position));

        // The listener is replaced on every bind, so a recycled view always toggles the row it
        // currently shows.
        view.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                _changedStates.set(position, !_changedStates.get(position));
                updateLockStatusImage(viewHolder._stationLock, viewHolder._stationName,
                        stationChannel.isBlocked() != _changedStates.get(position));
            }
        });
    }

    private void updateLockStatusImage(ImageView lockIcon, TextView channelName, boolean isLocked) {
        ColorImageHelper.colorize(lockIcon.getDrawable(), isLocked);
        // Locked titles use the brand colour; unlocked titles go back to the layout's default
        // colour.
        channelName.setTextColor(isLocked ? BaseApplication.getBrandColor() : this._defaultTextColor);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        final View v = _inflater.inflate(R.layout.pc_channel_lock_item, parent, false);
        final ViewHolder viewHolder = new ViewHolder();
        viewHolder._stationLogo = (StationImage) v.findViewById(R.id.station_logo_iv);
        viewHolder._stationNumber = (TextView) v.findViewById(R.id.station_number_tv);
        viewHolder._stationName = (TextView) v.findViewById(R.id.station_title_tv);
        viewHolder._stationLock = (ImageView) v.findViewById(R.id.station_lock_iv);
        // Read from the inflated layout before any lock colour is applied, so it holds the
        // layout's own default.
        _defaultTextColor = viewHolder._stationName.getTextColors().getDefaultColor();
        v.setTag(viewHolder);
        return v;
    }

    private class ViewHolder {
        StationImage _stationLogo;
        TextView _stationNumber;
        TextView _stationName;
        ImageView _stationLock;
    }

}
