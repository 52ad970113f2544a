/*
 * Builds a TicketPackage tree out of the MyPerformanceTickets data from SyncMyTicketsService, in
 * one static pass. The performance fills the package's id, locality, date and each entry's venue.
 * Every MyTickets entry becomes a TicketPerformance, and every MyTicket inside it becomes a
 * TicketSeat through buildSeat. Null lists in the source become empty lists in the result.
 */
package sk.quavania.android.purchase.entities.simple;

import java.util.ArrayList;

import sk.quavania.android.purchase.app.SyncMyTicketsService;
import sk.quavania.android.purchase.entities.Performance.Performance;

/**
 * Turns the user's tickets of one performance, as ticketing/mytickets returns them, into the
 * TicketPackage that is stored with the user.
 */
public class TicketsObjectBuilder {

    /**
     * The class only has static methods, so the private constructor keeps it from being
     * instantiated.
     */
    private TicketsObjectBuilder() {}

    /**
     * The package takes the performance's id, locality and begin, the time of this call as its
     * create time and the ticket count SyncMyTicketsService compares with the server's. It can be
     * activated when any of its tickets is checked at a turnstile. Each MyTickets entry becomes one
     * TicketPerformance and each of its tickets one TicketSeat.
     */
    public static TicketPackage build(SyncMyTicketsService.MyPerformanceTickets myPerformanceTickets) {
        Performance performance = myPerformanceTickets.getPerformance();

        TicketPackage ticketPackage = new TicketPackage();
        ticketPackage.setId(performance.getID());
        ticketPackage.setLocality(performance.getLocality());
        ticketPackage.setDate(performance.getBegin());
        // This is the time of building, not of purchase. Two builds of the same data therefore
        // differ in this field.
        ticketPackage.setCreateTime(System.currentTimeMillis());
        // This count is copied from the source and is not counted from the seats built below.
        ticketPackage.setTicketsCount(myPerformanceTickets.getTicketsCount());

        // One flag covers the whole package. For example, with three seats across two entries
        // where only the second seat passed a turnstile check, the package is activatable.
        boolean activationAvailable = false;
        ArrayList<TicketPerformance> ticketPerformances = new ArrayList<>();
        // A null ticket list gives an empty list of performances rather than null. The package is
        // still returned with its id, date and count.
        if (myPerformanceTickets.getTickets() != null) {
            for (SyncMyTicketsService.MyTickets myTickets : myPerformanceTickets.getTickets()) {
                TicketPerformance ticketPerformance = new TicketPerformance();
                ticketPerformance.setName(myTickets.getEventName());
                // Each entry gets its own new Venue, built from the package's performance rather
                // than from the entry itself.
                ticketPerformance.setVenue(buildVenue(performance));
                ticketPerformance.setDateFormatted(myTickets.getDatetimeDescription());
                ticketPerformance.setBegin(myTickets.getBegin());

                ArrayList<TicketSeat> ticketSeats = new ArrayList<>();
                // A null seat list gives an empty list, so every built TicketPerformance has a
                // non-null ticketSeats.
                if (myTickets.getTickets() != null) {
                    for (SyncMyTicketsService.MyTicket myTicket : myTickets.getTickets()) {
                        if (myTicket.isTurniketCheck()) {
                            activationAvailable = true;
                        }
                        ticketSeats.add(buildSeat(myTicket));
                    }
                }
                ticketPerformance.setTicketSeats(ticketSeats);
                ticketPerformances.add(ticketPerformance);
            }
        }
        ticketPackage.setTicketPerformances(ticketPerformances);
        ticketPackage.setActivationAvailable(activationAvailable);

        return ticketPackage;
    }

    /**
     * A performance without a venue gives an empty venue, never null.
     */
    private static Venue buildVenue(Performance performance) {
        Venue venue = new Venue();
        // The entity Venue is written with its full name because the simple Venue of this package
        // takes the short name.
        sk.quavania.android.purchase.entities.Venue.Venue performanceVenue = performance.getVenue();
        // buildingId, postalCode, latitude and longitude are never set here. They stay at 0, null,
        // 0.0 and 0.0.
        if (performanceVenue != null) {
            venue.setId(performanceVenue.getID());
            venue.setName(performanceVenue.getName());
            venue.setAddress(performanceVenue.getAddress());
            // Without a city object, city stays null while the other fields are still copied.
            if (performanceVenue.getCity() != null) {
                venue.setCity(performanceVenue.getCity().getName());
            }
        }
        return venue;
    }

    /**
     * A missing barcode type counts as "", which TicketBarcodeType.forValue maps to its own
     * constant.
     */
    private static TicketSeat buildSeat(SyncMyTicketsService.MyTicket myTicket) {
        TicketSeat ticketSeat = new TicketSeat();
        ticketSeat.setSectorName(myTicket.getSectorName());
        ticketSeat.setRowName(myTicket.getRowName());
        ticketSeat.setSeatName(myTicket.getSeatName());
        ticketSeat.setSeatSide(myTicket.getSeatSide());
        ticketSeat.setFormattedPrice(myTicket.getFormattedPrice());
        ticketSeat.setDiscount(myTicket.getDiscount());
        if (myTicket.getOwnerInfo() != null) {
            // The owner list is copied into a new ArrayList, so later changes to the source list
            // do not reach the seat. A null list leaves ownerInfo null.
            ticketSeat.setOwnerInfo(new ArrayList<>(myTicket.getOwnerInfo()));
        }
        ticketSeat.setBarcode(myTicket.getBarcode());
        String barcodeType = myTicket.getBarcodeType() != null ? myTicket.getBarcodeType() : "";
        ticketSeat.setBarcodeType(TicketBarcodeType.forValue(barcodeType));
        return ticketSeat;
    }
}
