/*
 * Lets the buyer switch seat selection for a performance between a quick mode and a normal mode,
 * each shown by a child fragment declared in the layout. selectQuickSeatSelect and
 * selectNormalSeatSelect keep the two radio buttons, the saved flag and BasketController's seat
 * selection mode in step, then show one child fragment and hide the other. Leaving normal mode
 * while the basket has items first asks for confirmation and then sends a clear-basket request,
 * whose reply onResponse picks out by request code. Buying may go ahead only while neither child
 * fragment has pending requests.
 */
package sk.quavania.android.purchase.fragments.BuyTickets.sections;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.Gravity;
import android.view.View;

import sk.quavania.android.purchase.R;
import sk.quavania.android.purchase.activities.BuyTicketsSeatSelectorActivity;
import sk.quavania.android.purchase.basket.BasketController;
import sk.quavania.library.connection.Connection;
import sk.quavania.library.connection.Response;
import sk.quavania.library.connection.ResponseObject;
import sk.quavania.library.ui.dialog.ConfirmDialog;
import sk.quavania.library.ui.widget.RadioButton;
import sk.quavania.library.ui.widget.Toast;

public class SelectSeatsSectionFragment extends BuyTicketsSectionFragment
{
    RadioButton optionQuick;
    RadioButton optionNormal;

    /**
     * False means quick mode, so quick mode is the default on first creation; the value is saved
     * and restored across recreation.
     */
    boolean optionNormalSelected = false;


    SelectSeatsQuickSelectFragment quickSelectFragment;
    SelectSeatsNormalSelectFragment normalSelectFragment;


    /**
     * Tags the clear-basket request so that onResponse can recognize its reply.
     */
    private static final int REQUEST_CODE_REMOVE_BASKET = 200;


    @Override
    protected void onCreateLayout(Bundle savedInstanceState)
    {
        super.onCreateLayout(savedInstanceState);

        setContentView(R.layout.buy_tickets_section_select_seats);

        // Must run before showAppropriateFragment, which reads optionNormalSelected to choose the
        // mode.
        restoreData(savedInstanceState);

        findViews();
        initViews();
        // The children must be found before any mode switch, because
        // invalidateSeatSelectFragmentVisibility hides and shows them.
        initFragments();

        // Restoring normal mode only restores the mode; the seat selector is not started again.
        showAppropriateFragment();
        setGravityFromFragments();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // Same key that restoreData reads back.
        outState.putBoolean("optionNormalSelected", optionNormalSelected);
    }

    private void restoreData(Bundle savedInstanceState)
    {
        if (savedInstanceState != null)
        {
            optionNormalSelected = savedInstanceState.getBoolean("optionNormalSelected");
        }
    }

    private void findViews()
    {
        optionQuick = (RadioButton)findViewById(R.id.option_quick_purchase);
        optionNormal = (RadioButton)findViewById(R.id.option_normal_purchase);
    }

    private void initViews()
    {
        optionQuick.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                onQuickSelectSeatOptionClick();
            }
        });

        optionNormal.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // A click always passes true, so the seat selector activity starts on every click,
                // even when normal mode is already selected.
                selectNormalSeatSelect(true);
            }
        });
    }

    private void initFragments()
    {
        // Both children are looked up by id in the child fragment manager, so the layout set in
        // onCreateLayout must declare them.
        quickSelectFragment = (SelectSeatsQuickSelectFragment)getChildFragmentManager().findFragmentById(R.id.quick_select_seats_fragment);
        normalSelectFragment = (SelectSeatsNormalSelectFragment)getChildFragmentManager().findFragmentById(R.id.normal_select_seats_fragment);
    }

    private void showAppropriateFragment()
    {
        if (optionNormalSelected)
        {
            selectNormalSeatSelect(false);
        }
        else
        {
            selectQuickSeatSelect();
        }
    }

    /**
     * When the performance has exactly one sector and that sector is NSeat, the normal option is
     * hidden and the quick option is aligned left.
     */
    private void setGravityFromFragments()
    {
        // only NSeat on performance
        if (getPerformance().getSectors().size() == 1 && getPerformance().getSectors().get(0).isNSeat())
        {
            optionNormal.setVisibility(View.GONE);
            optionQuick.setGravity(Gravity.LEFT);
        }
    }

    private void onQuickSelectSeatOptionClick()
    {
        // Confirmation is needed only when leaving normal mode with a non-empty basket; otherwise
        // quick mode is fully reset and shown at once.
        if (optionNormalSelected && !BasketController.getBasket().getBasketItems().isEmpty())
        {
            // clear basket
            final ConfirmDialog confirmDialog = new ConfirmDialog();
            confirmDialog.setTitle(getContext(), R.string.basket_info_dialog_out_from_buy_title);
            confirmDialog.setMessage(getContext(), R.string.buy_ticket_confirm_choose_seats_option_text);
            confirmDialog.setPrimaryButton(getContext(), R.string.buy_ticket_confirm_choose_seats_option_button_positive);
            confirmDialog.setSecondButton(getContext(), R.string.buy_ticket_confirm_choose_seats_option_button_cancel);
            confirmDialog.setConfirmDialogListener(new ConfirmDialog.ConfirmDialogListener()
            {
                @Override
                public void onConfirm()
                {
                    // The quick fragment is reset and quick mode chosen right after the request is
                    // sent, without waiting for the reply; an error reply switches back to normal
                    // mode.
                    requestClearBasket();
                    quickSelectFragment.resetFragment(SelectSeatsQuickSelectFragment.ResetFragmentSettings.Whole);
                    selectQuickSeatSelect();
                }

                @Override
                public void onCancel()
                {

                }
            });

            // force of unselecting quick selector
            optionQuick.setChecked(false);
            // The click has already checked the quick button, so both buttons are set back to
            // normal while the dialog is open; cancelling then leaves them matching
            // optionNormalSelected, which is still true.
            optionNormal.setChecked(true);

            confirmDialog.show(getChildFragmentManager());
        }
        else
        {
            // Quick mode is reset whole on every choice, even when it was already selected.
            quickSelectFragment.resetFragment(SelectSeatsQuickSelectFragment.ResetFragmentSettings.Whole);
            selectQuickSeatSelect();
        }
    }

    /**
     * Checks the quick button, clears the flag, sets BasketController to quick mode, then updates
     * which child fragment is visible.
     */
    public void selectQuickSeatSelect()
    {
        optionQuick.setChecked(true);
        optionNormal.setChecked(false);

        optionNormalSelected = false;
        BasketController.setSeatSelectionMode(BasketController.SeatSelectionMode.quick);

        invalidateSeatSelectFragmentVisibility();
    }

    /**
     * Same steps for normal mode; state restore and a failed basket clear pass false, so only a
     * click on the normal option opens the seat selector activity for this performance and the
     * event's locality.
     */
    public void selectNormalSeatSelect(boolean startSeatSelectorActivity)
    {
        optionQuick.setChecked(false);
        optionNormal.setChecked(true);

        optionNormalSelected = true;
        BasketController.setSeatSelectionMode(BasketController.SeatSelectionMode.normal);

        if (startSeatSelectorActivity)
        {
            BuyTicketsSeatSelectorActivity.start(this, getPerformance(), getEvent().getLocality(), 0);
        }

        invalidateSeatSelectFragmentVisibility();
    }

    /**
     * Commits one transaction that shows the fragment for the current mode and hides the other.
     */
    private void invalidateSeatSelectFragmentVisibility()
    {
        if (optionNormalSelected)
        {
            FragmentTransaction ft = getChildFragmentManager().beginTransaction();
            ft.hide(quickSelectFragment);
            ft.show(normalSelectFragment);
            ft.commit();
        }
        else
        {
            FragmentTransaction ft = getChildFragmentManager().beginTransaction();
            ft.show(quickSelectFragment);
            ft.hide(normalSelectFragment);
            ft.commit();
        }
    }

    @Override
    public void refresh()
    {
        // Does nothing until initFragments has found both children.
        if (quickSelectFragment != null && normalSelectFragment != null)
        {
            quickSelectFragment.refresh();
            normalSelectFragment.refresh();
        }
    }

    @Override
    public boolean onPrepareBuyBasket()
    {
        // OR-ing the flags means buying proceeds (true) only when no child reports pending
        // requests; a child that is null counts as having none.
        boolean hasPendingRequest = false;

        if (quickSelectFragment != null)
        {
            hasPendingRequest |= quickSelectFragment.hasPendingRequests();
        }

        if (normalSelectFragment != null)
        {
            hasPendingRequest |= normalSelectFragment.hasPendingRequests();
        }

        return !hasPendingRequest;
    }

    private void requestClearBasket()
    {
        // The loading indicator shown here is hidden in RemoveBasketTask.onDone.
        showLoading();

        makeRequest(BasketController.createRequestClearBasket(REQUEST_CODE_REMOVE_BASKET));
    }

    public void onResponse(Response response)
    {
        // Replies with any other request code are ignored here.
        if (response.getRequest().getRequestCode() == REQUEST_CODE_REMOVE_BASKET)
        {
            new RemoveBasketTask(response).run();
        }
    }

    /**
     * Handles the clear-basket reply: on success the returned basket is stored in
     * BasketController; a connection error or an error code shows a message and returns to normal
     * mode without starting the seat selector.
     */
    private class RemoveBasketTask extends Connection.ResponseTask
    {
        public RemoveBasketTask(Response response)
        {
            super(response);
        }

        @Override
        protected void onResultOk(ResponseObject content)
        {
            BasketController.updateBasket(content.getReturnedObject());
        }

        @Override
        protected void onConnectionError()
        {
            super.onConnectionError();

            Toast.makeWarningText(getContext(), R.string.screen_error_connection_text).show();
            selectNormalSeatSelect(false);
            // @ToDo vyrob connection error metodu na zobrazeie chybovej hlasky pretoze ona nejake lahsie stazitelne chyby vracia
        }

        protected boolean onError(int errorCode)
        {
            showError(R.string.dialog_error_title, R.string.dialog_error_text);
            selectNormalSeatSelect(false);
            return true;
        }

        @Override
        protected void onDone()
        {
            super.onDone();

            // Matches the showLoading call in requestClearBasket.
            hideLoading();
        }
    }
}
