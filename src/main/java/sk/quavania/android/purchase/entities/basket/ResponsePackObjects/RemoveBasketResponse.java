/*
 * Adds no fields. The basket, which may now be empty, is parsed by BasketResponse.
 */
package sk.quavania.android.purchase.entities.basket.ResponsePackObjects;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * The basket answer to basket/EmptyBasket.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class RemoveBasketResponse extends BasketResponse {

    public RemoveBasketResponse() {}
}
