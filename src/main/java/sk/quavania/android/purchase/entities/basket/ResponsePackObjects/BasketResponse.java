/*
 * Shared base that Jackson fills for every basket answer. It holds the items, the pseudo-user
 * GUID, the reservation id, the discounts and the partner discounts. The class is abstract, so
 * parsing always goes through a concrete subclass, but all fields and getters live here. Each list
 * starts empty, and its getter replaces a null that Jackson set from an explicit JSON null.
 */
package sk.quavania.android.purchase.entities.basket.ResponsePackObjects;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;

import sk.quavania.android.purchase.entities.basket.BasketItemBackend;
import sk.quavania.android.purchase.entities.basket.Discount;
import sk.quavania.android.purchase.entities.basket.PartnerDiscount;

/**
 * The basket as every basket answer carries it. The subclasses only tell the answers apart.
 * The list getters never return null.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public abstract class BasketResponse {

    /**
     * Starts empty. Jackson overwrites it when "Items" is present, and sets it to null if the
     * value is null.
     */
    @JsonProperty("Items")
    private ArrayList<BasketItemBackend> items = new ArrayList<>();
    /**
     * Identifies the basket of a buyer who is not logged in.
     */
    @JsonProperty("PseudoUserGuid")
    private String pseudoUserGuid;
    /**
     * The reservation the basket is held under, 0 for none.
     */
    @JsonProperty("TmpIDRezervacia")
    private int reservationId;
    @JsonProperty("Discounts")
    private ArrayList<Discount> discounts = new ArrayList<>();
    @JsonProperty("PartnerDiscounts")
    private ArrayList<PartnerDiscount> partnerDiscounts = new ArrayList<>();

    public ArrayList<BasketItemBackend> getItems() {
        // The null is replaced once and the list is kept, so later calls return the same object.
        if (items == null)
            items = new ArrayList<>();
        return items;
    }

    public String getPseudoUserGuid() {
        return pseudoUserGuid;
    }

    public int getReservationId() {
        return reservationId;
    }

    public ArrayList<Discount> getDiscounts() {
        if (discounts == null)
            discounts = new ArrayList<>();
        return discounts;
    }

    public ArrayList<PartnerDiscount> getPartnerDiscounts() {
        // Same lazy replacement as the other lists, so callers can iterate without a null check.
        if (partnerDiscounts == null)
            partnerDiscounts = new ArrayList<>();
        return partnerDiscounts;
    }
}
