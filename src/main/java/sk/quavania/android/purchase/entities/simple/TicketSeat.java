/*
 * A single ticket inside a TicketPerformance, made of display strings, owner details, the barcode
 * text and its TicketBarcodeType. All strings are passed through as given, and null is allowed for
 * each. writeToParcel and the Parcel constructor move the fields in one fixed order. The owner
 * list travels as a typed list through OwnerInfo.CREATOR, and the barcode type travels as an enum
 * ordinal.
 */
package sk.quavania.android.purchase.entities.simple;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import sk.quavania.android.purchase.entities.Ticketing.OwnerInfo;

/**
 * One ticket: where it seats, what it cost and the barcode shown at the entrance.
 */
public class TicketSeat implements Parcelable {

    private String sectorName;
    private String rowName;
    private String seatName;
    private String seatSide;
    /**
     * The price is already formatted text. No amount or currency is stored separately.
     */
    private String formattedPrice;
    /**
     * Discount text as received. It is not used in any calculation here.
     */
    private String discount;
    /**
     * These are OwnerInfo entries from the Ticketing entities. They are parceled with that type's
     * own CREATOR, and the field stays null when the source had none.
     */
    private ArrayList<OwnerInfo> ownerInfo;
    private String barcode;
    /**
     * TicketsObjectBuilder always sets this through TicketBarcodeType.forValue, so after building
     * it only holds whatever that method returns.
     */
    private TicketBarcodeType barcodeType;

    public TicketSeat() {}

    public String getSectorName() {
        return sectorName;
    }

    public void setSectorName(String sectorName) {
        this.sectorName = sectorName;
    }

    public String getRowName() {
        return rowName;
    }

    public void setRowName(String rowName) {
        this.rowName = rowName;
    }

    public String getSeatName() {
        return seatName;
    }

    public void setSeatName(String seatName) {
        this.seatName = seatName;
    }

    public String getSeatSide() {
        return seatSide;
    }

    public void setSeatSide(String seatSide) {
        this.seatSide = seatSide;
    }

    public String getFormattedPrice() {
        return formattedPrice;
    }

    public void setFormattedPrice(String formattedPrice) {
        this.formattedPrice = formattedPrice;
    }

    public String getDiscount() {
        return discount;
    }

    public void setDiscount(String discount) {
        this.discount = discount;
    }

    public ArrayList<OwnerInfo> getOwnerInfo() {
        return ownerInfo;
    }

    public void setOwnerInfo(ArrayList<OwnerInfo> ownerInfo) {
        this.ownerInfo = ownerInfo;
    }

    public String getBarcode() {
        return barcode;
    }

    public void setBarcode(String barcode) {
        this.barcode = barcode;
    }

    public TicketBarcodeType getBarcodeType() {
        return barcodeType;
    }

    public void setBarcodeType(TicketBarcodeType barcodeType) {
        this.barcodeType = barcodeType;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The six strings are written in declaration order, and the constructor must read them in
        // the same order. writeString accepts null, and readString gives null back.
        dest.writeString(this.sectorName);
        dest.writeString(this.rowName);
        dest.writeString(this.seatName);
        dest.writeString(this.seatSide);
        dest.writeString(this.formattedPrice);
        dest.writeString(this.discount);
        // A null owner list is written as a marker and read back as null, not as an empty list.
        dest.writeTypedList(this.ownerInfo);
        dest.writeString(this.barcode);
        // The barcode type travels as its ordinal, with -1 for null.
        dest.writeInt(this.barcodeType == null ? -1 : this.barcodeType.ordinal());
    }

    /**
     * Mirrors writeToParcel field by field.
     */
    protected TicketSeat(Parcel in) {
        // The order of these reads must match writeToParcel exactly, because a Parcel carries no
        // field names.
        this.sectorName = in.readString();
        this.rowName = in.readString();
        this.seatName = in.readString();
        this.seatSide = in.readString();
        this.formattedPrice = in.readString();
        this.discount = in.readString();
        this.ownerInfo = in.createTypedArrayList(OwnerInfo.CREATOR);
        this.barcode = in.readString();
        int tmpBarcodeType = in.readInt();
        // -1 restores null. Any other value indexes TicketBarcodeType.values(), so writer and
        // reader need the same constant order.
        this.barcodeType = tmpBarcodeType == -1 ? null : TicketBarcodeType.values()[tmpBarcodeType];
    }

    /**
     * This creator is what TicketPerformance passes to createTypedArrayList when it rebuilds its
     * seats.
     */
    public static final Parcelable.Creator<TicketSeat> CREATOR = new Parcelable.Creator<TicketSeat>() {
        @Override
        public TicketSeat createFromParcel(Parcel source) {
            return new TicketSeat(source);
        }

        @Override
        public TicketSeat[] newArray(int size) {
            return new TicketSeat[size];
        }
    };
}
