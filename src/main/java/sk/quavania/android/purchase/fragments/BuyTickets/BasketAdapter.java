/*
 * Builds one row view per basket item for a container that the caller fills itself; the class is
 * not an Android Adapter subclass. Items come from the callback's getBasketItems, and clicks on
 * remove, discount and package items are reported back through the same callback. getView inflates
 * a fresh row each time and fills it in a fixed order: sector, seat and price, then discount,
 * mandatory services, package items and remove button visibility. The boolean flags are read while
 * a row is built, so they must be set before getView; changing them later does not affect rows
 * already created. Discount and currency details come from BasketController's static basket.
 */
package sk.quavania.android.purchase.fragments.BuyTickets;

import android.content.Context;
import android.os.Build;
import android.support.v4.app.FragmentActivity;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.util.ArrayList;

import sk.quavania.android.purchase.R;
import sk.quavania.android.purchase.basket.BasketController;
import sk.quavania.android.purchase.basket.BasketItem;
import sk.quavania.android.purchase.entities.Performance.MandatoryService;
import sk.quavania.android.purchase.entities.basket.PartnerDiscount;
import sk.quavania.library.ui.widget.TextView;

public class BasketAdapter {

    /**
     * Supplies the item list and receives clicks. Only the discount listener checks it for null;
     * getView and the package items listener call it unconditionally.
     */
    private final BasketAdapterCallback callback;
    /**
     * The application context, used here only to read string resources.
     */
    private Context context;

    /**
     * The activity's inflater, used both for the row layouts and for each service view.
     */
    private LayoutInflater layoutInflater;

    /**
     * Read in initViewHolder to choose which of two remove views in the layout is bound and
     * controlled.
     */
    private boolean useSimpleRemoveButton;
    private boolean alwaysHideRemoveButton;
    /**
     * Both discount flags default to true; the remove-button flags default to false.
     */
    private boolean showDiscountedPrice = true;
    private boolean showDiscountSettings = true;

    public BasketAdapter(FragmentActivity activity, BasketAdapterCallback callback) {
        this.context = activity.getApplicationContext();
        this.layoutInflater = activity.getLayoutInflater();

        this.callback = callback;
    }

    public void setUseSimpleRemoveButton(boolean useSimpleRemoveButton) {
        this.useSimpleRemoveButton = useSimpleRemoveButton;
    }

    public void setAlwaysHideRemoveButton(boolean alwaysHideRemoveButton) {
        this.alwaysHideRemoveButton = alwaysHideRemoveButton;
    }

    public void setShowDiscountedPrice(boolean showDiscountedPrice) {
        this.showDiscountedPrice = showDiscountedPrice;
    }

    public void setShowDiscountSettings(boolean showDiscountSettings) {
        this.showDiscountSettings = showDiscountSettings;
    }

    public BasketItem getItem(int position) {
        // position indexes the callback's current list; ArrayList.get throws
        // IndexOutOfBoundsException when it is out of range.
        return callback.getBasketItems().get(position);
    }

    /**
     * No view is recycled: each call inflates a new row and creates a new ViewHolder.
     */
    public View getView(final int position, ViewGroup parent) {
        final BasketItem basketItem = getItem(position);
        ViewHolder holder = new ViewHolder();
        View view = layoutInflater.inflate(R.layout.buy_tickets_basket_adapter_seat_item, parent, false);

        initViewHolder(holder, view);

        holder.remove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Looks up the item by position again when clicked, rather than using the
                // basketItem captured when the row was built.
                callback.onRemoveBasketItemClick(getItem(position));
            }
        });

        holder.color.setBackgroundColor(basketItem.getSectorColor());
        if (basketItem.getSector() == null) {
            holder.sector.setText("");
        } else {
            holder.sector.setText(basketItem.getSector().getName());
        }
        // Both names are needed. For example, a row name of "5" with a null seat name shows "- /
        // -".
        if (basketItem.getRowName() == null || basketItem.getSeatName() == null) {
            holder.name.setText("- / -");
        } else {
            holder.name.setText(basketItem.getRowName() + " / " + basketItem.getSeatName());
        }

        // Without a price category, the price shows "-". fillDiscount applies the same rule to the
        // discounted price.
        if (basketItem.getPriceCategory() != null) {
            holder.priceCategory.setText("(" + basketItem.getPriceCategory().getName() + ")");
            holder.price.setText(basketItem.getPriceOriginalFormatted());
        } else {
            holder.priceCategory.setText("");
            holder.price.setText("-");
        }

        // fillDiscount may change the price label set by the layout, so it runs after the basic
        // fields have been filled.
        fillDiscount(holder, basketItem);
        fillMandatoryServices(holder, basketItem);

        fillPackageItems(holder, basketItem);

        // Only the remove view chosen in initViewHolder is toggled. INVISIBLE keeps its space in
        // the row, unlike GONE.
        if(alwaysHideRemoveButton){
            holder.remove.setVisibility(View.INVISIBLE);
        } else {
            holder.remove.setVisibility(View.VISIBLE);
        }

        return view;
    }

    private void initViewHolder(ViewHolder holder, View view) {
        holder.color = view.findViewById(R.id.sector_color);
        holder.sector = (TextView) view.findViewById(R.id.sector);
        holder.priceCategory = (TextView) view.findViewById(R.id.price_category);
        holder.name = (TextView) view.findViewById(R.id.name);

        holder.priceLabel = (TextView) view.findViewById(R.id.price_label);
        holder.price = (TextView) view.findViewById(R.id.price);

        holder.priceDiscountContainer = view.findViewById(R.id.price_discount_container);
        holder.priceDiscount = (TextView) view.findViewById(R.id.price_discount);
        holder.discountHolder = view.findViewById(R.id.discount_holder);
        holder.discountValue = (TextView) view.findViewById(R.id.discount_value);
        holder.discountEdit = (TextView) view.findViewById(R.id.discount_change);
        holder.servicesContainer = (LinearLayout) view.findViewById(R.id.services_container);
        holder.packageItemsContainer = (ViewGroup) view.findViewById(R.id.package_items_container);
        holder.packageItems = (TextView) view.findViewById(R.id.package_items);

        // The layout contains both remove views; the other one is left at its layout default.
        if (useSimpleRemoveButton) {
            holder.remove = view.findViewById(R.id.button_remove_simple);
        } else {
            holder.remove = view.findViewById(R.id.button_remove);
        }
    }

    private void fillMandatoryServices(ViewHolder holder, BasketItem basketItem){
        // getMandatoryServices() must not be null. An empty list hides the whole services
        // container.
        if(basketItem.getMandatoryServices().size() != 0){

            holder.servicesContainer.setVisibility(View.VISIBLE);
            holder.servicesContainer.removeAllViews();

            ArrayList<MandatoryService> services = basketItem.getMandatoryServices();

            // The symbol is appended straight after String.valueOf of the price, with no space
            // between them.
            String currencySymbol = BasketController.getCurrency().getSymbol();

            for(MandatoryService service : services){
                View root = layoutInflater.inflate(R.layout.buy_tickets_basket_adapter_seat_item_service, holder.servicesContainer, false);
                TextView namePrice = (TextView) root.findViewById(R.id.service_name_price);
                TextView description = (TextView) root.findViewById(R.id.service_description);

                // The resource template contains {name} and {price} placeholders. The filled text
                // is rendered as HTML by fromHtml.
                String namePriceText = context.getString(R.string.buy_ticket_section_seat_selector_seat_service_name_price);
                namePriceText = namePriceText.replace("{name}", service.getName());

                namePriceText = namePriceText.replace("{price}", String.valueOf(service.getPrice()) + currencySymbol);
                namePrice.setText(fromHtml(namePriceText));

                String descriptionText = service.getDescription();

                // The description view is shown only when the text is neither null nor empty.
                if (descriptionText == null || descriptionText.isEmpty()) {
                    description.setVisibility(View.GONE);
                } else {
                    description.setVisibility(View.VISIBLE);
                    description.setText(descriptionText);
                }
                holder.servicesContainer.addView(root);
            }
        } else {
            holder.servicesContainer.setVisibility(View.GONE);
        }
    }

    private void fillDiscount(ViewHolder holder, BasketItem basketItem) {
        // The discounted price is shown only when the flag is on and the item has either a
        // discount or a discount token. In that case the label switches to its "original price"
        // wording.
        if (showDiscountedPrice && (basketItem.getDiscount() != null || basketItem.getOptionalDiscountToken() != null)) {
            holder.priceLabel.setText(context.getString(R.string.buy_ticket_section_seat_selector_seat_price_label_original));
            holder.priceDiscountContainer.setVisibility(View.VISIBLE);
            if (basketItem.getPriceCategory() != null) {
                holder.priceDiscount.setText(basketItem.getPriceFormatted());
            } else {
                holder.priceDiscount.setText("-");
            }
        } else {
            holder.priceLabel.setText(context.getString(R.string.buy_ticket_section_seat_selector_seat_price_label));
            holder.priceDiscountContainer.setVisibility(View.GONE);
        }
        if (showDiscountSettings) {
            // The listener is attached even in the token branch, where the edit view is then
            // hidden.
            holder.discountEdit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (callback != null) {
                        callback.onDiscountClick(basketItem);
                    }
                }
            });

            // A discount token takes precedence and cannot be edited here. The label is the
            // partner discount's name found by the item's partner discount id, or a generic
            // "discount applied" string when none is found.
            if (basketItem.getOptionalDiscountToken() != null) {
                holder.discountHolder.setVisibility(View.VISIBLE);

                holder.discountEdit.setVisibility(View.GONE);
                PartnerDiscount partnerDiscount = BasketController.getBasket().getPartnerDiscountByProjectId(basketItem.getPartnerDiscountId());
                if (partnerDiscount != null) {
                    holder.discountValue.setText(partnerDiscount.getName());
                } else {
                    holder.discountValue.setText(R.string.buy_ticket_section_seat_selector_seat_discount_yes_discount);
                }
            } else if (BasketController.getBasket().hasBasketItemAvailableDiscounts(basketItem)) {
                holder.discountHolder.setVisibility(View.VISIBLE);
                holder.discountEdit.setVisibility(View.VISIBLE);

                if (basketItem.getDiscount() == null) {
                    holder.discountValue.setText(R.string.buy_ticket_section_seat_selector_seat_discount_no_discount);
                    holder.discountEdit.setText(R.string.buy_ticket_section_seat_selector_seat_discount_add_discount);
                } else {
                    holder.discountValue.setText(basketItem.getDiscount().getName());
                    holder.discountEdit.setText(R.string.buy_ticket_section_seat_selector_seat_discount_edit_discount);
                }
            } else {
                holder.discountHolder.setVisibility(View.GONE);
                holder.discountEdit.setVisibility(View.GONE);
                holder.discountValue.setText(R.string.buy_ticket_section_seat_selector_seat_discount_not_available);
            }
        } else {
            // Only the holder is hidden here; the edit view keeps whatever visibility the layout
            // gives it.
            holder.discountHolder.setVisibility(View.GONE);
        }
    }

    private void fillPackageItems(ViewHolder holder, BasketItem basketItem) {

        if (basketItem.hasPackageItems()) {
            holder.packageItemsContainer.setVisibility(View.VISIBLE);
        } else {
            holder.packageItemsContainer.setVisibility(View.GONE);
        }

        // getPackageItems() is dereferenced even when the container is hidden, so it must not
        // return null.
        int count = basketItem.getPackageItems().size();

        // TextUtils.replace keeps any styling in the resource text. For example, with 3 items
        // "{count}" becomes "3".
        CharSequence packageItemsText = TextUtils.replace(context.getText(R.string.buy_ticket_section_seat_selector_seat_package_items),
                new String[]{"{count}"},
                new String[]{String.valueOf(count)}
        );

        holder.packageItems.setText(packageItemsText);
        holder.packageItems.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                callback.onBasketItemPackageItemsClick(basketItem);
            }
        });
    }

    @SuppressWarnings("deprecation")
    public static Spanned fromHtml(String html) {
        // API 24 and above use the overload that takes a flag; older versions use the deprecated
        // single-argument form, which the annotation covers.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
        } else {
            return Html.fromHtml(html);
        }
    }

    /**
     * Implemented by the screen that owns the basket list, which supplies the items and handles
     * the three kinds of click.
     */
    public interface BasketAdapterCallback {

        public void onRemoveBasketItemClick(BasketItem basketItem);

        public void onDiscountClick(BasketItem basketItem);

        ArrayList<BasketItem> getBasketItems();

        void onBasketItemPackageItemsClick(BasketItem basketItem);
    }

    /**
     * Holds the views found in initViewHolder for one row. It lives only for the duration of a
     * single getView call and is not stored on the view.
     */
    private static class ViewHolder {
        View color;
        TextView sector;
        TextView priceCategory;
        TextView name;

        TextView priceLabel;
        TextView price;

        View priceDiscountContainer;
        TextView priceDiscount;
        View discountHolder;
        TextView discountValue;
        TextView discountEdit;
        LinearLayout servicesContainer;

        ViewGroup packageItemsContainer;
        TextView packageItems;

        View remove;
    }

}
