/*
 * Requests DVR data by turning a set of flags into a list of key elements. It never marks guide
 * showings, ignores replies and never reports an error. The constructor stores the flags and the
 * DVR manager, and prepare succeeds unless the action was marked invalid.
 */
package com.brivivik.whs.model.dvr.remote;

import com.brivivik.whs.app.MoxiError;
import com.brivivik.whs.app.MoxiSharedPreferences;
import com.brivivik.whs.model.dvr.IDVRManager;
import com.brivivik.whs.model.guide.protocols.IShowingBase;
import com.brivivik.whs.model.message.IRCCIncomingMessage;

import java.util.Set;

/**
 * IDVRGetAction implementation.
 */
public class DVRGetAction implements IDVRGetAction
{
    @Override
    public String getActionXML()
    {
        StringBuilder body = new StringBuilder();

        // Keys are appended in a fixed order (recordings, transcoder, defaults) whatever the set's
        // iteration order; e.g. {DVR_GET_DEFAULTS, DVR_GET_RECORDINGS} gives
        // "<key>dvr.recording</key><key>dvr.default</key>", and an empty set gives an empty
        // string.
        if (_flags.contains(EDVRGetActionFlags.DVR_GET_RECORDINGS))
        {
            body.append(String.format("<key>%s</key>", "dvr.recording"));
        }

        if (_flags.contains(EDVRGetActionFlags.DVR_GET_TRANSCODER))
        {
            body.append(String.format("<key>%s</key>", "transcoder"));
        }

        if (_flags.contains(EDVRGetActionFlags.DVR_GET_DEFAULTS))
        {
            body.append(String.format("<key>%s</key>", "dvr.default"));
        }

        return body.toString();
    }

    @Override
    public EDVRAction getActionForShowing(IShowingBase showing)
    {
        // A get never changes how any showing is displayed.
        return EDVRAction.DVR_ACTION_NONE;
    }

    @Override
    public String getDescription()
    {
        return MoxiSharedPreferences.getInstance().getString("message_dvr_get", null);
    }

    @Override
    public void handleResponse(IRCCIncomingMessage message)
    {
        // Purposefully empty
    }

    @Override
    public MoxiError evaluateResponse(IRCCIncomingMessage message)
    {
        // No error
        return null;
    }

    /**
     * Creates an instance of an IDVRGetAction class.
     * @param flags Set of get flags.
     * @param dvr DVR subsystem instance.
     */
    public DVRGetAction(Set<EDVRGetActionFlags> flags, IDVRManager dvr)
    {
        // The set is stored by reference, so later changes by the caller alter which keys
        // getActionXML requests.
        _flags = flags;
        _dvr = dvr;
    }

    @Override
    public boolean prepare()
    {
        // There is no setup to do, so readiness is only the invalid flag; revert likewise has
        // nothing to undo.
        return !isInvalid();
    }

    @Override
    public void revert()
    {

    }

    @Override
    public boolean isInvalid()
    {
        return _invalid;
    }

    @Override
    public void setInvalid(boolean value)
    {
        _invalid = value;
    }

    @Override
    public IDVRManager getDvr()
    {
        return _dvr;
    }

    protected boolean _invalid;

    protected IDVRManager _dvr;

    protected Set<EDVRGetActionFlags> _flags;

    /**
     * A group label set and read by callers; nothing in this class uses it.
     */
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
}
