/*
 * Builds the delete request for a list of recordings and reports which guide showings are being
 * deleted, using the same matching rules as the cancel action. After a reply arrives,
 * evaluateResponse treats a reply with neither a recording nor a series element as a failure. It
 * then builds error 7011 carrying the first recording's title. handleResponse removes every stored
 * recording locally, but only when the reply's subject is "state". getDescription picks a generic
 * or per-type message the same way the cancel action does.
 */
package com.brivivik.whs.model.dvr.remote;

import android.util.Log;

import com.brivivik.whs.app.MoxiError;
import com.brivivik.whs.app.MoxiSharedPreferences;
import com.brivivik.whs.model.dvr.recordings.IDVRRecording;
import com.brivivik.whs.model.guide.protocols.IShowingBase;
import com.brivivik.whs.model.message.IRCCIncomingMessage;
import com.brivivik.whs.util.logging.LogManager;

import java.util.AbstractMap;
import java.util.List;
import java.util.Locale;
import java.util.Map.Entry;

/**
 * IDVRDeleteAction implementation.
 */
public class DVRDeleteAction extends DVRRecordingsAction implements IDVRDeleteAction
{
    private static final String TAG = DVRDeleteAction.class.getSimpleName();

    /**
     * Creates a delete action
     * @param recordings Recordings to delete.
     */
    public DVRDeleteAction(List<IDVRRecording> recordings)
    {
        super(recordings);
    }

    @Override
    public String getActionXML()
    {
        StringBuilder body = new StringBuilder();

        for (IDVRRecording recording : _recordings)
        {
            // Series templates are sent as series elements and everything else as recording
            // elements; e.g. a plain recording with identity X gives "<recording internalID='X'
            // key='dvr.recording' action='delete' />".
            if (recording.isSeriesTemplate())
            {
                body.append("<series ");
            }
            else
            {
                body.append("<recording ");
            }

            body.append(String.format("internalID='%s' key='dvr.recording' action='delete' />", recording.getIdentity()));
        }

        return body.toString();
    }

    @Override
    public EDVRAction actionForShowing(IShowingBase showing, IDVRRecording recording)
    {
        EDVRAction action = EDVRAction.DVR_ACTION_NONE;

        // Identity match first, then series-ID match for templates, then compare()==0 for single
        // showings; the first branch taken decides the result.
        if (showing == recording)
        {
            if (recording.isSeriesTemplate())
            {
                action = EDVRAction.DVR_ACTION_DELETING_SERIES;
            }
            else
            {
                action = EDVRAction.DVR_ACTION_DELETING_SHOW;
            }
        }
        else if (recording.isSeriesTemplate())
        {
            String id1 = recording.getProgram().getSeriesID();
            String id2 = showing.getProgram().getSeriesID();

            if (id1 != null && id2 != null && id1.contentEquals(id2))
            {
                action = EDVRAction.DVR_ACTION_DELETING_SERIES;
            }
        }
        else if (showing.compare(recording) == 0)
        {
            action = EDVRAction.DVR_ACTION_DELETING_SHOW;
        }

        return action;
    }

    @Override
    public void handleResponse(IRCCIncomingMessage message)
    {
        // Only the subject "state", in any letter case, triggers local removal; any other subject
        // leaves the recordings untouched.
        if (message.getSubject().equalsIgnoreCase("state"))
        {
            for (final IDVRRecording recording : _recordings)
            {
                if (LogManager.isDebug())
                {
                    Log.d(TAG, "Removing recording: " + recording.getIdentity());
                }

                // Every stored recording is removed, not just those named in the reply.
                recording.remove();
            }
        }
    }

    @Override
    public MoxiError evaluateResponse(IRCCIncomingMessage message)
    {
        MoxiError error = null;
        // Lowercasing with Locale.US makes the tag search below case-insensitive without depending
        // on the device's default locale rules.
        String responseLowerCase = message.getXmlString().toLowerCase(Locale.US);
        String title = "";
        IDVRRecording recording;

        // A reply containing either tag yields no error (null); only a reply with neither is
        // treated as failed.
        if (!responseLowerCase.contains("<recording")
                && !responseLowerCase.contains("<series"))
        {
            // get(0) needs a non-empty list; the error names only the first recording even when
            // several were sent.
            recording = _recordings.get(0);

            // A null entry leaves the title as the empty string rather than failing.
            if (recording != null)
            {
                title = recording.getTitle();
            }

            // The title is passed as a named argument under "user_program_title" for the error
            // message to use.
            Entry<String, String> titleArg = new AbstractMap.SimpleEntry<String, String>("user_program_title", title);
            error = new MoxiError(7011, "", new Object[]{titleArg});
        }

        return error;
    }

    @Override
    public String getDescription()
    {
        String description;

        // More than one recording gets the generic delete message; a single one gets the series or
        // show template formatted with its program title.
        if (_recordings.size() > 1)
        {
            description = MoxiSharedPreferences.getInstance().getString("message_dvr_delete", null);
        }
        else
        {
            IDVRRecording recording = _recordings.get(0);
            String preferenceKey = "message_dvr_show_delete";

            if (recording.isSeriesTemplate())
            {
                preferenceKey = "message_dvr_series_delete";
            }

            String base = MoxiSharedPreferences.getInstance().getString(preferenceKey, null);

            description = String.format(base, recording.getProgram().getTitle());
        }

        return description;
    }
}
