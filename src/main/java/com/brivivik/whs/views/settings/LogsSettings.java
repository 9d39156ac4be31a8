/*
 * Shows the logs settings screen and sends the app's log files by email. onCreate loads a
 * development or a regular layout depending on a stored mode. In development it also fills the log
 * level and log count lists, putting LogManager's defaults into their first labels. Both layouts
 * supply a send_logs button wired to sendLogs. sendLogs collects build, device and account details
 * into the message body and attaches a content URI for each log file. It opens a chooser only when
 * some activity can handle the intent, and shows an alert otherwise.
 */
package com.brivivik.whs.views.settings;

import android.annotation.TargetApi;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.util.Log;
import android.view.View;

import com.brivivik.whs.R;
import com.brivivik.whs.app.BasePreferenceFragment;
import com.brivivik.whs.app.MoxiDefaults;
import com.brivivik.whs.app.MoxiSharedPreferences;
import com.brivivik.whs.model.account.Moxi;
import com.brivivik.whs.util.logging.LogFileProvider;
import com.brivivik.whs.util.logging.LogManager;
import com.brivivik.whs.views.settings.preferences.ButtonPreference;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class LogsSettings extends BasePreferenceFragment implements Preference.OnPreferenceChangeListener
{
    private static final String TAG = LogsSettings.class.getSimpleName();

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Resources		res = getResources();
        
        // The two lists are set up only in development mode. The send_logs button below is looked
        // up in both cases, so both layouts must contain it.
        if ( MoxiSharedPreferences.getInstance().isDevelopment() )
        {
        	addPreferencesFromResource(R.xml.preferences_logs_development);
        	
            ListPreference listPreference =  (ListPreference) findPreference("logs_level");
            listPreference.setOnPreferenceChangeListener(this);
            String entries[] = res.getStringArray(R.array.pref_logs_category_log_level_entries);
            // The first entry's text is a format string that receives the default level from
            // LogManager; the other entries are shown as they are.
            entries[0] = String.format(entries[0],LogManager.getInstance().getDefaultLevel());
            listPreference.setEntries(entries);
            String entriesValues[] = res.getStringArray(R.array.pref_logs_category_log_level_entries_values);
            listPreference.setEntryValues(entriesValues);
            
			ListPreference listPreferenceCount =  (ListPreference) findPreference("logs_count");
			listPreferenceCount.setOnPreferenceChangeListener(this);
			entries = res.getStringArray(R.array.pref_logs_category_log_count_entries);
			// Same pattern as the level list, filled with the default maximum number of log files.
			entries[0] = String.format(entries[0],LogManager.getInstance().getDefaultMaxNumberFiles());
			listPreferenceCount.setEntries(entries);
			entriesValues = res.getStringArray(R.array.pref_logs_category_log_count_entries_values);
			listPreferenceCount.setEntryValues(entriesValues);
        }
        else
      		addPreferencesFromResource(R.xml.preferences_logs);

        // The cast requires the custom ButtonPreference; only its widget click starts sending.
        ButtonPreference buttonPreference = (ButtonPreference) findPreference("send_logs");
        buttonPreference.setWidgetOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				sendLogs();
			}
        });
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Hides the soft keyboard after a 100 ms delay each time the screen resumes.
        MoxiSharedPreferences.hideKeyboardWithDelay(getActivity(), 100);
    }

    @Override
    public boolean onPreferenceChange(Preference pref, Object newValue)
    {
        // Forwards the changed key and returns true so the new level or count is stored.
        sendNotificationKey(pref.getKey());
        return true;
    }
 
    private void sendLogs()
    {
    	String build;
    	
        try 
        {
            PackageInfo	packageInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
            
            // Build text is the version name followed by the version code in parentheses.
            build = packageInfo.versionName + " (" + packageInfo.versionCode + ")";
        } 
        catch (PackageManager.NameNotFoundException e) 
        {
        	Log.e(TAG, "Could not get package info");
        	
            // Used when the package info lookup fails, so the body still has a Build line.
            build = "N/A";
        }
    	
    	String osVersion 	= Build.VERSION.RELEASE; 
    	String model		= Build.MANUFACTURER + " " + Build.MODEL;
    	String deviceName	= Build.PRODUCT;
    	String uuid 		= MoxiDefaults.defaults().UUID();
    	// A null active account means no one is signed in; both the account name and the MSO then
    	// read "Unknown".
    	String accountName	= (Moxi.activeMoxi() != null) ? Moxi.activeMoxi().getAccount().getUsername() : "Unknown";
    	String mso 			= (Moxi.activeMoxi() != null) ? Moxi.activeMoxi().getMso() : "Unknown";
    	
    	String userMessage	= getString(R.string.log_to_placeholder_message);
    	// The body starts with a placeholder message from resources, followed by one line per
    	// field in the order of the arguments.
    	String htmlData 	= String.format("%s\n\nDevice UUID = %s\nname = %s\nModel = %s\nAndroid Version = %s\n\nMSO_ID = %s\nAccount = %s\nBuild = %s\n", userMessage, uuid, deviceName, model, osVersion, mso, accountName, build);

    	// ACTION_SEND_MULTIPLE lets EXTRA_STREAM carry a list of attachments instead of a single
    	// one.
    	Intent emailIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
    	emailIntent.setType("text/html");
    	 
    	String arrayOfEmails[] = getResources().getStringArray(R.array.log_to_addresses);
    	// The subject joins the stored display name (falling back to "[Invalid]"), the build
    	// version text, the MSO and the word Logs.
    	emailIntent.putExtra(Intent.EXTRA_SUBJECT, MoxiSharedPreferences.getInstance().getString("CFBundleDisplayName", "[Invalid]") + " " + MoxiSharedPreferences.getInstance().buildVersionText() + " " + mso + " Logs");
    	emailIntent.putExtra(Intent.EXTRA_EMAIL, arrayOfEmails);
    	emailIntent.putExtra(Intent.EXTRA_TEXT, htmlData );

    	List<File> logFiles = LogManager.getInstance().getLogFileManager().getLogFiles();
		ArrayList<Uri> uris = new ArrayList<Uri>();

		for (File logFile : logFiles)  
		{
			if(LogManager.isDebug())
				Log.d(TAG,"Adding log file:" + logFile.getName());
			
			// Each file is exposed as a content URI from the log provider so the mail app can read
			// it. Files with no URI are skipped, so the list may be empty.
			Uri logUri = LogFileProvider.getLogContentUri(logFile.getName(), getActivity());
			if ( logUri != null )
				uris.add(logUri);
		}

		emailIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);

        PackageManager packageManager = getActivity().getPackageManager();
        // An empty result means no installed activity accepts this intent, and the alert is shown
        // instead of the chooser.
        List<ResolveInfo> compatibleActivities = packageManager.queryIntentActivities(emailIntent, PackageManager.MATCH_DEFAULT_ONLY);
        if(compatibleActivities.size()>0) {
            startActivity(Intent.createChooser(emailIntent, "Send Email"));

        }
    	else
    		MoxiSharedPreferences.displayAlert("alert_no_email", null);
    }
}
