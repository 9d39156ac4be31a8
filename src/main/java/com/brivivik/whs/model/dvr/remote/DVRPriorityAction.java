/*
 * Moves one series to a new position in the series priority list and renumbers every series by its
 * index. It keeps a copy of the previous order so that revert can restore those numbers and write
 * the old order back through the DVR manager. The request body sends only the moved series'
 * identity and its new priority value.
 */
package com.brivivik.whs.model.dvr.remote;

import android.util.Log;

import com.brivivik.whs.model.dvr.recordings.DVRSeriesOptions;
import com.brivivik.whs.model.dvr.recordings.IDVRSeriesOptions;
import com.brivivik.whs.model.dvr.recordings.IDVRSeriesRecording;
import com.brivivik.whs.util.ListExtensions;
import com.brivivik.whs.util.logging.LogManager;

import java.util.ArrayList;
import java.util.List;

public class DVRPriorityAction extends DVRUpdateAction implements IDVRPriorityAction
{
    private static final String TAG = DVRPriorityAction.class.getSimpleName();
    private List<IDVRSeriesRecording> _originalPriorityOrder;

    public DVRPriorityAction(int priority, IDVRSeriesRecording series, List<IDVRSeriesRecording> originalPriorityOrder)
    {
        super(series);

        // The copy is taken before the move so revert still has the old order; the caller's list
        // itself is reordered below because priorities is the same list object.
        _originalPriorityOrder = new ArrayList<IDVRSeriesRecording>(originalPriorityOrder);

        List<IDVRSeriesRecording> priorities = originalPriorityOrder;
        int oldPriority = priorities.indexOf(series);

        ListExtensions.moveObjectAtIndex(priorities, oldPriority, priority);

        // After the move each series gets the priority for its index; e.g. if the list ends up [C,
        // A, B], C gets fromInt(0), A fromInt(1) and B fromInt(2).
        for (int i = 0; i < priorities.size(); i++)
        {
            IDVRSeriesRecording seriesTemp = priorities.get(i);
            seriesTemp.getSeriesOptions().setPriority(IDVRSeriesOptions.DVRSeriesPriorityOption.fromInt(i));

            // The moved series also gets the new priority in its pending update options, when it
            // has them, so both option sets agree.
            if (seriesTemp == series && series.getUpdateOptions() != null)
            {
                ((DVRSeriesOptions)series.getUpdateOptions()).setPriority(IDVRSeriesOptions.DVRSeriesPriorityOption.fromInt(i));
            }
        }
    }

    @Override
    public String getDescriptionKey()
    {
        return "message_dvr_series_priority";
    }

    @Override
    public String getActionXML()
    {
        // Produces e.g. "<record internalID='X' priority='2' />" for identity X whose priority
        // value is 2; only the moved series is sent.
        return "<record" + String.format(" %s='%s'", "internalID", _recording.getIdentity())
                + String.format(" %s='%d'", "priority", ((IDVRSeriesOptions)_recording.getOptions()).getPriority().getValue()) + " />";
    }

    @Override
    public void revert()
    {
        if (LogManager.isDebug())
        {
            Log.d(TAG, "Reverting series prioirties back to original order");
        }

        // Renumbers from the saved order by index, undoing the constructor's changes, then
        // persists that order.
        for (int i = 0; i < _originalPriorityOrder.size(); i++)
        {
            IDVRSeriesRecording series = _originalPriorityOrder.get(i);
            series.getSeriesOptions().setPriority(IDVRSeriesOptions.DVRSeriesPriorityOption.fromInt(i));
        }

        getDvr().writeToArchive(_originalPriorityOrder);
    }
}
