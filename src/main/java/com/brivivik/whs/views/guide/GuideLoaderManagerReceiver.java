/*
 * Listens for six guide-related broadcast actions and forwards each one to the matching handler on
 * the GuideLoaderManager singleton. Registration happens in the constructor through
 * BaseApplication, so creating an instance is enough to start receiving.
 */
package com.brivivik.whs.views.guide;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.brivivik.whs.app.BaseApplication;
import com.brivivik.whs.util.db.ISQLiteManager;
import com.brivivik.whs.util.db.SQLiteManagerFactory;

public class GuideLoaderManagerReceiver extends BroadcastReceiver {

	private static final String TAG = GuideLoaderManagerReceiver.class.getSimpleName();

	public GuideLoaderManagerReceiver()
	{
		IntentFilter filter = new IntentFilter();
		filter.addAction("epg_load_complete");
		filter.addAction("moxi_lineup_update");
		filter.addAction("dvr_update");
		filter.addAction("account.deauthorize");
		filter.addAction("account.activate");
		filter.addAction("parental_controls_status");
		BaseApplication.registerNotificationReceiver(this, filter);
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		Log.i(TAG, "onReceive: " + intent.getAction());

		// Actions are matched by string equality in turn; an unlisted action is logged and
		// otherwise ignored.
		if (intent.getAction().equals("epg_load_complete"))
		{
			GuideLoaderManager.getInstance().handleLoadComplete();
		}
		else if (intent.getAction().equals("moxi_lineup_update"))
		{
			// The lineup-update, DVR and account-activate actions are forwarded only once the EPG
			// database exists; the other three are forwarded without that check.
			if (SQLiteManagerFactory.getSQLiteManager().exists(ISQLiteManager.DatabaseSelector.DatabaseEPG))
			{
				GuideLoaderManager.getInstance().handleMoxiLinupUpdate();
			}
		}
		else if (intent.getAction().equals("dvr_update"))
		{
			if (SQLiteManagerFactory.getSQLiteManager().exists(ISQLiteManager.DatabaseSelector.DatabaseEPG))
			{
				GuideLoaderManager.getInstance().handleDvrUpdate();
			}
		}
		else if (intent.getAction().equals("account.deauthorize"))
		{
			GuideLoaderManager.getInstance().handleAccountDeautorize();
		}
		else if (intent.getAction().equals("account.activate"))
		{
			if (SQLiteManagerFactory.getSQLiteManager().exists(ISQLiteManager.DatabaseSelector.DatabaseEPG))
			{
				GuideLoaderManager.getInstance().handleAccountActivate();
			}
		}
		else if (intent.getAction().equals("parental_controls_status"))
		{
			GuideLoaderManager.getInstance().handleParentalControlsStatus();
		}
	}
}
