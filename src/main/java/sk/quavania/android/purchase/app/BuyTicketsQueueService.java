/*
 * Runs as a foreground service that polls a queue endpoint for the buyer's place in line for one
 * performance and mirrors it in notifications. start passes the Performance. onStartCommand shows
 * the waiting notification, making the service foreground on first show, and sends the first
 * request. processResponse parses each reply. A position updates the waiting notification and
 * starts a 20-second CountdownTimer whose finish sends the next request. "true 0" switches to the
 * alerting proceed notification. A null reply, "null" or a reply without exactly two parts cancels
 * the waiting notification and stops the service. The static isRunning flag lets stop cancel both
 * notifications and the service from an activity.
 */
package sk.quavania.android.purchase.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationCompat.BigTextStyle;
import android.support.v4.app.NotificationCompat.Builder;
import android.text.TextUtils;

import sk.quavania.android.purchase.R;
import sk.quavania.android.purchase.QuavaniaPurchase;
import sk.quavania.android.purchase.activities.BuyTicketsWaitForSellDialogActivity;
import sk.quavania.android.purchase.app.CountdownTimer.CountdownTimerCallback;
import sk.quavania.android.purchase.entities.Performance.Performance;
import sk.quavania.library.QuavaniaLibrary;
import sk.quavania.library.connection.Request;
import sk.quavania.library.connection.Response;

public class BuyTicketsQueueService extends Service implements QuavaniaLibrary.RequestCallback {

	/**
	 * The placeholders are filled in requestQueuePosition from the locality, the performance ID
	 * and the queue ID.
	 */
	private static final String URL_QUEUE_GET_POSITION = "https://static.quavania.{locality}/fronta.ashx?typ=3&idp={performanceId}&id={userQueueId}";

	private static final int REQUEST_CODE_QUEUE_GET_POSITION = 111;
	private static final String KEY_PERFORMANCE = "performance";
	private static final String CHANNEL_ID_WAITING = "QuavaniaPurchase_buyTicketsQueueWiating";
	private static final String CHANNEL_ID_CONTINUE = "QuavaniaPurchase_buyTicketsQueueContinue";
	/**
	 * Separate IDs let the waiting and proceed notifications be shown and cancelled on their own.
	 */
	private static final int NOTIFICATION_ID_WAITING = 541;
	private static final int NOTIFICATION_ID_CONTINUE = 542;

	private Performance performance;
	CountdownTimer countdownTimer;
	private NotificationManager notificationManager;
	Builder builderWaiting, builderContinue;
	/**
	 * MAX_VALUE marks "no position received yet"; showNotification then puts an empty string in
	 * place of {position}.
	 */
	private int queuePosition = Integer.MAX_VALUE;
	/**
	 * Becomes true once a reply says the buyer may go on, which switches showNotification to the
	 * proceed branch.
	 */
	private boolean canContinue = false;

	/**
	 * Static so the static stop method can check it; onStartCommand sets it and onDestroy clears
	 * it.
	 */
	private static boolean isRunning;

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		isRunning = false;
		if (countdownTimer != null) {
			countdownTimer.cancel();
			countdownTimer = null;
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A start without extras does nothing. START_NOT_STICKY keeps the system from restarting
		// the service after it is killed.
		if (intent != null && intent.getExtras() != null) {
			isRunning = true;
			performance = intent.getExtras().getParcelable(KEY_PERFORMANCE);
			showNotification();
			requestQueuePosition();
		}
		return Service.START_NOT_STICKY;
	}

	private void startTimer() {
		// The next request goes out 20 seconds after this timer starts, and its reply starts a new
		// timer, so polling runs once per reply.
		countdownTimer = new CountdownTimer(20, new CountdownTimerCallback() {
			@Override
			public void onCountdownStart(CountdownTimer timer, long millisecondsLeft, String formatted) {}
			@Override
			public void onCountdownFinish(CountdownTimer timer) {
				requestQueuePosition();
			}
			@Override
			public void onCountdownChanged(long millisecondsLeft, String formatted) {}

		});
		countdownTimer.run();
	}

	private void showNotification() {
		boolean firstShow = false;
		if (notificationManager == null) {
			notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		}
		// The channels are created on every call; creating a channel whose ID already exists does
		// not change its importance.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel(CHANNEL_ID_WAITING,
					getString(R.string.buy_ticket_queue_notification_channel_waiting), NotificationManager.IMPORTANCE_LOW);
			((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
			channel = new NotificationChannel(CHANNEL_ID_CONTINUE,
					getString(R.string.buy_ticket_queue_notification_channel_continue), NotificationManager.IMPORTANCE_DEFAULT);
			((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
		}
		// Both builders are made together on the first call only, so firstShow, and with it
		// startForeground, happens once.
		if (builderWaiting == null && builderContinue == null) {
			firstShow = true;
			builderWaiting = createNotificationBuilder(CHANNEL_ID_WAITING);
			builderContinue = createNotificationBuilder(CHANNEL_ID_CONTINUE);
		}
		if (!canContinue) {
			// waiting in queue
			CharSequence title = getText(R.string.buy_ticket_queue_notification_in_queue_title);
			CharSequence message = getText(R.string.buy_ticket_queue_notification_in_queue_message);
			// Before the first reply the position is not known yet, so none is shown.
			String position = queuePosition == Integer.MAX_VALUE ? "" : String.valueOf(queuePosition);
			message = TextUtils.replace(message, new String[] {"{position}"}, new String[] {position});
			builderWaiting.setContentTitle(title).setContentText(message);
			BigTextStyle textStyle = new NotificationCompat.BigTextStyle();
			textStyle.bigText(message);
			// Position updates stay silent: there are no defaults here, and the builders alert
			// only once.
			builderWaiting.setDefaults(0);
			builderWaiting.setStyle(textStyle);
			Notification notification = builderWaiting.build();
			notificationManager.notify(NOTIFICATION_ID_WAITING, notification);
			if (firstShow) {
				// A service started with startForegroundService on Android O and later must call
				// startForeground soon after starting.
				startForeground(NOTIFICATION_ID_WAITING, notification);
			}
		} else {
			// proceed
			notificationManager.cancel(NOTIFICATION_ID_WAITING);
			CharSequence title = getText(R.string.buy_ticket_queue_notification_proceed_title);
			CharSequence message = getText(R.string.buy_ticket_queue_notification_proceed_message);
			// Unlike the waiting updates, the proceed notice plays sound, vibrates and uses
			// lights.
			builderContinue.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS);
			builderContinue.setContentTitle(title).setContentText(message);
			BigTextStyle textStyle = new NotificationCompat.BigTextStyle();
			textStyle.bigText(message);
			builderContinue.setStyle(textStyle);
			Notification notification = builderContinue.build();
			notificationManager.notify(NOTIFICATION_ID_CONTINUE, notification);
			// Polling stops here only if a timer exists, which means at least one position reply
			// came first.
			if (countdownTimer != null) {
				countdownTimer.cancel();
				stopSelf();
			}
		}
	}

	private Builder createNotificationBuilder(String channelId) {
		Builder builder = new NotificationCompat.Builder(this, channelId);
		// Without the host's small icon no notification can be built, so the library's own stands in.
		int smallIcon = QuavaniaPurchase.get().getNotificationSmallIcon();
		// A host value of 0 falls back to the library's drawable.
		builder.setSmallIcon(smallIcon != 0 ? smallIcon : R.drawable.ic_notification_small)
		.setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
				.setCategory(NotificationCompat.CATEGORY_SOCIAL)
				.setAutoCancel(true)
				.setOnlyAlertOnce(true)
				.setDefaults(0);
		builder.setContentIntent(prepareLaunchIntent());
		return builder;
	}

	private PendingIntent prepareLaunchIntent() {
		Intent intent = new Intent(this, BuyTicketsWaitForSellDialogActivity.class);
		// Request code 0 with FLAG_UPDATE_CURRENT means both builders share one PendingIntent that
		// opens the wait dialog. Android 12 and later refuse one that does not state its mutability.
		return PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
	}

	/**
	 * For example, performance ID 12 and queue ID 7 fill idp=12 and id=7, with the locality's
	 * server parameter as the domain suffix.
	 */
	private void requestQueuePosition() {
		String url = URL_QUEUE_GET_POSITION;
		url = url.replace("{locality}", QuavaniaPurchase.get().getLocality().getServerParam());
		url = url.replace("{performanceId}", String.valueOf(performance.getID()));
		url = url.replace("{userQueueId}", String.valueOf(performance.getQueueId()));
		// make request
		Request request = new Request(url, true);
		request.setRequestCode(REQUEST_CODE_QUEUE_GET_POSITION);
		// Parsing is turned off so that getResponse returns the raw body text that processResponse
		// inspects.
		request.setParseDisabled(true);
		QuavaniaPurchase.get().makeRequest(request, this);
	}

	@Nullable
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	public static void start(android.app.Activity activity, Performance performance) {
		// start service
		Intent intent = new Intent(activity, BuyTicketsQueueService.class);
		intent.putExtra(KEY_PERFORMANCE, performance);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			activity.startForegroundService(intent);
		} else {
			activity.startService(intent);
		}
	}

	/**
	 * Both notifications are cancelled explicitly by ID, and nothing happens unless onStartCommand
	 * has marked the service as running.
	 */
	public static void stop(android.app.Activity activity) {
		if (isRunning) {
			((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(NOTIFICATION_ID_WAITING);
			((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(NOTIFICATION_ID_CONTINUE);
			Intent intent = new Intent(activity, BuyTicketsQueueService.class);
			activity.stopService(intent);
		}
	}

	@Override
	public void onResponseReady(Response response) {
		// Result 0 means the request succeeded; any other value goes to onError.
		if (response.getResult() == 0) {
			processResponse(response);
		} else {
			onError();
		}
	}

	private void onError() {
	}

	private void processResponse(Response response) {
		// The reply is lowercased and trimmed before every comparison, so " NULL" and "True 0 "
		// match too.
		if (response.getResponse() == null || response.getResponse().toLowerCase().trim().equals("null")) {
			notificationManager.cancel(NOTIFICATION_ID_WAITING);
			stopSelf();
		} else if (response.getResponse().toLowerCase().trim().equals("true 0")) {
			// The buyer's turn: the proceed notification replaces the waiting one.
			canContinue = true;
			showNotification();
		} else {
			// "false 57" gives canContinue false and position 57. Any reply that does not split
			// into exactly two parts ends the service, as do null and "null" above.
			String[] responseParts = response.getResponse().toLowerCase().trim().split(" ");
			if (responseParts.length != 2) {
				notificationManager.cancel(NOTIFICATION_ID_WAITING);
				stopSelf();
			} else {
				try {
					canContinue = Boolean.parseBoolean(responseParts[0]);
					queuePosition = Integer.valueOf(responseParts[1]);
				} catch (IllegalArgumentException ex) {
					notificationManager.cancel(NOTIFICATION_ID_WAITING);
					stopSelf();
				}
				showNotification();
				startTimer();
			}
		}
	}
}
