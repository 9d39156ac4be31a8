/*
 * Keeps the portal environments, each a name and four URLs, loaded once from the "environments"
 * array in MoxiSharedPreferences by a static initializer the first time the class is used.
 * Environments are looked up by name in a static map. The default is the entry whose name matches
 * "default_environment", with "production" when that key is unset. Only the initializer creates
 * instances, and no setters exist.
 */
package com.brivivik.whs.model.account;

import com.brivivik.whs.app.MoxiSharedPreferences;

import java.util.HashMap;
import java.util.Map;

public class PortalEnvironment implements IPortalEnvironment {

	private static final String TAG = PortalEnvironment.class.getSimpleName();

	/**
	 * Keyed by environment name; when two entries share a name, the later one replaces the earlier
	 * in the map.
	 */
	static Map<String, IPortalEnvironment>	s_environments;
	static IPortalEnvironment s_defaultEnvironment;
	
	private String _name;
	private String _messagesURL;
	private String _webLoginURL;
	private String _appValidURL;
	private String _providerValidURL;
	
	static {
		s_environments = new HashMap<String, IPortalEnvironment>();

		MoxiSharedPreferences prefs = MoxiSharedPreferences.getInstance();

		String defaultName = prefs.getString("default_environment", "production");
		String[] environments = prefs.getStringArray("environments", null);

		for (int ii = 0; ii < environments.length; ++ii) {
			String name = prefs.getArrayString(environments, ii, "name", null);
			String messagesURL = prefs.getArrayString(environments, ii, "messages_url", null);
			String webLoginURL = prefs.getArrayString(environments, ii, "web_url", null);
			String appValidURL = prefs.getArrayString(environments, ii, "app_valid_url", null);
			String providerValidURL = prefs.getArrayString(environments, ii, "providers_url", null);
			
			IPortalEnvironment environment = new PortalEnvironment(name,messagesURL,webLoginURL,appValidURL,providerValidURL);
			s_environments.put(name, environment);
			
			// If no entry has the default name, s_defaultEnvironment stays null and
			// defaultEnvironment returns null. If several match, the last one wins.
			if (defaultName.equals(name)) {
				s_defaultEnvironment = environment;
			}
		}
	}

	public static IPortalEnvironment environmentForName(String name) {
		// An unknown name gives null, which AccountFactory passes straight into a new account.
		return s_environments.get(name);
	}
	
	public static IPortalEnvironment defaultEnvironment() {
		return s_defaultEnvironment;
	}
	
	
	private PortalEnvironment() { }
	private PortalEnvironment(String name, String messagesURL, String webLoginURL, String appValidURL, String providerValidURL) {
		_name = name; _messagesURL = messagesURL; _webLoginURL = webLoginURL; _appValidURL = appValidURL; _providerValidURL = providerValidURL;
	}
	
	@Override
	public String getName() {
		return _name;
	}

	@Override
	public String getMessagesURL() {
		return _messagesURL;
	}

	@Override
	public String getWebLoginURL() {
		return _webLoginURL;
	}
	
	@Override
	public String getAppValidURL() {
		return _appValidURL;
	}
	
	@Override
	public String getProviderURL() {
		return _providerValidURL;
	}
}
