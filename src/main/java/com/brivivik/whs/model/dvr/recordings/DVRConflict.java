/*
 * Models one DVR scheduling conflict: a status plus either a weakly held schedule action or a
 * showing, depending on the constructor, and a list of choices. addChoice creates each choice with
 * a back-reference to this conflict, but it does not list a "record-old" choice. clean then prunes
 * "record_existing" choices from series conflicts.
 */
package com.brivivik.whs.model.dvr.recordings;

import com.brivivik.whs.model.dvr.remote.IDVRScheduleAction;
import com.brivivik.whs.model.guide.protocols.IShowingBase;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class DVRConflict implements IDVRConflict  {
    
    List<IDVRConflictChoice> _choices;
    /**
     * Held weakly, so the action can be garbage-collected while this conflict is still alive.
     * getAction then returns null.
     */
    protected WeakReference<IDVRScheduleAction> _action;
    IShowingBase _showing;
    IDVRConflict.EDVRConflictStatus _status;
    
    /**
     * A choice with this identity is created but never stored in _choices.
     */
    private final String DVRConflictTypeRecordOld = "record-old";
    
    
    public DVRConflict(EDVRConflictStatus status, IDVRScheduleAction action)
    {
        super();
        
        _status = status;
        _action = new WeakReference<IDVRScheduleAction>(action);
        _choices = new ArrayList<IDVRConflictChoice>();
    }

    public DVRConflict(EDVRConflictStatus status, IShowingBase showing)
    {
        super();
        
        _status = status;
        _showing = showing;
        _choices = new ArrayList<IDVRConflictChoice>();
    }

    @Override
    public IDVRConflictChoice addChoice(String identity) {
        // The choice is returned even when it is not listed. A "record-old" choice can still be
        // filled by the caller, but it will never appear in getChoices.
        IDVRConflictChoice choice = new DVRConflictChoice(identity,this);
        
        if(!identity.contentEquals(DVRConflictTypeRecordOld))
            _choices.add(choice);
        
        return choice;
    }
    

    @Override
    public void clean() {
        // Only series conflicts are pruned. Every other status keeps all of its choices.
        if(_status == EDVRConflictStatus.DVR_CONFLICT_STATUS_SERIES)
        {
            // The loop iterates over a copy, so removing from _choices inside it does not trigger
            // a ConcurrentModificationException.
            List<IDVRConflictChoice> temp = new ArrayList<IDVRConflictChoice>(_choices);
            
            for (IDVRConflictChoice choice : temp) {
                if(choice.getIdentity().contentEquals("record_existing"))
                {
                    _choices.remove(choice);
                }
            }
        }
    }

    @Override
    public List<IDVRConflictChoice> getChoices() {
        // Returns the live list, so changes made by callers alter this conflict's choices.
        return _choices;
    }

    @Override
    public EDVRConflictStatus getStatus() {
        return _status;
    }

    @Override
    public void setStatus(IDVRConflict.EDVRConflictStatus status)
    {
        _status = status;
    }
    
    @Override
    public IDVRScheduleAction getAction()
    {
        return _action.get();
    }
    
    @Override
    public IShowingBase getShowing()
    {
        return _showing;
    }
}
