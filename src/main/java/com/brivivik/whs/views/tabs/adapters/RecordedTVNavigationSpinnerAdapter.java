package com.brivivik.whs.views.tabs.adapters;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.List;

/**
 * Entries of the recorded TV navigation spinner (the recording list modes).
 */
public class RecordedTVNavigationSpinnerAdapter extends ArrayAdapter<String> {

    public RecordedTVNavigationSpinnerAdapter(Context context, List<String> modes) {
        super(context, android.R.layout.simple_spinner_item, modes);
        setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    }
}
