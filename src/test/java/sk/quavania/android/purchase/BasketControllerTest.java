/*
 * Drives BasketController through real request round trips made with QuavaniaPurchase.makeRequest.
 * The first test loads performance 101 and its seats and initializes the controller. It then sends
 * each basket request and feeds the reply to updateBasket, checking items, prices, seat
 * availability, the buy request and leaving the queue. The helpers send, sendForText and answer
 * wait for the asynchronous reply and fail unless its result is 0. The listener field collects
 * every Basket the controller reports. The other tests check Performance's JSON defaults, and that
 * a Performance and a BasketItemBackend round-trip through one Parcel in write order.
 */
package sk.quavania.android.purchase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.os.Parcel;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import sk.quavania.android.purchase.basket.Basket;
import sk.quavania.android.purchase.basket.BasketController;
import sk.quavania.android.purchase.basket.BasketItem;
import sk.quavania.android.purchase.basket.BasketUpdateListener;
import sk.quavania.android.purchase.basket.BuyBasketContentHolder;
import sk.quavania.android.purchase.entities.Performance.Performance;
import sk.quavania.android.purchase.entities.Performance.PerformanceCurrentState;
import sk.quavania.android.purchase.entities.Performance.Sector;
import sk.quavania.android.purchase.entities.Ticketing.QuickbuyResponse;
import sk.quavania.android.purchase.entities.basket.BasketItemBackend;
import sk.quavania.android.purchase.entities.basket.ResponsePackObjects.VenueLayout.VenueLayoutSector;
import sk.quavania.library.Locality;
import sk.quavania.library.connection.Request;
import sk.quavania.library.connection.Response;
import sk.quavania.library.utils.Const;

/**
 * BasketController as a host app uses it for a purchase of its own, and the performance's
 * state kept across a recreated screen.
 */
public class BasketControllerTest extends PurchaseTestCase {

    /**
     * Builds entities straight from JSON, without going through a request.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();
    private final List<Basket> updates = new ArrayList<>();
    /**
     * It is registered only after initialization, so the first seat selection leaves exactly one
     * recorded update.
     */
    private final BasketUpdateListener listener = updates::add;

    @Test
    public void eachRequestIsAnsweredByTheStandInAndUpdatesTheBasketItsListenersAndSeats() throws Exception {
        createLibrary();
        Performance performance = (Performance) send(new Request(Const.SERVER + "performance/quickpurchasedetail/101", Performance.class));
        VenueLayoutSector[] seats = (VenueLayoutSector[]) send(BasketController.createRequestGetSeats(101, 21, 1));
        final boolean[] initialized = new boolean[1];
        // build reports completion through a callback. The one-element array lets the lambda set a
        // flag that waitFor polls. Listener registration and getSectorById come afterwards because
        // they rely on the initialized controller.
        new BasketController.InitBuilder().set(Locality.SK).set(performance).set(seats).build(() -> initialized[0] = true);
        waitFor(() -> initialized[0]);
        BasketController.addBasketUpdateListener(listener);
        Sector numbered = BasketController.getSectorById(31);

        // Selecting 2 seats in sector 31's first price category gives a basket of two items and
        // one listener call.
        update(BasketController.createRequestSelectSeats(numbered, numbered.getPriceCategories().get(0), 2, 1));
        assertEquals(2, items().size());
        assertEquals(1, updates.size());
        assertNotNull(BasketController.getBasket().getValidity());
        update(BasketController.createRequestAddSeat(BasketController.getSeatById(1020), 1));
        // Index 2 is the third item: the seat just added after the two selected ones.
        assertEquals(1020, items().get(2).getVenueSeatId());
        update(BasketController.createRequestRemoveBasketItem(items().get(2), 1));
        // After seat 1020 is removed, two items remain; adding 2 unnumbered seats in sector 32
        // brings the count to 4, and the last one is an n-seat.
        update(BasketController.createRequestAddNSeat(BasketController.getSectorById(32), 2, 1));
        assertEquals(4, items().size());
        assertTrue(items().get(3).isNseat());

        BasketItem item = items().get(0);
        // The first available discount takes item 0 from 25.0 to 20.0, and removing it restores
        // 25.0.
        update(BasketController.createRequestSetDiscount(item, BasketController.getBasket().getAvailableDiscounts(item).get(0), 1));
        assertEquals(20.0f, items().get(0).getPrice(), 0.001);
        update(BasketController.createRequestRemoveDiscount(items().get(0), 1));
        assertEquals(25.0f, items().get(0).getPrice(), 0.001);
        update(BasketController.createRequestSetOptionalService(items().get(0), items().get(0).getOptionalServices().get(0), 1));
        assertEquals("Bulletin", items().get(0).getSelectedOptionalTicketServices().get(0).getName());
        update(BasketController.createRequestRemoveOptionalService(items().get(0).getSelectedOptionalTicketServices().get(0), 1));
        assertTrue(items().get(0).getSelectedOptionalTicketServices().isEmpty());
        // The partner code takes item ids as one comma-separated string, here items 0 and 1; item
        // 1 then carries the token.
        update(BasketController.createRequestSetPartnerCode(BasketController.getBasket().getPartnerDiscounts().get(0),
                "PRIATEL", items().get(0).getId() + "," + items().get(1).getId(), 1));
        assertEquals("PRIATEL", items().get(1).getOptionalDiscountToken());

        // Seat 1030 is reserved by URL, bypassing the controller, so the controller's seat still
        // reads as available until updateSeatsAvailableStatus applies a fresh layout.
        send(new Request(Const.SERVER + "basket/AddSeats/101/1030", Object.class));
        assertTrue(BasketController.getSeatById(1030).isAvailable());
        BasketController.updateSeatsAvailableStatus((VenueLayoutSector[]) send(BasketController.createRequestGetSeats(performance, 1)));
        assertFalse("taken by another buyer", BasketController.getSeatById(1030).isAvailable());
        // Sector 32 has null price categories, and sector 31 has a row whose seats are null. Both
        // must be skipped without changing seat 1030's state.
        BasketController.updateSeatsAvailableStatus(MAPPER.readValue("[{\"ID\": 32, \"PriceCategories\": null},"
                + " {\"ID\": 31, \"PriceCategories\": [{\"ID\": 411, \"Rows\": [{\"Seats\": null}]}]}]", VenueLayoutSector[].class));
        assertFalse("a sector or row without seats changes nothing", BasketController.getSeatById(1030).isAvailable());

        update(BasketController.createRequestClearBasket(1));
        assertEquals(0, items().size());
        update(BasketController.createRequestSelectSeats(numbered, numbered.getPriceCategories().get(0), 1, 1));
        BuyBasketContentHolder content = new BuyBasketContentHolder();
        content.setCardPayOptionId("1");
        content.setPickupTypeId("1");
        content.setSpecialTermsAcceptElementsValues("\"terms\":true, \"newsletter\":false");
        content.setEmail(USER_EMAIL);
        Request buy = BasketController.createBuyBasketRequest(content.getContent(), 1);
        // The basket's reservation id is added to the built request as the URL parameter
        // tmpIDRezervacia.
        buy.addUrlParam("tmpIDRezervacia", String.valueOf(BasketController.getBasket().getReservationId()));
        assertTrue(((QuickbuyResponse) send(buy)).getUrlToPay().contains("/Payment/"));
        // This reply is plain text, so it is read raw and trimmed rather than taken as a parsed
        // object.
        assertEquals("true", sendForText(BasketController.createRequestLeaveQueue(performance, 1)));

        try {
            // A Performance is not one of the basket replies, and updateBasket rejects it with
            // IllegalArgumentException.
            BasketController.updateBasket(performance);
            fail("only the four basket answers update the basket");
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void aPerformanceWithoutStateOrLocalityTakesTheDefaults() throws Exception {
        createLibrary();
        // Explicit JSON nulls for the state and the locality fall back to Unknown and SK.
        Performance performance = MAPPER.readValue("{\"CurrentState\": null, \"Locality\": null}", Performance.class);
        assertEquals(PerformanceCurrentState.Unknown, performance.getCurrentState());
        assertEquals(Locality.SK, performance.getLocality());
    }

    @Test
    public void aPerformanceAndABasketItemWithTheirNestedEntitiesSurviveAParcel() throws Exception {
        createLibrary();
        Performance performance = (Performance) send(new Request(Const.SERVER + "performance/quickpurchasedetail/101", Performance.class));
        performance.setWebPurchaseOnly(true);
        // Both objects are written into one parcel. After rewinding to position 0 they must be
        // read back in the same order, because a parcel is read sequentially.
        Parcel parcel = Parcel.obtain();
        performance.writeToParcel(parcel, 0);
        BasketItemBackend item = MAPPER.readValue("{\"ID_Miesto\": 1017, \"SeasonTickets\": [{\"Event_name\": \"Macbeth\"}]}", BasketItemBackend.class);
        item.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);

        Performance copy = Performance.CREATOR.createFromParcel(parcel);
        BasketItemBackend itemCopy = BasketItemBackend.CREATOR.createFromParcel(parcel);

        assertEquals("Hamlet", copy.getEventName());
        assertEquals(performance.getBegin(), copy.getBegin());
        assertEquals("Bratislava", copy.getVenue().getCity().getName());
        assertEquals("€", copy.getCurrency().getSymbol());
        assertEquals(performance.getSectors(), copy.getSectors());
        // These checks reach into nested sectors, price categories, mandatory services, pay
        // options, pickup types and special elements, so the parcelling of each nested type is
        // exercised.
        assertEquals(1.0f, copy.getSectors().get(0).getPriceCategories().get(0).getMandatoryServices().get(0).getPrice(), 0.001);
        assertEquals("#1565C0", copy.getSectors().get(0).getPriceCategories().get(1).getColor());
        assertTrue(copy.getSectors().get(1).isNSeat());
        assertEquals(performance.getPayOptions().get(0).getIcons(), copy.getPayOptions().get(0).getIcons());
        assertEquals(1, copy.getPickupTypes().get(0).getID());
        assertEquals(Integer.valueOf(71), copy.getSpecialElements().get(0).getArticle().getId());
        assertTrue(copy.getSpecialElements().get(0).isRequired());
        assertEquals(4, copy.getMaxTicketCountAllowed());
        // The flag was changed on the original before writing, so this shows the flag itself goes
        // through the parcel.
        assertTrue(copy.isWebPurchaseOnly());
        assertEquals("Macbeth", itemCopy.getPackageItems().get(0).getEventName());
    }

    private static List<BasketItem> items() {
        return BasketController.getBasket().getBasketItems();
    }

    private void update(Request request) throws Exception {
        // Every basket change in the first test goes through here: the parsed reply goes to
        // updateBasket, which also notifies the listener.
        BasketController.updateBasket(send(request));
    }

    private static Object send(Request request) throws Exception {
        return answer(request).getResponseObject().getReturnedObject();
    }

    private static String sendForText(Request request) throws Exception {
        return answer(request).getResponse().trim();
    }

    /**
     * makeRequest answers through a callback, and the array lets the lambda store the answer for
     * waitFor. A non-zero result fails the test, with the raw response text as the message.
     */
    private static Response answer(Request request) throws Exception {
        final Response[] response = new Response[1];
        QuavaniaPurchase.get().makeRequest(request, answer -> response[0] = answer);
        waitFor(() -> response[0] != null);
        assertEquals(response[0].getResponse(), 0, response[0].getResult());
        return response[0];
    }
}
