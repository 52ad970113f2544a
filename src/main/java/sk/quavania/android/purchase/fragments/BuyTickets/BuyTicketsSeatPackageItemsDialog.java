/*
 * Shows a dialog that lists the package items of one basket item. Each item is a row with its
 * event name, formatted date and price. The caller passes only the basket item id, through the
 * arguments set in show. onCreate looks the item up in the shared basket, prepareDialogBuilder
 * sets the title, layout and close button, and adjustDialog then inflates one row per package item
 * into the list container. The dialog dismisses itself when the item cannot be found, and
 * prepareDialogBuilder also dismisses it when the item has no package items.
 */
package sk.quavania.android.purchase.fragments.BuyTickets;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import sk.quavania.android.purchase.R;
import sk.quavania.android.purchase.basket.BasketController;
import sk.quavania.android.purchase.basket.BasketItem;
import sk.quavania.android.purchase.entities.basket.PackageItem;
import sk.quavania.library.ui.dialog.DialogBase;
import sk.quavania.library.ui.dialog.DialogFragment;
import sk.quavania.library.ui.widget.TextView;

public class BuyTicketsSeatPackageItemsDialog extends DialogFragment {

    /**
     * Argument key for the basket item id. The item itself is not stored in the bundle; it is
     * looked up again from the basket on creation.
     */
    private static final String KEY_BASKET_ITEM_ID = "basketItemId";

    BasketItem basketItem;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle != null && bundle.containsKey(KEY_BASKET_ITEM_ID)) {
            int basketItemId = bundle.getInt(KEY_BASKET_ITEM_ID);
            // Looks the id up in the current basket, so an item removed since show was called
            // yields null here.
            basketItem = BasketController.getBasket().getBasketItemById(basketItemId);
        }
        if (basketItem == null) {
            dismiss();
        }
    }

    @Override
    protected void prepareDialogBuilder(DialogBase.Builder builder) {
        if (basketItem == null || !basketItem.hasPackageItems()) {
            dismiss();
            return;
        }
        builder.setTitle(R.string.buy_tickets_seat_package_items_dialog_title);
        builder.setContentView(R.layout.buy_tickets_seat_package_items_dialog);
        builder.setShowingCloseButton(true);
    }

    @Override
    protected void adjustDialog(DialogBase dialog) {
        ViewGroup listView = dialog.findViewById(R.id.list);
        for (int i  = 0; i < basketItem.getPackageItems().size(); i++) {
            PackageItem packageItem = basketItem.getPackageItems().get(i);
            View view = createItemView(dialog.getLayoutInflater(), packageItem, listView);
            // Even indexes (0, 2, 4, ...) get a tinted background. With three items, the first and
            // third rows are tinted, so the rows alternate.
            if (i % 2 == 0) {
                view.setBackgroundColor(0x1A818181);
            }
            listView.addView(view);
        }
    }

    private View createItemView(LayoutInflater layoutInflater, PackageItem packageItem, ViewGroup listView) {
        View view = layoutInflater.inflate(R.layout.buy_tickets_seat_package_items_dialog_item, listView, false);
        TextView nameView = view.findViewById(R.id.name);
        nameView.setText(packageItem.getEventName());
        TextView dateView = view.findViewById(R.id.date);
        dateView.setText(packageItem.getFormattedDatetimeDescription());
        TextView priceView = view.findViewById(R.id.price);
        // Joins the price, a space and the basket's currency symbol. For example, a price of 12.5
        // gives "12.5 " followed by the symbol.
        priceView.setText(packageItem.getPrice() + " " + BasketController.getCurrency().getSymbol());
        return view;
    }

    @Override
    protected String getDialogTag() {
        return "BuyTicketsSeatPackageItemsDialog";
    }

    public static void show(FragmentManager manager, BasketItem basketItem) {
        BuyTicketsSeatPackageItemsDialog dialog = new BuyTicketsSeatPackageItemsDialog();
        Bundle args = new Bundle();
        // Only the id goes into the arguments. The item is resolved again in onCreate whenever the
        // dialog is created.
        args.putInt(KEY_BASKET_ITEM_ID, basketItem.getId());
        dialog.setArguments(args);
        dialog.show(manager);
    }
}
