/*
 * Renders the final buy section of the purchase screen. It builds one checkbox row per special
 * terms element of the performance, a hint shown when the seat selection is invalid, and a buy
 * button labelled with the basket total. Each checkbox carries its terms element as its tag, so
 * both the button state and the request payload are derived by walking the container's children
 * rather than from separate state. invalidateButton enables buying only when every required term
 * is checked and the seat selection is valid or quick mode is active. It runs on every checkbox
 * change and on refresh, and before a purchase request the checkbox states are serialized into the
 * content holder.
 */
package sk.quavania.android.purchase.fragments.BuyTickets.sections;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.style.ClickableSpan;
import android.util.TypedValue;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import sk.quavania.android.purchase.R;
import sk.quavania.android.purchase.activities.QuavaniaArticleWebPageDialogActivity;
import sk.quavania.android.purchase.basket.BasketController;
import sk.quavania.android.purchase.basket.BuyBasketContentHolder;
import sk.quavania.android.purchase.basket.SeatSelectionValidity;
import sk.quavania.android.purchase.entities.Performance.SpecialTermsAcceptElements.SpecialTermsAcceptElements;
import sk.quavania.library.ui.widget.Button;
import sk.quavania.library.ui.widget.CheckBox;
import sk.quavania.library.ui.widget.TextView;
import sk.quavania.library.utils.TextUtils;

public class BuyButtonSectionFragment extends BuyTicketsSectionFragment {

    /**
     * Holds one inflated row per special terms element. Its checkboxes are where this class reads
     * which terms are checked.
     */
    private LinearLayout termsOtherContainer;

    private Button buyButton;

    private View incorrectSeatSelectionView;

    @Override
    protected void onCreateLayout(Bundle savedInstanceState) {
        super.onCreateLayout(savedInstanceState);
        // The order matters: findViews needs the content view set first, and initViews uses the
        // views it finds.
        setContentView(R.layout.buy_tickets_section_buy_button_fragment);
        findViews();
        initViews();
    }

    private void findViews() {
        termsOtherContainer = findViewById(R.id.terms_other_container);
        buyButton = findViewById(R.id.buy_button);
        incorrectSeatSelectionView = findViewById(R.id.seat_selection_incorrect_text);
    }

    private void initViews() {
        initTerms();
        initButton();
    }

    private void initTerms() {
        // Clears the old rows first, so running this again does not duplicate the terms.
        termsOtherContainer.removeAllViews();
        for (SpecialTermsAcceptElements specialElement : getPerformance().getSpecialElements()) {
            View item = createTermItem(specialElement);
            termsOtherContainer.addView(item);
        }
    }

    private View createTermItem(final SpecialTermsAcceptElements element) {
        LinearLayout itemLayout =  (LinearLayout) getLayoutInflater().inflate(R.layout.buy_tickets_section_buy_button_terms_checkbox_item, termsOtherContainer, false);
        CheckBox checkBox = itemLayout.findViewById(R.id.terms_checkbox);
        // The initial state comes from the element. Later toggles change only the checkbox, never
        // the element.
        checkBox.setChecked(element.isChecked());
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                                                @Override
                                                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                                                invalidateButton();
                                                }
                                            });
        // The tag lets mandatoryTermsChecked and onPrepareBuyTicketsRequest map each checkbox back
        // to its element.
        checkBox.setTag(element);
        TextView textView = itemLayout.findViewById(R.id.terms_checkbox_text);
        TypedValue typedValue = new TypedValue();
        // Resolves the theme's link color attribute and passes it as the color of the clickable
        // title.
        getActivity().getTheme().resolveAttribute(R.attr.tpp_text_link_color, typedValue, true);
        int color = typedValue.data;
        // If the article id is null or 0, the title replaces the {terms_of_use} placeholder as
        // plain text. Otherwise, the title becomes a clickable span.
        if (element.getArticle().getId() == null || element.getArticle().getId() == 0) {
            String text = getString(R.string.buy_ticket_section_buy_button_terms_text).replace("{terms_of_use}", element.getArticle().getTitle());
            textView.setText(text);
        } else {
            TextUtils.updateTextWithClickableText(getContext(), textView,
                                                      R.string.buy_ticket_section_buy_button_terms_text, element.getArticle().getTitle(), "{terms_of_use}",
                                                          new ClickableSpan() {
                                                              @Override
                                                              public void onClick(View widget) {
                                                                    // Inline articles open in an in-app article
                                                                    // activity. Any other article opens in an external
                                                                    // viewer at the locality's server URL plus
                                                                    // "/article/" plus the id.
                                                                    if (element.isInline()) {
                                                                        QuavaniaArticleWebPageDialogActivity.start(getActivity(), element.getArticle().getId());
                                                                    } else {
                                                                        String url = getPerformance().getLocality().getServerUrl() + "/article/" + element.getArticle().getId();
                                                                        Intent i = new Intent(Intent.ACTION_VIEW);
                                                                        i.setData(Uri.parse(url));
                                                                        startActivity(i);
                                                                    }
                                                              }
                                                          }, color);
        }
        return itemLayout;
    }

    /**
     * Returns false at the first required element whose checkbox is unchecked. Optional elements
     * never block, and an empty container yields true.
     */
    private boolean mandatoryTermsChecked() {
        for (int j = 0; j < termsOtherContainer.getChildCount(); j++) {
            View view = termsOtherContainer.getChildAt(j).findViewById(R.id.terms_checkbox);
            // Rows without a CheckBox under the expected id are skipped.
            if (view instanceof CheckBox) {
               CheckBox checkBox = (CheckBox) view;
               SpecialTermsAcceptElements element = (SpecialTermsAcceptElements) checkBox.getTag();
               if (element.isRequired() && !checkBox.isChecked()) {
                   return false;
               }
            }
        }
        return true;
    }

    private void initButton() {
        // The initial enabled state considers only the terms. Seat validity is added once
        // invalidateButton runs.
        buyButton.setEnabled(mandatoryTermsChecked());
        buyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The purchase itself is delegated to the hosting callback.
                getCallback().performBuyBasket();
            }
        });
    }

    private void updateTotalPrice() {
        // Until the basket is initialized and valid, the label is left unchanged.
        if (!BasketController.isInitializedAndValid()) {
            return;
        }
        String textButton = getString(R.string.buy_ticket_buy_button_with_total_price);
        textButton = textButton.replace("{price}", BasketController.getBasket().getPriceTotalFormatted());
        // The currency placeholder is replaced with empty text, so the label shows only the
        // formatted total.
        textButton = textButton.replace("{currency}", "");
        if (buyButton != null) {
            buyButton.setText(textButton);
        }
    }

    @Override
    public void refresh() {
        // Returns early so no views are touched before the layout exists.
        if (!isInited()) {
            return;
        }
        updateTotalPrice();
        invalidateButton();
    }

    private void invalidateButton() {
        // In quick seat selection mode, the seat validity check is skipped and the selection
        // counts as correct.
        boolean seatSelectionCorrect = BasketController.getSeatSelectionMode() == BasketController.SeatSelectionMode.quick || SeatSelectionValidity.isSeatSelectionCorrect();
        if (seatSelectionCorrect) {
            incorrectSeatSelectionView.setVisibility(View.GONE);
        } else {
            incorrectSeatSelectionView.setVisibility(View.VISIBLE);
        }
        // Both conditions must hold. For example, with all required terms checked but an invalid
        // seat selection, the hint is visible and the button stays disabled.
        buyButton.setEnabled(mandatoryTermsChecked() && seatSelectionCorrect);
    }

    @Override
    public void onPrepareBuyTicketsRequest(BuyBasketContentHolder buyBasketContentHolder) {
        // Writes one key/value pair for every term, required or not. For example, key a checked
        // and key b unchecked give "a":true, "b":false.
        StringBuilder specialTermsAcceptElements = new StringBuilder();
        for (int j = 0; j < termsOtherContainer.getChildCount(); j++) {
            View view = termsOtherContainer.getChildAt(j).findViewById(R.id.terms_checkbox);
            if (view instanceof CheckBox) {
                CheckBox checkBox = (CheckBox) view;
                SpecialTermsAcceptElements element = (SpecialTermsAcceptElements) checkBox.getTag();
                // Adds the separator before every entry except the first.
                if (specialTermsAcceptElements.length() > 0) {
                    specialTermsAcceptElements.append(", ");
                }
                specialTermsAcceptElements.append("\"" + element.getKey() + "\":" + (checkBox.isChecked() ? "true" : "false"));
            }
        }
        buyBasketContentHolder.setSpecialTermsAcceptElementsValues(specialTermsAcceptElements.toString());
    }

}
