/*
 * Relays guide reload and activation events, plus a load-failure broadcast, to the grid and
 * stacked controllers reached through one IGridFragmentController. Every entry point checks
 * _guideTab first, so once onDestroy clears it, all calls become no-ops.
 */
package com.brivivik.whs.views.guide;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.brivivik.whs.views.guide.grid.GuideView;
import com.brivivik.whs.views.guide.grid.IGridFragmentController;
import com.brivivik.whs.views.guide.stacked.StackedGuideController;

import java.util.GregorianCalendar;

public class GuideReceiver extends BroadcastReceiver implements IGuideEventListener
{
	private static final String TAG = GuideReceiver.class.getSimpleName();

	private IGridFragmentController _guideTab;

	public GuideReceiver(IGridFragmentController guideFragment)
	{
		_guideTab = guideFragment;
	}
	// IBroadcastReceiver
	@Override
	public void onReceive(Context context, Intent intent)
	{
		if (_guideTab != null)
		{
			// Only the load-failure action is acted on, and it just dismisses the loading
			// progress.
			if (intent.getAction().equals("epg_load_failed"))
			{
				Log.i(TAG, "onReceive: " + intent.getAction());
				_guideTab.dismissLoadingProgress();
			}
		}
	}
	// IGuideEventListener
	@Override
	public void guideReloadChannelList()
	{
		Log.d(TAG, "guideReloadChannelList");
		if (_guideTab != null)
		{
			StackedGuideController stackedController = _guideTab.getStackedController();
			// The grid's active loader count is reset before its full reload, while the stacked
			// controller reloads without a reset here.
			_guideTab.getGridController().resetActiveLoaderCount();
			_guideTab.getGridController().reload();
			stackedController.reload();
		}
	}

	@Override
	public void guideReloadChannels()
	{
		Log.d(TAG, "guideReloadChannels");
		if (_guideTab != null)
		{
			StackedGuideController stackedController = _guideTab.getStackedController();
			_guideTab.getGridController().resetActiveLoaderCount();
			_guideTab.getGridController().reloadChannels();
			// Unlike guideReloadChannelList, both controllers have their loader counts reset, and
			// the grid reloads only its channels.
			stackedController.resetActiveLoaderCount();
			stackedController.reload();
		}
	}

	@Override
	public void guideReloadAll(boolean forcePositionReset)
	{
		Log.d(TAG, "guideReloadAll");
		if (_guideTab != null)
		{
			GuideView guideView = _guideTab.getGuideView();
			StackedGuideController stackedController = _guideTab.getStackedController();
			// Only the layout now showing is reloaded; the stacked one is cycled through onStop
			// and onStart before its reload.
			if (! _guideTab.isStackedVisible())
			{
	            _guideTab.htcFix();
	            _guideTab.getGridController().reloadAll();
			}
			else
			{
				stackedController.onStop();
				stackedController.onStart();
				stackedController.reload();
			}
			//reset scroll position
            if (forcePositionReset && guideView != null)
            {
                guideView.scrollTo(new GregorianCalendar());
            }
            // The stacked controller moves to the current time even when forcePositionReset is
            // false, unlike the grid view above.
            stackedController.scrollTo(new GregorianCalendar());
		}
	}
	
	@Override
	public void guideActivate() {
		// Activates only the layout that is showing: the grid controller, or the stacked
		// controller through onStart.
		if (_guideTab != null)
		{
            if (!_guideTab.isStackedVisible())
            	_guideTab.getGridController().activate();
            else
            	_guideTab.getStackedController().onStart();
		}		
	}
	
	/**
	 * The argument is unused; the controller reference is dropped.
	 */
	public void onDestroy(Object object)
	{
		_guideTab = null;
	}
}
