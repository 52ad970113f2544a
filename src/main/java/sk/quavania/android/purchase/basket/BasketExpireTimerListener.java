package sk.quavania.android.purchase.basket;

import java.util.Date;

/**
 * Hears the countdown of the basket reservation.
 */
public interface BasketExpireTimerListener {

    /**
     * @param validUntil the time left, as a Date counted from the epoch (90 s left gives
     *                   00:01:30 UTC); null when the countdown has stopped or run out
     * @param secondsLeft whole seconds left, 0 when stopped
     */
    void onBasketExpireTimerTick(Date validUntil, int secondsLeft);
}
