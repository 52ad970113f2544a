/*
 * A named, priced service attached to a price category. Jackson fills it from Name, Price and
 * Description, ignoring other fields, and it is read-only afterwards. It can be passed in a
 * parcel, where writeToParcel and the Parcel constructor keep the same field order.
 */
package sk.quavania.android.purchase.entities.Performance;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A service every ticket of a price category includes, shown with the basket item.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class MandatoryService implements Parcelable {

    @JsonProperty("Name")
    private String name;
    @JsonProperty("Price")
    private float price;
    @JsonProperty("Description")
    private String description;

    /**
     * Jackson needs this no-argument constructor. There are no setters, so the fields are filled
     * only from JSON or a parcel.
     */
    public MandatoryService() {}

    public String getName() {
        return name;
    }

    public float getPrice() {
        return price;
    }

    public String getDescription() {
        return description;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The fields are written in a fixed order: name, price, description. The Parcel
        // constructor must read them back in exactly this order.
        dest.writeString(this.name);
        dest.writeFloat(this.price);
        dest.writeString(this.description);
    }

    protected MandatoryService(Parcel in) {
        this.name = in.readString();
        this.price = in.readFloat();
        this.description = in.readString();
    }

    /**
     * Also used by PriceCategory to read its list of mandatory services from a parcel.
     */
    public static final Parcelable.Creator<MandatoryService> CREATOR = new Parcelable.Creator<MandatoryService>() {
        @Override
        public MandatoryService createFromParcel(Parcel source) {
            return new MandatoryService(source);
        }

        @Override
        public MandatoryService[] newArray(int size) {
            return new MandatoryService[size];
        }
    };
}
