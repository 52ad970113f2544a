/*
 * Holds one service line of a basket item, read by Jackson and carried as a Parcelable. The parcel
 * order is the int id, the optional flag as one byte, the name and then the float price. The
 * parcel constructor must read in that order. Once the object is built, nothing changes its
 * values.
 */
package sk.quavania.android.purchase.entities.basket;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A service line of a basket item. An optional one was chosen by the buyer and is removed through
 * basket/RemoveSeats with its own id.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class TicketService implements Parcelable {

    /**
     * The service line's own id, not the id of the item it belongs to.
     */
    @JsonProperty("ID_Miesto")
    private int idSeat;
    /**
     * A primitive boolean, so a line without "Optional" reads as not optional.
     */
    @JsonProperty("Optional")
    private boolean optional;
    @JsonProperty("Name")
    private String name;
    /**
     * Stored as a float, like OptionalService's price, so the value is approximate.
     */
    @JsonProperty("Cena")
    private float price;

    public TicketService() {}

    public int getIdSeat() {
        return idSeat;
    }

    public boolean isOptional() {
        return optional;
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
        // The id goes first, then the flag as byte 1 or 0, the name and the price.
        dest.writeInt(this.idSeat);
        dest.writeByte(this.optional ? (byte) 1 : (byte) 0);
        dest.writeString(this.name);
        dest.writeFloat(this.price);
    }

    /**
     * Mirrors writeToParcel field by field.
     */
    protected TicketService(Parcel in) {
        // Reads the four values in write order. Any nonzero flag byte gives true.
        this.idSeat = in.readInt();
        this.optional = in.readByte() != 0;
        this.name = in.readString();
        this.price = in.readFloat();
    }

    public static final Parcelable.Creator<TicketService> CREATOR = new Parcelable.Creator<TicketService>() {
        @Override
        public TicketService createFromParcel(Parcel source) {
            return new TicketService(source);
        }

        @Override
        public TicketService[] newArray(int size) {
            return new TicketService[size];
        }
    };
}
