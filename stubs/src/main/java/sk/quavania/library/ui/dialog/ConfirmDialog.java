/*
 * Stand-in replacement of the maker's base library sk.quavania.library, which can't be had
 * (see README): a message with a confirming and a cancelling button.
 */
package sk.quavania.library.ui.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import sk.quavania.library.R;

public class ConfirmDialog extends DialogFragment {
    private String title;
    private String message;
    private String primaryButton;
    private String secondButton;
    private ConfirmDialogListener confirmDialogListener;
    private ConfirmDialogDismissListener confirmDialogDismissListener;

    public void setTitle(String title) {
        this.title = title;
    }

    public void setTitle(Context context, int titleResId) {
        setTitle(context.getString(titleResId));
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setMessage(Context context, int messageResId) {
        setMessage(context.getString(messageResId));
    }

    public void setPrimaryButton(Context context, int textResId) {
        primaryButton = context.getString(textResId);
    }

    public void setSecondButton(Context context, int textResId) {
        secondButton = context.getString(textResId);
    }

    public void setConfirmDialogListener(ConfirmDialogListener confirmDialogListener) {
        this.confirmDialogListener = confirmDialogListener;
    }

    public void setConfirmDialogDismissListener(ConfirmDialogDismissListener confirmDialogDismissListener) {
        this.confirmDialogDismissListener = confirmDialogDismissListener;
    }

    @Override
    protected void prepareDialogBuilder(DialogBase.Builder builder) {
        builder.setContentView(R.layout.dialog_message);
    }

    @Override
    protected void adjustDialog(DialogBase dialog) {
        dialog.setTitle(title);
        ((TextView) dialog.findViewById(R.id.dialog_message)).setText(message);
        Button primary = dialog.findViewById(R.id.dialog_primary_button);
        primary.setText(primaryButton != null ? primaryButton : getString(android.R.string.ok));
        primary.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (confirmDialogListener != null) {
                    confirmDialogListener.onConfirm();
                }
                dismiss();
            }
        });
        Button second = dialog.findViewById(R.id.dialog_second_button);
        second.setText(secondButton != null ? secondButton : getString(android.R.string.cancel));
        second.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getDialog().cancel();
            }
        });
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        if (confirmDialogListener != null) {
            confirmDialogListener.onCancel();
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (confirmDialogDismissListener != null) {
            confirmDialogDismissListener.onDismiss();
        }
    }

    public interface ConfirmDialogListener {
        void onConfirm();

        void onCancel();
    }

    public interface ConfirmDialogDismissListener {
        void onDismiss();
    }
}
