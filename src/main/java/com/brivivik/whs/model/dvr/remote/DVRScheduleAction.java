/*
 * Builds one request asking a remote DVR to record a show or a series, and tracks any conflict the
 * DVR reports for it. The action wraps a single recording, and getActionXML turns it into a record
 * element carrying the recording's options and any chosen conflict resolution. setResolution and
 * resolveMakingRoom change the conflict state and then pass the same action back to the remote
 * DVR's schedule call, so the next XML reflects the answer. processedResponse checks each reply;
 * when nothing follows the record element it sets _reloading, so the next getActionXML asks for
 * the recordings list instead, and the reply after that clears the flag. prepare decides before
 * sending whether the request is still worth making.
 */
package com.brivivik.whs.model.dvr.remote;

import android.util.Log;

import com.brivivik.whs.app.MoxiError;
import com.brivivik.whs.app.MoxiSharedPreferences;
import com.brivivik.whs.model.dvr.DVRManager;
import com.brivivik.whs.model.dvr.IDVRManager;
import com.brivivik.whs.model.dvr.recordings.DVRConflict;
import com.brivivik.whs.model.dvr.recordings.DVRRecording;
import com.brivivik.whs.model.dvr.recordings.DVRSeriesOptions;
import com.brivivik.whs.model.dvr.recordings.IDVRConflict;
import com.brivivik.whs.model.dvr.recordings.IDVRConflictChoice;
import com.brivivik.whs.model.dvr.recordings.IDVRRecording;
import com.brivivik.whs.model.dvr.recordings.IDVRRecordingOptions;
import com.brivivik.whs.model.guide.protocols.IProgramBase;
import com.brivivik.whs.model.guide.protocols.IShowingBase;
import com.brivivik.whs.model.guide.protocols.IStationBase;
import com.brivivik.whs.model.message.IRCCIncomingMessage;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class DVRScheduleAction implements IDVRScheduleAction 
{
	protected IDVRRecording     _recording;
	/**
	 * Local invalid flag; isInvalid also counts the recording's own invalid state.
	 */
	protected boolean           _invalid;
	/**
	 * Set by processedResponse when a reply has nothing after the record element, and cleared by
	 * the next reply; while set, getActionXML sends only the recordings key.
	 */
	protected boolean           _reloading;
	/**
	 * Written as the makeroom attribute of the record element.
	 */
	protected boolean           _makeRoom;
	/**
	 * Conflict from the last createConflict call, cleared by resolveMakingRoom.
	 */
	protected IDVRConflict      _conflict;
	/**
	 * Choice sent as the conflict element; unresolvedConflict compares its conflict with
	 * _conflict.
	 */
	protected IDVRConflictChoice _resolution;
	/**
	 * Only stored and returned here.
	 */
	protected String            _actionGroup;
	private static final String TAG = DVRScheduleAction.class.getSimpleName();

	public DVRScheduleAction(IDVRRecording recording)
	{
		_recording = recording;
	}

	/**
	 * Picks a series or show message key, reads the format string stored under it in the shared
	 * preferences and fills in the program title.
	 */
	public String getDescription()
	{
		String key;

		if (_recording.isSeriesTemplate())
		{
			key = "message_dvr_series_schedule";
		}
		else
		{
			key = "message_dvr_show_schedule";
		}

		String moxiDialog = MoxiSharedPreferences.getInstance().getString(key, null);

		return String.format(moxiDialog, _recording.getProgram().getTitle());
	}

	public IDVRManager getDvr()
	{
		return _recording.getDvr();
	}

	/**
	 * A space conflict keeps an earlier resolution. Any other status drops it, so an old choice is
	 * not sent with the new conflict.
	 */
	public IDVRConflict createConflict(IDVRConflict.EDVRConflictStatus status)
	{
		_conflict = new DVRConflict(status, this);

		if (status != IDVRConflict.EDVRConflictStatus.DVR_CONFLICT_STATUS_SPACE)
		{
			_resolution = null;
		}

		return _conflict;
	}

	/**
	 * Stores the choice and hands this action back to the remote DVR's schedule call; the next
	 * getActionXML sends the choice as a conflict element.
	 */
	public void setResolution(IDVRConflictChoice resolution)
	{
		_resolution = resolution;

		getDvr().getRemoteDVR().schedule(this);
	}

	public void resolveMakingRoom()
	{
		// The next record element then carries makeroom='true'.
		_makeRoom = true;
		// Making room answers the space conflict; a reply with another conflict brings a new one.
		_conflict = null;

		getDvr().getRemoteDVR().schedule(this);
	}

	public String getActionXML()
	{
		StringBuilder ret = new StringBuilder();

        ret.append("<record");

		// Set by processedResponse after a reply with nothing following the record element.
		if (_reloading)
		{
			Log.w(TAG, "reloading recordings due to an invalid response to request");

			/* After an invalid response, ask for the recordings again instead of resending the show */
			ret.append(String.format("><key>%s</key></record>", "dvr.recording"));
		}
		else
		{
			IDVRManager    dvr              = _recording.getDvr();
			SimpleDateFormat formatter        = dvr.getXmlFormatter();
			IDVRRecording  recording        = _recording;
			IShowingBase   showing          = recording.getShowing();
			IStationBase   station          = showing.getStation();
			IProgramBase   program          = showing.getProgram();
			boolean        series           = recording.isSeriesTemplate(); 
			// A missing start or end date is written as the literal text null instead of a
			// formatted time.
			Date           startDate        = (showing.getStartDate() != null ? showing.getStartDate().getTime() : null);
			Date           endDate          = (showing.getEndDate()   != null ? showing.getEndDate()  .getTime() : null);	
	
			ret.append(String.format(" %s='%s'",  "series",       (series                                  ? "true"  : "false"    )));
			ret.append(String.format(" %s='%s'",  "station",      station .getTmsidString() ));
			ret.append(String.format(" %s='%d'",  "channel",      station .getMajorChannelNumber() ));
			ret.append(String.format(" %s='%s'",  "program",      program .getTmsid() ));
			ret.append(String.format(" %s='%s'",  "start_time",   startDate != null ? formatter.format(startDate) : "null"));
			// The start time goes out under two attribute names, start_time and start, with the
			// same formatted value; end works the same way.
			ret.append(String.format(" start='%s'",  startDate != null ? formatter.format(startDate) : "null"));
			ret.append(String.format(" %s='%s'",  "end_time",     endDate != null ? formatter.format(endDate) : "null"));
			ret.append(String.format(" end='%s'",  endDate != null ? formatter.format(endDate) : "null"));
			ret.append(String.format(" %s='%s'",  "makeroom",     (_makeRoom                               ? "true"  : "false"    )));
			// Options are attributes, so they must come before the tag is closed; the conflict
			// resolution follows as a child element.
			ret.append(getOptionsXML());
			ret.append(">");
			ret.append(getConflictResolutionXML());
			ret.append("</record>");
		}

		return ret.toString();
	}	

	/**
	 * Returns an empty string when no resolution is chosen. Otherwise it returns one conflict
	 * element, with one show element for each showing in the chosen resolution, each giving
	 * identity, station, channel, program and both forms of start and end time.
	 */
	public String getConflictResolutionXML()
	{
		StringBuilder       ret          = new StringBuilder();
		IDVRManager         dvr          = _recording.getDvr();
		SimpleDateFormat    formatter    = dvr.getXmlFormatter();
		
		if (_resolution != null)
		{
			ret.append(String.format("<conflict internalID='%s'>", _resolution.getIdentity()));

			for (IShowingBase showing : _resolution.getShowings())
			{
				Date        startDate    = (showing.getStartDate() != null ? showing.getStartDate().getTime() : null);
				Date        endDate      = (showing.getEndDate()   != null ? showing.getEndDate()  .getTime() : null);
				IStationBase station      = showing.getStation();

				ret.append("<show");
				ret.append(String.format(" %s='%s'",  "internalID",  showing.getIdentity()));
				ret.append(String.format(" %s='%s'",  "station",     station .getTmsidString() ));
				ret.append(String.format(" %s='%d'",  "channel",     station .getMajorChannelNumber() ));
				ret.append(String.format(" %s='%s'",  "program",     showing.getProgram().getTmsid()));
				ret.append(String.format(" %s='%s'",  "start_time",  startDate != null ? formatter.format(startDate) : "null"));
				ret.append(String.format(" %s='%s'",  "end_time",    endDate != null ? formatter.format(endDate) : "null"));
				ret.append(String.format(" start='%s'",  startDate != null ? formatter.format(startDate) : "null"));
				ret.append(String.format(" end='%s'",  endDate != null ? formatter.format(endDate) : "null"));
				ret.append(" />");
			}
			
			ret.append("</conflict>");		}

		return ret.toString();
	}

	/**
	 * Each attribute starts with a space, so the result can go straight into an opening tag. Start
	 * offset, end offset and keep are always written; series templates add limit, days, repeats,
	 * time window and priority.
	 */
	public String getOptionsXML()
	{
		StringBuilder     ret         = new StringBuilder();
		IDVRRecordingOptions  options     = _recording.getOptions();

		ret.append(String.format(" %s='%d'", "start_offset", options.getStartOffset().getValue()));
		ret.append(String.format(" %s='%d'", "end_offset",   options.getStopOffset().getValue()));
		ret.append(String.format(" %s='%d'", "keep",         options.getKeep().getValue()));

		if(_recording.isSeriesTemplate()) 
		{
			// Relies on a series template's options being a DVRSeriesOptions; other option types
			// would fail this cast.
			DVRSeriesOptions seriesoptions = (DVRSeriesOptions)options;

			ret.append(String.format(" %s='%d'",  "limit",             seriesoptions.getLimit().getValue()));
			ret.append(String.format(" %s='%d'",  "days",              seriesoptions.getDays().getValue()));
			ret.append(String.format(" %s='%s'",  "repeats",           (seriesoptions.getRepeats() ? "true" : "false")));
			ret.append(String.format(" %s='%d'",  "time_window_start", seriesoptions.getTimeslotStart()));
			ret.append(String.format(" %s='%d'",  "time_window_end",   seriesoptions.getTimeslotEnd()));
			ret.append(String.format(" %s='%d'",  "priority",          (seriesoptions.getPriority() != null ? seriesoptions.getPriority().getValue() : 0)));  // priority may be null
		}

		return ret.toString();
	}

	/**
	 * Tells how this pending action affects a given showing. The same object gets the series,
	 * pay-per-view or show action. Another showing counts for a series template when both resolve
	 * to the same series id, and for a single show when compare returns 0.
	 */
	public IDVRAction.EDVRAction getActionForShowing(IShowingBase showing)
	{
		IDVRAction.EDVRAction ret = IDVRAction.EDVRAction.DVR_ACTION_NONE;

		// Reference identity, not equality: only the wrapped recording object itself takes this
		// branch.
		if (showing == _recording)
		{
			if (_recording.isSeriesTemplate())
			{
				ret = IDVRAction.EDVRAction.DVR_ACTION_SCHEDULING_SERIES;
			}
			else if (_recording.isPPV())
			{
				ret = IDVRAction.EDVRAction.DVR_ACTION_PURCHASING_PPV;
			}
			else
			{
				ret = IDVRAction.EDVRAction.DVR_ACTION_SCHEDULING_SHOW;
			}
		}
		else if (_recording.isSeriesTemplate())
		{
			String id1 = DVRManager.seriesIDForProgramID(_recording.getProgram(), _recording.getStation());
			String id2 = DVRManager.seriesIDForProgramID(showing  .getProgram(), showing  .getStation());

			// Both ids must exist; if either program has no series id, the showing is not treated
			// as part of this series.
			if ((id1 != null) && (id2 != null) && id1.contentEquals(id2))
			{
				ret = IDVRAction.EDVRAction.DVR_ACTION_SCHEDULING_SERIES;
			}
		}
		else if (showing.compare(_recording) == 0)
		{
			if (showing.isPPV())
			{
				ret = IDVRAction.EDVRAction.DVR_ACTION_PURCHASING_PPV;
			}
			else
			{
				ret = IDVRAction.EDVRAction.DVR_ACTION_SCHEDULING_SHOW;
			}
		}

		return ret;
	}

	/**
	 * Returns the conflict while no resolution exists or the resolution answers a different
	 * conflict object. For example, after createConflict with a space status, a kept resolution
	 * made for the previous conflict does not count, so the new conflict is returned.
	 */
	public IDVRConflict unresolvedConflict()
	{
		IDVRConflict ret = null;

		if ((_conflict != null) && ((_resolution == null) || !_resolution.getConflict().equals(_conflict)))
		{
			ret = _conflict;
		}

		return ret;
	}

	/**
	 * Calls remove on each showing of the chosen resolution that is a DVRRecording; other showing
	 * types are left alone.
	 */
	public void resolved()
	{
		if (_resolution != null)
		{
			for (IShowingBase showing : _resolution.getShowings())
			{
				if (showing instanceof DVRRecording)
				{
					IDVRRecording recording = (IDVRRecording) showing;

					recording.remove();
				}
			}
		}
	}

	/*****************************************************************************************************************************
	 *  @param response - message object that holds the response XML from the home-server                                        *
	 *  Returns false and switches to reloading when nothing follows the record element in the response.                         *
	 *****************************************************************************************************************************/
	@Override public boolean processedResponse(IRCCIncomingMessage response) 
	{
		boolean ret = true;

		// This reply answers the recordings request sent while reloading, so the flag is cleared
		// and the response counts as processed.
		if (_reloading)
		{
			_reloading = false;
		}
		else
		{
			String searchOn       = "</record>";
			String lookFor        = "</device>";
			int    startIndex     = 0;
			int    endIndex       = -1;
			int    searchStartAt  = 0;

			String recordingString = response.getXmlString();

			// Only the first closing record tag is checked. In a reply ending in
			// "</record></device>" the text between them is empty, so there is no '<' and
			// _reloading is set. In "</record><record .../></device>" the '<' leaves it unset.
			startIndex = recordingString.indexOf(searchOn);

			if (startIndex != -1)
			{
				searchStartAt = startIndex;
				endIndex      = recordingString.indexOf(lookFor, searchStartAt);

				if (endIndex != -1)
				{
					startIndex  = ( searchStartAt + searchOn.length() );
					String subStr = recordingString.substring(startIndex, endIndex);

					if (subStr.indexOf("<") == -1)
					{
						_reloading = true;
					}
				}
			}
		}

		// Returning false tells the caller this reply was not enough; the action is now set to
		// request the recordings.
		if (_reloading)
		{
			ret = false;
		}

		return ret;
	}

	/**
	 * Does nothing with the reply.
	 */
	public void handleResponse(IRCCIncomingMessage message)
	{}

	/**
	 * Always returns null.
	 */
	public MoxiError evaluateResponse(IRCCIncomingMessage response)
	{
		return null;
	}

	/**
	 * A series template may be sent only if no active series already exists for the same program
	 * and station. A single show may be sent only if it ends more than five minutes from now and
	 * its status is neither future nor in progress. A show with no end date skips the time test.
	 */
	public boolean prepare()
	{
		boolean ret = !isInvalid();

		if (ret)
		{

			if (_recording.isSeriesTemplate())  // for Series Get Active Series For This ID
			{
				IDVRRecording scheduled = getDvr().activeSeriesForProgramID(_recording.getProgram(), _recording.getStation());

				ret = (scheduled == null);
			}
			else
			{
				if (_recording.getEndDate() != null)
				{

					// A new GregorianCalendar holds the current time; adding 5 minutes gives the
					// cutoff. A show ending in 4 minutes fails the test.
					Calendar test = new GregorianCalendar();
					test.add(Calendar.MINUTE, 5);

					ret = ((_recording.getEndDate().getTimeInMillis() > test.getTimeInMillis())); // show must end more than 5 minutes from now
				}

				if (ret)
				{
					// Only the status half of the returned pair is used.
					IDVRRecording.DVRShowingStatus     status   = getDvr().statusForShowing(_recording.getShowing()).first;

					ret = ((status != IDVRRecording.DVRShowingStatus.DVRShowingStatusFuture) && 
							(status != IDVRRecording.DVRShowingStatus.DVRShowingStatusInProgress));
				}
			}

		}

		return ret;
	}

	/**
	 * Does nothing here.
	 */
	public void revert()
	{
	}

	public String getActionGroup()
	{
		return _actionGroup;
	}

	public void setActionGroup(String actionGroup)
	{
		_actionGroup = actionGroup;
	}

	public IDVRConflict getConflict()
	{
		return _conflict;
	}

	public IDVRConflictChoice getResolution()
	{
		return _resolution;
	}

	public boolean makeRoom()
	{
		return _makeRoom;
	}

	public void setMakeRoom(boolean value)
	{
		_makeRoom = value;
	}

	public IDVRRecording getRecording()
	{
		return _recording;
	}

	/**
	 * True if either this action or its recording has been marked invalid.
	 */
	public boolean isInvalid()
	{
		return _invalid || _recording.isInvalid();
	}

	public void setInvalid(boolean value)
	{
		_invalid = value;
	}
}
