/*
 * Stand-in replacement of the maker's base library sk.quavania.library, which can't be had
 * (see README).
 */
package sk.quavania.library.ui.widget;

import android.content.Context;
import android.util.AttributeSet;

public class ImageView extends android.widget.ImageView {

    public ImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
