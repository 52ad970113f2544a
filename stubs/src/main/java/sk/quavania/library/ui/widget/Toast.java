/*
 * Stand-in replacement of the maker's base library sk.quavania.library, which can't be had
 * (see README).
 */
package sk.quavania.library.ui.widget;

import android.content.Context;

public class Toast {

    public static android.widget.Toast makeInfoText(Context context, int textResId) {
        return android.widget.Toast.makeText(context, textResId, android.widget.Toast.LENGTH_SHORT);
    }

    public static android.widget.Toast makeWarningText(Context context, int textResId) {
        return android.widget.Toast.makeText(context, textResId, android.widget.Toast.LENGTH_LONG);
    }
}
