/*
 * Builds one radio row per discount the basket offers for a single basket item, and each row holds
 * a ready request that is sent when it is tapped. Every request uses REQUEST_CODE_DISCOUNT, so
 * onResponse hands all answers to DiscountTask. On success DiscountTask stores the returned
 * basket, sets RESULT_OK and closes; on failure the dialog stays open with an error. The item is
 * looked up by id in BasketController's basket, so the dialog depends on that basket still holding
 * it.
 */
package sk.quavania.android.purchase.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import java.util.ArrayList;

import sk.quavania.android.purchase.R;
import sk.quavania.android.purchase.app.DialogActivity;
import sk.quavania.android.purchase.basket.Basket;
import sk.quavania.android.purchase.basket.BasketController;
import sk.quavania.android.purchase.basket.BasketItem;
import sk.quavania.android.purchase.entities.basket.Discount;
import sk.quavania.android.purchase.entities.basket.PartnerDiscount;
import sk.quavania.library.Locality;
import sk.quavania.library.connection.Connection;
import sk.quavania.library.connection.Request;
import sk.quavania.library.connection.Response;
import sk.quavania.library.connection.ResponseObject;

/**
 * The discounts one basket item may take: choosing one sets it, "no discount" removes it, and a
 * partner code is offered when the basket has partner discounts. The dialog closes once the
 * basket has changed.
 */
public class BuyTicketsDiscountDialogActivity extends DialogActivity {

	private static final String KEY_BASKET_ITEM_ID = "basketItemId";
	private static final int REQUEST_CODE_DISCOUNT = 381;

	private BasketItem basketItem;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Basket basket = BasketController.getBasket();
		// Without the extra the id is 0; a missing basket, or an id the basket doesn't hold, ends
		// the dialog at once, and the return keeps the rest of onCreate from running after
		// finish().
		basketItem = basket == null ? null : basket.getBasketItemById(getIntent().getIntExtra(KEY_BASKET_ITEM_ID, 0));
		if (basketItem == null) {
			finish();
			return;
		}
		setContentView(R.layout.buy_tickets_discount_dialog);
		getCloseButton().setVisibility(View.VISIBLE);

		LinearLayout list = findViewById(R.id.discount_list);
		list.addView(createDiscountView(getString(R.string.buy_ticket_section_seat_selector_seat_discount_no_discount),
				basketItem.getDiscount() == null, BasketController.createRequestRemoveDiscount(basketItem, REQUEST_CODE_DISCOUNT)));
		for (Discount discount : basket.getAvailableDiscounts(basketItem)) {
			// Matched by id, not identity, so a discount object from the item and one from the
			// list count as the same when their ids agree.
			boolean checked = basketItem.getDiscount() != null && basketItem.getDiscount().getIdDiscount() == discount.getIdDiscount();
			list.addView(createDiscountView(discount.getName(), checked,
					BasketController.createRequestSetDiscount(basketItem, discount, REQUEST_CODE_DISCOUNT)));
		}

		final ArrayList<PartnerDiscount> partnerDiscounts = basket.getPartnerDiscounts();
		// A typed code is always sent against the first partner discount in the list, with the
		// item's id passed as a string.
		if (partnerDiscounts != null && !partnerDiscounts.isEmpty()) {
			findViewById(R.id.partner_code_holder).setVisibility(View.VISIBLE);
			findViewById(R.id.partner_code_button).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					EditText codeView = findViewById(R.id.partner_code);
					// Surrounding spaces are dropped; a blank code shows an error on the field and
					// sends nothing, and Uri.encode percent-escapes what is left.
					String code = codeView.getText().toString().trim();
					if (code.isEmpty()) {
						codeView.setError(getString(R.string.buy_tickets_discount_partner_code_empty));
						return;
					}
					makeRequest(BasketController.createRequestSetPartnerCode(partnerDiscounts.get(0), Uri.encode(code),
							String.valueOf(basketItem.getId()), REQUEST_CODE_DISCOUNT));
				}
			});
		}
	}

	/**
	 * The request is built when the row is, and sent when the row is chosen.
	 */
	private View createDiscountView(String name, boolean checked, final Request request) {
		RadioButton view = new RadioButton(this);
		view.setText(name);
		view.setChecked(checked);
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				makeRequest(request);
			}
		});
		return view;
	}

	@Override
	public void onResponse(Response response) {
		// Answers with any other request code are ignored.
		if (response.getRequest().getRequestCode() == REQUEST_CODE_DISCOUNT) {
			new DiscountTask(response).run();
		}
	}

	public static void start(Fragment fragment, int basketItemId, Locality locality, int requestCode) {
		Intent intent = new Intent(fragment.getActivity(), BuyTicketsDiscountDialogActivity.class);
		// The result comes back to the fragment's onActivityResult under requestCode; RESULT_OK is
		// set only after the basket was updated.
		intent.putExtra(KEY_BASKET_ITEM_ID, basketItemId);
		fragment.startActivityForResult(intent, requestCode);
	}

	private class DiscountTask extends Connection.ResponseTask {

		DiscountTask(Response response) {
			super(response);
		}

		@Override
		protected void onResultOk(ResponseObject content) {
			BasketController.updateBasket(content.getReturnedObject());
			setResult(RESULT_OK);
			finish();
		}

		@Override
		protected void onConnectionError() {
			showError(R.string.dialog_error_title, R.string.dialog_error_connection_error);
		}

		@Override
		protected boolean onError(int result) {
			// Every error result code gets the same refusal message, and the dialog stays open for
			// another choice.
			showError(R.string.dialog_error_title, R.string.buy_tickets_discount_refused);
			return true;
		}
	}
}
