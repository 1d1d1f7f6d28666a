/*
 * A list adapter that shows one page of live channels, each row with an icon, a name and programme
 * text, and turns a tap on a row's action text or image into a push command. The caller gives a
 * page index with setIndex and the channel group with setData, and the adapter copies the group's
 * channel list. When an action view is tapped, the click listener reads that row's position back
 * from the enclosing ListView and sends it with the page number through the hosting activity.
 */
package com.telnedor.mobile.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.telnedor.data.Command;
import com.telnedor.mobile.Define;
import com.telnedor.mobile.MainActivity;
import com.telnedor.mobile.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.ArrayList;

public class PushPageAdapter extends BaseAdapter {
	
	/**
	 * Zero-based page index, which is sent as the tag id after adding one.
	 */
	private int pageIndex;
	private ArrayList<Define.INFO_LIVELIST> list = new ArrayList<Define.INFO_LIVELIST>();
	private Activity context;
	private Define.INFO_TAGLIVE infoTagLive;
	private int status = -1;
	
	/**
	 * Shared image options: the default channel drawable is shown while loading, on failure and
	 * for an empty URL, and images are cached in memory and on disk without scaling.
	 */
	DisplayImageOptions options = new DisplayImageOptions.Builder()
			.cacheInMemory(true).showImageForEmptyUri(R.drawable.channel_default)
			.showImageOnFail(R.drawable.channel_default).showImageOnLoading(R.drawable.channel_default)
			.imageScaleType(ImageScaleType.NONE)
			.cacheOnDisc(true).build();

	public PushPageAdapter(Activity context) {
		this.context = context;
	}
	
	public void setData(Define.INFO_TAGLIVE infoTagLive) {
		this.infoTagLive = infoTagLive;
		// A null group leaves the rows already shown in place.
		if (this.infoTagLive != null) {
			setData(this.infoTagLive.liveList);
		}
	}
	
	public void setIndex(int index) {
		this.pageIndex = index;
	}

	private void setData(ArrayList<Define.INFO_LIVELIST> dataList) {
		// The rows are copied into the adapter's own list, so later changes to the source list are
		// not shown until setData runs again.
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
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		View view = convertView;
		if (view == null) {
			LayoutInflater inflater = LayoutInflater.from(context);
			view = inflater.inflate(R.layout.push_page_list_item, parent, false);
			holder = new ViewHolder();
			holder.iconView = (ImageView) view.findViewById(R.id.push_page_icon);
			holder.nameView = (TextView) view.findViewById(R.id.push_page_name);
			holder.infoView = (TextView) view.findViewById(R.id.push_page_info);
			holder.actionView = (TextView) view.findViewById(R.id.push_page_action);
			holder.actionViewImg = (ImageView) view.findViewById(R.id.push_page_action_img);
			// One listener serves every row and finds the row from the clicked view, not from a
			// captured position, so reused views need no rebinding.
			holder.actionView.setOnClickListener(listener);
			holder.actionViewImg.setOnClickListener(listener);
			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}
		
		Define.INFO_LIVELIST appDataInfo = list.get(position);

		ImageLoader.getInstance().displayImage(appDataInfo.iconUrl, holder.iconView, options);

		holder.nameView.setText(appDataInfo.name);
		holder.infoView.setText(appDataInfo.pragram);

		return view;
	}
	
	
	
	View.OnClickListener listener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// the clicked view sits three levels below the ListView row
			if(v.getParent().getParent().getParent() instanceof ListView){
				ListView lv = (ListView)v.getParent().getParent().getParent();
				// Example: with pageIndex 0, a tap in the third row sends tag id "1" and channel
				// number "2".
				int position = lv.getPositionForView(v);
				sendLivePushMsg(""+(pageIndex+1), ""+position);
			}
		}
	};
	
	private void sendLivePushMsg(String tagId, String channelnum)
	{
		// The context is cast to MainActivity when sending, so the adapter must be built with that
		// activity.
		if(context != null) {
			Command cmd = new Command();
			cmd.command = "pushlive";
			cmd.tagid = tagId;
			cmd.channelnum = channelnum;
			((MainActivity)context).sendCommand(cmd);
		}
	}

	@Override
	public Define.INFO_LIVELIST getItem(int position) {
		return list.get(position);
	}
	
	
	

	private class ViewHolder {
		public ImageView iconView;
		public TextView nameView;
		public TextView infoView;
		
		public TextView actionView;
		public ImageView actionViewImg;
	}

}
