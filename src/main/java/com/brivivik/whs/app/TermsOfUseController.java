/*
 * Listens for a terms-of-service broadcast from construction onward. Each matching broadcast opens
 * TermsOfUseActivity, with the broadcast's extras copied onto its intent. Callers call
 * unregisterBroadcastReceiver when they no longer want these broadcasts.
 */
package com.brivivik.whs.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

/*
 * Terms of Use Activity Controller
 */
public class TermsOfUseController
{
    private BroadcastReceiver _receiver;
    private Context _context;
    private String _eulaSource;
    private static final String TAG = TermsOfUseController.class.getSimpleName();

    public TermsOfUseController(Context context)
    {
        _context = context;

        IntentFilter filter = new IntentFilter();
        filter.addAction("new_mso_terms_of_service");

        _receiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                // Returns early unless the action matches the one registered in the filter.
                if (_receiver == null || !intent.getAction().equals("new_mso_terms_of_service"))
                    return;

                Log.i(TAG, "onReceive: " + intent.getAction());

                Intent eulaIntent = new Intent(_context, TermsOfUseActivity.class);
                // Copies the broadcast's extras, so an EULA_PATH extra in the broadcast decides
                // the page TermsOfUseActivity loads.
                eulaIntent.putExtras(intent);
                _context.startActivity(eulaIntent);
            }
        };

        BaseApplication.registerNotificationReceiver(_receiver, filter);
    }

    public void unregisterBroadcastReceiver()
    {
        // Registration happens in the constructor, so this call ends the listening that
        // construction started.
        BaseApplication.unregisterNotificationReceiver(_receiver);
    }

    public String getEulaSource()
    {
        return _eulaSource;
    }

    public void setEulaSource(String eulaSource)
    {
        _eulaSource = eulaSource;
    }
}
