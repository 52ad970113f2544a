/*
 * Runs a login through the native login screen supplied by QuavaniaPurchase, and reports RESULT_OK
 * to its caller only when an active app user exists afterward. If that screen returns OK but no
 * active user exists yet, it binds QuavaniaLoginFromAppTokenService, which reports back through
 * onLoginFinished. serviceBound records the binding so the service is unbound at most once, by
 * onLoginFinished or onDestroy.
 */
package sk.quavania.android.purchase.activities;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;

import sk.quavania.android.purchase.R;
import sk.quavania.android.purchase.QuavaniaPurchase;
import sk.quavania.android.purchase.app.DialogActivity;
import sk.quavania.android.purchase.app.QuavaniaLoginFromAppTokenService;

public class QuavaniaLoginWaitingDialogActivity extends DialogActivity implements ServiceConnection, QuavaniaLoginFromAppTokenService.QuavaniaLoginFromAppTokenServiceCallback
{

	private static final int REQUEST_CODE_CLIENT_APP_LOGIN = 383;

	private boolean serviceBound;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Only a loading view is shown; the work happens in the launched login screen and the
		// service.
		setContentView(R.layout.loading);

		// For a normally started activity the intent is present, so the login screen is launched
		// on every creation, including a recreation.
		if(getIntent() != null)
		{
			startAppLogin();
		}
		else
		{
			finish();
		}

	}

	private void startAppLogin()
	{
		Intent i = QuavaniaPurchase.get().getNativeLoginIntent();
		startActivityForResult(i, REQUEST_CODE_CLIENT_APP_LOGIN);
	}

	public static void start(Activity activity, int requestCode)
	{
		Intent i = new Intent(activity, QuavaniaLoginWaitingDialogActivity.class);
		activity.startActivityForResult(i, requestCode);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		if(requestCode == REQUEST_CODE_CLIENT_APP_LOGIN)
		{
			if(resultCode == RESULT_OK)
			{
				// An OK result alone is not enough: the user must be active in QuavaniaPurchase,
				// or else the token service is bound to complete the login.
				if(QuavaniaPurchase.get().isActiveAppUser())
				{
					setResult(RESULT_OK);
					finish();
				}
				else
				{
					Intent i = new Intent(this, QuavaniaLoginFromAppTokenService.class);
			    	// BIND_AUTO_CREATE creates the service if it is not running. The flag is set
			    	// at once, so onDestroy unbinds even if the connection never arrives.
			    	bindService(i, this, BIND_AUTO_CREATE);
			    	serviceBound = true;
				}
			}
			else
			{
				// A cancelled or failed login closes without setResult, so the caller sees
				// RESULT_CANCELED.
				finish();
			}

		}
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder service)
	{
		QuavaniaLoginFromAppTokenService.LocalBinder binder = (QuavaniaLoginFromAppTokenService.LocalBinder) service;
		QuavaniaLoginFromAppTokenService loginService = binder.getServiceInstance();
		// Registering this activity as the callback is what makes the service call
		// onLoginFinished.
		loginService.setLoginCallback(this);
	}

	@Override
	public void onServiceDisconnected(ComponentName name)
	{
	}

	@Override
	public void onLoginFinished(boolean sucess)
	{
		// The sucess flag is not consulted; the result depends only on whether an active app user
		// now exists.
		if(QuavaniaPurchase.get().isActiveAppUser())
		{
			setResult(RESULT_OK);
		}
		// Unbinding twice throws IllegalArgumentException, hence the flag check and reset before
		// finish reaches onDestroy.
		if(serviceBound)
			unbindService(this);
		serviceBound = false;
		finish();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// Closed before the login service reported: the binding goes with the activity.
		if(serviceBound)
			unbindService(this);
		serviceBound = false;
	}

}
