/*
 * Wraps an AsyncTimer so that, once start() runs it with the configured expiration time (10000 by
 * default), its expiry passes that time to the registered TimeExpiredEvent. setOnTimeExpired must
 * be called before the timer can expire, because the callback is invoked as set.
 */
package com.brivivik.whs.player;

import android.util.Log;

import com.brivivik.whs.views.player.AsyncTimer;

public class OperationProgressTimer
{
    private final static String TAG = OperationProgressTimer.class.getSimpleName();

    private AsyncTimer      _asyncTimer = null;
    private TimeExpiredEvent _timeExpiredEvent;
    private int             _expirationTime = 10000;

    public OperationProgressTimer()
    {
        _asyncTimer = new AsyncTimer()
        {
            @Override
            public void onTimerExpired()
            {
                Log.i(TAG, "onTimerExpired: " + _expirationTime);
                // Reads the field at expiry, so a setExpirationTime call made after start()
                // changes the reported value but not the duration already given to the timer.
                _timeExpiredEvent.onTimeExpired(_expirationTime);
            }
        };
    }

    public void start()
    {
        Log.i(TAG, "start");
        _asyncTimer.start(_expirationTime);
    }

    public void reset()
    {
        Log.i(TAG, "reset");
        _asyncTimer.reset();
    }

    public void stop()
    {
        Log.i(TAG, "stop");
        _asyncTimer.cancel();
    }

    public void setOnTimeExpired(TimeExpiredEvent onTimeExpired)
    {
        _timeExpiredEvent = onTimeExpired;
    }

    public void setExpirationTime(int expirationTime)
    {
        _expirationTime = expirationTime;
    }
}
