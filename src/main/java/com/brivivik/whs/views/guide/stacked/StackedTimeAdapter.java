/*
 * Supplies the stacked guide's columns, one per hour from the first slot time, with 336 columns
 * covering two weeks. Each column view holds a header with the hour label, a ListView driven by a
 * StackedShowingsAdapter whose cursor comes from the guide fragment's stacked controller, and a
 * label for loading or no-result states. bindView rebuilds all of this for a position, restores
 * the list's scroll position, and makes a tap on the column open a date and time picker. The pixel
 * helpers map x positions to column indices using pixelsPerHour / 2 pixels per position.
 */
package com.brivivik.whs.views.guide.stacked;

import android.app.FragmentManager;
import android.database.Cursor;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.brivivik.whs.R;
import com.brivivik.whs.model.account.IMoxi;
import com.brivivik.whs.model.guide.protocols.IStationBase;
import com.brivivik.whs.util.DateExtensions;
import com.brivivik.whs.util.logging.LogManager;
import com.brivivik.whs.views.guide.TimeAdapter;
import com.brivivik.whs.views.guide.grid.IGridFragmentController;
import com.brivivik.whs.views.utils.DateTimePickerDialog;
import com.brivivik.whs.views.utils.settings.GuideHelper;

import java.util.Calendar;

public class StackedTimeAdapter extends TimeAdapter  {
    private static final String TAG = StackedTimeAdapter.class.getSimpleName();

    private int _pixelsPerHour;

    /**
     * The slot width must be set before onReload so the reload sees 60-minute slots.
     */
    public StackedTimeAdapter(int pixelsPerHour, Calendar startTime) {
        _pixelsPerHour = pixelsPerHour;
        setSlotWidthMinutes(60);
        onReload(pixelsPerHour, startTime);
    }

    /**
     * The start time is truncated to the hour on a copy, so the caller's Calendar is left
     * unchanged. For example, 14:37:12.500 becomes 14:00:00.000.
     */
    @Override
    protected Calendar calcFirstSlotTime(Calendar _startTime) {

        Calendar firstSlotTime = Calendar.getInstance();
        firstSlotTime.setTimeInMillis(_startTime.getTimeInMillis());

        firstSlotTime.set(Calendar.SECOND, 0);
        firstSlotTime.set(Calendar.MILLISECOND, 0);
        // Calendar.MINUTE is the field constant, so the next line sets the minute field to zero.
        int minutes = Calendar.MINUTE;
        firstSlotTime.set(minutes, 0);
        return firstSlotTime;
    }

    /**
     * Seven days times two times 24 hours gives 336 hourly positions.
     */
    final static private  int TWO_WEEKS = 7 * 2 * 24;

    @Override
    public int getCount() {
        return TWO_WEEKS;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // The layout is inflated without a parent, so the list's layout parameters are not
            // applied from the parent.
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.guide_stacked_showing_list, null);
            ViewHolder holder = new ViewHolder();
            holder._headerView = (TextView)convertView.findViewById(R.id.tv_time_bar_item);
            holder._listView=  (ListView) convertView.findViewById(R.id.lv_guide_stacked_showing);
            holder._noMatchLabel = (TextView)convertView.findViewById(R.id.stacked_no_result);
            convertView.setTag(R.id.view_holder,holder);
        }
        else {
            ViewHolder holder =(ViewHolder) convertView.getTag(R.id.view_holder);
        }

        // This adapter must be attached to a StackedTimeAdapterView, or this cast throws.
        StackedTimeAdapterView topGridAdapterView = (StackedTimeAdapterView)parent;

        bindView(convertView, position, topGridAdapterView);

        // Binding changes the header text, the adapter and the label, so the view is redrawn and
        // laid out again.
        convertView.invalidate();
        convertView.forceLayout();

        return convertView;
    }

    static public ViewHolder getViewHolder(View view) {
        ViewHolder holder = (ViewHolder)view.getTag(R.id.view_holder);
        return holder;
    }

    static public ListView getListView(View view) {
        ViewHolder holder = getViewHolder(view);
        return holder._listView;

    }

    static public TextView getNoMatchLabel(View view) {
        ViewHolder holder = getViewHolder(view);
        return holder._noMatchLabel;

    }

    static public TextView getHeaderView(View view) {
        ViewHolder holder = getViewHolder(view);
        return holder._headerView;
    }


    static public int getFirstPosition(View v) {
        ListView lv = getListView(v);
        int position = lv.getFirstVisiblePosition();
        return position;
    }


    /**
     * This reads the StackedTimeTagData set by bindView, so it only works on a view that has been
     * bound.
     */
    static public int getPosition(View view) {
        StackedTimeTagData data = (StackedTimeTagData)view.getTag();
        return data.getPosition();
    }

    static public String getHeader(View v) {
        TextView tvHeader = getHeaderView(v);
        CharSequence text = tvHeader.getText();
        return text.toString();
    }




    private class ViewHolder {
        TextView _headerView;
        ListView _listView;
        TextView _noMatchLabel;
    }

    private void bindView(final View v, int position, final StackedTimeAdapterView topGridAdapterView) {
        // Any failure is logged and swallowed, which can leave a recycled view partly bound to its
        // previous position.
        try{
         if (LogManager.isDebug())
         {
            Log.d(TAG, "bindView " + position);
         }


            StackedTimeTagData data = new StackedTimeTagData();
            data.setPosition(position);

            v.setTag(data);

            ListView listView = getListView(v);
            TextView headerView = getHeaderView(v);

            final Calendar date = getDateAtPosition(position);
            final IGridFragmentController guideFragment = topGridAdapterView.getGuideFragment();

            // The listener captures this position's hour, so the picker opens at that date. A
            // fresh listener is set on every bind.
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    FragmentManager fragmentManager = guideFragment.getFragmentManager();
                    // The tag check keeps a second picker from opening while one is already
                    // showing.
                    if (fragmentManager != null && fragmentManager.findFragmentByTag("dateTimeDialog") == null) {
                        DateTimePickerDialog dtPickerDialog = DateTimePickerDialog.newInstance(date, new DateTimePickerDialog.OnDateTimeSetListener() {
                            @Override
                            public void onDateTimeSet(Calendar newDate) {
                                guideFragment.setNewDate(newDate, true, true);
                            }
                        });
                        try {
                            dtPickerDialog.show(fragmentManager, "dateTimeDialog");
                        } catch (Exception e) {
                            Log.w(TAG, "onClick " + e.getMessage());
                        }
                    }
                }
            });



            IMoxi.MoxiTimeFormat timeFormatter = IMoxi.MoxiTimeFormat.getCurrentTimeFormat(topGridAdapterView.getContext());

            headerView.setText(DateExtensions.getFormatter(timeFormatter).format(date.getTime()));

            // The showings adapter is created once per ListView. Recycled column views keep theirs
            // and only get a new cursor.
            StackedShowingsAdapter showingsAdapter  =(StackedShowingsAdapter)listView.getAdapter();
            if (listView.getAdapter() == null) {
                showingsAdapter = new StackedShowingsAdapter(v.getContext(), null, true);
                listView.setAdapter(showingsAdapter);
            }
            // The cursor can be null while loading; updateNoMatch then shows the loading text.
            Cursor cursor = guideFragment.getStackedController().getCursor(position);

            IStationBase.EStationSort sortOrder = GuideHelper.getStationSort(topGridAdapterView.getContext());

            updateNoMatch(v, cursor);

            showingsAdapter.setSortOrder(sortOrder);
            showingsAdapter.swapCursor(cursor);
            showingsAdapter.notifyDataSetChanged();

            // The controller stores a first visible row per position, so scrolling back to a
            // column restores where its list was.
            int firstShowing = guideFragment.getStackedController().getFirstVisiblePosition(position);
            listView.setSelectionFromTop(firstShowing,0);

        }
        catch (Exception ex) {
           Log.w(TAG, "bindView ",ex);
        }
    }

    /**
     * There are three states: a null cursor shows the loading text, rows hide the label, and an
     * empty cursor shows the no-result text. The whole subtree is then invalidated.
     */
    protected void updateNoMatch(View view, Cursor newCursor) {

        ListView listView = getListView(view);
        if (newCursor == null) {
            TextView textView = getNoMatchLabel(view);
            textView.setVisibility(View.VISIBLE);
            textView.setText(R.string.guide_label_loadng);
            textView.invalidate();
        } else if (newCursor != null && newCursor.getCount() > 0) {
            TextView textView = getNoMatchLabel(view);
            textView.setVisibility(View.GONE);
            listView.invalidate();
        } else {
            //show not found
            TextView textView = getNoMatchLabel(view);
            textView.setVisibility(View.VISIBLE);
            textView.setText(R.string.search_no_result);
            textView.invalidate();
        }
        invalidate(view);
    }

    /**
     * Recursively invalidates the view and every descendant, depth first.
     */
    private void invalidate(View v) {
        v.invalidate();
        if (v instanceof  ViewGroup) {
            ViewGroup vg = (ViewGroup)v;
            for(int i=0; i<vg.getChildCount(); ++i) {
                View child = vg.getChildAt(i);
                invalidate(child);
            }
        }
    }

    public Calendar getDateAtPosition(int position) {
        // The field is cloned so the shared first slot time is not changed. With a first slot of
        // 14:00 and position 5, the result is 19:00 with the minute forced to 0.
        Calendar date = (Calendar) this._firstSlotTime.clone();
        date.add(Calendar.MINUTE, position * 60);
        date.set(Calendar.MINUTE, 0);
        return date;
    }

    public int getPositionOfCalendar(Calendar calendar) {
        long dateInMills = calendar.getTimeInMillis();
        long gridInMills = this._firstSlotTime.getTimeInMillis();
        long delta  = dateInMills - gridInMills;
        // Integer division truncates toward zero. With a first slot of 14:00, 16:59 gives 2; 13:30
        // gives 0 and 12:30 gives -1.
        int pos = (int)(delta/1000/60/60);
        return pos;
    }

    public int getPosition(int x) {
        // Each position spans pixelsPerHour / 2 pixels. With 200 pixels per hour and an offset of
        // 0, x = 350 gives 350 * 2 / 200 = 3.
        int pos = ((x - _offset)*2 / _pixelsPerHour);
        return pos;
    }

    public int getLeft(int position) {
        // This is the inverse of getPosition(int). With 200 pixels per hour, position 3 starts at
        // 300 plus the offset.
        int left = position * _pixelsPerHour / 2;
        left += _offset;
        return left;
    }

    public int getRight(int position) {
        // The right edge is the next position's left edge: position 3 ends at 400 plus the offset
        // when there are 200 pixels per hour.
        int right = ((position + 1) * _pixelsPerHour / 2);
        right += _offset;
        return right;
    }

    /**
     * The range covers one hour: position 0 with a first slot of 14:00 gives 14:00 to 15:00.
     */
    public StackedDateRange getDateRange(int position) {
        StackedDateRange range = new StackedDateRange();
        range.start = getDateAtPosition(position);
        range.end = getDateAtPosition(position + 1);
        return range;
    }

}
