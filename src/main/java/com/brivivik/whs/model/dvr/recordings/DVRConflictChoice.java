/*
 * One option for resolving a conflict: an identity string, the showings added to it, and a weak
 * back-reference to the conflict that created it.
 */
package com.brivivik.whs.model.dvr.recordings;

import com.brivivik.whs.model.guide.protocols.IShowingBase;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class DVRConflictChoice implements IDVRConflictChoice {

    String _identity;
    List<IShowingBase> _showings;
    /**
     * The reference is weak because the conflict also holds this choice in its list. getConflict
     * returns null once the conflict has been collected.
     */
    WeakReference<IDVRConflict> _conflict;
    public DVRConflictChoice(String identity,IDVRConflict conflict) {
        _identity = identity;
        _showings = new ArrayList<IShowingBase>();
        _conflict = new WeakReference<IDVRConflict>(conflict);
    }

    @Override
    public void addShowing(IShowingBase showing) {
        _showings.add(showing);
    }
    @Override
    public String getIdentity() {
        return _identity;
    }
    @Override
    public List<IShowingBase> getShowings() {
        // Returns the live list, so callers can add to or remove from this choice's showings.
        return _showings;
    }
    @Override
    public IDVRConflict getConflict() {
        return _conflict.get();
    }
    

}
