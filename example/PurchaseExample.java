/*
 * Runs the purchase library end to end inside a Robolectric test. It starts the backend and
 * creates the library with a callback that returns null everywhere. It then asks for events and
 * waits for the one with id PERFORMANCE_ON_SALE. With that event it opens the purchase screen and
 * waits again, until the basket controller is initialized and the sections holder has children.
 * Each wait is a loop around step(), which drains the main looper. Both waits share one 60-second
 * deadline that is set when the test object is built, so together they must finish in that time.
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import sk.quavania.android.purchase.QuavaniaPurchase;
import sk.quavania.android.purchase.R;
import sk.quavania.android.purchase.activities.BuyTicketsActivity;
import sk.quavania.android.purchase.basket.BasketController;
import sk.quavania.android.purchase.entities.simple.Event;
import sk.quavania.library.Locality;
import standin.Backend;

/**
 * The start: a host app's part, under Robolectric. It starts the backend stand-in, creates the
 * library, opens the purchase of the stand-in's performance on normal sale (101) and prints what
 * the screen shows. Run it with: mvn -B -ntp test -Dtest=PurchaseExample
 */
@RunWith(RobolectricTestRunner.class)
public class PurchaseExample {

    private static final int PERFORMANCE_ON_SALE = 101;
    /**
     * 60_000_000_000 ns is 60 s; it is counted from construction, so it covers every step() call
     * that run() makes.
     */
    private final long deadline = System.nanoTime() + 60_000_000_000L;

    @Test
    public void run() throws Exception {
        System.out.println("Backend stand-in at " + Backend.start());

        QuavaniaPurchase.create(Robolectric.setupActivity(Activity.class).getApplicationContext(),
                new QuavaniaPurchase.Builder().setLocality(Locality.SK),
                new QuavaniaPurchase.QuavaniaPurchaseCallback() {
                    @Override
                    public Intent getNativeLoginIntent(Context context) {
                        return null;
                    }

                    @Override
                    public Intent getMyTicketsIntent(Context context) {
                        return null;
                    }

                    @Override
                    public View createPaymentResultView(Context context, LayoutInflater inflater, ViewGroup parent, boolean payed) {
                        return null;
                    }
                });

        // A one-element array, because the lambda may only capture effectively final locals; if no
        // event has this id it stays null, and the loop below keeps stepping until the deadline
        // throws.
        final Event[] onSale = new Event[1];
        QuavaniaPurchase.get().requestEvents(events -> {
            for (Event event : events) {
                if (event.getId() == PERFORMANCE_ON_SALE) {
                    onSale[0] = event;
                }
            }
        });
        while (onSale[0] == null) {
            step();
        }

        Activity host = Robolectric.setupActivity(Activity.class);
        BuyTicketsActivity.start(host, onSale[0]);
        // Under Robolectric, start() only records the intent; it is taken here and the activity is
        // built from it, with setup() driving it through create, start and resume.
        Intent intent = shadowOf(host).getNextStartedActivity();
        BuyTicketsActivity screen = Robolectric.buildActivity(BuyTicketsActivity.class, intent).setup().get();
        ViewGroup sections = screen.findViewById(R.id.sections_holder);
        // Stepping stops only when both hold; the prints below read BasketController's basket,
        // which needs it to be initialized.
        while (!BasketController.isInitialized() || sections.getChildCount() == 0) {
            step();
        }

        System.out.println("Event:   " + onSale[0].getName() + ", " + onSale[0].getDateFormatted() + ", " + onSale[0].getPlaceFormatted());
        System.out.println("Sections:");
        for (int i = 0; i < sections.getChildCount(); i++) {
            System.out.println("  " + screen.getSupportFragmentManager().getFragments().get(i).getClass().getSimpleName());
        }
        System.out.println("Basket:  " + BasketController.getBasket().getBasketItems().size() + " tickets, total "
                + BasketController.getBasket().getPriceTotalFormatted());
        System.out.println("Button:  " + ((TextView) screen.findViewById(R.id.buy_button)).getText());
    }

    private void step() throws InterruptedException {
        if (System.nanoTime() > deadline) {
            throw new IllegalStateException("the purchase screen did not load");
        }
        // Runs every task posted to the main looper so far, then sleeps 10 ms so work on other
        // threads can advance before the caller checks again.
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(10);
    }
}
