package com.brivivik.whs.views.overlays.adapters;

import android.content.Context;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;

import com.brivivik.whs.app.MoxiDefaults;
import com.brivivik.whs.model.dvr.recordings.IDVRConflictChoice;
import com.brivivik.whs.model.guide.protocols.IShowingBase;
import com.brivivik.whs.views.utils.showings.ShowingContent;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the showings of every choice of a DVR conflict, one row per showing; a tap on a row
 * chooses its choice. With a listener on a tablet, a last row offers cancel (phones have their
 * own cancel button). Without a listener the rows are only shown.
 */
public class ConflictShowingsListAdapter extends BaseAdapter {

    /**
     * Told the chosen choice, or null for cancel.
     */
    public interface CancelOnClickListener {
        void onClick(IDVRConflictChoice choice);
    }

    private Context _context;
    private int _layout;
    private CancelOnClickListener _listener;
    private List<Pair<IDVRConflictChoice, IShowingBase>> _rows = new ArrayList<Pair<IDVRConflictChoice, IShowingBase>>();
    private boolean _hasCancelRow;

    public ConflictShowingsListAdapter(Context context, int layout, List<IDVRConflictChoice> choices, CancelOnClickListener listener) {
        _context = context;
        _layout = layout;
        _listener = listener;
        for (IDVRConflictChoice choice : choices) {
            for (IShowingBase showing : choice.getShowings()) {
                _rows.add(new Pair<IDVRConflictChoice, IShowingBase>(choice, showing));
            }
        }
        _hasCancelRow = listener != null && !MoxiDefaults.defaults().isPhone();
    }

    /**
     * Fills a showing row and its lock state. When clickable and a listener is given, a tap
     * reports choice to it.
     */
    public static void populateShowing(Context context, View view, IShowingBase showing,
            final CancelOnClickListener listener, final IDVRConflictChoice choice, boolean clickable) {
        ShowingContent.ShowingItemWrapper item = ShowingContent.populateShowing(context, view, showing);
        ShowingContent.setParentalLockStatus(view, item, showing.getLockType());

        if (clickable && listener != null) {
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onClick(choice);
                }
            });
        } else {
            view.setOnClickListener(null);
            view.setClickable(false);
        }
    }

    @Override
    public int getCount() {
        return _rows.size() + (_hasCancelRow ? 1 : 0);
    }

    @Override
    public Object getItem(int position) {
        return position < _rows.size() ? _rows.get(position).first : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return position < _rows.size() ? 0 : 1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (position >= _rows.size()) {
            Button cancel = (Button) convertView;
            if (cancel == null) {
                cancel = new Button(_context);
                cancel.setText(android.R.string.cancel);
                cancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        _listener.onClick(null);
                    }
                });
            }
            return cancel;
        }

        View view = convertView;
        if (view == null) {
            view = LayoutInflater.from(_context).inflate(_layout, parent, false);
        }
        Pair<IDVRConflictChoice, IShowingBase> row = _rows.get(position);
        populateShowing(_context, view, row.second, _listener, row.first, true);
        return view;
    }
}
