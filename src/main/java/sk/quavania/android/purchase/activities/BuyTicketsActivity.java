/*
 * Runs the ticket purchase screen for one performance by chaining three server calls: it loads the
 * performance, then the venue seat layout, then empties the basket. Each reply is fed into a
 * BasketController.InitBuilder. showContent is called again after every reply and reads the
 * requested/received flags to pick the next step, so the calls always go out in that order. Once
 * all three have answered, the builder is built and one fragment per BuyTicketsSection is added;
 * those fragments call back to log in and to send the buy request. If the basket expires, every
 * flag is cleared and the chain restarts. A web-only or not-yet-normal performance is handed to
 * the wait-for-sell dialog activity instead.
 */
package sk.quavania.android.purchase.activities;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import java.util.ArrayList;

import sk.quavania.android.purchase.R;
import sk.quavania.android.purchase.QuavaniaPurchase;
import sk.quavania.android.purchase.app.Activity;
import sk.quavania.android.purchase.basket.BasketController;
import sk.quavania.android.purchase.basket.BasketControllerInitListener;
import sk.quavania.android.purchase.basket.BasketInvalidListener;
import sk.quavania.android.purchase.basket.BuyBasketContentHolder;
import sk.quavania.android.purchase.entities.Event.Event;
import sk.quavania.android.purchase.entities.Performance.Performance;
import sk.quavania.android.purchase.entities.Performance.PerformanceCurrentState;
import sk.quavania.android.purchase.entities.Ticketing.QuickbuyResponse;
import sk.quavania.android.purchase.entities.basket.ResponsePackObjects.RemoveBasketResponse;
import sk.quavania.android.purchase.entities.basket.ResponsePackObjects.VenueLayout.VenueLayoutSector;
import sk.quavania.android.purchase.fragments.BuyTickets.BuyTicketsSection;
import sk.quavania.android.purchase.fragments.BuyTickets.sections.BuyTicketsSectionFragment;
import sk.quavania.library.Locality;
import sk.quavania.library.QuavaniaLibrary;
import sk.quavania.library.connection.Connection;
import sk.quavania.library.connection.Request;
import sk.quavania.library.connection.Response;
import sk.quavania.library.connection.ResponseObject;
import sk.quavania.library.connection.ResponseTransaction;
import sk.quavania.library.connection.ResultStatus;
import sk.quavania.library.ui.dialog.ConfirmDialog;
import sk.quavania.library.ui.dialog.ErrorDialog;
import sk.quavania.library.ui.widget.Toast;
import sk.quavania.library.utils.Const;

/**
 * Activity for performing of buy basket.
 */
public class BuyTicketsActivity extends Activity implements
	BuyTicketsSectionFragment.BuyTicketsSectionFragmentCallback, BasketInvalidListener
{
	/**
	 * These keys are shared by the launching Intent extras and the saved instance state, so
	 * restoreData reads both sources with the same constants.
	 */
	private static final String KEY_PERFORMANCE = "perfomance";
	private static final String KEY_PERFORMANCE_ID = "perfomanceId";
	private static final String KEY_LOCALITY = "locality";
	private static final String KEY_VENUE_ID = "venueId";
	private static final String KEY_OPEN_BROWSER_FOR_PAY_REQUESTED = "openBrowserForPayRequested";
	
	/**
	 * {IdPerformance} is replaced in createRequestPerformance, and locality and an optional
	 * frontid are appended as URL params; for example, id 42 gives
	 * ".../quickpurchasedetail/42?purpose=www&includeEmptySectors=true" plus those params.
	 */
	private static final String URL_GET_PERFORMANCE = Const.SERVER + "performance/quickpurchasedetail/{IdPerformance}?purpose=www&includeEmptySectors=true";
	private static final int REQUEST_CODE_GET_PERFORMANCE = 343;
	
	private static final String URL_GET_SEATS = Const.SERVER + "venue/SimpleVenue/{IdVenue}/{IdPerformance}";
	private static final int REQUEST_CODE_GET_SEATS = 344;
	
	private static final String URL_REMOVE_BASKET = Const.SERVER + "basket/EmptyBasket";
	/**
	 * The basket clear sent from onBack also uses this code, so its reply is handled by
	 * ClearBasketAtStartTask like the clear at start.
	 */
	private static final int REQUEST_CODE_CLEAR_BASKET_AT_START = 345;
	/**
	 * onResponse has no case for this code, so the leave-queue reply falls through to the default
	 * branch and is ignored.
	 */
	private static final int REQUEST_CODE_LEAVE_QUEUE = 111;
	
	private static final int REQUEST_CODE_BUY_BASKET = 355;
	/**
	 * This is an activity result code, not a request code; the payment browser activity is started
	 * with it, and its result finishes this screen.
	 */
	private static final int REQUEST_CODE_PAY_BANK = 123;
	private static final int REQUEST_CODE_BUY_RESULT = 223;
	
	protected static final int REQUEST_CODE_LOGIN = 724;
	
	private static final int REQUEST_CODE_TRANSACTION = 100;
	/**
	 * Activity result code for the wait-for-sell dialog; an OK result relaunches this activity
	 * with the same ids.
	 */
	private static final int REQUEST_CODE_WAIT_FOR_SELL = 742;
	
	private int performanceId;
	private Locality locality;
	private int venueId;
	private Performance performance;
	/**
	 * Collects locality, performance, event, seat layout and the basket-clear reply as they
	 * arrive; build is only called from startPurchasing, after all three replies are in.
	 */
	private BasketController.InitBuilder basketControllerInitBuilder;

	private ArrayList<BuyTicketsSection> buyTicketsSections = new ArrayList<BuyTicketsSection>();
	/**
	 * Filled in the same order as buyTicketsSections and walked by performBuyBasket;
	 * removeSections empties it, so a reset does not leave stale fragments in it.
	 */
	private ArrayList<BuyTicketsSectionFragment> buyTicketsSectionFragments = new ArrayList<BuyTicketsSectionFragment>();
	
	private boolean openBrowserForPayRequested;
	/**
	 * Each Requested flag is set when a call is sent and each Received flag when it succeeds.
	 * Error handlers clear the Requested flag so that a reload through showContent sends that call
	 * again. None of these flags is saved, so a recreated activity reruns the whole chain.
	 */
	private boolean clearBasketRequested;
	private boolean clearBasketReceived;
	private boolean requested;
	private boolean getPerformanceRequested;
	private boolean getSeatsRequested;
	private boolean getPerformanceReceived;
	private boolean getSeatsReceived;
	
	
	/**
	 * restoreData must run before showContent, which reads locality and performanceId.
	 * setContentView must also come first, because showOpaqueLoading looks up the loading views.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		restoreData(savedInstanceState);
		setContentView(R.layout.buy_tickets_activity_layout);
		showContent();
	}
	
	
	
	/**
	 * Saved state takes precedence over the Intent. The locality string must be an enum name,
	 * since Locality.valueOf throws on null or unknown names; the start methods always store
	 * locality.name(). None of the start methods puts KEY_PERFORMANCE, so on a normal launch
	 * performance stays null until GetPerformanceTask sets it.
	 */
	private void restoreData(Bundle savedInstanceState)
	{
		if(savedInstanceState != null)
		{
			performance = savedInstanceState.getParcelable(KEY_PERFORMANCE);
			performanceId = savedInstanceState.getInt(KEY_PERFORMANCE_ID);
			locality = Locality.valueOf(savedInstanceState.getString(KEY_LOCALITY));
			venueId = savedInstanceState.getInt(KEY_VENUE_ID);
			openBrowserForPayRequested = savedInstanceState.getBoolean(KEY_OPEN_BROWSER_FOR_PAY_REQUESTED);
		}
		else if((getIntent() != null) && (getIntent().getExtras() != null))
		{
			performanceId = getIntent().getExtras().getInt(KEY_PERFORMANCE_ID);
			locality = Locality.valueOf(getIntent().getExtras().getString(KEY_LOCALITY));
			venueId = getIntent().getExtras().getInt(KEY_VENUE_ID);
			performance = getIntent().getExtras().getParcelable(KEY_PERFORMANCE);
		}
	}
	
	
	
	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putParcelable(KEY_PERFORMANCE, performance);
		outState.putInt(KEY_PERFORMANCE_ID, performanceId);
		// Stored as the enum name so that Locality.valueOf in restoreData can rebuild it.
		outState.putString(KEY_LOCALITY, locality.name());
		outState.putInt(KEY_VENUE_ID, venueId);
		outState.putBoolean(KEY_OPEN_BROWSER_FOR_PAY_REQUESTED, openBrowserForPayRequested);
	}
	
	
	
	/**
	 * The expiry listener is registered only while the activity is in the foreground; onPause
	 * removes it. Expiry that happened while paused is caught here by polling and leads to a full
	 * reset, while an invalid basket closes the screen.
	 */
	@Override
	protected void onResume()
	{
		super.onResume();
		
		BasketController.setBasketExpiredListener(this);
		if(BasketController.isBasketExpired())
		{
			resetActivity();
		}
		else if(BasketController.isInvalid())
		{
			finish();
			return;
		}
	}
	
	
	
	@Override
	protected void onPause()
	{
		super.onPause();
		
		BasketController.setBasketExpiredListener(null);
	}
	
	
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		
		// Drops the basket controller state when this screen goes away, so a later purchase starts
		// from a fresh controller.
		BasketController.clear();
	}
	
	
	
	/**
	 * Returning true consumes the back press and keeps the screen open behind the confirm dialog;
	 * only a non-empty basket asks for confirmation. Both paths send the leave-queue request.
	 */
	@Override
	public boolean onBack()
	{
		if((BasketController.getBasket() != null) && !BasketController.getBasket().getBasketItems().isEmpty())
		{
			ConfirmDialog confirmDialog = new ConfirmDialog();
			
			confirmDialog.setTitle(getString(R.string.basket_info_dialog_out_from_buy_title));
			confirmDialog.setMessage(getString(R.string.basket_info_dialog_out_from_buy_text));
			
			confirmDialog.setConfirmDialogListener(new ConfirmDialog.ConfirmDialogListener()
			{
				@Override
				public void onConfirm()
				{
					makeRequest(BasketController.createRequestLeaveQueue(performance, REQUEST_CODE_LEAVE_QUEUE));
					// The clear request is built first: it names the basket that clear() forgets.
					requestClearBasket();
					BasketController.clear();
					finish();
				}
				
				@Override
				public void onCancel()
				{
				}
			});
			
			confirmDialog.show(getSupportFragmentManager());
			
			return true;
		}
		makeRequest(BasketController.createRequestLeaveQueue(performance, REQUEST_CODE_LEAVE_QUEUE));
		return super.onBack();
	}
	
	
	
	/**
	 * Acts as a step machine that moves forward one stage per reply. First call: the builder is
	 * created, the opaque loading is shown and the performance request is sent. After the
	 * performance reply: seats are requested. After the seats reply: the basket is cleared. After
	 * the clear reply: purchasing starts or the wait dialog opens.
	 */
	private void showContent()
	{
		if(!requested)
		{
			basketControllerInitBuilder = new BasketController.InitBuilder();
			basketControllerInitBuilder.set(locality);
			// A reload that resumes after the performance step keeps the performance received.
			basketControllerInitBuilder.set(performance);
			
			requested = true;
			showOpaqueLoading();
		}
		
		if(!getPerformanceRequested)
		{
			performRequestGetPerformance();
		}
		// With venueId 0, performRequestGetSeats marks seats received without sending anything, so
		// this same call goes straight on to the basket clear below.
		if(!getSeatsRequested && getPerformanceReceived)
		{
			performRequestGetSeats();
		}
		// The event is only available once the performance has arrived, because GetPerformanceTask
		// attaches it; this is why it is set on the builder at this step.
		if(getPerformanceReceived && getSeatsReceived && !clearBasketRequested)
		{
			basketControllerInitBuilder.set(performance.getEvent());
			requestClearBasket();
		}
		if(getPerformanceReceived && getSeatsReceived && clearBasketReceived)
		{
			// Only a performance that is not web-only and whose state is Normal can be bought
			// here; every other case goes to the wait-for-sell dialog, whose result is handled in
			// onActivityResult.
			if(!performance.isWebPurchaseOnly() && (performance.getCurrentState() == PerformanceCurrentState.Normal))
			{
				startPurchasing();
			}
			else
			{
				BuyTicketsWaitForSellDialogActivity.start(this, performance, REQUEST_CODE_WAIT_FOR_SELL);
				return;
			}
		}
	}
	
	
	
	private void performRequestGetPerformance()
	{
		Request request = createRequestPerformance();
		makeRequest(request);
		// The flag is set after makeRequest; showContent checks it so that later re-entries do not
		// send the request again.
		getPerformanceRequested = true;
	}
	
	
	
	/**
	 * A null request (venueId 0) counts as received, so no seat layout is set on the builder in
	 * that case.
	 */
	private void performRequestGetSeats()
	{
		Request request = createRequestSeats();
		if(request != null)
		{
			makeRequest(request);
			getSeatsRequested = true;
		}
		else
		{
			getSeatsReceived = true;
		}
	}
	
	
	
	private void startPurchasing()
	{
		// build reports back through the listener. Only then are the expiry listener registered,
		// the section fragments added and the loading overlays removed.
		basketControllerInitBuilder.build(new BasketControllerInitListener()
		{
			@Override
			public void onInitFinished()
			{
				BasketController.setBasketExpiredListener(BuyTicketsActivity.this);
				invalidateSections();
				hideLoadings();
			}
		});
	}
	
	
	
	private Request createRequestPerformance()
	{
		String url = URL_GET_PERFORMANCE.replace("{IdPerformance}", String.valueOf(performanceId));
		Request request = new Request(url, Performance.class);
		request.addUrlParam("locality", locality.getServerParam());
		// frontid is sent only when a queue id is set; GetPerformanceTask stores that id from the
		// performance reply.
		if(QuavaniaPurchase.get().getQueueId() != 0)
		{
			request.addUrlParam("frontid", String.valueOf(QuavaniaPurchase.get().getQueueId()));
		}
		request.setRequestCode(REQUEST_CODE_GET_PERFORMANCE);
		return request;
	}
	
	
	
	/**
	 * Returns null when venueId is 0, meaning there is no venue to load.
	 */
	private Request createRequestSeats()
	{
		if(venueId != 0)
		{
			String url = URL_GET_SEATS.replace("{IdVenue}", String.valueOf(venueId)).replace("{IdPerformance}", String.valueOf(performanceId));
			Request request = new Request(url, VenueLayoutSector[].class);
			request.setRequestCode(REQUEST_CODE_GET_SEATS);
			request.addUrlParam("locality", locality.getServerParam());
			// pseudoUserGuid is added only for a user who is not an active app user and whose
			// basket already carries a guid.
			if(!QuavaniaLibrary.get().isActiveAppUser() && (BasketController.getBasket() != null) && (BasketController.getBasket().getPseudoUserGuid() != null))
			{
				request.addUrlParam("pseudoUserGuid", BasketController.getBasket().getPseudoUserGuid());
			}
			if(QuavaniaPurchase.get().getQueueId() != 0)
			{
				request.addUrlParam("frontid", String.valueOf(QuavaniaPurchase.get().getQueueId()));
			}
			return request;
		}
		else
		{
			return null;
		}
	}
	
	
	
	private void requestClearBasket()
	{
		// The flag is set before sending so that a re-entry into showContent before the reply does
		// not send a second clear.
		clearBasketRequested = true;
		Request request = new Request(URL_REMOVE_BASKET, RemoveBasketResponse.class);
		request.setRequestCode(REQUEST_CODE_CLEAR_BASKET_AT_START);
		request.addUrlParam("locality", locality.getServerParam());
		if(!QuavaniaLibrary.get().isActiveAppUser() && (BasketController.getBasket() != null) && (BasketController.getBasket().getPseudoUserGuid() != null))
		{
			request.addUrlParam("pseudoUserGuid", BasketController.getBasket().getPseudoUserGuid());
		}
		if(QuavaniaPurchase.get().getQueueId() != 0)
		{
			request.addUrlParam("frontid", String.valueOf(QuavaniaPurchase.get().getQueueId()));
		}
		makeRequest(request);
	}
	
	
	
	private void requestBuyBasket(BuyBasketContentHolder buyBasketContentHolder)
	{
		Request request = BasketController.createBuyBasketRequest(buyBasketContentHolder.getContent(), REQUEST_CODE_BUY_BASKET);
		// A reservation id of 0 means none, so the parameter is left out.
		if(BasketController.getBasket().getReservationId() != 0)
		{
			request.addUrlParam("tmpIDRezervacia", String.valueOf(BasketController.getBasket().getReservationId()));
		}
		
		// The email travels in the request extras so that BuyBasketTask can read it back from
		// response.getRequest() when the reply arrives.
		Bundle extras = new Bundle();
		extras.putString("email", buyBasketContentHolder.getEmail());
		request.setExtras(extras);
		makeRequest(request);
		showSemitransparentLoading();
	}
	
	
	
	private void invalidateSections()
	{
		prepareSections();
		addSectionsFragments();
	}
	
	
	
	/**
	 * Every BuyTicketsSection value is used, in declaration order, which sets the order of the
	 * fragments on screen.
	 */
	private void prepareSections()
	{
		buyTicketsSections.clear();
		
		for(BuyTicketsSection section : BuyTicketsSection.values())
		{
			buyTicketsSections.add(section);
		}
	}
	
	
	
	private void addSectionsFragments()
	{
		for(BuyTicketsSection eventSection : buyTicketsSections)
		{
			addSectionsFragment(eventSection);
		}
	}
	
	
	
	private void addSectionsFragment(BuyTicketsSection eventSection)
	{
		// A fragment is looked up by its tag "eventSection_" plus the section name, so one the
		// fragment manager already holds is reused rather than added twice.
		BuyTicketsSectionFragment frag = (BuyTicketsSectionFragment) getSupportFragmentManager().findFragmentByTag("eventSection_" + eventSection.name());
		if(frag == null)
		{
			frag = eventSection.getInstance();
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			ft.add(R.id.sections_holder, frag, "eventSection_" + eventSection.name());
			ft.commit();
		}
		buyTicketsSectionFragments.add(frag);
		// refresh is called right after commit, which the fragment manager applies asynchronously.
		frag.refresh();
	}
	
	
	
	/**
	 * All tracked fragments are removed in one transaction, then both lists are emptied so that
	 * invalidateSections can rebuild them.
	 */
	private void removeSections()
	{
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		for(BuyTicketsSectionFragment sectionFragment : buyTicketsSectionFragments)
		{
			ft.remove(sectionFragment);
		}
		ft.commit();
		buyTicketsSections.clear();
		buyTicketsSectionFragments.clear();
	}
	
	
	
	/**
	 * Only expiry keeps the screen usable, by showing a dialog and restarting the load chain;
	 * every other reason goes to showError.
	 */
	@Override
	public void onBasketInvalid(BasketInvalidListener.BasketInvalidReason invalidReason)
	{
		if(invalidReason == BasketInvalidListener.BasketInvalidReason.expired)
		{
			ErrorDialog dialog = new ErrorDialog();
			dialog.setTitle(getString(invalidReason.getDefaultTitleResId()));
			dialog.setMessage(getString(invalidReason.getDefaultTextResId()));
			dialog.show(getSupportFragmentManager());
			
			resetActivity();
		}
		else if(invalidReason == BasketInvalidListener.BasketInvalidReason.seatFromDifferentPerformance)
		{
			showError(invalidReason.getDefaultTitleResId(), invalidReason.getDefaultTextResId(), true);
		}
		else
		{
			showError(R.string.error_title, R.string.basket_info_dialog_invalid_basket_unknown_error, true);
		}
	}
	
	
	
	/**
	 * Clearing requested makes showContent create a new builder and show the opaque loading again.
	 * The other flags send it back to the performance request, so the whole chain reruns.
	 */
	private void resetActivity()
	{
		removeSections();
		clearBasketRequested = false;
		clearBasketReceived = false;
		requested = false;
		getPerformanceRequested = false;
		getSeatsRequested = false;
		getPerformanceReceived = false;
		getSeatsReceived = false;
		showContent();
	}
	
	
	
	@Override
	public Performance getPerformance()
	{
		return performance;
	}
	
	
	
	@Override
	public void performLogin()
	{
		// QuavaniaPurchase decides which login activity is started; both are started with
		// REQUEST_CODE_LOGIN.
		if(QuavaniaPurchase.get().useNativeLogin())
		{
			QuavaniaLoginWaitingDialogActivity.start(this, REQUEST_CODE_LOGIN);
		}
		else
		{
			QuavaniaLoginDialogActivity.start(this, REQUEST_CODE_LOGIN);
		}
	}
	
	
	
	/**
	 * Runs two passes over the section fragments. If any fragment returns false from
	 * onPrepareBuyBasket, the buy is aborted without a request. Otherwise the holder gets the
	 * basket pay option and the first pickup type of the performance, each fragment adds its
	 * content, and the request is sent. The performance must therefore have at least one pickup
	 * type.
	 */
	@Override
	public void performBuyBasket()
	{
		if((BasketController.getBasket() != null) && !BasketController.getBasket().getBasketItems().isEmpty())
		{
			for(BuyTicketsSectionFragment frag : buyTicketsSectionFragments)
			{
				if(!frag.onPrepareBuyBasket())
				{
					return;
				}
			}
			
			BuyBasketContentHolder buyBasketContentHolder = new BuyBasketContentHolder();
			buyBasketContentHolder.setCardPayOptionId(String.valueOf(BasketController.getBasket().getPayOption().getID()));
			buyBasketContentHolder.setPickupTypeId(String.valueOf(BasketController.getPerformance().getPickupTypes().get(0).getID()));
			
			for(BuyTicketsSectionFragment frag : buyTicketsSectionFragments)
			{
				frag.onPrepareBuyTicketsRequest(buyBasketContentHolder);
			}
			
			requestBuyBasket(buyBasketContentHolder);
		}
		else
		{
			Toast.makeInfoText(getContext(), R.string.buy_ticket_error_buy_empty_basket).show();
		}
	}
	
	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		
		// The payment flow ends this screen whatever result code comes back.
		if(requestCode == REQUEST_CODE_PAY_BANK)
		{
			finish();
		}
		else if(requestCode == REQUEST_CODE_WAIT_FOR_SELL)
		{
			// On OK a fresh instance is started with the same locality and ids, so the load chain
			// runs again; this instance finishes in either case.
			if(resultCode == RESULT_OK)
			{
				start(this, locality, performanceId, venueId);
			}
			finish();
		}
	}
	
	
	
	/**
	 * No Performance object is passed; the activity loads it itself using performanceId.
	 */
	public static final void start(android.app.Activity activity, Locality locality, int performanceId, int venueId)
	{
		Intent intent = new Intent(activity, BuyTicketsActivity.class);
		intent.putExtra(KEY_PERFORMANCE_ID, performanceId);
		intent.putExtra(KEY_VENUE_ID, venueId);
		intent.putExtra(KEY_LOCALITY, locality.name());
		activity.startActivity(intent);
	}
	
	
	
	public static final void start(Fragment fragment, Locality locality, int performanceId, int venueId)
	{
		Intent intent = new Intent(fragment.getActivity(), BuyTicketsActivity.class);
		intent.putExtra(KEY_PERFORMANCE_ID, performanceId);
		intent.putExtra(KEY_VENUE_ID, venueId);
		intent.putExtra(KEY_LOCALITY, locality.name());
		fragment.startActivity(intent);
	}
	
	
	
	public static final void start(android.app.Activity activity, Event event, Performance performance)
	{
		// Locality comes from the event, and the venue id from the performance's venue.
		start(activity, event.getLocality(), performance.getID(), performance.getVenue().getID());
	}
	
	
	
	/**
	 * The simple event's id is sent as the performance id, and locality comes from the global
	 * QuavaniaPurchase setting rather than from the event.
	 */
	public static void start(android.app.Activity activity, sk.quavania.android.purchase.entities.simple.Event event)
	{
		Intent intent = new Intent(activity, BuyTicketsActivity.class);
		intent.putExtra(KEY_PERFORMANCE_ID, event.getId());
		intent.putExtra(KEY_VENUE_ID, event.getVenue().getId());
		intent.putExtra(KEY_LOCALITY, QuavaniaPurchase.get().getLocality().name());
		activity.startActivity(intent);
	}
	
	
	
	/**
	 * Dispatches replies by request code to the matching task, which runs synchronously; codes
	 * without a case, such as leave-queue, are ignored.
	 */
	public void onResponse(Response response)
	{
		int requestCode = response.getRequest().getRequestCode();
		switch(requestCode)
		{
			case REQUEST_CODE_GET_PERFORMANCE:
			{
				new GetPerformanceTask(response).run();
				break;
			}
			case REQUEST_CODE_GET_SEATS:
			{
				new GetSeatsTask(response).run();
				break;
			}
			case REQUEST_CODE_CLEAR_BASKET_AT_START:
			{
				new ClearBasketAtStartTask(response).run();
				break;
			}
			case REQUEST_CODE_BUY_BASKET:
			{
				new BuyBasketTask(response).run();
				break;
			}
			default:
			{
				break;
			}
		}
	}
	
	
	
	@Override
	public void onResponseTransaction(ResponseTransaction responseTransaction)
	{
		super.onResponseTransaction(responseTransaction);
		
		int requestCode = responseTransaction.getRequestTransaction().getRequestCode();
		// No transaction codes are handled here, so any transaction reply that reaches this point
		// throws.
		switch(requestCode)
		{
			default:
			{
				throw new RuntimeException("Unknown request code for request transaction");
			}
		}
	}
	
	
	
	/**
	 * The semitransparent overlay covers the loaded content during the buy request, while the
	 * opaque one hides the screen during the initial load; showing one always hides the other.
	 */
	private void showSemitransparentLoading()
	{
		findViewById(R.id.loading_transparent).setVisibility(View.VISIBLE);
		findViewById(R.id.loading_opaque).setVisibility(View.GONE);
	}
	
	
	
	private void hideSemitransparentLoading()
	{
		findViewById(R.id.loading_transparent).setVisibility(View.GONE);
	}
	
	
	
	private void showOpaqueLoading()
	{
		findViewById(R.id.loading_opaque).setVisibility(View.VISIBLE);
		findViewById(R.id.loading_transparent).setVisibility(View.GONE);
	}
	
	
	
	private void hideOpaqueLoading()
	{
		findViewById(R.id.loading_opaque).setVisibility(View.GONE);
	}
	
	
	
	private void hideLoadings()
	{
		hideSemitransparentLoading();
		hideOpaqueLoading();
	}
	
	
	
	@Override
	public void showConnectionError()
	{
		super.showConnectionError();
		// The overlays are hidden so that the error view is visible; the same applies to
		// showErrorView below.
		hideLoadings();
	}
	
	
	
	@Override
	public void showErrorView()
	{
		super.showErrorView();
		hideLoadings();
	}
	
	
	
	@Override
	public void connectionErrorReload()
	{
		super.connectionErrorReload();
		hideConnectionError();
		// showContent resumes at the first step whose Requested flag an error handler cleared;
		// steps that already succeeded are not sent again.
		showContent();
	}
	
	
	
	@Override
	public void errorReload()
	{
		super.errorReload();
		hideErrorView();
		showContent();
	}
	
	
	
	/**
	 * Handles the performance reply: it stores the performance, attaches an Event built from its
	 * fields, and decides whether the chain goes on or the wait dialog takes over.
	 */
	private class GetPerformanceTask extends Connection.ResponseTask
	{
		public GetPerformanceTask(Response response)
		{
			super(response);
		}
		
		
		
		@Override
		protected void onResultOk(ResponseObject content)
		{
			super.onResultOk(content);
			
			performance = (Performance) content.getReturnedObject();
			
			Event event = new Event();
			event.setLocality(locality);
			event.setId(performance.getEventOutId());
			event.setName(performance.getEventName());
			performance.setEvent(event);
			performance.setLocality(locality);
			
			// The stored queue id is what makes the later seat and basket requests add frontid.
			QuavaniaPurchase.get().setQueueId(performance.getQueueId());
			
			basketControllerInitBuilder.set(performance);
			
			getPerformanceReceived = true;
			// getPerformanceReceived is set before this branch, yet the WePrepare path does not
			// re-enter showContent, so the seat request is not sent.
			if(performance.getCurrentState() == PerformanceCurrentState.WePrepare)
			{
				BuyTicketsWaitForSellDialogActivity.start(BuyTicketsActivity.this, performance, REQUEST_CODE_WAIT_FOR_SELL);
			}
			else
			{
				showContent();
			}
		}
		
		
		
		@Override
		protected void onResultError(ResultStatus resultStatus)
		{
			super.onResultError(resultStatus);
			
			// An active front still returns a performance object, which is given the requested id,
			// the locality and the queue flag before being passed to the wait dialog.
			if(response.getResponseObject().getResultStatus() == ResultStatus.Performance_FrontActive)
			{
				Performance perf = (Performance) response.getResponseObject().getReturnedObject();
				perf.setID(performanceId);
				perf.setQueueActive(true);
				perf.setLocality(locality);
				
				QuavaniaPurchase.get().setQueueId(perf.getQueueId());
				BuyTicketsWaitForSellDialogActivity.start(BuyTicketsActivity.this, perf, REQUEST_CODE_WAIT_FOR_SELL);
			}
			else
			{
				BuyTicketsActivity.this.showErrorView();
				// Clearing requested and getPerformanceRequested lets errorReload resend the
				// performance request.
				requested = false;
				getPerformanceRequested = false;
			}
		}
		
		
		
		@Override
		protected void onConnectionError()
		{
			super.onConnectionError();
			
			BuyTicketsActivity.this.showConnectionError();
			requested = false;
			getPerformanceRequested = false;
		}
	}
	
	
	
	/**
	 * On success, sets the seat layout on the builder and moves the chain on; on any failure, it
	 * clears getSeatsRequested so that a reload requests seats again.
	 */
	private class GetSeatsTask extends Connection.ResponseTask
	{
		public GetSeatsTask(Response response)
		{
			super(response);
		}
		
		
		
		@Override
		protected void onResultOk(ResponseObject content)
		{
			super.onResultOk(content);
			
			VenueLayoutSector[] venueLayoutSectors = (VenueLayoutSector[]) content.getReturnedObject();
			basketControllerInitBuilder.set(venueLayoutSectors);
			getSeatsReceived = true;
			showContent();
		}
		
		
		
		@Override
		protected void onResultError(ResultStatus resultStatus)
		{
			super.onResultError(resultStatus);
			
			BuyTicketsActivity.this.showErrorView();
			requested = false;
			getSeatsRequested = false;
		}
		
		
		
		@Override
		protected void onConnectionError()
		{
			super.onConnectionError();
			
			BuyTicketsActivity.this.showConnectionError();
			requested = false;
			getSeatsRequested = false;
		}
	}
	
	
	
	/**
	 * A successful clear and a NoRecords reply both go through processValidRemoveBasketResponse;
	 * any other failure shows the error view and allows the clear to be resent.
	 */
	private class ClearBasketAtStartTask extends Connection.ResponseTask
	{
		public ClearBasketAtStartTask(Response response)
		{
			super(response);
		}
		
		
		
		@Override
		protected void onResultOk(ResponseObject content)
		{
			processValidRemoveBasketResponse();
		}
		
		
		
		@Override
		protected void onConnectionError()
		{
			super.onConnectionError();
			BuyTicketsActivity.this.showConnectionError();
			clearBasketRequested = false;
		}
		
		
		
		/**
		 * Returns true in both branches, after deciding whether the reply counts as a clear.
		 */
		protected boolean onError(int resultError)
		{
			// An empty basket is reported as NoRecords and counts as a successful clear
			if(getResultStatus() == ResultStatus.NoRecords)
			{
				processValidRemoveBasketResponse();
			}
			else
			{
				BuyTicketsActivity.this.showErrorView();
				clearBasketRequested = false;
			}
			return true;
		}
		
		
		
		private void processValidRemoveBasketResponse()
		{
			clearBasketReceived = true;
			// The reply object is taken from the response itself, so the NoRecords path reads it
			// the same way as the success path.
			RemoveBasketResponse basketResponse = (RemoveBasketResponse) response.getResponseObject().getReturnedObject();
			basketControllerInitBuilder.set(basketResponse);
			showContent();
		}
	}
	
	
	
	/**
	 * Handles the buy reply: on success it opens the payment page; on failure it shows a dialog;
	 * onDone hides the loading overlay in every case.
	 */
	private class BuyBasketTask extends Connection.ResponseTask
	{
		public BuyBasketTask(Response response)
		{
			super(response);
		}
		
		@Override
		protected void onResultOk(ResponseObject content)
		{
			QuickbuyResponse quickbuyResponse = (QuickbuyResponse) content.getReturnedObject();
			String email = response.getRequest().getExtras().getString("email");
			// The result screen intent is built now and handed to the browser activity along with
			// the pay URL; the browser activity's own result, with code PAY_BANK, finishes this
			// screen.
			Intent intent = BuyTicketsResultActivity.getIntent(BuyTicketsActivity.this, getPerformance(), quickbuyResponse, email);
			BuyTicketsOpenBrowserForPayActivity.start(BuyTicketsActivity.this, quickbuyResponse.getUrlToPay(), intent, REQUEST_CODE_PAY_BANK);
		}
		
		@Override
		protected void onConnectionError()
		{
			super.onConnectionError();
			BuyTicketsActivity.this.showError(R.string.dialog_error_title, R.string.dialog_error_connection_error);
		}
		
		protected boolean onError(int resultError)
		{
			// Reaching the seat limit gets its own message; every other result status shows the
			// generic error text.
			if(getResultStatus() == ResultStatus.Reservation_MaxSeats_Achieved)
			{
				BuyTicketsActivity.this.showError(R.string.dialog_error_title, R.string.buy_ticket_error_text_Reservation_MaxSeats_Achieved);
			}
			else
			{
				BuyTicketsActivity.this.showError(R.string.dialog_error_title, R.string.dialog_error_text);
			}
			return true;
		}
		
		@Override
		protected void onDone()
		{
			super.onDone();
			BuyTicketsActivity.this.hideLoadings();
		}
	}
}
