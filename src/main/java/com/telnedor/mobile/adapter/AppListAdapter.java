/*
 * Feeds a ListView of apps from LunchAppItem records, reusing row views through a holder stored in
 * each view's tag. Each row shows the app name, an upgrade badge when hasUpgrade is set, and an
 * uninstall mark on the one row picked through setDeleteItem. Icons load through ImageLoader from
 * the connected device's host, so the Activity passed in has to be a MainActivity. setData
 * replaces the whole list and clears the picked row.
 */
package com.telnedor.mobile.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.telnedor.mobile.Beans.LunchAppItem;
import com.telnedor.mobile.MainActivity;
import com.telnedor.mobile.R;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

public class AppListAdapter extends BaseAdapter {
	private ArrayList<LunchAppItem> list = new ArrayList<LunchAppItem>();

	private Activity context;

	/**
	 * Position whose uninstall mark is shown; -1 means none, because no row position equals it.
	 */
	private int currentItem = -1;

	public AppListAdapter(Activity ctx) {
		this.context = ctx;
	}

	public void setData(ArrayList<LunchAppItem> dataList) {
		// Cleared first because a position from the old list would point at an unrelated item in
		// the new one.
		currentItem = -1;

		list.clear();

		// Copies the references into the adapter's own list, so adding or removing items in
		// dataList later does not change the rows until setData runs again.
		list.addAll(dataList);

		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		View view = convertView;
		ViewHolder holder;

		// Child views are looked up only when a row is first inflated; recycled rows take the
		// holder back from the tag.
		if (convertView == null) {
			view = LayoutInflater.from(context).inflate(
					R.layout.apps_list_item, null);

			holder = new ViewHolder();

			holder.upgradeView = (ImageView) view
					.findViewById(R.id.upgrade_note);

			holder.iconView = (ImageView) view.findViewById(R.id.app_item_icon);

			holder.nameView = (TextView) view.findViewById(R.id.app_item_name);

			holder.uninstallNote = (ImageView) view
					.findViewById(R.id.uninstall_note);

			view.setTag(holder);

		} else {
			holder = (ViewHolder) view.getTag();
		}

		LunchAppItem appDataInfo = list.get(position);

		// Visibility is set in both branches because a recycled row may still show the mark from
		// the item it displayed before.
		if (currentItem == position) {
			holder.uninstallNote.setVisibility(View.VISIBLE);
		} else {

			holder.uninstallNote.setVisibility(View.GONE);
		}

		if (appDataInfo.hasUpgrade) {
			holder.upgradeView.setVisibility(View.VISIBLE);
		} else {
			holder.upgradeView.setVisibility(View.GONE);
		}

		if (context != null && ((MainActivity) context).isConnected()) {
			ImageLoader.getInstance().displayImage(
					"http://"
							+ ((MainActivity) context).getCurrentDevice().ip
							+ ":9900/icon/" + appDataInfo.pkg + ".png",
					holder.iconView);
		}

		holder.nameView.setText(appDataInfo.name);
		return view;
	}

	@Override
	public LunchAppItem getItem(int position) {
		return list.get(position);
	}

	private class ViewHolder {

		public ImageView iconView;

		public Button actionView;

		public TextView nameView;

		public TextView sizeView;

		public ImageView upgradeView;

		public ImageView uninstallNote;

	}

	/**
	 * Only stores the position, so the list shows the move after the adapter's
	 * notifyDataSetChanged is called.
	 */
	public void setDeleteItem(int position) {
		this.currentItem = position;
	}

	public int getDeleteItem() {
		return this.currentItem;
	}
}
