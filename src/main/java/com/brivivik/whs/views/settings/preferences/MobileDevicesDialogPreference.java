/*
 * Shows the active account's streaming devices in a settings dialog and lets the user rename them,
 * revoke playback, delete them, or enable playback on the current device. onBindDialogView loads
 * and sorts the devices into a list adapter. It wires swipe-to-delete, click and long-click
 * handlers, and registers a receiver that reloads the list on update broadcasts until
 * onDialogClosed unregisters it. Each change is sent to the account object and copied onto the
 * adapter's item, then the adapter redraws. The enable-playback button is visible only while the
 * account's current device is not entitled.
 */
package com.brivivik.whs.views.settings.preferences;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.preference.DialogPreference;
import android.support.v4.content.LocalBroadcastManager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.brivivik.whs.R;
import com.brivivik.whs.app.BaseApplication;
import com.brivivik.whs.app.MoxiSharedPreferences;
import com.brivivik.whs.model.account.IMoxiAccount;
import com.brivivik.whs.model.account.MoxiAccount;
import com.brivivik.whs.model.account.settings.StreamingDevice;
import com.brivivik.whs.util.ColorImageHelper;
import com.brivivik.whs.views.settings.preferences.adapters.MobileDevicesListAdapater;
import com.brivivik.whs.views.utils.DismissCallbackIosStyle;
import com.brivivik.whs.views.utils.SwipeDismissListViewTouchListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class MobileDevicesDialogPreference extends DialogPreference implements View.OnClickListener,AdapterView.OnItemClickListener,AdapterView.OnItemLongClickListener {

    protected final static String TAG =
            MobileDevicesDialogPreference.class.getSimpleName();

    /**
     * Created and registered on each dialog bind and unregistered on close; it stays null until
     * the first bind.
     */
    private MobileDevicesBroadcastReceiver _broadcastReceiver;
    private LocalBroadcastManager broadcastManager;
    private MobileDevicesListAdapater _listAdapter;
    private Button  _enablePlayback;
    /**
     * Snapshot of the account's current device, refreshed on bind and on every update broadcast;
     * its UUID finds the matching row when playback is enabled.
     */
    private StreamingDevice _currentStreamingDevice;
    private IMoxiAccount _activeAccount;
    private ListView mobileDevicesList;

    public MobileDevicesDialogPreference(Context context, AttributeSet attrs) {
        super(context, attrs);

    }

    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);
        // A new receiver is registered every time the dialog view binds; onDialogClosed
        // unregisters the latest one.
        _broadcastReceiver = new MobileDevicesBroadcastReceiver();
        BaseApplication.registerNotificationReceiver(_broadcastReceiver,_broadcastReceiver.getFilter());

        _activeAccount = MoxiAccount.activeAccount();
        List<StreamingDevice> streamingDevices = _activeAccount.getStreamingDevices();
        List<StreamingDevice> sortedDevices = new ArrayList<>();
        // Sorting works on a copy, so the account's own list keeps its order.
        sortedDevices = sortDevices(streamingDevices);

        _enablePlayback = (Button) view.findViewById(R.id.enable_playback_button);
        _enablePlayback.setOnClickListener(this);
        _listAdapter = new MobileDevicesListAdapater(getContext(), R.layout.custom_preference_layout,sortedDevices);
        _currentStreamingDevice = _activeAccount.getCurrentStreamingDevice();
        // The button is needed only while this device cannot play yet, so it is hidden once the
        // device is entitled.
        if(_currentStreamingDevice.isEntitled()){
            _enablePlayback.setVisibility(View.GONE);
        }else _enablePlayback.setVisibility(View.VISIBLE);
        mobileDevicesList = (ListView) view.findViewById(R.id.mobile_devices_list);
        mobileDevicesList.setAdapter(_listAdapter);
        DismissCallbackIosStyle.DeleteButtonPressedCallback deleteButtonCallback = new DismissCallbackIosStyle.DeleteButtonPressedCallback() {
            @Override
            public void onDeleteButtonClicked(int position,View dismissView) {
                // position indexes the adapter, which holds the sorted order; playback is revoked
                // before the device is deleted from the account, then the row is dropped.
                StreamingDevice device =((StreamingDevice)_listAdapter.getItem(position));
                _activeAccount.disentitleStreamingDevice(device);
                _activeAccount.deleteStreamingDevice(device);
                _listAdapter.remove(device);

            }
        };
        DismissCallbackIosStyle.CanDismissCallback canDismisCallback = new DismissCallbackIosStyle.CanDismissCallback() {
            @Override
            public boolean canDismiss(int position, View view) {
                // Every row may be swiped to reveal the delete button.
                return true;
            }
        };
        DismissCallbackIosStyle dismissCallback = new DismissCallbackIosStyle(deleteButtonCallback, canDismisCallback);
        SwipeDismissListViewTouchListener touchListener = new SwipeDismissListViewTouchListener(
                mobileDevicesList,
                dismissCallback);
        mobileDevicesList.setOnTouchListener(touchListener);
        mobileDevicesList.setOnScrollListener(touchListener.makeScrollListener());

        mobileDevicesList.setOnItemClickListener(this);
        mobileDevicesList.setOnItemLongClickListener(this);
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);

        // Null when the dialog closes without its view ever having been bound.
        if (_broadcastReceiver != null) {
            BaseApplication.unregisterNotificationReceiver(_broadcastReceiver);
        }
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.enable_playback_button:
                // Entitles the current device on the account, then flags the matching row by UUID
                // so the list shows the change at once. If the lookup returns null, only the
                // account changes.
                _activeAccount.entitleStreamingDevice();
                StreamingDevice device = _listAdapter.getDeviceWithUuid(_currentStreamingDevice.getUUID());
                if(device!=null){
                    device.setEntitled(true);
                }
                _enablePlayback.setVisibility(View.GONE);
                _listAdapter.notifyDataSetChanged();
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        final StreamingDevice device = _listAdapter.getItem(position);
        // Only entitled devices react to a tap; tapping an unentitled one does nothing.
        if(device.isEntitled()) {
            MoxiSharedPreferences.displayAlert("alert_disentitle_device", new MoxiSharedPreferences.OnAlertButtonListener() {

                @Override
                public void onClick(int alert_id, int which) {
                    // In this alert the negative button is the one that confirms revoking
                    // playback.
                    if(which==DialogInterface.BUTTON_NEGATIVE){
                        _activeAccount.disentitleStreamingDevice(device);
                        device.setEntitled(false);
                        // When the revoked device is this one, playback has to be enabled again,
                        // so the button reappears.
                        if (device.isCurrentDevice()) {
                            _enablePlayback.setVisibility(View.VISIBLE);
                        }
                        _listAdapter.notifyDataSetChanged();
                    }

                }
            });
        }

    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {

        // The rename prompt is a bare text field, tinted light gray, whose IME action is Done.
        final EditText input = new EditText(getContext());
        Drawable dwbg = input.getBackground();
        ColorImageHelper.colorizeWithFilter(dwbg,BaseApplication.getAppContext().getResources().getColor(R.color.color_light_gray_3));
        input.setBackgroundDrawable(dwbg);
        input.setImeOptions(EditorInfo.IME_ACTION_DONE);

        AlertDialog.Builder alert = new AlertDialog.Builder(getContext());
        alert.setView(input);
        alert.setPositiveButton(R.string.alert_default_button, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                String value = input.getText().toString();
                // position is the one captured at the long press. The name is set on that row's
                // device and sent to the account. An empty field saves an empty string, which
                // sorts ahead of every other name, because only a null nickname falls back to the
                // UUID.
                StreamingDevice device = (StreamingDevice) _listAdapter.getItem(position);
                device.setNickname(value);
                _activeAccount.setStreamDeviceNickname(value, device);
                _listAdapter.notifyDataSetChanged();

            }
        });

        alert.setNegativeButton(R.string.alert_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {

            }
        });
        alert.show();
        // Returning true consumes the long press, so onItemClick does not also fire.
        return true;
    }


    /**
     * Broadcast receiver to handle stream device events
     */
    public class MobileDevicesBroadcastReceiver extends BroadcastReceiver {

        /**
         * Both actions lead to the same full reload, so the list is rebuilt after a failed update
         * as well as after a successful one.
         */
        public IntentFilter getFilter() {
            IntentFilter filter = new IntentFilter();
            filter.addAction("streaming_devices_update");
            filter.addAction("streaming_devices_update_error");

            return filter;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i(TAG, "onReceive: " + intent.getAction());
            if (intent.getAction().equals("streaming_devices_update") || intent.getAction().equals("streaming_devices_update_error")) {
                // Reads the active account afresh rather than _activeAccount, then replaces the
                // whole adapter contents with the re-sorted list.
                List<StreamingDevice> streamingDevices = MoxiAccount.activeAccount().getStreamingDevices();
                List<StreamingDevice> sortedDevices = new ArrayList<>();
                sortedDevices = sortDevices(streamingDevices);
                _listAdapter.clear();
                _listAdapter.addAll(sortedDevices);
                _currentStreamingDevice = MoxiAccount.activeAccount().getCurrentStreamingDevice();
                if(_currentStreamingDevice.isEntitled()) {
                    _enablePlayback.setVisibility(View.GONE);
                }else{
                    _enablePlayback.setVisibility(View.VISIBLE);
                }
            }
        }

    }

    /**
     * Orders devices by nickname, or by UUID when the nickname is null, using case-sensitive
     * String.compareTo. For example, "Zed" sorts before "alpha" because 'Z' (90) is below 'a'
     * (97).
     */
    private ArrayList<StreamingDevice> sortDevices(List<StreamingDevice> streamingDevices) {
        ArrayList<StreamingDevice> aux = new ArrayList<>();
        aux.addAll(streamingDevices);
        Collections.sort(aux, new Comparator<StreamingDevice>() {
            @Override
            public int compare(StreamingDevice sd1, StreamingDevice sd2) {
                String id1 = ((sd1.getNickname() != null) ? (sd1.getNickname()) : (sd1.getUUID()));
                String id2 = ((sd2.getNickname() != null) ? (sd2.getNickname()) : (sd2.getUUID()));
                return id1.compareTo(id2);
            }
        });
        return aux;
    }
}
