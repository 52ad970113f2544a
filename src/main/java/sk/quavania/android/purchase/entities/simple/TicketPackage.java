/*
 * Holds the tickets the user has for one performance as a tree: one package holds
 * TicketPerformance entries, and each of those holds TicketSeat entries. The whole tree is
 * Parcelable. writeToParcel writes the fields in a fixed order, and the Parcel constructor reads
 * them back in the same order. The nested lists travel through writeTypedList and are rebuilt with
 * each child's CREATOR. Objects are normally filled by TicketsObjectBuilder rather than by hand.
 */
package sk.quavania.android.purchase.entities.simple;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Date;

import sk.quavania.library.Locality;

/**
 * The tickets the user holds for one performance, as SyncMyTicketsService stores them with the
 * user (see TicketsObjectBuilder).
 */
public class TicketPackage implements Parcelable {

    /**
     * The id of the performance the tickets were bought for.
     */
    private int id;
    /**
     * Travels as its ordinal, with -1 for null. Writer and reader must therefore see the same
     * order of Locality constants.
     */
    private Locality locality;
    private Date date;
    /**
     * When the package was built, in milliseconds since the epoch.
     */
    private long createTime;
    /**
     * This is the count the server reported. It is set separately and is not derived from the
     * seats in ticketPerformances, so the two can differ.
     */
    private int ticketsCount;
    /**
     * True when the tickets can be shown for scanning at the entrance; false when they must be
     * printed.
     */
    private boolean activationAvailable;
    private ArrayList<TicketPerformance> ticketPerformances;

    public TicketPackage() {}

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public Locality getLocality() {
        return locality;
    }

    public void setLocality(Locality locality) {
        this.locality = locality;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    public int getTicketsCount() {
        return ticketsCount;
    }

    public void setTicketsCount(int ticketsCount) {
        this.ticketsCount = ticketsCount;
    }

    public boolean isActivationAvailable() {
        return activationAvailable;
    }

    public void setActivationAvailable(boolean activationAvailable) {
        this.activationAvailable = activationAvailable;
    }

    public ArrayList<TicketPerformance> getTicketPerformances() {
        return ticketPerformances;
    }

    public void setTicketPerformances(ArrayList<TicketPerformance> ticketPerformances) {
        this.ticketPerformances = ticketPerformances;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.id);
        // On reading, the ordinal indexes Locality.values(). Any value other than -1 or a valid
        // ordinal fails with an ArrayIndexOutOfBoundsException.
        dest.writeInt(this.locality == null ? -1 : this.locality.ordinal());
        // A null date is written as -1 and read back as null.
        dest.writeLong(this.date != null ? this.date.getTime() : -1);
        dest.writeLong(this.createTime);
        dest.writeInt(this.ticketsCount);
        // Parcel has no boolean write here, so the flag goes as one byte. Any nonzero byte reads
        // back as true.
        dest.writeByte(this.activationAvailable ? (byte) 1 : (byte) 0);
        // A null list is written as a marker and comes back as null from createTypedArrayList. An
        // empty list comes back empty.
        dest.writeTypedList(this.ticketPerformances);
    }

    /**
     * Mirrors writeToParcel field by field.
     */
    protected TicketPackage(Parcel in) {
        // Every read must match a write in writeToParcel in the same position. Adding a field
        // means adding it to both methods at the same spot.
        this.id = in.readInt();
        int tmpLocality = in.readInt();
        this.locality = tmpLocality == -1 ? null : Locality.values()[tmpLocality];
        long tmpDate = in.readLong();
        this.date = tmpDate == -1 ? null : new Date(tmpDate);
        this.createTime = in.readLong();
        this.ticketsCount = in.readInt();
        this.activationAvailable = in.readByte() != 0;
        this.ticketPerformances = in.createTypedArrayList(TicketPerformance.CREATOR);
    }

    /**
     * Android uses this creator to rebuild a TicketPackage from a Parcel, for example when one
     * arrives in a Bundle.
     */
    public static final Parcelable.Creator<TicketPackage> CREATOR = new Parcelable.Creator<TicketPackage>() {
        @Override
        public TicketPackage createFromParcel(Parcel source) {
            return new TicketPackage(source);
        }

        @Override
        public TicketPackage[] newArray(int size) {
            return new TicketPackage[size];
        }
    };
}
