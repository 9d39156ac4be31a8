/*
 * Sends a remote goto command through the object given to the constructor, picking the command key
 * by whether local MWS is enabled and, only in that mode, a POST body made by formatting the
 * stored preference "remotegotomwspostbody" with the data; otherwise the body passed on is null.
 */
package com.brivivik.whs.util.commands;

import com.brivivik.whs.app.MoxiSharedPreferences;
import com.brivivik.whs.model.account.Moxi;

public class GotoCommand implements IGotoCommand {
    Moxi _moxi;

    public GotoCommand(Moxi moxi) {
        _moxi = moxi;
    }

    public String remoteGotoKey() {
        return _moxi.isLocalMWSEnabled() ? "remotegotomws" : "remotegotourl";
    }

    /**
     * Example: a stored format "go=%s" with data "42" gives "go=42"; an unset preference yields an
     * empty body.
     */
    private String remoteGotoPostBody(String data) {
        String result = null;
        if (_moxi.isLocalMWSEnabled()) {
            result = MoxiSharedPreferences.getInstance().getString("remotegotomwspostbody", "");
            result = String.format(result, data);
        }
        return result;
    }

    /**
     * @see com.brivivik.whs.util.commands.IGotoCommand#sendRemoteControlGoto(java.lang.String)
     */
    @Override
    public boolean sendRemoteControlGoto(String data) {
        return _moxi.sendLocalCommand(remoteGotoKey(), data, remoteGotoPostBody(data), false);
    }
}
