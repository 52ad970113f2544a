/*
 * Holds an optional service that Jackson reads from JSON and that travels as a Parcelable. The
 * JSON keys are given in their own spelling and mapped to English field names. The parcel order is
 * the three int ids, the name and then the float price. The parcel constructor reads the same
 * sequence, so changing one order without the other scrambles the fields. All values are set once,
 * either by Jackson or by the parcel constructor.
 */
package sk.quavania.android.purchase.entities.basket;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A service a basket item may take; its three ids address it in basket/SetOptionalService.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class OptionalService implements Parcelable {

    /**
     * None of the three ids has a default, so a missing key gives 0 for any of them.
     */
    @JsonProperty("ID_Predstavenie_Sluzba")
    private int idPerformanceService;
    @JsonProperty("ID_Kategoria_Sluzba")
    private int idSeatCategoryService;
    @JsonProperty("ID_Sektor_Sluzba")
    private int idSectorService;
    @JsonProperty("Name")
    private String name;
    /**
     * Stored as a float, so prices are binary approximations. For example, 0.1 is not held
     * exactly.
     */
    @JsonProperty("Cena")
    private float price;

    public OptionalService() {}

    public int getIdPerformanceService() {
        return idPerformanceService;
    }

    public int getIdSeatCategoryService() {
        return idSeatCategoryService;
    }

    public int getIdSectorService() {
        return idSectorService;
    }

    public String getName() {
        return name;
    }

    public float getPrice() {
        return price;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The three ids go first in this fixed order, then the name and the price.
        dest.writeInt(this.idPerformanceService);
        dest.writeInt(this.idSeatCategoryService);
        dest.writeInt(this.idSectorService);
        dest.writeString(this.name);
        dest.writeFloat(this.price);
    }

    /**
     * Mirrors writeToParcel field by field.
     */
    protected OptionalService(Parcel in) {
        // Reads exactly what writeToParcel wrote: three ints, a string, then a float.
        this.idPerformanceService = in.readInt();
        this.idSeatCategoryService = in.readInt();
        this.idSectorService = in.readInt();
        this.name = in.readString();
        this.price = in.readFloat();
    }

    public static final Parcelable.Creator<OptionalService> CREATOR = new Parcelable.Creator<OptionalService>() {
        @Override
        public OptionalService createFromParcel(Parcel source) {
            return new OptionalService(source);
        }

        @Override
        public OptionalService[] newArray(int size) {
            return new OptionalService[size];
        }
    };
}
