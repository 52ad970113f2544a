/*
 * One performance inside a ticket package, holding its display name, venue, date and seats.
 * writeToParcel and the Parcel constructor move these fields in the same fixed order. The Venue is
 * written as a nested Parcelable, and the seats as a typed list rebuilt through
 * TicketSeat.CREATOR.
 */
package sk.quavania.android.purchase.entities.simple;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Date;

/**
 * One performance of a ticket package with its seats.
 */
public class TicketPerformance implements Parcelable {

    private String name;
    /**
     * The simple Venue of this package. TicketsObjectBuilder always sets a non-null one, though it
     * may be empty.
     */
    private Venue venue;
    /**
     * Display text given by the server. It is kept beside the raw begin Date, and neither is
     * derived from the other.
     */
    private String dateFormatted;
    private Date begin;
    private ArrayList<TicketSeat> ticketSeats;

    public TicketPerformance() {}

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Venue getVenue() {
        return venue;
    }

    public void setVenue(Venue venue) {
        this.venue = venue;
    }

    public String getDateFormatted() {
        return dateFormatted;
    }

    public void setDateFormatted(String dateFormatted) {
        this.dateFormatted = dateFormatted;
    }

    public Date getBegin() {
        return begin;
    }

    public void setBegin(Date begin) {
        this.begin = begin;
    }

    public ArrayList<TicketSeat> getTicketSeats() {
        return ticketSeats;
    }

    public void setTicketSeats(ArrayList<TicketSeat> ticketSeats) {
        this.ticketSeats = ticketSeats;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.name);
        // writeParcelable records the class name before the fields and accepts null. This is why
        // the reader needs Venue's class loader.
        dest.writeParcelable(this.venue, flags);
        dest.writeString(this.dateFormatted);
        // A null date is written as -1 and read back as null.
        dest.writeLong(this.begin != null ? this.begin.getTime() : -1);
        dest.writeTypedList(this.ticketSeats);
    }

    /**
     * Mirrors writeToParcel field by field.
     */
    protected TicketPerformance(Parcel in) {
        this.name = in.readString();
        // Passing Venue's class loader lets the recorded class name be resolved. A null Venue
        // written above comes back as null.
        this.venue = in.readParcelable(Venue.class.getClassLoader());
        this.dateFormatted = in.readString();
        long tmpBegin = in.readLong();
        this.begin = tmpBegin == -1 ? null : new Date(tmpBegin);
        // Uses TicketSeat.CREATOR to rebuild the list written by writeTypedList. A null list stays
        // null.
        this.ticketSeats = in.createTypedArrayList(TicketSeat.CREATOR);
    }

    /**
     * This creator is what TicketPackage passes to createTypedArrayList when it rebuilds its list
     * of performances.
     */
    public static final Parcelable.Creator<TicketPerformance> CREATOR = new Parcelable.Creator<TicketPerformance>() {
        @Override
        public TicketPerformance createFromParcel(Parcel source) {
            return new TicketPerformance(source);
        }

        @Override
        public TicketPerformance[] newArray(int size) {
            return new TicketPerformance[size];
        }
    };
}
