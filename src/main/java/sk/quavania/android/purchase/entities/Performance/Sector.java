/*
 * Holds one performance sector that Jackson reads from JSON and that Android passes between
 * components as a Parcelable. The parcel carries the fields in a fixed order: id, name, the nSeat
 * flag as one byte, then the PriceCategory list. The parcel constructor reads them back in that
 * same order. Nothing changes a sector after it is built except the lazy list replacement in
 * getPriceCategories. Identity rests on the id alone, so the name, the flag and the categories
 * take no part in equality.
 */
package sk.quavania.android.purchase.entities.Performance;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;

/**
 * Sector of a performance. Two sectors are equal when their IDs are, so that copies from
 * different parses (or parcels) find the same entry when used as HashMap keys.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Sector implements Parcelable {

    @JsonProperty("ID")
    private int id;
    @JsonProperty("Name")
    private String name;
    /**
     * True for an unnumbered sector, where tickets are taken by count, not by seat.
     */
    @JsonProperty("NSeat")
    private boolean nSeat;
    @JsonProperty("PriceCategories")
    private ArrayList<PriceCategory> priceCategories = new ArrayList<>();

    public Sector() {}

    public int getID() {
        return id;
    }

    public String getName() {
        return name;
    }

    public boolean isNSeat() {
        return nSeat;
    }

    /**
     * Never null: a null list from JSON or a parcel is replaced by an empty one.
     */
    public ArrayList<PriceCategory> getPriceCategories() {
        // Replacing the null here means callers can iterate the list without a null check.
        if (priceCategories == null)
            priceCategories = new ArrayList<>();
        return priceCategories;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        // Only the id is compared. Two sectors with ID 5 and different names are equal.
        return obj instanceof Sector && ((Sector) obj).id == id;
    }

    @Override
    public int hashCode() {
        // Returns the id itself, which keeps hashCode in line with equals.
        return id;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.id);
        dest.writeString(this.name);
        dest.writeByte(this.nSeat ? (byte) 1 : (byte) 0);
        // A null list is written as a length of -1, and createTypedArrayList turns that back into
        // null.
        dest.writeTypedList(this.priceCategories);
    }

    /**
     * Mirrors writeToParcel field by field.
     */
    protected Sector(Parcel in) {
        this.id = in.readInt();
        this.name = in.readString();
        this.nSeat = in.readByte() != 0;
        this.priceCategories = in.createTypedArrayList(PriceCategory.CREATOR);
    }

    public static final Parcelable.Creator<Sector> CREATOR = new Parcelable.Creator<Sector>() {
        @Override
        public Sector createFromParcel(Parcel source) {
            return new Sector(source);
        }

        @Override
        public Sector[] newArray(int size) {
            return new Sector[size];
        }
    };
}
