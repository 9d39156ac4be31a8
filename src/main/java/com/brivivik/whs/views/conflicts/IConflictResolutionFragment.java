package com.brivivik.whs.views.conflicts;

/**
 * Dialog letting the user settle a DVR recording conflict.
 */
public interface IConflictResolutionFragment {
    /**
     * @return the layout resource inflated by the dialog
     */
    int getLayout();
}
