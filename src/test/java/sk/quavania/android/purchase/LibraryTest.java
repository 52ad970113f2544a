/*
 * Covers QuavaniaPurchase as a host sees it: creation through the Builder and the refusals around
 * it, the static headers on every request, app-token login through
 * QuavaniaLoginFromAppTokenService, and requestEvents. Tests clear the QuavaniaLibrary singleton
 * with setStatic before calling createLibrary again. The new instance therefore starts over from
 * stored user data and the manifest meta-data. Backend records the last request's headers and
 * per-path counts, and can fail the next request to a path. requestEvents waits for one events
 * answer, so a request has surely been sent before its headers are read.
 */
package sk.quavania.android.purchase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import sk.quavania.android.purchase.activities.QuavaniaLoginDialogActivity;
import sk.quavania.android.purchase.activities.QuavaniaMyTicketsActivity;
import sk.quavania.android.purchase.app.QuavaniaLoginFromAppTokenService;
import sk.quavania.android.purchase.app.SyncMyTicketsService;
import sk.quavania.android.purchase.entities.simple.Event;
import sk.quavania.library.Locality;
import sk.quavania.library.QuavaniaException;
import sk.quavania.library.ui.CustomFont.CustomFontable;
import standin.Backend;

/**
 * The library as a host app creates it, logs its user in and asks for events.
 */
public class LibraryTest extends PurchaseTestCase {

    @Test
    public void createMakesTheSingletonFromTheBuilderAndRefusesTheOtherWays() {
        // Before any create call, get throws LibraryNotCreated rather than returning null.
        assertErrorCode(QuavaniaException.ErrorCode.LibraryNotCreated, () -> QuavaniaPurchase.get());
        // Only the identity of this empty implementation is checked later, with assertSame.
        CustomFontable font = new CustomFontable() {
        };
        QuavaniaPurchase.Builder builder = new QuavaniaPurchase.Builder().setLocality(Locality.CZ)
                .setActivityStyleResId(android.R.style.Theme_Material).setDialogActivityStyleResId(android.R.style.Theme_Material_Dialog)
                .setShowPriceCategoryName(true).setCustomFontable(font);
        builder.setNotificationSmallIcon(android.R.drawable.star_on);

        QuavaniaPurchase purchase = createLibrary(builder);

        assertSame(purchase, QuavaniaPurchase.get());
        assertEquals(Locality.CZ, purchase.getLocality());
        assertEquals(android.R.style.Theme_Material, purchase.getStyleResId());
        assertEquals(android.R.style.Theme_Material_Dialog, purchase.getDialogActivityStyleResId());
        assertTrue(purchase.showPriceCategoryName());
        assertSame(font, purchase.getCustomFontable());
        assertEquals(android.R.drawable.star_on, purchase.getNotificationSmallIcon());
        // The library's own activities take the theme resources set on the builder.
        assertEquals("the host's styles dress the library's screens", android.R.style.Theme_Material,
                Robolectric.buildActivity(QuavaniaMyTicketsActivity.class).setup().get().getThemeResId());
        assertEquals(android.R.style.Theme_Material_Dialog, Robolectric.buildActivity(QuavaniaLoginDialogActivity.class).setup().get().getThemeResId());
        // Once a library exists, a second create with the same builder is refused. The
        // create(application, Locality) entry point is refused with BadCreateMethod.
        assertErrorCode(QuavaniaException.ErrorCode.LibraryAlreadyCreated, () -> createLibrary(builder));
        assertErrorCode(QuavaniaException.ErrorCode.BadCreateMethod, () -> QuavaniaPurchase.create(application, Locality.SK));
    }

    @Test
    public void everyRequestCarriesTheStaticHeadersWithThePartnerIdOnlyWhenTheManifestSetsIt() throws Exception {
        createLibrary();
        requestEvents();
        // These headers belong to the newest request, the one requestEvents just sent.
        Map<String, String> headers = Backend.lastHeaders();
        assertEquals("en", headers.get("lang"));
        assertEquals("1", headers.get("x-api-client-version"));
        assertEquals("{00000000-0000-0000-0000-000000000000}", headers.get("api-access-header"));
        // Without the manifest entry, no idpartner header is sent at all.
        assertFalse(headers.containsKey("idpartner"));

        // The meta-data is changed between clearing the singleton and calling createLibrary, and
        // the new library then sends partner id 7.
        setStatic(sk.quavania.library.QuavaniaLibrary.class, "singleton", null);
        shadowOf(application.getPackageManager()).getInternalMutablePackageInfo(application.getPackageName())
                .applicationInfo.metaData.putInt("sk.quavania.app.partnerid", 7);
        createLibrary();
        HashMap<String, String> custom = new HashMap<>();
        custom.put("x-custom", "first");
        // The second call replaces the first rather than merging with it: x-custom is gone
        // afterwards, and the later lang value overrides en.
        QuavaniaPurchase.get().setRequestStaticHeaders(custom);
        custom.clear();
        custom.put("lang", "sk");
        QuavaniaPurchase.get().setRequestStaticHeaders(custom);
        requestEvents();
        headers = Backend.lastHeaders();
        assertEquals("7", headers.get("idpartner"));
        assertEquals("sk", headers.get("lang"));
        assertFalse("headers of an earlier call are dropped", headers.containsKey("x-custom"));

        setStatic(sk.quavania.library.QuavaniaLibrary.class, "singleton", null);
        shadowOf(application.getPackageManager()).getInternalMutablePackageInfo(application.getPackageName())
                .applicationInfo.metaData = null;
        assertEquals("a host without meta-data has no partner", 0, createLibrary().getPartnerId());
    }

    @Test
    public void appTokenLoginSetsAndStoresTheUserAndARefusedLoginRemovesIt() throws Exception {
        createLibrary();
        // The service is built by Robolectric and its binder is registered by hand, so the
        // library's bind call reaches it. The login work then runs only when startCommand is
        // called.
        ServiceController<QuavaniaLoginFromAppTokenService> service =
                Robolectric.buildService(QuavaniaLoginFromAppTokenService.class).create();
        shadowOf(application).setComponentNameAndServiceForBindService(
                new ComponentName(application, QuavaniaLoginFromAppTokenService.class), service.get().onBind(null));
        final List<Boolean> results = new ArrayList<>();
        QuavaniaPurchase.QuavaniaLoginCallback callback = results::add;

        QuavaniaPurchase.get().performUserLogIn(application, USER_EMAIL, "app-token", callback);
        // The callback gets its result only after the service handles this start command.
        service.withIntent(startedService()).startCommand(0, 1);
        waitFor(() -> results.size() == 1);

        assertTrue(results.get(0));
        assertEquals(USER_EMAIL, QuavaniaPurchase.get().getActiveAppUser().getEmail());
        assertEquals("Jana Nováková", QuavaniaPurchase.get().getActiveAppUser().getUserName());
        JobScheduler scheduler = (JobScheduler) application.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // A successful login enqueues SyncMyTicketsService's job.
        assertEquals("the tickets sync is enqueued", SyncMyTicketsService.JOB_ID, scheduler.getAllPendingJobs().get(0).getId());
        // Recreating the library shows the user was stored, not only held in memory.
        setStatic(sk.quavania.library.QuavaniaLibrary.class, "singleton", null);
        createLibrary();
        assertEquals("the stored user comes back", USER_EMAIL, QuavaniaPurchase.get().getActiveAppUser().getEmail());

        service = Robolectric.buildService(QuavaniaLoginFromAppTokenService.class).create();
        shadowOf(application).setComponentNameAndServiceForBindService(
                new ComponentName(application, QuavaniaLoginFromAppTokenService.class), service.get().onBind(null));
        // An empty app token is refused. The callback gets false, the active user is removed, and
        // the user stays removed after the library is recreated.
        QuavaniaPurchase.get().performUserLogIn(application, USER_EMAIL, "", callback);
        service.withIntent(startedService()).startCommand(0, 1);
        waitFor(() -> results.size() == 2);

        assertFalse(results.get(1));
        assertFalse(QuavaniaPurchase.get().isActiveAppUser());
        setStatic(sk.quavania.library.QuavaniaLibrary.class, "singleton", null);
        createLibrary();
        assertFalse(QuavaniaPurchase.get().isActiveAppUser());
    }

    @Test
    public void eventsOnSaleAreBuiltFromThePerformancesSharedByWaitingListenersAndEmptyOnFailure() throws Exception {
        createLibrary();
        final List<ArrayList<Event>> answers = new ArrayList<>();
        // Two calls made before any answer share one quickpurchaseout request and receive the very
        // same list instance.
        QuavaniaPurchase.get().requestEvents(answers::add);
        QuavaniaPurchase.get().requestEvents(answers::add);
        waitFor(() -> answers.size() == 2);

        assertSame(answers.get(0), answers.get(1));
        assertEquals(1, Backend.requestCount("quickpurchaseout"));
        Event hamlet = find(answers.get(0), 101);
        assertEquals("Hamlet", hamlet.getName());
        // The expected form is day.month.year, then 19:00, then a relative "(in 10 days)" suffix.
        assertTrue(hamlet.getDateFormatted(), hamlet.getDateFormatted().matches("\\d+\\.\\d+\\.\\d{4} 19:00 \\(in 10 days\\)"));
        assertEquals("Malá scéna", hamlet.getPlaceFormatted());
        // A performance on sale has a null status; 102 and 103 carry their state texts instead.
        assertNull(hamlet.getStatus());
        assertEquals(21, hamlet.getVenue().getId());
        assertEquals("Bratislava", hamlet.getVenue().getCity());
        assertEquals(application.getString(R.string.performance_current_state_we_prepare), find(answers.get(0), 102).getStatus());
        Event webOnly = find(answers.get(0), 103);
        assertEquals(application.getString(R.string.performance_current_state_web_only), webOnly.getStatus());
        assertTrue(webOnly.isOnlyWebPurchaseAvailable());

        // When the request fails, the listener still gets an answer: an empty list.
        Backend.failNext("quickpurchaseout");
        QuavaniaPurchase.get().requestEvents(answers::add);
        waitFor(() -> answers.size() == 3);
        assertTrue(answers.get(2).isEmpty());

        final List<ArrayList<Event>> again = new ArrayList<>();
        // A listener that asks again from inside its callback must still receive a non-empty
        // answer.
        QuavaniaPurchase.get().requestEvents(events -> QuavaniaPurchase.get().requestEvents(again::add));
        waitFor(() -> again.size() == 1);
        assertFalse("a listener may ask again from its answer", again.get(0).isEmpty());
    }

    private static Event find(List<Event> events, int id) {
        for (Event event : events) {
            if (event.getId() == id) {
                return event;
            }
        }
        // Throwing here names the missing id instead of leading to a NullPointerException in a
        // later assertion.
        throw new AssertionError("no event " + id);
    }

    private void requestEvents() throws Exception {
        final List<ArrayList<Event>> answers = new ArrayList<>();
        QuavaniaPurchase.get().requestEvents(answers::add);
        waitFor(() -> !answers.isEmpty());
    }

    /**
     * Any other exception type passes through unchanged, and a call that throws nothing fails.
     */
    private static void assertErrorCode(QuavaniaException.ErrorCode errorCode, Runnable call) {
        try {
            call.run();
            fail("expected " + errorCode);
        } catch (QuavaniaException e) {
            assertEquals(errorCode, e.getErrorCode());
        }
    }
}
