/*
 * Fills a grid with eight gesture help cells whose content comes from preference data. The
 * constructor loads the "trackpad_gestures" key array once. getView then reads the image name,
 * header and text for each position through getArrayString, using "unknown" when an entry is
 * missing. The grid has no real item or id data behind it: getItem returns null and getItemId
 * returns 0.
 */
package com.brivivik.whs.views.remote;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.brivivik.whs.R;
import com.brivivik.whs.app.MoxiSharedPreferences;

public class GestureGridAdapter extends BaseAdapter implements ListAdapter {
    private String[] _gestureKeys;
    private Context _context;
    private LayoutInflater _inflater;

    public GestureGridAdapter(Context context) {
        this._context = context;
        _inflater = LayoutInflater.from(context);
        _gestureKeys = MoxiSharedPreferences.getInstance().getStringArray("trackpad_gestures", null);
    }


    @Override
    public int getCount() {
        // The grid always shows eight cells, whatever the length of _gestureKeys.
        return 8;
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // convertView is ignored, so every call inflates and fills a new cell.
        View v = _inflater.inflate(R.layout.gesture_item, parent, false);
        ImageView image = (ImageView) v.findViewById(R.id.trackpad_help_image);
        TextView header = (TextView) v.findViewById(R.id.gesture_header);
        TextView description = (TextView) v.findViewById(R.id.gesture_text);
        String imageSrc = MoxiSharedPreferences.getInstance().getArrayString(_gestureKeys, position, "image", "unknown");
        String headerSrc =MoxiSharedPreferences.getInstance().getArrayString(_gestureKeys, position, "header", "unknown");
        String descriptionSrc =MoxiSharedPreferences.getInstance().getArrayString(_gestureKeys, position, "text", "unknown");
        // The image entry is a drawable name, not an id; it is resolved at run time against this
        // app's package, so preference data can choose the picture.
        int id = v.getResources().getIdentifier(imageSrc, "drawable", _context.getPackageName());
        image.setImageDrawable(image.getResources().getDrawable(id));
        header.setText(headerSrc);
        description.setText(descriptionSrc);

        return v;
    }
}
