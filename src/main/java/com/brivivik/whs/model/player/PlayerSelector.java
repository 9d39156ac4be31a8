package com.brivivik.whs.model.player;

import com.brivivik.whs.model.account.IMoxi;
import com.brivivik.whs.model.account.IMoxiAccount;
import com.brivivik.whs.model.account.MoxiAccount;

import java.util.ArrayList;
import java.util.List;

public class PlayerSelector {

	ArrayList<IMoxi> _players;

	/**
	 * With no active account _players stays null rather than empty; otherwise it keeps the
	 * account's sorted order.
	 */
	public PlayerSelector() {
		IMoxiAccount account = MoxiAccount.activeAccount();
		if (account != null) {
			List<IMoxi> moxis = account.getSortedHeadedMoxis();
			_players = new ArrayList<IMoxi>();
			for (IMoxi player : moxis) {
				_players.add(player);
			}
		}
	}

}
