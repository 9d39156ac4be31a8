/*
 * Drives a drill-down category menu: it owns the adapter and list, tracks the current category,
 * and keeps a header label and back indicator in step with it. Row taps arrive through
 * onVODCategoryClicked and header taps through onClick. Both go through selectCategory, which
 * chooses the level to list, updates the header, stores the new current category and optionally
 * forwards it to the outer listener. A null current category means the root level, listed from the
 * base categories.
 */
package com.brivivik.whs.views.vod;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.brivivik.whs.R;
import com.brivivik.whs.model.vod.filters.IVODFilter;
import com.brivivik.whs.model.vod.model.IVODCategory;

import java.util.List;

public class VODMenuController implements IVODMenuListener, View.OnClickListener
{
    /**
     * Null at the root level; otherwise the last category selected, whose children are listed, or
     * for a leaf, the list it was picked from stays shown.
     */
    private IVODCategory _currentCategory;
    private IVODMenuListener _vodMenuListener;
    private List<IVODCategory> _baseCategories;

    private View _backView;
    private TextView _vodCategoryText;
    private View _vodCategoryHeader;
    private ListView _listView;
    private VODMenuCategoryAdapter _adapter;

    public VODMenuController(View curView, IVODMenuListener vodMenuListener,
            List<IVODCategory> baseCategories)
    {
        this._vodMenuListener = vodMenuListener;
        this._baseCategories = baseCategories;

        _backView = curView.findViewById(R.id.vod_category_back);
        _vodCategoryText = (TextView) curView
                .findViewById(R.id.vod_category_text);
        _vodCategoryHeader=curView
                .findViewById(R.id.vod_category_label_layout);
        _vodCategoryHeader.setOnClickListener(this);
        // The controller registers itself as the adapter's listener, so row taps pass through
        // selectCategory before reaching the outer listener.
        _adapter = new VODMenuCategoryAdapter(curView.getContext(), this);
        _listView = (ListView) curView.findViewById(R.id.vod_category_list);
        _listView.setAdapter(_adapter);
    }

    public void updateBaseCategories(List<IVODCategory> baseCategories)
    {
        _baseCategories = baseCategories;

        /*
         * If a category is currently selected, look it up again in the new
         * base categories and select the matching instance.
         */
        IVODCategory category = null;
        if (null != _currentCategory)
        {
            for (IVODCategory searchCategory : _baseCategories)
            {
                category = searchCategory.find(_currentCategory);
                if (category != null) break;
            }
        }
        // With no match, or nothing selected before, category stays null and the menu falls back
        // to the root list built from the new base categories; the outer listener is notified
        // either way.
        selectCategory(category, true);
    }

    public void updateVODFilter(IVODFilter filter)
    {
    }
    
    public void setCategories(List<IVODCategory> categories)
    {
        _adapter.setCategories(categories);
    }

    public IVODCategory getCategory()
    {
        return _currentCategory;
    }

    /**
     * Tapping "all" never makes it the current category; it is swapped for the owner of the level
     * already shown. Example: current leaf L with parent P gives P, whose children are listed
     * again; current non-leaf N gives N itself; at the root it gives null and the base list.
     */
    public void selectCategory(IVODCategory category, boolean callListener)
    {
        if (null != category
                && category.equals(_adapter.getAllCategory()))
        {
            _adapter.setSelectedIndex(0);
            
            if (_currentCategory == null)
            {
                category = null;
            }
            else if (_currentCategory.isLeaf())
            {
                category = _currentCategory.getParentCategory();
            }
            else
            {
                category =  _currentCategory;
            }
        }

        // A leaf leaves the displayed list untouched, so it stays highlighted among its siblings;
        // only null and non-leaf categories rebuild the list.
        if (null == category)
        {
            setCategories(_baseCategories);
        }
        else if (!category.isLeaf())
        {
            setCategories(category.getChildCategories());
        }
        // The back indicator is hidden only at the root, where there is no level above to return
        // to.
        _backView.setVisibility(category == null ? View.INVISIBLE
                : View.VISIBLE);
        if (category == null)
        {
            _vodCategoryText.setText(R.string.vod_menu_root);
        } else
        {
            _vodCategoryText.setText(category.getName());
        }

        // Stored after the header update, so getCategory, the header text and the value handed to
        // the listener all agree.
        _currentCategory = category;
        if (callListener && null != _vodMenuListener)
        {
            _vodMenuListener.onVODCategoryClicked(category);
        }
    }

    @Override
    public void onVODCategoryClicked(IVODCategory category)
    {
        selectCategory(category, true);
    }

    @Override
    public void onClick(View v)
    {
        // The header acts as a back control: it selects the current category's parent, and
        // selectCategory treats a null parent as the root level. At the root the tap is ignored.
        if(v.getId()==_vodCategoryHeader.getId() && _currentCategory != null)
        {
            selectCategory(_currentCategory.getParentCategory(), true);
        }
        
    }

}
