/*
 * Holds one venue read by Jackson: two integer ids, name, address, postal code, a nested City and
 * coordinates. It travels between Android components as a Parcelable. The parcel order is id,
 * idOut, name, address, postalCode, city, latitude and longitude, and the parcel constructor reads
 * them in that order. The City is written as a nested Parcelable with its class name, so reading
 * it needs City's class loader. Nothing changes a venue after it is parsed.
 */
package sk.quavania.android.purchase.entities.Venue;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Venue implements Parcelable {

    @JsonProperty("ID")
    private int id;
    /**
     * A second integer id, kept apart from id. Both are carried through the parcel.
     */
    @JsonProperty("ID_Out")
    private int idOut;
    @JsonProperty("Name")
    private String name;
    @JsonProperty("Address")
    private String address;
    @JsonProperty("PostalCode")
    private String postalCode;
    /**
     * Null when the JSON has no "City". writeParcelable and readParcelable carry the null through.
     */
    @JsonProperty("City")
    private City city;
    /**
     * Primitive double fields: missing coordinates read as 0.0, which looks the same as a real
     * position of 0, 0.
     */
    @JsonProperty("Latitude")
    private double latitude;
    @JsonProperty("Longitude")
    private double longitude;

    public Venue() {}

    public int getID() {
        return id;
    }

    public int getID_Out() {
        return idOut;
    }

    public String getName() {
        return name;
    }

    public String getAddress() {
        return address;
    }

    public String getPostalCode() {
        return postalCode;
    }

    public City getCity() {
        return city;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.id);
        dest.writeInt(this.idOut);
        dest.writeString(this.name);
        dest.writeString(this.address);
        dest.writeString(this.postalCode);
        // writeParcelable records the object's class name and then its fields, which is why the
        // reader needs a class loader.
        dest.writeParcelable(this.city, flags);
        dest.writeDouble(this.latitude);
        dest.writeDouble(this.longitude);
    }

    /**
     * Mirrors writeToParcel field by field.
     */
    protected Venue(Parcel in) {
        this.id = in.readInt();
        this.idOut = in.readInt();
        this.name = in.readString();
        this.address = in.readString();
        this.postalCode = in.readString();
        // The class loader from City lets Parcel find City.CREATOR. The system loader could miss
        // app classes.
        this.city = in.readParcelable(City.class.getClassLoader());
        this.latitude = in.readDouble();
        this.longitude = in.readDouble();
    }

    public static final Parcelable.Creator<Venue> CREATOR = new Parcelable.Creator<Venue>() {
        @Override
        public Venue createFromParcel(Parcel source) {
            return new Venue(source);
        }

        @Override
        public Venue[] newArray(int size) {
            return new Venue[size];
        }
    };
}
