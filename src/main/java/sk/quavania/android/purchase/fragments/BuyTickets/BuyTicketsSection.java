/*
 * Lists the sections of the purchase screen and maps each one to the fragment class that draws it.
 * getInstance builds a new fragment on every call, so the caller owns it and must keep it.
 */
package sk.quavania.android.purchase.fragments.BuyTickets;

import sk.quavania.android.purchase.fragments.BuyTickets.sections.BuyButtonSectionFragment;
import sk.quavania.android.purchase.fragments.BuyTickets.sections.BuyTicketsSectionFragment;
import sk.quavania.android.purchase.fragments.BuyTickets.sections.BuyerSectionFragment;
import sk.quavania.android.purchase.fragments.BuyTickets.sections.PayOptionsSectionFragment;
import sk.quavania.android.purchase.fragments.BuyTickets.sections.SelectSeatsSectionFragment;

/**
 * The sections of the purchase screen, in screen order.
 */
public enum BuyTicketsSection {
    SelectSeats,
    PayOptions,
    Buyer,
    BuyButton;

    /**
     * Every call returns a new fragment. Two calls for the same constant give two separate
     * instances.
     */
    public BuyTicketsSectionFragment getInstance() {
        switch (this) {
            case SelectSeats:
                return new SelectSeatsSectionFragment();
            case PayOptions:
                return new PayOptionsSectionFragment();
            case Buyer:
                return new BuyerSectionFragment();
            // BuyButton reaches this default branch. Any constant added later without its own case
            // would also get a BuyButtonSectionFragment.
            default:
                return new BuyButtonSectionFragment();
        }
    }
}
