/*
 * A single package entry from the "SeasonTickets" list, holding an event name, start date,
 * preformatted date text and price. It is read-only after JSON parsing and is copied through
 * parcels field by field, in a fixed order.
 */
package sk.quavania.android.purchase.entities.basket;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Date;

@JsonIgnoreProperties(ignoreUnknown = true)
public class PackageItem implements Parcelable {

    @JsonProperty("Event_name")
    private String eventName;

    @JsonProperty("Begin")
    private Date begin;

    @JsonProperty("FormattedDatetimeDescription")
    private String formattedDatetimeDescription;

    /**
     * A boxed Float, so a missing price stays null instead of becoming 0.
     */
    @JsonProperty("Price")
    private Float price;

    public String getEventName() {
        return eventName;
    }

    public Date getBegin() {
        return begin;
    }

    public String getFormattedDatetimeDescription() {
        return formattedDatetimeDescription;
    }

    public Float getPrice() {
        return price;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.eventName);
        // A null date is encoded as -1. The reader turns -1 back into null, so a Date whose time
        // is exactly -1 ms would also come back as null.
        dest.writeLong(this.begin != null ? this.begin.getTime() : -1);
        dest.writeString(this.formattedDatetimeDescription);
        // writeValue is used instead of writeFloat so that a null price survives. The constructor
        // casts readValue back to Float.
        dest.writeValue(this.price);
    }

    public PackageItem() {
    }

    protected PackageItem(Parcel in) {
        this.eventName = in.readString();
        long tmpBegin = in.readLong();
        this.begin = tmpBegin == -1 ? null : new Date(tmpBegin);
        this.formattedDatetimeDescription = in.readString();
        this.price = (Float) in.readValue(Float.class.getClassLoader());
    }

    public static final Parcelable.Creator<PackageItem> CREATOR = new Parcelable.Creator<PackageItem>() {
        @Override public PackageItem createFromParcel(Parcel source) {return new PackageItem(source);}

        @Override public PackageItem[] newArray(int size) {return new PackageItem[size];}
    };
}
