/*
 * Jackson target for one discount offered in a basket answer. It has only getters, and unknown
 * keys are dropped.
 */
package sk.quavania.android.purchase.entities.basket;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A discount the basket answer offers for the items of one price category.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Discount {

    /**
     * The discount's own id, kept apart from the price category id below. A missing key gives 0.
     */
    @JsonProperty("ID_Discount")
    private int idDiscount;
    @JsonProperty("Name")
    private String name;
    /**
     * The price category whose items may take this discount.
     */
    @JsonProperty("ID_Price_Kategory")
    private int idPriceCategory;

    public Discount() {}

    public int getIdDiscount() {
        return idDiscount;
    }

    public String getName() {
        return name;
    }

    public int getIdPriceCategory() {
        return idPriceCategory;
    }
}
