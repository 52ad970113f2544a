/*
 * Lets the user pick one performance of a ticket package from a list and hands it back to the
 * calling screen. start() puts the package into the intent, and onCreate reads it and fills a
 * ListView through the inner adapter. The adapter and the click listener index the same
 * ticketPerformances list, so a row position always names the performance shown in that row. A
 * click sets RESULT_OK with the chosen performance and closes the screen.
 */
package sk.quavania.android.purchase.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import sk.quavania.android.purchase.R;
import sk.quavania.android.purchase.app.DialogActivity;
import sk.quavania.android.purchase.entities.simple.TicketPackage;
import sk.quavania.android.purchase.entities.simple.TicketPerformance;

/**
 * Lets the user choose one performance of a ticket package. The chosen one comes back as the
 * Parcelable extra "result" with RESULT_OK; leaving without a choice gives RESULT_CANCELED.
 */
public class QuavaniaTicketPerformanceSelectorDialogActivity extends DialogActivity {

	/**
	 * Extra key that start() writes and onCreate reads; both must use the same key, or the package
	 * arrives as null.
	 */
	private static final String KEY_TICKET_PACKAGE = "ticketPackage";
	private static final String KEY_RESULT = "result";

	/**
	 * Shared by the adapter and the click listener. It is never null after onCreate.
	 */
	private ArrayList<TicketPerformance> ticketPerformances;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Set before anything else, so that closing the dialog by its close button or by back
		// reports a cancel. Only a row click replaces this result.
		setResult(RESULT_CANCELED);
		setContentView(R.layout.performance_selector_dialog);
		TicketPackage ticketPackage = getIntent().getParcelableExtra(KEY_TICKET_PACKAGE);
		ticketPerformances = ticketPackage.getTicketPerformances();
		// A package without performances gives an empty list, so getCount returns 0 instead of
		// failing on null.
		if (ticketPerformances == null) {
			ticketPerformances = new ArrayList<>();
		}
		ListView listView = findViewById(R.id.performance_selector_list);
		listView.setAdapter(new PerformanceAdapter());
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent data = new Intent();
				// The position comes from the same list the adapter shows, so the clicked row's
				// performance is sent back as the result.
				data.putExtra(KEY_RESULT, ticketPerformances.get(position));
				setResult(RESULT_OK, data);
				finish();
			}
		});
	}

	/**
	 * The caller receives the choice in onActivityResult under requestCode, as the Parcelable
	 * extra "result".
	 */
	public static void start(android.app.Activity activity, TicketPackage ticketPackage, int requestCode) {
		Intent intent = new Intent(activity, QuavaniaTicketPerformanceSelectorDialogActivity.class);
		intent.putExtra(KEY_TICKET_PACKAGE, ticketPackage);
		activity.startActivityForResult(intent, requestCode);
	}

	private class PerformanceAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return ticketPerformances.size();
		}

		@Override
		public TicketPerformance getItem(int position) {
			return ticketPerformances.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Positions are used as ids because the list does not change while the screen is open.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			if (view == null) {
				// The row is inflated only when the ListView has no recycled view to give.
				// attachToRoot is false because the ListView adds the row itself.
				view = getLayoutInflater().inflate(R.layout.performance_selector_item, parent, false);
			}
			TicketPerformance performance = getItem(position);
			((TextView) view.findViewById(R.id.performance_selector_item_name)).setText(performance.getName());
			((TextView) view.findViewById(R.id.performance_selector_item_date)).setText(performance.getDateFormatted());
			return view;
		}
	}
}
