/*
 * Holds one provider entry: id, MSO, signon type, URLs and a comma-separated platform list.
 * isValid accepts the provider only when the current device kind, phone or tablet as reported by
 * MoxiDefaults, is allowed by the platform list and the signon type is web, sso or pairing in any
 * letter case. saveValuesOnPreferences writes the chosen provider into MoxiSharedPreferences; its
 * "default_mso" value is the one AccountFactory compares against the stored account's MSO when
 * reloading an unpaired account.
 */
package com.brivivik.whs.model.account;

import com.brivivik.whs.app.MoxiDefaults;
import com.brivivik.whs.app.MoxiSharedPreferences;

public class Provider {
	private static final String TAG = Provider.class.getSimpleName();

	public static String ARRAY_NAME = "providers";

	public static String TAG_ID = "id";
	public static String TAG_MSO = "mso";
	public static String TAG_SIGON_TYPE = "signon_type";
	public static String TAG_WEB_LOGIN_URL = "web_login_url";
	public static String TAG_PLATFORMS = "platforms";
    public static String TAG_FORGOT_PASSWORD = "forgot_password_url";
    public static String TAG_CREATE_USER = "create_user_url";

	public static String PROVIDER_NOT_IN_LIST = "providernotinlist";
	public static String PROVIDER_FIRST_IMAGE = "providerfirstimage";

	/**
	 * toString gives the lowercase text, which isSignonValid compares case-insensitively, so "SSO"
	 * or "Web" also pass.
	 */
	public enum SignonType{
		Web("web"),
		SSO("sso"),
		Pairing("pairing");

		private final String text;

		private SignonType(final String text) {
			this.text = text;
		}

		@Override
		public String toString() {
			return text;
		}		
	}

	/**
	 * Platform names are matched exactly against entries of the platform list.
	 */
	private String PLATFORM_ANDROID_PHONE = "androidphone";
	private String PLATFORM_ANDROID_TABLET = "androidtablet";

	private String _id;
	private String _mso;
	private String _signonType;
	private String _webLoginUrl;
    private String _forgotPasswordUrl;
    private String _createUserUrl;
	private String _platforms;

	public Provider(String id, String mso, String signonType, String webLoginUrl, String forgotPasswordUrl, String createUserUrl, String platforms) {
		_id = id; _mso = mso; _signonType = signonType; _webLoginUrl = webLoginUrl; _forgotPasswordUrl=forgotPasswordUrl; _createUserUrl=createUserUrl; _platforms = platforms;
	}

	public String getId() 				{return _id;}
	public String getMSO() 				{return _mso;}
	public String getSignonType() 		{return _signonType;}
	public String getWebLoginUrl() 		{return _webLoginUrl;}

	/**
	 * Splits on bare commas without trimming, so "androidphone, androidtablet" yields "
	 * androidtablet" with its leading space, and that entry does not match. A null list returns
	 * null.
	 */
	public String[] getPlatforms() {
		String[] arrayPlatforms = null;
		if (_platforms != null) {
			arrayPlatforms = _platforms.split(",");
		}
		
		return arrayPlatforms;
	}

	public boolean isValid() {
		return isPlatformSupported() && isSignonValid();
	}

	// A provider without a platform list is supported everywhere
	private Boolean isPlatformSupported () {
		// The loop does not stop early; any matching entry sets the result. A list of
		// "androidtablet" on a phone leaves it false, so isValid is false.
		Boolean supported = false;

		String[] arrayPlatforms = getPlatforms();

		if (arrayPlatforms == null) {
			supported = true;
		} else {
			for (int i = 0; i < arrayPlatforms.length; i++) {
				String platform = arrayPlatforms[i];
				if ((MoxiDefaults.defaults().isPhone() && PLATFORM_ANDROID_PHONE.equals(platform))
				||
					(!MoxiDefaults.defaults().isPhone() && PLATFORM_ANDROID_TABLET.equals(platform))
				) {
					supported = true;
				}
			}
		}

		return supported;
	}

	private boolean isSignonValid() {
	    // A null signon type fails all three comparisons, since equalsIgnoreCase(null) returns
	    // false.
	    return SignonType.Web.toString().equalsIgnoreCase(_signonType) || SignonType.SSO.toString().equalsIgnoreCase(_signonType)  || SignonType.Pairing.toString().equalsIgnoreCase(_signonType);
	}
    /**
     * Overwrites all six keys on each call and writes the field values as they are, including any
     * that are null.
     */
    public void saveValuesOnPreferences() {
        MoxiSharedPreferences pref = MoxiSharedPreferences.getInstance();
        pref.putString("mso_contact_name", _id);
        pref.putString("default_mso", _mso);
        pref.putString("signon_type", _signonType);
        pref.putString("web_login_url", _webLoginUrl);
        pref.putString("login_password_link_url", _forgotPasswordUrl);
        pref.putString("login_account_link_url", _createUserUrl);
    }
}
