/*
 * Turns each kind of basket answer into a new Basket. The public overloads all pass their
 * response, as a BasketResponse, to buildBasket. buildBasket converts every backend item with
 * buildBasketItem, which looks up the seat, price category and sector in BasketController and
 * finds the item's discount in the answer's discount list. It then copies over the pay option
 * chosen in the previous basket.
 */
package sk.quavania.android.purchase.basket;

import java.util.ArrayList;

import sk.quavania.android.purchase.entities.Performance.PriceCategory;
import sk.quavania.android.purchase.entities.Performance.Sector;
import sk.quavania.android.purchase.entities.basket.BasketItemBackend;
import sk.quavania.android.purchase.entities.basket.Discount;
import sk.quavania.android.purchase.entities.basket.PartnerDiscount;
import sk.quavania.android.purchase.entities.basket.Seat;
import sk.quavania.android.purchase.entities.basket.ResponsePackObjects.AddSeatResponse;
import sk.quavania.android.purchase.entities.basket.ResponsePackObjects.BasketResponse;
import sk.quavania.android.purchase.entities.basket.ResponsePackObjects.PartnerDiscountResponse;
import sk.quavania.android.purchase.entities.basket.ResponsePackObjects.RemoveBasketResponse;
import sk.quavania.android.purchase.entities.basket.ResponsePackObjects.SetNSeatsResponse;

/**
 * Builds a {@link Basket} from a basket answer. A null answer (e.g. NoRecords for an empty basket)
 * gives an empty basket. The previous basket, when given, passes on its pay option. The items'
 * seats, price categories and sectors are looked up in BasketController, so a basket with items
 * can be built only once the controller is initialised.
 */
public class BasketBuilder {

    /**
     * Only static methods are used, so no instances are made.
     */
    private BasketBuilder() {}

    public static Basket build(RemoveBasketResponse response, Basket previous) {
        return buildBasket(response, previous);
    }

    public static Basket build(AddSeatResponse response, Basket previous) {
        return buildBasket(response, previous);
    }

    public static Basket build(SetNSeatsResponse response, Basket previous) {
        return buildBasket(response, previous);
    }

    public static Basket build(PartnerDiscountResponse response, Basket previous) {
        return buildBasket(response, previous);
    }

    private static Basket buildBasket(BasketResponse response, Basket previous) {
        Basket basket;
        if (response == null) {
            // Empty basket: no guid, reservation 0 and empty lists. Basket's loops and getValidity
            // can therefore run without null checks.
            basket = new Basket(new ArrayList<BasketItem>(), null, 0, new ArrayList<Discount>(), new ArrayList<PartnerDiscount>());
        } else {
            ArrayList<BasketItem> basketItems = new ArrayList<>();
            for (BasketItemBackend basketItemBackend : response.getItems()) {
                // Each item gets the same discount list of the answer, from which findDiscount
                // picks its own entry.
                basketItems.add(buildBasketItem(basketItemBackend, response.getDiscounts()));
            }
            // The discount lists are copied, so later changes to the response's lists do not reach
            // the basket.
            basket = new Basket(basketItems, response.getPseudoUserGuid(), response.getReservationId(),
                    new ArrayList<>(response.getDiscounts()), new ArrayList<>(response.getPartnerDiscounts()));
        }

        // The pay option is chosen on the device and not sent back in the answer. Without this
        // step, every new answer would clear the buyer's choice.
        if (previous != null) {
            basket.setPayOption(previous.getPayOption());
        }
        return basket;
    }

    /**
     * A venue seat id of 0 marks an unnumbered item, which has no seat.
     */
    private static BasketItem buildBasketItem(BasketItemBackend basketItemBackend, ArrayList<Discount> discounts) {
        Seat seat = null;
        // The seat is looked up only for numbered items. An id of 0 leaves seat null, which Basket
        // treats as an unnumbered item.
        if (basketItemBackend.getIdPlaceStage() != 0) {
            seat = BasketController.getSeatById(basketItemBackend.getIdPlaceStage());
        }
        PriceCategory priceCategory = BasketController.getPriceCategoryById(basketItemBackend.getIdPriceCategory());
        Sector sector = BasketController.getSectorById(basketItemBackend.getIdSector());
        Discount discount = findDiscount(basketItemBackend, discounts);

        return BasketItem.build(basketItemBackend, seat, priceCategory, sector, discount);
    }

    /**
     * The item's discount among the answer's discounts; null when it has none (0).
     */
    private static Discount findDiscount(BasketItemBackend basketItemBackend, ArrayList<Discount> discounts) {
        // Returns the first discount whose id equals the item's id, or null if none matches.
        for (Discount discount : discounts) {
            if (discount.getIdDiscount() == basketItemBackend.getIdDiscount()) {
                return discount;
            }
        }
        return null;
    }
}
