/*
 * Shows a loading layout, sends one request for the order's paid state and swaps in the result
 * layout when the answer arrives. The raw body decides the outcome: OrderPaidTask passes true only
 * for the text "true". The host's createPaymentResultView may supply the result view; the example
 * host returns null, so there the default text is used. The error view and the connection-error
 * view both offer a reload, and each reload sends the same request again.
 */
package sk.quavania.android.purchase.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import sk.quavania.android.purchase.QuavaniaPurchase;
import sk.quavania.android.purchase.R;
import sk.quavania.android.purchase.app.Activity;
import sk.quavania.android.purchase.entities.Performance.Performance;
import sk.quavania.android.purchase.entities.Ticketing.QuickbuyResponse;
import sk.quavania.library.connection.Connection;
import sk.quavania.library.connection.Request;
import sk.quavania.library.connection.Response;
import sk.quavania.library.connection.ResponseObject;
import sk.quavania.library.connection.ResultStatus;
import sk.quavania.library.utils.Const;

/**
 * The purchase's result: asks the backend whether the order was paid and shows the host's view for
 * it, or the library's own text when the host gives none.
 */
public class BuyTicketsResultActivity extends Activity {

	private static final String URL_ORDER_PAID = Const.SERVER + "basket/OrderPaid/{orderId}";
	private static final int REQUEST_CODE_ORDER_PAID = 395;
	private static final String KEY_PERFORMANCE = "performance";
	private static final String KEY_ORDER_ID = "orderId";
	private static final String KEY_EMAIL = "email";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.loading);
		requestOrderPaid();
	}

	private void requestOrderPaid() {
		// An order id of 57 gives a URL ending in basket/OrderPaid/57; without the extra the id is
		// 0.
		String url = URL_ORDER_PAID.replace("{orderId}", String.valueOf(getIntent().getIntExtra(KEY_ORDER_ID, 0)));
		Request request = new Request(url, true);
		request.setRequestCode(REQUEST_CODE_ORDER_PAID);
		// Parsing is turned off because OrderPaidTask reads the body as plain text.
		request.setParseDisabled(true);
		makeRequest(request);
	}

	private void showResult(boolean paid) {
		// Replaces the loading layout; this runs once per successful answer.
		setContentView(R.layout.buy_tickets_result_activity);
		Performance performance = getIntent().getParcelableExtra(KEY_PERFORMANCE);
		((TextView) findViewById(R.id.result_event)).setText(performance.getEventName());
		findViewById(R.id.result_done).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		ViewGroup holder = findViewById(R.id.result_holder);
		View view = QuavaniaPurchase.get().createPaymentResultView(this, getLayoutInflater(), holder, paid);
		if (view == null) {
			TextView textView = (TextView) getLayoutInflater().inflate(R.layout.buy_tickets_result_default, holder, false);
			String text = getString(paid ? R.string.buy_tickets_result_paid : R.string.buy_tickets_result_unpaid);
			// {email} in the string resource is replaced with the e-mail passed to getIntent().
			textView.setText(text.replace("{email}", getIntent().getStringExtra(KEY_EMAIL)));
			view = textView;
		}
		holder.addView(view);
	}

	@Override
	public void onResponse(Response response) {
		if (response.getRequest().getRequestCode() == REQUEST_CODE_ORDER_PAID) {
			new OrderPaidTask(response).run();
		}
	}

	@Override
	public void connectionErrorReload() {
		// The view is hidden before the request is sent again, so a second failure shows it
		// afresh.
		super.connectionErrorReload();
		hideConnectionError();
		requestOrderPaid();
	}

	@Override
	public void errorReload() {
		super.errorReload();
		hideErrorView();
		requestOrderPaid();
	}

	/**
	 * Builds the intent for this screen once an order exists; only the order id is taken from the
	 * quickbuy response.
	 */
	public static Intent getIntent(Context context, Performance performance, QuickbuyResponse quickbuyResponse, String email) {
		Intent intent = new Intent(context, BuyTicketsResultActivity.class);
		intent.putExtra(KEY_PERFORMANCE, performance);
		intent.putExtra(KEY_ORDER_ID, quickbuyResponse.getOrderId());
		intent.putExtra(KEY_EMAIL, email);
		return intent;
	}

	private class OrderPaidTask extends Connection.ResponseTask {

		OrderPaidTask(Response response) {
			super(response);
		}

		@Override
		protected void onResultOk(ResponseObject content) {
			// Surrounding whitespace is trimmed, so "true\n" counts as paid, while "false", "TRUE"
			// or any other text shows the unpaid result.
			showResult("true".equals(response.getResponse().trim()));
		}

		@Override
		protected void onResultError(ResultStatus resultStatus) {
			showErrorView();
		}

		@Override
		protected void onConnectionError() {
			showConnectionError();
		}
	}
}
