/*
 * Presents the IMoxi devices as a single-choice list and reports the tapped entry to an
 * OnMoxiSetListener, optionally with an extra first row for playing on this device. newInstance
 * runs init, which builds the row labels. In development mode with watch-default settings on, init
 * also pre-checks the row saved under the watch_device preference. Every row tap stores the choice
 * back into that preference, calls the listener and dismisses, while the negative button just
 * closes. Row indexes and _moxiList indexes differ by one whenever the on-device row is present.
 */
package com.brivivik.whs.views.utils;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.brivivik.whs.R;
import com.brivivik.whs.app.BaseApplication;
import com.brivivik.whs.app.MoxiSharedPreferences;
import com.brivivik.whs.model.account.IMoxi;
import com.brivivik.whs.util.preferences.Development;

import java.util.List;

public class MoxiPickerDialog extends DialogFragment implements DialogInterface.OnClickListener
{
    private OnMoxiSetListener _listener;
    private int _checkedItem = 0;
    private List<IMoxi> _moxiList;
    private String[] _moxis;
    private Boolean _useDefaultPlayer;

    /**
     * Must be non-null, since it is unboxed in several conditions.
     */
    private Boolean _enableToPlayOnDevice;

    /**
     * Caches the row's text view and its original colours, so recycled rows can be reset after
     * being given the brand colour.
     */
    private static class ViewHolder {
        CheckedTextView cTv;
        ColorStateList defaultColors;
    }

    private class MoxiPickerAdapter extends ArrayAdapter<String> {
        public MoxiPickerAdapter(Context context, String[] objects) {
            super(context, R.layout.brand_simple_list_item_single_choice, objects);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) getContext()
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.brand_simple_list_item_single_choice, parent, false);
                holder = new ViewHolder();
                holder.cTv = (CheckedTextView) convertView.findViewById(android.R.id.text1);
                holder.defaultColors = holder.cTv.getTextColors();
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            holder.cTv.setText(getItem(position));
            if (checkToColorize(position))
                holder.cTv.setTextColor(BaseApplication.getBrandColor());
            else
                holder.cTv.setTextColor(holder.defaultColors);
            return convertView;

        }
        /**
         * Row positions shift by one when the on-device row exists. Its position 0 maps to index
         * -1, the list lookup throws, and the catch swallows it, so that row keeps its default
         * colours. Only local devices get the brand colour.
         */
        private boolean checkToColorize(int position) {
            boolean result = false;
            try {
                IMoxi moxi = _moxiList.get(_enableToPlayOnDevice ? position - 1 : position);
                if (moxi != null && moxi.isLocal())
                    result = true;
            } catch (Exception e) {
                //do nothing
            }

            return result;
        }
    }

    public static MoxiPickerDialog newInstance(List<IMoxi> moxiList, OnMoxiSetListener listener, Boolean enableToPlayOnDevice)
    {
        MoxiPickerDialog dialog = new MoxiPickerDialog();
        dialog.init(moxiList, listener, enableToPlayOnDevice);
        return dialog;
    }

    private void init(List<IMoxi> moxiList, OnMoxiSetListener listener,Boolean enableToPlayOnDevice)
    {
        _moxiList = moxiList;
        _listener = listener;
        _enableToPlayOnDevice= enableToPlayOnDevice;
        // A value of -1 leaves every row unchecked in setSingleChoiceItems.
        _checkedItem = -1;
        int indexDefaulMPValue=-1;

		_useDefaultPlayer = MoxiSharedPreferences.getInstance().isDevelopment()
					&& Development.getInstance().getWatchDefaultSettings();

        if (_useDefaultPlayer)
		{
			MoxiSharedPreferences prefs = MoxiSharedPreferences.getInstance();
			// The stored value is an index into _moxiList, or the list's size for on-device. A
			// non-numeric value makes parseInt throw.
			String defaulMP = prefs.getString("watch_device", Integer.toString(0));
			indexDefaulMPValue = Integer.parseInt(defaulMP);
		}
        int i;
        if(enableToPlayOnDevice){
            _moxis = new String[_moxiList.size()+1];
            _moxis[0] = BaseApplication.getAppContext().getResources().getString(R.string.pref_guide_label_watch_device);
            i=1;
            if (_useDefaultPlayer)
		    {
                // With 3 devices, a stored 3 checks row 0 (on-device) and a stored 1 checks row 2.
                if(indexDefaulMPValue == _moxiList.size()){
                    _checkedItem = 0;
                }else{
                    _checkedItem = indexDefaulMPValue+1;
                }
		    }
        }else{
            _moxis = new String[_moxiList.size()];
            i=0;
            if (_useDefaultPlayer)
		    {
                // Without the on-device row, a stored 3 (of 3 devices) checks nothing and a stored
                // 1 checks row 1.
                if(indexDefaulMPValue == _moxiList.size()){
                    _checkedItem = -1;
                }else{
                    _checkedItem = indexDefaulMPValue;
                }
		    }
        }
        // Nicknames fill the array after the optional on-device label, starting at i.
        for (IMoxi moxi : _moxiList)
        {
            _moxis[i++] = moxi.getNickname();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The retained instance keeps the list, listener and checked row across configuration
        // changes, as none of them are saved to the bundle.
        setRetainInstance(true);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setTitle(getResources().getString(R.string.dialog_moxi_picker_title));
        ListAdapter itemlist = new MoxiPickerAdapter(getActivity(), _moxis);
        builder.setSingleChoiceItems(itemlist, _checkedItem, this);
        builder.setNegativeButton(R.string.dialog_moxi_picker_cancel, this);
        // show() displays the dialog and builds its views, which the title and divider lookups
        // below need.
        AlertDialog dialog = builder.show();

        // Both ids are resolved by name at run time. The divider is skipped when absent; the title
        // is used without a null check, so it must exist in the platform dialog layout.
        int dividerId = dialog.getContext().getResources().getIdentifier("android:id/titleDivider", null, null);
        View divider = dialog.findViewById(dividerId);
        if (divider != null)
            divider.setBackgroundColor(getResources().getColor(R.color.header_title_color));
        int titleId = dialog.getContext().getResources().getIdentifier("android:id/alertTitle", null, null);
        TextView tv = (TextView) dialog.findViewById(titleId);
        tv.setTextColor(getResources().getColor(R.color.header_title_color));

        // A single entry gets no divider line.
        if (_moxis != null && _moxis.length == 1){
            dialog.getListView().setDividerHeight(0);
        }
        return dialog;
    }

    @Override
    public void onDestroyView()
    {
        // On a retained instance, clearing the dismiss message keeps the view teardown on a
        // configuration change from sending the dismiss notification.
        if (getDialog() != null && getRetainInstance())
        {
            getDialog().setDismissMessage(null);
        }

        super.onDestroyView();
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        // Row taps arrive with which set to the row index (0 or more), while buttons use negative
        // constants, so the last branch handles rows.
        if (which == Dialog.BUTTON_NEGATIVE)
        {
            return;
        }
        else if (which == Dialog.BUTTON_POSITIVE)
        {
            IMoxi moxi = _moxiList.get(_checkedItem);
            setIndexDefaultMP();
            _listener.onMoxiPicked(moxi);
        } else
        {
            // The preference is written before the listener is called, and dismiss() closes the
            // dialog afterwards.
            _checkedItem = which;
            setIndexDefaultMP();
            if(isOndeviceSelected(which)){
                _listener.onMoxiPickedOnDevice();
            } else{
                IMoxi moxi = _moxiList.get( _enableToPlayOnDevice ?_checkedItem-1 : _checkedItem);
                _listener.onMoxiPicked(moxi);
            }
            dismiss();
        }
    }

    /**
     * Only row 0 counts as on-device, and only when the on-device row is shown.
     */
    private Boolean  isOndeviceSelected(int index_selected){
        return _enableToPlayOnDevice?(index_selected == 0):false;
    }
    /* moxi indexes start from 0; on device is stored as the size of the moxi list */
    private void setIndexDefaultMP()
    {

        // Converts the checked row back to a list index. With the on-device row and 3 devices, row
        // 0 stores 3 and row 2 stores 1. Without that row, the row number is stored as is.
        String defaultMP=Integer.toString(-1);
        if(_enableToPlayOnDevice){
             if(_checkedItem == 0){
                 defaultMP=Integer.toString(_moxiList.size());
             }else {
                 defaultMP = Integer.toString(_checkedItem-1);
             }
        }else {
              defaultMP=Integer.toString(_checkedItem);
        }

		MoxiSharedPreferences.getInstance().putString("watch_device", defaultMP);

    }
}
