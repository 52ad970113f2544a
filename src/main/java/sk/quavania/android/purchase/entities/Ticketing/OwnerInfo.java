/*
 * Holds one name/value pair that Jackson reads from JSON and that travels as a Parcelable. The
 * parcel holds the two strings, name first and then value, and the parcel constructor reads them
 * back in that order. Either string may be null, both when it comes from JSON and after parceling.
 */
package sk.quavania.android.purchase.entities.Ticketing;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * One line of information about a ticket's owner, e.g. name "Holder" and value "Jane Doe".
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class OwnerInfo implements Parcelable {

    @JsonProperty("Name")
    private String name;
    @JsonProperty("Value")
    private String value;

    public OwnerInfo() {}

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Name goes first, then value. The parcel constructor relies on this order.
        dest.writeString(this.name);
        dest.writeString(this.value);
    }

    /**
     * Reads name then value, matching writeToParcel. Swapping the two reads would swap the fields
     * without any error.
     */
    protected OwnerInfo(Parcel in) {
        this.name = in.readString();
        this.value = in.readString();
    }

    /**
     * Parcel uses this creator to rebuild single objects and typed lists. newArray only allocates
     * an array of empty slots.
     */
    public static final Parcelable.Creator<OwnerInfo> CREATOR = new Parcelable.Creator<OwnerInfo>() {
        @Override
        public OwnerInfo createFromParcel(Parcel source) {
            return new OwnerInfo(source);
        }

        @Override
        public OwnerInfo[] newArray(int size) {
            return new OwnerInfo[size];
        }
    };
}
