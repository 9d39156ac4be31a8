/*
 * Base preference screen that, when its view is created, removes any preference whose
 * "<key>_feature" tag rules it out for the current build and development settings. It also applies
 * the settings background and list selector. A helper gives nested preference screens a styled
 * action bar whose home area closes their dialog. Other helpers map a key to a string resource
 * named "<key>_notification" and send that string as a local broadcast through BaseApplication.
 */
package com.brivivik.whs.app;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.brivivik.whs.R;
import com.brivivik.whs.util.logging.LogManager;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class BasePreferenceFragment extends PreferenceFragment {
	private final static String TAG = BasePreferenceFragment.class
			.getSimpleName();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);
		// Relies on the preference screen already being populated when the view is created, for
		// example by a subclass's onCreate.
		checkPreferenceSetup(getPreferenceScreen());
		view.setBackgroundColor(BaseApplication.getAppContext().getResources()
				.getColor(R.color.setting_bg_color_fragment));

		// The list is looked up by the platform ID and may be absent in a custom layout, so the
		// selector is set only when it is found.
		ListView lv = (ListView) view.findViewById(android.R.id.list);
		if (lv != null) {
			lv.setSelector(R.drawable.transparent_background_preference);
		}

		return view;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}

	/**
	 * key must name a PreferenceScreen. On click, the listener styles the action bar of that
	 * screen's dialog and makes the home area dismiss the dialog, then returns true.
	 */
	protected void addUpButtonSubPreferenceScreen(String key) {
		final PreferenceScreen preferenceScreen = (PreferenceScreen) findPreference(key);
		preferenceScreen
				.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference preference) {
						ActionBar acionBar;
						if ((acionBar = preferenceScreen.getDialog()
								.getActionBar()) != null) {
							acionBar.setDisplayHomeAsUpEnabled(true);
							acionBar.setDisplayShowHomeEnabled(false);
							acionBar.setTitle(getResources().getString(
									R.string.showing_overlay_back_button));
							acionBar.setBackgroundDrawable(new ColorDrawable(
									BaseApplication
											.getAppContext()
											.getResources()
											.getColor(R.color.header_footer_bar)));
						}

						final Dialog dialog = preferenceScreen.getDialog();
						View homeBtn = dialog.findViewById(android.R.id.home);
						if (homeBtn != null) {
							View.OnClickListener dismissDialogClickListener = new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									dialog.dismiss();
								}
							};

							// Find the clickable 'home' area by traversing
							// the hierarchy above the home button
							ViewParent homeBtnContainer = homeBtn.getParent();
							// Picks the widest clickable area: a LinearLayout grandparent, else
							// the FrameLayout parent, else the home button itself.
							if (homeBtnContainer instanceof FrameLayout) {
								ViewGroup containerParent = (ViewGroup) homeBtnContainer
										.getParent();
								if (containerParent instanceof LinearLayout) {
									// set the whole view as clickable
									((LinearLayout) containerParent)
											.setOnClickListener(dismissDialogClickListener);
								} else {
									// set the FrameLayout containing the
									// home button as clickable
									((FrameLayout) homeBtnContainer)
											.setOnClickListener(dismissDialogClickListener);
								}
							} else {
								// set the home button itself as clickable
								homeBtn.setOnClickListener(dismissDialogClickListener);
							}
						}
						return true;
					}
				});
	}

	/**
	 * Recurses into nested screens but never removes a screen itself. Other preferences are
	 * checked through their "<key>_feature" tag, e.g. key "foo" reads "foo_feature" with "" as the
	 * default. Removing one shifts later items down by one, so --i makes the loop re-check the
	 * same index.
	 */
	private void checkPreferenceSetup(PreferenceScreen screen) {

		for (int i = 0; i < screen.getPreferenceCount(); ++i) {
			Preference pref = screen.getPreference(i);
			if (pref instanceof PreferenceScreen) {
				checkPreferenceSetup((PreferenceScreen) pref);
			} else {
				String feature = MoxiSharedPreferences.getInstance().getString(
						pref.getKey() + "_feature", "");
				if (!isAvailable(feature)) {
					screen.removePreference(pref);
					--i;
				}
			}

		}
	}

	/**
	 * With no "development_build" in the tag, a "development_feature" tag shows the preference
	 * only on a development build with development features shown, and any other tag, including
	 * "", always shows it. With "development_build" in the tag, the result is just
	 * isDevelopment().
	 */
	private boolean isAvailable(String feature) {
		if (LogManager.isDebug()) {
			Log.d(TAG, feature);
		}

		boolean isDevFeature = feature.contains("development_feature");
		boolean requiresDevBuild = feature.contains("development_build");
		boolean showDevFeatures = MoxiSharedPreferences.getInstance()
				.showDevelopmentFeatures();
		boolean development = MoxiSharedPreferences.getInstance()
				.isDevelopment();
		if (LogManager.isDebug() && showDevFeatures) {
			Log.d(TAG, "ShowDevFeature");
		}

		if (!requiresDevBuild) {
			if (isDevFeature) {
				if (development && showDevFeatures) {
					development = true;
				} else {
					development = false;
				}
				// Dev Feature, show only on Dev builds with UI enabled
			} else {
				development = true;
				// Not Dev feature, show always
			}
		}

		return development;
	}

	public String getNotificationFromKey(String key) {
		Resources res = getResources();
		// Looks up the string resource "<key>_notification" in the activity's package. An ID of 0
		// means no such resource, and null is returned.
		int notifId = res.getIdentifier(String.format("%s_notification", key),
				"string", getActivity().getPackageName());
		if (notifId != 0) {
			return res.getString(notifId);
		}
		return null;
	}

	public void sendNotificationKey(String key) {
		String notif = getNotificationFromKey(key);
		if (notif != null) {
			sendNotification(notif);
		} else {
			Log.w(TAG,
					String.format(
							"Preference sendNotification failed, %s not found", key));
		}
	}

	public void sendNotification(String preferenceValue) {
		Log.i(TAG, String.format("Preference sending notification %s", preferenceValue));
		// The preference value itself becomes the intent action.
		Intent intent = new Intent(preferenceValue);
		BaseApplication.sendNotification(intent);
	}
}
