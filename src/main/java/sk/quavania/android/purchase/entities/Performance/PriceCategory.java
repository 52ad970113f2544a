/*
 * A price category of a performance, filled by Jackson from ID, Name, Price, Color and
 * MandatoryServices, with unknown fields ignored. It can be passed in a parcel, including its
 * nested services. equals and hashCode use only the ID, so two separately created copies count as
 * the same category in lookups and hash-based collections. getMandatoryServices replaces a null
 * list with an empty one, because JSON or a parcel can leave it null.
 */
package sk.quavania.android.purchase.entities.Performance;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;

/**
 * Price category of a performance. Two categories are equal when their IDs are, so that copies
 * from different parses (or parcels) find the same entry when used as HashMap keys.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class PriceCategory implements Parcelable {

    @JsonProperty("ID")
    private int id;
    @JsonProperty("Name")
    private String name;
    @JsonProperty("Price")
    private float price;
    /**
     * "#RRGGBB".
     */
    @JsonProperty("Color")
    private String color;
    @JsonProperty("MandatoryServices")
    private ArrayList<MandatoryService> mandatoryServices = new ArrayList<>();

    /**
     * Jackson needs this no-argument constructor. There are no setters.
     */
    public PriceCategory() {}

    public int getID() {
        return id;
    }

    public String getName() {
        return name;
    }

    public float getPrice() {
        return price;
    }

    public String getColor() {
        return color;
    }

    /**
     * Never null: a null list from JSON or a parcel is replaced by an empty one.
     */
    public ArrayList<MandatoryService> getMandatoryServices() {
        // The empty list is stored in the field, so later calls return that same list.
        if (mandatoryServices == null)
            mandatoryServices = new ArrayList<>();
        return mandatoryServices;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        // Only the id is compared: two categories with the same id but different names or prices
        // are equal.
        return obj instanceof PriceCategory && ((PriceCategory) obj).id == id;
    }

    @Override
    public int hashCode() {
        // Uses the id, as equals does, so equal categories always have equal hashes.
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
        dest.writeFloat(this.price);
        dest.writeString(this.color);
        // The services are written with the typed-list form, which the constructor reads back with
        // MandatoryService.CREATOR. A null list comes back as null.
        dest.writeTypedList(this.mandatoryServices);
    }

    /**
     * Mirrors writeToParcel field by field.
     */
    protected PriceCategory(Parcel in) {
        this.id = in.readInt();
        this.name = in.readString();
        this.price = in.readFloat();
        this.color = in.readString();
        // Read order must match writeToParcel: id, name, price, color, services.
        this.mandatoryServices = in.createTypedArrayList(MandatoryService.CREATOR);
    }

    /**
     * Android uses this field to rebuild a PriceCategory from a parcel.
     */
    public static final Parcelable.Creator<PriceCategory> CREATOR = new Parcelable.Creator<PriceCategory>() {
        @Override
        public PriceCategory createFromParcel(Parcel source) {
            return new PriceCategory(source);
        }

        @Override
        public PriceCategory[] newArray(int size) {
            return new PriceCategory[size];
        }
    };
}
