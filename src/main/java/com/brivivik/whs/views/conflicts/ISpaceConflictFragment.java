package com.brivivik.whs.views.conflicts;

/**
 * Conflict dialog for a DVR out of space, which also offers to make room.
 */
public interface ISpaceConflictFragment extends IConflictResolutionFragment {
}
