/*
 * Builds the request body and the user-facing text for stopping a list of DVR recordings, and
 * decides which guide showings count as being cancelled. The inherited getActionForShowing walks
 * the stored recordings and calls actionForShowing on each until one gives something other than
 * DVR_ACTION_NONE. getDescription reads a message template from shared preferences and fills in
 * the program title when only one recording is involved.
 */
package com.brivivik.whs.model.dvr.remote;

import com.brivivik.whs.app.MoxiSharedPreferences;
import com.brivivik.whs.model.dvr.recordings.IDVRRecording;
import com.brivivik.whs.model.guide.protocols.IShowingBase;

import java.util.List;

/**
 * IDVRCancelAction implementation.
 */
public class DVRCancelAction extends DVRRecordingsAction implements IDVRCancelAction
{

    /**
     * Creates a cancel action.
     * @param recordings Recordings to cancel.
     */
    public DVRCancelAction(List<IDVRRecording> recordings)
    {
        super(recordings);
    }

    @Override
    public String getActionXML()
    {
        StringBuilder body = new StringBuilder();

        for (IDVRRecording recording : _recordings)
        {
            // Each recording becomes one self-closing element with action='stop', all concatenated
            // with no wrapper; an empty list gives an empty string.
            body.append(String.format("<recording internalID='%s' action='stop' />", recording.getIdentity()));
        }

        return body.toString();
    }

    @Override
    public EDVRAction actionForShowing(IShowingBase showing, IDVRRecording recording)
    {
        EDVRAction action = EDVRAction.DVR_ACTION_NONE;

        // Reference identity means the showing is the recording object itself; only then does the
        // series-template flag pick the result directly, otherwise series templates match by
        // series ID and plain recordings match through compare().
        if (showing == recording)
        {
            if (recording.isSeriesTemplate())
            {
                action = EDVRAction.DVR_ACTION_CANCELING_SERIES;
            }
            else
            {
                action = EDVRAction.DVR_ACTION_CANCELING_SHOW;
            }
        }
        else if (recording.isSeriesTemplate())
        {
            String id1 = recording.getProgram().getSeriesID();
            String id2 = showing.getProgram().getSeriesID();

            // Both IDs must be non-null, so a showing or template without a series ID never
            // matches as a series.
            if (id1 != null && id2 != null && id1.contentEquals(id2))
            {
                action = EDVRAction.DVR_ACTION_CANCELING_SERIES;
            }
        }
        else if (showing.compare(recording) == 0)
        {
            action = EDVRAction.DVR_ACTION_CANCELING_SHOW;
        }

        return action;
    }

    @Override
    public String getDescription()
    {
        String description;

        // With more than one recording a generic message without a title is used; the else branch
        // calls get(0), so an empty list throws IndexOutOfBoundsException there.
        if (_recordings.size() > 1)
        {
            description = MoxiSharedPreferences.getInstance().getString("message_dvr_cancel", null);
        }
        else
        {
            IDVRRecording recording = _recordings.get(0);
            String preferenceKey = "message_dvr_show_cancel";

            if (recording.isSeriesTemplate())
            {
                preferenceKey = "message_dvr_series_cancel";
            }

            // The stored template is used as the format string below, with the program title as
            // its single argument.
            String base = MoxiSharedPreferences.getInstance().getString(preferenceKey, null);

            description = String.format(base, recording.getProgram().getTitle());
        }

        return description;
    }
}
