/*
 * Holds one process-wide basket state for a single performance: its seat map built from the venue
 * layout, the current server basket, the local seat selection, and a countdown to basket expiry.
 * The InitBuilder passes a performance, layout and initial basket response into an AsyncTask. The
 * task builds every lookup map off the main thread and then swaps them into a fresh singleton.
 * After that, callers build Requests with the static factories, send them elsewhere, and feed each
 * parsed response back through updateBasket. That call merges the response into the basket,
 * restarts the expiry timer and notifies listeners, which are held only through weak references.
 */
package sk.quavania.android.purchase.basket;

import android.os.AsyncTask;
import android.os.CountDownTimer;
import android.support.annotation.Nullable;
import android.util.SparseArray;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

import sk.quavania.android.purchase.QuavaniaPurchase;
import sk.quavania.android.purchase.entities.Event.Event;
import sk.quavania.android.purchase.entities.Performance.PayOption;
import sk.quavania.android.purchase.entities.Performance.Performance;
import sk.quavania.android.purchase.entities.Performance.PriceCategory;
import sk.quavania.android.purchase.entities.Performance.Sector;
import sk.quavania.android.purchase.entities.Ticketing.Currency;
import sk.quavania.android.purchase.entities.Ticketing.QuickbuyResponse;
import sk.quavania.android.purchase.entities.basket.Discount;
import sk.quavania.android.purchase.entities.basket.OptionalService;
import sk.quavania.android.purchase.entities.basket.PartnerDiscount;
import sk.quavania.android.purchase.entities.basket.ResponsePackObjects.AddSeatResponse;
import sk.quavania.android.purchase.entities.basket.ResponsePackObjects.PartnerDiscountResponse;
import sk.quavania.android.purchase.entities.basket.ResponsePackObjects.RemoveBasketResponse;
import sk.quavania.android.purchase.entities.basket.ResponsePackObjects.SetNSeatsResponse;
import sk.quavania.android.purchase.entities.basket.ResponsePackObjects.VenueLayout.VenueLayoutPriceCategory;
import sk.quavania.android.purchase.entities.basket.ResponsePackObjects.VenueLayout.VenueLayoutRow;
import sk.quavania.android.purchase.entities.basket.ResponsePackObjects.VenueLayout.VenueLayoutSeat;
import sk.quavania.android.purchase.entities.basket.ResponsePackObjects.VenueLayout.VenueLayoutSector;
import sk.quavania.android.purchase.entities.basket.ResponsePackObjects.VenueLayout.VenueLayoutSpecialPoint;
import sk.quavania.android.purchase.entities.basket.Seat;
import sk.quavania.android.purchase.entities.basket.TicketService;
import sk.quavania.library.Locality;
import sk.quavania.library.QuavaniaLibrary;
import sk.quavania.library.connection.Request;
import sk.quavania.library.utils.Const;
import sk.quavania.library.utils.Utils;

/**
 * Use this class to access basket and basket seats and for communication with basket
 * <h1>How to use</h1>
 * First you prepare basketController by using class InitBuilder and it is necessary to set {@link InitBuilder#set(Performance)}. Now it is nessesary to call
 * {@link InitBuilder#build(BasketControllerInitListener)}
 * <br/>
 * <br/>
 * After that you just need to create request, send it and then use static method {@link BasketController#updateBasket(Object)} to update basket
 * <br/>
 * <br/>
 * If you need to show some information about basket (for example useful information for your users) use method {@link BasketController#getBasket()} to obtain basket instance
 */
public final class BasketController {
    private static final String URL_PARAM_LOCALITY = "locality";
    private static final String URL_PARAM_USER_GUID = "pseudoUserGuid";
    private static final String URL_REMOVE_BASKET = Const.SERVER + "basket/EmptyBasket";
    private static final String URL_DISCOUNT_SET = Const.SERVER + "basket/SetDiscount/{idSeatPerformance}/{idDiscount}";
    private static final String URL_DISCOUNT_REMOVE = Const.SERVER + "basket/RemoveDiscount/{idSeatPerformance}";
    private static final String URL_OPTIONAL_SERVICE_SET = Const.SERVER + "basket/SetOptionalService/{id_miesto}/{id_predstavenie_sluzba}/{id_kategoria_sluzba}/{id_sektor_sluzba}";
    private static final String URL_OPTIONAL_SERVICE_REMOVE = Const.SERVER + "basket/RemoveSeats/{IdSeatPerformance}";
    private static final String URL_GET_SEATS = Const.SERVER + "venue/SimpleVenue/{IdVenue}/{IdPerformance}";
    private static final String URL_SELECT_SEATS = Const.SERVER + "basket/SelectSeats/{IdPerformance}/{IdSector}/{IdPriceCategory}/{count}?emptyBasket=true";
    private static final String URL_ADD_SEAT = Const.SERVER + "basket/AddSeats/{IdPerformance}/{IdSeat}";
    private static final String URL_SET_N_SEAT = Const.SERVER + "basket/SetNSeats/{IdPerformance}/{count}/{IdSector}";
    private static final String URL_REMOVE_SEAT = Const.SERVER + "basket/RemoveSeats/{IdSeat}";
    private static final String URL_PARTNER_DISCOUNT = Const.SERVER + "basket/SetPartnerDiscount/{id_projekt}/{zaznam}/{zoznam_miest}";
    private static final String URL_BUY_BASKET = Const.SERVER + "basket/BasketBuy";
    private static final String URL_QUEUE_LEAVE = "https://static.{locality}.queue.example/fronta.ashx?typ=4&idp={performanceId}&id={userQueueId}";

    // 18 minutes in milliseconds
    public static final long BASKET_VALIDITY_TIME = 18 * 60 * 1000;

    /**
     * Only stored and returned by the setter and getter here; a fresh instance starts in quick
     * mode, so each init resets it.
     */
    public enum SeatSelectionMode {
        quick,
        normal
    }

    /**
     * Created eagerly, but clear() sets it to null and getInstance() then lazily builds an empty
     * replacement, so no caller should keep its own reference to the instance.
     */
    private static BasketController instance = new BasketController();

    /**
     * Set to true only by InitTask.onPostExecute; a new instance created after clear() starts as
     * false again.
     */
    private boolean initialized;
    /**
     * Set by setBasket when a basket item belongs to another performance; nothing here resets it
     * except replacing the instance through clear() or a new init.
     */
    private boolean invalid;
    /**
     * The fields from here down are filled as whole replacements by InitTask.onPostExecute and
     * stay null until an init has finished, so the lookup getters require a completed init.
     */
    Locality locality;
    Event event;
    Performance performance;
    VenueLayoutSector[] venueLayoutSectors;
    ArrayList<Seat> seats;
    SparseArray<Seat> seatsById;
    HashMap<Sector, ArrayList<Seat>> seatsBySector;
    /** On je tu specialne na ziskanie ostatnych miest v rade */
    SparseArray<Seat[]> rowOfSeatsBySeatId;
    /**
     * Two-level lookup from sector to price category to the rows in that pair, each row being the
     * same Seat array stored in rowOfSeatsBySeatId.
     */
    HashMap<Sector, HashMap<PriceCategory, ArrayList<Seat[]>>> rowsOfSeatsBySectorAndPriceCategory;
    /**
     * One point per non-empty row, placed at the row's coordinates and carrying the row's name.
     */
    HashMap<Sector, ArrayList<VenueLayoutSpecialPoint>> specialPointsBySector;
    /**
     * Seats the user picked locally; createRequestAddSeat appends and
     * createRequestRemoveBasketItem removes one occurrence, independently of what the server later
     * confirms.
     */
    private ArrayList<Seat> selectedSeats = new ArrayList<>();
    SparseArray<PriceCategory> priceCategoriesById;
    HashMap<Seat, PriceCategory> priceCategoriesBySeat;
    SparseArray<Sector> sectorsById;
    HashMap<Seat, Sector> sectorsBySeat;
    HashMap<String, Sector> sectorByName;
    private SeatSelectionMode seatSelectionMode = SeatSelectionMode.quick;

    @Nullable
    Basket basket;
    /**
     * Static, so it belongs to no single instance; clear() and initBasketValidityTimer cancel it
     * before another one can be started.
     */
    static CountDownTimer basketValidityTimer;

    /**
     * Weak references let the owning screens be collected, so a listener that nothing else holds
     * strongly can silently stop receiving calls.
     */
    ArrayList<WeakReference<BasketUpdateListener>> basketUpdateListeners = new ArrayList<>();
    ArrayList<WeakReference<BasketExpireTimerListener>> basketExpireTimerListeners = new ArrayList<>();
    /**
     * Only one invalid listener is kept; setting a new one replaces the previous reference.
     */
    WeakReference<BasketInvalidListener> basketInvalidListener;

    private BasketController() {
    }

    private static BasketController getInstance() {
        if (instance == null) {
            instance = new BasketController();
        }
        return instance;
    }

    /**
     * Cancels any running timer and drops every listener from the current instance before
     * discarding it. Any later static call therefore works on an empty controller with no
     * performance, basket or seat maps.
     */
    public static void clear() {
        if (basketValidityTimer != null) {
            basketValidityTimer.cancel();
        }
        getInstance().basketUpdateListeners.clear();
        getInstance().basketExpireTimerListeners.clear();
        getInstance().basketInvalidListener = null;
        instance = null;
    }

    /**
     * Clears first so stale seats and listeners from a previous performance are gone, then returns
     * at once; the new state appears only when InitTask.onPostExecute runs on the main thread.
     */
    private static void init(InitBuilder builder, BasketControllerInitListener listener) {
        clear();

        getInstance().new InitTask(builder, listener).execute();
    }

    /**
     * Call this if you have changed basket - added or removed some seat.
     */
    public static void updateBasket(Object responseObject) {
        // Each supported response is merged with the current basket by BasketBuilder and then goes
        // through setBasket, which may still reject it. Unsupported types raise
        // IllegalArgumentException, and the current basket stays unchanged.
        if (responseObject instanceof RemoveBasketResponse) {
            setBasket(BasketBuilder.build((RemoveBasketResponse)responseObject, getBasket()));
        }
        else if (responseObject instanceof AddSeatResponse) {
            setBasket(BasketBuilder.build((AddSeatResponse)responseObject, getBasket()));
        }
        else if (responseObject instanceof SetNSeatsResponse) {
            setBasket(BasketBuilder.build((SetNSeatsResponse)responseObject, getBasket()));
        }
        else if (responseObject instanceof PartnerDiscountResponse) {
            setBasket(BasketBuilder.build((PartnerDiscountResponse)responseObject, getBasket()));
        }
        else {
            throw new IllegalArgumentException("Unsupported class: " + responseObject.getClass().getName());
        }
    }

    /**
     * Create request for getting (or updating) seats for passed performance
     */
    public static Request createRequestGetSeats(Performance performance, int requestCode) {
        // Reads the venue id from the performance's venue, so that venue must be set.
        return createRequestGetSeats(performance.getID(), performance.getVenue().getID(), requestCode);
    }

    public static Request createRequestGetSeats(int performanceId, int venueId, int requestCode) {
        // Both placeholders are replaced by plain decimal ids, for example venue 7 and performance
        // 42 give ".../SimpleVenue/7/42".
        String urlString = URL_GET_SEATS.replace("{IdVenue}", String.valueOf(venueId));
        urlString = urlString.replace("{IdPerformance}", String.valueOf(performanceId));

        // The response parses into a VenueLayoutSector array, the same shape that InitBuilder.set
        // and updateSeatsAvailableStatus take.
        Request request = new Request(urlString, VenueLayoutSector[].class);
        prepareStandardRequest(request);
        request.setRequestCode(requestCode);

        return request;
    }

    public static Request createRequestSelectSeats(Sector selectedSector, PriceCategory selectedPriceCategory, int ticketCount, int requestCode) {
        // Uses the performance from the last completed init, so it needs one; the URL template
        // already carries emptyBasket=true, which asks the server to start this selection from an
        // empty basket.
        String url = URL_SELECT_SEATS.replace("{IdPerformance}", String.valueOf(getInstance().performance.getID()));
        url = url.replace("{IdSector}", String.valueOf(selectedSector.getID()));
        url = url.replace("{IdPriceCategory}", String.valueOf(selectedPriceCategory.getID()));
        url = url.replace("{count}", String.valueOf(ticketCount));

        Request request = new Request(url, AddSeatResponse.class);
        prepareStandardRequest(request);
        request.setRequestCode(requestCode);

        return request;
    }

    public static Request createRequestAddSeat(Seat seat, int requestCode) {
        // Same dependency on an initialized performance as the other seat requests.
        String url = URL_ADD_SEAT.replace("{IdPerformance}", String.valueOf(getInstance().performance.getID()));
        url = url.replace("{IdSeat}", String.valueOf(seat.getId()));

        // The local selection is recorded when the request is built, before any server answer.
        // Calling this twice with the same seat appends it twice.
        getInstance().selectedSeats.add(seat);
        seat.setSelected(true);

        Request request = new Request(url, AddSeatResponse.class);
        prepareStandardRequest(request);
        request.setRequestCode(requestCode);

        return request;
    }

    public static Request createRequestAddNSeat(Sector selectedSector, int ticketCount, int requestCode) {
        // Path order is performance, count, sector; for example performance 42, 3 tickets and
        // sector 5 give ".../SetNSeats/42/3/5".
        String url = BasketController.URL_SET_N_SEAT.replace("{IdPerformance}", String.valueOf(getInstance().performance.getID()));
        url = url.replace("{count}", String.valueOf(ticketCount));
        url = url.replace("{IdSector}", String.valueOf(selectedSector.getID()));

        Request request = new Request(url, SetNSeatsResponse.class);
        prepareStandardRequest(request);
        request.setRequestCode(requestCode);

        return request;
    }

    public static Request createRequestRemoveBasketItem(BasketItem basketItem, int requestCode) {
        // The URL uses the basket item's own id, while the local seat lookup below uses its venue
        // seat id; these are two different identifiers.
        String url = BasketController.URL_REMOVE_SEAT.replace("{IdSeat}", String.valueOf(basketItem.getId()));

        // The seat may be missing, for example when no layout was loaded, in which case only the
        // request is built.
        Seat seat = getInstance().seatsById.get(basketItem.getVenueSeatId());
        if (seat != null) {
            seat.setSelected(false);
            getInstance().selectedSeats.remove(seat);
        }

        // The response parses as AddSeatResponse, so updateBasket handles it like an add.
        Request request = new Request(url, AddSeatResponse.class);
        prepareStandardRequest(request);
        request.setRequestCode(requestCode);

        return request;
    }

    public static Request createRequestClearBasket(int requestCode) {
        Request request = new Request(BasketController.URL_REMOVE_BASKET, RemoveBasketResponse.class);
        prepareStandardRequest(request);
        request.setRequestCode(requestCode);

        return request;
    }

    public static Request createRequestSetDiscount(BasketItem basketItem, Discount discount, int requestCode) {
        // The basket item id fills idSeatPerformance and the discount's idDiscount fills the
        // second placeholder.
        String urlString = BasketController.URL_DISCOUNT_SET.replace("{idSeatPerformance}", String.valueOf(basketItem.getId())).replace("{idDiscount}", String.valueOf(discount.getIdDiscount()));

        Request request = new Request(urlString, AddSeatResponse.class);
        prepareStandardRequest(request);
        request.setRequestCode(requestCode);

        return request;
    }

    public static Request createRequestRemoveDiscount(BasketItem basketItem, int requestCode) {
        String urlString = BasketController.URL_DISCOUNT_REMOVE.replace("{idSeatPerformance}", String.valueOf(basketItem.getId()));

        Request request = new Request(urlString, AddSeatResponse.class);
        prepareStandardRequest(request);
        request.setRequestCode(requestCode);

        return request;
    }

    public static Request createRequestSetOptionalService(BasketItem basketItem, OptionalService optService, int requestCode) {
        // Four placeholders are filled in template order: basket item id, then the service's
        // performance-service, seat-category-service and sector-service ids.
        String urlString = BasketController.URL_OPTIONAL_SERVICE_SET.replace("{id_miesto}", String.valueOf(basketItem.getId()));
        urlString = urlString.replace("{id_predstavenie_sluzba}", String.valueOf(optService.getIdPerformanceService()));
        urlString = urlString.replace("{id_kategoria_sluzba}", String.valueOf(optService.getIdSeatCategoryService()));
        urlString = urlString.replace("{id_sektor_sluzba}", String.valueOf(optService.getIdSectorService()));

        Request request = new Request(urlString, AddSeatResponse.class);
        prepareStandardRequest(request);
        request.setRequestCode(requestCode);

        return request;
    }

    public static Request createRequestRemoveOptionalService(TicketService ticketService, int requestCode) {
        // Removal goes through the same RemoveSeats endpoint used for seats, keyed by the ticket
        // service's seat id.
        String urlString = BasketController.URL_OPTIONAL_SERVICE_REMOVE.replace("{IdSeatPerformance}", String.valueOf(ticketService.getIdSeat()));

        Request request = new Request(urlString, AddSeatResponse.class);
        prepareStandardRequest(request);
        request.setRequestCode(requestCode);

        return request;
    }

    public static Request createRequestSetPartnerCode(PartnerDiscount partnerDiscount, String codeText, String placesIds, int requestCode) {
        // The code text and the list of place ids are inserted verbatim into the path, so the
        // caller passes them already in the form the server expects.
        String urlString = BasketController.URL_PARTNER_DISCOUNT.replace("{id_projekt}", String.valueOf(partnerDiscount.getProjectId()));
        urlString = urlString.replace("{zaznam}", codeText);
        urlString = urlString.replace("{zoznam_miest}", placesIds);

        Request request = new Request(urlString, PartnerDiscountResponse.class);
        prepareStandardRequest(request);
        request.setRequestCode(requestCode);

        return request;
    }

    public static Request createBuyBasketRequest(String content, int requestCode) {
        // The content string is sent as the request body; the parsed answer is a QuickbuyResponse,
        // which is not one of the types updateBasket accepts.
        Request request = new Request(URL_BUY_BASKET, QuickbuyResponse.class);
        request.setContent(content);
        request.setRequestCode(requestCode);
        request.setMethod(2);

        // Runs after the body and method are set, so it only adds the shared URL parameters.
        prepareStandardRequest(request);

        return request;
    }

    /**
     * Does not call prepareStandardRequest, so this request carries no locality, pseudo user or
     * queue parameters beyond those in its own URL.
     */
    public static Request createRequestLeaveQueue(Performance performance, int requestCode) {
        // Uses the global locality even when the controller was initialized with another one.
        String url = URL_QUEUE_LEAVE.replace("{locality}", QuavaniaPurchase.get().getLocality().getServerParam());
        url = url.replace("{performanceId}", String.valueOf(performance.getID()));
        url = url.replace("{userQueueId}", String.valueOf(performance.getQueueId()));

        Request request = new Request(url, true);
        request.setRequestCode(requestCode);
        // The reply is not parsed into an object, so the caller only learns whether the request
        // completed.
        request.setParseDisabled(true);

        return request;
    }

    /**
     * Adds the URL parameters every basket call shares.
     */
    private static void prepareStandardRequest(Request request) {
        // The locality from init takes priority; before init, or when none was set, the global
        // locality is used.
        Locality locality = getInstance().locality != null ? getInstance().locality : QuavaniaPurchase.get().getLocality();
        request.addUrlParam(BasketController.URL_PARAM_LOCALITY, locality.getServerParam());

        // Anonymous users are identified by the pseudo user GUID from the current basket, so this
        // parameter appears only after a basket holding one has been stored.
        if (!QuavaniaLibrary.get().isActiveAppUser() && getInstance().basket != null && getInstance().basket.getPseudoUserGuid() != null) {
            request.addUrlParam(BasketController.URL_PARAM_USER_GUID, getInstance().basket.getPseudoUserGuid());
        }

        // A queue id of 0 means no queue, and then no frontid parameter is sent.
        if (QuavaniaPurchase.get().getQueueId() != 0) {
            request.addUrlParam("frontid", String.valueOf(QuavaniaPurchase.get().getQueueId()));
        }
    }

    /**
     * Every live listener receives the current basket, which can be null before init.
     */
    public static void notifyBasketChanged() {
        for (WeakReference<BasketUpdateListener> listener : getInstance().basketUpdateListeners) {
            // Cleared references are skipped but left in the list; only the remove methods prune
            // them.
            if (listener == null || listener.get() == null) {
                continue;
            }
            listener.get().onBasketUpdate(getInstance().basket);
        }
    }

    @Nullable
    public static Basket getBasket() {
        return getInstance().basket;
    }

    /**
     * Store-or-reject step shared by all basket updates. On success it replaces the basket,
     * restarts the countdown and notifies listeners, in that order.
     */
    private static void setBasket(Basket basket) {
        // check if performance haven't been changed
        for (BasketItem basketItem : basket.getBasketItems()) {
            // For example, if the controller holds performance 42 and any item reports 43, the
            // whole basket is rejected. An empty item list always passes.
            if (basketItem.getPerformanceId() != getInstance().getPerformance().getID()) {
                getInstance().invalid = true;
                if (getInstance().basketInvalidListener != null && getInstance().basketInvalidListener.get() != null)  {
                    getInstance().basketInvalidListener.get().onBasketInvalid(BasketInvalidListener.BasketInvalidReason.seatFromDifferentPerformance);
                }
                // Returns before storing, so the previous basket, its timer and the listeners stay
                // as they were; only the invalid flag and the invalid listener record the
                // rejection.
                return;
            }
        }

        getInstance().basket = basket;
        // Restarted on every accepted basket, so a new validity date from the server replaces the
        // old countdown.
        initBasketValidityTimer();

        notifyBasketChanged();
    }

    /**
     * Reads the validity of the basket just stored and either stops the countdown or starts a new
     * one that ticks every 250 ms.
     */
    private static void initBasketValidityTimer() {
        Date date = getInstance().getBasket().getValidity();
        // A basket without a validity date has nothing to count down. Listeners get the (null, 0)
        // "no timer" signal only if a timer was running before.
        if (date == null) {
            if (basketValidityTimer != null) {
                basketValidityTimer.cancel();
                basketValidityTimer = null;

                for (WeakReference<BasketExpireTimerListener> listener : getInstance().basketExpireTimerListeners) {
                    if (listener != null && listener.get() != null) {
                        listener.get().onBasketExpireTimerTick(null, 0);
                    }
                }
            }
            basketValidityTimer = null;
            return;
        }

        // Cancels the old timer first so two timers never tick against the same listeners.
        if (basketValidityTimer != null) {
            basketValidityTimer.cancel();
            basketValidityTimer = null;
        }

        // The timer's length is the validity's absolute epoch time, so in practice the end is
        // reached through the check in onTick that fires when less than a second remains.
        basketValidityTimer = new CountDownTimer(date.getTime(), 250) {
            @Override
            public void onTick(long millisUntilFinished) {
                // The basket may have been replaced by one without a validity date while this
                // timer ran, so the timer stops itself and sends the same (null, 0) signal.
                if (getBasket().getValidity() == null) {
                    cancel();
                    basketValidityTimer = null;

                    for (WeakReference<BasketExpireTimerListener> listener : getInstance().basketExpireTimerListeners) {
                        if (listener != null && listener.get() != null) {
                            listener.get().onBasketExpireTimerTick(null, 0);
                        }
                    }

                    return;
                }

                // The remaining time is recomputed each tick from the current basket, so a changed
                // validity is picked up at once. For example, a validity 90,500 ms ahead gives 90
                // whole seconds in the second argument. The Date passed first holds the remaining
                // duration as its epoch value, not a wall-clock time.
                long miliseccondsToEnd = getBasket().getValidity().getTime() - System.currentTimeMillis();
                Date validityTill = new Date(miliseccondsToEnd);
                for (WeakReference<BasketExpireTimerListener> listener : getInstance().basketExpireTimerListeners) {
                    if (listener != null && listener.get() != null) {
                        listener.get().onBasketExpireTimerTick(validityTill, (int)(miliseccondsToEnd / 1000));
                    }
                }

                //when < 1s
                if (miliseccondsToEnd < 1000) {
                    cancel();
                    onFinish();
                }
            }

            @Override
            public void onFinish() {
                // Clears the static field first so later code sees no running timer, then sends
                // the final (null, 0) tick.
                basketValidityTimer = null;
                for (WeakReference<BasketExpireTimerListener> listener : getInstance().basketExpireTimerListeners) {
                    if (listener != null && listener.get() != null) {
                        listener.get().onBasketExpireTimerTick(null, 0);
                    }
                }

                // Once expired, isBasketExpired and isInitializedAndValid report the basket as
                // unusable until a new basket object replaces it.
                getBasket().setExpired(true);

                if (getInstance().basketInvalidListener != null && getInstance().basketInvalidListener.get() != null)  {
                    getInstance().basketInvalidListener.get().onBasketInvalid(BasketInvalidListener.BasketInvalidReason.expired);
                }
            }
        };

        basketValidityTimer.start();
    }

    public static void addBasketUpdateListener(BasketUpdateListener listener) {
        // Duplicates are not checked, so adding the same listener twice makes it receive each
        // update twice.
        getInstance().basketUpdateListeners.add(new WeakReference<>(listener));
    }

    public static void removeBasketUpdateListener(BasketUpdateListener listener) {
        // Besides removing every reference to this exact listener, compared by identity, the loop
        // drops null and already-cleared references.
        Iterator<WeakReference<BasketUpdateListener>> it = getInstance().basketUpdateListeners.iterator();
        while (it.hasNext()) {
            WeakReference<BasketUpdateListener> weakReference = it.next();
            if (weakReference == null) {
                it.remove();
                continue;
            }
            if (weakReference.get() == null) {
                it.remove();
                continue;
            }

            if (weakReference.get() == listener) {
                it.remove();
            }
        }
    }

    /**
     * Despite the name, the same listener also receives the seatFromDifferentPerformance reason
     * from setBasket.
     */
    public static void setBasketExpiredListener(BasketInvalidListener listener) {
        getInstance().basketInvalidListener = new WeakReference<>(listener);
    }

    public static void addBasketExpireTimerListener(BasketExpireTimerListener listener) {
        getInstance().basketExpireTimerListeners.add(new WeakReference<>(listener));
    }

    public static void removeBasketExpireTimerListener(BasketExpireTimerListener listener) {
        // Same pruning and identity removal as removeBasketUpdateListener.
        Iterator<WeakReference<BasketExpireTimerListener>> it = getInstance().basketExpireTimerListeners.iterator();
        while (it.hasNext()) {
            WeakReference<BasketExpireTimerListener> weakReference = it.next();
            if (weakReference == null) {
                it.remove();
                continue;
            }
            if (weakReference.get() == null) {
                it.remove();
                continue;
            }

            if (weakReference.get() == listener) {
                it.remove();
            }
        }
    }

    public static Event getEvent() {
        return getInstance().event;
    }

    public static Performance getPerformance() {
        return getInstance().performance;
    }

    public static ArrayList<Seat> getSeats() {
        return getInstance().seats;
    }

    /**
     * Returns the live list, so changes by the caller alter the controller's selection.
     */
    public static ArrayList<Seat> getSelectedSeats() {
        return getInstance().selectedSeats;
    }

    public static boolean isInitialized() {
        return getInstance().initialized;
    }

    public static boolean isInitializedAndValid() {
        // False before init, after expiry, or after a basket was rejected for another performance.
        return !isBasketExpired() && getInstance().initialized && !getInstance().invalid;
    }

    public static boolean isBasketExpired() {
        // With no basket yet there is nothing to expire, so this reports false.
        if (getInstance().basket == null) {
            return false;
        }
        return getInstance().basket.isExpired();
    }

    @Nullable
    public static Seat getSeatById(int seatId) {
        // Returns null for ids not in the layout; before init the map itself does not exist.
        return getInstance().seatsById.get(seatId);
    }

    public static ArrayList<Seat> getSeatsBySector(Sector sector) {
        // Null for a sector whose layout had no price categories, since prepareSeats stores no
        // list for it.
        return getInstance().seatsBySector.get(sector);
    }

    public static PriceCategory getPriceCategoryById(int priceCategoryId) {
        return getInstance().priceCategoriesById.get(priceCategoryId);
    }

    public static PriceCategory getPriceCategoryBySeat(Seat seat) {
        return getInstance().priceCategoriesBySeat.get(seat);
    }

    public static Sector getSectorById(int sectorId) {
        return getInstance().sectorsById.get(sectorId);
    }

    @Nullable
    public static Sector getSectorBySeat(Seat seat) {
        return getInstance().sectorsBySeat.get(seat);
    }

    @Nullable
    public static Sector getSectorByName(String name) {
        return getInstance().sectorByName.get(name);
    }

    public static Seat[] getRowOfSeatsBySeatId(int id) {
        // All seats in one row map to the same array, so this returns their shared row in layout
        // order.
        return getInstance().rowOfSeatsBySeatId.get(id);
    }

    /**
     * The seat must come from the loaded layout; its sector and price category pick the inner
     * list. For example, a seat in sector 5 and category 2 returns all rows of category 2 in
     * sector 5.
     */
    public static ArrayList<Seat[]> getRowsOfSeatsFromSameSectorAndPriceCategory(Seat seat) {
        Sector sector = getInstance().sectorsBySeat.get(seat);
        PriceCategory priceCategory = getInstance().priceCategoriesBySeat.get(seat);
        return getInstance().rowsOfSeatsBySectorAndPriceCategory.get(sector).get(priceCategory);
    }

    public static HashMap<Sector, ArrayList<VenueLayoutSpecialPoint>> getSpecialPoints() {
        return getInstance().specialPointsBySector;
    }

    public static ArrayList<VenueLayoutSpecialPoint> getSpecialPointForSector(Sector sector) {
        return getInstance().specialPointsBySector.get(sector);
    }

    /**
     * Refreshes availability on the existing Seat objects from a newer layout response, without
     * rebuilding any map.
     */
    public static void updateSeatsAvailableStatus(VenueLayoutSector[] venueLayoutSectors) {
        for (VenueLayoutSector venueSector : venueLayoutSectors) {
            // As in init, sectors without price categories and rows without seats are skipped.
            if (venueSector.priceCategories == null) {
                continue;
            }
            for (VenueLayoutPriceCategory priceCategory : venueSector.priceCategories) {
                if (priceCategory.rows == null) {
                    continue;
                }

                for (VenueLayoutRow row : priceCategory.rows) {
                    if (row.seats == null) {
                        continue;
                    }
                    for (VenueLayoutSeat s : row.seats) {
                        // Only seats already known from init are updated; ids that are new in this
                        // layout are ignored.
                        Seat seat = BasketController.getSeatById(s.getId());
                        // aktualizujeme je len vtedy, ak nie je v kosiku
                        if (seat == null || (seat != null && getBasket().getBasketItemBySeat(seat) != null && getBasket().getBasketItemBySeat(seat).getVenueSeatId() == seat.getId())) {
                            continue;
                        }
                        // Seats whose basket item points at this same venue seat keep the state
                        // they had, as the condition above skips them.
                        seat.setAvailable(s.isAvailable());
                    }
                }
            }
        }

    }

    public static Currency getCurrency() {
        // Requires a completed init, because it reads the performance set by InitTask.
        return getInstance().performance.getCurrency();
    }

    public static boolean isInvalid() {
        return getInstance().invalid;
    }

    public static void setSeatSelectionMode(SeatSelectionMode mode) {
        getInstance().seatSelectionMode = mode;
    }

    public static SeatSelectionMode getSeatSelectionMode() {
        return getInstance().seatSelectionMode;
    }

    /**
     * Builds every lookup into its own fields in doInBackground, then in onPostExecute on the main
     * thread copies them into a freshly cleared singleton. The controller never exposes half-built
     * maps.
     */
    private class InitTask extends AsyncTask<Void, Void, Void> {
        Locality locality;
        Event event;
        Performance performance;
        VenueLayoutSector[] venueLayoutSectors;
        RemoveBasketResponse removeBasketResponse;

        SparseArray<PriceCategory> priceCategoriesById = new SparseArray<>();
        HashMap<Seat, PriceCategory> priceCategoriesBySeat = new HashMap<>();
        SparseArray<Sector> sectorsById = new SparseArray<>();
        ArrayList<Seat> seats = new ArrayList<>();
        SparseArray<Seat> seatsById = new SparseArray<>();
        HashMap<Sector, ArrayList<Seat>> seatsBySector = new HashMap<>();
        HashMap<Seat, Sector> sectorsBySeat = new HashMap<>();
        HashMap<String, Sector> sectorByName = new HashMap<>();
        /**
         * Filled with the same sectors as sectorsById; prepareSeats uses it to find the sector for
         * each layout sector id.
         */
        SparseArray<Sector> performanceSectorsById = new SparseArray<>();
        SparseArray<Seat[]> rowOfSeatsBySeatId = new SparseArray<>();
        HashMap <Sector, HashMap<PriceCategory, ArrayList<Seat[]>>> rowsOfSeatsBySectorAndPriceCategory = new HashMap<>();
        HashMap<Sector, ArrayList<VenueLayoutSpecialPoint>> specialPointsBySector = new HashMap<>();

        Basket basket;

        BasketControllerInitListener listener;

        public InitTask(InitBuilder builder, BasketControllerInitListener listener) {
            locality = builder.locality;
            event = builder.event;
            performance = builder.performance;
            venueLayoutSectors = builder.venueLayoutSectors;
            removeBasketResponse = builder.removeBasketResponse;
            this.listener = listener;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Requires the builder to have set a performance, since its sectors and pay options
            // are read here.
            for (Sector sector : performance.getSectors()) {
                sectorsById.put(sector.getID(), sector);

                for (PriceCategory priceCategory : sector.getPriceCategories()) {
                    // Price category ids are collected across all sectors; if two sectors share an
                    // id, the later one wins.
                    priceCategoriesById.put(priceCategory.getID(), priceCategory);
                }

                // Sectors with the same name overwrite each other, so getSectorByName returns the
                // last one.
                sectorByName.put(sector.getName(), sector);
                performanceSectorsById.put(sector.getID(), sector);
            }

            prepareSeats();

            // A null previous basket means the initial response is built on its own rather than
            // merged.
            basket = BasketBuilder.build(removeBasketResponse, null);
            if (performance.getPayOptions() != null && performance.getPayOptions().size() > 0) {
                // The first pay option becomes the default; with none or an empty list the basket
                // keeps whatever BasketBuilder gave it.
                basket.setPayOption(performance.getPayOptions().get(0));
            }

            return null;
        }

        /**
         * Turns the layout into Seat objects and fills every seat, row, sector and price-category
         * lookup in one pass.
         */
        private void prepareSeats() {
            // Without a layout the seat list and maps stay empty but not null, so lookups return
            // null instead of failing.
            if (venueLayoutSectors == null) {
                return;
            }

            for (VenueLayoutSector venueSector : venueLayoutSectors) {
                ArrayList<Seat> seatPointsForSector = new ArrayList<>();
                // A sector with no price categories gets no entries at all, including no seat list
                // and no special points.
                if (venueSector.priceCategories == null){
                    continue;
                }

                // Null when the layout names a sector the performance lacks; the HashMaps then
                // hold that sector's data under a null key.
                Sector sector = performanceSectorsById.get(venueSector.id);
                ArrayList<VenueLayoutSpecialPoint> specialPointsForSector = new ArrayList<>();
                HashMap<PriceCategory, ArrayList<Seat[]>> rowsOfSeatsByPriceCategory = new HashMap<>();

                // Registered before the rows are read, so a sector whose rows are all empty still
                // has an inner map.
                rowsOfSeatsBySectorAndPriceCategory.put(sector, rowsOfSeatsByPriceCategory);

                for (VenueLayoutPriceCategory priceCategory : venueSector.priceCategories) {
                    if (priceCategory.rows == null) {
                        continue;
                    }

                    PriceCategory performancePriceCategory = priceCategoriesById.get(priceCategory.id);
                    ArrayList<Seat[]> rowsOfSeats = new ArrayList<>();
                    // Likewise, a category whose rows all lack seats still maps to an empty row
                    // list.
                    rowsOfSeatsByPriceCategory.put(performancePriceCategory, rowsOfSeats);

                    for (VenueLayoutRow row : priceCategory.rows) {
                        if (row.seats == null) {
                            continue;
                        }

                        // Sized from the layout row, and filled in layout order through
                        // seatPosition below.
                        Seat[] seatsInRow = new Seat[row.seats.size()];
                        rowsOfSeats.add(seatsInRow);

                        int seatPosition = 0;
                        for (VenueLayoutSeat s : row.seats) {
                            // Seats take their price category's color; an unknown category passes
                            // null to the parser.
                            String colorStr = performancePriceCategory != null ? performancePriceCategory.getColor() : null;
                            int color = Utils.parseColor(colorStr);
                            Seat seat = new Seat(s.getId(), s.getX(), s.getY(), row.getName(), s.getName(), color, s.isAvailable());
                            seat.setAvailable(s.isAvailable());

                            seats.add(seat);
                            seatsById.put(seat.getId(), seat);
                            seatPointsForSector.add(seat);

                            sectorsBySeat.put(seat, sector);
                            priceCategoriesBySeat.put(seat, performancePriceCategory);
                            // Every seat in the row points at the same array, which later receives
                            // the remaining seats of the row.
                            rowOfSeatsBySeatId.put(seat.getId(), seatsInRow);

                            seatsInRow[seatPosition] = seat;
                            seatPosition++;
                        }

                        // Added only for rows that have seats, after all of them are placed.
                        VenueLayoutSpecialPoint specialPoint = new VenueLayoutSpecialPoint(row.getX(), row.getY(), row.getName());
                        specialPointsForSector.add(specialPoint);
                    }

                }

                // sectorsById and performanceSectorsById hold the same sectors, so this key
                // matches the one used above.
                seatsBySector.put(sectorsById.get(venueSector.id), seatPointsForSector);
                specialPointsBySector.put(sector, specialPointsForSector);
            }
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            // Runs again at the end because listeners or a timer may have been added since init
            // started. Any listener registered before onInitFinished is dropped, and
            // selectedSeats, invalid and the selection mode start fresh.
            clear();

            BasketController.getInstance().locality = locality;
            BasketController.getInstance().event = event;
            BasketController.getInstance().performance = performance;
            BasketController.getInstance().seats = seats;
            BasketController.getInstance().seatsById = seatsById;
            BasketController.getInstance().seatsBySector = seatsBySector;
            BasketController.getInstance().priceCategoriesById = priceCategoriesById;
            BasketController.getInstance().priceCategoriesBySeat = priceCategoriesBySeat;
            BasketController.getInstance().sectorsById = sectorsById;
            BasketController.getInstance().sectorsBySeat = sectorsBySeat;
            BasketController.getInstance().sectorByName = sectorByName;
            BasketController.getInstance().rowOfSeatsBySeatId = rowOfSeatsBySeatId;
            BasketController.getInstance().rowsOfSeatsBySectorAndPriceCategory = rowsOfSeatsBySectorAndPriceCategory;
            BasketController.getInstance().specialPointsBySector = specialPointsBySector;
            // Assigned directly instead of through setBasket, so no validity timer starts and
            // update listeners are not called for the initial basket.
            BasketController.getInstance().basket = basket;

            BasketController.getInstance().initialized = true;

            if (listener != null) {
                // Called on the main thread after all fields are in place, so it is the earliest
                // point to register listeners and build requests.
                listener.onInitFinished();
            }
        }
    }

    /**
     * By using this class you can simply prepare BasketController.<br/>
     * Set locality, venue layout sectors, remove basket response and performance with the set methods and then call build(listener).
     */
    public static class InitBuilder {
        /**
         * Only the performance is required; locality, event, layout and basket response may stay
         * null.
         */
        Locality locality;
        Event event;
        Performance performance;
        VenueLayoutSector[] venueLayoutSectors;
        RemoveBasketResponse removeBasketResponse;

        public InitBuilder set(Locality locality) {
            this.locality = locality;
            return this;
        }

        public InitBuilder set(Event event) {
            this.event = event;
            return this;
        }

        public InitBuilder set(Performance performance) {
            this.performance = performance;
            return this;
        }

        public InitBuilder set(RemoveBasketResponse basketResponse) {
            this.removeBasketResponse = basketResponse;
            return this;
        }

        public InitBuilder set(VenueLayoutSector[] venueLayoutSectors) {
            this.venueLayoutSectors = venueLayoutSectors;
            return this;
        }

        public void build(BasketControllerInitListener listener) {
            // Starts the asynchronous init; the controller is ready only once the listener is
            // called.
            BasketController.init(this, listener);
        }
    }
}
