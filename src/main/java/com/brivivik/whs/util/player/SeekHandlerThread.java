package com.brivivik.whs.util.player;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

/**
 * This is a simple HandlerThread implementation designed for forward and backward seek.
 **/
public class SeekHandlerThread extends HandlerThread {
    public final static String TAG = SeekHandlerThread.class.getSimpleName();
    private Handler _internalHandler;
    private int _expirationTimeOut = 0;
    private SynchronizedVariable _offset = new SynchronizedVariable(0);

    private enum Operation {
        INCREMENT,
        DECREMENT,
        SEEK,
        STOP;
    }

    public interface IOperationListener {
        public void onSeekChanged(int offsetToSeek);

        public void onSeekStopped();
    }

    private IOperationListener _emptyOperationListener = new IOperationListener() {

        @Override
        public void onSeekChanged(int offsetToSeek) {

        }

        @Override
        public void onSeekStopped() {

        }
    };
    /**
     * Starts as a no-op listener so the handler can call back before setOperationListener is used.
     */
    private IOperationListener _operationListener = _emptyOperationListener;

    /**
     * @param milliSecondsExpirationTimeOut The time (in milliseconds) after which a new offset update is generated.
     * @param incrementInMillis             The value for each valid increment operation.
     * @param decrementInMillis             The value for each valid decrement operation.
     */
    public SeekHandlerThread(int milliSecondsExpirationTimeOut, int incrementInMillis, int decrementInMillis) {
        super(SeekHandlerThread.class.getSimpleName());
        this._expirationTimeOut = milliSecondsExpirationTimeOut;
        _offset.setIncrementInMillis(incrementInMillis);
        _offset.setDecrementInMillis(decrementInMillis);
    }

    /**
     * Set the operation listener which will be notified when an offset is yielded.
     *
     * @param operationListener the listener to notify
     */
    public void setOperationListener(IOperationListener operationListener) {
        this._operationListener = operationListener;
    }

    /*
     * Initialize internal handler
     */
    @Override
    public void start() {
        super.start();
        // getLooper blocks until the thread's looper exists. getHandler returns null until start
        // has run.
        Looper looper = this.getLooper();
        _internalHandler = new Handler(looper) {

            @Override
            public void handleMessage(Message msg) {
                if (Operation.INCREMENT.ordinal() == msg.what) {
                    Log.d(TAG, "INCREMENT offset=" + _offset.getValue() + " thread=" + Thread.currentThread().getId());
                    _offset.increment();
                    // Every step schedules a SEEK, and a SEEK reports only once no step has
                    // happened for more than _expirationTimeOut. With 500 ms and steps at 0 and
                    // 300, the SEEKs at 500 and 800 reschedule, and the one at 1000 reports both
                    // steps.
                    _internalHandler.sendMessageDelayed(createSeekMessage(), _expirationTimeOut);
                } else if (Operation.DECREMENT.ordinal() == msg.what) {
                    Log.d(TAG, "DECREMENT offset=" + _offset.getValue() + " thread=" + Thread.currentThread().getId());
                    _offset.decrement();
                    _internalHandler.sendMessageDelayed(createSeekMessage(), _expirationTimeOut);
                } else if (Operation.SEEK.ordinal() == msg.what) {
                    Log.d(TAG, "SEEK Can perform seek?= " + (System.currentTimeMillis() - _offset.lastUpdateInMillis() > _expirationTimeOut));
                    if (System.currentTimeMillis() - _offset.lastUpdateInMillis() > _expirationTimeOut) {
                        _operationListener.onSeekChanged(_offset.getValue());
                        // Drops the other pending SEEKs of the same burst so it is reported once,
                        // along with any steps still queued.
                        _internalHandler.removeCallbacksAndMessages(null);
                        // Reset comes after notifying, so the listener gets the accumulated
                        // offset. The next burst starts from the initial value.
                        _offset.reset();
                    } else {
                        _internalHandler.sendMessageDelayed(createSeekMessage(), _expirationTimeOut);
                    }
                } else if (Operation.STOP.ordinal() == msg.what) {
                    Log.i(TAG, "STOP current offset=" + _offset.getValue() + " thread=" + Thread.currentThread().getId());
                    // Pending SEEKs are discarded, so an offset not yet reported is dropped rather
                    // than sent.
                    _internalHandler.removeCallbacksAndMessages(null);
                    _operationListener.onSeekStopped();
                    _offset.reset();
                    Log.i(TAG, "STOP offset after reset=" + _offset.getValue() + " thread=" + Thread.currentThread().getId());
                }
            }
        };
    }

    /**
     * @return Return the internal handler in order to be able to create instances of public messages, which will be delivered to this handler
     *         to be registered.
     */
    public Handler getHandler() {
        return _internalHandler;
    }

    /**
     * @return Message which is suitable to increment an offset to this HandlerThread
     */
    public static Message createIncrementMessage() {
        Message newMessage = new Message();
        newMessage.what = Operation.INCREMENT.ordinal();
        return newMessage;
    }


    /**
     * @return Message which is suitable to decrement an offset to this HandlerThread
     */
    public static Message createDecrementMessage() {
        Message newMessage = new Message();
        newMessage.what = Operation.DECREMENT.ordinal();
        return newMessage;
    }

    /**
     * @return Message which is suitable to stop any offset to this HandlerThread
     */
    public static Message createStopMessage() {
        Message newMessage = new Message();
        newMessage.what = Operation.STOP.ordinal();
        return newMessage;
    }

    /*
     * This is an internal operation, which notifies the current offset.
     */
    private Message createSeekMessage() {
        Message newMessage = new Message();
        newMessage.what = Operation.SEEK.ordinal();
        return newMessage;
    }
}
