/*
 * Builds and retrieves Moxi accounts. A new account is constructed, marked pending and then sent
 * its initial message. loadLastMoxiAccount rebuilds an account from values stored in
 * MoxiSharedPreferences and resolves the stored environment name through PortalEnvironment. The
 * active and pending accounts are fields on the BaseApplication instance, which the two accessors
 * read directly.
 */
package com.brivivik.whs.model.account;

import com.brivivik.whs.app.BaseApplication;
import com.brivivik.whs.app.MoxiSharedPreferences;

public class AccountFactory {
	
	public static IMoxiAccount createMoxiAccount(String identity, String username, String password, String mso, IPortalEnvironment environment, String activeMoxi, boolean paired, String signonType) {
		IMoxiAccount account = new MoxiAccount(identity, username, password, mso, environment, activeMoxi, paired, signonType);
		// The account is marked pending before sendInitialMessage runs, so it is already in that
		// state when the message goes out.
		account.setPendingAccount();
		
		account.sendInitialMessage();
		
		return account;
	}
	
	public static IMoxiAccount loadLastMoxiAccount(boolean activateAccount) {
		IMoxiAccount account = null;

		MoxiSharedPreferences prefs = MoxiSharedPreferences.getInstance();
		boolean development		= prefs.isDevelopment();
		String identity			= prefs.getString("account_portal_id", null);
		String mso				= prefs.getString("account_mso", null);
		String environmentName	= prefs.getString("account_environment", null);
		String activeMoxi		= prefs.getString("account_active_moxi", null);
		String signonType     = prefs.getString("account_type",null);
		boolean paired			= prefs.getBoolean("account_paired", false);
		String username				= prefs.getString("account_username", null);
		String password				= prefs.getString("account_password", null);

		// A missing or empty identity, username or password leaves the result null.
		if (identity != null && identity.length() > 0) {
			if (username != null && username.length() > 0) {

				if (password != null && password.length() > 0) {
					// The caller's flag must equal the stored paired flag: true loads only a
					// paired account and false only an unpaired one, so loadLastMoxiAccount(true)
					// with account_paired false returns null.
					if (activateAccount == paired) {
						// The MSO check is skipped for paired accounts, development builds and accounts without an MSO
						if (paired || development || mso == null || mso.equalsIgnoreCase(prefs.getString("default_mso", null))) {
							// An unknown or missing environment name yields null here, and that
							// null is passed on to the account unchanged.
							IPortalEnvironment environment = PortalEnvironment.environmentForName(environmentName);
							account = createMoxiAccount(identity,username,password, mso, environment, activeMoxi, paired, signonType);
						}
					}
				}

			}
		}
		
		return account;
	}

	public static IMoxiAccount createDreamGalleryAccount() {
		IMoxiAccount account = new DreamGalleryAccount();
		// Unlike createMoxiAccount, this marks the account pending and then active at once, and
		// sends no initial message.
		account.setPendingAccount();
		account.setActiveAccount();
		
		return account;
	}
	
	public static IMoxiAccount activeAccount() {
		// Both accessors cast the application context to BaseApplication and return its field as
		// it stands.
		BaseApplication app = (BaseApplication)BaseApplication.getAppContext();
		return app._activeAccount;
	}

	public static IMoxiAccount pendingAccount() {
		BaseApplication app = (BaseApplication)BaseApplication.getAppContext();
		return app._pendingAccount;
	}
}
