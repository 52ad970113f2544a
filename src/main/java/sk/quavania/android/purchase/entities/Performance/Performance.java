/*
 * Holds one performance as parsed from JSON by Jackson, and carries it between Android components
 * as a Parcelable and onto a map as a clustering item. Jackson fills most fields directly by key,
 * while dates, state, locality and several flags go through annotated setters that also derive or
 * default values: Begin seeds timelineBegin, and bad state or locality names fall back instead of
 * failing. Some getters repair or clamp values on read, such as a null state, a missing locality
 * and the ticket limit. writeToParcel and the Parcel constructor must keep the same field order,
 * with null dates and null enums written as -1.
 */
package sk.quavania.android.purchase.entities.Performance;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.clustering.ClusterItem;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;

import sk.quavania.android.purchase.QuavaniaPurchase;
import sk.quavania.android.purchase.entities.Event.Event;
import sk.quavania.android.purchase.entities.Performance.SpecialTermsAcceptElements.SpecialTermsAcceptElements;
import sk.quavania.android.purchase.entities.Ticketing.Currency;
import sk.quavania.android.purchase.entities.Ticketing.PickupType;
import sk.quavania.android.purchase.entities.Venue.City;
import sk.quavania.android.purchase.entities.Venue.Venue;
import sk.quavania.library.Locality;

/**
 * Keys in the server JSON that match no property are skipped rather than failing the parse.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Performance implements Parcelable, ClusterItem {

    // Upper bound applied to the server-provided maximum ticket count.
    public static final int MAX_TICKET_COUNT_ALLOWED = 8;

    @JsonProperty("ID")
    private int ID;
    @JsonProperty("Event")
    private Event event;
    @JsonProperty("ID_Event")
    private int ID_Event;
    @JsonProperty("ID_Event_Out")
    private int eventOutId;
    @JsonProperty("EventName")
    private String eventName;
    @JsonProperty("ImageUrl")
    private String imageUrl;
    /**
     * These dates carry no field annotation; they are filled through the annotated Begin, End and
     * VisibleTill setters. timelineBegin has no JSON key of its own and is seeded from Begin.
     */
    private Date begin, timelineBegin, end, visibleTill;
    @JsonProperty("FormattedDatetimeDescription")
    private String formattedDatetimeDescription;
    @JsonProperty("DatetimeDescription")
    private String datetimeDescription;

    /**
     * Starts as Unknown, but it can still become null through the public setter or a parcel that
     * held -1, so read it through getCurrentState.
     */
    private PerformanceCurrentState currentState = PerformanceCurrentState.Unknown;
    private boolean webPurchaseOnly;
    @JsonProperty("Venue")
    private Venue venue;
    @JsonProperty("PriceCategories")
    private ArrayList<PriceCategory> priceCategories;
    @JsonProperty("IdVenueOut")
    private int idVenueOut;
    @JsonProperty("City")
    private City city;
    @JsonProperty("Code")
    private String code;
    @JsonProperty("Currency")
    private Currency currency;
    @JsonProperty("Sectors")
    private ArrayList<Sector> sectors;
    /**
     * Stays null until a setter runs or getLocality resolves it from the app-wide default.
     */
    private Locality locality;
    private boolean hasQuickPurchase;
    private boolean hasDiscounts;
    @JsonProperty("MaxTicketCountAllowed")
    private int maxTicketCountAllowed;
    @JsonProperty("PickupTypes")
    private ArrayList<PickupType> pickupTypes;
    @JsonProperty("PayOptions")
    private ArrayList<PayOption> payOptions;
    @JsonProperty("SpecialTermsAcceptElements")
    private ArrayList<SpecialTermsAcceptElements> specialElements = new ArrayList<>();
    @JsonProperty("TurniketCheck")
    private boolean turniketVerify;
    @JsonProperty("ShowHiddenSeats")
    private boolean showFreeSeats;
    @JsonProperty("HasDiscountTypes")
    private String[] usedDiscountTypes;
    @JsonProperty("HidePerformanceDate")
    private boolean hideDate;

    @JsonProperty("Count")
    private int ticketsCount;
    @JsonProperty("StartSaleWWW")
    private Date startSale;
    @JsonProperty("StartSaleCountdown")
    private int startSaleSeconds = -1;
    private boolean queueActive;
    @JsonProperty("FrontId")
    private int queueId;



    /**
     * No-argument constructor that Jackson needs to create the object before filling fields.
     */
    public Performance() {}

    public int getID() {
        return ID;
    }

    public void setID(int ID) {
        this.ID = ID;
    }

    public Event getEvent() {
        return event;
    }

    public void setEvent(Event event) {
        this.event = event;
    }

    public int getID_Event() {
        return ID_Event;
    }

    public void setID_Event(int ID_Event) {
        this.ID_Event = ID_Event;
    }

    public int getEventOutId() {
        return eventOutId;
    }

    public void setEventOutId(int eventOutId) {
        this.eventOutId = eventOutId;
    }

    public String getEventName() {
        return eventName;
    }

    public void setEventName(String eventName) {
        this.eventName = eventName;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public Date getBegin() {
        return begin;
    }

    /**
     * Calls getTime on begin directly, so begin must be set first.
     */
    public long getBeginInMilliseconds() {
        return getBegin().getTime();
    }

    /**
     * Sets both dates, so a later setTimelineBegin can override the timeline value but calling
     * setBegin afterwards resets it. StartDateTimeComparator sorts by timelineBegin.
     */
    @JsonProperty("Begin")
    public void setBegin(Date begin) {
        this.begin = begin;
        this.timelineBegin = begin;
    }

    public Date getTimelineBegin() {
        return timelineBegin;
    }

    public void setTimelineBegin(Date timelineBegin) {
        this.timelineBegin = timelineBegin;
    }

    public Date getEnd() {
        return end;
    }

    @JsonIgnore
    public long getEndInMilliseconds() {
        // Requires end to be set.
        return end.getTime();
    }

    @JsonProperty("End")
    public void setEnd(Date end) {
        this.end = end;
    }

    public Date getVisibleTill() {
        return visibleTill;
    }

    @JsonIgnore
    public long getVisibleTillInMilliseconds() {
        // Falls back to end when no VisibleTill was sent. For example, with visibleTill null and
        // end at 1,000,000 ms this returns 1,000,000. If both are null it throws.
        return visibleTill != null ? visibleTill.getTime() : end.getTime();
    }

    @JsonProperty("VisibleTill")
    public void setVisibleTill(Date visibleTill) {
        this.visibleTill = visibleTill;
    }

    public String getFormattedDatetimeDescription() {
        return formattedDatetimeDescription;
    }

    public String getDatetimeDescription() {
        return datetimeDescription;
    }


    public PerformanceCurrentState getCurrentState() {
        // Repairs a null state on read, so callers always get a constant and never null.
        if (currentState == null)
            currentState = PerformanceCurrentState.Unknown;
        return currentState;
    }

    public void setCurrentState(PerformanceCurrentState currentState) {
        this.currentState = currentState;
    }

    /**
     * This is the Jackson entry point for CurrentState. Names must match a constant exactly,
     * including case. Any other name, or null, becomes Unknown instead of failing the whole parse.
     */
    @JsonProperty("CurrentState")
    private void setCurrentState(String state) {
        try {
            currentState = PerformanceCurrentState.valueOf(state);
        }catch(IllegalArgumentException | NullPointerException ie) {
            currentState = PerformanceCurrentState.Unknown;
        }
    }

    public boolean isWebPurchaseOnly() {
        return webPurchaseOnly;
    }

    @JsonProperty("OnlyWww")
    public void setWebPurchaseOnly(boolean webPurchaseOnly) {
        this.webPurchaseOnly = webPurchaseOnly;
    }

    public Venue getVenue() {
        return venue;
    }

    public void setVenue(Venue venue) {
        this.venue = venue;
    }

    public ArrayList<PriceCategory> getPriceCategories() {
        return priceCategories;
    }

    public void setPriceCategories(ArrayList<PriceCategory> priceCategories) {
        this.priceCategories = priceCategories;
    }

    public int getIdVenueOut() {
        return idVenueOut;
    }

    public void setIdVenueOut(int idVenueOut) {
        this.idVenueOut = idVenueOut;
    }

    public City getCity() {
        return city;
    }

    public void setCity(City city) {
        this.city = city;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public Currency getCurrency() {
        return currency;
    }

    public void setCurrency(Currency currency) {
        this.currency = currency;
    }

    public ArrayList<Sector> getSectors() {
        return sectors;
    }

    public void setSectors(ArrayList<Sector> sectors) {
        this.sectors = sectors;
    }

    /**
     * Resolved lazily and cached, so the first call with no parsed locality stores the app-wide
     * value and later calls return that same value.
     */
    public Locality getLocality() {
        if (locality == null)
            locality = QuavaniaPurchase.get().getLocality();
        return locality;
    }

    /**
     * The JSON string must match a Locality constant exactly. Any other value, or null, falls back
     * to the app-wide locality.
     */
    @JsonProperty("Locality")
    public void setLocality(String loc) {
        try {
            locality = Locality.valueOf(loc);
        } catch (IllegalArgumentException | NullPointerException e) {
            locality = QuavaniaPurchase.get().getLocality();
        }
    }

    public void setLocality(Locality locality) {
        this.locality = locality;
    }

    public boolean hasQuickPurchase() {
        return hasQuickPurchase;
    }

    @JsonProperty("HasQuickPurchase")
    public void setHasQuickPurchase(boolean hasQuickPurchase) {
        this.hasQuickPurchase = hasQuickPurchase;
    }

    public boolean hasDiscounts() {
        return hasDiscounts;
    }

    @JsonProperty("HasDiscounts")
    public void setHasDiscounts(boolean hasDiscounts) {
        this.hasDiscounts = hasDiscounts;
    }

    /**
     * Clamps on read only. For example, a server value of 12 returns 8 and a value of 5 returns 5,
     * while zero or negative values pass through unchanged.
     */
    public int getMaxTicketCountAllowed() {
        if (maxTicketCountAllowed > MAX_TICKET_COUNT_ALLOWED)
            return MAX_TICKET_COUNT_ALLOWED;
        return maxTicketCountAllowed;
    }

    public void setMaxTicketCountAllowed(int maxTicketCountAllowed) {
        // Stores the raw value. The parcel also writes the unclamped field, so the clamp is
        // applied again after unparceling.
        this.maxTicketCountAllowed = maxTicketCountAllowed;
    }

    public ArrayList<PickupType> getPickupTypes() {
        return pickupTypes;
    }

    public void setPickupTypes(ArrayList<PickupType> pickupTypes) {
        this.pickupTypes = pickupTypes;
    }

    public ArrayList<PayOption> getPayOptions() {
        return payOptions;
    }

    public void setPayOptions(ArrayList<PayOption> payOptions) {
        this.payOptions = payOptions;
    }

    public ArrayList<SpecialTermsAcceptElements> getSpecialElements() {
        return specialElements;
    }

    public void setSpecialElements(ArrayList<SpecialTermsAcceptElements> specialElements) {
        this.specialElements = specialElements;
    }

    public boolean isTurniketVerify() {
        return turniketVerify;
    }

    public void setTurniketVerify(boolean turniketVerify) {
        this.turniketVerify = turniketVerify;
    }

    public boolean hideDate() {
        return hideDate;
    }

    public String[] getUsedDiscountTypes() {
        return usedDiscountTypes;
    }

    public int getTicketsCount() {
        return ticketsCount;
    }

    public Date getStartSale() {
        return startSale;
    }

    public void setStartSale(Date startSale) {
        this.startSale = startSale;
    }

    /**
     * A value of -1 means no countdown was received.
     */
    public int getStartSaleSeconds() {
        return startSaleSeconds;
    }

    public void setStartSaleSeconds(int startSaleSeconds) {
        this.startSaleSeconds = startSaleSeconds;
    }

    public void setQueueActive(boolean queueActive) {
        this.queueActive = queueActive;
    }

    public boolean isQueueActive() {
        return queueActive;
    }

    public int getQueueId() {
        return queueId;
    }

    public void setQueueId(int queueId) {
        this.queueId = queueId;
    }

    /**
     * Orders performances by timelineBegin, not by begin.
     */
    public static class StartDateTimeComparator implements Comparator<Performance> {

        @Override
        public int compare(Performance lhs, Performance rhs) {
            // A null on either side, or the same instance, compares as equal. Performance does not
            // override equals, so the equals check here is an identity check.
            if (lhs == null || rhs == null) return 0;
            if (lhs.equals(rhs)) return 0;
            // Compared at second precision
            return (int)(lhs.getTimelineBegin().getTime() / 1000 - rhs.getTimelineBegin().getTime() / 1000);
        }
    }

    public boolean isShowFreeSeats() {
        return showFreeSeats;
    }

    public void setShowFreeSeats(boolean showFreeSeats) {
        this.showFreeSeats = showFreeSeats;
    }

    /**
     * Supplies the map clustering position from the venue coordinates, and returns null when no
     * venue is set.
     */
    @Override
    public LatLng getPosition() {
        if (venue == null)
            return null;
        return new LatLng(venue.getLatitude(), venue.getLongitude());
    }


    /****************/
    /*** Parcable ***/
    /****************/
    @Override
    public int describeContents() {
        // Returns 0 because no file descriptors are written.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Each write here must match the read at the same step of the Parcel constructor. Adding,
        // removing or reordering a field on one side only shifts every later value.
        dest.writeInt(this.ID);
        dest.writeParcelable(this.event, flags);
        dest.writeInt(this.ID_Event);
        dest.writeInt(this.eventOutId);
        dest.writeString(this.eventName);
        dest.writeString(this.imageUrl);
        // Dates travel as epoch milliseconds, with -1 standing for null.
        dest.writeLong(this.begin != null ? this.begin.getTime() : -1);
        dest.writeLong(this.timelineBegin != null ? this.timelineBegin.getTime() : -1);
        dest.writeLong(this.end != null ? this.end.getTime() : -1);
        dest.writeLong(this.visibleTill != null ? this.visibleTill.getTime() : -1);
        dest.writeString(this.formattedDatetimeDescription);
        dest.writeString(this.datetimeDescription);
        // Stored by ordinal, so the reader maps the number back through values(). Reordering the
        // enum constants changes that mapping.
        dest.writeInt(this.currentState == null ? -1 : this.currentState.ordinal());
        dest.writeByte(this.webPurchaseOnly ? (byte) 1 : (byte) 0);
        dest.writeParcelable(this.venue, flags);
        // Typed lists are rebuilt in the constructor with each element type's CREATOR.
        dest.writeTypedList(this.priceCategories);
        dest.writeInt(this.idVenueOut);
        dest.writeParcelable(this.city, flags);
        dest.writeString(this.code);
        dest.writeParcelable(this.currency, flags);
        dest.writeTypedList(this.sectors);
        // A null locality is kept as null, which leaves getLocality to resolve the app-wide
        // default after unparceling.
        dest.writeInt(this.locality == null ? -1 : this.locality.ordinal());
        dest.writeByte(this.hasQuickPurchase ? (byte) 1 : (byte) 0);
        dest.writeByte(this.hasDiscounts ? (byte) 1 : (byte) 0);
        dest.writeInt(this.maxTicketCountAllowed);
        dest.writeTypedList(this.pickupTypes);
        dest.writeTypedList(this.payOptions);
        dest.writeTypedList(this.specialElements);
        dest.writeByte(this.turniketVerify ? (byte) 1 : (byte) 0);
        dest.writeByte(this.showFreeSeats ? (byte) 1 : (byte) 0);
        dest.writeStringArray(this.usedDiscountTypes);
        dest.writeByte(this.hideDate ? (byte) 1 : (byte) 0);
        dest.writeInt(this.ticketsCount);
        dest.writeLong(this.startSale != null ? this.startSale.getTime() : -1);
        dest.writeInt(this.startSaleSeconds);
        // Written as an int rather than a byte, and the constructor reads it back with readInt to
        // match.
        dest.writeInt(this.queueActive ? 1 : 0);
        dest.writeInt(this.queueId);
    }

    /**
     * Rebuilds the object from a parcel in exactly the order writeToParcel wrote it.
     */
    protected Performance(Parcel in) {
        this.ID = in.readInt();
        this.event = in.readParcelable(Event.class.getClassLoader());
        this.ID_Event = in.readInt();
        this.eventOutId = in.readInt();
        this.eventName = in.readString();
        this.imageUrl = in.readString();
        long tmpBegin = in.readLong();
        this.begin = tmpBegin == -1 ? null : new Date(tmpBegin);
        long tmpTimelineBegin = in.readLong();
        this.timelineBegin = tmpTimelineBegin == -1 ? null : new Date(tmpTimelineBegin);
        long tmpEnd = in.readLong();
        this.end = tmpEnd == -1 ? null : new Date(tmpEnd);
        long tmpVisibleTill = in.readLong();
        this.visibleTill = tmpVisibleTill == -1 ? null : new Date(tmpVisibleTill);
        this.formattedDatetimeDescription = in.readString();
        this.datetimeDescription = in.readString();
        int tmpCurrentState = in.readInt();
        // A -1 is restored as null rather than Unknown; getCurrentState repairs it on first read.
        this.currentState = tmpCurrentState == -1 ? null : PerformanceCurrentState.values()[tmpCurrentState];
        this.webPurchaseOnly = in.readByte() != 0;
        this.venue = in.readParcelable(Venue.class.getClassLoader());
        this.priceCategories = in.createTypedArrayList(PriceCategory.CREATOR);
        this.idVenueOut = in.readInt();
        this.city = in.readParcelable(City.class.getClassLoader());
        this.code = in.readString();
        this.currency = in.readParcelable(Currency.class.getClassLoader());
        this.sectors = in.createTypedArrayList(Sector.CREATOR);
        int tmpLocality = in.readInt();
        this.locality = tmpLocality == -1 ? null : Locality.values()[tmpLocality];
        this.hasQuickPurchase = in.readByte() != 0;
        this.hasDiscounts = in.readByte() != 0;
        this.maxTicketCountAllowed = in.readInt();
        this.pickupTypes = in.createTypedArrayList(PickupType.CREATOR);
        this.payOptions = in.createTypedArrayList(PayOption.CREATOR);
        this.specialElements = in.createTypedArrayList(SpecialTermsAcceptElements.CREATOR);
        this.turniketVerify = in.readByte() != 0;
        this.showFreeSeats = in.readByte() != 0;
        this.usedDiscountTypes = in.createStringArray();
        this.hideDate = in.readByte() != 0;
        this.ticketsCount = in.readInt();
        long tmpStartSale = in.readLong();
        this.startSale = tmpStartSale == -1 ? null : new Date(tmpStartSale);
        this.startSaleSeconds = in.readInt();
        this.queueActive = in.readInt() != 0;
        this.queueId = in.readInt();
    }

    /**
     * Android uses this creator to rebuild instances and arrays from parcels.
     */
    public static final Parcelable.Creator<Performance> CREATOR = new Parcelable.Creator<Performance>() {
        @Override
        public Performance createFromParcel(Parcel source) {
            return new Performance(source);
        }

        @Override
        public Performance[] newArray(int size) {
            return new Performance[size];
        }
    };
}
