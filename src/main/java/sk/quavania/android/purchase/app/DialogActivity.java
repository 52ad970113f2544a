/*
 * Base for screens shown as dialogs. onCreate installs the dialog_activity frame and makes its
 * close button finish the screen. The overridden setContentView then places each screen's layout
 * inside the frame's content slot. Because Activity.onCreate calls getStyleResId before
 * super.onCreate, the dialog style chosen here is the theme applied.
 */
package sk.quavania.android.purchase.app;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import sk.quavania.android.purchase.QuavaniaPurchase;
import sk.quavania.android.purchase.R;

/**
 * Base of the library's screens shown as dialogs: the content sits in a frame with a close button,
 * which closes the screen and stays hidden until a screen shows it.
 */
public class DialogActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Calls the base setContentView directly. The override would look for
		// dialog_activity_content, which does not exist until this layout is set, so the frame
		// must be installed first.
		super.setContentView(R.layout.dialog_activity);
		getCloseButton().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	@Override
	protected int getStyleResId() {
		return QuavaniaPurchase.get().getDialogActivityStyleResId();
	}

	/**
	 * Replaces the content inside the dialog frame.
	 */
	@Override
	public void setContentView(int layoutResID) {
		// Clearing the slot first means a second call replaces the content instead of stacking it.
		// The layout is inflated straight into the slot.
		ViewGroup content = findViewById(R.id.dialog_activity_content);
		content.removeAllViews();
		getLayoutInflater().inflate(layoutResID, content, true);
	}

	public View getCloseButton() {
		return findViewById(R.id.dialog_activity_close);
	}
}
