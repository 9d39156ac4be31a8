package com.brivivik.whs.views.overlays.adapters;

import android.content.Context;
import android.database.Cursor;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;

import com.brivivik.whs.R;
import com.brivivik.whs.model.guide.epg.model.Showing;
import com.brivivik.whs.model.guide.protocols.IStationBase;
import com.brivivik.whs.model.guide.protocols.IShowingBase;
import com.brivivik.whs.util.db.ColumnHelper;
import com.brivivik.whs.util.parentalcontrols.ParentalControls;
import com.brivivik.whs.views.utils.showings.ShowingContent;

/**
 * Showing rows of the overlays. Each row keeps its ShowingItemWrapper as the plain tag and a
 * (type, id) pair under R.id.showing_info, type being the cursor's _type ("SHOW", "REC", "VOD";
 * "SHOW" when the cursor has no such column). A tap on the station logo goes to
 * onStationLogoClicked.
 */
public abstract class OverlayShowingsCursorAdapter extends CursorAdapter {

    public OverlayShowingsCursorAdapter(Context context, Cursor c, int flags) {
        super(context, c, flags);
    }

    protected abstract int getItemLayout();

    public abstract void onStationLogoClicked(IStationBase station);

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View view = LayoutInflater.from(context).inflate(getItemLayout(), parent, false);
        view.setTag(ShowingContent.getPopulatedItem(view));
        return view;
    }

    /**
     * Binds a new Showing per row, since the station logo listener keeps the row's station.
     */
    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        Showing showing = new Showing();
        showing.bind(cursor);
        bindViewContents(view, context, showing, cursor);
    }

    /**
     * Fills a row from showing, which is bound to the cursor's current row.
     */
    protected void bindViewContents(View view, Context context, final IShowingBase showing, Cursor cursor) {
        ShowingContent.ShowingItemWrapper item = (ShowingContent.ShowingItemWrapper) view.getTag();
        ShowingContent.populateShowing(context, item, showing);

        String type = ColumnHelper.getCursorString(cursor, "_type", "SHOW");
        if ("VOD".equals(type)) {
            // No channel or air time on demand: the year stands in for the date, as in the search list.
            if (item.stationNumber != null) item.stationNumber.setText("");
            if (item.date != null) item.date.setText(ColumnHelper.getCursorString(cursor, "asset_year", ""));
            if (item.time != null) item.time.setText("");
        }
        view.setTag(R.id.showing_info, new Pair<String, String>(type, ColumnHelper.getCursorString(cursor, "_id", null)));

        ParentalControls.EPCLockType lockType;
        if ("VOD".equals(type)) {
            // VOD rows have no station, so they are locked by their ratings alone.
            lockType = ParentalControls.getInstance().getLockTypeBasedOn(showing.getProgram().getMpaaRating(), showing.getTvRating());
        } else {
            lockType = showing.getLockType();
        }
        ShowingContent.setParentalLockStatus(view, item, lockType);

        if (item.stationLogo != null) {
            if ("VOD".equals(type)) {
                item.stationLogo.setImageResource(R.drawable.tab_vod_off);
                item.stationLogo.setOnClickListener(null);
                item.stationLogo.setClickable(false);
            } else {
                item.stationLogo.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onStationLogoClicked(showing.getStation());
                    }
                });
            }
        }
    }
}
