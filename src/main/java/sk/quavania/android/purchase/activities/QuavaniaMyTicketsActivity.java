/*
 * Lists TicketPackages through TicketPackageAdapter, which keeps its own copy and turns null into
 * an empty list. On create it shows QuavaniaPurchase's stored tickets, and then, if a user is
 * active, asks for that user's tickets. The answer comes through the field listener, is moved to
 * the UI thread and replaces the list, unless the activity is already destroyed. Tapping a row
 * opens QuavaniaTicketActivationActivity with that package.
 */
package sk.quavania.android.purchase.activities;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.format.DateFormat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import sk.quavania.android.purchase.QuavaniaPurchase;
import sk.quavania.android.purchase.R;
import sk.quavania.android.purchase.app.Activity;
import sk.quavania.android.purchase.entities.simple.TicketPackage;
import sk.quavania.android.purchase.entities.simple.TicketPerformance;
import sk.quavania.android.purchase.entities.simple.Venue;
import sk.quavania.library.utils.UtilsString;

/**
 * The active user's ticket packages. Shows the stored ones at once and replaces them with the
 * synced ones when the library hands them over; a tapped package opens its activation.
 */
public class QuavaniaMyTicketsActivity extends Activity {

	private ListView listView;
	private TicketPackageAdapter adapter;

	/**
	 * Kept in a field: the library holds its listeners weakly, so a local one could be collected
	 * before the sync ends.
	 */
	private final QuavaniaPurchase.MyTicketsChangeListener myTicketsChangeListener = new QuavaniaPurchase.MyTicketsChangeListener() {
		@Override
		public void onMyTicketsReady(@Nullable final ArrayList<TicketPackage> tickets) {
			// runOnUiThread runs the update on the UI thread, at once if the call is already
			// there; the isDestroyed() check keeps an answer that arrives after the activity ended
			// from touching its views.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (!isDestroyed()) {
						showTickets(tickets);
					}
				}
			});
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_tickets_activity);
		listView = findViewById(R.id.my_tickets_list);
		listView.setEmptyView(findViewById(R.id.my_tickets_empty));
		adapter = new TicketPackageAdapter();
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				QuavaniaTicketActivationActivity.start(QuavaniaMyTicketsActivity.this, adapter.getItem(position));
			}
		});
		// Shown before any request, so stored tickets appear at once; a null from getTickets shows
		// the empty view.
		showTickets(QuavaniaPurchase.get().getTickets());
		// Without an active user the sync would never answer, so nothing is requested.
		if (QuavaniaPurchase.get().isActiveAppUser()) {
			QuavaniaPurchase.get().requestMyTickets(myTicketsChangeListener);
		}
	}

	/**
	 * @param tickets null (no active user) shows the empty text like an empty list
	 */
	private void showTickets(@Nullable ArrayList<TicketPackage> tickets) {
		adapter.setTicketPackages(tickets);
	}

	private class TicketPackageAdapter extends BaseAdapter {

		private ArrayList<TicketPackage> ticketPackages = new ArrayList<>();

		void setTicketPackages(@Nullable ArrayList<TicketPackage> ticketPackages) {
			// Copies the list, so later changes to the caller's list reach the screen only through
			// another call; notifyDataSetChanged then redraws the rows or the empty view.
			this.ticketPackages = ticketPackages == null ? new ArrayList<TicketPackage>() : new ArrayList<>(ticketPackages);
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return ticketPackages.size();
		}

		@Override
		public TicketPackage getItem(int position) {
			return ticketPackages.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Each row's item id is its package's id.
			return getItem(position).getId();
		}

		/**
		 * Name, date and place are those of the package's first performance; a package without
		 * performances shows its own date only.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			if (view == null) {
				view = getLayoutInflater().inflate(R.layout.my_tickets_item, parent, false);
			}
			TicketPackage ticketPackage = getItem(position);
			// convertView is reused when given, so every field below is set on each call, null
			// included, to clear text left over from an earlier package.
			CharSequence name = null;
			CharSequence date = null;
			String place = null;
			if (ticketPackage.getTicketPerformances() != null && !ticketPackage.getTicketPerformances().isEmpty()) {
				TicketPerformance performance = ticketPackage.getTicketPerformances().get(0);
				name = performance.getName();
				date = performance.getDateFormatted();
				Venue venue = performance.getVenue();
				if (venue != null) {
					place = UtilsString.appendToString(venue.getName(), venue.getCity());
				}
			} else if (ticketPackage.getDate() != null) {
				// Formatted with the device's date format setting.
				date = DateFormat.getDateFormat(QuavaniaMyTicketsActivity.this).format(ticketPackage.getDate());
			}
			((TextView) view.findViewById(R.id.my_tickets_item_name)).setText(name);
			((TextView) view.findViewById(R.id.my_tickets_item_date)).setText(date);
			((TextView) view.findViewById(R.id.my_tickets_item_place)).setText(place);
			String count = getString(R.string.my_tickets_tickets_count);
			// A package with 3 tickets turns {count} into 3.
			count = count.replace("{count}", String.valueOf(ticketPackage.getTicketsCount()));
			((TextView) view.findViewById(R.id.my_tickets_item_count)).setText(count);
			return view;
		}
	}
}
