/*
 * Adds no fields. It only gives this answer its own type, and BasketResponse parses the whole
 * basket.
 */
package sk.quavania.android.purchase.entities.basket.ResponsePackObjects;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * The basket answer to basket/SetPartnerDiscount.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class PartnerDiscountResponse extends BasketResponse {

    public PartnerDiscountResponse() {}
}
