/*
 * Jackson target for one seat of the layout: its id, label, position and availability. There are
 * only getters, so the values stay fixed once parsed.
 */
package sk.quavania.android.purchase.entities.basket.ResponsePackObjects.VenueLayout;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class VenueLayoutSeat {

    @JsonProperty("ID")
    private int id;
    @JsonProperty("Name")
    private String name;
    @JsonProperty("X")
    private float x;
    @JsonProperty("Y")
    private float y;
    /**
     * A primitive boolean: a seat without "Available" reads as taken (false).
     */
    @JsonProperty("Available")
    private boolean available;

    public VenueLayoutSeat() {}

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }

    public boolean isAvailable() {
        return available;
    }
}
