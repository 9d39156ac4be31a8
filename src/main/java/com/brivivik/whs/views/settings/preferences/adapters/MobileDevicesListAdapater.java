/*
 * Lists streaming devices, one row each, showing a name, an entitlement checkbox and the current
 * device in the brand colour. getView reuses recycled rows through a tag-held ViewHolder, so view
 * lookups happen only when a row is first inflated. getDeviceWithUuid searches the same backing
 * list the rows come from.
 */
package com.brivivik.whs.views.settings.preferences.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.brivivik.whs.R;
import com.brivivik.whs.app.BaseApplication;
import com.brivivik.whs.model.account.settings.StreamingDevice;

import java.util.List;

/**
 * Adapter to list device items
 */
public class MobileDevicesListAdapater extends ArrayAdapter<StreamingDevice> {

    /**
     * Cached on the row view with setTag so recycled rows skip the findViewById calls.
     */
    private static class ViewHolder {
        public final TextView deviceTitle;
        public final CheckBox checkbox;


        public ViewHolder(TextView deviceTitle, CheckBox checkbox){
            this.deviceTitle = deviceTitle;
            this.checkbox = checkbox;
            
        }
    }

    /**
     * itemViewId goes only to the superclass; getView always inflates mobile_devices_list_item.
     */
    public MobileDevicesListAdapater(final Context context,  final int itemViewId, final List<StreamingDevice> objects){
        super(context, itemViewId,objects);

    }

    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent) {

        View view = convertView;
        ViewHolder viewHolder = null;
        if(view == null)
        {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            // inflate the convert view
            view = inflater.inflate(R.layout.mobile_devices_list_item, parent, false);

            // create layout holder
            TextView deviceTitle = (TextView)view.findViewById(R.id.device_title);
            CheckBox checkbox = (CheckBox)view.findViewById(R.id.checkbox);
            viewHolder = new ViewHolder(deviceTitle, checkbox);
            view.setTag(viewHolder);
        }
        else
        {
            viewHolder = (ViewHolder)view.getTag();
        }

        // set value in views
        StreamingDevice devInfo = this.getItem(position);
       
        // device name
        String devTitle = devInfo.getNickname();
        // Devices without a nickname show their UUID instead.
        if (devTitle == null)
            devTitle = devInfo.getUUID();

        viewHolder.deviceTitle.setText(devTitle);
        // The checkbox only displays entitlement: it is enabled and checked only for entitled
        // devices.
        viewHolder.checkbox.setEnabled(devInfo.isEntitled());
        viewHolder.checkbox.setChecked(devInfo.isEntitled());
        // A focusable or clickable child would take the touch from the list row, so both are
        // turned off and row clicks still reach the list.
        viewHolder.checkbox.setFocusable(false);
        viewHolder.checkbox.setClickable(false);
        
        if(devInfo.isCurrentDevice())
            viewHolder.deviceTitle.setTextColor(BaseApplication.getBrandColor());
        else
            viewHolder.deviceTitle.setTextColor(getContext().getResources().getColor(R.color.white));
        
        // hide delete button
        Button deleteButton = (Button)view.findViewById(R.id.deleteButton);
        // The button is looked up on every call rather than cached in the holder, and the row
        // works whether or not the layout contains it.
        if (deleteButton != null) {
        	deleteButton.setVisibility(View.GONE);
        }
        return view;
    }
    
    /**
     * get device from the list which matches the passed uuid
     * @param   uuid 		device uuid
     * @return  StreamingDevice instance
     */
    public StreamingDevice getDeviceWithUuid(String uuid){
        
        // The match is case-insensitive, and every device needs a non-null UUID. With no match
        // null is returned.
        StreamingDevice devInfo = null;
        int arrayLen = this.getCount();

        for(int idx = 0; idx < arrayLen; idx ++)
        {
            devInfo = this.getItem(idx);
            // equalsIgnoreCase returns false for a null argument, so a null uuid finds no device
            // and the method returns null.
            if(devInfo.getUUID().equalsIgnoreCase(uuid))
                return devInfo;

        }
        return null;
    }
}
