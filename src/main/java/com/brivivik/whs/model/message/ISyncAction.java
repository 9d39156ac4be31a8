package com.brivivik.whs.model.message;

/**
 * Action that synchronizes settings between the app and the portal.
 */
public interface ISyncAction extends IExternalAction {
}
