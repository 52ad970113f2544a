/*
 * Adds nothing to BasketResponse. Jackson fills the inherited basket fields, and this class only
 * gives these answers a concrete type to parse into.
 */
package sk.quavania.android.purchase.entities.basket.ResponsePackObjects;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * The basket answer to basket/SelectSeats, basket/AddSeats, basket/RemoveSeats and the discount
 * and optional service requests.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class AddSeatResponse extends BasketResponse {

    public AddSeatResponse() {}
}
