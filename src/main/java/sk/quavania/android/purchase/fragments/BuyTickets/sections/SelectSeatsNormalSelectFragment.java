/*
 * Shows the basket contents for normal seat selection: the basket items separated by dividers, the
 * total price, a countdown until the basket expires, and buttons that open the seat selector. Item
 * rows come from a BasketAdapter, which calls back here to remove an item, open discounts or show
 * package items. Removing an item first asks for confirmation and then sends a request. The
 * response is routed by request code to SeatRemoveTask, which updates the basket or shows an error
 * and then clears the pending flag. The expiry countdown listener is registered only between
 * onResume and onPause.
 */
package sk.quavania.android.purchase.fragments.BuyTickets.sections;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.Date;

import sk.quavania.android.purchase.R;
import sk.quavania.android.purchase.activities.BuyTicketsDiscountDialogActivity;
import sk.quavania.android.purchase.activities.BuyTicketsSeatSelectorActivity;
import sk.quavania.android.purchase.basket.BasketController;
import sk.quavania.android.purchase.basket.BasketExpireTimerListener;
import sk.quavania.android.purchase.basket.BasketItem;
import sk.quavania.android.purchase.fragments.BuyTickets.BasketAdapter;
import sk.quavania.android.purchase.fragments.BuyTickets.BuyTicketsSeatPackageItemsDialog;
import sk.quavania.library.connection.Connection;
import sk.quavania.library.connection.Response;
import sk.quavania.library.connection.ResponseObject;
import sk.quavania.library.ui.dialog.ConfirmDialog;
import sk.quavania.library.ui.widget.TextView;

public class SelectSeatsNormalSelectFragment extends BuyTicketsSectionFragment implements BasketAdapter.BasketAdapterCallback, BasketExpireTimerListener {

    /**
     * onResponse uses this code to recognize the remove response. Responses with other codes are
     * ignored here.
     */
    private static final int REQUEST_CODE_BASKET_SEAT_REMOVE = 351;
    private static final int REQUEST_CODE_DISCOUNT = 111;

    private LinearLayout timeRemainingCover;
    private LinearLayout ticketContainer;
    private TextView timeRemaining;

    TextView totalPriceView;
    BasketAdapter basketSeatsAdapter;
    View emptyView;
    View selectMoreSeatsView;
    ConfirmDialog removeSeatConfirmDialog;

    /**
     * True from sending a remove request until its task runs onDone. hasPendingRequests reports
     * this flag.
     */
    private boolean pendingRequestSeatRemove;

    @Override
    protected void onCreateLayout(Bundle savedInstanceState) {
        super.onCreateLayout(savedInstanceState);
        setContentView(R.layout.buy_tickets_section_select_seats_normal_select);
        initViews();
        populateViews();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with the removal in onPause, so countdown ticks arrive only while the fragment is
        // resumed.
        BasketController.addBasketExpireTimerListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        BasketController.removeBasketExpireTimerListener(this);
    }

    private void initViews() {
        // basket total price
        ticketContainer = findViewById(R.id.tickets_container);
        totalPriceView = findViewById(R.id.price_total);

        // basket seats adapter
        basketSeatsAdapter = new BasketAdapter(getActivity(), this);
        basketSeatsAdapter.setUseSimpleRemoveButton(true);
        basketSeatsAdapter.setShowDiscountSettings(true);
        basketSeatsAdapter.setAlwaysHideRemoveButton(false);

        timeRemainingCover = findViewById(R.id.time_remaining_cover);
        timeRemaining = findViewById(R.id.time_remaining);

        emptyView = findViewById(R.id.empty_view);

        findViewById(R.id.select_seats_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both seat buttons open the same seat selector with request code 0.
                BuyTicketsSeatSelectorActivity.start(SelectSeatsNormalSelectFragment.this, getPerformance(), getEvent().getLocality(), 0);
            }
        });
        selectMoreSeatsView = findViewById(R.id.select_more_seats_button);
        selectMoreSeatsView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BuyTicketsSeatSelectorActivity.start(SelectSeatsNormalSelectFragment.this, getPerformance(), getEvent().getLocality(), 0);
            }
        });
    }

    private void populateViews() {
        if (!BasketController.isInitializedAndValid()) {
            return;
        }

        ticketContainer.removeAllViews();

        // basket price total
        totalPriceView.setText(BasketController.getBasket().getPriceTotalFormatted());

        // A null item list is treated as an empty basket.
        int itemsCount = BasketController.getBasket().getBasketItems() == null ? 0 : BasketController.getBasket().getBasketItems().size();

        // The countdown is hidden while the basket has no items.
        timeRemainingCover.setVisibility(itemsCount == 0 ? View.GONE : View.VISIBLE);

        // put seats in adapter
        ticketContainer.removeAllViews();

        if (itemsCount == 0) {
            selectMoreSeatsView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        } else {

            for (int i = 0; i < BasketController.getBasket().getBasketItems().size(); i++) {
                // A divider is inflated straight into the container before each row, and once more
                // after the loop. So n items give n+1 dividers, for example three items give four.
                getLayoutInflater().inflate(R.layout.buy_tickets_basket_seats_divider, ticketContainer, true);
                // Rows are built by index from the adapter, which reads the items through
                // getBasketItems.
                View view = basketSeatsAdapter.getView(i, ticketContainer);
                ticketContainer.addView(view);
            }

            getLayoutInflater().inflate(R.layout.buy_tickets_basket_seats_divider, ticketContainer, true);

            selectMoreSeatsView.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
        }
    }

    @Override
    public void refresh() {
        if (!isInited()) {
            return;
        }
        populateViews();
    }

    @Override
    public boolean hasPendingRequests() {
        return pendingRequestSeatRemove;
    }

    @Override
    public void onRemoveBasketItemClick(final BasketItem basketItem) {
        // Only one confirmation dialog can be open at a time; further remove taps are ignored
        // while it is showing.
        if (removeSeatConfirmDialog != null) {
            return;
        }
        removeSeatConfirmDialog = new ConfirmDialog();
        // Items that carry an optional discount token get the message about removing seats from a
        // batch; other items get the single-seat message.
        removeSeatConfirmDialog.setMessage(getContext(), basketItem.getOptionalDiscountToken() == null ?
                                               R.string.buy_ticket_confirm_seat_remove_text :
                                               R.string.buy_ticket_confirm_seats_from_batch_remove_text);
        removeSeatConfirmDialog.setConfirmDialogListener(new ConfirmDialog.ConfirmDialogListener() {
            @Override
            public void onCancel() {
                // The field is cleared on cancel, confirm and dismiss, so that a later remove tap
                // can open a new dialog.
                removeSeatConfirmDialog = null;
            }

            @Override
            public void onConfirm() {
                requestRemoveSeat(basketItem);
                removeSeatConfirmDialog = null;
            }
        });
        removeSeatConfirmDialog.setConfirmDialogDismissListener(new ConfirmDialog.ConfirmDialogDismissListener() {
            @Override
            public void onDismiss() {
                removeSeatConfirmDialog = null;
            }
        });
        removeSeatConfirmDialog.show(getChildFragmentManager());
    }

    @Override
    public void onBasketExpireTimerTick(Date validUntil, int secondsLeft) {
        if (timeRemainingCover == null) {
            return;
        }
        // A null validUntil hides the countdown and resets its text to a placeholder.
        if (validUntil == null) {
            timeRemainingCover.setVisibility(View.GONE);
            timeRemaining.setText("--:--");
        } else {
            timeRemainingCover.setVisibility(View.VISIBLE);

            // Minutes and seconds are each zero-padded to two digits. For example, 125 seconds
            // gives "02:05" and 600 seconds gives "10:00".
            int min = secondsLeft / 60;
            int sec = secondsLeft % 60;
            String text = min > 9 ? String.valueOf(min) : "0" + String.valueOf(min);
            text += ":";
            text += sec > 9 ? String.valueOf(sec) : "0" + String.valueOf(sec);
            timeRemaining.setText(text);
        }
    }

    @Override
    public void onDiscountClick(BasketItem basketItem) {
        BuyTicketsDiscountDialogActivity.start(this, basketItem.getId(), getEvent().getLocality(), REQUEST_CODE_DISCOUNT);
    }

    @Override
    public ArrayList<BasketItem> getBasketItems() {
        return BasketController.getBasket().getBasketItems();
    }

    @Override
    public void onBasketItemPackageItemsClick(BasketItem basketItem) {
        BuyTicketsSeatPackageItemsDialog.show(getChildFragmentManager(), basketItem);
    }

    private void requestRemoveSeat(BasketItem seat) {
        pendingRequestSeatRemove = true;
        // The pending flag is set before the request is sent. The loading indicator stays until
        // SeatRemoveTask reaches onDone.
        makeRequest(BasketController.createRequestRemoveBasketItem(seat, REQUEST_CODE_BASKET_SEAT_REMOVE));
        showLoading();
    }

    @Override
    public void onResponse(Response response) {
        if (response.getRequest().getRequestCode() == REQUEST_CODE_BASKET_SEAT_REMOVE) {
            new SeatRemoveTask(response).run();
        }
    }

    private class SeatRemoveTask extends Connection.ResponseTask {

        public SeatRemoveTask(Response response) {
            super(response);
        }

        @Override
        protected void onResultOk(ResponseObject content) {
            // On success, the returned object is handed to BasketController to update the basket.
            BasketController.updateBasket(content.getReturnedObject());
        }

        @Override
        protected void onConnectionError() {
            super.onConnectionError();
            showError(R.string.dialog_error_title, R.string.dialog_error_connection_error);
        }

        @Override
        protected boolean onError(int resultError) {
            // Every result error shows the same generic error dialog.
            showError(R.string.dialog_error_title, R.string.dialog_error_text);
            return true;
        }

        @Override
        protected void onDone() {
            super.onDone();
            // Hides the loading indicator and clears the pending flag, so hasPendingRequests
            // returns false again.
            hideLoading();
            pendingRequestSeatRemove = false;
        }
    }

}
