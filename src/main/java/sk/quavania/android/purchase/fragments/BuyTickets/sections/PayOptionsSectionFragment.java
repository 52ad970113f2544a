/*
 * Lists the performance's payment options as selectable rows and marks the one currently set on
 * the basket. Tapping a different row writes that option to the shared basket and notifies
 * listeners. refresh rebuilds every row, so the radio states are read from the basket again.
 */
package sk.quavania.android.purchase.fragments.BuyTickets.sections;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import sk.quavania.android.purchase.R;
import sk.quavania.android.purchase.QuavaniaPurchase;
import sk.quavania.android.purchase.basket.BasketController;
import sk.quavania.android.purchase.entities.Performance.PayOption;
import sk.quavania.library.ui.widget.ImageView;
import sk.quavania.library.ui.widget.RadioButton;
import sk.quavania.library.ui.widget.TextView;

public class PayOptionsSectionFragment extends BuyTicketsSectionFragment {

    ViewGroup payOptionsHolder;

    @Override
    protected void onCreateLayout(Bundle savedInstanceState) {
        super.onCreateLayout(savedInstanceState);
        setContentView(R.layout.buy_tickets_section_pay_options);
        payOptionsHolder = findViewById(R.id.pay_options_holder);
        invalidatePayOptions();
    }

    /**
     * Does nothing until the basket is ready, because each row is compared against the basket's
     * pay option. Rows are cleared first so that rebuilds do not stack.
     */
    private void invalidatePayOptions() {
        if (!BasketController.isInitializedAndValid()) {
            return;
        }
        payOptionsHolder.removeAllViews();
        for (final PayOption payOption : getPerformance().getPayOptions()) {
            View view = createPayOptionView(payOption);
            payOptionsHolder.addView(view);
        }
    }

    private View createPayOptionView(final PayOption payOption) {
        View view = getLayoutInflater().inflate(R.layout.buy_tickets_section_pay_option_item, payOptionsHolder, false);
        RadioButton radioButton = view.findViewById(R.id.radio);
        // Options are matched by ID, not by object identity, so a rebuilt option with the same ID
        // is still shown as selected.
        if (payOption.getID() == BasketController.getBasket().getPayOption().getID()) {
            radioButton.setChecked(true);
        } else {
            radioButton.setChecked(false);
        }
        TextView textView = view.findViewById(R.id.pay_option_name);
        // A missing or empty name or description hides its view instead of showing blank text.
        if (payOption.getName() != null && !payOption.getName().isEmpty()) {
             textView.setText(payOption.getName());
        } else {
            textView.setVisibility(View.GONE);
        }
        TextView descriptionTextView = view.findViewById(R.id.pay_option_description);
        if (payOption.getDescription() != null && !payOption.getDescription().isEmpty()) {
            descriptionTextView.setText(payOption.getDescription());
        } else {
            descriptionTextView.setVisibility(View.GONE);
        }
        ViewGroup iconsHolder = view.findViewById(R.id.icons_holder);
        for (String iconName : payOption.getIcons()) {
            // Builds the icon address from a template, substituting the locality's server
            // parameter and the icon name.
            String iconUrl = "https://www.shop.example/Content/images/icons/pay/{locality}/{iconName}"
                    .replace("{locality}", getPerformance().getLocality().getServerParam())
                    .replace("{iconName}", iconName);
            View iconItemView = getLayoutInflater().inflate(R.layout.buy_tickets_section_pay_option_icon_item, iconsHolder, false);
            ImageView imageView = iconItemView.findViewById(R.id.icon);
            // The icon view is added to the holder before the image load into it is started.
            iconsHolder.addView(iconItemView);
            QuavaniaPurchase.get().loadImage(iconUrl, imageView);
        }
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tapping the option already selected does nothing, so no basket change
                // notification is sent.
                if (payOption.getID() != BasketController.getBasket().getPayOption().getID()) {
                    BasketController.getBasket().setPayOption(payOption);
                    BasketController.notifyBasketChanged();
                }
            }
        });
        return view;
    }

    @Override
    public void refresh() {
        // refresh can arrive before onCreateLayout has run, and a null holder marks that case.
        if (payOptionsHolder != null) {
            invalidatePayOptions();
        }
    }

}
