/*
 * Holds a currency symbol that Jackson reads from the "Symbol" key and that travels as a
 * Parcelable made of that one string. writeToParcel and the parcel constructor each handle only
 * the symbol, so a new field must be added to both in the same position.
 */
package sk.quavania.android.purchase.entities.Ticketing;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Currency implements Parcelable {

    @JsonProperty("Symbol")
    private String symbol;

    public Currency() {}

    public String getSymbol() {
        return symbol;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.symbol);
    }

    /**
     * Reads the single string written by writeToParcel. A null symbol comes back as null.
     */
    protected Currency(Parcel in) {
        this.symbol = in.readString();
    }

    public static final Parcelable.Creator<Currency> CREATOR = new Parcelable.Creator<Currency>() {
        @Override
        public Currency createFromParcel(Parcel source) {
            return new Currency(source);
        }

        @Override
        public Currency[] newArray(int size) {
            return new Currency[size];
        }
    };
}
