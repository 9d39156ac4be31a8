package com.brivivik.whs.model.dvr.remote;

import com.brivivik.whs.model.dvr.IDVRManager;
import com.brivivik.whs.model.guide.protocols.IShowingBase;
import com.brivivik.whs.model.message.IExternalAction;

/**
 * A DVR request sent to the portal. While it is queued it tells which activity it shows for a
 * showing.
 */
public interface IDVRAction extends IExternalAction
{
    /**
     * Activity pending on a showing; each value other than NONE has a label in the details views.
     */
    public enum EDVRAction
    {
        DVR_ACTION_NONE,
        DVR_ACTION_SCHEDULING_SHOW,
        DVR_ACTION_SCHEDULING_SERIES,
        DVR_ACTION_UPDATING_SHOW,
        DVR_ACTION_UPDATING_SERIES,
        DVR_ACTION_SERIES_PRIORITY,
        DVR_ACTION_DELETING_SHOW,
        DVR_ACTION_DELETING_SERIES,
        DVR_ACTION_CANCELING_SHOW,
        DVR_ACTION_CANCELING_SERIES,
        DVR_ACTION_PURCHASING_PPV
    }

    IDVRManager getDvr();
    EDVRAction getActionForShowing(IShowingBase showing);
}
