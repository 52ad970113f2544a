/*
 * Extends the library's user with the user's ticket packages; the private no-argument constructor
 * exists for the JSON reader, and the public one is what a login uses to make the active user.
 */
package sk.quavania.android.purchase;

import java.util.ArrayList;

import sk.quavania.android.purchase.entities.simple.TicketPackage;

/**
 * The logged-in user of the purchase library, stored (with the user's ticket packages) through
 * the library's ComplexPreferences.
 */
public class ActiveAppUser extends sk.quavania.library.ActiveAppUser {

    private ArrayList<TicketPackage> tickets;

    /**
     * Used when the stored user is read back from JSON.
     */
    private ActiveAppUser() {
        super();
    }

    public ActiveAppUser(String userName, String email, String token) {
        super(userName, email, token);
    }

    /**
     * Null until the first sync of the user's tickets has finished.
     */
    public ArrayList<TicketPackage> getTickets() {
        return tickets;
    }

    public void setTickets(ArrayList<TicketPackage> tickets) {
        this.tickets = tickets;
    }
}
