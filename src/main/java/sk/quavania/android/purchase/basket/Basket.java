/*
 * Holds one snapshot of the basket as returned by the server. It has the items, the reservation
 * and the discount lists, plus two values set on the device: the chosen pay option and the expired
 * flag. The lookups search the lists in order and return the first match, or null. getValidity
 * combines the snapshot's createTime with the items' SecondsElapsed and
 * BasketController.BASKET_VALIDITY_TIME. The total price uses the currency that BasketController
 * holds.
 */
package sk.quavania.android.purchase.basket;

import android.support.annotation.Nullable;

import java.util.ArrayList;
import java.util.Date;

import sk.quavania.android.purchase.entities.Performance.PayOption;
import sk.quavania.android.purchase.entities.basket.Discount;
import sk.quavania.android.purchase.entities.basket.PartnerDiscount;
import sk.quavania.android.purchase.entities.basket.Seat;

/**
 * The buyer's basket as the last basket answer left it, built by {@link BasketBuilder}, plus the
 * pay option chosen on this device.
 */
public class Basket {

    /**
     * Never null: BasketBuilder passes an empty list when there is no answer.
     */
    private ArrayList<BasketItem> basketItems;
    private String pseudoUserGuid;
    private int reservationId;
    private ArrayList<Discount> discounts;
    private ArrayList<PartnerDiscount> partnerDiscounts;
    /**
     * When the answer this basket was built from arrived; the items' SecondsElapsed count up to
     * this moment.
     */
    private long createTime;
    private PayOption payOption;
    /**
     * Set only from outside through setExpired. No method of this class reads it.
     */
    private boolean expired;

    Basket(ArrayList<BasketItem> basketItems, String pseudoUserGuid, int reservationId,
           ArrayList<Discount> discounts, ArrayList<PartnerDiscount> partnerDiscounts) {
        this.basketItems = basketItems;
        this.pseudoUserGuid = pseudoUserGuid;
        this.reservationId = reservationId;
        this.discounts = discounts;
        this.partnerDiscounts = partnerDiscounts;
        // Taken at construction. This is the moment the answer arrived, because BasketBuilder
        // builds the basket right after receiving it.
        this.createTime = System.currentTimeMillis();
    }

    public ArrayList<BasketItem> getBasketItems() {
        return basketItems;
    }

    @Nullable
    public BasketItem getBasketItemById(int id) {
        // Linear search that returns the first item with the id.
        for (BasketItem basketItem : basketItems) {
            if (basketItem.getId() == id) {
                return basketItem;
            }
        }
        return null;
    }

    /**
     * The item that holds the given venue seat; items without a seat never match.
     */
    @Nullable
    public BasketItem getBasketItemBySeat(Seat seat) {
        if (seat == null) {
            return null;
        }
        for (BasketItem basketItem : basketItems) {
            // Unnumbered items are skipped because they have no venue seat id to compare.
            if (!basketItem.isNseat() && basketItem.getVenueSeatId() == seat.getId()) {
                return basketItem;
            }
        }
        return null;
    }

    public String getPseudoUserGuid() {
        return pseudoUserGuid;
    }

    /**
     * 0 when the basket is held under no reservation.
     */
    public int getReservationId() {
        return reservationId;
    }

    public PayOption getPayOption() {
        return payOption;
    }

    public void setPayOption(PayOption payOption) {
        this.payOption = payOption;
    }

    /**
     * The moment the reservation runs out: BasketController.BASKET_VALIDITY_TIME after the last
     * change of the basket, which is the arrival of this answer less the smallest SecondsElapsed
     * of its items. For example, an answer that arrived at 12:00:00 with items changed 60 and 200
     * seconds before gives 12:17:00. Null for an empty basket, which does not expire.
     */
    @Nullable
    public Date getValidity() {
        if (basketItems.isEmpty()) {
            return null;
        }
        // The loop above runs only for a non-empty list, so the minimum always comes from a real
        // item.
        int minSecondsElapsed = Integer.MAX_VALUE;
        for (BasketItem basketItem : basketItems) {
            minSecondsElapsed = Math.min(minSecondsElapsed, basketItem.getSecondsElapsed());
        }
        // Multiplying by 1000L switches the arithmetic to long, so large second counts do not
        // overflow int.
        return new Date(createTime - minSecondsElapsed * 1000L + BasketController.BASKET_VALIDITY_TIME);
    }

    public boolean isExpired() {
        return expired;
    }

    public void setExpired(boolean expired) {
        this.expired = expired;
    }

    public ArrayList<PartnerDiscount> getPartnerDiscounts() {
        return partnerDiscounts;
    }

    @Nullable
    public PartnerDiscount getPartnerDiscountByProjectId(int projectId) {
        // Returns the first partner discount for the project, or null if there is none.
        for (PartnerDiscount partnerDiscount : partnerDiscounts) {
            if (partnerDiscount.getProjectId() == projectId) {
                return partnerDiscount;
            }
        }
        return null;
    }

    /**
     * The discounts offered for the item's price category; empty for an item without one.
     */
    public ArrayList<Discount> getAvailableDiscounts(BasketItem basketItem) {
        ArrayList<Discount> availableDiscounts = new ArrayList<>();
        // With no item or no price category there is nothing to match, so an empty list is
        // returned rather than null.
        if (basketItem == null || basketItem.getPriceCategory() == null) {
            return availableDiscounts;
        }
        for (Discount discount : discounts) {
            // Matching is by category ID. The discounts in this list have no other link to an
            // item.
            if (discount.getIdPriceCategory() == basketItem.getPriceCategory().getID()) {
                availableDiscounts.add(discount);
            }
        }
        return availableDiscounts;
    }

    public boolean hasBasketItemAvailableDiscounts(BasketItem basketItem) {
        return !getAvailableDiscounts(basketItem).isEmpty();
    }

    /**
     * The sum of the item prices formatted like {@link BasketItem#getPriceFormatted()}, e.g.
     * "22.5 €"; "0.0 €" for an empty basket.
     */
    public String getPriceTotalFormatted() {
        // Summed as float and printed with String.valueOf, so nothing is rounded. Prices 12.5 and
        // 10 give "22.5".
        float total = 0;
        for (BasketItem basketItem : basketItems) {
            total += basketItem.getPrice();
        }
        return String.valueOf(total) + " " + BasketController.getCurrency().getSymbol();
    }
}
