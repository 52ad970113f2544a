/*
 * Drives the ticket purchase screen end to end under Robolectric against the Backend class for
 * performance 101, checking loading, seat selection, the basket, discounts, pay options, terms,
 * buying and leaving. Each test builds the library and starts BuyTicketsActivity (usually through
 * open()), then acts on real views and waits on Backend request counters or basket state, because
 * replies arrive asynchronously. The BasketController statics and the activity field are the
 * shared state that every helper reads. Dialogs are found by tag in a fragment manager and
 * confirmed through clickPrimary, which idles the main looper so the click's effects happen before
 * the next assertion.
 */
package sk.quavania.android.purchase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import sk.quavania.android.purchase.activities.BuyTicketsActivity;
import sk.quavania.android.purchase.activities.BuyTicketsDiscountDialogActivity;
import sk.quavania.android.purchase.activities.BuyTicketsOpenBrowserForPayActivity;
import sk.quavania.android.purchase.activities.BuyTicketsResultActivity;
import sk.quavania.android.purchase.activities.BuyTicketsSeatSelectorActivity;
import sk.quavania.android.purchase.activities.QuavaniaArticleWebPageDialogActivity;
import sk.quavania.android.purchase.basket.BasketController;
import sk.quavania.android.purchase.basket.BasketInvalidListener;
import sk.quavania.android.purchase.basket.BasketItem;
import sk.quavania.android.purchase.entities.Performance.SpecialTermsAcceptElements.SpecialTermsAcceptElements;
import sk.quavania.android.purchase.entities.basket.ResponsePackObjects.AddSeatResponse;
import sk.quavania.android.purchase.entities.basket.ResponsePackObjects.VenueLayout.VenueLayoutSector;
import sk.quavania.android.purchase.entities.simple.TicketPackage;
import sk.quavania.android.purchase.fragments.BuyTickets.BuyTicketsSeatPackageItemsDialog;
import sk.quavania.android.purchase.fragments.BuyTickets.sections.BuyButtonSectionFragment;
import sk.quavania.android.purchase.fragments.BuyTickets.sections.BuyerSectionFragment;
import sk.quavania.android.purchase.fragments.BuyTickets.sections.PayOptionsSectionFragment;
import sk.quavania.android.purchase.fragments.BuyTickets.sections.SelectSeatsNormalSelectFragment;
import sk.quavania.android.purchase.fragments.BuyTickets.sections.SelectSeatsSectionFragment;
import sk.quavania.library.ui.dialog.ConfirmDialog;
import sk.quavania.library.ui.dialog.ErrorDialog;
import standin.Backend;

/**
 * BuyTicketsActivity started as a host app starts it, against the backend stand-in
 * (performance 101: sector 31 numbered, categories 411 and 412; sector 32 unnumbered).
 */
public class PurchaseTest extends PurchaseTestCase {

    /**
     * Screen under test, set by open() or by the test itself; tests that recreate the screen
     * reassign it, so helpers always query the current instance.
     */
    private BuyTicketsActivity activity;

    /**
     * One load should fetch the performance and its 32-seat layout, empty any previous basket
     * exactly once, add the four sections in a fixed order and hide the opaque loading overlay.
     */
    @Test
    public void openingLoadsThePerformanceAndItsSeatsEmptiesTheBasketAndShowsTheSections() throws Exception {
        open();

        assertEquals("Hamlet", activity.getPerformance().getEventName());
        assertEquals(32, BasketController.getSeats().size());
        assertFalse("sold", BasketController.getSeatById(1004).isAvailable());
        assertTrue(BasketController.getBasket().getBasketItems().isEmpty());
        assertEquals(1, Backend.requestCount("EmptyBasket"));
        List<Class<?>> sections = new ArrayList<>();
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            sections.add(fragment.getClass());
        }
        // Order matters: normalSelect() relies on the seat section being the first fragment.
        assertEquals(java.util.Arrays.asList(SelectSeatsSectionFragment.class, PayOptionsSectionFragment.class,
                BuyerSectionFragment.class, BuyButtonSectionFragment.class), sections);
        assertEquals(View.GONE, activity.findViewById(R.id.loading_opaque).getVisibility());
    }

    /**
     * Loading runs as steps, and reload must restart at the failed step rather than from the
     * beginning.
     */
    @Test
    public void aFailedLoadShowsTheErrorViewWhoseReloadResumesAtTheFailedStep() throws Exception {
        createLibrary();
        // The first performance detail request fails, so the error view appears before anything
        // else loads.
        Backend.failNext("quickpurchasedetail");
        activity = start();
        final View errorView = activity.findViewById(android.R.id.content);
        waitFor(() -> isShown(R.id.screen_error_text));

        // The next reload gets past the detail step (its count reaches 2) and fails on the venue
        // instead.
        Backend.failNext("SimpleVenue");
        activity.findViewById(R.id.screen_error_reload).performClick();
        waitFor(() -> Backend.requestCount("SimpleVenue") == 1 && isShown(R.id.screen_error_text));
        assertEquals(2, Backend.requestCount("quickpurchasedetail"));

        // The second reload succeeds; the detail count staying at 2 proves it resumed at the venue
        // step.
        activity.findViewById(R.id.screen_error_reload).performClick();
        waitFor(() -> BasketController.isInitialized() && sectionCount() == 4);
        assertEquals("the performance is not loaded again", 2, Backend.requestCount("quickpurchasedetail"));
        assertNotNull(errorView);
    }

    /**
     * Sector index 1 is the unnumbered sector 32, where only a count is asked; index 0 with
     * category index 1 gives category 412 in the numbered sector.
     */
    @Test
    public void quickSelectionTakesTheBestSeatsOfACategoryOrACountOfAnUnnumberedSector() throws Exception {
        open();

        // Spinner indices, not IDs: sector index 1, category index 0, count 3.
        quickSelect(1, 0, 3);
        for (BasketItem item : items()) {
            assertTrue(item.isNseat());
            assertEquals(32, item.getSector().getID());
        }
        // Two numbered seats of category 412: they must be adjacent (IDs differing by 1) and total
        // 80.0 €, so 40 € each, with one quick-basket row per seat.
        quickSelect(0, 1, 2);
        assertEquals(2, items().size());
        for (BasketItem item : items()) {
            assertEquals(412, item.getPriceCategory().getID());
            assertEquals("Parter", item.getSector().getName());
        }
        assertEquals("adjacent", 1, Math.abs(items().get(0).getVenueSeatId() - items().get(1).getVenueSeatId()));
        assertEquals("80.0 €", BasketController.getBasket().getPriceTotalFormatted());
        assertEquals(2, ((ViewGroup) activity.findViewById(R.id.quick_basket_container)).getChildCount());

        // Kept so that, after switching back to the unnumbered sector, the release of this seat
        // can be checked on the server side.
        int numbered = items().get(0).getVenueSeatId();
        quickSelect(1, 0, 3);
        for (BasketItem item : items()) {
            assertTrue("the numbered seats are replaced", item.isNseat());
        }
        final Object[] seats = new Object[1];
        // Fetches the layout again and feeds it to updateSeatsAvailableStatus, so the availability
        // check reads what Backend reports now rather than the cached seat from opening.
        QuavaniaPurchase.get().makeRequest(BasketController.createRequestGetSeats(101, 21, 1), r -> seats[0] = r.getResponseObject().getReturnedObject());
        waitFor(() -> seats[0] != null);
        BasketController.updateSeatsAvailableStatus((VenueLayoutSector[]) seats[0]);
        assertTrue("free again on the stand-in", BasketController.getSeatById(numbered).isAvailable());
    }

    /**
     * Choosing the mode that is already active must neither ask for confirmation nor change
     * anything; choosing the other one opens the seat map, and that choice must survive recreation
     * without opening the map a second time.
     */
    @Test
    public void theSelectionModeChangesOnlyWhenTheOtherIsChosenAndSurvivesARecreatedScreen() throws Exception {
        createLibrary();
        ActivityController<BuyTicketsActivity> controller = purchaseScreen(101, 21);
        activity = controller.get();
        waitLoaded(activity);
        quickSelect(0, 0, 1);

        activity.findViewById(R.id.option_quick_purchase).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The ConfirmDialog would live in the seat section's child fragment manager; null means it
        // was never shown.
        assertNull("nothing to confirm in the same mode", dialog(activity.getSupportFragmentManager().getFragments().get(0)
                .getChildFragmentManager(), ConfirmDialog.class.getName()));
        assertTrue(((RadioButton) activity.findViewById(R.id.option_quick_purchase)).isChecked());

        // Switching to normal selection starts the seat map activity; the started intent is
        // consumed here so the check after recreate sees only new starts.
        activity.findViewById(R.id.option_normal_purchase).performClick();
        assertNotNull(shadowOf(activity).getNextStartedActivity());
        controller.recreate();
        activity = controller.get();
        assertNull("the seat map is not opened again", shadowOf(activity).getNextStartedActivity());
        assertTrue(((RadioButton) activity.findViewById(R.id.option_normal_purchase)).isChecked());
    }

    /**
     * A selection that would leave a single free seat stranded must disable buying and show the
     * warning; choosing the seat at the edge instead is allowed.
     */
    @Test
    public void theSeatMapAddsAndRemovesTappedSeatsAndALoneEmptySeatBlocksTheBuyButton() throws Exception {
        open();
        // Required terms are accepted first, so the only thing that can block the buy button is
        // the seat selection.
        checkTerm(true);
        activity.findViewById(R.id.option_normal_purchase).performClick();
        final BuyTicketsSeatSelectorActivity selector = next(activity, BuyTicketsSeatSelectorActivity.class).get();
        // The second venue request comes from the seat map itself, so the seat views exist after
        // this.
        waitFor(() -> Backend.requestCount("SimpleVenue") == 2);
        assertFalse("taken", seat(selector, 1004).isEnabled());
        // Seats 1001 and 1017 are checked against exact ARGB values, so any change to the seat
        // map's colouring breaks these lines.
        assertEquals(0xFFC62828, ((ColorDrawable) seat(selector, 1001).getBackground()).getColor());
        assertEquals(0xFF1565C0, ((ColorDrawable) seat(selector, 1017).getBackground()).getColor());

        // Taking 1002 alone leaves neighbour 1001 isolated; the item still enters the basket, but
        // the buy button is disabled.
        seat(selector, 1002).performClick();
        waitFor(() -> items().size() == 1);
        assertTrue(seat(selector, 1002).isSelected());
        assertFalse("seat 1001 would stay alone", buyButton().isEnabled());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.seat_selection_incorrect_text).getVisibility());

        // Tapping a selected seat again removes it; taking 1001 instead leaves no stranded seat.
        seat(selector, 1002).performClick();
        waitFor(() -> items().isEmpty());
        seat(selector, 1001).performClick();
        waitFor(() -> items().size() == 1);
        assertTrue(buyButton().isEnabled());
        assertEquals(View.GONE, activity.findViewById(R.id.seat_selection_incorrect_text).getVisibility());
    }

    /**
     * Builds a basket with one quick-selected seat and seat 1017 added directly, then checks the
     * normal-selection list, the package dialog, the countdown and removal with confirmation.
     */
    @Test
    public void theBasketListsItemsWithPricesServicesAndPackagesAndRemovesAnItemAfterAsking() throws Exception {
        open();
        quickSelect(0, 0, 1);
        QuavaniaPurchase.get().makeRequest(BasketController.createRequestAddSeat(BasketController.getSeatById(1017), 1),
                response -> BasketController.updateBasket(response.getResponseObject().getReturnedObject()));
        waitFor(() -> items().size() == 2);
        activity.findViewById(R.id.option_normal_purchase).performClick();

        ViewGroup tickets = activity.findViewById(R.id.tickets_container);
        // Rows alternate divider, item, divider, item, divider, so the two items sit at indices 1
        // and 3.
        assertEquals("two items between dividers", 5, tickets.getChildCount());
        View first = tickets.getChildAt(1);
        assertEquals("(1. kategória)", text(first, R.id.price_category));
        assertEquals("25.0 €", text(first, R.id.price));
        assertTrue(text(first, R.id.service_name_price).startsWith("Poplatok za spracovanie 1.0€"));
        // The first item has no package, so its package row is hidden; the second item lists two
        // performances, and tapping it opens a dialog with two entries.
        assertEquals(View.GONE, first.findViewById(R.id.package_items_container).getVisibility());
        View second = tickets.getChildAt(3);
        assertEquals("3 / 1", text(second, R.id.name));
        assertEquals("Package: 2 performances", text(second, R.id.package_items));
        second.findViewById(R.id.package_items).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment packages = dialog(normalSelect().getChildFragmentManager(), "BuyTicketsSeatPackageItemsDialog");
        assertEquals(2, ((ViewGroup) packages.getDialog().findViewById(R.id.list)).getChildCount());

        // The remaining time starts at 17 or 18 minutes; after 61 idle seconds on the main looper
        // it must read 16 minutes, which proves the timer ticks on the looper.
        String timeLeft = ((TextView) activity.findViewById(R.id.time_remaining)).getText().toString();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertTrue(timeLeft, timeLeft.matches("1[78]:\\d\\d"));
        assertTrue("the countdown runs", ((TextView) activity.findViewById(R.id.time_remaining)).getText().toString().startsWith("16:"));

        // Removal waits for the ConfirmDialog; the basket still has 2 items until the primary
        // button is pressed, and then only 1017 remains.
        first.findViewById(R.id.button_remove_simple).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("removing asks first", 2, items().size());
        clickPrimary(dialog(normalSelect().getChildFragmentManager(), ConfirmDialog.class.getName()));
        waitFor(() -> items().size() == 1);
        assertEquals(1017, items().get(0).getVenueSeatId());
    }

    /**
     * Idling one second past BASKET_VALIDITY_TIME makes the basket expire, which shows the expiry
     * message and reloads the whole purchase, including the performance (its detail count reaches
     * 2).
     */
    @Test
    public void anExpiredBasketShowsItsMessageAndRestartsThePurchase() throws Exception {
        open();
        quickSelect(0, 0, 2);

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(BasketController.BASKET_VALIDITY_TIME + 1000));

        DialogFragment expired = dialog(activity.getSupportFragmentManager(), ErrorDialog.class.getName());
        assertEquals(activity.getString(BasketInvalidListener.BasketInvalidReason.expired.getDefaultTextResId()),
                text(expired.getDialog().getWindow().getDecorView(), R.id.dialog_message));
        waitFor(() -> BasketController.isInitialized() && sectionCount() == 4);
        assertEquals(2, Backend.requestCount("quickpurchasedetail"));
        assertTrue(items().isEmpty());

        // After the restart, buying with a fresh seat and the required terms must stop at the
        // buyer section's login check, so sections from before the restart take no part.
        quickSelect(0, 0, 1);
        checkTerm(true);
        buyButton().performClick();
        assertEquals("only the new sections take part", activity.getString(R.string.buy_ticket_section_buyer_login_needed),
                ShadowToast.getTextOfLatestToast());
    }

    /**
     * A basket reply whose item belongs to performance 999 instead of 101 marks the basket
     * invalid; the error dialog's primary button then finishes the activity.
     */
    @Test
    public void anItemOfAnotherPerformanceIsAnErrorThatClosesThePurchase() throws Exception {
        open();

        // Fed straight into updateBasket, bypassing any request, to simulate a bad server reply.
        BasketController.updateBasket(new ObjectMapper().readValue(
                "{\"Items\": [{\"ID_Miesto\": 1, \"ID_Predstavenie\": 999, \"ID_Price_Kategory\": 411}]}", AddSeatResponse.class));

        assertTrue(BasketController.isInvalid());
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment error = dialog(activity.getSupportFragmentManager(), ErrorDialog.class.getName());
        assertEquals(activity.getString(BasketInvalidListener.BasketInvalidReason.seatFromDifferentPerformance.getDefaultTextResId()),
                text(error.getDialog().getWindow().getDecorView(), R.id.dialog_message));
        clickPrimary(error);
        assertTrue(activity.isFinishing());
    }

    /**
     * Back with a non-empty basket must ask first; confirming finishes the screen, drops the
     * basket, sends one queue request and a second EmptyBasket (the first came from opening).
     */
    @Test
    public void backWithItemsAsksThenLeavesTheQueueAndReleasesTheSeats() throws Exception {
        open();
        quickSelect(0, 0, 1);
        final int seatId = items().get(0).getVenueSeatId();

        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(activity.isFinishing());
        clickPrimary(dialog(activity.getSupportFragmentManager(), ConfirmDialog.class.getName()));

        assertTrue(activity.isFinishing());
        assertNull(BasketController.getBasket());
        waitFor(() -> Backend.requestCount("fronta.ashx") == 1 && Backend.requestCount("EmptyBasket") == 2);
        // A fresh layout is fetched to confirm on the Backend side that the seat was released.
        final VenueLayoutSector[][] layout = new VenueLayoutSector[1][];
        QuavaniaPurchase.get().makeRequest(BasketController.createRequestGetSeats(101, 21, 1),
                response -> layout[0] = (VenueLayoutSector[]) response.getResponseObject().getReturnedObject());
        waitFor(() -> layout[0] != null);
        // Assumes the seat belongs to the first category's first row and that seats there are
        // numbered from 1001, so seat 1002 is at index 1.
        assertTrue("the seat is free again", layout[0][0].priceCategories.get(0).rows.get(0).seats.get(seatId - 1001).isAvailable());
    }

    /**
     * The student discount lowers a 25 € seat to 20 €; "no discount" clears it; a wrong partner
     * code shows an error and keeps the dialog open, while a correct one is stored on the item and
     * gives 21.25 €.
     */
    @Test
    public void aDiscountIsSetAndRemovedAndAPartnerCodeIsTakenOnlyWhenRight() throws Exception {
        open();
        quickSelect(0, 0, 1);

        BuyTicketsDiscountDialogActivity discounts = openDiscounts();
        // Opens the discount list before choosing from it.
        discounts.findViewById(R.id.discount_list).performClick();
        clickDiscount(discounts, "Študent");
        waitFor(discounts::isFinishing);
        assertEquals("Študent", items().get(0).getDiscount().getName());
        assertEquals(20.0f, items().get(0).getPrice(), 0.001);

        discounts = openDiscounts();
        clickDiscount(discounts, activity.getString(R.string.buy_ticket_section_seat_selector_seat_discount_no_discount));
        waitFor(() -> items().get(0).getDiscount() == null);

        final BuyTicketsDiscountDialogActivity partner = openDiscounts();
        ((EditText) partner.findViewById(R.id.partner_code)).setText("WRONG");
        partner.findViewById(R.id.partner_code_button).performClick();
        // The error appears in the discount activity's own fragment manager, not in the purchase
        // screen's.
        waitFor(() -> dialog(partner.getSupportFragmentManager(), ErrorDialog.class.getName()) != null);
        assertFalse(partner.isFinishing());
        ((EditText) partner.findViewById(R.id.partner_code)).setText("PRIATEL");
        partner.findViewById(R.id.partner_code_button).performClick();
        waitFor(partner::isFinishing);
        assertEquals("PRIATEL", items().get(0).getOptionalDiscountToken());
        assertEquals(21.25f, items().get(0).getPrice(), 0.001);
    }

    /**
     * Pay options are two rows with the first preselected; tapping a row stores the option in the
     * basket. Only required terms unlock buying, and term links open inline articles in a web
     * dialog but other articles in an external view intent.
     */
    @Test
    public void payOptionsAreRadioRowsKeptInTheBasketAndRequiredTermsGateTheBuyButton() throws Exception {
        open();
        quickSelect(0, 0, 1);

        final ViewGroup payOptions = activity.findViewById(R.id.pay_options_holder);
        assertEquals(2, payOptions.getChildCount());
        assertTrue(((RadioButton) payOptions.getChildAt(0).findViewById(R.id.radio)).isChecked());
        // Waits for the option icon to load asynchronously, so later assertions do not race the
        // image request.
        waitFor(() -> ((android.widget.ImageView) payOptions.getChildAt(0).findViewById(R.id.icon)).getDrawable() != null);
        payOptions.getChildAt(1).performClick();
        assertEquals(2, BasketController.getBasket().getPayOption().getID());
        assertTrue(((RadioButton) payOptions.getChildAt(1).findViewById(R.id.radio)).isChecked());

        assertFalse(buyButton().isEnabled());
        checkTerm(false);
        // Only optional terms are checked at this point, so the button must stay disabled.
        assertFalse("an optional term does not open the purchase", buyButton().isEnabled());
        checkTerm(true);
        assertTrue(buyButton().isEnabled());

        // The inline article opens inside the app's web dialog; the other article leaves through
        // ACTION_VIEW; each must point at its own article path.
        clickArticle(true);
        QuavaniaArticleWebPageDialogActivity article = next(activity, QuavaniaArticleWebPageDialogActivity.class).get();
        assertTrue(shadowOf((android.webkit.WebView) article.findViewById(R.id.article_web_view)).getLastLoadedUrl()
                .endsWith("/hosts/www.quavania.sk/article/71"));
        clickArticle(false);
        Intent page = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertTrue(page.getDataString().endsWith("/hosts/www.quavania.sk/article/72"));
    }

    /**
     * A logged-in buyer sends the basket, which opens a payment page in the browser; coming back
     * shows the unpaid result and gives no tickets; once Backend marks the order paid, sync
     * returns its two tickets and the screen finishes on RESULT_OK.
     */
    @Test
    public void buyingSendsTheBasketOpensThePaymentAndShowsItsUnpaidOrPaidResult() throws Exception {
        createLibrary();
        logIn();
        activity = start();
        waitLoaded(activity);
        quickSelect(0, 0, 2);
        checkTerm(true);
        assertEquals("Buy for 50.0 € ", buyButton().getText().toString());

        buyButton().performClick();
        // peek leaves the started intent queued, so next() can still build the payment activity
        // from it while payIntent is kept for receiveResult later.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent payIntent = shadowOf(activity).peekNextStartedActivity();
        ActivityController<BuyTicketsOpenBrowserForPayActivity> pay = next(activity, BuyTicketsOpenBrowserForPayActivity.class);
        Intent browser = shadowOf(pay.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertTrue(browser.getDataString().contains("/Payment/"));
        // Pausing, stopping and restarting mimics returning from the browser; the payment activity
        // then starts the result screen and finishes.
        pay.pause().stop().restart();
        final Intent resultIntent = shadowOf(pay.get()).getNextStartedActivity();
        assertTrue(pay.get().isFinishing());

        final BuyTicketsResultActivity unpaid = Robolectric.buildActivity(BuyTicketsResultActivity.class, resultIntent).setup().get();
        waitFor(() -> unpaid.findViewById(R.id.result_text) != null);
        // The unpaid text template has its {email} placeholder replaced with the logged-in user's
        // address.
        assertEquals(unpaid.getString(R.string.buy_tickets_result_unpaid).replace("{email}", USER_EMAIL), text(unpaid.getWindow().getDecorView(), R.id.result_text));

        final int orderId = resultIntent.getIntExtra("orderId", 0);
        // While the order is unpaid, sync must not return a package with the order's ID.
        for (TicketPackage pack : sync(new Intent())) {
            assertTrue("an unpaid order gives no tickets", pack.getId() != orderId);
        }

        // After payment the order's package has 2 tickets whose barcodes begin with "QV-" and the
        // order ID.
        Backend.markPaid(orderId);
        TicketPackage bought = sync(new Intent()).stream().filter(pack -> pack.getId() == orderId).findFirst().get();
        assertEquals(2, bought.getTicketsCount());
        assertTrue(bought.getTicketPerformances().get(0).getTicketSeats().get(0).getBarcode().startsWith("QV-" + orderId + "-"));
        // A fresh view is assigned so that the wait below only passes once the paid result screen
        // attaches this view.
        paymentResultView = new View(application);
        final BuyTicketsResultActivity paid = Robolectric.buildActivity(BuyTicketsResultActivity.class, resultIntent).setup().get();
        waitFor(() -> paymentResultView.getParent() != null);
        shadowOf(activity).receiveResult(payIntent, Activity.RESULT_OK, null);
        assertTrue(activity.isFinishing());
        assertNotNull(paid);
    }

    /**
     * Buy refusals in order: an empty basket gives a toast, a missing buyer gives the login toast,
     * and after one accepted purchase another two seats bring the max-seats error dialog.
     */
    @Test
    public void buyingIsRefusedForAnEmptyBasketWithoutABuyerAndPastTheMaximum() throws Exception {
        open();
        checkTerm(true);
        buyButton().performClick();
        assertEquals(activity.getString(R.string.buy_ticket_error_buy_empty_basket), ShadowToast.getTextOfLatestToast());

        quickSelect(0, 0, 3);
        buyButton().performClick();
        assertEquals(activity.getString(R.string.buy_ticket_section_buyer_login_needed), ShadowToast.getTextOfLatestToast());

        logIn();
        buyButton().performClick();
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        // Takes the payment intent off the queue so it does not affect the later checks.
        shadowOf(activity).getNextStartedActivity();
        quickSelect(0, 1, 2);
        buyButton().performClick();
        waitFor(() -> dialog(activity.getSupportFragmentManager(), ErrorDialog.class.getName()) != null);
        assertEquals(activity.getString(R.string.buy_ticket_error_text_Reservation_MaxSeats_Achieved),
                text(dialog(activity.getSupportFragmentManager(), ErrorDialog.class.getName()).getDialog().getWindow().getDecorView(), R.id.dialog_message));
    }

    /**
     * Every test uses performance 101 with the same second argument, 21.
     */
    private BuyTicketsActivity start() {
        return startPurchase(101, 21);
    }

    /**
     * Builds the library, starts the screen and waits until loading has finished; most tests begin
     * here.
     */
    private void open() throws Exception {
        createLibrary();
        activity = start();
        waitLoaded(activity);
    }

    /**
     * The holder has 4 children once loading has completed, which the reload tests use as their
     * readiness check.
     */
    private int sectionCount() {
        return ((ViewGroup) activity.findViewById(R.id.sections_holder)).getChildCount();
    }

    /**
     * Null-safe because the view may not be inflated yet while a load is still running or has just
     * failed.
     */
    private boolean isShown(int id) {
        View view = activity.findViewById(id);
        return view != null && view.isShown();
    }

    private static List<BasketItem> items() {
        return BasketController.getBasket().getBasketItems();
    }

    /**
     * Arguments are spinner positions, except count, which is converted to an index: count 3
     * selects index 2.
     */
    private void quickSelect(int sector, int priceCategory, final int count) throws Exception {
        ((Spinner) activity.findViewById(R.id.quick_sector)).setSelection(sector);
        // Lets the sector selection's callbacks run before the category and count spinners are
        // set.
        shadowOf(Looper.getMainLooper()).idle();
        ((Spinner) activity.findViewById(R.id.quick_price_category)).setSelection(priceCategory);
        ((Spinner) activity.findViewById(R.id.quick_count)).setSelection(count - 1);
        // Counting basket requests made before the click makes the wait require a new reply;
        // otherwise replacing 3 seats with 3 others would pass at once, since the size already
        // matches.
        final int before = Backend.requestCount("/basket/");
        activity.findViewById(R.id.quick_select_button).performClick();
        waitFor(() -> Backend.requestCount("/basket/") > before && items().size() == count);
    }

    private Button buyButton() {
        return activity.findViewById(R.id.buy_button);
    }

    /**
     * Each row's checkbox carries its SpecialTermsAcceptElements as its tag; only rows whose
     * isRequired equals the argument are checked, and already-checked rows are left as they are.
     */
    private void checkTerm(boolean required) {
        ViewGroup terms = activity.findViewById(R.id.terms_other_container);
        for (int i = 0; i < terms.getChildCount(); i++) {
            CheckBox checkBox = terms.getChildAt(i).findViewById(R.id.terms_checkbox);
            if (((SpecialTermsAcceptElements) checkBox.getTag()).isRequired() == required) {
                checkBox.setChecked(true);
            }
        }
    }

    /**
     * Calls the first ClickableSpan of each matching row's text directly, as a tap on the link
     * would.
     */
    private void clickArticle(boolean inline) {
        ViewGroup terms = activity.findViewById(R.id.terms_other_container);
        for (int i = 0; i < terms.getChildCount(); i++) {
            View row = terms.getChildAt(i);
            if (((SpecialTermsAcceptElements) row.findViewById(R.id.terms_checkbox).getTag()).isInline() == inline) {
                TextView text = row.findViewById(R.id.terms_checkbox_text);
                ((Spanned) text.getText()).getSpans(0, text.length(), ClickableSpan.class)[0].onClick(text);
            }
        }
    }

    /**
     * Uses the discount button in the first quick-basket row, so it needs at least one item in the
     * basket.
     */
    private BuyTicketsDiscountDialogActivity openDiscounts() {
        ((ViewGroup) activity.findViewById(R.id.quick_basket_container)).getChildAt(0).findViewById(R.id.discount_change).performClick();
        return next(activity, BuyTicketsDiscountDialogActivity.class).get();
    }

    /**
     * Matches the exact row label; if no row matches, the AssertionError names the missing
     * discount instead of failing later with an unclear error.
     */
    private static void clickDiscount(BuyTicketsDiscountDialogActivity discounts, String name) {
        ViewGroup list = discounts.findViewById(R.id.discount_list);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (((TextView) list.getChildAt(i)).getText().toString().equals(name)) {
                list.getChildAt(i).performClick();
                return;
            }
        }
        throw new AssertionError("no discount " + name);
    }

    /**
     * The seat map tags each seat view with the seat object from BasketController, so the lookup
     * by tag finds the view for that ID.
     */
    private static View seat(BuyTicketsSeatSelectorActivity selector, int seatId) {
        return selector.findViewById(R.id.seat_map).findViewWithTag(BasketController.getSeatById(seatId));
    }

    /**
     * The normal-selection fragment is a child of the seat section, which is the first top-level
     * fragment.
     */
    private SelectSeatsNormalSelectFragment normalSelect() {
        Fragment selectSeats = activity.getSupportFragmentManager().getFragments().get(0);
        return (SelectSeatsNormalSelectFragment) selectSeats.getChildFragmentManager().findFragmentById(R.id.normal_select_seats_fragment);
    }

    /**
     * Returns null when no dialog with that tag is shown, which the callers use to check that
     * nothing was shown.
     */
    private static DialogFragment dialog(FragmentManager manager, String tag) {
        return (DialogFragment) manager.findFragmentByTag(tag);
    }

    /**
     * Idling afterwards runs the primary button's handlers, such as removing an item or finishing,
     * before the caller asserts.
     */
    private static void clickPrimary(DialogFragment dialog) {
        dialog.getDialog().findViewById(R.id.dialog_primary_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }
}
