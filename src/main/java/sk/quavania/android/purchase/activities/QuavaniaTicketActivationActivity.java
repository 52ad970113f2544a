/*
 * Shows the tickets of one performance from a ticket package as swipeable pages, with the window
 * at full brightness and the screen kept on. onCreate restores the package and performance from
 * saved state or the launching intent, then showContent either shows an error, opens the
 * performance selector, or builds the ticket screen. A selector result comes back through
 * onActivityResult, which either finishes the activity or stores the chosen performance and runs
 * showContent again. Once a performance is known, the inner adapter makes one TicketPageFragment
 * per seat. Each page selection rewrites the shared seat details in contentView for that seat.
 */
package sk.quavania.android.purchase.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import sk.quavania.android.purchase.R;
import sk.quavania.android.purchase.app.Activity;
import sk.quavania.android.purchase.app.Fragment;
import sk.quavania.android.purchase.entities.Ticketing.OwnerInfo;
import sk.quavania.android.purchase.entities.simple.TicketPackage;
import sk.quavania.android.purchase.entities.simple.TicketPerformance;
import sk.quavania.android.purchase.entities.simple.TicketSeat;
import sk.quavania.android.purchase.entities.simple.Venue;
import sk.quavania.android.purchase.fragments.TicketActivation.TicketPageFragment;
import sk.quavania.library.ui.ViewPagerIndicator.PagerAdapterInterface;
import sk.quavania.library.ui.ViewPagerIndicator.TabPagerIndicator;
import sk.quavania.library.ui.widget.TextView;
import sk.quavania.library.ui.widget.ViewPager;
import sk.quavania.library.utils.UtilsString;

public class QuavaniaTicketActivationActivity extends Activity {

	/**
	 * Ties the selector dialog's reply to this screen in onActivityResult; other request codes are
	 * ignored there.
	 */
	private static final int REQUEST_CODE_SELECT_PERFORMANCE = 100;
	/**
	 * Both keys are used for intent extras in start and for saved state, so restoreData reads
	 * either source with the same names.
	 */
	private static final String KEY_TICKET_PERFORMANCE = "ticketPerformance";
	private static final String KEY_TICKET_PACKAGE = "ticektPackage";
	
	private View contentView;
	private ViewPager pager;
	private TabPagerIndicator pagerIndicator;
	private PagerAdapter pagerAdapter;
	private TextView eventName, location, date;

	/**
	 * ticketPackage must be present before showContent runs; ticketPerformance stays null until
	 * the caller or the selector supplies one.
	 */
	TicketPackage ticketPackage;
	TicketPerformance ticketPerformance;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// maximize brightness
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		lp.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_FULL;
		getWindow().setAttributes(lp);
		// keep screen on
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// Must precede showContent, which reads ticketPackage without a null check.
		restoreData(savedInstanceState);
		showContent();
	}

	private void showContent() {
		// An empty or missing performance list is checked before activation availability, so it
		// takes the generic error text.
		if (ticketPackage.getTicketPerformances() == null || ticketPackage.getTicketPerformances().isEmpty()) {
			showError(R.string.error_title, R.string.screen_error_default_text, true);
		} else if (!ticketPackage.isActivationAvailable()) {
			showError(R.string.error_title, R.string.quavania_ticket_detail_activate_ticket_need_print, true);
		} else {
			// A performance comes from the three-argument start, from saved state, or from the
			// selector's result.
			if (ticketPerformance == null) {
				// show loading view and open dialog to select performance
				setContentView(R.layout.loading);
				// The loading layout stays until onActivityResult calls showContent again with the
				// chosen performance.
				QuavaniaTicketPerformanceSelectorDialogActivity.start(this, ticketPackage, REQUEST_CODE_SELECT_PERFORMANCE);
			} else {
				// findViews has to run before initViews, which uses the view fields it sets.
				setContentView(R.layout.ticket_activation_activity);
				findViews();
				initViews();
			}
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putParcelable(KEY_TICKET_PERFORMANCE, ticketPerformance);
		outState.putParcelable(KEY_TICKET_PACKAGE, ticketPackage);
	}

	/**
	 * Saved state takes priority, so a performance picked in the selector survives recreation.
	 * Without saved state, the intent must carry extras, as both start methods ensure.
	 */
	private void restoreData(Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			ticketPerformance = savedInstanceState.getParcelable(KEY_TICKET_PERFORMANCE);
			ticketPackage = savedInstanceState.getParcelable(KEY_TICKET_PACKAGE);
		} else {
			ticketPerformance = getIntent().getExtras().getParcelable(KEY_TICKET_PERFORMANCE);
			ticketPackage = getIntent().getExtras().getParcelable(KEY_TICKET_PACKAGE);
		}
	}

	private void findViews() {
		contentView = findViewById(R.id.content);
		pager = (ViewPager) findViewById(R.id.pager);
		pagerIndicator = (TabPagerIndicator) findViewById(R.id.indicator);
		eventName = (TextView) findViewById(R.id.event_name);
		location = (TextView) findViewById(R.id.location_text);
		date = (TextView) findViewById(R.id.date_text);
	}

	/**
	 * Builds the pager first, then the header text, then fills seat details for page 0, because
	 * onPageSelected is not delivered for the initial page.
	 */
	private void initViews() {
		initViewsPager();
		if (ticketPerformance == null) {
			return;
		}
		// set text into views
		eventName.setText(ticketPerformance.getName());
		Venue venue = ticketPerformance.getVenue();
		// The venue name is appended unconditionally; address and city are added only when
		// non-empty. For example, name "Arena", address "Main 1" and city "" pass only "Arena" and
		// "Main 1" to UtilsString.appendToString.
		String locationString = "";
		locationString = UtilsString.appendToString(locationString, venue.getName());
		if (venue.getAddress() != null && !venue.getAddress().isEmpty()) {
			locationString = UtilsString.appendToString(locationString, venue.getAddress());
		}
		if (venue.getCity() != null && !venue.getCity().isEmpty()) {
			locationString = UtilsString.appendToString(locationString, venue.getCity());
		}
		location.setText(locationString);
		date.setText(ticketPerformance.getDateFormatted());
		// initialize selected state of views (marquees)
		findViewById(R.id.info_holder).setSelected(true);
		// first page info set, when there is a page
		if (pagerAdapter.getCount() > 0) {
			refreshTicketInfo(0);
		}
	}

	private void initViewsPager() {
		pagerAdapter = new PagerAdapter(getSupportFragmentManager());
		pager.setAdapter(pagerAdapter);
		pagerIndicator.setViewPager(pager);
		// Keeps every ticket page alive beside the current one; with 3 seats the limit is 2, so
		// swiping never destroys a fragment.
		pager.setOffscreenPageLimit(pagerAdapter.getCount() - 1);
		// Posted rather than called directly, so the indicator rebuilds its tabs after the current
		// work queued on the UI thread has finished.
		pager.post(new Runnable() {
			@Override
			public void run() {
				pagerIndicator.notifyDataSetChanged();
			}
		});
		initViewsPagerListener();
	}

	private void initViewsPagerListener() {
		// Only selection matters here: each newly selected page rewrites the seat details for that
		// seat.
		pagerIndicator.setOnPageChangeListener(new OnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}
			@Override
			public void onPageSelected(int pageNumber) {
				refreshTicketInfo(pageNumber);
			}
			@Override
			public void onPageScrollStateChanged(int state) {}
		});
	}

	/**
	 * Page index equals seat index, so page i always shows ticketSeats.get(i); contentView must
	 * already be set by findViews.
	 */
	public void refreshTicketInfo(int pageNumber) {
		fillTicketInfo(ticketPerformance.getTicketSeats().get(pageNumber), pageNumber, contentView);
	}

	/**
	 * Overwrites every field of the shared details view for one seat and returns the same view it
	 * was given.
	 */
	private View fillTicketInfo(TicketSeat seat, int pageNumber, View contentView) {
		contentView.setSelected(true);
		TextView textView;
		// position name
		textView = (TextView) contentView.findViewById(R.id.name);
		String name = getString(R.string.quavania_ticket_detail_tickets_section_ticket_name);
		// The position is one-based: page 0 replaces "{index}" in the template with "1".
		name = name.replace("{index}", String.valueOf(pageNumber + 1));
		textView.setText(name);
		// sector name
		textView = (TextView) contentView.findViewById(R.id.sector_value);
		textView.setText(seat.getSectorName());
		// row/seat
		if ((seat.getRowName() != null && !seat.getRowName().isEmpty())
				|| (seat.getSeatName() != null && !seat.getSeatName().isEmpty())) {
			contentView.findViewById(R.id.row_holder).setVisibility(View.VISIBLE);
			textView = (TextView) contentView.findViewById(R.id.row_value);
			textView.setText(seat.getRowName());
			textView = (TextView) contentView.findViewById(R.id.seat_value);
			if (seat.getSeatSide() != null && !seat.getSeatSide().isEmpty()) {
				textView.setText(seat.getSeatName() + " " + seat.getSeatSide());
			} else {
				textView.setText(seat.getSeatName());
			}
		} else {
			contentView.findViewById(R.id.row_holder).setVisibility(View.GONE);
		}
		// price
		TextView priceTextView = (TextView) contentView.findViewById(R.id.price);
		priceTextView.setText(seat.getFormattedPrice());
		// discount
		TextView discountTextView = (TextView) contentView.findViewById(R.id.discount);
		discountTextView.setText(seat.getDiscount());
		// add owner info
		ViewGroup ownerInfoView = (ViewGroup) contentView.findViewById(R.id.owner_info_holder);
		// Clears the previous seat's owner lines first, so moving between pages does not stack
		// entries.
		ownerInfoView.removeAllViews();
		if (seat.getOwnerInfo() != null && !seat.getOwnerInfo().isEmpty()) {
			for (OwnerInfo ownerInfo : seat.getOwnerInfo()) {
				View entry = getLayoutInflater().inflate(R.layout.ticekt_activation_seat_owner_info, ownerInfoView, false);
				((TextView) entry.findViewById(R.id.title)).setText(ownerInfo.getName());
				((TextView) entry.findViewById(R.id.value)).setText(ownerInfo.getValue());
				ownerInfoView.addView(entry);
			}
		}
		return contentView;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any result other than cancel counts as a selection, so the reply intent must carry the
		// performance under "result".
		if (requestCode == REQUEST_CODE_SELECT_PERFORMANCE) {
			if (resultCode == Activity.RESULT_CANCELED) {
				finish();
			} else {
				ticketPerformance = data.getExtras().getParcelable("result");
				showContent();
			}
		}
	}
	
	/**
	 * With no performance, the opened screen first shows the performance selector.
	 */
	public static void start(android.app.Activity activity, TicketPackage ticketPackage) {
		Intent intent = new Intent(activity, QuavaniaTicketActivationActivity.class);
		intent.putExtra(KEY_TICKET_PACKAGE, ticketPackage);
		activity.startActivity(intent);
	}

	/**
	 * Passing the performance skips the selector and opens the tickets directly.
	 */
	public static void start(android.app.Activity activity, TicketPackage ticketPackage, TicketPerformance ticketPerformance) {
		Intent intent = new Intent(activity, QuavaniaTicketActivationActivity.class);
		intent.putExtra(KEY_TICKET_PACKAGE, ticketPackage);
		intent.putExtra(KEY_TICKET_PERFORMANCE, ticketPerformance);
		activity.startActivity(intent);
	}
	
	/**
	 * Creates a fragment per seat from ticketPerformance and records live fragments by position in
	 * pages, so refreshPages can reach them.
	 */
	private class PagerAdapter extends FragmentStatePagerAdapter implements PagerAdapterInterface {

		SparseArray<Fragment> pages = new SparseArray<Fragment>();
		
		public PagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			TicketPageFragment frag = new TicketPageFragment();
			Bundle args = new Bundle();
			// The barcode type is sent as its enum ordinal, which ties the value to the
			// declaration order of that enum.
			args.putParcelable("seat", ticketPerformance.getTicketSeats().get(position));
			args.putInt("barcodeType", ticketPerformance.getTicketSeats().get(position).getBarcodeType().ordinal());
			frag.setArguments(args);
			return frag;
		}
		public Object instantiateItem(ViewGroup container, int position) {
			TicketPageFragment page = (TicketPageFragment) super.instantiateItem(container, position);
			pages.put(position, page);
			return page;
		}
		public void destroyItem(ViewGroup container, int position, Object object) {
			super.destroyItem(container, position, object);
			// Storing null keeps the position's entry, which refreshPages then skips through its
			// null check.
			pages.put(position, null);
		}

		@Override
		public int getCount() {
			// A missing seat list yields zero pages, and initViews then skips filling details for
			// page 0.
			if (ticketPerformance.getTicketSeats() == null) {
				return 0;
			}
			return ticketPerformance.getTicketSeats().size();
		}

		@Override
		public View getIndicatorView(ViewGroup parent, int pageNumber) {
			return getLayoutInflater().inflate(R.layout.page_indicator, parent, false);
		}

		public void refreshPages() {
			for (int i=0; i < pages.size(); i++) {
				TicketPageFragment frag = (TicketPageFragment) pages.get(i);
				if (frag != null) {
					frag.refresh();
				}
			}
		}
		
	}

}
