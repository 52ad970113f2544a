/*
 * Holds a city name that Jackson reads from "Name" and that travels as a Parcelable of one string.
 * Venue nests a City inside its own parcel.
 */
package sk.quavania.android.purchase.entities.Venue;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class City implements Parcelable {

    @JsonProperty("Name")
    private String name;

    public City() {}

    public String getName() {
        return name;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The name is the whole parcel payload, and it may be null.
        dest.writeString(this.name);
    }

    protected City(Parcel in) {
        this.name = in.readString();
    }

    /**
     * Venue's parcel constructor rebuilds its City through readParcelable, which finds this
     * creator through City's class loader.
     */
    public static final Parcelable.Creator<City> CREATOR = new Parcelable.Creator<City>() {
        @Override
        public City createFromParcel(Parcel source) {
            return new City(source);
        }

        @Override
        public City[] newArray(int size) {
            return new City[size];
        }
    };
}
