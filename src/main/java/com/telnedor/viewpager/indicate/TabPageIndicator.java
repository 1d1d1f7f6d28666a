/*
 * Tabs are TextViews built from the adapter and kept in step with the pager. setViewPager
 * registers the indicator as the pager's page-change listener. The indicator marks the tab on
 * onPageSelected and forwards all three callbacks to the listener given to
 * setOnPageChangeListener, so other code should register there. setViewPager must come before
 * notifyDataSetChanged or setCurrentItem, which both read viewPager.
 */
package com.telnedor.viewpager.indicate;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telnedor.mobile.R;

/**
 * A strip of tabs, one for each page of the pager, titled by the adapter's getPageTitle. The
 * current tab is marked; a tap on a tab shows its page.
 */
public class TabPageIndicator extends HorizontalScrollView implements PageIndicator {

  private final LinearLayout tabLayout;
  private ViewPager viewPager;
  private ViewPager.OnPageChangeListener listener;

  private final OnClickListener tabClickListener = new OnClickListener() {
    @Override
    public void onClick(View view) {
      // The tab's index is its page, since tabs are added in page order and tabLayout holds
      // nothing else.
      setCurrentItem(tabLayout.indexOfChild(view));
    }
  };

  public TabPageIndicator(Context context) {
    this(context, null);
  }

  public TabPageIndicator(Context context, AttributeSet attrs) {
    super(context, attrs);
    setHorizontalScrollBarEnabled(false);
    tabLayout = new LinearLayout(context);
    // WRAP_CONTENT lets the strip grow wider than the view, which then scrolls.
    addView(tabLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
        ViewGroup.LayoutParams.MATCH_PARENT));
  }

  @Override
  public void notifyDataSetChanged() {
    // Tabs are rebuilt from scratch, so call this again after the adapter's pages change.
    tabLayout.removeAllViews();
    PagerAdapter adapter = viewPager.getAdapter();
    // 16 dp in pixels; at density 2.0 that is 32.
    int padding = (int) (16 * getResources().getDisplayMetrics().density);
    for (int i = 0; i < adapter.getCount(); i++) {
      TextView tab = new TextView(getContext());
      tab.setText(adapter.getPageTitle(i));
      tab.setGravity(Gravity.CENTER);
      tab.setPadding(padding, 0, padding, 0);
      tab.setOnClickListener(tabClickListener);
      tabLayout.addView(tab, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
          ViewGroup.LayoutParams.MATCH_PARENT));
    }
    markTab(viewPager.getCurrentItem());
  }

  @Override
  public void setViewPager(ViewPager view) {
    viewPager = view;
    // This takes the pager's single listener slot, replacing any listener set on the pager before.
    view.setOnPageChangeListener(this);
    notifyDataSetChanged();
  }

  @Override
  public void setViewPager(ViewPager view, int initialPosition) {
    setViewPager(view);
    setCurrentItem(initialPosition);
  }

  @Override
  public void setCurrentItem(int item) {
    viewPager.setCurrentItem(item);
    // Marked here as well, since the pager sends no onPageSelected when the item is already
    // current.
    markTab(item);
  }

  @Override
  public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
    this.listener = listener;
  }

  private void markTab(int item) {
    for (int i = 0; i < tabLayout.getChildCount(); i++) {
      TextView tab = (TextView) tabLayout.getChildAt(i);
      // Each tab is recoloured on every change, so exactly one tab is marked when item is in range
      // and none otherwise.
      tab.setTextColor(getResources().getColor(i == item ? R.color.text_tab_select : R.color.text_tab_normal));
      tab.setBackgroundResource(i == item ? R.color.tab_bg_select : R.color.tab_bg_normal);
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
    markTab(position);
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
