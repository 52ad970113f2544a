/*
 * Stand-in replacement of the maker's base library sk.quavania.library, which can't be had
 * (see README): the library's dialog with a title, a content view and a close button.
 */
package sk.quavania.library.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import sk.quavania.library.R;

public class DialogBase extends Dialog {
    private final TextView titleView;

    private DialogBase(Context context, Builder builder) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_base);
        titleView = findViewById(R.id.dialog_title);
        if (builder.contentLayoutResId != 0) {
            getLayoutInflater().inflate(builder.contentLayoutResId, (ViewGroup) findViewById(R.id.dialog_content), true);
        }
        View closeButton = findViewById(R.id.dialog_close);
        closeButton.setVisibility(builder.showingCloseButton ? View.VISIBLE : View.GONE);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancel();
            }
        });
        if (builder.titleResId != 0) {
            setTitle(builder.titleResId);
        }
    }

    /**
     * A null title hides the title view.
     */
    @Override
    public void setTitle(CharSequence title) {
        titleView.setText(title);
        titleView.setVisibility(title == null ? View.GONE : View.VISIBLE);
    }

    public static class Builder {
        private int titleResId;
        private int contentLayoutResId;
        private boolean showingCloseButton;

        public Builder setTitle(int titleResId) {
            this.titleResId = titleResId;
            return this;
        }

        public Builder setContentView(int layoutResId) {
            this.contentLayoutResId = layoutResId;
            return this;
        }

        public Builder setShowingCloseButton(boolean showingCloseButton) {
            this.showingCloseButton = showingCloseButton;
            return this;
        }

        public DialogBase build(Context context) {
            return new DialogBase(context, this);
        }
    }
}
