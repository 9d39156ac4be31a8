package com.brivivik.whs.model.dvr.recordings;

import com.brivivik.whs.model.guide.protocols.IShowingBase;

import java.util.List;

/**
 * One way to resolve a conflict, with the showings it concerns.
 */
public interface IDVRConflictChoice
{
    String getIdentity();
    IDVRConflict getConflict();
    void addShowing(IShowingBase showing);
    List<IShowingBase> getShowings();
}
