/*
 * Sends changes to an existing recording's options. It reuses the scheduling action's conflict
 * state, resolution XML and response checks, but identifies the recording by its internal identity
 * instead of station, program and times. Its descriptions use update message keys, and prepare
 * only checks that the action and recording are still valid.
 */
package com.brivivik.whs.model.dvr.remote;

import com.brivivik.whs.app.MoxiSharedPreferences;
import com.brivivik.whs.model.dvr.DVRManager;
import com.brivivik.whs.model.dvr.recordings.DVRShowRecording;
import com.brivivik.whs.model.dvr.recordings.IDVRRecording;
import com.brivivik.whs.model.guide.protocols.IShowingBase;

public class DVRUpdateAction extends DVRScheduleAction implements IDVRUpdateAction 
{
	public DVRUpdateAction(IDVRRecording recording)
	{
		super(recording);
	}

	/**
	 * The record element carries only identity, makeroom, options and any conflict resolution.
	 * There is no reloading branch, so the element is the same whatever _reloading holds.
	 */
	public String getActionXML()
	{
		StringBuilder ret = new StringBuilder();

		IDVRRecording  dvr           = _recording;
		ret.append("<record");
		ret.append(String.format(" %s='%s'",  "internalID",  dvr.getIdentity()));
		ret.append(String.format(" %s='%s'",  "makeroom",    (_makeRoom                                   ? "true"  : "false")));
		ret.append(getOptionsXML());			
		ret.append(">");
		ret.append(getConflictResolutionXML());
		ret.append("</record>");	    

		return ret.toString();
	}

	/**
	 * Same matching as scheduling, with update actions and no pay-per-view case. A series template
	 * also claims show recordings whose parent series recording is this exact object.
	 */
	public IDVRAction.EDVRAction getActionForShowing(IShowingBase showing)
	{
		IDVRAction.EDVRAction ret = IDVRAction.EDVRAction.DVR_ACTION_NONE;

		if (showing == _recording)
		{
			if (_recording.isSeriesTemplate())
			{
				ret = IDVRAction.EDVRAction.DVR_ACTION_UPDATING_SERIES;
			}
			else
			{
				ret = IDVRAction.EDVRAction.DVR_ACTION_UPDATING_SHOW;
			}
		}
		else if (_recording.isSeriesTemplate())
		{
			String id1 = DVRManager.seriesIDForProgramID(_recording.getProgram(), _recording.getStation());
			String id2 = DVRManager.seriesIDForProgramID(showing  .getProgram(), showing  .getStation());

			if ((id1 != null) && (id2 != null) && id1.contentEquals(id2))
			{
				ret = IDVRAction.EDVRAction.DVR_ACTION_UPDATING_SERIES;
			}
			else if ((showing instanceof DVRShowRecording) && (((DVRShowRecording)showing).getSeriesRecording() == _recording))
			{
				ret = IDVRAction.EDVRAction.DVR_ACTION_UPDATING_SERIES;
			}
		}
		else if (showing.compare(_recording) == 0)
		{
			ret = IDVRAction.EDVRAction.DVR_ACTION_UPDATING_SHOW;
		}

		return ret;
	}

	/**
	 * Series templates use the series update message key; all others use the show update key.
	 */
	public String getDescriptionKey()
	{
		String ret;

		if (_recording.isSeriesTemplate())
		{
			ret = "message_dvr_series_update";
		}
		else
		{
			ret = "message_dvr_show_update";
		}

		return ret;
	}

	public String getDescription()
	{
		String moxiDialog = MoxiSharedPreferences.getInstance().getString(getDescriptionKey(), null);

		return String.format(moxiDialog, _recording.getProgram().getTitle());
	}

	/**
	 * Skips the parent's active-series, end-time and status checks.
	 */
	public boolean prepare()
	{
		boolean ret = !isInvalid();

		return ret;
	}
}
