/*
 * Shows a loading screen while the payment page is open in the browser, and when this activity
 * comes back to the front it hands over to the result intent it was started with.
 */
package sk.quavania.android.purchase.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import sk.quavania.android.purchase.R;
import sk.quavania.android.purchase.app.Activity;

/**
 * Opens the payment page in the browser; when the buyer comes back, opens the result screen it
 * was given and closes.
 */
public class BuyTicketsOpenBrowserForPayActivity extends Activity {

	private static final String KEY_URL_TO_PAY = "urlToPay";
	private static final String KEY_RESULT_INTENT = "resultIntent";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.loading);
		// Only on first creation, so a recreated activity does not open the page a second time.
		if (savedInstanceState == null) {
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getIntent().getStringExtra(KEY_URL_TO_PAY))));
		}
	}

	/**
	 * Restarted = back from the browser.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		startActivity((Intent) getIntent().getParcelableExtra(KEY_RESULT_INTENT));
		// Finishing here keeps Back from returning to the loading screen.
		finish();
	}

	public static void start(android.app.Activity activity, String urlToPay, Intent resultIntent, int requestCode) {
		Intent intent = new Intent(activity, BuyTicketsOpenBrowserForPayActivity.class);
		intent.putExtra(KEY_URL_TO_PAY, urlToPay);
		intent.putExtra(KEY_RESULT_INTENT, resultIntent);
		activity.startActivityForResult(intent, requestCode);
	}
}
