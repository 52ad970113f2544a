/*
 * Draws the seat map from BasketController's seats and the basket's items, and rebuilds the whole
 * map whenever the seats or the basket change. Opening the screen draws what is already known and
 * asks for fresh seat availability, which GetSeatsTask stores before redrawing. A tap sends one
 * add or remove request at a time, tracked in pendingSeat. SeatTask stores the returned basket, or
 * on failure restores the seat's selection; its onDone then clears pendingSeat and redraws. While
 * resumed, the activity is a basket listener, so any basket change also redraws the map.
 */
package sk.quavania.android.purchase.activities;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import sk.quavania.android.purchase.R;
import sk.quavania.android.purchase.app.Activity;
import sk.quavania.android.purchase.basket.Basket;
import sk.quavania.android.purchase.basket.BasketController;
import sk.quavania.android.purchase.basket.BasketItem;
import sk.quavania.android.purchase.basket.BasketUpdateListener;
import sk.quavania.android.purchase.entities.Performance.Performance;
import sk.quavania.android.purchase.entities.Performance.Sector;
import sk.quavania.android.purchase.entities.basket.ResponsePackObjects.VenueLayout.VenueLayoutSector;
import sk.quavania.android.purchase.entities.basket.ResponsePackObjects.VenueLayout.VenueLayoutSpecialPoint;
import sk.quavania.android.purchase.entities.basket.Seat;
import sk.quavania.library.Locality;
import sk.quavania.library.connection.Connection;
import sk.quavania.library.connection.Request;
import sk.quavania.library.connection.Response;
import sk.quavania.library.connection.ResponseObject;
import sk.quavania.library.connection.ResultStatus;

/**
 * The seat map: the venue's seats by sector and row, coloured by price category, with taken and
 * selected seats told apart. A tap adds a free seat to the basket or removes a selected one.
 */
public class BuyTicketsSeatSelectorActivity extends Activity implements BasketUpdateListener {

	private static final String KEY_PERFORMANCE = "performance";
	/**
	 * Three codes let onResponse tell the seat list apart from seat changes; add and remove both
	 * go to SeatTask.
	 */
	private static final int REQUEST_CODE_GET_SEATS = 371;
	private static final int REQUEST_CODE_ADD_SEAT = 372;
	private static final int REQUEST_CODE_REMOVE_SEAT = 373;

	private Performance performance;
	private LinearLayout seatMap;
	/** The seat whose request runs; one at a time. */
	private Seat pendingSeat;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		performance = getIntent().getParcelableExtra(KEY_PERFORMANCE);
		setContentView(R.layout.buy_tickets_seat_selector_activity);
		seatMap = findViewById(R.id.seat_map);
		findViewById(R.id.seat_selector_done).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// Drawn first from what BasketController already has, and drawn again when the fresh
		// availability arrives.
		showSeats();
		makeRequest(BasketController.createRequestGetSeats(performance, REQUEST_CODE_GET_SEATS));
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Registered only between resume and pause, so basket changes made while paused are not
		// drawn until the next redraw.
		BasketController.addBasketUpdateListener(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		BasketController.removeBasketUpdateListener(this);
	}

	@Override
	public void onBasketUpdate(Basket basket) {
		showSeats();
	}

	/**
	 * One block per sector with seats, one line per row, named after the row's special point.
	 */
	private void showSeats() {
		// Every call rebuilds the map from scratch, so the current availability and basket always
		// decide how each seat looks.
		seatMap.removeAllViews();
		for (Sector sector : performance.getSectors()) {
			ArrayList<Seat> seats = BasketController.getSeatsBySector(sector);
			if (seats == null || seats.isEmpty()) {
				continue;
			}
			TextView sectorName = new TextView(this);
			sectorName.setText(sector.getName());
			sectorName.setTypeface(Typeface.DEFAULT_BOLD);
			seatMap.addView(sectorName);
			for (VenueLayoutSpecialPoint rowPoint : BasketController.getSpecialPointForSector(sector)) {
				LinearLayout row = new LinearLayout(this);
				row.setGravity(Gravity.CENTER_VERTICAL);
				TextView rowName = new TextView(this);
				rowName.setText(getString(R.string.buy_tickets_seat_selector_row).replace("{row}", rowPoint.getRowName()));
				row.addView(rowName);
				for (Seat seat : seats) {
					// Seats join a row when their row names are equal; a seat whose row matches no
					// special point of its sector is not drawn.
					if (rowPoint.getRowName().equals(seat.getRow())) {
						row.addView(createSeatView(seat));
					}
				}
				seatMap.addView(row);
			}
		}
	}

	private View createSeatView(final Seat seat) {
		TextView view = new TextView(this);
		int size = getResources().getDimensionPixelSize(R.dimen.seat_size);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
		// setMargins takes pixels, so seats are 2 px apart at any density; width and height both
		// come from seat_size.
		params.setMargins(2, 2, 2, 2);
		view.setLayoutParams(params);
		view.setGravity(Gravity.CENTER);
		view.setText(seat.getLabel());
		view.setTag(seat);
		// Basket membership wins over availability: a seat in the basket is drawn as selected even
		// when isAvailable() is false, a free seat keeps its price colour, and any other seat is
		// drawn as taken.
		boolean inBasket = BasketController.getBasket() != null && BasketController.getBasket().getBasketItemBySeat(seat) != null;
		if (inBasket) {
			view.setBackgroundColor(getResources().getColor(R.color.seat_selected, null));
			view.setTextColor(getResources().getColor(R.color.seat_selected_text, null));
			view.setTypeface(Typeface.DEFAULT_BOLD);
		} else if (seat.isAvailable()) {
			view.setBackgroundColor(seat.getColor());
			view.setTextColor(getResources().getColor(R.color.seat_selected_text, null));
		} else {
			view.setBackgroundColor(getResources().getColor(R.color.seat_taken, null));
			view.setTextColor(getResources().getColor(R.color.seat_taken_text, null));
		}
		view.setSelected(inBasket);
		// A taken seat that is not in the basket is disabled and gets no clicks.
		view.setEnabled(inBasket || seat.isAvailable());
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onSeatClick(seat);
			}
		});
		return view;
	}

	private void onSeatClick(Seat seat) {
		// Taps are ignored while a seat request is running; pendingSeat is set only when a request
		// is actually sent.
		if (pendingSeat != null) {
			return;
		}
		// A seat in the basket is removed, a free seat is added, and a taken seat not in the
		// basket does nothing.
		BasketItem basketItem = BasketController.getBasket().getBasketItemBySeat(seat);
		Request request;
		if (basketItem != null) {
			request = BasketController.createRequestRemoveBasketItem(basketItem, REQUEST_CODE_REMOVE_SEAT);
		} else if (seat.isAvailable()) {
			request = BasketController.createRequestAddSeat(seat, REQUEST_CODE_ADD_SEAT);
		} else {
			return;
		}
		pendingSeat = seat;
		makeRequest(request);
	}

	@Override
	public void onResponse(Response response) {
		if (response.getRequest().getRequestCode() == REQUEST_CODE_GET_SEATS) {
			new GetSeatsTask(response).run();
		} else {
			new SeatTask(response).run();
		}
	}

	public static void start(Fragment fragment, Performance performance, Locality locality, int requestCode) {
		Intent intent = new Intent(fragment.getActivity(), BuyTicketsSeatSelectorActivity.class);
		intent.putExtra(KEY_PERFORMANCE, performance);
		fragment.startActivityForResult(intent, requestCode);
	}

	private class GetSeatsTask extends Connection.ResponseTask {

		GetSeatsTask(Response response) {
			super(response);
		}

		@Override
		protected void onResultOk(ResponseObject content) {
			// The returned object is a VenueLayoutSector array, and its availability is stored
			// before the map is redrawn.
			BasketController.updateSeatsAvailableStatus((VenueLayoutSector[]) content.getReturnedObject());
			showSeats();
		}
	}

	/**
	 * A refused change puts the seat's selection back and reloads who holds which seat.
	 */
	private class SeatTask extends Connection.ResponseTask {

		SeatTask(Response response) {
			super(response);
		}

		@Override
		protected void onResultOk(ResponseObject content) {
			// Listeners, this activity among them while resumed, redraw from the updated basket.
			BasketController.updateBasket(content.getReturnedObject());
		}

		@Override
		protected void onConnectionError() {
			undoSeatChange();
			showError(R.string.dialog_error_title, R.string.dialog_error_connection_error);
		}

		@Override
		protected boolean onError(int result) {
			undoSeatChange();
			showError(R.string.dialog_error_title, getResultStatus() == ResultStatus.Reservation_MaxSeats_Achieved
					? R.string.buy_ticket_error_text_Reservation_MaxSeats_Achieved : R.string.dialog_error_text);
			// After any refused change the seat list is fetched again, so the map is redrawn from
			// current availability.
			makeRequest(BasketController.createRequestGetSeats(performance, REQUEST_CODE_GET_SEATS));
			return true;
		}

		private void undoSeatChange() {
			// A failed remove marks the seat selected and puts it back in the selected list; a
			// failed add unselects it and drops it from that list.
			boolean selected = response.getRequest().getRequestCode() == REQUEST_CODE_REMOVE_SEAT;
			pendingSeat.setSelected(selected);
			if (selected) {
				BasketController.getSelectedSeats().add(pendingSeat);
			} else {
				BasketController.getSelectedSeats().remove(pendingSeat);
			}
		}

		@Override
		protected void onDone() {
			// Clearing pendingSeat lets the next tap through.
			pendingSeat = null;
			showSeats();
		}
	}
}
