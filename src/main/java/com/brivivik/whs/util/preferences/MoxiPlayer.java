/*
 * Returns an account's headed moxis ordered by nickname, or null when the account is null.
 */
package com.brivivik.whs.util.preferences;

import com.brivivik.whs.model.account.IMoxi;
import com.brivivik.whs.model.account.IMoxiAccount;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 *
 * MoxiPlayer it is used for getting an account's moxis sorted by nickname.
 *
 */
public class MoxiPlayer {

    public static List<IMoxi> getMoxisForAccount(IMoxiAccount account) {

        List<IMoxi> moxis = null;

        if (account != null) {
            moxis = account.getHeadedMoxis();

            if (moxis.size() > 0) {
                Comparator<IMoxi> comparator = new Comparator<IMoxi>() {
                    @Override
                    public int compare(IMoxi moxi1, IMoxi moxi2) {
                        return moxi1.getNickname().compareTo(moxi2.getNickname());
                    }
                };

                // Sorts the list from getHeadedMoxis in place using case-sensitive
                // String.compareTo, so "Zed" comes before "attic". An empty list is returned
                // without sorting.
                Collections.sort(moxis, comparator);
            }
        }
        return moxis;
    }
}
