/*
 * Gathers the values of the buy request through setters, and getContent turns them into the
 * request's JSON body. The terms are kept as raw JSON text without braces and are parsed only when
 * the body is built. That is also the only point where malformed terms show up.
 */
package sk.quavania.android.purchase.basket;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Collects what the BasketBuy request sends and makes its JSON body.
 */
public class BuyBasketContentHolder {

    /**
     * All values stay null until their setters are called.
     */
    private String cardPayOptionId;
    private String pickupTypeId;
    private String specialTermsAcceptElementsValues;
    private String email;

    public BuyBasketContentHolder() {}

    public void setCardPayOptionId(String cardPayOptionId) {
        this.cardPayOptionId = cardPayOptionId;
    }

    public void setPickupTypeId(String pickupTypeId) {
        this.pickupTypeId = pickupTypeId;
    }

    /**
     * The accepted terms as the inside of a JSON object without the braces, e.g.
     * {@code "terms":true, "newsletter":false}.
     */
    public void setSpecialTermsAcceptElementsValues(String specialTermsAcceptElementsValues) {
        this.specialTermsAcceptElementsValues = specialTermsAcceptElementsValues;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    /**
     * The request body, e.g. {@code {"CardPayOptionId":"1","PickupTypeId":"1","Email":"a@b.c",
     * "SpecialTermsAcceptElements":{"terms":true,"newsletter":false}}}. A value not set is left
     * out, except the terms, which are an empty object then.
     *
     * @throws IllegalStateException when the terms values do not form a JSON object
     */
    public String getContent() {
        try {
            JSONObject content = new JSONObject();
            // org.json's put removes the key when given a null value, which is why unset values
            // are left out of the body.
            content.put("CardPayOptionId", cardPayOptionId);
            content.put("PickupTypeId", pickupTypeId);
            content.put("Email", email);
            // Null terms become "{}", so the body always carries the terms object.
            String terms = specialTermsAcceptElementsValues != null ? specialTermsAcceptElementsValues : "";
            // Parsed as JSON text: a fragment that does not form an object after wrapping in
            // braces throws JSONException here.
            content.put("SpecialTermsAcceptElements", new JSONObject("{" + terms + "}"));
            return content.toString();
        } catch (JSONException e) {
            // The checked exception becomes an unchecked one, so callers of getContent need no try
            // block.
            throw new IllegalStateException("Special terms values don't form a JSON object: " + specialTermsAcceptElementsValues, e);
        }
    }
}
