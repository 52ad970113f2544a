/*
 * Base fragment whose makeRequest sends a request through QuavaniaPurchase. The answer reaches the
 * overridable onResponse only while the fragment is still added to an activity.
 */
package sk.quavania.android.purchase.app;

import sk.quavania.android.purchase.QuavaniaPurchase;
import sk.quavania.library.QuavaniaLibrary;
import sk.quavania.library.connection.Request;
import sk.quavania.library.connection.Response;

/**
 * Base of the library's fragments: requests answered in onResponse while the fragment is added.
 */
public class Fragment extends android.support.v4.app.Fragment {

	public void makeRequest(Request request) {
		QuavaniaPurchase.get().makeRequest(request, new QuavaniaLibrary.RequestCallback() {
			@Override
			public void onResponseReady(Response response) {
				// An answer that arrives after the fragment was removed is dropped.
				if (isAdded()) {
					onResponse(response);
				}
			}
		});
	}

	public void onResponse(Response response) {
	}
}
