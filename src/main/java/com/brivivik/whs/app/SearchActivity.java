package com.brivivik.whs.app;

import android.app.Fragment;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.brivivik.whs.R;
import com.brivivik.whs.util.ColorImageHelper;
import com.brivivik.whs.util.parentalcontrols.ParentalControls;
import com.brivivik.whs.util.usage.UsageTracker;
import com.brivivik.whs.views.parentalcontrols.PINEntryDialog;
import com.brivivik.whs.views.tabs.SearchTab;

import java.util.Calendar;

/**
 * Search result activity.
 *
 */
public class SearchActivity extends BaseActivity implements ParentalControls.ParentalControlsPINEntryDialogHandler
{
    private AlertHandler _alertHandler;
    private long _activationTime = 0;
    /**
     * Static, so it is shared by every SearchActivity instance. closeActivity sets it, onResume
     * checks it and onCreate clears it.
     */
    public static Boolean _needCloseActivity = false;

    /**
     * Only raises the flag. A running instance finishes on its next onResume, not at this call.
     */
    public static void closeActivity()
    {
        _needCloseActivity = true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_search);

        // add search tab to activity
        Fragment fragment = Fragment.instantiate(this, SearchTab.class.getName());
        addContentFragment(fragment, false);

        getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setDisplayShowHomeEnabled(true);
        getActionBar().setDisplayShowTitleEnabled(false);

        //Set the action bar color.
        getActionBar().setBackgroundDrawable(new ColorDrawable(
                BaseApplication.getAppContext().getResources().getColor(R.color.header_footer_bar)));

        setTitle(R.string.tab_search);

        _alertHandler = new AlertHandler(this);

        // Clears a request left by an earlier instance so this new one is not finished on its
        // first resume.
        _needCloseActivity = false;
    }

    @Override
    public void onResume()
    {
        // finish() does not return early. The rest of onResume still runs, including
        // super.onResume().
        if (_needCloseActivity)
        {
            finish();
        }

        super.onResume();

        ParentalControls.getInstance().setDialogHandler(this);
        _alertHandler.enableAlerts();

        // Zero means "not yet timed". onPause resets it, so one view is sent per resume/pause
        // cycle.
        if (_activationTime == 0)
        {
            UsageTracker.getSharedTracker().sendView("search.tab");
            _activationTime = Calendar.getInstance().getTimeInMillis();
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();
        ParentalControls.getInstance().setDialogHandler(null);
        _alertHandler.disableAlerts();
        // Elapsed time is now minus the time stored in onResume. For example, 1,000,000 minus
        // 940,000 gives 60,000 ms.
        UsageTracker.getSharedTracker().sendTimingWithCategory("tab",
                Calendar.getInstance().getTimeInMillis() - _activationTime, MoxiSharedPreferences.getInstance().getString("active_tab", null), null);
        _activationTime = 0;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Home does not return here. It falls through to the superclass call below.
        if ( item.getItemId() == android.R.id.home )
        {
            // get search input text
            EditText et = (EditText)findViewById(R.id.search_input_edit);

            // hide the keyboard if it is displayed
            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            // Hides the keyboard through the edit field's window token before the activity
            // finishes.
            imm.hideSoftInputFromWindow(et.getWindowToken(), 0);

            finish();
        }
        else if(item.getItemId() == R.id.help)
        {
            AlertHandler.handleHelp(this);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Modify the search menu, if appropriate.
     * This information can be modified anytime up until when the menu
     * is actually drawn on the display.
     *
     * @param menu the search menu to be modified prior to its display
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // change the colors of menu items, as needed
        for (int menuItemIndex = 0; menuItemIndex < menu.size(); ++menuItemIndex)
        {
            MenuItem menuItem = menu.getItem(menuItemIndex);
            updateMenuItemViews(menuItem);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Update the colors (or other details) of menu item views in the search menu.
     *
     * @param menuItem a menu item to be updated
     */
    private void updateMenuItemViews(MenuItem menuItem)
    {
        /* change menu element colors, as needed
         * note: leave the "go back" arrow untouched
         */
        if(menuItem.getItemId() == R.id.help)
        {
            // Only the help icon is recolored, which leaves the back arrow as it is.
            ColorImageHelper.colorize(menuItem.getIcon(), false);
        }
    }


    @Override
    public void onShowPinEntryDialog()
    {
        PINEntryDialog dialog = PINEntryDialog.newInstance();
        // Both overloads use the same fragment tag.
        dialog.show(getFragmentManager(), "pin_entry_dialog");
    }

    @Override
    public void onShowPinEntryDialog(int dialogTextResourceId)
    {
        PINEntryDialog dialog = PINEntryDialog.newInstance(dialogTextResourceId);
        dialog.show(getFragmentManager(), "pin_entry_dialog");
    }
}
