/*
 * Stand-in replacement of the maker's base library sk.quavania.library, which can't be had
 * (see README): a dialog fragment showing a DialogBase that its subclasses prepare and adjust.
 */
package sk.quavania.library.ui.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;

public class DialogFragment extends android.support.v4.app.DialogFragment {
    private DialogInterface.OnDismissListener onDismissListener;
    private boolean dismissed;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        DialogBase.Builder builder = new DialogBase.Builder();
        prepareDialogBuilder(builder);
        DialogBase dialog = builder.build(getActivity());
        // A subclass may dismiss while preparing; its content is then not there to adjust.
        if (!dismissed) {
            adjustDialog(dialog);
        }
        return dialog;
    }

    protected void prepareDialogBuilder(DialogBase.Builder builder) {
    }

    protected void adjustDialog(DialogBase dialog) {
    }

    protected String getDialogTag() {
        return getClass().getName();
    }

    public void show(FragmentManager manager) {
        show(manager, getDialogTag());
    }

    public void show(FragmentManager manager, DialogInterface.OnDismissListener onDismissListener) {
        this.onDismissListener = onDismissListener;
        show(manager);
    }

    @Override
    public void dismiss() {
        dismissed = true;
        super.dismiss();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (onDismissListener != null) {
            onDismissListener.onDismiss(dialog);
        }
    }
}
