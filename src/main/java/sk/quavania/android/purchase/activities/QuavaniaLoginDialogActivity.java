/*
 * Collects an e-mail and a password, checks that neither is empty and posts them as JSON to the
 * login URL for the library's locality. The answer is read as UserInfo. On success LoginTask makes
 * it the active user, starts the ticket sync and finishes with RESULT_OK; a refused login shows
 * the inline error and keeps the dialog open.
 */
package sk.quavania.android.purchase.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;

import sk.quavania.android.purchase.ActiveAppUser;
import sk.quavania.android.purchase.QuavaniaPurchase;
import sk.quavania.android.purchase.R;
import sk.quavania.android.purchase.app.DialogActivity;
import sk.quavania.android.purchase.app.SyncMyTicketsService;
import sk.quavania.android.purchase.entities.UserInfo;
import sk.quavania.library.connection.Connection;
import sk.quavania.library.connection.Request;
import sk.quavania.library.connection.Response;
import sk.quavania.library.connection.ResponseObject;
import sk.quavania.library.utils.Const;

/**
 * The library's own login with e-mail and password, used when the host has no login of its own.
 * It ends with RESULT_OK only when a user is active.
 */
public class QuavaniaLoginDialogActivity extends DialogActivity {

	/**
	 * {locality} is replaced by the locality's server parameter when the request is built.
	 */
	private static final String URL_LOGIN = Const.SERVER + "user/Login?locality={locality}";
	private static final int REQUEST_CODE_LOGIN = 391;

	private EditText emailView;
	private EditText passwordView;
	private TextView errorView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.quavania_login_dialog);
		emailView = findViewById(R.id.login_email);
		passwordView = findViewById(R.id.login_password);
		errorView = findViewById(R.id.login_error);
		getCloseButton().setVisibility(View.VISIBLE);
		findViewById(R.id.login_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				login();
			}
		});
	}

	private void login() {
		// The e-mail is trimmed but the password is taken as typed, so spaces in it count.
		String email = emailView.getText().toString().trim();
		String password = passwordView.getText().toString();
		// The checks run in order and stop at the first empty field, so only one field error shows
		// at a time.
		if (email.isEmpty()) {
			emailView.setError(getString(R.string.login_dialog_field_required));
			return;
		}
		if (password.isEmpty()) {
			passwordView.setError(getString(R.string.login_dialog_field_required));
			return;
		}
		// Passing UserInfo.class here is what lets LoginTask cast the returned object to UserInfo.
		Request request = new Request(URL_LOGIN.replace("{locality}", QuavaniaPurchase.get().getLocality().getServerParam()), UserInfo.class);
		request.setMethod(2);
		request.setRequestCode(REQUEST_CODE_LOGIN);
		try {
			request.setContent(new JSONObject().put("Email", email).put("Password", password).toString());
		} catch (JSONException e) {
			// With literal keys, put is not expected to throw, so the checked exception is turned
			// into an unchecked one.
			throw new IllegalStateException(e);
		}
		// An error left over from the previous attempt is hidden before the new one starts.
		errorView.setVisibility(View.GONE);
		makeRequest(request);
	}

	@Override
	public void onResponse(Response response) {
		if (response.getRequest().getRequestCode() == REQUEST_CODE_LOGIN) {
			new LoginTask(response).run();
		}
	}

	public static void start(android.app.Activity activity, int requestCode) {
		activity.startActivityForResult(new Intent(activity, QuavaniaLoginDialogActivity.class), requestCode);
	}

	private class LoginTask extends Connection.ResponseTask {

		LoginTask(Response response) {
			super(response);
		}

		/**
		 * The user is set as the token login sets it, and the user's tickets are synced.
		 */
		@Override
		protected void onResultOk(ResponseObject content) {
			UserInfo userInfo = (UserInfo) content.getReturnedObject();
			QuavaniaPurchase.get().setActiveAppUser(new ActiveAppUser(userInfo.getUserName(), userInfo.getEmail(), userInfo.getToken()));
			SyncMyTicketsService.start(QuavaniaLoginDialogActivity.this);
			// RESULT_OK is set only after the user is active, so the caller may read the user as
			// soon as it gets the result.
			setResult(RESULT_OK);
			finish();
		}

		@Override
		protected void onConnectionError() {
			showError(R.string.dialog_error_title, R.string.dialog_error_connection_error);
		}

		@Override
		protected boolean onError(int result) {
			// Every refused result shows the same inline error; only a connection failure uses a
			// dialog.
			errorView.setVisibility(View.VISIBLE);
			return true;
		}
	}
}
