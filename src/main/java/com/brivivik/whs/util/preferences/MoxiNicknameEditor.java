/*
 * Checks a new nickname for one moxi and, if it passes, applies it locally, records a usage event
 * and queues a request that sends it as XML. The checks run in order: trimmed length, then a
 * forbidden character, then case-insensitive uniqueness among the account's other headed moxis.
 * Any failure is shown as an alert keyed by a string name, and nothing is changed. An out-of-range
 * length is silently ignored when the current nickname is empty.
 */
package com.brivivik.whs.util.preferences;

import com.brivivik.whs.R;
import com.brivivik.whs.app.BaseApplication;
import com.brivivik.whs.app.MoxiSharedPreferences;
import com.brivivik.whs.model.account.IMoxi;
import com.brivivik.whs.util.StringFormatters;
import com.brivivik.whs.util.network.IURLResponseDelegate;
import com.brivivik.whs.util.usage.UsageTracker;

import java.util.ArrayList;
import java.util.List;

public class MoxiNicknameEditor {

    private IMoxi _moxi;

    public MoxiNicknameEditor(IMoxi moxi) {
        this._moxi = moxi;
    }

    /**
     * The nickname must be non-null, because it is trimmed before any check. A null _moxi turns
     * the whole call into a no-op.
     */
    public void setNickname(String nickname) {
        if( this._moxi != null ) {
            String updatedNickname = nickname.trim();
            String error = null;

            // Length check
            int len = updatedNickname.length();
            // The bounds apply after trimming. For example, "   " becomes "" with length 0 and
            // fails. Any failing length, such as 0 or 31, raises alert_nickname_length unless the
            // current nickname is empty, in which case the call ends with no alert.
            if( len < 1 || len > 30 ) {
                updatedNickname = null;
                // Only allow empty nickname if none was entered previously.
                if( this._moxi.getNickname().length() == 0 ) {
                    updatedNickname = null;
                } else {
                    error = "alert_nickname_length";                  
                }
            }

            // Copied into a new list, so the uniqueness loop walks over this snapshot.
            List<IMoxi> moxis = new ArrayList<IMoxi>(this._moxi.getAccount().getHeadedMoxis());

            // Character check
            if( updatedNickname != null && updatedNickname.length() > 0 ) {
                if( updatedNickname.contains("|") ) {
                    error = "alert_nickname_characters";                 
                }
            }

            // Uniqueness check
            if( error == null && updatedNickname != null && updatedNickname.contentEquals( this._moxi.getNickname() ) == false ) {
                boolean exists = false;
                for( IMoxi m : moxis ) {
                    if( m != this._moxi ) {
                        // The comparison ignores case, so "kitchen" clashes with an existing
                        // "Kitchen".
                        if( m.getNickname().equalsIgnoreCase( updatedNickname ) ) {
                            exists = true;
                            break;
                        }
                    }
                }
                if( exists ) {
                    error = "alert_nickname_unique";            
                }
            }


            if( error != null ) {
                // The error is a string key, passed to displayAlert as it is.
                MoxiSharedPreferences.displayAlert( error, null );
            } else if( updatedNickname != null ) {

                // The nickname is set locally before the usage event and the queued request.
                this._moxi.setNickname(updatedNickname);

                UsageTracker.getSharedTracker().sendEventWithCategory(
                        MoxiSharedPreferences.getInstance().getString("active_tab", null),
                        "media.player.rename", null, null);

                // Save to Moxi app server...
                {
                    String message = BaseApplication.getAppContext().getString(R.string.message_set_nickname);
                    message = String.format(message, updatedNickname);

                    String xml = String.format("<nickname>%s</nickname>", StringFormatters.xmlEncode(updatedNickname));

                    // The cast requires the moxi object to also implement IURLResponseDelegate;
                    // otherwise ClassCastException is thrown after the local nickname is already
                    // set.
                    this._moxi.getMessageQueue().message( "nickname.set",
                            "set", 
                            1,
                            xml,
                            (IURLResponseDelegate) this._moxi,
                            message,
                            this._moxi.getRetryPolicy(),
                            true,
                            false,
                            false
                            );
                }
            }
        }
    }

}
