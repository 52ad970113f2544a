/*
 * A plain holder for one event's data, filled through setters and read through getters. Unlike the
 * other types in this package it does not implement Parcelable, so it cannot be put into an Intent
 * or Bundle as it is.
 */
package sk.quavania.android.purchase.entities.simple;

import java.util.Date;

/**
 * An event on sale as the host app gets it from QuavaniaPurchase.requestEvents: the texts are
 * ready to be shown.
 */
public class Event {

    /**
     * The id of the performance, which BuyTicketsActivity opens.
     */
    private int id;
    private String name;
    private String imageUrl;
    /**
     * This is display text kept next to the raw Date below. The setters never keep the two in
     * step, so whoever fills the object must set both.
     */
    private String dateFormatted;
    private Date date;
    private String placeFormatted;
    /**
     * Sale state text, null for a performance on normal sale.
     */
    private String status;
    /**
     * Only stored and returned here; nothing in this class reads the flag.
     */
    private boolean onlyWebPurchaseAvailable;
    /**
     * This is the simple Venue of this package, not the Venue entity. It stays null until set.
     */
    private Venue venue;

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

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getDateFormatted() {
        return dateFormatted;
    }

    public void setDateFormatted(String dateFormatted) {
        this.dateFormatted = dateFormatted;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public String getPlaceFormatted() {
        return placeFormatted;
    }

    public void setPlaceFormatted(String placeFormatted) {
        this.placeFormatted = placeFormatted;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public boolean isOnlyWebPurchaseAvailable() {
        return onlyWebPurchaseAvailable;
    }

    public void setOnlyWebPurchaseAvailable(boolean onlyWebPurchaseAvailable) {
        this.onlyWebPurchaseAvailable = onlyWebPurchaseAvailable;
    }

    public Venue getVenue() {
        return venue;
    }

    public void setVenue(Venue venue) {
        this.venue = venue;
    }
}
