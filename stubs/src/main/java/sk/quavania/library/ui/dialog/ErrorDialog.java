/*
 * Stand-in replacement of the maker's base library sk.quavania.library, which can't be had
 * (see README): a message with one button that closes it.
 */
package sk.quavania.library.ui.dialog;

import android.view.View;

import sk.quavania.library.R;

public class ErrorDialog extends ConfirmDialog {

    @Override
    protected void adjustDialog(DialogBase dialog) {
        super.adjustDialog(dialog);
        dialog.findViewById(R.id.dialog_second_button).setVisibility(View.GONE);
    }
}
