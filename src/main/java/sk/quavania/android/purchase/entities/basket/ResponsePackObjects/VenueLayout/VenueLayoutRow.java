/*
 * Jackson target for one row: its name, its label position and its seats. The name and coordinates
 * are private with getters, while seats is a public field.
 */
package sk.quavania.android.purchase.entities.basket.ResponsePackObjects.VenueLayout;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;

/**
 * A row of seats; x and y place the row's label on the seat map.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class VenueLayoutRow {

    @JsonProperty("Name")
    private String name;
    @JsonProperty("X")
    private float x;
    @JsonProperty("Y")
    private float y;
    /**
     * Public and without a default, so a missing "Seats" leaves it null. Callers must check for
     * null before iterating.
     */
    @JsonProperty("Seats")
    public ArrayList<VenueLayoutSeat> seats;

    public VenueLayoutRow() {}

    public String getName() {
        return name;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }
}
