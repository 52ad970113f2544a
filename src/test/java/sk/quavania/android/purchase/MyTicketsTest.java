/*
 * Exercises the user's tickets. sync runs a ticket sync and returns the sorted packages, which are
 * stored with the user and survive a recreated library; a forceUpdate extra refetches only that
 * package. SyncMyTicketsService's job runs on its own thread, invoked by reflection. This checks
 * that waiting MyTicketsChangeListeners are answered when the job ends, and that logging out stops
 * further ticket requests. The list screen opens QuavaniaTicketActivationActivity for a tapped
 * package, which asks for a performance when needed. It then pages through barcodes that are
 * decoded back with ZXing, and empty or print-only packages end in an error dialog.
 */
package sk.quavania.android.purchase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import sk.quavania.android.purchase.activities.QuavaniaMyTicketsActivity;
import sk.quavania.android.purchase.activities.QuavaniaTicketActivationActivity;
import sk.quavania.android.purchase.activities.QuavaniaTicketPerformanceSelectorDialogActivity;
import sk.quavania.android.purchase.app.SyncMyTicketsService;
import sk.quavania.android.purchase.entities.simple.TicketBarcodeType;
import sk.quavania.android.purchase.entities.simple.TicketPackage;
import sk.quavania.android.purchase.entities.simple.TicketPerformance;
import sk.quavania.library.Locality;
import sk.quavania.library.ui.dialog.ErrorDialog;
import standin.Backend;

/**
 * The user's tickets, synced from the stand-in (packages 203 in 7 days and 201 in 12 days
 * with two performances), listed and shown at the entrance.
 */
public class MyTicketsTest extends PurchaseTestCase {

    @Test
    public void syncKeepsTheUsersPackagesSortedAndStoredAndRefetchesOnlyAForcedOne() throws Exception {
        createLibrary();
        // Without a logged-in user, getTickets is null, not an empty list.
        assertNull("no user, no tickets", QuavaniaPurchase.get().getTickets());
        logIn();

        List<TicketPackage> tickets = sync(new Intent());

        // Package 203 is 7 days away and 201 is 12 days away, so 203 comes first.
        assertEquals(203, tickets.get(0).getId());
        TicketPackage season = tickets.get(1);
        assertEquals(201, season.getId());
        assertEquals(2, season.getTicketsCount());
        assertEquals(2, season.getTicketPerformances().size());
        assertEquals("Macbeth", season.getTicketPerformances().get(1).getName());
        // The first seat of package 203 carries the EAN-13 type, which the activation test later
        // decodes.
        assertEquals(TicketBarcodeType.code_ean13, tickets.get(0).getTicketPerformances().get(0).getTicketSeats().get(0).getBarcodeType());
        setStatic(sk.quavania.library.QuavaniaLibrary.class, "singleton", null);
        createLibrary();
        assertEquals("stored with the user", 2, QuavaniaPurchase.get().getTickets().size());

        // With forceUpdate 201, only that package is fetched again, giving 2 requests for 201 and
        // 1 for 203. That forced fetch fails, and the stored copy with its two performances is
        // kept.
        Backend.failNext("mytickets/201");
        tickets = sync(new Intent().putExtra("forceUpdate", 201));
        assertEquals(2, Backend.requestCount("mytickets/201"));
        assertEquals("an unchanged package is kept", 1, Backend.requestCount("mytickets/203"));
        assertEquals("a failed request keeps the stored package", 2, tickets.get(1).getTicketPerformances().size());
    }

    @Test
    public void theSyncJobLastsUntilTheTicketsAreHandedOnAndStopsWhenTheUserLogsOut() throws Exception {
        createLibrary();
        logIn();
        final List<List<TicketPackage>> ready = new ArrayList<>();
        QuavaniaPurchase.MyTicketsChangeListener again = tickets -> { };
        // This listener asks again from inside its own callback. ready ending at size 1 shows the
        // nested request isn't answered by the same delivery.
        QuavaniaPurchase.MyTicketsChangeListener first = tickets -> {
            ready.add(tickets);
            QuavaniaPurchase.get().requestMyTickets(again);
        };
        QuavaniaPurchase.get().requestMyTickets(first);
        final SyncMyTicketsService service = Robolectric.buildService(SyncMyTicketsService.class).create().get();
        // onHandleWork isn't reachable from the test, so reflection opens it. It runs on a
        // separate thread, off the main thread, and the test waits for that thread to end.
        final Method onHandleWork = SyncMyTicketsService.class.getDeclaredMethod("onHandleWork", Intent.class);
        onHandleWork.setAccessible(true);
        Thread job = new Thread(() -> {
            try {
                onHandleWork.invoke(service, new Intent());
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        });
        job.start();
        waitFor(() -> !job.isAlive());
        assertEquals("the tickets are handed on when the job ends", 1, ready.size());

        int ticketRequests = Backend.requestCount("mytickets/");
        // The expected total is the current myperformances count plus one request per Locality.
        // The loop below waits up to 10 s for it, idling the main looper so posted callbacks run.
        int performanceRequests = Backend.requestCount("myperformances") + Locality.values().length;
        Robolectric.buildService(SyncMyTicketsService.class, new Intent().putExtra("forceUpdate", 203)).create().startCommand(0, 1);
        for (long end = System.nanoTime() + 10_000_000_000L; Backend.requestCount("myperformances") < performanceRequests; Thread.sleep(5)) {
            assertTrue(System.nanoTime() < end);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Logging out during that sync must stop it. After isSyncing turns false, a short sleep
        // and an idle give any stray request time to show up before the count is compared.
        QuavaniaPurchase.get().removeActiveAppUser();
        waitFor(() -> !SyncMyTicketsService.isSyncing());
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("no ticket request once the user is gone", ticketRequests, Backend.requestCount("mytickets/"));
    }

    @Test
    public void myTicketsListsTheUsersPackagesAndOpensTheTappedOne() throws Exception {
        createLibrary();
        Activity host = hostActivity();
        QuavaniaMyTicketsActivity empty = Robolectric.buildActivity(QuavaniaMyTicketsActivity.class,
                QuavaniaPurchase.get().getMyTicketsIntent(host)).setup().get();
        // Without a user, the list shows its empty view.
        assertEquals(View.VISIBLE, empty.findViewById(R.id.my_tickets_empty).getVisibility());

        logIn();
        sync(new Intent());
        QuavaniaMyTicketsActivity myTickets = Robolectric.buildActivity(QuavaniaMyTicketsActivity.class,
                QuavaniaPurchase.get().getMyTicketsIntent(host)).setup().get();
        ListView list = myTickets.findViewById(R.id.my_tickets_list);
        assertEquals(2, list.getAdapter().getCount());
        // Position 1 is package 201, which sorts second by date.
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("Hamlet", ((TextView) row.findViewById(R.id.my_tickets_item_name)).getText().toString());

        shadowOf(list).performItemClick(1);
        Intent activation = shadowOf(myTickets).getNextStartedActivity();
        assertEquals(QuavaniaTicketActivationActivity.class.getName(), activation.getComponent().getClassName());
        // The extra key is "ticektPackage" exactly as the activity reads it.
        assertEquals(201, ((TicketPackage) activation.getParcelableExtra("ticektPackage")).getId());
    }

    @Test
    public void activationAsksForThePerformanceAndPagesThroughItsTicketsWithTheirBarcodes() throws Exception {
        createLibrary();
        logIn();
        List<TicketPackage> tickets = sync(new Intent());
        Activity host = hostActivity();

        QuavaniaTicketActivationActivity.start(host, tickets.get(1));
        ActivityController<QuavaniaTicketActivationActivity> activation = next(host, QuavaniaTicketActivationActivity.class);
        // Peeking keeps the selector's intent so its result can later be delivered to the
        // activation screen through receiveResult.
        Intent selectorIntent = shadowOf(activation.get()).peekNextStartedActivity();
        QuavaniaTicketPerformanceSelectorDialogActivity selector = next(activation.get(), QuavaniaTicketPerformanceSelectorDialogActivity.class).get();
        // Choosing position 1 selects the package's second performance; the activation screen then
        // shows its name and one indicator per seat, two here.
        shadowOf((ListView) selector.findViewById(R.id.performance_selector_list)).performItemClick(1);
        assertEquals(Activity.RESULT_OK, shadowOf(selector).getResultCode());
        shadowOf(activation.get()).receiveResult(selectorIntent, Activity.RESULT_OK, shadowOf(selector).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("Macbeth", ((TextView) activation.get().findViewById(R.id.event_name)).getText().toString());
        assertEquals(2, ((ViewGroup) activation.get().findViewById(R.id.indicator)).getChildCount());
        // Decoding each page's image checks the bitmaps against the seat codes. A set is compared
        // because page order isn't checked.
        assertEquals(new HashSet<>(java.util.Arrays.asList("QV-202-1012", "QV-202-1013")), decodedBarcodes(activation.get()));

        // Passing the performance directly skips the selector, and its EAN-13 seat decodes to its
        // 13 digits.
        QuavaniaTicketActivationActivity.start(host, tickets.get(0), tickets.get(0).getTicketPerformances().get(0));
        QuavaniaTicketActivationActivity ean = next(host, QuavaniaTicketActivationActivity.class).get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(new HashSet<>(java.util.Arrays.asList("5901234123457")), decodedBarcodes(ean));

        TicketPerformance noSeats = tickets.get(0).getTicketPerformances().get(0);
        // The performance object is emptied in place before the screen starts, and an empty seat
        // list must yield no pages and no indicators.
        noSeats.setTicketSeats(new ArrayList<>());
        QuavaniaTicketActivationActivity.start(host, tickets.get(0), noSeats);
        QuavaniaTicketActivationActivity empty = next(host, QuavaniaTicketActivationActivity.class).get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("no pages", 0, ((ViewGroup) empty.findViewById(R.id.indicator)).getChildCount());
    }

    @Test
    public void aPackageWithoutPerformancesOrNotActivatableShowsTheErrorScreen() throws Exception {
        createLibrary();
        TicketPackage empty = new TicketPackage();
        empty.setTicketPerformances(new ArrayList<TicketPerformance>());
        // A package without performances gets the default error text.
        assertEquals(application.getString(R.string.screen_error_default_text), errorShownFor(empty));

        TicketPackage printOnly = new TicketPackage();
        // A single performance with default fields can't be activated, and the screen asks for the
        // ticket to be printed.
        printOnly.setTicketPerformances(new ArrayList<>(java.util.Collections.singletonList(new TicketPerformance())));
        assertEquals(application.getString(R.string.quavania_ticket_detail_activate_ticket_need_print), errorShownFor(printOnly));
    }

    private String errorShownFor(TicketPackage ticketPackage) {
        Activity host = hostActivity();
        QuavaniaTicketActivationActivity.start(host, ticketPackage);
        QuavaniaTicketActivationActivity activation = next(host, QuavaniaTicketActivationActivity.class).get();
        // ErrorDialog is looked up by its class name as tag. Pressing its primary button must also
        // finish the activation screen.
        DialogFragment error = (DialogFragment) activation.getSupportFragmentManager().findFragmentByTag(ErrorDialog.class.getName());
        String message = ((TextView) error.getDialog().findViewById(R.id.dialog_message)).getText().toString();
        error.getDialog().findViewById(R.id.dialog_primary_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("the screen closes with the error", activation.isFinishing());
        return message;
    }

    /**
     * Decodes each ticket page's barcode image back to text.
     */
    private static Set<String> decodedBarcodes(Activity activation) throws Exception {
        Set<String> codes = new HashSet<>();
        ViewGroup pager = activation.findViewById(R.id.pager);
        for (int i = 0; i < pager.getChildCount(); i++) {
            // Each pager child is a ticket page whose barcode ImageView holds a BitmapDrawable.
            Bitmap bitmap = ((BitmapDrawable) ((ImageView) pager.getChildAt(i).findViewById(R.id.ticket_page_barcode)).getDrawable()).getBitmap();
            int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
            bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
            // MultiFormatReader finds the format on its own, so QR and EAN-13 pages go through the
            // same code. A page it can't decode throws, which fails the test.
            RGBLuminanceSource source = new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels);
            codes.add(new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText());
        }
        return codes;
    }
}
