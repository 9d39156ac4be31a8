package com.brivivik.whs.views.conflicts;

/**
 * Shows the conflict dialogs for the DVR conflicts reported to the app.
 */
public interface IConflictResolverService {
    /**
     * Shows the conflicts reported while no dialog could be shown.
     */
    void handleMissedConflicts();
}
