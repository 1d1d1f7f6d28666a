/*
 * Feeds a ListView of app-store entries, one AppStoreItemInfo per row, and turns a tap on a row's
 * action into an install command. getView fills in the name, version, description, size and icon.
 * It then maps the entry's status code to an action label and to either an action image or a
 * progress spinner. One click listener, shared by every row, finds the tapped row by walking up to
 * the enclosing ListView and sends a Command through the hosting MainActivity. The Activity given
 * to the constructor therefore has to be a MainActivity.
 */
package com.telnedor.mobile.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.telnedor.data.Command;
import com.telnedor.mobile.Beans.AppStoreItemInfo;
import com.telnedor.mobile.Beans.LunchAppItem;
import com.telnedor.mobile.MainActivity;
import com.telnedor.mobile.R;
import com.telnedor.mobile.utils.Utils;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

public class AppStoreAdapter extends BaseAdapter {
	private ArrayList<AppStoreItemInfo> list = new ArrayList<AppStoreItemInfo>();

	private ArrayList<LunchAppItem> installedList;

	private Activity context;

	private int status = AppStoreItemInfo.STATUS_NORMAL;

	public AppStoreAdapter(Activity ctx) {
		this.context = ctx;
	}

	/**
	 * Keeps the caller's list reference, not a copy, and redraws the rows.
	 */
	public void setInstalledList(ArrayList<LunchAppItem> list) {
		this.installedList = list;
		this.notifyDataSetChanged();
	}

	/**
	 * Replaces the rows with the references from dataList and redraws.
	 */
	public void setData(ArrayList<AppStoreItemInfo> dataList) {

		list.clear();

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
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		ViewHolder holder;

		// Passing the parent with attachToRoot false applies the row layout's own layout params
		// and leaves attaching the row to the ListView.
		if (convertView == null) {
			view = LayoutInflater.from(context).inflate(
					R.layout.appstore_list_item, parent, false);

			holder = new ViewHolder();

			holder.iconView = (ImageView) view.findViewById(R.id.app_item_icon);

			holder.nameView = (TextView) view.findViewById(R.id.app_item_name);

			holder.versionView = (TextView) view
					.findViewById(R.id.app_item_version);

			holder.sizeView = (TextView) view.findViewById(R.id.app_item_size);

			holder.actionView = (TextView) view
					.findViewById(R.id.app_item_action);

			holder.infoView = (TextView) view.findViewById(R.id.app_item_info);

			holder.actionViewImg = (ImageView) view
					.findViewById(R.id.app_item_action_img);

			holder.ingBar = (ProgressBar) view.findViewById(R.id.ing_progress);

			// Both the image and the label carry the same shared listener, so a tap on either one
			// sends the same command.
			holder.actionViewImg.setOnClickListener(listener);

			holder.actionView.setOnClickListener(listener);

			view.setTag(holder);

		} else {
			holder = (ViewHolder) view.getTag();
		}

		AppStoreItemInfo appDataInfo = list.get(position);

		// The icon field is used as the image URI, and ImageLoader fetches it.
		ImageLoader.getInstance().displayImage(appDataInfo.getIcon(),
				holder.iconView);

		holder.nameView.setText(appDataInfo.getName());
		holder.versionView.setText("版本" + appDataInfo.getVersion());
		holder.infoView.setText(appDataInfo.getDescription());
		// The raw int size is formatted for display by Utils.getAppSize.
		holder.sizeView.setText(Utils.getAppSize(appDataInfo.getSize()));

		// Each branch sets the visibility of both the image and the spinner so a recycled row
		// drops the previous entry's state. The final else covers STATUS_NORMAL and any code not
		// listed here.
		if (appDataInfo.status == AppStoreItemInfo.STATUS_OPEN) {
			holder.actionView.setText("运行");

			holder.actionViewImg.setVisibility(View.VISIBLE);
			holder.ingBar.setVisibility(View.GONE);
			holder.actionViewImg.setBackgroundResource(R.drawable.img_run);

		} else if (appDataInfo.status == AppStoreItemInfo.STATUS_NEED_UPDATE) {
			holder.actionView.setText("升级");

			holder.actionViewImg.setVisibility(View.VISIBLE);
			holder.ingBar.setVisibility(View.GONE);
			holder.actionViewImg.setBackgroundResource(R.drawable.img_update);

		} else if (appDataInfo.status == AppStoreItemInfo.STATUS_DOWNLOADING) {
			holder.actionView.setText("下载中");

			// INVISIBLE rather than GONE keeps the image's space in the layout while the spinner
			// shows.
			holder.actionViewImg.setVisibility(View.INVISIBLE);
			holder.ingBar.setVisibility(View.VISIBLE);

		} else if (appDataInfo.status == AppStoreItemInfo.STATUS_INSTALLING) {
			holder.actionView.setText("安装中");

			holder.actionViewImg.setVisibility(View.INVISIBLE);
			holder.ingBar.setVisibility(View.VISIBLE);

		} else if (appDataInfo.status == AppStoreItemInfo.STATUS_DOWNLOAD_FAILED) {
			holder.actionView.setText("下载失败");

			holder.actionViewImg.setVisibility(View.VISIBLE);
			holder.ingBar.setVisibility(View.GONE);
			holder.actionViewImg.setBackgroundResource(R.drawable.img_install);

		} else {
			holder.actionView.setText("安装");

			holder.actionViewImg.setVisibility(View.VISIBLE);
			holder.ingBar.setVisibility(View.GONE);
			holder.actionViewImg.setBackgroundResource(R.drawable.img_install);
		}
		return view;
	}

	@Override
	public AppStoreItemInfo getItem(int position) {
		return list.get(position);
	}

	private class ViewHolder {

		public ImageView iconView;

		public TextView actionView;

		public ImageView actionViewImg;

		public TextView nameView;

		public TextView versionView;

		public TextView infoView;

		public TextView sizeView;

		public ProgressBar ingBar;

	}

	/**
	 * Instance field initialized at construction, so it already exists when getView first attaches
	 * it.
	 */
	View.OnClickListener listener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			AppStoreItemInfo data = null;

			// Expects the tapped view to sit three levels below the ListView in the row layout. If
			// the nesting differs, data stays null and the tap sends nothing.
			if (v.getParent().getParent().getParent() instanceof ListView) {
				ListView listView = ((ListView) v.getParent().getParent()
						.getParent());

				// Position is resolved at click time because one listener serves all rows and row
				// views are recycled between positions.
				int position = listView.getPositionForView(v);

				data = list.get(position);
			}

			if (data != null) {
				Command cmd = new Command();

				// Every tap builds an install command whatever the row's status, including rows
				// labelled run or upgrade.
				cmd.command = "install";
				cmd.name = data.getName();
				cmd.content = data.getDownloadUrl();
				cmd.pkg = data.getPkg();
				cmd.md5 = data.getMd5();
				// The command carries the version code as a string, so vercode 12 is sent as "12".
				cmd.vercode = String.valueOf(data.getVercode());

				((MainActivity) context).sendCommand(cmd);
			}
		}
	};
}
