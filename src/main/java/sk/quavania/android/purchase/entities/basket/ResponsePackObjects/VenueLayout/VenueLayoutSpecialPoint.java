/*
 * Holds a position and a row name, set once by the constructor. Only the row name has a getter.
 */
package sk.quavania.android.purchase.entities.basket.ResponsePackObjects.VenueLayout;

/**
 * A labelled point of the seat map that is not a seat: BasketController makes one per row, at the
 * row's position and named after it.
 */
public class VenueLayoutSpecialPoint {

    private float x;
    private float y;
    private String rowName;

    public VenueLayoutSpecialPoint(float x, float y, String rowName) {
        this.x = x;
        this.y = y;
        this.rowName = rowName;
    }

    public String getRowName() {
        return rowName;
    }
}
