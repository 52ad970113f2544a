/*
 * Jackson target for the payment URL and order id. It has no setters and no parcel support.
 */
package sk.quavania.android.purchase.entities.Ticketing;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The answer to basket/BasketBuy: the order and the page where it is paid.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class QuickbuyResponse {

    @JsonProperty("UrlToPay")
    private String urlToPay;
    /**
     * A missing "OrderId" leaves this at 0, and a missing "UrlToPay" leaves the URL null.
     */
    @JsonProperty("OrderId")
    private int orderId;

    public QuickbuyResponse() {}

    public String getUrlToPay() {
        return urlToPay;
    }

    public int getOrderId() {
        return orderId;
    }
}
