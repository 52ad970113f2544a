/*
 * Jackson target for one price category of a sector layout: its id and its rows of seats. The
 * fields are public and are read directly.
 */
package sk.quavania.android.purchase.entities.basket.ResponsePackObjects.VenueLayout;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;

@JsonIgnoreProperties(ignoreUnknown = true)
public class VenueLayoutPriceCategory {

    @JsonProperty("ID")
    public int id;
    /**
     * No default, so this stays null when "Rows" is missing.
     */
    @JsonProperty("Rows")
    public ArrayList<VenueLayoutRow> rows;

    public VenueLayoutPriceCategory() {}
}
