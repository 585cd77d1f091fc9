/*
 * A scroll view that holds one SlidingTabStrip. setViewPager clears the strip, builds one
 * equal-width centered title per adapter page, and adds a page-change listener that passes the
 * pager's position and offset to the strip. Tabs are built from the adapter only at that call, so
 * pages added later need another setViewPager.
 */
package com.evverio.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

/**
 * A row of page titles over a ViewPager: a tap selects the page, and the strip's indicator follows
 * the pager.
 */
public class SlidingTabLayout extends HorizontalScrollView {

    public interface TabColorizer {
        int getIndicatorColor(int position);

        int getDividerColor(int position);
    }

    private final SlidingTabStrip tabStrip;
    private ViewPager viewPager;

    public SlidingTabLayout(Context context) {
        this(context, null);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        // Filling the viewport lets the equal-weight tabs stretch across the full width when they
        // fit.
        setFillViewport(true);
        tabStrip = new SlidingTabStrip(context);
        addView(tabStrip, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }

    public void setViewPager(ViewPager viewPager) {
        tabStrip.removeAllViews();
        this.viewPager = viewPager;
        if (viewPager != null) {
            viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                    // The offset runs from 0 to 1 as the pager moves from position toward
                    // position+1, so it is 0.5 halfway between two pages.
                    tabStrip.setScrollPosition(position, positionOffset);
                }

                @Override
                public void onPageSelected(int position) {
                    tabStrip.setScrollPosition(position, 0f);
                }
            });
            populateTabStrip();
        }
    }

    private void populateTabStrip() {
        PagerAdapter adapter = viewPager.getAdapter();
        // 12dp in pixels, which is 12 times the density, for example 36px at density 3.
        int padding = (int) (12 * getResources().getDisplayMetrics().density);
        for (int i = 0; i < adapter.getCount(); i++) {
            TextView tab = new TextView(getContext());
            tab.setText(adapter.getPageTitle(i));
            tab.setGravity(Gravity.CENTER);
            tab.setAllCaps(true);
            tab.setPadding(padding, padding, padding, padding);
            // Copied into a final local so the click lambda can use it.
            final int position = i;
            tab.setOnClickListener(v -> viewPager.setCurrentItem(position));
            // Width 0 with weight 1 gives every tab an equal share of the strip.
            tabStrip.addView(tab, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        }
        // Puts the indicator on the current page right away, before any scroll event arrives.
        tabStrip.setScrollPosition(viewPager.getCurrentItem(), 0f);
    }
}
