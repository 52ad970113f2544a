/*
 * Base screen that the library's activities extend. onCreate applies the host's theme before the
 * views are built. makeRequest sends a request through QuavaniaPurchase and delivers the answer to
 * the onResponse hook only while the screen is alive. onBackPressed asks onBack first. The error
 * and connection-error overlays are created lazily by showOverlay, stored in fields, shown again
 * on later calls, and their reload buttons call the overridable errorReload and
 * connectionErrorReload.
 */
package sk.quavania.android.purchase.app;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import sk.quavania.android.purchase.QuavaniaPurchase;
import sk.quavania.android.purchase.R;
import sk.quavania.library.QuavaniaLibrary;
import sk.quavania.library.connection.Request;
import sk.quavania.library.connection.Response;
import sk.quavania.library.connection.ResponseTransaction;
import sk.quavania.library.ui.dialog.ErrorDialog;

/**
 * Base of the library's screens: requests answered in onResponse, back handling through onBack,
 * the error and connection-error views with their reload, and the host's style from the Builder.
 */
public class Activity extends FragmentActivity {

	/**
	 * Null until showErrorView first runs. After that the same view is reused, and hiding it only
	 * changes its visibility.
	 */
	private View errorView;
	private View connectionErrorView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Read before super.onCreate so that the theme is in place before any view is created.
		// Subclasses can return a different style by overriding getStyleResId.
		int styleResId = getStyleResId();
		if (styleResId != 0) {
			setTheme(styleResId);
		}
		super.onCreate(savedInstanceState);
	}

	/**
	 * The host's style for this screen, 0 for the library's own.
	 */
	protected int getStyleResId() {
		return QuavaniaPurchase.get().getStyleResId();
	}

	public Context getContext() {
		return this;
	}

	@Override
	public void onBackPressed() {
		// A subclass returns true from onBack to keep the screen open. Otherwise back behaves as
		// usual.
		if (!onBack()) {
			super.onBackPressed();
		}
	}

	/**
	 * @return true when the back press is handled and the screen stays
	 */
	public boolean onBack() {
		return false;
	}

	/**
	 * Sends the request; its answer comes to onResponse unless the screen is closing by then.
	 */
	public void makeRequest(Request request) {
		QuavaniaPurchase.get().makeRequest(request, new QuavaniaLibrary.RequestCallback() {
			@Override
			public void onResponseReady(Response response) {
				// The answer can arrive after the screen has started closing or has been
				// destroyed. In that case it is dropped, so onResponse never touches a screen that
				// is gone.
				if (!isFinishing() && !isDestroyed()) {
					onResponse(response);
				}
			}
		});
	}

	/**
	 * Empty by default. Screens that make requests override it to read the answer.
	 */
	public void onResponse(Response response) {
	}

	public void onResponseTransaction(ResponseTransaction responseTransaction) {
	}

	public void showError(int titleResId, int textResId) {
		showError(titleResId, textResId, false);
	}

	/**
	 * Shows the error in a dialog; with finishOnClose the screen closes with it.
	 */
	public void showError(int titleResId, int textResId, boolean finishOnClose) {
		ErrorDialog dialog = new ErrorDialog();
		dialog.setTitle(getString(titleResId));
		dialog.setMessage(getString(textResId));
		// Without finishOnClose no dismiss listener is passed, so the screen stays open.
		dialog.show(getSupportFragmentManager(), !finishOnClose ? null : new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialogInterface) {
				finish();
			}
		});
	}

	public void showErrorView() {
		// The returned view is stored so that the next call reuses it instead of adding a second
		// overlay.
		errorView = showOverlay(errorView, R.string.screen_error_default_text, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				errorReload();
			}
		});
	}

	public void hideErrorView() {
		if (errorView != null) {
			errorView.setVisibility(View.GONE);
		}
	}

	/**
	 * Called by the error view's reload button.
	 */
	public void errorReload() {
	}

	public void showConnectionError() {
		connectionErrorView = showOverlay(connectionErrorView, R.string.screen_error_connection_text, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				connectionErrorReload();
			}
		});
	}

	public void hideConnectionError() {
		if (connectionErrorView != null) {
			connectionErrorView.setVisibility(View.GONE);
		}
	}

	/**
	 * Called by the connection-error view's reload button.
	 */
	public void connectionErrorReload() {
	}

	/**
	 * Shows the overlay over the screen's content, creating it on first use.
	 */
	private View showOverlay(View overlay, int textResId, View.OnClickListener reloadListener) {
		// Text and listener are set only when the overlay is created. Later calls with a different
		// text or listener therefore do not change an existing overlay.
		if (overlay == null) {
			ViewGroup content = findViewById(android.R.id.content);
			// Inflated with attachToRoot false and then added with addView, so it becomes the last
			// child of the content view, placed after the screen's own layout.
			overlay = getLayoutInflater().inflate(R.layout.screen_error, content, false);
			((TextView) overlay.findViewById(R.id.screen_error_text)).setText(textResId);
			overlay.findViewById(R.id.screen_error_reload).setOnClickListener(reloadListener);
			content.addView(overlay);
		}
		// Runs on every call, so a hidden overlay is shown again.
		overlay.setVisibility(View.VISIBLE);
		return overlay;
	}
}
