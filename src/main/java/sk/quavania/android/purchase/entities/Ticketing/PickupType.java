/*
 * Holds a pickup type's numeric id and name, read by Jackson and passed along as a Parcelable. The
 * parcel is the int id followed by the name string, and the parcel constructor reads them in the
 * same order.
 */
package sk.quavania.android.purchase.entities.Ticketing;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class PickupType implements Parcelable {

    @JsonProperty("ID")
    private int id;
    @JsonProperty("Name")
    private String name;

    public PickupType() {}

    public int getID() {
        return id;
    }

    public String getName() {
        return name;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The id is written first as an int, then the name as a string.
        dest.writeInt(this.id);
        dest.writeString(this.name);
    }

    /**
     * Must read the int before the string. A different order would misread the parcel data.
     */
    protected PickupType(Parcel in) {
        this.id = in.readInt();
        this.name = in.readString();
    }

    public static final Parcelable.Creator<PickupType> CREATOR = new Parcelable.Creator<PickupType>() {
        @Override
        public PickupType createFromParcel(Parcel source) {
            return new PickupType(source);
        }

        @Override
        public PickupType[] newArray(int size) {
            return new PickupType[size];
        }
    };
}
