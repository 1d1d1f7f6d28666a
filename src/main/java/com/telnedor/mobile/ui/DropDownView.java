/*
 * Shows a panel that switches between a device-scan layout and a no-Wi-Fi prompt, and slides it in
 * or out. setStatus swaps or adjusts the child views for a status code. show, dismiss and toggle
 * start expand or collapse animations, and their end callbacks set the final visibility. Every
 * touch goes through a GestureDetector, and an upward fling collapses the panel.
 */
package com.telnedor.mobile.ui;

import android.content.Context;
import android.content.Intent;
import android.text.Html;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telnedor.mobile.ConnectGuideActivity;
import com.telnedor.mobile.R;

public class DropDownView extends RelativeLayout implements GestureDetector.OnGestureListener,
		View.OnTouchListener {
	/**
	 * SHOW_NO_DEVICE has no case in setStatus, so it changes no views but is still stored as the
	 * current status.
	 */
	public static final int SHOW_SCAN = 0x01;
	public static final int SHOW_NO_DEVICE = 0x02;
	public static final int SHOW_WIFI_NOTIFY = 0x03;
	public static final int SHOW_DEVICE_RESULT = 0x04;
	
	private Animation collapseAnimation;
	private Animation expandAnimation;
	
	/**
	 * Starts true, so the panel counts as shown: a first show() does nothing and a first toggle()
	 * collapses it.
	 */
	private boolean isExpand = true;
	/**
	 * Starts at 0, which matches no status code, so the first SHOW_SCAN, SHOW_WIFI_NOTIFY or
	 * SHOW_DEVICE_RESULT call inflates a layout.
	 */
	private int currentStatus;

	private Context context;

	GestureDetector gesture = new GestureDetector(getContext(), this);

	public DropDownView(Context context) {
		this(context, null);
		this.context = context;
	}

	public DropDownView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
		this.context = context;
	}

	public DropDownView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs);
		this.context = context;
		setOnTouchListener(this);

		expandAnimation = AnimationUtils.loadAnimation(getContext(),
				R.anim.tag_expand);
		expandAnimation.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				setVisibility(View.VISIBLE);
			}
		});

		collapseAnimation = AnimationUtils.loadAnimation(getContext(),
				R.anim.tag_collapse);
		collapseAnimation.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				setVisibility(View.GONE);
			}
		});
	}

	/**
	 * Repeating the current status does nothing. SHOW_SCAN and SHOW_DEVICE_RESULT share one
	 * layout, so going from scan to result only hides the progress view and shows the Wi-Fi view.
	 * Coming from the Wi-Fi prompt or from no status, the children are cleared and the layout is
	 * inflated again.
	 */
	public void setStatus(int status) {
		if (status >= SHOW_SCAN || status <= SHOW_WIFI_NOTIFY) {
			if (status != currentStatus) {
				switch (status) {
				case SHOW_SCAN:
					if (currentStatus != SHOW_SCAN
							&& currentStatus != SHOW_DEVICE_RESULT) {
						this.removeAllViews();
						LayoutInflater.from(getContext()).inflate(
								R.layout.layout_devices_scaning, this, true);
					}
					findViewById(R.id.device_scan_progress).setVisibility(
							View.VISIBLE);
					findViewById(R.id.device_scan_wifi).setVisibility(
							View.GONE);
					((TextView) findViewById(R.id.connect_guide)).setText(Html
							.fromHtml("<u>如何连接电视/盒子？</u>"));
					findViewById(R.id.connect_guide).setOnClickListener(listener);

					break;
				case SHOW_WIFI_NOTIFY:
					if (currentStatus != SHOW_WIFI_NOTIFY) {
						this.removeAllViews();
						// Inflated without attaching, so the returned view is the prompt itself
						// rather than this container and can take the click listener.
						View view = LayoutInflater.from(getContext()).inflate(
								R.layout.layout_no_wifi, this, false);
						this.addView(view);
						view.setOnClickListener(new OnClickListener() {

							@Override
							public void onClick(View v) {
								getContext().startActivity(
										new Intent(
												android.provider.Settings.ACTION_WIFI_SETTINGS));
							}
						});

					}
					break;
				case SHOW_DEVICE_RESULT:
					if (currentStatus != SHOW_SCAN
							&& currentStatus != SHOW_DEVICE_RESULT) {
						this.removeAllViews();
						LayoutInflater.from(getContext()).inflate(
								R.layout.layout_devices_scaning, this, true);
					}
					findViewById(R.id.device_scan_progress).setVisibility(
							View.GONE);
					findViewById(R.id.device_scan_wifi).setVisibility(
							View.VISIBLE);
					((TextView) findViewById(R.id.connect_guide)).setText(Html
							.fromHtml("<u>如何连接电视/盒子？</u>"));
					findViewById(R.id.connect_guide).setOnClickListener(listener);

					break;
				default:
					break;
				}
				currentStatus = status;
			}
		} else {
			return;
		}
	}

	/**
	 * Returns the state before the call: true means the panel was already shown and nothing ran,
	 * false means it started expanding.
	 */
	public boolean show() {
		boolean result = isExpand;
		if (!isExpand) {
			toggle(!isExpand);
		}
		return result;
	}

	/**
	 * Returns the state before the call: true means the collapse animation was started, false
	 * means the panel was already collapsed.
	 */
	public boolean dismiss() {
		boolean result = isExpand;
		if (isExpand) {
			toggle(!isExpand);
		}
		return result;
	}

	public void toggle() {
		toggle(!isExpand);
	}

	/**
	 * The flag changes right away, before the animation runs. Expanding makes the panel visible
	 * first, since a gone view runs no animation; collapsing hides it in the animation's end
	 * callback.
	 */
	public void toggle(boolean isShow) {
		this.isExpand = isShow;
		this.clearAnimation();
		if (this.isExpand) {
			setVisibility(View.VISIBLE);
			this.startAnimation(expandAnimation);
		} else {
			this.startAnimation(collapseAnimation);
		}

	}

	/**
	 * Claiming the down event keeps the detector receiving the rest of the gesture, so it can
	 * report flings.
	 */
	@Override
	public boolean onDown(MotionEvent e) {
		return true;
	}

	@Override
	public void onShowPress(MotionEvent e) {

	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {

		return false;
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {

		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {

	}

	/**
	 * e1 is the down event, so a positive difference means an upward swipe: going from y 200 to y
	 * 150 gives 50, which is above 10 pixels and collapses the panel. Downward flings do nothing.
	 */
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		if (e1.getY() - e2.getY() > 10) {
			toggle(false);
		}
		return false;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		return gesture.onTouchEvent(event);
	}

	/**
	 * Opens the connection guide through the context saved by the constructor.
	 */
	OnClickListener listener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(context, ConnectGuideActivity.class);
			context.startActivity(intent);
		}
	};
}
