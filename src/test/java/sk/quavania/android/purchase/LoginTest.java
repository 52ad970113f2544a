/*
 * Follows the buyer's login from the purchase screen, in two ways. With the library's own login,
 * QuavaniaLoginDialogActivity checks its fields before sending user/Login and finishes with
 * RESULT_OK; the resumed purchase screen then shows the email. With a host login intent set,
 * QuavaniaLoginWaitingDialogActivity starts the host screen. After the host's OK result it still
 * waits for the app-token login run by QuavaniaLoginFromAppTokenService before finishing. The
 * service is bound by hand and started explicitly, which decides when that second step completes.
 */
package sk.quavania.android.purchase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import sk.quavania.android.purchase.activities.BuyTicketsActivity;
import sk.quavania.android.purchase.activities.QuavaniaLoginDialogActivity;
import sk.quavania.android.purchase.activities.QuavaniaLoginWaitingDialogActivity;
import sk.quavania.android.purchase.app.QuavaniaLoginFromAppTokenService;
import standin.Backend;

/**
 * The buyer logs in from the purchase, with the library's own login or the host's.
 */
public class LoginTest extends PurchaseTestCase {

    @Test
    public void theLibrarysLoginRefusesAnEmptyFieldAndLogsTheBuyerIn() throws Exception {
        createLibrary();
        ActivityController<BuyTicketsActivity> controller = purchaseScreen(101, 21);
        BuyTicketsActivity purchase = controller.get();
        waitLoaded(purchase);

        purchase.findViewById(R.id.buyer_login_button).performClick();
        controller.pause();
        final QuavaniaLoginDialogActivity login = next(purchase, QuavaniaLoginDialogActivity.class).get();
        ((EditText) login.findViewById(R.id.login_email)).setText(USER_EMAIL);
        login.findViewById(R.id.login_button).performClick();
        // An empty password puts an error on its field and sends no login request.
        assertNotNull(((EditText) login.findViewById(R.id.login_password)).getError());
        assertEquals(0, Backend.requestCount("user/Login"));

        ((EditText) login.findViewById(R.id.login_password)).setText("secret");
        login.findViewById(R.id.login_button).performClick();
        // Login is asynchronous; the dialog finishes only once the reply arrives.
        waitFor(login::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        assertEquals(USER_EMAIL, QuavaniaPurchase.get().getActiveAppUser().getEmail());
        controller.resume();
        assertEquals(USER_EMAIL, ((TextView) purchase.findViewById(R.id.buyer_email)).getText().toString());
    }

    @Test
    public void theHostsLoginIsFollowedByTheAppTokenLoginBeforeTheBuyerGoesOn() throws Exception {
        // Setting nativeLoginIntent before createLibrary routes the login button to the host's
        // action.
        nativeLoginIntent = new Intent("host.LOGIN");
        createLibrary();
        BuyTicketsActivity purchase = startPurchase(101, 21);
        waitLoaded(purchase);
        ServiceController<QuavaniaLoginFromAppTokenService> service =
                Robolectric.buildService(QuavaniaLoginFromAppTokenService.class).create();
        shadowOf(application).setComponentNameAndServiceForBindService(
                new ComponentName(application, QuavaniaLoginFromAppTokenService.class), service.get().onBind(null));

        purchase.findViewById(R.id.buyer_login_button).performClick();
        ActivityController<QuavaniaLoginWaitingDialogActivity> closed = next(purchase, QuavaniaLoginWaitingDialogActivity.class);
        // This first waiting screen gets the host's OK and is destroyed before any token login
        // runs. Its service connection must be released with it.
        shadowOf(closed.get()).receiveResult(shadowOf(closed.get()).getNextStartedActivity(), Activity.RESULT_OK, null);
        closed.pause().stop().destroy();
        assertTrue("a screen closed while waiting lets its binding go", shadowOf(application).getBoundServiceConnections().isEmpty());

        purchase.findViewById(R.id.buyer_login_button).performClick();
        ActivityController<QuavaniaLoginWaitingDialogActivity> waiting = next(purchase, QuavaniaLoginWaitingDialogActivity.class);
        Intent hostLogin = shadowOf(waiting.get()).getNextStartedActivity();
        assertEquals("host.LOGIN", hostLogin.getAction());

        // The host's login screen hands its user to the library and returns.
        QuavaniaPurchase.get().performUserLogIn(application, USER_EMAIL, "app-token");
        shadowOf(waiting.get()).receiveResult(hostLogin, Activity.RESULT_OK, null);
        // The host's OK alone doesn't finish the screen. It finishes only after the service
        // processes the start command below.
        assertFalse("it waits for the token login", waiting.get().isFinishing());
        service.withIntent(startedService()).startCommand(0, 1);
        waitFor(() -> waiting.get().isFinishing());

        assertEquals(Activity.RESULT_OK, shadowOf(waiting.get()).getResultCode());
        assertTrue(QuavaniaPurchase.get().isActiveAppUser());
    }
}
