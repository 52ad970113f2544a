/*
 * Adds no fields. BasketResponse parses the basket returned after the count is set.
 */
package sk.quavania.android.purchase.entities.basket.ResponsePackObjects;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * The basket answer to basket/SetNSeats.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class SetNSeatsResponse extends BasketResponse {

    public SetNSeatsResponse() {}
}
