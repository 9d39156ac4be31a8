/*
 * Declares the contract every DVR recording meets: a showing status, the linked showing, current,
 * backup and pending update options, lifecycle actions such as cancel, delete and remove, and
 * persistence and parental lock queries.
 */
package com.brivivik.whs.model.dvr.recordings;

import com.brivivik.whs.model.dvr.model.IDVRRoot;
import com.brivivik.whs.model.guide.protocols.IShowingBase;
import com.brivivik.whs.util.db.ISQLiteManager;
import com.brivivik.whs.util.parentalcontrols.ParentalControls;

public interface IDVRRecording extends IDVRRoot, IShowingBase
{
    /**
     * The integer values are what the status and update_status columns store.
     */
    enum DVRShowingStatus
    {
        DVRShowingStatusNone(0),
        DVRShowingStatusFuture(1),
        DVRShowingStatusInProgress(2),
        DVRShowingStatusComplete(3),
        DVRShowingStatusDuplicate(4),
        DVRShowingStatusScheduling(5),
        DVRShowingStatusDeleted(6),
        DVRShowStatusForever(7);

        private final int _value;
        private DVRShowingStatus(int value){ _value = value; }
        public int getValue(){ return _value; }

        /**
         * Any unlisted integer, including negatives, falls back to None, so reading a bad stored
         * value never throws.
         */
        public static DVRShowingStatus fromInt(int i)
        {
            switch (i)
            {
                case 1: return DVRShowingStatusFuture;
                case 2: return DVRShowingStatusInProgress;
                case 3: return DVRShowingStatusComplete;
                case 4: return DVRShowingStatusDuplicate;
                case 5: return DVRShowingStatusScheduling;
                case 6: return DVRShowingStatusDeleted;
                case 7: return DVRShowStatusForever;
                case 0:
                default:
                         return DVRShowingStatusNone;
            }
        }

    } // end enum DVRShowingStatus

    DVRShowingStatus getShowingStatus();

    IShowingBase getShowing();
    void setShowing(IShowingBase show);

    DVRShowingStatus getUpdateStatus();
    void setUpdateStatus(DVRShowingStatus status);

    /**
     * A recording that belongs to a series returns that series; a standalone one returns itself.
     */
    IDVRRecording getRootRecording();

    IDVRRecordingOptions getOptions();
    void setOptions(IDVRRecordingOptions options);
    /**
     * Has a retain flag alongside the plain setter, and pairs with getBackupOptions and
     * restoreOptionsFromBackup to roll options back.
     */
    void setOptions(IDVRRecordingOptions options, boolean retain);
    IDVRRecordingOptions getBackupOptions();
    void restoreOptionsFromBackup();

    IDVRRecordingOptions getUpdateOptions();
    void setUpdateOptions(IDVRRecordingOptions options);

    void commitUpdate();

    void cancel();
    void delete();
    void remove();

    DVRShowingStatus getDisplayStatus();
    String getRequestStatus();
    void setRequestStatus(String status);
    void updateFrom(IDVRRecording parentRecording);
    boolean isRoot();

    boolean isInvalid();

    @Override
    String upsertDB(ISQLiteManager sql);
    @Override
    ParentalControls.EPCLockType getLockType();

} // end interface IDVRRecording
