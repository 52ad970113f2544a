package sk.quavania.android.purchase;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.JobIntentService;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import sk.quavania.android.purchase.activities.BuyTicketsActivity;
import sk.quavania.android.purchase.app.QuavaniaLoginFromAppTokenService;
import sk.quavania.android.purchase.app.SyncMyTicketsService;
import sk.quavania.android.purchase.basket.BasketController;
import sk.quavania.android.purchase.entities.simple.TicketPackage;
import sk.quavania.library.Locality;
import sk.quavania.library.QuavaniaLibrary;
import standin.Backend;

/**
 * Plays the host app: starts the backend stand-in, creates the library as a host does and drives
 * the main looper while the code talks to the stand-in. The stand-in and the library's packages that
 * read the time are instrumented, so that their System.currentTimeMillis() follows the main
 * looper's clock (the entities are not: instrumenting them would double their Jackson annotations).
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = {"standin", "sk.quavania.android.purchase.app", "sk.quavania.android.purchase.basket"})
public abstract class PurchaseTestCase {
    protected static final String USER_EMAIL = "jana.novakova@example.com";

    protected Application application;
    /** What the host's callback answers. */
    protected Intent nativeLoginIntent;
    protected View paymentResultView;

    @Before
    public void setUpHost() throws Exception {
        Backend.start();
        Backend.reset();
        application = RuntimeEnvironment.getApplication();
        // The library's state is static and lives as long as the test process.
        setStatic(QuavaniaLibrary.class, "singleton", null);
        setStatic(SyncMyTicketsService.class, "isSyncing", false);
        BasketController.clear();
        // JobIntentService keeps the job scheduler of the first application it saw.
        Field enqueuers = JobIntentService.class.getDeclaredField("sClassWorkEnqueuer");
        enqueuers.setAccessible(true);
        ((Map<?, ?>) enqueuers.get(null)).clear();
        application.getSharedPreferences("QuavaniaLibrary", Context.MODE_PRIVATE).edit().clear().commit();
    }

    protected static void setStatic(Class<?> clazz, String name, Object value) throws Exception {
        Field field = clazz.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    protected QuavaniaPurchase createLibrary(QuavaniaPurchase.Builder builder) {
        QuavaniaPurchase.create(application, builder, new QuavaniaPurchase.QuavaniaPurchaseCallback() {
            @Override
            public Intent getNativeLoginIntent(Context context) {
                return nativeLoginIntent;
            }

            @Override
            public Intent getMyTicketsIntent(Context context) {
                return null;
            }

            @Override
            public View createPaymentResultView(Context context, LayoutInflater layoutInflater, ViewGroup parent, boolean payed) {
                return paymentResultView;
            }
        });
        return QuavaniaPurchase.get();
    }

    protected QuavaniaPurchase createLibrary() {
        return createLibrary(new QuavaniaPurchase.Builder().setLocality(Locality.SK));
    }

    /**
     * Runs the main looper until the condition holds, while answers come from the stand-in.
     */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.nanoTime() + 10_000_000_000L;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            assertTrue("condition not met in time", System.nanoTime() < end);
            Thread.sleep(10);
        }
    }

    /**
     * Logs the user in with an app token, playing the system that runs the login service.
     */
    protected void logIn() throws Exception {
        QuavaniaPurchase.get().performUserLogIn(application, USER_EMAIL, "app-token");
        Robolectric.buildService(QuavaniaLoginFromAppTokenService.class, startedService()).create().startCommand(0, 1);
        waitFor(() -> QuavaniaPurchase.get().isActiveAppUser());
    }

    /**
     * Plays the system that runs the enqueued sync, and waits for the tickets it hands on.
     */
    protected List<TicketPackage> sync(Intent work) throws Exception {
        final List<List<TicketPackage>> ready = new ArrayList<>();
        QuavaniaPurchase.MyTicketsChangeListener listener = ready::add;
        QuavaniaPurchase.get().requestMyTickets(listener);
        Robolectric.buildService(SyncMyTicketsService.class, work).create().startCommand(0, 1);
        waitFor(() -> !ready.isEmpty());
        return ready.get(0);
    }

    /**
     * The intent with extras that the code started a service with last.
     */
    protected Intent startedService() {
        List<Intent> intents = shadowOf(application).getAllStartedServices();
        for (int i = intents.size() - 1; i >= 0; i--) {
            if (intents.get(i).getExtras() != null) {
                return intents.get(i);
            }
        }
        throw new AssertionError("no service started");
    }

    /**
     * A host activity, from which the library's screens are started.
     */
    protected Activity hostActivity() {
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * Starts the purchase of a performance from a host activity.
     */
    protected BuyTicketsActivity startPurchase(int performanceId, int venueId) {
        return purchaseScreen(performanceId, venueId).get();
    }

    protected ActivityController<BuyTicketsActivity> purchaseScreen(int performanceId, int venueId) {
        Activity host = hostActivity();
        BuyTicketsActivity.start(host, Locality.SK, performanceId, venueId);
        return next(host, BuyTicketsActivity.class);
    }

    /**
     * Waits until the purchase has loaded its performance, seats and basket and shows its sections.
     */
    protected static void waitLoaded(final BuyTicketsActivity purchase) throws Exception {
        waitFor(() -> BasketController.isInitialized() && ((ViewGroup) purchase.findViewById(R.id.sections_holder)).getChildCount() == 4);
    }

    /**
     * Builds the activity that the given activity started last, as the system would.
     */
    protected static <T extends Activity> ActivityController<T> next(Activity from, Class<T> clazz) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertTrue("expected " + clazz.getSimpleName() + " but was " + intent, intent != null
                && clazz.getName().equals(intent.getComponent().getClassName()));
        return Robolectric.buildActivity(clazz, intent).setup();
    }
}
