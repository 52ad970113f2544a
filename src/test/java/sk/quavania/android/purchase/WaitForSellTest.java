package sk.quavania.android.purchase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNotificationManager;

import sk.quavania.android.purchase.activities.BuyTicketsActivity;
import sk.quavania.android.purchase.activities.BuyTicketsWaitForSellDialogActivity;
import sk.quavania.android.purchase.app.BuyTicketsQueueService;
import sk.quavania.android.purchase.entities.Performance.Performance;
import sk.quavania.android.purchase.entities.Performance.PerformanceCurrentState;
import sk.quavania.library.Locality;
import sk.quavania.library.ui.dialog.ConfirmDialog;
import standin.Backend;

/**
 * Performances not on normal sale, or behind an active queue, wait in
 * BuyTicketsWaitForSellDialogActivity (stand-in performances 102 WePrepare, 103 web only, 104 queued).
 */
public class WaitForSellTest extends PurchaseTestCase {

    @Test
    public void aPreparedSaleCountsDownToItsStartAndThenLetsTheBuyerIn() throws Exception {
        createLibrary();
        BuyTicketsActivity purchase = startPurchase(102, 21);
        waitFor(() -> shadowOf(purchase).peekNextStartedActivity() != null);
        Intent waitIntent = shadowOf(purchase).peekNextStartedActivity();
        ActivityController<BuyTicketsWaitForSellDialogActivity> wait = next(purchase, BuyTicketsWaitForSellDialogActivity.class);

        assertEquals(purchase.getString(R.string.performance_current_state_we_prepare_short), text(wait.get(), R.id.status_title));
        assertEquals(purchase.getString(R.string.performance_current_state_we_prepare_for_sale_in), text(wait.get(), R.id.sale_start_title));
        assertTrue(text(wait.get(), R.id.sale_start_time), text(wait.get(), R.id.sale_start_time).matches("00:00:4\\d"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertTrue(text(wait.get(), R.id.sale_start_time).matches("00:00:1\\d"));
        assertFalse(wait.get().isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        assertEquals(Activity.RESULT_OK, shadowOf(wait.get()).getResultCode());
        assertTrue(wait.get().isFinishing());

        shadowOf(purchase).receiveResult(waitIntent, Activity.RESULT_OK, null);
        assertTrue(purchase.isFinishing());
        BuyTicketsActivity onSale = next(purchase, BuyTicketsActivity.class).get();
        waitLoaded(onSale);
        assertEquals(PerformanceCurrentState.Normal, onSale.getPerformance().getCurrentState());
    }

    @Test
    public void aQueuedBuyerSeesHisPositionFallAndGoesOnWithHisQueueId() throws Exception {
        createLibrary();
        BuyTicketsActivity purchase = startPurchase(104, 21);
        waitFor(() -> shadowOf(purchase).peekNextStartedActivity() != null);
        Intent waitIntent = shadowOf(purchase).peekNextStartedActivity();
        ActivityController<BuyTicketsWaitForSellDialogActivity> wait = next(purchase, BuyTicketsWaitForSellDialogActivity.class);
        waitFor(() -> "2".equals(text(wait.get(), R.id.position)));

        wait.get().onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("leaving asks first", wait.get().getSupportFragmentManager().findFragmentByTag(ConfirmDialog.class.getName()) != null);
        assertFalse(wait.get().isFinishing());
        ((DialogFragment) wait.get().getSupportFragmentManager().findFragmentByTag(ConfirmDialog.class.getName())).dismiss();

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        waitFor(() -> "1".equals(text(wait.get(), R.id.position)));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        waitFor(() -> wait.get().isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(wait.get()).getResultCode());
        wait.pause().stop().destroy();

        shadowOf(purchase).receiveResult(waitIntent, Activity.RESULT_OK, null);
        BuyTicketsActivity onSale = next(purchase, BuyTicketsActivity.class).get();
        waitLoaded(onSale);
        assertNull("the queue id lets the buyer through, no second wait", shadowOf(onSale).peekNextStartedActivity());
    }

    @Test
    public void confirmingLeaveGivesTheQueuePlaceUp() throws Exception {
        createLibrary();
        BuyTicketsActivity purchase = startPurchase(104, 21);
        waitFor(() -> shadowOf(purchase).peekNextStartedActivity() != null);
        ActivityController<BuyTicketsWaitForSellDialogActivity> wait = next(purchase, BuyTicketsWaitForSellDialogActivity.class);
        waitFor(() -> "2".equals(text(wait.get(), R.id.position)));

        wait.get().findViewById(R.id.button_leave).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((DialogFragment) wait.get().getSupportFragmentManager().findFragmentByTag(ConfirmDialog.class.getName()))
                .getDialog().findViewById(sk.quavania.library.R.id.dialog_primary_button).performClick();
        assertTrue(wait.get().isFinishing());
        wait.pause().stop().destroy();
        waitFor(() -> Backend.requestCount("fronta.ashx") == 2);

        BuyTicketsActivity again = startPurchase(104, 21);
        waitFor(() -> shadowOf(again).peekNextStartedActivity() != null);
        ActivityController<BuyTicketsWaitForSellDialogActivity> waitAgain = next(again, BuyTicketsWaitForSellDialogActivity.class);
        waitFor(() -> text(waitAgain.get(), R.id.position) != null && !text(waitAgain.get(), R.id.position).isEmpty());
        assertEquals("the same queue id starts over", "2", text(waitAgain.get(), R.id.position));
    }

    @Test
    public void leavingTheAppWhileQueuedKeepsPollingWithTheWaitingThenTheProceedNotification() throws Exception {
        QuavaniaPurchase.Builder builder = new QuavaniaPurchase.Builder().setLocality(Locality.SK);
        builder.setNotificationSmallIcon(0);
        createLibrary(builder);
        BuyTicketsActivity purchase = startPurchase(104, 21);
        waitFor(() -> shadowOf(purchase).peekNextStartedActivity() != null);
        ActivityController<BuyTicketsWaitForSellDialogActivity> wait = next(purchase, BuyTicketsWaitForSellDialogActivity.class);
        waitFor(() -> "2".equals(text(wait.get(), R.id.position)));

        wait.userLeaving().pause().stop();
        BuyTicketsQueueService service = Robolectric.buildService(BuyTicketsQueueService.class, startedService()).create().startCommand(0, 1).get();
        ShadowNotificationManager notifications = shadowOf((NotificationManager) application.getSystemService(Context.NOTIFICATION_SERVICE));
        assertEquals("in the foreground with the library's icon", 541, shadowOf(service).getLastForegroundNotificationId());
        assertEquals(R.drawable.ic_notification_small, notifications.getNotification(541).getSmallIcon().getResId());
        waitFor(() -> notificationText(notifications, 541).endsWith(": 1"));

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        waitFor(() -> notifications.getNotification(542) != null);
        assertNull("the waiting notification is gone", notifications.getNotification(541));
        assertEquals(application.getString(R.string.buy_ticket_queue_notification_proceed_message), notificationText(notifications, 542));
    }

    @Test
    public void aWebOnlySaleOffersItsWebPageAndOtherStatesShowTheirText() throws Exception {
        createLibrary();
        BuyTicketsActivity purchase = startPurchase(103, 22);
        waitFor(() -> shadowOf(purchase).peekNextStartedActivity() != null);
        BuyTicketsWaitForSellDialogActivity wait = next(purchase, BuyTicketsWaitForSellDialogActivity.class).get();
        DialogFragment webOnly = (DialogFragment) wait.getSupportFragmentManager().findFragmentByTag("PerformanceWebOnlyDialog");
        webOnly.getDialog().findViewById(R.id.web_button).performClick();
        Intent page = shadowOf(wait).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertTrue(page.getDataString().endsWith("/hosts/www.quavania.sk/Performance/103"));
        webOnly.dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(wait.isFinishing());

        Performance soldOut = new Performance();
        soldOut.setCurrentState(PerformanceCurrentState.SoldOut);
        Intent intent = new Intent(application, BuyTicketsWaitForSellDialogActivity.class).putExtra("performance", soldOut);
        ActivityController<BuyTicketsWaitForSellDialogActivity> status = Robolectric.buildActivity(BuyTicketsWaitForSellDialogActivity.class, intent).setup();
        status.recreate();
        assertFalse("a recreated screen keeps its performance", status.get().isFinishing());
        assertEquals(application.getString(R.string.performance_current_state_sold_out_short), text(status.get(), R.id.status_title));
        assertEquals(application.getString(R.string.performance_current_state_sold_out), text(status.get(), R.id.status_description));
    }

    private static String notificationText(ShadowNotificationManager notifications, int id) {
        Notification notification = notifications.getNotification(id);
        return notification == null ? "" : String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    private static String text(android.app.Activity activity, int id) {
        TextView view = activity.findViewById(id);
        return view == null ? null : view.getText().toString();
    }
}
