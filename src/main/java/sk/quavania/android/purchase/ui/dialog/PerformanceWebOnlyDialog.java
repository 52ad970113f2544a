/*
 * Shows a dialog for a performance, with a close button and a web button that opens that
 * performance's page on the current locality's server. The caller passes the performance id
 * through set before the dialog is shown. The id is saved in the instance state and read back in
 * onCreate, so it survives recreation. adjustDialog builds the URL once and binds it to the
 * button.
 */
package sk.quavania.android.purchase.ui.dialog;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import sk.quavania.android.purchase.R;
import sk.quavania.android.purchase.QuavaniaPurchase;
import sk.quavania.library.ui.dialog.DialogBase;
import sk.quavania.library.ui.dialog.DialogFragment;

public class PerformanceWebOnlyDialog extends DialogFragment
{
    private int performanceId;

    public void set(int performanceId)
    {
        this.performanceId = performanceId;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null)
        {
            performanceId = savedInstanceState.getInt("performanceId");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        outState.putInt("performanceId", performanceId);
    }

    protected void prepareDialogBuilder(DialogBase.Builder builder)
    {
        builder.setContentView(R.layout.performance_only_web_dialog_layout);
        builder.setShowingCloseButton(true);
    }

    protected void adjustDialog(DialogBase dialog)
    {
        // For example, a server URL S and performance id 42 give S/Performance/42.
        final String url = QuavaniaPurchase.get().getLocality().getServerUrl() + "/Performance/" + performanceId;

        dialog.findViewById(R.id.web_button).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // An implicit ACTION_VIEW intent, so the system picks an app that can handle the
                // URL.
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                startActivity(intent);
            }
        });
    }

    protected String getDialogTag()
    {
        return "PerformanceWebOnlyDialog";
    }
}
