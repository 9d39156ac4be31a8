/*
 * Turns the nested elements of a "conflict" response into conflict objects on a DVR schedule
 * action by registering SAX listeners under message/record/conflict/show. State is passed down a
 * chain of fields: each record element creates a conflict from its status, each conflict element
 * adds a choice to the current conflict, and each show element adds a showing to the current
 * choice. Every level first clears its own field and logs instead of building when its parent is
 * missing. A show reuses an existing recording found by internalID, or is built from its
 * attributes through the DVR manager.
 */
package com.brivivik.whs.model.message;

import android.sax.Element;
import android.sax.StartElementListener;
import android.util.Log;

import com.brivivik.whs.model.dvr.IDVRManager;
import com.brivivik.whs.model.dvr.model.DVRShowing;
import com.brivivik.whs.model.dvr.model.IDVRProgram;
import com.brivivik.whs.model.dvr.model.IDVRShowing;
import com.brivivik.whs.model.dvr.recordings.IDVRConflict;
import com.brivivik.whs.model.dvr.recordings.IDVRConflictChoice;
import com.brivivik.whs.model.dvr.recordings.IDVRRecording;
import com.brivivik.whs.model.dvr.remote.IDVRScheduleAction;
import com.brivivik.whs.model.guide.protocols.IShowingBase;
import com.brivivik.whs.model.guide.protocols.IStationBase;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

import org.xml.sax.Attributes;

public class RecordDelegate implements IRecordDelegate {
    protected static final String TAG = RecordDelegate.class.getSimpleName();
    private IDVRConflict _conflict;
    private IDVRConflictChoice _choice;
    private IDVRScheduleAction _action;


    public RecordDelegate(Element message, IDVRScheduleAction action) {
        _action = action;
        Element record = message.getChild("record");
        record.setStartElementListener(new StartElementListener() {
            @Override
            public void start(Attributes attributes) {
                // Cleared first so a record parsed without an action does not hand an earlier
                // conflict to the conflict elements that follow.
                _conflict = null;
                if (_action != null) {
                    _conflict = startRecord(attributes);
                } else {
                    Log.e(TAG, "No action to parse record delegate (record)");
                }
            }
        });

        Element conflict = record.getChild("conflict");
        conflict.setStartElementListener(new StartElementListener() {
            @Override
            public void start(Attributes attributes) {
                // Cleared for the same reason, so shows after a failed conflict are skipped rather
                // than attached to an old choice.
                _choice = null;
                if (_conflict != null) {
                    _choice = startConflict(attributes);
                } else {
                    Log.e(TAG, "No conflict to parse record delegate (conflict)");
                }
            }
        });

        Element show = conflict.getChild("show");
        show.setStartElementListener(new StartElementListener() {
            @Override
            public void start(Attributes attributes) {
                if (_choice != null) {
                    startShow(attributes);
                } else {
                    Log.e(TAG, "No choice to parse record delegate (show)");
                }
            }
        });
    }

    private IShowingBase createShowing(Attributes attributes, IDVRManager dvrManager) {
        attributes.getValue("program");
        String title = attributes.getValue("title");
        String episodeTitle = attributes.getValue("episode_title");
        String episodeNumber = attributes.getValue("episode_number");
        String start = attributes.getValue("start_time");
        // Either attribute naming is accepted: start_time before start, and end_time before end.
        if (start == null) {
            start = attributes.getValue("start");
        }
        String end = attributes.getValue("end_time");
        if (end == null) {
            end = attributes.getValue("end");
        }

        // A missing or unparseable start gives a null startTime, which is passed on unchanged.
        Calendar startTime = parseCalendar(dvrManager.getXmlFormatter(), start);
        Calendar endTime = (end != null) ? parseCalendar(dvrManager.getXmlFormatter(), end) : null;

        IStationBase station = dvrManager
                .station(attributes.getValue("station"), attributes.getValue("channel"), null, null);
        // Attributes only fill in title and episode fields that the basic program left null.
        IDVRProgram program = DeviceDelegate.basicProgramForDVR(dvrManager, attributes);

        if (title != null && program.getTitle() == null) {
            program.setTitle(title);
        }
        if (episodeTitle != null && program.getEpisodeTitle() == null) {
            program.setEpisodeTitle(episodeTitle);
        }
        if (episodeNumber != null && program.getEpisodeNumber() == null) {
            program.setEpisodeNumber(episodeNumber);
        }

        IDVRShowing showing = new DVRShowing(dvrManager, attributes.getValue("internalID"), startTime, endTime,
                station, program);
        return showing;
    }

    /**
     * Returns null for a null value, and for text the shared formatter cannot parse, after
     * printing the stack trace; otherwise a GregorianCalendar in the default zone set to the
     * parsed instant.
     */
    private Calendar parseCalendar(SimpleDateFormat format, String value) {
        Calendar calendar = null;
        if (value != null) {
            calendar = new GregorianCalendar();

            try {
                calendar.setTime(format.parse(value));
            } catch (ParseException e) {
                e.printStackTrace();
                calendar = null;
            }
        }

        return calendar;
    }

    private IDVRConflict startRecord(Attributes attributes) {
        IDVRScheduleAction action = _action;
        // A record without a status attribute throws here; lowercasing with Locale.US keeps the
        // matches below independent of the device locale.
        String status = attributes.getValue("status").toLowerCase(Locale.US);

        IDVRConflict.EDVRConflictStatus cs = IDVRConflict.EDVRConflictStatus.DVR_CONFLICT_STATUS_UNKNOWN;
        // Substring checks run in order and the first match wins, so "duplicate-series" gives
        // DUPLICATE, not NOT_SERIES; every unmatched status, "unknown" included, becomes FAILURE,
        // so the UNKNOWN default never survives.
        if (status.contains("success")) {
            cs = IDVRConflict.EDVRConflictStatus.DVR_CONFLICT_STATUS_SUCCESS;
        } else if (status.contains("failure")) {
            cs = IDVRConflict.EDVRConflictStatus.DVR_CONFLICT_STATUS_FAILURE;
        } else if (status.contains("tuner-conflict")) {
            // Needs the action to have a recording; a tuner conflict on a series template is
            // reported as SERIES instead of TUNER.
            if (action.getRecording().isSeriesTemplate()) {
                cs = IDVRConflict.EDVRConflictStatus.DVR_CONFLICT_STATUS_SERIES;
            } else {
                cs = IDVRConflict.EDVRConflictStatus.DVR_CONFLICT_STATUS_TUNER;
            }
        } else if (status.contains("space-conflict") || status.contains("insufficientdisk")) {
            cs = IDVRConflict.EDVRConflictStatus.DVR_CONFLICT_STATUS_SPACE;
        } else if (status.contains("mismatch")) {
            cs = IDVRConflict.EDVRConflictStatus.DVR_CONFLICT_STATUS_MISMATCH;
        } else if (status.contains("duplicate")) {
            cs = IDVRConflict.EDVRConflictStatus.DVR_CONFLICT_STATUS_DUPLICATE;
        } else if (status.contains("series")) {
            cs = IDVRConflict.EDVRConflictStatus.DVR_CONFLICT_STATUS_NOT_SERIES;
        } else if (status.contains("unknown")) {
            cs = IDVRConflict.EDVRConflictStatus.DVR_CONFLICT_STATUS_FAILURE;
        } else {
            cs = IDVRConflict.EDVRConflictStatus.DVR_CONFLICT_STATUS_FAILURE;
        }

        IDVRConflict conflict = action.createConflict(cs);
        return conflict;
    }

    private IDVRConflictChoice startConflict(Attributes attributes) {
        // The choice is keyed by the conflict element's internalID, which may be null.
        IDVRConflictChoice choice = _conflict.addChoice(attributes.getValue("internalID"));
        return choice;
    }

    private IShowingBase startShow(Attributes attributes) {
        IDVRConflictChoice choice = _choice;
        // The DVR manager is reached through choice, conflict, action and recording, so each link
        // must be non-null.
        IDVRManager dvr = choice.getConflict().getAction().getRecording().getDvr();
        String identity = attributes.getValue("internalID");
        // Reusing a known recording keeps choices pointing at existing objects; only unknown
        // identities get a fresh DVRShowing.
        IDVRRecording recording = dvr.recordingForIdentity(identity);
        IShowingBase showing = null;

        if (recording != null) {
            showing = recording;
        } else {
            showing = createShowing(attributes, dvr);
        }

        choice.addShowing(showing);
        return showing;
    }
}
