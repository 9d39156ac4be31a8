/*
 * Builds the account settings screen from R.xml.preferences_account and trims it to match stored
 * flags. Pairing state decides whether a logout or an unpair button remains, and feature flags
 * remove the mobile-devices, nickname and cellular-streaming entries. updateNicknames rebuilds the
 * nickname list with one NicknamePreference per headed Moxi. Clicks and edits on those entries
 * come back through onPreferenceClick and onPreferenceChange, which save the nickname and rebuild
 * the list. Switch changes that need confirmation open an alert; in every such alert the negative
 * button is the confirming choice.
 */
package com.brivivik.whs.views.settings;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.brivivik.whs.R;
import com.brivivik.whs.app.BasePreferenceFragment;
import com.brivivik.whs.app.MoxiDefaults;
import com.brivivik.whs.app.MoxiSharedPreferences;
import com.brivivik.whs.app.TermsOfUseActivity;
import com.brivivik.whs.model.account.IMoxi;
import com.brivivik.whs.model.account.IMoxiAccount;
import com.brivivik.whs.model.account.Moxi;
import com.brivivik.whs.model.account.MoxiAccount;
import com.brivivik.whs.util.preferences.MoxiNicknameEditor;
import com.brivivik.whs.views.settings.preferences.ButtonPreference;
import com.brivivik.whs.views.settings.preferences.MoxiSwitchPreference;
import com.brivivik.whs.views.settings.preferences.NicknamePreference;

import java.util.ArrayList;

public class AccountSettings extends BasePreferenceFragment implements Preference.OnPreferenceClickListener,
        Preference.OnPreferenceChangeListener, MoxiSwitchPreference.OnSwitchPreferenceChangeListener {
    /**
     * Prefix of each nickname preference key; the click and change handlers match it with contains
     * to route events.
     */
    private static final String NICK_PREF_KEY = "pref_moxi_nickname";
    /**
     * Extras key holding the Moxi identity on each nickname preference, and also the saved-state
     * key for the entry being edited.
     */
    private final static String MOXI_ID_KEY = "moxi_id";
    MoxiSwitchPreference _accountUsagePref;
    MoxiSwitchPreference _playerCellularStreaming;
    /**
     * Nickname preference being edited; it is cleared when its dialog is dismissed.
     */
    NicknamePreference _currentNicknamePref;
    AlertDialog _alertDialog;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences_account);

        // Pairing state keeps exactly one of the logout and unpair buttons; the other is removed
        // from account_top.
        boolean paired = MoxiSharedPreferences.getInstance().getBoolean("account_paired",false);
        IMoxiAccount activeAccount = MoxiAccount.activeAccount();
        PreferenceCategory prefCat = (PreferenceCategory) findPreference("account_top");
        ButtonPreference buttonPref = (ButtonPreference) findPreference("account_logout");
        if (!paired) {
            if (activeAccount!=null) {
                // The button title shows the portal identity. The username is added as a summary
                // only when neither the web-login flag nor the pairing-support flag is set.
                buttonPref.setTitle(activeAccount.getPortalIdentity());
                if (!MoxiSharedPreferences.getInstance().getBoolean("auth_web_login", false)
                        && !MoxiSharedPreferences.getInstance().getBoolean("auth_supports_pairing", false)) {

                    buttonPref.setSummary(activeAccount.getUsername());
                }
            }
            buttonPref.setWidgetOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Logout and unpair both send "account.deauthorize", and only when the
                    // negative button is pressed.
                    MoxiSharedPreferences.displayAlert("alert_logout_confirmation",
                            new MoxiSharedPreferences.OnAlertButtonListener() {
                        @Override
                        public void onClick(int alertId, int buttonId) {
                            if (buttonId == DialogInterface.BUTTON_NEGATIVE) {
                                sendNotification("account.deauthorize");
                            }
                        }
                    });
                }
            });
        }else{
            prefCat.removePreference(buttonPref);
        }
        buttonPref = (ButtonPreference) findPreference("account_unpair");
        if (paired) {
            buttonPref.setWidgetOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                           MoxiSharedPreferences.displayAlert("alert_unpair_confirmation",
                            new MoxiSharedPreferences.OnAlertButtonListener() {
                        @Override
                        public void onClick(int alertId, int buttonId) {
                            if (buttonId == DialogInterface.BUTTON_NEGATIVE) {
                                sendNotification("account.deauthorize");
                            }
                        }
                    });
                }
            });
        }else{
            prefCat.removePreference(buttonPref);
        }

        // The mobile-devices entry stays only when streaming is enabled and the managedevices flag
        // is set.
        if (!MoxiDefaults.defaults().streamingEnabled() ||
                !MoxiSharedPreferences.getInstance().getBoolean("mobile_setting_managedevices", false)) {
            Preference prefMobileDevices = findPreference("account_mobile_devices");
            prefCat.removePreference(prefMobileDevices);
        }
        Preference pref = findPreference("terms_of_use");
        pref.setOnPreferenceClickListener(this);

        pref = findPreference("setting_account_nicknames");

        // Nicknames are shown only when media players are supported; otherwise the whole nickname
        // category is removed.
        if (MoxiSharedPreferences.getInstance().getBoolean("mobile_mp_supported",false)) {
            pref.setTitle(R.string.pref_account_category_media_player_names);

            // After re-creation, the Moxi id saved in onSaveInstanceState is handed to
            // updateNicknames.
            if (savedInstanceState != null) {
                updateNicknames(savedInstanceState.getString(MOXI_ID_KEY));
            } else {
                updateNicknames(null);
            }
        } else {
            getPreferenceScreen().removePreference(pref);
        }
        pref = findPreference("buildVersionText");
        pref.setTitle(MoxiSharedPreferences.getInstance().buildVersionText());
        _accountUsagePref = (MoxiSwitchPreference) findPreference("account_usage");
        _accountUsagePref.setOnSwitchPreferenceChangeListener(this);
        // The flag defaults to true, so the cellular option is shown whenever streaming and
        // cellular are both enabled, unless the flag is stored as false.
        Boolean mustShowOption = MoxiSharedPreferences.getInstance().getBoolean("mobile_setting_showcellular",true);
        if (MoxiDefaults.defaults().streamingEnabled() && MoxiDefaults.defaults().cellularEnabled() && mustShowOption) {
            _playerCellularStreaming = (MoxiSwitchPreference) findPreference("player_watch_over_wwan");
            _playerCellularStreaming.setOnSwitchPreferenceChangeListener(this);
            // The switch starts from the stored "player_watch_over_wwan" value.
            _playerCellularStreaming.setDefaultValue(MoxiSharedPreferences.getInstance().getBoolean("player_watch_over_wwan", false)) ;
        } else {
            PreferenceCategory cellularPrefCat = (PreferenceCategory) findPreference("account_category_player");
            if (cellularPrefCat != null) {
                getPreferenceScreen().removePreference(cellularPrefCat);
            }
        }

    }

    @Override
    public void onDestroy() {
        if (_alertDialog != null) {
            _alertDialog.cancel();
        }
        // Listeners are detached before the preferences are dropped, so no callbacks reach a
        // destroyed fragment.
        if (_accountUsagePref != null) {
            _accountUsagePref.setOnSwitchPreferenceChangeListener(null);
        }
        if (_playerCellularStreaming != null) {
            _playerCellularStreaming.setOnSwitchPreferenceChangeListener(null);
        }

        // This repeats the clearing done in updateNicknames: it unhooks the dynamic nickname
        // entries and then removes them.
        PreferenceCategory prefCategory = (PreferenceCategory) findPreference("setting_account_nicknames");
        if (prefCategory != null) {
            for (int i = 0; i < prefCategory.getPreferenceCount(); i++) {
                prefCategory.getPreference(i).setOnPreferenceChangeListener(null);
                prefCategory.getPreference(i).setOnPreferenceClickListener(null);
            }
            prefCategory.removeAll();
        }
        super.onDestroy();
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (_currentNicknamePref != null) {
            // Only the Moxi id of the nickname being edited is saved; the list itself is rebuilt
            // on create.
            outState.putString(MOXI_ID_KEY, _currentNicknamePref.getExtras().getString(MOXI_ID_KEY));
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        boolean handled = false;
        // for Terms of Use preference
        if (preference.getKey().contentEquals("terms_of_use")){
            startActivity(new Intent(getActivity(), TermsOfUseActivity.class));
            // The Terms of Use screen slides in from the right.
            getActivity().overridePendingTransition(R.anim.slide_in_right, 0);
            handled = true;
        }
        // must be for Moxi Nick Name
        else if (preference.getKey().contains(NICK_PREF_KEY)) {
            // The Moxi is found by the identity stored in the preference extras, so the dialog
            // opens with that Moxi's current nickname.
            IMoxi moxiForEdit = Moxi.activeMoxi().getAccount().getMoxis().get(preference.getExtras().getString(MOXI_ID_KEY));
            ((NicknamePreference) preference).setInitialValue(moxiForEdit.getNickname());
            ((NicknamePreference) preference).getDialog().setOnDismissListener(new DialogInterface.OnDismissListener() {

                @Override
                public void onDismiss(DialogInterface dialog) {
                    // The check guards against the fragment being detached by the time the dialog
                    // is dismissed. The keyboard is hidden after a 100 ms delay.
                    if (getActivity() != null) {
                        _currentNicknamePref = null;
                        MoxiSharedPreferences.hideKeyboardWithDelay(getActivity(), 100);
                    }
                }
            });
            _currentNicknamePref = (NicknamePreference) preference;
            handled = true;
        }

        return handled;
    }

    @Override
    public boolean onPreferenceChange(Preference pref, Object newValue) {
        if (pref.getKey() != null) {
            // Picking a Moxi activates it and rebuilds the nickname list, because that list comes
            // from the active Moxi's account.
            if (pref.getKey().equals("pref_active_moxi")) {
                String moxiID = (String) newValue;
                ListPreference listP = (ListPreference) pref;
                listP.setValue(moxiID);
                IMoxi newActiveMoxi  = Moxi.activeMoxi().getAccount().getMoxis().get(moxiID);
                newActiveMoxi.activate();
                updateNicknames(null);
            } else if (pref.getKey().contains(NICK_PREF_KEY)) {
                _currentNicknamePref = (NicknamePreference) pref;
                if(_currentNicknamePref.getDialog() != null)
                {
                    // The soft keyboard is hidden from the dialog's window before the new nickname
                    // is saved.
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(_currentNicknamePref.getDialog().getWindow().getDecorView().getWindowToken(), 0);
                }
                IMoxi editedMoxi  = Moxi.activeMoxi().getAccount().getMoxis().get(pref.getExtras().getString(MOXI_ID_KEY));
                // MoxiNicknameEditor stores the new nickname. The list is then rebuilt so the
                // entry titles show it.
                MoxiNicknameEditor nickEditor = new MoxiNicknameEditor(editedMoxi);
                nickEditor.setNickname((String)newValue);
				updateNicknames(null);
            }
        }

        // Always returns true, so the framework accepts every change.
        return true;
    }

	/**
	 * Rebuilds the nickname category from scratch. It detaches this fragment from the old entries,
	 * removes them, and then adds one entry per headed Moxi plus a hint row. When there is no
	 * active Moxi, no account or no headed Moxi, it shows a disabled placeholder instead if media
	 * players are supported, and otherwise removes the category. The savedPrefId argument is not
	 * read here.
	 */
	private void updateNicknames(String savedPrefId){
		// preference list of media nicks
		PreferenceCategory prefCategory = (PreferenceCategory) findPreference("setting_account_nicknames");
		// clear the pref of moxi nick
		for (int i = 0; i < prefCategory.getPreferenceCount(); i++) {
			prefCategory.getPreference(i).setOnPreferenceChangeListener(null);
			prefCategory.getPreference(i).setOnPreferenceClickListener(null);
		}
		prefCategory.removeAll();
		IMoxi activeMoxi = Moxi.activeMoxi();
		ArrayList<? extends IMoxi> moxis = null;
		boolean noMoxis = false;
		if(activeMoxi==null || activeMoxi.getAccount()==null) {
			noMoxis = true;
		}else {
			IMoxiAccount account = activeMoxi.getAccount();
			// The account's sorted headed Moxis are copied into a new list, which sets the order
			// of the entries.
			moxis=new ArrayList<>(account.getSortedHeadedMoxis());
			if (moxis.size()<1) {noMoxis = true;}
		}

		if (!noMoxis) {
			int index = 0;
			for (IMoxi moxi: moxis) {
				NicknamePreference moxiNickPref = new NicknamePreference(getActivity());
				moxiNickPref.setTitle(moxi.getNickname());
				moxiNickPref.setPersistent(false);
				// never select it only edit it, so enable all allways
				moxiNickPref.setEnabled(true);
				// The Moxi identity goes into the extras and also makes the key unique, for
				// example NICK_PREF_KEY + "_" + identity.
				moxiNickPref.getExtras().putString(MOXI_ID_KEY, moxi.getIdentity());
				moxiNickPref.setKey(NICK_PREF_KEY + "_" + moxi.getIdentity());
				moxiNickPref.setOnPreferenceClickListener(this);
				moxiNickPref.setOnPreferenceChangeListener(this);
				EditText editText = moxiNickPref.getEditText();
				editText.setSingleLine(true);
				editText.setImeOptions(EditorInfo.IME_ACTION_DONE);
				editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

				// check if it is the first if more than one item
				// set the background of the list depending on its position
				if (moxis.size() > 1) {
					// The background depends on position: with three Moxis, indexes 0, 1 and 2 get
					// the first, middle and last backgrounds, and a single Moxi gets the plain
					// one.
					if (index == 0

							) {
						// first item
						moxiNickPref.setBackgoundResourse(R.drawable.setting_pf_bg_first_item_list);
					} else if (index == moxis.size() - 1 ) {
						// last item
						moxiNickPref.setBackgoundResourse(R.drawable.setting_pf_bg_last_item_list);
					} else {
						// middle items
						moxiNickPref.setBackgoundResourse(R.drawable.setting_bg_pf_middle_item_list);
					}
				} else {
					// if there is one item only
					moxiNickPref.setBackgoundResourse(R.drawable.setting_preference_backgound);
				}
				// with margins same as other pref's
				moxiNickPref.setLayoutResource(R.layout.custom_preference_layout);
				prefCategory.addPreference(moxiNickPref);
				index++;
			}
			// summary about moxi nickname

			Preference summaryPref = new Preference(getActivity());
			// A non-selectable hint row follows the nickname entries.
			summaryPref.setLayoutResource(R.layout.settings_hint_preference);
			summaryPref.setTitle(getString(R.string.pref_account_summary_media_player_names));
			summaryPref.setPersistent(false);
			summaryPref.setSelectable(false);
			prefCategory.addPreference(summaryPref);
		} else {
			if (MoxiSharedPreferences.getInstance().getBoolean("mobile_mp_supported",false)) {
				// The placeholder is disabled and not selectable, so it only shows the "none"
				// label.
				EditTextPreference moxiNickPref = new EditTextPreference(getActivity());
				moxiNickPref.setTitle(getString(R.string.pref_account_label_media_player_names_none));
				moxiNickPref.setPersistent(false);
				moxiNickPref.setEnabled(false);
				moxiNickPref.setSelectable(false);
				moxiNickPref.setLayoutResource(R.layout.custom_preference_layout);
				prefCategory.addPreference(moxiNickPref);
			} else {
				getPreferenceScreen().removePreference(prefCategory);
			}
		}

	}

    @Override
    public boolean onSwitchPreferenceChange(Preference pref, Object newValue) {
        // Turning account usage off asks for confirmation. Negative sends the notification for
        // this key, and any other button turns the switch back on. Turning it on sends the key's
        // notification at once.
        if  (pref == _accountUsagePref) {
            boolean newAccountValue = (Boolean) newValue;
            if (!newAccountValue) {
                final MoxiSwitchPreference prefAccount = (MoxiSwitchPreference) pref;
                final String notification = getNotificationFromKey(pref.getKey());
                MoxiSharedPreferences.displayAlert("alert_usage_disable_confirmation",
                        new MoxiSharedPreferences.OnAlertButtonListener() {
                    @Override
                    public void onClick(int alertId, int buttonId) {
                        if (buttonId == DialogInterface.BUTTON_NEGATIVE) {
                            sendNotification(notification);
                        }else {
                            prefAccount.setChecked(true);
                        }

                    }
                });
            } else {
                sendNotificationKey(pref.getKey());
            }
        } else if (pref == _playerCellularStreaming) {
            // Turning cellular streaming on asks first. The answer is stored in
            // "player_watch_over_wwan" and the switch is set to match. Turning it off stores false
            // with no prompt.
            boolean allowCellular = (Boolean) newValue;
            Log.i("alert", "allow celular = "+allowCellular);
            if (allowCellular) {
                final MoxiSwitchPreference prefCellular = (MoxiSwitchPreference) pref;
                MoxiSharedPreferences.displayAlert("alert_wwan_streaming_confirmation",
                        new MoxiSharedPreferences.OnAlertButtonListener() {
                    @Override
                    public void onClick(int alertId, int buttonId) {
                        boolean accepted;
                        if (buttonId == DialogInterface.BUTTON_NEGATIVE) {
                            accepted = true;
                        }else {
                            accepted = false;
                        }
                        Log.i("alert", "accept celular = "+accepted);
                        MoxiSharedPreferences.getInstance().putBoolean("player_watch_over_wwan", accepted);
                        prefCellular.setChecked(accepted);

                    }
                });
            } else {
                MoxiSharedPreferences.getInstance().putBoolean("player_watch_over_wwan", false);
            }
        }
        // Always returns true, so the switch takes the new value at once; a later alert answer may
        // set it back.
        return true;
    }
}
