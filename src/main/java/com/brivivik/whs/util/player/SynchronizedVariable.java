package com.brivivik.whs.util.player;

/**
 * Related to SeekHandlerThread, this class serves as a counter, providing operations in order to provide a counter along with
 * a timestamp of the update for increment and decrement accordingly.
 */
public class SynchronizedVariable {
    private int _initialValue = 0;
    private int _value = _initialValue;
    private int _incrementInMillis = 0;
    private int _decrementInMillis = 0;
    /**
     * Starts at 0, as after reset, so an elapsed-time check against it passes at once.
     */
    private long _lastUpdateInMillis = 0L;

    /**
     * Public constructor
     *
     * @param initialValue the value the counter starts with and returns to on reset
     */
    public SynchronizedVariable(int initialValue) {
        this._initialValue = initialValue;
        this._value = _initialValue;
    }

    /**
     * Set the increment operation value
     *
     * @param incrementInMillis the amount added on each increment
     */
    public synchronized void setIncrementInMillis(int incrementInMillis) {
        // Every method is synchronized, so the handler thread and callers each see a consistent
        // value and timestamp.
        this._incrementInMillis = incrementInMillis;
    }

    /**
     * Set the decrement operation value
     *
     * @param decrementInMillis the amount subtracted on each decrement
     */
    public synchronized void setDecrementInMillis(int decrementInMillis) {
        this._decrementInMillis = decrementInMillis;
    }


    /**
     * Increment a reference of this value, if the setIncrementInMillis operation was previously invoked with a value, increment the internal value in that amount
     */
    public synchronized void increment() {
        // With increment 10000 and decrement 5000, two increments and one decrement give 15000. A
        // step of 0 leaves the value unchanged but still refreshes the timestamp.
        this._value += this._incrementInMillis;
        this._lastUpdateInMillis = System.currentTimeMillis();
    }

    /**
     * Decrement a reference of this value, if the setDecrementInMillis operation was previously invoked with a value, decrement the internal value in that amount
     */
    public synchronized void decrement() {
        this._value -= this._decrementInMillis;
        this._lastUpdateInMillis = System.currentTimeMillis();
    }

    /**
     * Set the internal value to its initial value, and the last update operation timestamp to 0
     */
    public synchronized void reset() {
        this._value = this._initialValue;
        // With 0, the current time minus this exceeds any timeout, so the next SEEK check in
        // SeekHandlerThread succeeds.
        this._lastUpdateInMillis = 0;
    }

    /**
     * @return the current internal value
     */
    public synchronized int getValue() {
        return this._value;
    }

    /**
     * @return A timestamp indicating the last time when any operation was invoked (increment or decrement only)
     */
    public synchronized long lastUpdateInMillis() {
        return this._lastUpdateInMillis;
    }

}
