/*
 * Backs a ListView of VOD categories whose first row, after each setCategories call, is a
 * synthetic "all" entry, and highlights one selected row in the brand colour. setCategories
 * rebuilds the list and resets the selection to row 0. getView stores each row's category and
 * position as view tags, and onClick reads them back to move the highlight before telling the
 * IVODMenuListener. The selection index is the only state these paths share, and every change to
 * it redraws the list through notifyDataSetChanged.
 */
package com.brivivik.whs.views.vod;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.brivivik.whs.R;
import com.brivivik.whs.app.BaseApplication;
import com.brivivik.whs.model.vod.model.IVODCategory;
import com.brivivik.whs.model.vod.model.VODCategory;

import java.util.List;

public class VODMenuCategoryAdapter extends ArrayAdapter<IVODCategory>
        implements View.OnClickListener
{
    /**
     * -1 means nothing has been picked explicitly; getView then highlights row 0 instead, so the
     * "all" row looks selected before any tap.
     */
    private int selectedIndex = -1;

    private IVODMenuListener _vodMenuListener;
    /**
     * Created once and re-added at the head of every list that setCategories builds; getView and
     * VODMenuController recognise it with equals.
     */
    private final IVODCategory _allCategory;

    public VODMenuCategoryAdapter(Context context, IVODMenuListener listener)
    {
        // Resource id 0 is passed because getView inflates its own row layout, so ArrayAdapter's
        // default row inflation is not relied on.
        super(context, 0);
        this._vodMenuListener = listener;
        _allCategory = new VODCategory(context.getString(R.string.vod_category_all));
    }

    public IVODCategory getAllCategory()
    {
        return _allCategory;
    }

    /**
     * A null list leaves only the "all" row. The selection is forced back to row 0 on every
     * rebuild, so an old index never points into the new list.
     */
    public void setCategories(List<IVODCategory> categories)
    {
        clear();
        add(_allCategory);
        if (null != categories)
        {
            addAll(categories);
        }
        setSelectedIndex(0);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        IVODCategory category = getItem(position);
        // Recycled rows are reused, but the text, background, arrow visibility, tags and listener
        // are all set again below, so nothing from the previous item carries over.
        if (convertView == null)
        {
            convertView = LayoutInflater.from(getContext()).inflate(
                    R.layout.vod_category_item, parent, false);
        }

        TextView categoryText = (TextView) convertView
                .findViewById(R.id.category_text);
        categoryText.setText(category.getName());
        ImageView subMenu = (ImageView) convertView
                .findViewById(R.id.category_has_child_image);

        // Example: with selectedIndex 3 only row 3 gets the brand colour; with -1 row 0 gets it;
        // every other row gets the plain list background.
        if (selectedIndex != -1 && position == selectedIndex)
        {
            convertView.setBackgroundColor(BaseApplication.getBrandColor());
        } else if (selectedIndex == -1 && position == 0)
        {
            convertView.setBackgroundColor(BaseApplication.getBrandColor());

        } else
        {
            convertView.setBackgroundColor(getContext().getResources()
                    .getColor(R.color.setting_bg_color_item_list));
        }

        // The "all" row never shows the child arrow; other rows show it only when isLeaf returns
        // false.
        if (category.equals(this._allCategory))
        {
            subMenu.setVisibility(View.INVISIBLE);
        } else
        {
            subMenu.setVisibility(category.isLeaf() ? View.INVISIBLE
                    : View.VISIBLE);
        }

        // The category and position travel with the row view, so the single shared click listener
        // (this adapter) can tell which row was tapped.
        convertView.setTag(category);
        convertView.setTag(R.id.view_holder, position);
        convertView.setOnClickListener(this);
        return convertView;
    }

    @Override
    public void onClick(View v)
    {
        IVODCategory category = (IVODCategory) v.getTag();
        // The highlight moves before the listener runs, because the listener may rebuild the list
        // through setCategories, which resets the selection to row 0.
        setSelectedIndex(((Integer) v.getTag(R.id.view_holder)).intValue());
        if (null != _vodMenuListener)
        {
            _vodMenuListener.onVODCategoryClicked(category);
        }
    }

    public void setSelectedIndex(int ind)
    {
        selectedIndex = ind;
        notifyDataSetChanged();
    }

}
