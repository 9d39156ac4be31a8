/*
 * Shows the active account's VOD app catalog as a grid of icons and lets the user launch an
 * installed app or open its store page. onCreate registers a receiver for the catalog-update
 * broadcast, and onDestroy unregisters it. Each new view shows the apps the catalog already holds,
 * asks the catalog to request apps, and sizes the grid to the screen width. When the update
 * broadcast arrives, the progress indicator is hidden and the grid is rebound if the catalog
 * returned apps. Tapping a tile shows a confirmation alert before any launch or store intent is
 * started.
 */
package com.brivivik.whs.views.tabs;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.TextView;

import com.brivivik.whs.R;
import com.brivivik.whs.app.AlertHandler;
import com.brivivik.whs.app.BaseApplication;
import com.brivivik.whs.app.BaseFragment;
import com.brivivik.whs.app.MoxiSharedPreferences;
import com.brivivik.whs.model.account.MoxiAccount;
import com.brivivik.whs.util.ColorImageHelper;
import com.brivivik.whs.util.vodapps.VODAppCatalog;
import com.brivivik.whs.util.vodapps.VODAppInfo;
import com.brivivik.whs.widgets.VODAppImage;

import java.util.ArrayList;
import java.util.List;

public class AppsTab extends BaseFragment 
{	
	private static final String TAG = AppsTab.class.getSimpleName();

	/**
	 * Set to null in onDestroy, which onReceive checks, so a broadcast delivered after teardown is
	 * ignored.
	 */
	private BroadcastReceiver _receiver;
	/**
	 * Outlives the view, so a recreated view starts from the last list received rather than an
	 * empty one.
	 */
	private List<VODAppInfo> _applications;
	private GridView _appsGridView;
	private TextView _noResultsView;
	private View _progressView;
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		Log.i(TAG, "onCreate");
		super.onCreate(savedInstanceState);

		_receiver = new BroadcastReceiver() {
		    @Override
		    public void onReceive(Context context, Intent intent) {
		    	// Only the catalog-update action is handled, although the filter admits nothing
		    	// else.
		    	if (_receiver != null && intent.getAction().equals("vod_appcatalog_updated")) 
	    		{
		    		heedVODAppsUpdate();
		    	}
		    }
		};
		
		IntentFilter filter = new IntentFilter();
		filter.addAction("vod_appcatalog_updated");

        BaseApplication.registerNotificationReceiver(_receiver, filter);
        
		setHasOptionsMenu(true);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		Log.i(TAG, "onCreateView");

		super.onCreateView(inflater, container, savedInstanceState);
		
		View curView = inflater.inflate(R.layout.fragment_vod_apps, container, false);
		
		_progressView = curView.findViewById(R.id.progress);
		// Stays visible until the first update broadcast; nothing else in this class hides it.
		_progressView.setVisibility(View.VISIBLE);
		
		_noResultsView = (TextView) curView.findViewById(R.id.no_apps);
		_appsGridView = (GridView)curView.findViewById(R.id.grid_view);
		
		// Guarantees a non-null list even when there is no active account, since loadApps only
		// clears an existing list.
		if (_applications == null)
			_applications = new ArrayList<VODAppInfo>();
		
		// Loading must come before binding so the grid shows the catalog's current apps straight
		// away.
		loadApps();
		bindApps();
		
		configureGridView();
					
		getActivity().getActionBar().show();  
		getActivity().getActionBar().setHomeButtonEnabled(false);
		getActivity().getActionBar().setDisplayHomeAsUpEnabled(false);
		
		return (curView);
	}

	@Override
	public void onDestroyView() 
	{
		Log.i(TAG, "onDestroyView");
		super.onDestroyView();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) 
	{
		Log.i(TAG, "onSaveInstanceState");
		super.onSaveInstanceState(outState);
	}	
	
	@Override
	public void onDestroy() 
	{
		Log.i(TAG, "onDestroy");
		super.onDestroy();

		if (_receiver != null) {
			BaseApplication.unregisterNotificationReceiver(_receiver);
			_receiver = null;
		}
	}
	
	@Override
	public void onResume() 
	{
		Log.i(TAG, "onResume");
		super.onResume();
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		inflater.inflate(R.menu.actions_apps, menu);

		super.onCreateOptionsMenu(menu, inflater);
	}
	
	@Override
	public void onPrepareOptionsMenu(Menu menu) 
	{
		// Every item passes through updateMenuItemViews each time the menu is prepared, but only
		// the help icon is tinted.
		for (int index = 0; index < menu.size(); index++)
        {
        	MenuItem item = menu.getItem(index);

        	updateMenuItemViews(item);
        }

		super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int itemId = item.getItemId();
		if (itemId == R.id.help)
		{
			AlertHandler.handleHelp(getView().getContext());
		}
		
		// Help is handled here but the super result is still returned, so the selection is not
		// reported as consumed.
		return (super.onOptionsItemSelected(item));
	}

	private void updateMenuItemViews(MenuItem item) 
	{
		int itemId = item.getItemId();
		if (itemId == R.id.help)
		{
			ColorImageHelper.colorize(item.getIcon(), false);
		}
	}
	
	private void bindApps()
	{
		if (_applications != null)
		{	
			// The adapter gets its own copy, so later clearing or replacing of _applications does
			// not change rows already bound.
			_appsGridView.setAdapter(new ImageArrayAdapter(getActivity(), new ArrayList<VODAppInfo>(_applications)));
			
			_appsGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() 
			{
			    @Override
			    public void onItemClick(AdapterView<?> parent, View v, int position, long id) 
			    {
			    	VODAppInfo info = (VODAppInfo)parent.getItemAtPosition(position);
			    	launchOrInstall(info);
			    }
			});
		}
	}
	
	private void loadApps()
	{
		// With an account, the cached apps are shown at once and a refresh is requested. The grid
		// changes again only when the update broadcast arrives.
		if (MoxiAccount.activeAccount() != null)
		{			
			VODAppCatalog catalog = MoxiAccount.activeAccount().getVODAppCatalog();
			
			_applications = catalog.getCurrentApps();

			catalog.requestVODApps();
		}
		else
		{
			if (_applications != null)
			{
				// Clears the list in place rather than replacing it.
				_applications.clear();
			}
		}
	}
	
	private void heedVODAppsUpdate()
	{
		_progressView.setVisibility(View.GONE);
		
		VODAppCatalog catalog = MoxiAccount.activeAccount().getVODAppCatalog();
		
		List<VODAppInfo> updatedApps = catalog.getCurrentApps();
		// An empty update never replaces apps already shown. The no-results text appears only when
		// nothing is displayed.
		if (!updatedApps.isEmpty())
		{
			_noResultsView.setVisibility(View.GONE);
			
			_applications = updatedApps;
			
			bindApps();
		}
		else if (_applications == null || _applications.isEmpty())
		{
			_noResultsView.setVisibility(View.VISIBLE);
		}
	}
	
	private void launchOrInstall(final VODAppInfo appInfo)
	{
		final boolean installed = isAppInstalled(appInfo.getPackageName());
		// Picks the alert text: a launch prompt if the package is present, otherwise a
		// not-installed prompt.
		final String tag = (installed) ? "alert_vodapp_launch" : "alert_app_catalog_not_installed";
		MoxiSharedPreferences.displayAlert(tag, new MoxiSharedPreferences.OnAlertButtonListener() 
		{
			@Override
			public void onClick(int alertId, int buttonId)
			{
				// Only the positive button acts; cancelling or dismissing the alert starts
				// nothing.
				if (buttonId == DialogInterface.BUTTON_POSITIVE)
				{
					Intent intent = null;
					if (installed) {
					    // PackageManager returns null for a package with no launcher activity,
					    // which the null check below covers.
					    intent = getActivity().getPackageManager()
					    		.getLaunchIntentForPackage(appInfo.getPackageName());
					}
					else {
						intent = new Intent(Intent.ACTION_VIEW).setData(Uri.parse(appInfo.getStoreUrl()));
					}
					
					if (intent != null)
						startActivity(intent);
				}
			};
		}, "alert_ok", "alert_cancel");
	}
		
    /**
     * The argument is a package name despite its name. getPackageInfo throws NameNotFoundException
     * for an absent package, which maps to false.
     */
    private boolean isAppInstalled(String uri) 
	{
        PackageManager packageManager = getActivity().getPackageManager();
        boolean app_installed = false;
        try {
            packageManager.getPackageInfo(uri, PackageManager.GET_ACTIVITIES);
            app_installed = true;
        }
        catch (PackageManager.NameNotFoundException e ) {
            app_installed = false;
        }
        return app_installed ;
    }
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) 
	{
		super.onConfigurationChanged(newConfig);
		
		// The screen width changes on rotation, so the column count and spacing are recomputed.
		configureGridView();
	}
	
	private void configureGridView() 
	{
		DisplayMetrics metrics = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);

		int width = metrics.widthPixels;

		// Example: width 1080, column 300, spacing 20, padding 30 on each side gives
		// (1080+20-60)/320 = 3 columns. Spacing is then (1080-60-900)/2 = 60.
		int columnWidth = (int)getResources().getDimension(R.dimen.vodapp_column_width); 
		int minSpacing = (int)getResources().getDimension(R.dimen.vodapp_min_column_spacing);
		int padLeft = _appsGridView.getPaddingLeft();
		int padRight = _appsGridView.getPaddingRight();

		// Figure out how many columns can actually fit
		int numColumns = (width + minSpacing - padLeft - padRight) / (columnWidth + minSpacing);		
		
		// From the number of columns, now we can figure out how much horizontal spacing we'll really need
		int spacing = (numColumns > 1) ? (width - padLeft - padRight - (columnWidth * numColumns)) / (numColumns - 1) : 0; 
		
		_appsGridView.setHorizontalSpacing(spacing);
		_appsGridView.setNumColumns(numColumns);
	}
	
	private class ImageArrayAdapter extends ArrayAdapter<VODAppInfo> 
	{	
		public ImageArrayAdapter(Context context, ArrayList<VODAppInfo> apps) 
		{	
			// Resource id 0 is passed because getView inflates its own layout and never uses the
			// default one.
			super(context, 0, apps);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) 
		{			
			VODAppInfo app = getItem(position);   
			
			View appView = null;
			// Recycled views are reused, so every field must be set again on each call, as the
			// title and image are below.
			if (convertView == null) 
			{
				LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				appView = inflater.inflate(R.layout.vod_app_item, parent, false);
			}
			else 
				appView = convertView;

			TextView textView = (TextView)appView.findViewById(R.id.tv_app_title);
			textView.setText(app.getTitle());
			
			VODAppImage imageView = (VODAppImage)appView.findViewById(R.id.iv_app_icon);
			imageView.setPlaceholderView(textView);
			// The icon is looked up by the app's title, with the title text passed as its
			// placeholder view.
			imageView.loadWithId(app.getTitle());
			
			return appView;
		}		
	}
}
