/*
 * Fast seat selection: the buyer chooses a sector, a price category and a count, and the fragment
 * sends a request built by BasketController. That request either lets the backend choose seats, or
 * sets the count of an unnumbered (NSeat) sector, clearing the basket first when needed. Responses
 * arrive in onResponse and go through SelectSeatsTask, which hands the returned basket to
 * BasketController. refresh then redraws the basket list and total. pendingRequestSelectSeats and
 * the loading view stay on from sending a request until SelectSeatsTask.onDone.
 */
package sk.quavania.android.purchase.fragments.BuyTickets.sections;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;

import sk.quavania.android.purchase.QuavaniaPurchase;
import sk.quavania.android.purchase.R;
import sk.quavania.android.purchase.activities.BuyTicketsDiscountDialogActivity;
import sk.quavania.android.purchase.basket.BasketController;
import sk.quavania.android.purchase.basket.BasketItem;
import sk.quavania.android.purchase.entities.Performance.PriceCategory;
import sk.quavania.android.purchase.entities.Performance.Sector;
import sk.quavania.android.purchase.fragments.BuyTickets.BasketAdapter;
import sk.quavania.android.purchase.fragments.BuyTickets.BuyTicketsSeatPackageItemsDialog;
import sk.quavania.library.connection.Connection;
import sk.quavania.library.connection.Request;
import sk.quavania.library.connection.Response;
import sk.quavania.library.connection.ResponseObject;
import sk.quavania.library.connection.ResultStatus;

/**
 * Quick seat selection: the buyer picks a sector, a price category and a count, and the backend
 * picks the best seats (or sets the count of an unnumbered sector). The basket is listed below.
 */
public class SelectSeatsQuickSelectFragment extends BuyTicketsSectionFragment implements BasketAdapter.BasketAdapterCallback {

    /**
     * These request codes let onResponse tell its own responses apart from others.
     */
    private static final int REQUEST_CODE_SELECT_SEATS = 361;
    private static final int REQUEST_CODE_CLEAR_BASKET = 362;
    /**
     * Passed to the discount dialog so that the result can be matched to it.
     */
    private static final int REQUEST_CODE_DISCOUNT = 112;

    /**
     * Whole is the only value, and resetFragment never reads its argument.
     */
    public enum ResetFragmentSettings {
        Whole
    }

    private Spinner sectorSpinner;
    private Spinner priceCategorySpinner;
    private Spinner countSpinner;
    private LinearLayout basketContainer;
    private TextView totalPriceView;
    private BasketAdapter basketAdapter;

    /**
     * This list is in the same order as the sector spinner entries, so a spinner position indexes
     * it directly.
     */
    private ArrayList<Sector> sectors;
    /**
     * The sector whose categories are shown. It is compared by reference to skip rebuilding when
     * the spinner reports the same sector again.
     */
    private Sector shownSector;
    /**
     * Parallel to the category spinner, so a spinner position indexes this list.
     */
    private ArrayList<PriceCategory> priceCategories = new ArrayList<>();
    /**
     * True from requestSelectSeats until SelectSeatsTask.onDone. hasPendingRequests reports it.
     */
    private boolean pendingRequestSelectSeats;

    @Override
    protected void onCreateLayout(Bundle savedInstanceState) {
        super.onCreateLayout(savedInstanceState);
        setContentView(R.layout.buy_tickets_section_select_seats_quick_select);
        sectorSpinner = findViewById(R.id.quick_sector);
        priceCategorySpinner = findViewById(R.id.quick_price_category);
        countSpinner = findViewById(R.id.quick_count);
        basketContainer = findViewById(R.id.quick_basket_container);
        totalPriceView = findViewById(R.id.quick_price_total);

        basketAdapter = new BasketAdapter(getActivity(), this);
        // Items are never removed one by one here, so the remove button is always hidden.
        basketAdapter.setAlwaysHideRemoveButton(true);

        // sectors.get(0) at the end needs at least one sector. An empty list throws an
        // IndexOutOfBoundsException.
        sectors = getPerformance().getSectors();
        ArrayList<String> sectorNames = new ArrayList<>();
        for (Sector sector : sectors) {
            sectorNames.add(sector.getName());
        }
        sectorSpinner.setAdapter(createAdapter(sectorNames));
        sectorSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The first onItemSelected for position 0 comes after the categories of
                // sectors.get(0) are already shown. This check avoids rebuilding them.
                if (sectors.get(position) != shownSector) {
                    showPriceCategories(sectors.get(position));
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        showPriceCategories(sectors.get(0));

        ArrayList<String> counts = new ArrayList<>();
        // Position p means a count of p + 1. For example, a maximum of 4 gives the labels "1" to
        // "4", with position 2 meaning 3 tickets.
        for (int count = 1; count <= getPerformance().getMaxTicketCountAllowed(); count++) {
            counts.add(String.valueOf(count));
        }
        countSpinner.setAdapter(createAdapter(counts));

        findViewById(R.id.quick_select_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestSelectSeats();
            }
        });
    }

    private ArrayAdapter<String> createAdapter(ArrayList<String> items) {
        ArrayAdapter<String> adapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_item, items);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        return adapter;
    }

    /**
     * A category shows its name only when the host asked for it, else its price.
     */
    private void showPriceCategories(Sector sector) {
        shownSector = sector;
        // The copy keeps the spinner positions tied to this list even if the sector's own list
        // changes later.
        priceCategories = new ArrayList<>(sector.getPriceCategories());
        ArrayList<String> labels = new ArrayList<>();
        for (PriceCategory priceCategory : priceCategories) {
            if (QuavaniaPurchase.get().showPriceCategoryName()) {
                labels.add(priceCategory.getName());
            } else {
                // The label is the price followed by a space and the performance's currency
                // symbol.
                labels.add(priceCategory.getPrice() + " " + getPerformance().getCurrency().getSymbol());
            }
        }
        priceCategorySpinner.setAdapter(createAdapter(labels));
    }

    /**
     * Sets the spinners back to the first sector, its categories and a count of 1. The basket is
     * not touched.
     */
    public void resetFragment(ResetFragmentSettings settings) {
        if (!isInited()) {
            return;
        }
        sectorSpinner.setSelection(0);
        // This is called directly because setSelection(0) fires no event when position 0 is
        // already selected. Rebuilding the adapter also resets the chosen category.
        showPriceCategories(sectors.get(0));
        countSpinner.setSelection(0);
    }

    private void requestSelectSeats() {
        Sector sector = sectors.get(sectorSpinner.getSelectedItemPosition());
        // The count is the spinner position plus one, matching the labels built in onCreateLayout.
        int count = countSpinner.getSelectedItemPosition() + 1;
        Request request;
        // There are three cases. For example, an NSeat sector with two basket items first sends a
        // clear. Once the response leaves the basket empty, onResponse calls this method again and
        // the AddNSeat branch runs. Numbered sectors always use the chosen price category.
        if (sector.isNSeat() && !getBasketItems().isEmpty()) {
            // SetNSeats keeps the rest of the basket, so the basket is emptied first (see onResponse).
            request = BasketController.createRequestClearBasket(REQUEST_CODE_CLEAR_BASKET);
        } else if (sector.isNSeat()) {
            // Unnumbered sectors send no price category. Only the sector and the count are used.
            request = BasketController.createRequestAddNSeat(sector, count, REQUEST_CODE_SELECT_SEATS);
        } else {
            PriceCategory priceCategory = priceCategories.get(priceCategorySpinner.getSelectedItemPosition());
            request = BasketController.createRequestSelectSeats(sector, priceCategory, count, REQUEST_CODE_SELECT_SEATS);
        }
        // The flag and the loading view are set before sending, so they cover the whole time until
        // onDone.
        pendingRequestSelectSeats = true;
        showLoading();
        makeRequest(request);
    }

    @Override
    public void refresh() {
        // Without views or a valid basket there is nothing to draw.
        if (!isInited() || !BasketController.isInitializedAndValid()) {
            return;
        }
        // The list is rebuilt from scratch on every refresh, with one adapter view per basket
        // item. The total is taken from the same basket.
        basketContainer.removeAllViews();
        for (int i = 0; i < getBasketItems().size(); i++) {
            basketContainer.addView(basketAdapter.getView(i, basketContainer));
        }
        totalPriceView.setText(BasketController.getBasket().getPriceTotalFormatted());
    }

    @Override
    public boolean hasPendingRequests() {
        return pendingRequestSelectSeats;
    }

    /**
     * The remove buttons are hidden here: a new selection replaces the basket.
     */
    @Override
    public void onRemoveBasketItemClick(BasketItem basketItem) {
    }

    @Override
    public void onDiscountClick(BasketItem basketItem) {
        // The discount dialog is opened with the basket item's id and the locality of the event
        // held by BasketController.
        BuyTicketsDiscountDialogActivity.start(this, basketItem.getId(), getEvent().getLocality(), REQUEST_CODE_DISCOUNT);
    }

    @Override
    public ArrayList<BasketItem> getBasketItems() {
        // BasketAdapter reads the items from here. Both refresh and the emptiness checks in
        // requestSelectSeats and onResponse use the same list.
        return BasketController.getBasket().getBasketItems();
    }

    @Override
    public void onBasketItemPackageItemsClick(BasketItem basketItem) {
        BuyTicketsSeatPackageItemsDialog.show(getChildFragmentManager(), basketItem);
    }

    @Override
    public void onResponse(Response response) {
        // Responses with other request codes are ignored by this fragment.
        int requestCode = response.getRequest().getRequestCode();
        if (requestCode == REQUEST_CODE_SELECT_SEATS || requestCode == REQUEST_CODE_CLEAR_BASKET) {
            // Clear responses go through the same task as selections, so errors, hiding the
            // loading view and clearing the flag are handled in one place.
            new SelectSeatsTask(response).run();
        }
        // A new selection is sent only after a clear response, and only when the basket then has
        // no items. The spinners are read again at that point.
        if (requestCode == REQUEST_CODE_CLEAR_BASKET && getBasketItems().isEmpty()) {
            requestSelectSeats();
        }
    }

    private class SelectSeatsTask extends Connection.ResponseTask {

        SelectSeatsTask(Response response) {
            super(response);
        }

        @Override
        protected void onResultOk(ResponseObject content) {
            // The returned object goes to BasketController.updateBasket. The list below is redrawn
            // by refresh when a basket update arrives.
            BasketController.updateBasket(content.getReturnedObject());
        }

        @Override
        protected void onConnectionError() {
            showError(R.string.dialog_error_title, R.string.dialog_error_connection_error);
        }

        @Override
        protected boolean onError(int result) {
            // Only Reservation_MaxSeats_Achieved gets its own message. Every other result code
            // gets the generic error text.
            showError(R.string.dialog_error_title, getResultStatus() == ResultStatus.Reservation_MaxSeats_Achieved
                    ? R.string.buy_ticket_error_text_Reservation_MaxSeats_Achieved : R.string.dialog_error_text);
            return true;
        }

        @Override
        protected void onDone() {
            // This ends the loading state and the pending state that hasPendingRequests reports.
            hideLoading();
            pendingRequestSelectSeats = false;
        }
    }
}
