/*
 * Jackson target for one sector of the layout, holding its id and price categories in public
 * fields.
 */
package sk.quavania.android.purchase.entities.basket.ResponsePackObjects.VenueLayout;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;

/**
 * A sector of the venue layout (venue/SimpleVenue), the seats grouped by price category and row.
 * An unnumbered sector has no price categories.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class VenueLayoutSector {

    @JsonProperty("ID")
    public int id;
    /**
     * No default: it is null when the key is missing, so both null and empty must be handled.
     */
    @JsonProperty("PriceCategories")
    public ArrayList<VenueLayoutPriceCategory> priceCategories;

    public VenueLayoutSector() {}
}
