/*
 * A pay method the buyer can choose, filled by Jackson from ID, Name, Description and Icons, with
 * unknown fields ignored. It can be passed in a parcel, where writeToParcel and the Parcel
 * constructor keep the same field order. A parcel or JSON can leave the icon list null, which
 * getIcons replaces with an empty list.
 */
package sk.quavania.android.purchase.entities.Performance;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;

/**
 * Fields of the answer that are not mapped here are skipped instead of failing the parse.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class PayOption implements Parcelable {

    @JsonProperty("ID")
    private int id;
    @JsonProperty("Name")
    private String name;
    @JsonProperty("Description")
    private String description;
    /**
     * Icon file names, e.g. "card.png".
     */
    @JsonProperty("Icons")
    private ArrayList<String> icons = new ArrayList<>();

    /**
     * Jackson needs this no-argument constructor. The fields are filled only from JSON or a
     * parcel.
     */
    public PayOption() {}

    public int getID() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    /**
     * Never null: a null list from JSON or a parcel is replaced by an empty one.
     */
    public ArrayList<String> getIcons() {
        if (icons == null)
            icons = new ArrayList<>();
        return icons;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.id);
        dest.writeString(this.name);
        dest.writeString(this.description);
        // A null list is written as a null marker, and createStringArrayList then returns null.
        // getIcons covers that case.
        dest.writeStringList(this.icons);
    }

    /**
     * Mirrors writeToParcel field by field.
     */
    protected PayOption(Parcel in) {
        this.id = in.readInt();
        this.name = in.readString();
        this.description = in.readString();
        // Read order must match writeToParcel: id, name, description, icons.
        this.icons = in.createStringArrayList();
    }

    /**
     * Android uses this field to rebuild a PayOption from a parcel.
     */
    public static final Parcelable.Creator<PayOption> CREATOR = new Parcelable.Creator<PayOption>() {
        @Override
        public PayOption createFromParcel(Parcel source) {
            return new PayOption(source);
        }

        @Override
        public PayOption[] newArray(int size) {
            return new PayOption[size];
        }
    };
}
