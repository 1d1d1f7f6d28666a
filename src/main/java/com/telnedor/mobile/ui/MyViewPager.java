package com.telnedor.mobile.ui;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * The main pager. The device panel lies over it; while the panel is open, a touch on the pages
 * closes the panel and goes no further.
 */
public class MyViewPager extends ViewPager {

	private DropDownView dropView;

	public MyViewPager(Context context) {
		super(context);
	}

	public MyViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setDropView(DropDownView dropView) {
		this.dropView = dropView;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN && dropView != null && dropView.dismiss()) {
			return true;
		}
		return super.onInterceptTouchEvent(ev);
	}
}
