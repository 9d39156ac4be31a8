/*
 * Turns touches on a trackpad view into remote-control key commands for the active Moxi. onTouch
 * receives every event and records the finger count. It sends a multi-finger tap itself when the
 * first finger lifts, resets per-touch state when the touch ends, and passes other events to a
 * GestureDetector, which calls back onScroll for swipes and onSingleTapUp for taps. Key names are
 * built from finger count and direction or tap count, mapped through preferences with the built
 * name as fallback, and sent through KeyCommand. When "show.gestures" is set, each gesture is also
 * written to a label.
 */
package com.brivivik.whs.views.remote;

import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.brivivik.whs.R;
import com.brivivik.whs.app.MoxiSharedPreferences;
import com.brivivik.whs.model.account.Moxi;
import com.brivivik.whs.util.commands.KeyCommand;
import com.brivivik.whs.util.gestures.AxisPanRecognizer;
import com.brivivik.whs.util.gestures.EPanAxis;

import java.util.Locale;

public class TrackpadController implements View.OnTouchListener, GestureDetector.OnGestureListener {
    private static final String TAG = TrackpadController.class.getSimpleName();
    /**
     * Pointer count of the latest event; the detector callbacks read it to choose the key name.
     */
    private int _fingerCount = 0;
    /**
     * Pan axis of the current touch, fed back into AxisPanRecognizer on each scroll.
     */
    private EPanAxis _axis = EPanAxis.PAN_AXIS_UNKNOWN;
    /**
     * Repeat steps already sent in the current swipe; 0 means no key has been sent yet.
     */
    private int _lastCount = 0;
    /**
     * Set once a swipe travels more than 5 px, so a later finger lift is not taken as a tap.
     */
    private boolean _isScrolling = false;
    /**
     * Limits a touch to at most one multi-finger tap.
     */
    private boolean _tapSent = false;
    private GestureDetector _gestureDetector;
    private boolean _showGestures;
    private TextView _gestureLabel;

    public TrackpadController(View view) {
        // The detector posts its timed messages on the view's handler.
        this._gestureDetector = new GestureDetector(view.getContext(), this, view.getHandler());
        _showGestures = MoxiSharedPreferences.getInstance().getBoolean("show.gestures", false);
        _gestureLabel = (TextView) view.findViewById(R.id.gesture_label);
    }


    @Override
    public boolean onTouch(View view, MotionEvent event) {
        boolean handled = false;
        int oldCount = _fingerCount;
        _fingerCount = event.getPointerCount();
        int action = event.getActionMasked();

        Log.d(TAG, "onTouch action=" + action + " fingerCount=" + _fingerCount + " isScrolling=" + _isScrolling + " oldCount=" + oldCount);

        // Ending or cancelling the touch clears all per-touch state, so the next touch starts with
        // an unknown axis and nothing sent.
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            _axis = EPanAxis.PAN_AXIS_UNKNOWN;
            _lastCount = 0;
            _isScrolling = false;
            _tapSent = false;
            if (action == MotionEvent.ACTION_UP && _fingerCount > 1) {
                handleSingleTapUp(1, _fingerCount);
            }
        } else if (action == MotionEvent.ACTION_POINTER_UP) {
            // The first finger lifted from an unscrolled multi-finger touch counts as one tap. The
            // event still includes the lifting pointer, so the count equals oldCount. Later lifts
            // are skipped until the touch ends, so the tap fires only once, and this event is not
            // passed to the detector.
            if (!_isScrolling && !_tapSent && _fingerCount > 1 && oldCount <= _fingerCount) {
                _tapSent = true;
                handleSingleTapUp(1, _fingerCount);
                return handled;
            }
            // Any other pointer lift clears the scrolling flag before the event goes on to the
            // detector.
            _isScrolling = false;
        }
        handled = _gestureDetector.onTouchEvent(event);
        return handled;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        // Returning true makes onTouch report the down event as handled, which Android needs in
        // order to keep sending the rest of the touch here.
        return true;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return true;
    }

    @Override
    public void onLongPress(MotionEvent e) {

    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        String direction = null;
        // Pixels of travel per repeat step; the default is 75.
        int sensitivity = MoxiSharedPreferences.getInstance().getInt("trackpad_repeat_distance", 75);
        int count;
        float delta = 0;
        String key = null;
        String text = "";
        // The axis is computed from total travel since the down event. It is reset to unknown only
        // when the touch ends, on ACTION_UP or ACTION_CANCEL.
        _axis = AxisPanRecognizer.calculateAxis(_axis, e2.getRawX() - e1.getRawX(), e2.getRawY() - e1.getRawY());
        switch (_axis) {
            case PAN_AXIS_UNKNOWN:
                break;
            case PAN_AXIS_VERTICAL:
                // distanceY is the previous position minus the current one, so a positive value
                // means the finger moved up. The direction comes from the latest step, while delta
                // comes from total travel.
                direction = distanceY >= 0 ? "up" : "down";
                delta = e2.getRawY() - e1.getRawY();
                break;
            case PAN_AXIS_HORIZONTAL:
                direction = distanceX >= 0 ? "left" : "right";
                delta = e2.getRawX() - e1.getRawX();
                break;
        }
        // Worked example: delta -160 with sensitivity 75 gives 160/75 = 2.13, plus 1, truncated to
        // count 3. With an unknown axis, delta is 0 and count is 1.
        count = (int) ((Math.abs(delta) / sensitivity) + 1);

        if (Math.abs(delta) > 5) {
            _isScrolling = true;
        }

        Log.d(TAG, "onScroll count=" + count);
        if (direction != null) {
            // Two fingers swiping up give "trackpad_2_swipe_up"; the preference lookup below maps
            // that to a command name, or keeps it as is.
            key = String.format(Locale.ROOT, "trackpad_%d_swipe_%s", _fingerCount, direction);
        }
        if (key != null) {
            key = MoxiSharedPreferences.getInstance().getString(key, key);
        }
        // The repeat flag is stored per resolved command name and defaults to off.
        String repeatKey = String.format("trackpad_command_%s_repeat", key);
        boolean repeat = MoxiSharedPreferences.getInstance().getBoolean(repeatKey, false);
        text = String.format(Locale.ROOT, "%s %d fingers : key %s: count %d: delta %f: repeat %b", text, _fingerCount, key, count, delta, repeat);
        if (_showGestures) {
            _gestureLabel.setText(text);
        }
        Log.d(TAG, text);

        KeyCommand command = new KeyCommand(Moxi.activeMoxi());
        if (repeat) {
            if (key != null && _lastCount != count) {
                // Only the steps not yet sent are sent. For example, with _lastCount 1 and count
                // 3, two keys go out and _lastCount becomes 3. Moving back from 3 to 2 sends one
                // more key.
                command.sendRemoteControlKeys(key, Math.abs(count - _lastCount));
                _lastCount = count;
            }
        } else {    // repeat == false
            // Non-repeat mode sends one key per swipe. A non-zero _lastCount blocks further keys
            // until ACTION_UP or ACTION_CANCEL resets it.
            if (key != null && _lastCount == 0 && count > 0) {
                command.sendRemoteControlKeys(key, 1);
                _lastCount = count;
            }
        }

        return true;
    }

    @Override
    public void onShowPress(MotionEvent e) {

    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {

        // Taps reported by the detector are sent only when the active Moxi is local.
        if (Moxi.activeMoxi().isLocal()) {
            int taps = 1;
            int touches = _fingerCount;
            Log.d(TAG, "onSingleTapUp touches=" + touches);
            this.handleSingleTapUp(taps, touches);
        }

        return true;
    }

    /**
     * For a two-finger single tap, this builds "trackpad_2_touch_1_tap", maps it through
     * preferences with that name as fallback, sends one key and reports it on the label.
     */
    private void handleSingleTapUp(int taps, int touches) {
        String tapTouch = String.format(Locale.ROOT, "trackpad_%d_touch_%d_tap", touches, taps);
        String key = MoxiSharedPreferences.getInstance().getString(tapTouch, tapTouch);
        KeyCommand command = new KeyCommand(Moxi.activeMoxi());
        command.sendRemoteControlKey(key);

        String text = String.format(Locale.ROOT, "handle %d taps of %d fingers: %s", taps, touches, key);
        if (_showGestures) {
            _gestureLabel.setText(text);
        }
        Log.d(TAG, text);
    }
}
