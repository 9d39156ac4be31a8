package com.brivivik.whs.model.dvr.recordings;

import com.brivivik.whs.model.dvr.remote.IDVRScheduleAction;
import com.brivivik.whs.model.guide.protocols.IShowingBase;

import java.util.List;

/**
 * Outcome of a schedule request as the portal reports it, with the choices offered to resolve a
 * conflict.
 */
public interface IDVRConflict
{
    /**
     * Parsed from the status attribute of the portal's record element.
     */
    public enum EDVRConflictStatus
    {
        DVR_CONFLICT_STATUS_UNKNOWN,
        DVR_CONFLICT_STATUS_SUCCESS,
        DVR_CONFLICT_STATUS_FAILURE,
        DVR_CONFLICT_STATUS_TUNER,
        DVR_CONFLICT_STATUS_SERIES,
        DVR_CONFLICT_STATUS_SPACE,
        DVR_CONFLICT_STATUS_MISMATCH,
        DVR_CONFLICT_STATUS_DUPLICATE,
        DVR_CONFLICT_STATUS_NOT_SERIES
    }

    IDVRConflictChoice addChoice(String identity);
    /** Drops the choices that do not apply to this kind of conflict. */
    void clean();
    List<IDVRConflictChoice> getChoices();

    EDVRConflictStatus getStatus();
    void setStatus(EDVRConflictStatus status);

    IDVRScheduleAction getAction();
    IShowingBase getShowing();
}
