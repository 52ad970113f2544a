/*
 * Stand-in replacement of the maker's base library sk.quavania.library, which can't be had
 * (see README).
 */
package sk.quavania.library.ui.ViewPagerIndicator;

import android.view.View;
import android.view.ViewGroup;

/**
 * A pager adapter that gives TabPagerIndicator one indicator view per page.
 */
public interface PagerAdapterInterface {
    View getIndicatorView(ViewGroup parent, int pageNumber);
}
