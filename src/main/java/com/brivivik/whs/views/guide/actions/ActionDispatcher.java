/*
 * Routes action URLs to handler objects chosen by the URL's last path segment. The constructor
 * fills a fixed table of four handlers, and each one shares the guide control given here.
 * processActionUrl parses the string, looks up the handler, and passes it the parsed Uri plus that
 * guide control.
 */
package com.brivivik.whs.views.guide.actions;

import android.net.Uri;
import android.util.Log;

import com.brivivik.whs.views.guide.jsinterface.IGuideControl;

import java.util.HashMap;

public class ActionDispatcher {
    private static final String TAG = ActionDispatcher.class.getSimpleName();

    private IGuideControl guideControl;

    /**
     * Keyed by exact, case-sensitive path segment; built once in the constructor and only read
     * afterwards.
     */
    private HashMap<String, IActionHandler> _actionHandlers;

    public ActionDispatcher(IGuideControl guideControl) {
        this.guideControl = guideControl;
        loadActionHandlers();
    }

    private void loadActionHandlers() {
        _actionHandlers = new HashMap<String, IActionHandler>();
        _actionHandlers.put("guide", new GuideActionHandler());
        _actionHandlers.put("filter", new FiltersActionHandler());
        _actionHandlers.put("channeltray", new ChannelTrayActionHandler());
        _actionHandlers.put("parentalcontrol", new ParentalControlActionHandler());
    }

    /**
     * Returns true whenever a handler is registered for the segment, even if that handler then
     * throws; e.g. a path ending in /filter returns true, /Filter or no path returns false.
     */
    public boolean processActionUrl(String actionUrl) {

        // the last path segment selects the action handler
        Uri actionUri = Uri.parse(actionUrl);

        String action = null;
         // getLastPathSegment gives null when the URL has no path, which the null check below
         // covers.
         action = actionUri.getLastPathSegment();

        boolean actionFound = false;

        if (action != null) {
            IActionHandler actionHandler = _actionHandlers.get(action);

            if (actionHandler != null) {

                // Handler failures, such as bad query values, are logged and swallowed so they
                // never reach the caller.
                try {
                    actionHandler.handleAction(actionUri, guideControl);
                } catch (Exception e) {
                    Log.e(TAG, "processActionUrl", e);
                }

                actionFound = true;
            }
        }

        return actionFound;

    }


}
