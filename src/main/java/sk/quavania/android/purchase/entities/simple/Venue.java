/*
 * A parcelable venue record of ids, name and address texts, and coordinates, filled through
 * setters. writeToParcel and the Parcel constructor move all eight fields in the same fixed order,
 * two ints, four strings and then two doubles. The type is used both inside events and inside
 * ticket packages, where it is nested through writeParcelable.
 */
package sk.quavania.android.purchase.entities.simple;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A venue as the host app gets it with events and ticket packages.
 */
public class Venue implements Parcelable {

    private int id;
    /**
     * This id is separate from id. TicketsObjectBuilder never sets it, so built venues carry 0
     * here.
     */
    private int buildingId;
    private String name;
    private String address;
    private String city;
    private String postalCode;
    /**
     * The coordinates are plain doubles with no unset marker. An unset venue reads 0.0 and 0.0,
     * which cannot be told apart from a real point at those values.
     */
    private double latitude;
    private double longitude;

    public Venue() {}

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getBuildingId() {
        return buildingId;
    }

    public void setBuildingId(int buildingId) {
        this.buildingId = buildingId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getPostalCode() {
        return postalCode;
    }

    public void setPostalCode(String postalCode) {
        this.postalCode = postalCode;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order is two ints, four strings and two doubles. The constructor reads in
        // exactly this order, and any change must be made on both sides.
        dest.writeInt(this.id);
        dest.writeInt(this.buildingId);
        dest.writeString(this.name);
        dest.writeString(this.address);
        dest.writeString(this.city);
        dest.writeString(this.postalCode);
        dest.writeDouble(this.latitude);
        dest.writeDouble(this.longitude);
    }

    /**
     * Mirrors writeToParcel field by field.
     */
    protected Venue(Parcel in) {
        // Null strings survive the round trip, because writeString and readString both handle
        // null.
        this.id = in.readInt();
        this.buildingId = in.readInt();
        this.name = in.readString();
        this.address = in.readString();
        this.city = in.readString();
        this.postalCode = in.readString();
        this.latitude = in.readDouble();
        this.longitude = in.readDouble();
    }

    /**
     * TicketPerformance reaches this creator through readParcelable and Venue's class loader.
     */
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
