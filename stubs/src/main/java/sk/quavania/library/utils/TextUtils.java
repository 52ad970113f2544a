/*
 * Stand-in replacement of the maker's base library sk.quavania.library, which can't be had
 * (see README).
 */
package sk.quavania.library.utils;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;

import sk.quavania.library.ui.widget.TextView;

public class TextUtils {

    /**
     * Shows the string resource with its placeholder replaced by the clickable text, drawn in the
     * given colour.
     */
    public static void updateTextWithClickableText(Context context, TextView textView, int textResId, String clickableText,
                                                   String placeholder, ClickableSpan clickableSpan, int color) {
        String text = context.getString(textResId);
        int start = text.indexOf(placeholder);
        SpannableStringBuilder builder = new SpannableStringBuilder(text);
        if (start >= 0) {
            builder.replace(start, start + placeholder.length(), clickableText);
            int end = start + clickableText.length();
            builder.setSpan(clickableSpan, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            builder.setSpan(new ForegroundColorSpan(color), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        textView.setText(builder);
        textView.setMovementMethod(LinkMovementMethod.getInstance());
    }
}
