/*
 * Holds one seat of the layout: its position, row, label and colour are fixed at construction.
 * Only the available and selected flags can change, through their setters. Equality and the hash
 * use the id alone, so flipping either flag never moves a seat within a HashMap or HashSet.
 */
package sk.quavania.android.purchase.entities.basket;

/**
 * A seat of the venue layout as BasketController keeps it: position, row and label, the colour of
 * its price category, and whether it is free and whether the buyer has selected it. Two seats are
 * equal when their ids are, so a seat works as a HashMap key.
 */
public class Seat {

    private int id;
    private float x;
    private float y;
    private String row;
    private String label;
    private int color;
    /**
     * Changed through setAvailable after construction. It is not part of equality.
     */
    private boolean available;
    /**
     * Not a constructor argument, so every new seat starts unselected.
     */
    private boolean selected;

    public Seat(int id, float x, float y, String row, String label, int color, boolean available) {
        this.id = id;
        this.x = x;
        this.y = y;
        this.row = row;
        this.label = label;
        this.color = color;
        this.available = available;
    }

    public int getId() {
        return id;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }

    public String getRow() {
        return row;
    }

    public String getLabel() {
        return label;
    }

    public int getColor() {
        return color;
    }

    public boolean isAvailable() {
        return available;
    }

    public void setAvailable(boolean available) {
        this.available = available;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        // Position, label and flags are ignored. Two Seat objects with id 42 are equal even if one
        // is selected.
        return obj instanceof Seat && ((Seat) obj).id == id;
    }

    @Override
    public int hashCode() {
        // Uses the id as the hash, which matches equals.
        return id;
    }
}
