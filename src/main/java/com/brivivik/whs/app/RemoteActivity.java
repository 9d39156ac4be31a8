/*
 * Shows the remote-control tab as the only content fragment of its own activity, with an up arrow
 * that finishes it. Usage is timed per visible period: onResume reports a view and stamps
 * _activationTime when it is zero, and onPause reports the elapsed time and resets the stamp to
 * zero. Alerts are enabled only between onResume and onPause, and the help icon is recolored each
 * time the options menu is prepared.
 */
package com.brivivik.whs.app;

import android.app.Fragment;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.brivivik.whs.R;
import com.brivivik.whs.util.ColorImageHelper;
import com.brivivik.whs.util.usage.UsageTracker;
import com.brivivik.whs.views.tabs.RemoteTab;

import java.util.Calendar;

public class RemoteActivity extends BaseActivity {

    /**
     * Zero means not active; set on resume and cleared on pause.
     */
    private long _activationTime  = 0;

    private AlertHandler _alertHandler;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_remote);

        Fragment remoteFragment = Fragment.instantiate(this, RemoteTab.class.getName());
        addContentFragment(remoteFragment, false);

        // setup up back navigation
        getActionBar().setDisplayHomeAsUpEnabled(true);

        // set actionbar background color for remote activity
        getActionBar().setDisplayShowHomeEnabled(true);
        getActionBar().setDisplayShowTitleEnabled(false);
        getActionBar().setBackgroundDrawable(new ColorDrawable(BaseApplication.getAppContext().getResources().getColor(R.color.header_footer_bar)));
        setTitle(R.string.tab_remote);

        // handle remote alerts
        _alertHandler = new AlertHandler(this);
        
    }
    
    @Override
    public void onResume() {
    	super.onResume();

        _alertHandler.enableAlerts();
    	
    	// first time we activate remote.
    	if (_activationTime == 0) {
    		UsageTracker.getSharedTracker().sendView("remote.tab");
    		_activationTime = Calendar.getInstance().getTimeInMillis();
    	} 

    }
    
	@Override
	public void onPause() {
		super.onPause();

        _alertHandler.disableAlerts();

		// Example: resumed at 10000 ms and paused at 25000 ms, this reports 15000 ms for
		// remote.tab.
		UsageTracker.getSharedTracker().sendTimingWithCategory("tab", Calendar.getInstance().getTimeInMillis() - _activationTime, "remote.tab", null);
		_activationTime = 0;
	}
	
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up finishes the activity and still falls through to the superclass handler; only
            // help returns true directly.
            finish();
        } else if (item.getItemId() == R.id.help) {
            AlertHandler.handleHelp(this);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        int count = menu.size();
        // Runs on every menu preparation, so the help icon is recolored each time the menu is
        // shown.
        for (int i = 0; i < count; i++) {
            MenuItem menuItem = menu.getItem(i);
            updateMenuItemViews(menuItem);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    private void updateMenuItemViews(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        if (itemId == R.id.help) {
            Drawable icon = menuItem.getIcon();
            ColorImageHelper.colorize(icon, false);
        }
    }
}
