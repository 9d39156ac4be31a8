/*
 * Wires a radio group of remote-mode buttons (remote, keyboard, gesture, voice) to a listener and
 * a saved preference. attach() looks up the group and buttons, sets their icons, hides voice when
 * its preference flag is off, and then checks the last saved mode, which fires onCheckedChanged.
 * Each check change maps the button id to a RemoteType. It reports that type to the listener only
 * when it differs from the current one, saves its ordinal under current_remote_tab, and recolors
 * all four icons. Set the listener before attach(); otherwise the restored starting selection is
 * neither reported nor recorded as current.
 */
package com.brivivik.whs.views.utils.tabs;

import android.annotation.SuppressLint;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.View;
import android.widget.RadioGroup;

import com.brivivik.whs.R;
import com.brivivik.whs.app.BaseApplication;
import com.brivivik.whs.app.MoxiSharedPreferences;
import com.brivivik.whs.util.ColorImageHelper;
import com.brivivik.whs.util.logging.LogManager;
import com.brivivik.whs.views.tabs.RemoteTab;
import com.brivivik.whs.widgets.RadioButtonCenter;

public class RemoteNavigationController implements RadioGroup.OnCheckedChangeListener {

    private final static String TAG = RemoteNavigationController.class.getSimpleName();

    private RadioGroup _radioGroup;
    private RadioButtonCenter _remoteButton;
    private RadioButtonCenter _keyboardButton;
    private RadioButtonCenter _gestureButton;
    private RadioButtonCenter _voiceButton;

    private RemoteTab.OnRemoteNavigationClickListener _listener;
    /**
     * Last type passed to the listener. It is null until the first notification, so the first real
     * change always gets through the inequality check.
     */
    private RemoteTab.RemoteType _currentRemoteType;

    /**
     * Attaches the RemoteNavigationController to the specified view.
     *
     * @param remoteNavContainerView The view to attach the RemoteNavigationController to, expected
     *                               to contain all the buttons.
     */
    public void attach(View remoteNavContainerView) {
        if (LogManager.isDebug()) {
            Log.d(TAG, "Attaching navigation controller to Remote Tab");
        }

        // The listener is registered here because restorePreviousRemoteType() at the end of
        // attach() calls check() on this group, and that call must reach onCheckedChanged().
        _radioGroup = (RadioGroup) remoteNavContainerView.findViewById(R.id.remote_nav_rg);
        _radioGroup.setOnCheckedChangeListener(this);

        _remoteButton = (RadioButtonCenter) remoteNavContainerView.findViewById(R.id.remote_nav_remote_rbc);
        // The remote icon starts tinted with the unselected color. The other three start from
        // their plain resource drawables, which is also how updateColorIconradioButton() resets
        // them when they are not selected.
        Drawable d = ColorImageHelper.colorize(
                BaseApplication.getAppContext().getResources().getDrawable(R.drawable.header_btn_remote_base),
                BaseApplication.getAppContext().getResources().getColor(R.color.non_selected_menu_item));
        _remoteButton.setButtonDrawable(d);

        _keyboardButton = (RadioButtonCenter) remoteNavContainerView.findViewById(R.id.remote_nav_keyboard_rbc);
        _keyboardButton.setButtonDrawable(R.drawable.remote_icon_keyboard);
        _gestureButton = (RadioButtonCenter) remoteNavContainerView.findViewById(R.id.remote_nav_gesture_rbc);
        _gestureButton.setButtonDrawable(R.drawable.remote_icon_gesture);
        _voiceButton = (RadioButtonCenter) remoteNavContainerView.findViewById(R.id.remote_nav_voice_rbc);
        _voiceButton.setButtonDrawable(R.drawable.ic_btn_speak_now);

        // When the voice button is hidden, restorePreviousRemoteType() checks the keyboard button
        // instead if VOICE was the saved type.
        MoxiSharedPreferences sharedPreferenes = MoxiSharedPreferences.getInstance();
        // The flag defaults to false, so the voice button stays hidden unless this preference is
        // set to true.
        boolean isVoiceSupported = sharedPreferenes.getBoolean("mobile_voice_input_supported_dev", false);
        if (!isVoiceSupported) {
            _voiceButton.setVisibility(View.GONE);
        }
        // Runs last because it reads the voice button's visibility set just above.
        restorePreviousRemoteType();
    }

    public void setOnRemoteNavigationClickListener(RemoteTab.OnRemoteNavigationClickListener listener) {
        _listener = listener;
    }

    private void notifyRemoteNavigationChanged(RemoteTab.RemoteType type) {
        // The inequality check stops repeated notifications and preference writes when the same
        // type comes in again. With no listener, nothing is reported, saved or remembered.
        if (_listener != null && _currentRemoteType != type) {
            _listener.onRemoteNavigationClick(type);
            _currentRemoteType = type;
            MoxiSharedPreferences sharedPreferenes = MoxiSharedPreferences.getInstance();
            // The type is stored as an ordinal, so the order of the RemoteType constants is part
            // of the saved format. Reordering them changes which mode an existing saved value
            // restores to.
            sharedPreferenes.putInt("current_remote_tab", _currentRemoteType.ordinal());

            if (LogManager.isDebug()) {
                Log.d(TAG, type.toString() +" selected.");
            }
        }
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // An id that matches no button falls through without any notification, but the icons are
        // still recolored below.
        if (checkedId == _remoteButton.getId()) {
            notifyRemoteNavigationChanged(RemoteTab.RemoteType.REMOTE);
        } else if (checkedId == _keyboardButton.getId()) {
            notifyRemoteNavigationChanged(RemoteTab.RemoteType.KEYBOARD);
        } else if (checkedId == _gestureButton.getId()) {
            notifyRemoteNavigationChanged(RemoteTab.RemoteType.GESTURE);
        } else if (checkedId == _voiceButton.getId()) {
            notifyRemoteNavigationChanged(RemoteTab.RemoteType.VOICE);
        }
        updateColorIconradioButton(group, checkedId);
    }

    @SuppressLint("NewApi")
    private void updateColorIconradioButton(RadioGroup group, int checkedId) {
        // A selected icon is recolored black from its current drawable. When not selected, the
        // keyboard, gesture and voice icons are reloaded from their resources, while the remote
        // icon is recolored from its current drawable with the unselected color, as in attach().
        Drawable d;
        if (checkedId == _remoteButton.getId()) {
            d = ColorImageHelper.colorize(_remoteButton.getButtonDrawable(), BaseApplication.getAppContext().getResources().getColor(
                        R.color.black));
            _remoteButton.setButtonDrawable(d);
        } else {
            d = ColorImageHelper.colorize(_remoteButton.getButtonDrawable(), BaseApplication.getAppContext().getResources().getColor(
                        R.color.non_selected_menu_item));
            _remoteButton.setButtonDrawable(d);
        }
        if (checkedId == _keyboardButton.getId()) {
            d = ColorImageHelper.colorize(_keyboardButton.getButtonDrawable(), BaseApplication.getAppContext().getResources().getColor(
                    R.color.black));
        } else {
            d = BaseApplication.getAppContext().getResources().getDrawable(R.drawable.remote_icon_keyboard);
        }
        _keyboardButton.setButtonDrawable(d);
        if (checkedId == _gestureButton.getId()) {
            d = ColorImageHelper.colorize(_gestureButton.getButtonDrawable(), BaseApplication.getAppContext().getResources().getColor(
                    R.color.black));
        } else {
            d = BaseApplication.getAppContext().getResources().getDrawable(R.drawable.remote_icon_gesture);
        }
        _gestureButton.setButtonDrawable(d);
        if (checkedId == _voiceButton.getId()) {
            d = ColorImageHelper.colorize(_voiceButton.getButtonDrawable(), BaseApplication.getAppContext().getResources().getColor(
                    R.color.black));
            } else {
            d = BaseApplication.getAppContext().getResources().getDrawable(R.drawable.ic_btn_speak_now);
        }
        _voiceButton.setButtonDrawable(d);
    }

    /**
     * Sets the selected button to wherever the user was the last time the app was opened. If this
     * is the first time the app has been opened, we default to a Keyboard.
     */
    private void restorePreviousRemoteType() {
        MoxiSharedPreferences sharedPreferences = MoxiSharedPreferences.getInstance();
        // With no saved value the default is KEYBOARD's ordinal, so the first launch selects the
        // keyboard button.
        int initRemoteTypeIndex = sharedPreferences.getInt("current_remote_tab",
                RemoteTab.RemoteType.KEYBOARD.ordinal());
        // The stored int is used directly as an index into values(); it comes from the ordinal
        // written in notifyRemoteNavigationChanged().
        RemoteTab.RemoteType initRemoteType = RemoteTab.RemoteType.values()[initRemoteTypeIndex];

        int id;
        switch (initRemoteType) {
            case REMOTE:
                id = _remoteButton.getId();
                break;
            case GESTURE:
                id = _gestureButton.getId();
                break;
            case VOICE:
                id = _voiceButton.getVisibility() == View.VISIBLE ? _voiceButton.getId() : _keyboardButton.getId();
                break;
            case KEYBOARD:
            default:
                id = _keyboardButton.getId();
                break;
        }
        // check() triggers onCheckedChanged(), which notifies the listener and recolors the icons
        // for the restored selection.
        _radioGroup.check(id);
    }
}
