/*
 * Abstract base for DVR actions that act on a list of recordings. It copies the list, resolves the
 * DVR manager from its shared instance and finds the first non-none showing action across the
 * recordings. It combines an explicit invalid flag with the recordings' own validity. getActionXML
 * and handleResponse throw here, so subclasses that send requests or handle replies must override
 * them.
 */
package com.brivivik.whs.model.dvr.remote;

import com.brivivik.whs.app.MoxiError;
import com.brivivik.whs.model.dvr.DVRManager;
import com.brivivik.whs.model.dvr.IDVRManager;
import com.brivivik.whs.model.dvr.recordings.IDVRRecording;
import com.brivivik.whs.model.guide.protocols.IShowingBase;
import com.brivivik.whs.model.message.IRCCIncomingMessage;

import java.util.ArrayList;
import java.util.List;

/**
 * IDVRRecordingsAction implementation.
 */
public abstract class DVRRecordingsAction implements IDVRRecordingsAction
{
    /**
     * A private copy made by the constructor; subclasses read and iterate it directly.
     */
    protected List<IDVRRecording> _recordings;

    @Override
    public IDVRManager getDvr()
    {
        // Every action uses the shared DVRManager instance rather than one passed in.
        return DVRManager.getInstance();
    }

    @Override
    public String getActionXML()
    {
        // Subclasses that send a request must override this.
        throw new UnsupportedOperationException("getActionXML");
    }

    @Override
    public EDVRAction getActionForShowing(IShowingBase showing)
    {
        EDVRAction action = EDVRAction.DVR_ACTION_NONE;

        // Recordings are tried in list order and the first non-none result wins; an empty list
        // gives DVR_ACTION_NONE.
        for (IDVRRecording recording : _recordings)
        {
            action = actionForShowing(showing, recording);

            if (action != EDVRAction.DVR_ACTION_NONE)
            {
                break;
            }
        }

        return action;
    }

    @Override
    public EDVRAction actionForShowing(IShowingBase showing, IDVRRecording recording)
    {
        // The default matches nothing, so a subclass that does not override it never marks any
        // showing.
        return EDVRAction.DVR_ACTION_NONE;
    }

    @Override
    public String getDescription()
    {
        return null;
    }

    @Override
    public void handleResponse(IRCCIncomingMessage message)
    {
        // Any subclass that receives replies must override this, or handling throws.
        throw new UnsupportedOperationException("handleResponse");
    }

    @Override
    public MoxiError evaluateResponse(IRCCIncomingMessage message)
    {
        // No error
        return null;
    }

    /**
     * Instantiates a IDVRAction instance.
     * @param recordings List of recordings.
     */
    public DVRRecordingsAction(List<IDVRRecording> recordings)
    {
        // Copying means later changes to the caller's list do not affect this action; passing a
        // null list throws NullPointerException here.
        _recordings = new ArrayList<IDVRRecording>(recordings);
    }

    @Override
    public boolean prepare()
    {
        // Ready only when isInvalid() is false, so a list where every recording is invalid blocks
        // the action.
        return !isInvalid();
    }

    @Override
    public void revert()
    {

    }

    @Override
    public boolean isInvalid()
    {
        // Returns true when the action was marked invalid, or when the list is non-empty and every
        // recording is invalid. Otherwise one valid recording makes the whole action valid, and a
        // null or empty list also reads as valid.
        boolean invalid = false;

        if (_recordings != null)
        {
            for (IDVRRecording recording : _recordings)
            {
                if (recording.isInvalid())
                {
                    invalid = true;
                }
                else
                {
                    invalid = false;
                    break;
                }
            }
        }

        return _invalid || invalid;
    }

    @Override
    public void setInvalid(boolean value)
    {
        _invalid = value;
    }

    protected boolean _invalid;

    protected String _actionGroup;

    @Override
    public String getActionGroup()
    {
        return _actionGroup;
    }

    @Override
    public void setActionGroup(String group)
    {
        _actionGroup = group;
    }

    @Override
    public List<IDVRRecording> getRecordings()
    {
        return _recordings;
    }
}
