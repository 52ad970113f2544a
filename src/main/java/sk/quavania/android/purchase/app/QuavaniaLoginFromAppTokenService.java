/*
 * Logs a user in with an email and an app token. start() packs both values into an Intent, and
 * onStartCommand reads them back and sends a login request whose JSON body is filled in by text
 * substitution. The library answers through onResponseReady, which hands the reply to
 * GetTokenTask. A successful reply becomes the active app user and starts a ticket sync, while an
 * error clears the active user. A client bound through LocalBinder can register a callback to
 * learn the outcome, and the service stops itself when the task reports it is done.
 */
package sk.quavania.android.purchase.app;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.support.annotation.Nullable;

import sk.quavania.android.purchase.ActiveAppUser;
import sk.quavania.android.purchase.QuavaniaPurchase;
import sk.quavania.android.purchase.entities.UserInfo;
import sk.quavania.library.QuavaniaLibrary;
import sk.quavania.library.connection.Connection;
import sk.quavania.library.connection.Request;
import sk.quavania.library.connection.Response;
import sk.quavania.library.connection.ResponseObject;
import sk.quavania.library.utils.Const;

public class QuavaniaLoginFromAppTokenService extends Service implements QuavaniaLibrary.RequestCallback {

	private static final String URL_LOGIN = Const.SERVER + "user/Login?locality={locality}";
	private static final String LOGIN_CONTENT = "{\"Email\": \"{email}\", \"Token\": \"{token}\", \"Type\": \"LoginReklamnyPartnerDTO\"}";
	/**
	 * Tags the login request so that onResponseReady handles only the response to it.
	 */
	private static final int REQUEST_CODE_GET_TOKEN = 11;

	private static final String KEY_EMAIL = "email";
	private static final String KEY_APP_TOKEN = "appToken";

	IBinder mBinder = new LocalBinder();
	/**
	 * Set when a start command arrives and cleared in onDone.
	 */
	boolean isRunning;
	private String email;
	private String appToken;

	/**
	 * Set by a bound client; while it is null, results are still applied but nobody is told.
	 */
	private QuavaniaLoginFromAppTokenServiceCallback callback;

	@Nullable
	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		isRunning = true;
		// These keys must match the ones start() writes into the Intent.
		email = intent.getExtras().getString(KEY_EMAIL);
		appToken = intent.getExtras().getString(KEY_APP_TOKEN);

		getQuavaniaToken();
		return START_NOT_STICKY;
	}

	private void getQuavaniaToken() {
		String url = URL_LOGIN.replace("{locality}", QuavaniaPurchase.get().getLocality().getServerParam());
		Request request = new Request(url, UserInfo.class);
		request.setMethod(2);
		request.setRequestCode(REQUEST_CODE_GET_TOKEN);

		String content = LOGIN_CONTENT;

		// Escaping keeps a quote inside the email or token from ending the JSON string early.
		content = content.replace("{email}", escapeJson(email));
		content = content.replace("{token}", escapeJson(appToken));

		request.setContent(content);
		QuavaniaPurchase.get().makeRequest(request, this);
	}

	// Escapes a value so it can be placed inside a JSON string literal
	private static String escapeJson(String value) {
		if (value == null) {
			return null;
		}
		// Backslashes are doubled first so that the backslashes added before quotes are not
		// doubled again; for example a"b becomes a\"b.
		return value.replace("\\", "\\\\").replace("\"", "\\\"");
	}

	public static void start(Context context, String email, String appToken) {
		Intent intent = new Intent(context, QuavaniaLoginFromAppTokenService.class);
		intent.putExtra(KEY_EMAIL, email);
		intent.putExtra(KEY_APP_TOKEN, appToken);
		context.startService(intent);
	}

	@Override
	public void onResponseReady(Response response) {
		if (response.getRequest().getRequestCode() == REQUEST_CODE_GET_TOKEN) {
			new GetTokenTask(response).run();
		}
	}

	public void setLoginCallback(QuavaniaLoginFromAppTokenServiceCallback callback) {
		this.callback = callback;
	}

	private class GetTokenTask extends Connection.ResponseTask {

		public GetTokenTask(Response response) {
			super(response);
		}

		@Override
		protected void onResultOk(ResponseObject content) {
			super.onResultOk(content);
			UserInfo userInfo = (UserInfo) content.getReturnedObject();
			// The active user is built from the server's reply, not from the email this service
			// was started with.
			ActiveAppUser activeAppUser = new ActiveAppUser(userInfo.getUserName(), userInfo.getEmail(), userInfo.getToken());
			QuavaniaPurchase.get().setActiveAppUser(activeAppUser);
			// The sync starts only after the active user is set, because SyncMyTicketsService does
			// nothing without an active app user.
			SyncMyTicketsService.start(QuavaniaLoginFromAppTokenService.this);

			if(callback != null){
				callback.onLoginFinished(true);
			}
		}

		protected boolean onError(int resultError) {
			// A failed login leaves no active user behind.
			QuavaniaPurchase.get().removeActiveAppUser();

			if(callback != null){
				callback.onLoginFinished(false);
			}

			return true;
		}

		@Override
		protected void onDone() {
			super.onDone();
			// Stops the service and clears isRunning once this task reports it is done.
			QuavaniaLoginFromAppTokenService.this.stopSelf();
			isRunning = false;
		}
	}

	public class LocalBinder extends Binder {
		/**
		 * Lets a bound client reach the service, for example to call setLoginCallback.
		 */
		public QuavaniaLoginFromAppTokenService getServiceInstance(){
			return QuavaniaLoginFromAppTokenService.this;
		}

	}

	public interface QuavaniaLoginFromAppTokenServiceCallback {
		void onLoginFinished(boolean result);
	}
}
