/*
 * Timer callback base whose onTimeExpired does nothing unless overridden.
 */
package com.brivivik.whs.player;

class TimeExpiredEvent {

    public void onTimeExpired(int amountTime){

    }
}
