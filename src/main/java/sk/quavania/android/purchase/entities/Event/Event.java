/*
 * Event data read by Jackson from the ID and Name fields, with unknown fields ignored. It can also
 * be passed in a parcel. writeToParcel and the Parcel constructor handle the fields in the same
 * order: id, name, then the locality as an enum ordinal. CREATOR rebuilds the object from that
 * data.
 */
package sk.quavania.android.purchase.entities.Event;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import sk.quavania.library.Locality;

/**
 * The event a performance belongs to. The locality is not part of the JSON; it is set by the code
 * that loads the performance and travels only in parcels.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Event implements Parcelable {

    @JsonProperty("ID")
    private int id;
    @JsonProperty("Name")
    private String name;
    /**
     * Kept out of JSON reading and writing, so it stays null until setLocality is called.
     */
    @JsonIgnore
    private Locality locality;

    /**
     * Jackson needs this no-argument constructor to create the object before filling the fields.
     */
    public Event() {}

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Locality getLocality() {
        return locality;
    }

    public void setLocality(Locality locality) {
        this.locality = locality;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.id);
        dest.writeString(this.name);
        // The locality travels as its ordinal, with -1 for null.
        dest.writeInt(this.locality == null ? -1 : this.locality.ordinal());
    }

    /**
     * Mirrors writeToParcel field by field.
     */
    protected Event(Parcel in) {
        this.id = in.readInt();
        this.name = in.readString();
        int tmpLocality = in.readInt();
        // The ordinal is looked up in Locality.values(), so writer and reader must share the same
        // enum order. -1 restores null.
        this.locality = tmpLocality == -1 ? null : Locality.values()[tmpLocality];
    }

    /**
     * Android uses this field to rebuild an Event from a parcel, for example when it is read as a
     * Parcelable extra.
     */
    public static final Parcelable.Creator<Event> CREATOR = new Parcelable.Creator<Event>() {
        @Override
        public Event createFromParcel(Parcel source) {
            return new Event(source);
        }

        @Override
        public Event[] newArray(int size) {
            return new Event[size];
        }
    };
}
