/*
 * Callback, with the reason, for when the basket stops being usable. Each reason carries a default
 * title and text as string resources.
 */
package sk.quavania.android.purchase.basket;

import sk.quavania.android.purchase.R;

/**
 * Hears that the basket can no longer be used.
 */
public interface BasketInvalidListener {

    void onBasketInvalid(BasketInvalidReason reason);

    /**
     * Why the basket became invalid, with a default title and text (string resource ids) to tell
     * the buyer.
     */
    enum BasketInvalidReason {
        /**
         * The reservation time ran out.
         */
        expired(R.string.basket_invalid_reason_expired_title, R.string.basket_invalid_reason_expired_text),
        /**
         * A basket answer held an item of another performance than the one being bought.
         */
        seatFromDifferentPerformance(R.string.basket_invalid_reason_seat_from_different_performance_title,
                R.string.basket_invalid_reason_seat_from_different_performance_text);

        /**
         * String resource ids fixed per reason in the constructor. Listeners can show them as they
         * are or use their own text.
         */
        private int defaultTitleResId;
        private int defaultTextResId;

        BasketInvalidReason(int defaultTitleResId, int defaultTextResId) {
            this.defaultTitleResId = defaultTitleResId;
            this.defaultTextResId = defaultTextResId;
        }

        public int getDefaultTitleResId() {
            return defaultTitleResId;
        }

        public int getDefaultTextResId() {
            return defaultTextResId;
        }
    }
}
