/*
 * A basket item as the backend's JSON describes it, parsed by Jackson and passed between Android
 * components as a Parcelable. Jackson maps the annotated JSON keys onto the fields and skips
 * unknown keys. The "Services" array goes through a private setter that sorts each entry into a
 * mandatory list or an optional list, so neither list is mapped directly. writeToParcel and
 * readFromParcel must handle the same fields in the same order, because a parcel stores values by
 * position and not by name.
 */
package sk.quavania.android.purchase.entities.basket;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;

/**
 * Unknown JSON keys are skipped, so extra backend fields do not make parsing fail.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class BasketItemBackend implements Parcelable {

    @JsonProperty("ID_Miesto")
    private int idPlace;

    @JsonProperty("ID_Miesto_sluzba")
    private int idPlaceService;

    @JsonProperty("Cena")
    private float price;

    @JsonProperty("ID_Predstavenie")
    private int idPerformance;

    @JsonProperty("ID_Miesto_Javisko")
    private int idPlaceStage;

    @JsonProperty("SecondsElapsed")
    private int secondsElapsed;

    @JsonProperty("ID_Price_Kategory")
    private int idPriceCategory;

    @JsonProperty("ID_Sector")
    private int idSector;

    @JsonProperty("ID_Discount")
    private int idDiscount;

    @JsonProperty("AkciaToken")
    private String optionalDiscountToken;

    @JsonProperty("ID_PZ_Discount")
    private int idPartnerDiscount;

    /**
     * Not read from JSON directly: setServices fills it with the "Services" entries whose
     * isOptional() is false. It is still written to and read from parcels.
     */
    @JsonIgnore
    private ArrayList<TicketService> mandatoryTicketServices = new ArrayList<TicketService>();

    /**
     * Filled by setServices with the "Services" entries whose isOptional() is true. This is a
     * separate list from optionalServices below.
     */
    @JsonIgnore
    private ArrayList<TicketService> optionalTicketServices = new ArrayList<TicketService>();

    /**
     * Read from its own "OptionalServices" key, independent of the optional entries split out of
     * "Services".
     */
    @JsonProperty("OptionalServices")
    private ArrayList<OptionalService> optionalServices = new ArrayList<OptionalService>();

    /**
     * Read from the "SeasonTickets" key. A null JSON value can leave it null, which is why
     * hasPackageItems checks for null.
     */
    @JsonProperty("SeasonTickets")
    private ArrayList<PackageItem> packageItems = new ArrayList<>();

    public BasketItemBackend() {
    }

    /**
     * Used by CREATOR; every field, including the four lists, is overwritten from the parcel.
     */
    public BasketItemBackend(Parcel in) {
        readFromParcel(in);
    }

    public int getIdPlace() {
        return idPlace;
    }

    public void setIdPlace(int idPlace) {
        this.idPlace = idPlace;
    }

    public int getIdPlaceService() {
        return idPlaceService;
    }

    public void setIdPlaceService(int idPlaceService) {
        this.idPlaceService = idPlaceService;
    }

    public float getPrice() {
        return price;
    }

    public void setPrice(float price) {
        this.price = price;
    }

    public int getIdPerformance() {
        return idPerformance;
    }

    public void setIdPerformance(int idPerformance) {
        this.idPerformance = idPerformance;
    }

    public int getIdPlaceStage() {
        return idPlaceStage;
    }

    public void setIdPlaceStage(int idPlaceStage) {
        this.idPlaceStage = idPlaceStage;
    }

    public int getSecondsElapsed() {
        return secondsElapsed;
    }

    public void setSecondsElapsed(int secondsElapsed) {
        this.secondsElapsed = secondsElapsed;
    }

    public int getIdPriceCategory() {
        return idPriceCategory;
    }

    public void setIdPriceCategory(int idPriceCategory) {
        this.idPriceCategory = idPriceCategory;
    }

    public int getIdSector() {
        return idSector;
    }

    public int getIdDiscount() {
        return idDiscount;
    }

    public void setIdDiscount(int idDiscount) {
        this.idDiscount = idDiscount;
    }

    public String getOptionalDiscountToken() {
        return optionalDiscountToken;
    }

    public int getIdPartnerDiscount() {
        return idPartnerDiscount;
    }

    public void setIdPartnerDiscount(int idPartnerDiscount) {
        this.idPartnerDiscount = idPartnerDiscount;
    }

    // Splits the backend "Services" list into optional and mandatory services
    @JsonProperty("Services")
    private void setServices(ArrayList<TicketService> ticketServices) {
        // Appends to the lists that already exist rather than replacing them. For example, two
        // optional entries and one mandatory entry give sizes 2 and 1.
        for (TicketService ticketService : ticketServices) {
            if (ticketService.isOptional()) {
                optionalTicketServices.add(ticketService);
            } else {
                mandatoryTicketServices.add(ticketService);
            }
        }
    }

    public ArrayList<TicketService> getMandatoryTicketServices() {
        return mandatoryTicketServices;
    }

    public void setMandatoryTicketServices(ArrayList<TicketService> mandatoryTicketServices) {
        this.mandatoryTicketServices = mandatoryTicketServices;
    }

    public ArrayList<TicketService> getOptionalTicketServices() {
        return optionalTicketServices;
    }

    public void setOptionalTicketServices(ArrayList<TicketService> optionalTicketServices) {
        this.optionalTicketServices = optionalTicketServices;
    }

    public ArrayList<OptionalService> getOptionalServices() {
        return optionalServices;
    }

    public boolean hasPackageItems() {
        // True only for a non-null list with at least one entry.
        return packageItems != null && !packageItems.isEmpty();
    }

    public ArrayList<PackageItem> getPackageItems() {
        return packageItems;
    }

    /**
     * Parcelable requires this static CREATOR field to rebuild instances from a Parcel.
     */
    public static final Parcelable.Creator<BasketItemBackend> CREATOR = new Parcelable.Creator<BasketItemBackend>() {
        public BasketItemBackend createFromParcel(Parcel in) {
            return new BasketItemBackend(in);
        }

        public BasketItemBackend[] newArray(int size) {
            return new BasketItemBackend[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // The order must match readFromParcel exactly; moving, adding or removing a write without
        // the matching read shifts every later value.
        parcel.writeInt(idPlace);
        parcel.writeInt(idPlaceService);
        parcel.writeFloat(price);
        parcel.writeInt(idPerformance);
        parcel.writeInt(idPlaceStage);
        parcel.writeInt(secondsElapsed);
        parcel.writeInt(idPriceCategory);
        parcel.writeInt(idSector);
        parcel.writeInt(idDiscount);
        // writeString accepts null, so a missing discount token comes back as null.
        parcel.writeString(optionalDiscountToken);
        parcel.writeInt(idPartnerDiscount);

        // The element types must be Parcelable and provide a CREATOR. A null list is written as a
        // marker and read back as null, not as an empty list.
        parcel.writeTypedList(mandatoryTicketServices);
        parcel.writeTypedList(optionalTicketServices);
        parcel.writeTypedList(optionalServices);
        parcel.writeTypedList(packageItems);
    }

    private void readFromParcel(Parcel in) {
        idPlace = in.readInt();
        idPlaceService = in.readInt();
        price = in.readFloat();
        idPerformance = in.readInt();
        idPlaceStage = in.readInt();
        secondsElapsed = in.readInt();
        idPriceCategory = in.readInt();
        idSector = in.readInt();
        idDiscount = in.readInt();
        optionalDiscountToken = in.readString();
        idPartnerDiscount = in.readInt();

        // Replaces the empty lists created at field initialisation with the lists rebuilt from the
        // parcel.
        mandatoryTicketServices = in.createTypedArrayList(TicketService.CREATOR);
        optionalTicketServices = in.createTypedArrayList(TicketService.CREATOR);
        optionalServices = in.createTypedArrayList(OptionalService.CREATOR);
        packageItems = in.createTypedArrayList(PackageItem.CREATOR);
    }

}
