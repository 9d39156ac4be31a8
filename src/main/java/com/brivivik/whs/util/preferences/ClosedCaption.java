package com.brivivik.whs.util.preferences;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.util.Log;

import com.brivivik.whs.R;
import com.brivivik.whs.app.BaseApplication;
import com.brivivik.whs.app.MoxiSharedPreferences;

/**
 * This class establishes the control that will tune the settings related to the Closed caption appearance.
 * It keeps track of the current settings, and getCustomStatus / getDefaultStatus return them at runtime.
 * On devices older than KitKat it listens for closed caption settings changes, reloads the settings from the
 * preferences and broadcasts a finish notification with the ClosedCaption::sendNotification method.
 * On KitKat and newer the system captioning settings are used through ClosedCaptionAndroidStyle.
 */
public class ClosedCaption  extends BroadcastReceiver {

    private static final String TAG = ClosedCaption.class.getName();
    private static ClosedCaption s_instance = null;
    /**
     * Equals the KitKat API level, Build.VERSION_CODES.KITKAT.
     */
    private static int KITKAT_CODE = 19;

    /*Constants to found the Closed Caption settings in the Android system*/
    public static final int CC_TEXT_SIZE = 1;
    /**
     * CC_* are setting ids and must stay distinct from each other. EDGE_TYPE_* are values of the
     * edge type setting and may share numbers with them.
     */
    public static final int CC_TEXT_COLOR = 2;
    public static final int CC_TEXT_BACKGROUND_COLOR = 3;
    public static final int CC_TEXT_BACKGROUND_OPACITY = 4;
    public static final int CC_TEXT_EDGE_TYPE = 5;
    public static final int EDGE_TYPE_NONE = 0;
    public static final int EDGE_TYPE_OUTLINE = 1;
    public static final int EDGE_TYPE_DROP_SHADOW = 2;
    public static final int CC_TEXT_EDGE_COLOR = 6;
    public static final int CC_TEXT_HIGHLIGHT_OPACITY = 7; // It's our own implementation of the API, not in the Android API
    public static final int CC_TEXT_HIGHLIGHT_COLOR = 8;  // It's our own implementation of the API, not in the Android API
    public static final int CC_TEXT_FONT_FAMILY = 9;
    public static final int CC_CUSTOM_STYLE = 10;
    public static final int CC_TEXT_OPACITY = 11;

    private Boolean _isOlderKitKat = false;
    private ClosedCaptionArrisStyle _customStatus;
    private ClosedCaptionArrisStyle _defaultStatus;

    /**
     * Creation of the singleton design pattern for this.
     */
    private ClosedCaption()
    {
        // The receiver is registered and the two styles are built only before KitKat. From KitKat
        // on, _customStatus and _defaultStatus stay null and the getters never return them.
        if(android.os.Build.VERSION.SDK_INT < KITKAT_CODE) {
            initOlderKitKat();
            _isOlderKitKat = true;
        } else
            _isOlderKitKat = false;
    }

    /**
     * In case of use it, return the instance of the existing one
     * @return the singleton instance
     */
    public static ClosedCaption getInstance()
    {
        // very simple singleton design pattern
        if (s_instance == null)
            s_instance = new ClosedCaption();

        return s_instance;
    }

    /**
     * Method init for the variable system listener and the default values of this class
     */
    private void initOlderKitKat(){
        // Filter that will work to prepare the objects to receive the notifications of changes.
        IntentFilter filter = new IntentFilter();
        filter.addAction("closed_caption_settings_changed");
        BaseApplication.registerNotificationReceiver(this, filter);

        // This class should have the default values defined for returning them through the method getDefaultStatus
        // When the user hadn't change the settings, but the settings screen has custom values defined on it
        reloadDefaultSettings();
        // Must follow reloadDefaultSettings, because every preference read falls back to
        // _defaultStatus, which is null before that. false means no broadcast at startup.
        reloadSettings(false);
    }

    /**
     * Method captured event for notifications set on init
     */
    @Override public void onReceive(Context context, Intent intent) {
        if(intent.getAction().equals("closed_caption_settings_changed")){
            // If user changed any settings.
            MoxiSharedPreferences.getInstance().putBoolean("closed_caption_custom_style",true);
            // The flag is persisted first, so isStyleChanged stays true from now on, and nothing
            // here clears it.
            reloadSettings(true);
        }
    }

    /**
     * Method that loads the settings from the Preferences and optionally sends the finish notification signal
     */
    private void reloadSettings(Boolean sendNotification){
        MoxiSharedPreferences sharedPrefs = MoxiSharedPreferences.getInstance();
        // Created once and then updated in place, so an object obtained from getCustomStatus sees
        // later changes.
        if(_customStatus == null)
            _customStatus = new ClosedCaptionArrisStyle();

        // An unset preference takes the resource default, so custom equals default until the user
        // changes something.
        _customStatus.set_index_textSize(sharedPrefs.getInt("closed_caption_text_size", _defaultStatus.get_index_textSize()));
        _customStatus.set_index_textColor(sharedPrefs.getInt("closed_caption_text_color", _defaultStatus.get_index_textColor()));
        _customStatus.set_index_backgroundColor(sharedPrefs.getInt("closed_caption_background_color", _defaultStatus.get_index_backgroundColor()));
        _customStatus.set_index_backgroundOpacity(sharedPrefs.getInt("closed_caption_background_opacity", _defaultStatus.get_index_backgroundOpacity()));
        _customStatus.set_index_edgeType(sharedPrefs.getInt("closed_caption_text_edge_type", _defaultStatus.get_index_edgeType()));
        _customStatus.set_index_edgeColor(sharedPrefs.getInt("closed_caption_text_edge_color", _defaultStatus.get_index_edgeColor()));
        _customStatus.set_index_textHColor(sharedPrefs.getInt("closed_caption_text_highlight_color", _defaultStatus.get_index_textHColor()));
        _customStatus.set_index_textHOpacity(sharedPrefs.getInt("closed_caption_text_highlight_opacity", _defaultStatus.get_index_textHOpacity()));
        _customStatus.setFontFamily(sharedPrefs.getString("closed_caption_font_family", _defaultStatus.getFontFamily()));

        // Sent only after all fields are updated, so receivers read the complete new state.
        if(sendNotification)
            sendNotification("finish_closed_caption_settings");
    }

    /**
     * Method responsable to send the necessary closed caption change notification to sync the changes customized
     * on the closed caption screen
     * @param value the action of the broadcast intent
     */
    public void sendNotification(String value){
        // value becomes the intent action.
        Log.i(TAG, String.format("Preference sending notification %s", value));
        Intent intent = new Intent(value);
        BaseApplication.sendNotification(intent);
    }

    /**
     * Method responsable to set the default settings for the usage of the Closed Caption settings.
     */
    private void reloadDefaultSettings(){
        _defaultStatus = new ClosedCaptionArrisStyle();
        _defaultStatus.set_index_textSize(BaseApplication.getAppContext().getResources().getInteger(R.integer.closed_caption_default_text_size));
        _defaultStatus.set_index_textColor(BaseApplication.getAppContext().getResources().getInteger(R.integer.closed_caption_default_text_color));
        _defaultStatus.set_index_backgroundColor(BaseApplication.getAppContext().getResources().getInteger(R.integer.closed_caption_default_background_color));
        _defaultStatus.set_index_backgroundOpacity(BaseApplication.getAppContext().getResources().getInteger(R.integer.closed_caption_default_background_opacity));
        _defaultStatus.set_index_edgeType(BaseApplication.getAppContext().getResources().getInteger(R.integer.closed_caption_default_edge_type));
        _defaultStatus.set_index_edgeColor(BaseApplication.getAppContext().getResources().getInteger(R.integer.closed_caption_default_edge_color));
        _defaultStatus.set_index_textHColor(BaseApplication.getAppContext().getResources().getInteger(R.integer.closed_caption_default_text_highlight_color));
        _defaultStatus.set_index_textHOpacity(BaseApplication.getAppContext().getResources().getInteger(R.integer.closed_caption_default_text_highlight_opacity));
        _defaultStatus.setFontFamily(BaseApplication.getAppContext().getResources().getString(R.string.closed_caption_default_font_family));
    }

    public void shutdown() {
        // s_instance is kept, so a later getInstance returns this same instance without
        // registering it again.
        BaseApplication.unregisterNotificationReceiver(this);
    }

    public IClosedCaptionStyle getCustomStatus(){
        // From KitKat on, each call returns a new ClosedCaptionAndroidStyle that reads the system
        // settings. Custom and default are then the same.
        return _isOlderKitKat ? _customStatus : new ClosedCaptionAndroidStyle();
    }

    public IClosedCaptionStyle getDefaultStatus(){
        return _isOlderKitKat ? _defaultStatus : new ClosedCaptionAndroidStyle();
    }

    public Boolean isStyleChanged(){
        // From KitKat on this is always true, so callers always apply the system style.
        return _isOlderKitKat ? MoxiSharedPreferences.getInstance().getBoolean("closed_caption_custom_style",false) : true;
    }
}
