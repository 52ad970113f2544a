/*
 * Callback that receives the basket after each change. The basket may be null.
 */
package sk.quavania.android.purchase.basket;

import android.support.annotation.Nullable;

/**
 * Hears every change of BasketController's basket.
 */
public interface BasketUpdateListener {

    void onBasketUpdate(@Nullable Basket basket);
}
