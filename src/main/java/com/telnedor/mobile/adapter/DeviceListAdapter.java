/*
 * Feeds a ListView of remote devices and tracks the connection state of one device at a time,
 * identified by its row index. Tapping a row's status text marks that row as connecting, hands the
 * device to the DeviceConnector given at construction, and redraws. The caller later reports the
 * result through setConnectStatus or setConnectFail. getView draws the tracked row according to
 * the current status: a connect label, a spinner, a linked badge or a retry label. Every other row
 * gets a plain connect label.
 */
package com.telnedor.mobile.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.telnedor.data.RemoteDevice;
import com.telnedor.mobile.R;

import java.util.ArrayList;

public class DeviceListAdapter extends BaseAdapter {

	/**
	 * Held by reference from setData, and null until setData is first called.
	 */
	private ArrayList<RemoteDevice> devicesIpList;

	private DeviceConnector deviceConnector;

	private Context context;

	private String name = "";

	/**
	 * Index of the only row whose status is tracked. It starts at 0, so row 0 gets the
	 * currentStatus display before any tap.
	 */
	private int currentWorkIndex = 0;

	private int currentStatus = STATUS_NORMAL;

	private Drawable loadingDrawadble;

	public static final int STATUS_NORMAL = 0;

	public static final int STATUS_CONNECTING = 1;

	public static final int STATUS_CONNECTED = 2;

	public static final int STATUS_CONNECT_FAILED = 3;

	/**
	 * Implemented by the owner to start a connection; the adapter only calls it and learns the
	 * outcome through the status setters.
	 */
	public interface DeviceConnector {
		public void connect(RemoteDevice dev);
	}

	public DeviceListAdapter(Context context,
			DeviceConnector deviceConnectRequest) {
		this.context = context;

		this.deviceConnector = deviceConnectRequest;

		// Loaded once and shared by every row's progress bar in the connecting state.
		this.loadingDrawadble = context.getResources().getDrawable(
				R.drawable.progress_loading_indicate);
	}

	/**
	 * Stores the reference without redrawing, so the caller has to trigger a refresh for the list
	 * to show the new devices.
	 */
	public void setData(ArrayList<RemoteDevice> list) {
		this.devicesIpList = list;
	}

	/**
	 * Matches the device by its ip string, so a different RemoteDevice object with the same ip
	 * still finds its row. For example, a match at index 2 makes row 2 the tracked row. If no row
	 * matches, neither the index nor the status changes and no redraw happens.
	 */
	public void setConnectStatus(RemoteDevice device, int status) {
		boolean isFound = false;

		for (int i = 0, size = getCount(); i < size; i++) {
			if (device.ip.equals(getItem(i).ip)) {
				this.currentWorkIndex = i;
				isFound = true;
				break;
			}
		}

		if (isFound) {
			this.currentStatus = status;

			this.notifyDataSetChanged();
		}
	}

	/**
	 * Goes back to index 0 and the normal state without notifying, so the list shows the change
	 * only on its next redraw.
	 */
	public void resetStatus() {
		this.currentStatus = STATUS_NORMAL;
		this.currentWorkIndex = 0;
	}

	/**
	 * Marks whichever row is currently tracked as failed; no device is passed in to check against.
	 */
	public void setConnectFail() {
		this.currentStatus = STATUS_CONNECT_FAILED;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {

		// Before setData runs, the adapter reports zero rows, so getView is never asked for an
		// item from a null list.
		return this.devicesIpList != null ? this.devicesIpList.size() : 0;
	}

	@Override
	public RemoteDevice getItem(int position) {
		return this.devicesIpList != null ? this.devicesIpList.get(position)
				: null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		ViewHolder holder;

		if (view == null) {
			view = LayoutInflater.from(context).inflate(
					R.layout.device_list_item, parent, false);
			holder = new ViewHolder();

			holder.nameView = (TextView) view
					.findViewById(R.id.device_item_name);
			holder.statusView = (TextView) view
					.findViewById(R.id.device_item_status);

			holder.lodingProgress = (ProgressBar) view
					.findViewById(R.id.device_item_loading_progress);

			view.setTag(holder);

		} else {
			holder = (ViewHolder) convertView.getTag();

		}

		// A fresh listener is attached on every bind. It resolves the row at click time, so it
		// stays correct when the view is recycled for another position.
		holder.statusView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Expects the status view three levels below the ListView; otherwise the tap is
				// ignored.
				if (v.getParent().getParent().getParent() instanceof ListView) {
					ListView list = (ListView) v.getParent().getParent()
							.getParent();

					int position = list.getPositionForView(v);

					// The state is set before connect is called, so if the connector reports back
					// at once through setConnectStatus, its status is the one kept.
					DeviceListAdapter.this.currentWorkIndex = position;
					DeviceListAdapter.this.currentStatus = STATUS_CONNECTING;

					RemoteDevice dev = DeviceListAdapter.this.getItem(position);

					if (dev != null) {
						deviceConnector.connect(dev);
					}

					notifyDataSetChanged();

				}
			}
		});

		RemoteDevice device = getItem(position);

		String name = device.getName();
		String address = device.getAddress();

		// Falls back to the address when the name is null or empty.
		if (TextUtils.isEmpty(name)) {
			holder.nameView.setText(address);
		} else {
			holder.nameView.setText(device.getName());
		}

		// Only the tracked row reads currentStatus; every other row takes the else branch.
		if (this.currentWorkIndex == position) {
			switch (this.currentStatus) {
			case STATUS_NORMAL:
				holder.statusView.setVisibility(View.VISIBLE);
				holder.statusView.setText("连接");
				holder.lodingProgress.setVisibility(View.GONE);
				break;
			case STATUS_CONNECTING:
				holder.statusView.setVisibility(View.GONE);
				holder.lodingProgress.setVisibility(View.VISIBLE);
				// Clears any linked background left on this view by the connected state before the
				// spinner drawable is shown.
				holder.lodingProgress.setBackgroundDrawable(null);
				holder.lodingProgress.setIndeterminateDrawable(loadingDrawadble);
				break;
			case STATUS_CONNECTED:
				holder.statusView.setVisibility(View.INVISIBLE);
				holder.lodingProgress.setVisibility(View.VISIBLE);
				// Removes the spinning drawable so only the linked background shows.
				holder.lodingProgress.setIndeterminateDrawable(null);
				holder.lodingProgress
						.setBackgroundResource(R.drawable.button_linked);
				break;
			case STATUS_CONNECT_FAILED:
				holder.statusView.setVisibility(View.VISIBLE);
				holder.statusView.setText("重试");
				holder.lodingProgress.setVisibility(View.GONE);
				break;
			}
		} else {
			// Untracked rows are reset to the connect label so recycled views lose any state they
			// showed for the tracked row.
			holder.statusView.setVisibility(View.VISIBLE);
			holder.statusView.setText("连接");
			holder.lodingProgress.setVisibility(View.GONE);
		}

		return view;
	}

	class ViewHolder {
		public TextView statusView;
		public TextView nameView;

		public ProgressBar lodingProgress;
	}

}
