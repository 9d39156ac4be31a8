/*
 * Builds the "More" menu screen from a list of menu bar items passed in the fragment arguments,
 * with one icon-and-label row per item. Creating the view first sets up the activity's action bar
 * with a centred "More" title, then inflates each row. Tapping a row looks up the activity view
 * whose id the item carries and fires a click on it, so each row acts as a proxy for a control
 * that already exists elsewhere in the activity.
 */
package com.brivivik.whs.views.overlays;

import android.app.ActionBar;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brivivik.whs.R;
import com.brivivik.whs.app.BaseFragment;
import com.brivivik.whs.app.BottomBarIconImageView;
import com.brivivik.whs.app.MainActivity;
import com.brivivik.whs.util.usage.ITrackableView;

import java.util.ArrayList;

/**
 * The More section of the application
 */
public class MoreOverlay extends BaseFragment implements ITrackableView {

    /**
     * Starts empty so the field is never null; it is replaced only when the arguments carry an
     * "overlay_items" list.
     */
    private ArrayList<MainActivity.MenuBarItem> _overlayItems = new ArrayList<MainActivity.MenuBarItem>();

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        ViewGroup curView = (ViewGroup) inflater.inflate(R.layout.more_button_menu, container, false);
        // The action bar is shown and retitled on every view creation, because the previous screen
        // may have hidden it or set its own title.
        setupActionBar(curView);

        Bundle arguments = getArguments();

        if (arguments != null) {

            // Without this key no rows are added and the screen shows only the bare inflated
            // layout.
            if (arguments.containsKey("overlay_items")) {

                _overlayItems = arguments.getParcelableArrayList("overlay_items");

                for (MainActivity.MenuBarItem menuBarItem : _overlayItems) {

                    // Rows are appended to the root view in list order, so the order of the passed
                    // list is the on-screen order.
                    addItem(inflater, R.layout.overlay_more_item, curView, menuBarItem.getIconResurceId(), menuBarItem.getIconPath(),
                            menuBarItem.getMenuText(), menuBarItem.getViewId());
                }
            }
        }

        return curView;
    }

    /**
     * Hides the up affordance and the stock title while keeping the home icon, so only the custom
     * centred title from setUpCustomView shows as text.
     */
    private void setupActionBar(View curView) {
        getActivity().getActionBar().show();
        getActivity().getActionBar().setHomeButtonEnabled(false);
        getActivity().getActionBar().setDisplayHomeAsUpEnabled(false);
        getActivity().getActionBar().setDisplayShowHomeEnabled(true);
        getActivity().getActionBar().setDisplayShowTitleEnabled(false);
        setUpCustomView(curView);
    }

    private void setUpCustomView(View curView) {
        LayoutInflater inflater1 = LayoutInflater.from(getActivity().getApplicationContext());
        // Inflated with no parent, so the centring has to come from the ActionBar layout params
        // passed to setCustomView below.
        View customNav = inflater1.inflate(R.layout.custom_layout_actionbar_centered_title, null);
        TextView textView = (TextView) customNav.findViewById(R.id.title_action_bar);
        textView.setText(R.string.tab_more);
        // WRAP_CONTENT with Gravity.CENTER keeps the title centred in the bar rather than
        // left-aligned after the home icon.
        ActionBar.LayoutParams params = new ActionBar.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER);
        getActivity().getActionBar().setCustomView(customNav, params);
        getActivity().getActionBar().setDisplayShowCustomEnabled(true);
    }

    private void addItem(LayoutInflater inflater, int layout, ViewGroup container, int iconResourceId, String iconPath, String text, final int viewId) {
        View item = inflater.inflate(layout, container, false);

        BottomBarIconImageView itemIcon = (BottomBarIconImageView) item.findViewById(R.id.iv_more_item);

        // A remote icon path takes precedence; the bundled resource id is used only when no path
        // is given.
        if (iconPath == null) {
            itemIcon.setImageResource(iconResourceId);
        } else {
            itemIcon.setImageUrl(iconPath);
        }

        TextView itemText = (TextView) item.findViewById(R.id.tv_more_item);
        itemText.setText(text);

        container.addView(item);

        // click listener on the overlay item triggers click on the underlying view.
        item.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The view is resolved at click time rather than when the row is built, so it
                // finds whatever view carries that id in the activity's current layout.
                getActivity().findViewById(viewId).performClick();
            }
        });
    }

    @Override
    public String getTrackerIdentity() {
        // Fixed key under which usage tracking records this screen.
        return "more.overlay";
    }
}
