/*
 * Shows who the tickets go to. When a user is active it shows that user's e-mail, and otherwise it
 * shows a login button that calls performLogin on the hosting activity. Before a purchase it stops
 * the flow when nobody is logged in, and when building the request it puts the user's e-mail into
 * the holder.
 */
package sk.quavania.android.purchase.fragments.BuyTickets.sections;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import sk.quavania.android.purchase.QuavaniaPurchase;
import sk.quavania.android.purchase.R;
import sk.quavania.android.purchase.basket.BuyBasketContentHolder;
import sk.quavania.library.ui.widget.Toast;

/**
 * The buyer: the active user's e-mail, where the tickets go, or a button to log in first.
 */
public class BuyerSectionFragment extends BuyTicketsSectionFragment {

    private TextView emailView;
    private View loginButton;

    @Override
    protected void onCreateLayout(Bundle savedInstanceState) {
        super.onCreateLayout(savedInstanceState);
        setContentView(R.layout.buy_tickets_section_buyer);
        emailView = findViewById(R.id.buyer_email);
        loginButton = findViewById(R.id.buyer_login_button);
        // Logging in is left to the activity. The e-mail shows up the next time refresh runs, such
        // as on onResume.
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getCallback().performLogin();
            }
        });
    }

    @Override
    public void refresh() {
        // refresh can be called through onResume or a basket update before the views exist.
        if (!isInited()) {
            return;
        }
        boolean loggedIn = QuavaniaPurchase.get().isActiveAppUser();
        // The e-mail and the login button are never visible at the same time.
        emailView.setVisibility(loggedIn ? View.VISIBLE : View.GONE);
        loginButton.setVisibility(loggedIn ? View.GONE : View.VISIBLE);
        if (loggedIn) {
            emailView.setText(QuavaniaPurchase.get().getActiveAppUser().getEmail());
        }
    }

    /**
     * Without a user there is nobody to send the tickets to, so the purchase waits for a login.
     */
    @Override
    public boolean onPrepareBuyBasket() {
        if (!QuavaniaPurchase.get().isActiveAppUser()) {
            Toast.makeWarningText(getContext(), R.string.buy_ticket_section_buyer_login_needed).show();
            return false;
        }
        return true;
    }

    @Override
    public void onPrepareBuyTicketsRequest(BuyBasketContentHolder buyBasketContentHolder) {
        // getActiveAppUser is read without a check, so this must only run when onPrepareBuyBasket
        // has returned true.
        buyBasketContentHolder.setEmail(QuavaniaPurchase.get().getActiveAppUser().getEmail());
    }
}
