/*
 * Stand-in replacement of the maker's base library sk.quavania.library, which can't be had
 * (see README).
 */
package sk.quavania.library.ui.ViewPagerIndicator;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * A row of indicator views, one per page of the pager; the current page's view is selected.
 */
public class TabPagerIndicator extends LinearLayout implements ViewPager.OnPageChangeListener {
    private ViewPager viewPager;
    private ViewPager.OnPageChangeListener listener;

    public TabPagerIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setViewPager(ViewPager viewPager) {
        this.viewPager = viewPager;
        viewPager.addOnPageChangeListener(this);
        notifyDataSetChanged();
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        this.listener = listener;
    }

    /**
     * Rebuilds the indicator views from the pager's adapter.
     */
    public void notifyDataSetChanged() {
        removeAllViews();
        PagerAdapterInterface adapter = (PagerAdapterInterface) viewPager.getAdapter();
        for (int i = 0; i < viewPager.getAdapter().getCount(); i++) {
            addView(adapter.getIndicatorView(this, i));
        }
        markSelected(viewPager.getCurrentItem());
    }

    private void markSelected(int pageNumber) {
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setSelected(i == pageNumber);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        if (listener != null) {
            listener.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }
    }

    @Override
    public void onPageSelected(int position) {
        markSelected(position);
        if (listener != null) {
            listener.onPageSelected(position);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        if (listener != null) {
            listener.onPageScrollStateChanged(state);
        }
    }
}
