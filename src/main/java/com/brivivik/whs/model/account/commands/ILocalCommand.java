package com.brivivik.whs.model.account.commands;

import com.brivivik.whs.model.account.IMoxi;

/**
 * A command sent straight to a device on the local network.
 */
public interface ILocalCommand {
    String getRequest(IMoxi moxi);
    String getPostData();
    boolean showSuccess();
}
