/*
 * Decides whether ticket buying for one performance may go on, shows why sale is not open yet, or
 * holds the user in a server-side queue until the server lets them through. showContent picks the
 * path on every resume, using the Performance taken from saved state or the launching intent. In
 * queue mode, requestQueuePosition and QueueGetPosition form a polling loop, and updateQueue's
 * countdown spaces out the polls. countdownTimer is shared by that loop and the sale-start
 * countdown, and onPause cancels it. RESULT_OK tells the caller to proceed. A leave request is
 * sent only when the activity finishes before the queue is passed. BuyTicketsQueueService is
 * started when the user leaves during a queue and stopped whenever the activity starts again.
 */
package sk.quavania.android.purchase.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import sk.quavania.android.purchase.R;
import sk.quavania.android.purchase.QuavaniaPurchase;
import sk.quavania.android.purchase.app.BuyTicketsQueueService;
import sk.quavania.android.purchase.app.CountdownTimer;
import sk.quavania.android.purchase.app.DialogActivity;
import sk.quavania.android.purchase.basket.BasketController;
import sk.quavania.android.purchase.entities.Performance.Performance;
import sk.quavania.android.purchase.entities.Performance.PerformanceCurrentState;
import sk.quavania.android.purchase.ui.dialog.PerformanceWebOnlyDialog;
import sk.quavania.library.connection.Connection;
import sk.quavania.library.connection.Request;
import sk.quavania.library.connection.Response;
import sk.quavania.library.connection.ResponseObject;
import sk.quavania.library.connection.ResultStatus;
import sk.quavania.library.ui.dialog.ConfirmDialog;
import sk.quavania.library.ui.widget.TextView;
import sk.quavania.library.utils.Utils;

public class BuyTicketsWaitForSellDialogActivity extends DialogActivity
{
	/**
	 * Key under which the Performance parcel travels in both the intent extras and the saved
	 * state; start, initData and onSaveInstanceState must use the same key.
	 */
	private static final String KEY_PERFORMANCE = "performance";

	/**
	 * The brace placeholders are swapped by plain string replacement in requestQueuePosition.
	 */
	private static final String URL_QUEUE_GET_POSITION = "https://static.{locality}.example/fronta.ashx?typ=3&idp={performanceId}&id={userQueueId}";
	/**
	 * These request codes let onResponse tell the polled position reply apart from the leave
	 * reply, which it ignores.
	 */
	private static final int REQUEST_CODE_QUEUE_GET_POSITION = 111;
	private static final int REQUEST_CODE_QUEUE_LEAVE = 112;

	/**
	 * performance stays null when neither saved state nor the intent carried one. queuePassed is
	 * set once the server lets the user through, so onDestroy does not leave a queue already
	 * passed.
	 */
	Performance performance;
	boolean queuePassed;

	private TextView queuePositionView;
	private View queueLoadingView;

	/**
	 * Holds whichever countdown is running, either the poll delay in queue mode or the sale-start
	 * countdown; onPause cancels and clears it, so each resume starts with none.
	 */
	CountdownTimer countdownTimer;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		initData(savedInstanceState);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		showContent();
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		// Paired with the start in onUserLeaveHint, this keeps the queue service running only
		// while the activity is out of view.
		BuyTicketsQueueService.stop(this);
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		leaveQueue();
	}

	private void leaveQueue()
	{
		// Only a real finish counts: a configuration change also destroys the activity, but
		// isFinishing is false then, so the queue place survives rotation.
		if(isFinishing() && performance != null && performance.isQueueActive() && !queuePassed)
			makeRequest(BasketController.createRequestLeaveQueue(performance, REQUEST_CODE_QUEUE_LEAVE));
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// Cancelling on pause stops polling and the sale countdown in the background. onResume
		// then rebuilds the screen through showContent, which requests a fresh position or starts
		// a new countdown.
		if(countdownTimer != null)
		{
			countdownTimer.cancel();
			countdownTimer = null;
		}
	}

	@Override
	public void onBackPressed()
	{
		// During a queue, back asks for confirmation instead of closing, because finishing gives
		// up the place in the queue.
		if(performance.isQueueActive())
			onLeaveQueueAttempt();
		else
			super.onBackPressed();
	}

	@Override
	protected void onUserLeaveHint()
	{
		super.onUserLeaveHint();

		// Pressing home or switching apps fires this hint, and the queue is handed to
		// BuyTicketsQueueService while the dialog is hidden.
		if(performance.isQueueActive())
		{
			startQueueService();
		}

	}

	private void showContent()
	{
		// With no performance there is nothing to show, so the dialog closes with the default
		// result.
		if(performance == null)
		{
			finish();
			return;
		}

		if(performance.isQueueActive())
		{
			// Touching outside must not dismiss the queue dialog, since that would finish it and
			// leave the queue.
			setFinishOnTouchOutside(false);
			showQueue();
			return;
		}

		// If sale is open and the performance can be bought in the app, no dialog is needed and
		// the caller may go on at once.
		if(!performance.isWebPurchaseOnly() && performance.getCurrentState() == PerformanceCurrentState.Normal)
		{
			setResult(RESULT_OK);
			finish();
			return;
		}

		switch(performance.getCurrentState())
		{
			case WePrepare:
				showContentStatusWePrepare();
				break;
			default:
				// The web-only dialog is shown when the performance can be bought only on the web
				// or only from the domain country; otherwise the generic layout is built from the
				// state's description resources.
				if(performance.isWebPurchaseOnly() || performance.getCurrentState() == PerformanceCurrentState.OnlyDomainCountry)
					showContentStatusWebOnly();
				else
					showContentStatusDefault();
				break;

		}

		// Every non-queue screen gets a close button that finishes without RESULT_OK.
		getCloseButton().setVisibility(View.VISIBLE);
		getCloseButton().setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				finish();
			}
		});
	}

	/**
	 * Interprets the raw position reply. A null body, "null" or "true 0" means passed, and "true
	 * 7" passes through canGo. "false 15" shows 15 and waits. "false -1", a non-numeric position
	 * or a reply not made of two parts closes without RESULT_OK.
	 */
	private class QueueGetPosition extends Connection.ResponseTask
	{

		public QueueGetPosition(Response response)
		{
			super(response);
		}

		@Override
		protected void onResultOk(ResponseObject content)
		{
			super.onResultOk(content);

			// Each comparison runs on the lower-cased, trimmed body, so "NULL " and " True 0"
			// match too.
			if(response.getResponse() == null || response.getResponse().toLowerCase().trim().equals("null"))
			{
				queuePassed = true;
				setResult(RESULT_OK);
				finish();
				return;
			}

			if(response.getResponse().toLowerCase().trim().equals("true 0"))
			{
				queuePassed = true;
				setResult(RESULT_OK);
				finish();
				return;
			}

			// Response has the form "<canGo> <position>"
			String[] responseParts = response.getResponse().toLowerCase().trim().split(" ");
			// The split uses a single space, so "false  15" with two spaces gives three parts and
			// closes the dialog.
			if(responseParts.length != 2)
			{
				// chyba v parovani, vsetko preco
				finish();
				return;
			}

			boolean canGo = false;
			int position = 0;
			try
			{
				// parseBoolean never throws, and any word other than "true" gives false. Only
				// Integer.valueOf can throw, with NumberFormatException, which this catch covers
				// as a subclass of IllegalArgumentException.
				canGo = Boolean.parseBoolean(responseParts[0]);
				position = Integer.valueOf(responseParts[1]);
			}
			catch(IllegalArgumentException e)
			{
				// chyba v parovani, vsetko preco
				finish();
				return;
			}

			if(canGo)
			{
				queuePassed = true;
				setResult(RESULT_OK);
				finish();
				return;
			}

			if(position < 0)
			{
				// chyba, vsetko preco
				finish();
			}
			else
			{

				// cakam po stopieri v rade
				updateQueue(position);

			}

		}

		@Override
		protected void onResultError(ResultStatus resultStatus)
		{
			// Server errors retry at once without the countdown delay, so repeated errors poll
			// back to back.
			super.onResultError(resultStatus);

			// Continue making requests !!!
			requestQueuePosition();
		}

		@Override
		protected void onConnectionError()
		{
			// Connection errors run only the base handling and schedule no new poll, so polling
			// stops until showContent runs again on a later resume.
			super.onConnectionError();
		}
	}

	private void startQueueService()
	{
		BuyTicketsQueueService.start(this, performance);
	}

	private void showQueue()
	{
		setContentView(R.layout.buy_tickets_wait_for_sell_queue);

		// Keeping the screen awake avoids the pause that screen-off would cause, which would
		// cancel the poll timer.
		findViewById(R.id.holder).setKeepScreenOn(true);

		queueLoadingView = findViewById(R.id.queue_loading);
		queuePositionView = (TextView) findViewById(R.id.position);
		// The position stays hidden behind the loading view until the first valid reply reaches
		// updateQueue.
		queuePositionView.setVisibility(View.GONE);

		findViewById(R.id.button_leave).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				onLeaveQueueAttempt();
			}
		});

		requestQueuePosition();
	}

	private void onLeaveQueueAttempt()
	{
		ConfirmDialog dialog = new ConfirmDialog();
		dialog.setMessage(this, R.string.buy_ticket_wait_for_sell_queue_button_leave_queue_text);
		dialog.setConfirmDialogListener(new ConfirmDialog.ConfirmDialogListener()
		{
			@Override
			public void onCancel()
			{

			}

			@Override
			public void onConfirm()
			{
				// Finishing here leads to onDestroy, where leaveQueue sends the leave request.
				finish();
			}
		});
		dialog.show(getSupportFragmentManager());
	}

	private void requestQueuePosition()
	{
		// Make request
		String url = URL_QUEUE_GET_POSITION.replace("{locality}", QuavaniaPurchase.get().getLocality().getServerParam());
		url = url.replace("{performanceId}", String.valueOf(performance.getID()));
		url = url.replace("{userQueueId}", String.valueOf(performance.getQueueId()));

		Request request = new Request(url, true);
		request.setRequestCode(REQUEST_CODE_QUEUE_GET_POSITION);
		// With parsing off, QueueGetPosition receives the plain text reply.
		request.setParseDisabled(true);
		makeRequest(request);

	}

	private void updateQueue(int position)
	{
		queueLoadingView.setVisibility(View.GONE);
		queuePositionView.setVisibility(View.VISIBLE);
		queuePositionView.setText(String.valueOf(position));

		// The next poll starts only when this countdown ends, so requests are spaced by the timer.
		// onPause cancels it, and a running one is cancelled before it is replaced.
		if(countdownTimer != null)
			countdownTimer.cancel();
		// When this countdown of 20 ends, the next poll fires, and its reply calls updateQueue
		// again, which restarts the cycle.
		countdownTimer = new CountdownTimer(20, new CountdownTimer.CountdownTimerCallback()
		{
			@Override
			public void onCountdownStart(CountdownTimer countdownTimer, long millisecondsLeft, String formattedTime)
			{

			}

			@Override
			public void onCountdownChanged(long millisecondsLeft, String formattedTime)
			{

			}

			@Override
			public void onCountdownFinish(CountdownTimer countdownTimer)
			{
				requestQueuePosition();
			}
		});
		countdownTimer.run();
	}

	private void showContentStatusDefault()
	{
		setContentView(R.layout.buy_tickets_wait_for_sell_status_default);

		TextView statusTitle = (TextView) findViewById(R.id.status_title);
		statusTitle.setText(performance.getCurrentState().getDescriptionShortResId());

		TextView statusDescription = (TextView) findViewById(R.id.status_description);
		statusDescription.setText(performance.getCurrentState().getDescriptionResId());
	}

	private void showContentStatusWebOnly()
	{
		PerformanceWebOnlyDialog fragment = new PerformanceWebOnlyDialog();
		fragment.set(performance.getID());
		fragment.show(getSupportFragmentManager(), new DialogInterface.OnDismissListener()
		{
			@Override
			public void onDismiss(DialogInterface dialog)
			{
				finish();
			}
		});
	}

	private void showContentStatusWePrepare()
	{
		setContentView(R.layout.buy_tickets_wait_for_sell_status_we_prepare);

		TextView statusTitle = (TextView) findViewById(R.id.status_title);
		statusTitle.setText(performance.getCurrentState().getDescriptionShortResId());

		TextView statusDescription = (TextView) findViewById(R.id.status_description);
		statusDescription.setText(performance.getCurrentState().getDescriptionResId());

		final TextView saleStartTitle = (TextView) findViewById(R.id.sale_start_title);
		final TextView saleStartTime = (TextView) findViewById(R.id.sale_start_time);

		// A negative seconds value means there is no countdown. The absolute start time is shown
		// if known; otherwise the time field keeps its layout text.
		if(performance.getStartSaleSeconds() < 0)
		{
			saleStartTitle.setText(R.string.performance_current_state_we_prepare_for_sale_from);
			// getTime is in milliseconds, and dividing by 1000 gives the seconds that
			// convertTimestamp takes; for example, 90,000 ms becomes 90.
			if(performance.getStartSale() != null)
				saleStartTime.setText(Utils.convertTimestamp((int) (performance.getStartSale().getTime() / 1000), "d.M.yyyy HH:mm"));
		}
		else
		{
			saleStartTitle.setText(R.string.performance_current_state_we_prepare_for_sale_in);
			saleStartTime.setText(Utils.convertTimestamp(performance.getStartSaleSeconds(), "HH:mm:ss"));
			// Counts down from the sale-start seconds and updates the label on each tick. Reaching
			// the end means sale opens, so the dialog returns RESULT_OK.
			countdownTimer = new CountdownTimer(performance.getStartSaleSeconds(), new CountdownTimer.CountdownTimerCallback()
			{
				@Override
				public void onCountdownStart(CountdownTimer countdownTimer, long millisecondsLeft, String formattedTime)
				{
				}

				@Override
				public void onCountdownChanged(long millisecondsLeft, String formattedTime)
				{
					saleStartTime.setText(formattedTime);
				}

				@Override
				public void onCountdownFinish(CountdownTimer countdownTimer)
				{
					setResult(RESULT_OK);
					finish();
				}
			});
			countdownTimer.run();
		}

	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// Saving the performance lets initData restore it when the activity is recreated.
		outState.putParcelable(KEY_PERFORMANCE, performance);
	}

	private void initData(Bundle savedInstanceState)
	{
		// Saved state wins over the intent, so a recreated activity keeps its restored copy. With
		// neither, performance stays null and showContent finishes.
		if(savedInstanceState != null)
		{
			performance = savedInstanceState.getParcelable(KEY_PERFORMANCE);
		}
		else if(getIntent() != null && getIntent().getExtras() != null)
		{
			performance = getIntent().getExtras().getParcelable(KEY_PERFORMANCE);
		}
	}

	/**
	 * The caller reads RESULT_OK under requestCode as permission to continue the purchase.
	 */
	public static void start(BuyTicketsActivity buyTicketsActivity, Performance performance, int requestCode)
	{
		Intent i = new Intent(buyTicketsActivity, BuyTicketsWaitForSellDialogActivity.class);
		i.putExtra(KEY_PERFORMANCE, performance);
		buyTicketsActivity.startActivityForResult(i, requestCode);
	}

	@Override
	public void onResponse(Response response)
	{
		super.onResponse(response);

		// Only position replies are handled; the leave reply falls to default and is dropped.
		switch(response.getRequest().getRequestCode())
		{
			case REQUEST_CODE_QUEUE_GET_POSITION:
				new QueueGetPosition(response).run();
				break;

			default:
				break;
		}
	}

}
