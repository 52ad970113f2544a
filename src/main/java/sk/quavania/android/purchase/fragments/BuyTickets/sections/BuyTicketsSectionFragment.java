/*
 * Base class for every section of the purchase screen. onCreateView wraps the section's layout in
 * a FrameLayout and puts a hidden loading view on top of it. While the fragment is resumed it
 * listens to BasketController and calls refresh on every basket update. At purchase time the
 * activity asks each section through onPrepareBuyBasket whether to go on, and through
 * onPrepareBuyTicketsRequest for its part of the request. The hosting activity must implement
 * BuyTicketsSectionFragmentCallback.
 */
package sk.quavania.android.purchase.fragments.BuyTickets.sections;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import sk.quavania.android.purchase.R;
import sk.quavania.android.purchase.app.Activity;
import sk.quavania.android.purchase.app.Fragment;
import sk.quavania.android.purchase.basket.Basket;
import sk.quavania.android.purchase.basket.BasketController;
import sk.quavania.android.purchase.basket.BasketUpdateListener;
import sk.quavania.android.purchase.basket.BuyBasketContentHolder;
import sk.quavania.android.purchase.entities.Event.Event;
import sk.quavania.android.purchase.entities.Performance.Performance;

/**
 * One section of the purchase screen. A section builds its layout in onCreateLayout and refreshes
 * whenever the basket changes while it is resumed.
 */
public class BuyTicketsSectionFragment extends Fragment implements BasketUpdateListener {

    /**
     * Kept from onCreateView so that setContentView can inflate into rootView later.
     */
    private LayoutInflater inflater;
    private FrameLayout rootView;
    private View loadingView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.inflater = inflater;
        // A FrameLayout stacks its children. The section's layout and the loading view below it
        // therefore share the same area.
        rootView = new FrameLayout(inflater.getContext());
        // The subclass layout is added before the loading view, so the loading view comes last and
        // is drawn on top.
        onCreateLayout(savedInstanceState);
        loadingView = inflater.inflate(R.layout.loading, rootView, false);
        loadingView.setVisibility(View.GONE);
        rootView.addView(loadingView);
        return rootView;
    }

    protected void onCreateLayout(Bundle savedInstanceState) {
    }

    /**
     * Inflates the section's layout; call from onCreateLayout.
     */
    public void setContentView(int layoutResId) {
        // rootView and inflater are only set in onCreateView. Calling this earlier throws a
        // NullPointerException.
        rootView.addView(inflater.inflate(layoutResId, rootView, false));
    }

    public <T extends View> T findViewById(int id) {
        return rootView.findViewById(id);
    }

    /**
     * This is false until onCreateView has run. Subclass refresh methods check it because
     * onBasketUpdate and onResume can call refresh before any views exist.
     */
    public boolean isInited() {
        return rootView != null;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The listener is registered only while the fragment is resumed. The immediate refresh
        // picks up basket changes that happened while it was paused.
        BasketController.addBasketUpdateListener(this);
        refresh();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Removing the listener here stops refresh from being called while the section is not in
        // the foreground.
        BasketController.removeBasketUpdateListener(this);
    }

    @Override
    public void onBasketUpdate(Basket basket) {
        refresh();
    }

    public void refresh() {
    }

    /**
     * @return false to stop the purchase
     */
    public boolean onPrepareBuyBasket() {
        return true;
    }

    /**
     * Puts this section's part of the purchase into the holder.
     */
    public void onPrepareBuyTicketsRequest(BuyBasketContentHolder buyBasketContentHolder) {
    }

    public boolean hasPendingRequests() {
        return false;
    }

    public BuyTicketsSectionFragmentCallback getCallback() {
        // The cast throws a ClassCastException if the hosting activity does not implement the
        // callback interface.
        return (BuyTicketsSectionFragmentCallback) getActivity();
    }

    public Performance getPerformance() {
        return getCallback().getPerformance();
    }

    public Event getEvent() {
        // The event comes from BasketController rather than from the activity callback that
        // supplies the performance.
        return BasketController.getEvent();
    }

    public void showLoading() {
        // loadingView only exists after onCreateView, so this and hideLoading require the view to
        // have been created.
        loadingView.setVisibility(View.VISIBLE);
    }

    public void hideLoading() {
        loadingView.setVisibility(View.GONE);
    }

    /**
     * Delegates to the hosting activity, which must therefore be the app's own Activity type.
     */
    public void showError(int titleResId, int textResId) {
        ((Activity) getActivity()).showError(titleResId, textResId);
    }

    public interface BuyTicketsSectionFragmentCallback {
        Performance getPerformance();

        void performLogin();

        void performBuyBasket();
    }
}
