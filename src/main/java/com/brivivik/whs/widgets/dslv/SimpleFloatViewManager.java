package com.brivivik.whs.widgets.dslv;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

/**
 * Makes the view a {@link DragSortListView} moves under the finger: a picture of the dragged row as it
 * looks when the drag starts.
 */
public class SimpleFloatViewManager {

    private final ListView _listView;

    public SimpleFloatViewManager(ListView lv) {
        _listView = lv;
    }

    /**
     * @param position the row's position, header rows not counted
     * @return the picture of the row, or null when the row is not on screen
     */
    public View onCreateFloatView(int position) {
        View row = _listView.getChildAt(position + _listView.getHeaderViewsCount() - _listView.getFirstVisiblePosition());

        if (row == null) {
            return null;
        }

        Bitmap bitmap = Bitmap.createBitmap(row.getWidth(), row.getHeight(), Bitmap.Config.ARGB_8888);
        row.draw(new Canvas(bitmap));

        ImageView floatView = new ImageView(_listView.getContext());
        floatView.setImageBitmap(bitmap);
        return floatView;
    }

    /**
     * Frees the picture once the drag is over.
     */
    public void onDestroyFloatView(View floatView) {
        ImageView imageView = (ImageView) floatView;
        Drawable drawable = imageView.getDrawable();

        imageView.setImageDrawable(null);
        if (drawable instanceof BitmapDrawable) {
            ((BitmapDrawable) drawable).getBitmap().recycle();
        }
    }
}
