/*
 * A fragment that fetches the list of live channel groups and shows one tab and one pager page per
 * group name. The request runs on OkHttp's thread, and its result is handed to mhandler. The
 * handler first parses the JSON into the shared parser helper and refills contentList, then hides
 * the note text and refreshes the pager and tab indicator. getInstance keeps one fragment for the
 * process, so contentList survives a recreated view.
 */
package com.telnedor.mobile.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.telnedor.mobile.R;
import com.telnedor.mobile.network.AsyncHttp;
import com.telnedor.mobile.utils.ParserLiveUrlsHelper;
import com.telnedor.viewpager.indicate.TabPageIndicator;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.ArrayList;

public class LivePushFragment extends Fragment {
	
	private static LivePushFragment _instance;
	
	private ViewPager pager;
	
	private View view;
	private TabPageIndicator indicator;
	private FragmentPagerAdapter adapter;
	private TextView noteInfo;
	
	private final String live_url = "http://live.tv-host.example/live/apilist.php?id=eagle";
	private ParserLiveUrlsHelper parserLiveUrls = ParserLiveUrlsHelper.getInstance();
	private ArrayList<String> contentList = new ArrayList<String>();
	
	/**
	 * Created without a Looper argument, so it runs on the thread that constructs the fragment.
	 * Message 0 means the group names are ready.
	 */
	Handler mhandler = new Handler() {
		
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				noteInfo.setVisibility(View.INVISIBLE);
				adapter.notifyDataSetChanged();
				indicator.notifyDataSetChanged();
				break;

			default:
				break;
			}
		}
	};
	
	class PushPageAdapter extends FragmentPagerAdapter {

		public PushPageAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			// Each page is a new PushPageFragment for its position, and titles and page count come
			// from contentList.
			return PushPageFragment.getInstance(position);
		}
		
		@Override
		public CharSequence getPageTitle(int position) {
			return contentList.get(position);
		}

		@Override
		public int getCount() {
			return contentList.size();
		}
		
	}

	public LivePushFragment() {
	}

	public static Fragment getInstance() {
		if (_instance == null) {
			_instance = new LivePushFragment();
		}
		return _instance;

	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.live_push_layout, container, false);

		adapter = new PushPageAdapter(getChildFragmentManager());
		pager = (ViewPager) view.findViewById(R.id.pager);
		indicator = (TabPageIndicator)view.findViewById(R.id.indicator);
		noteInfo = (TextView) view.findViewById(R.id.note_info);

		pager.setAdapter(adapter);
		// Keeps up to three pages on each side of the current one alive.
		pager.setOffscreenPageLimit(3);
		indicator.setViewPager(pager);
		// On a view rebuilt after the groups were loaded, the note is hidden at once.
		if (contentList != null && contentList.size() > 0) {
			noteInfo.setVisibility(View.INVISIBLE);
		}

		return view;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		getLiveUrls();
	}
	
	public void getLiveUrls(){
		Request request = new Request.Builder()
				.url(live_url)
				.build();
		AsyncHttp.client.newCall(request).enqueue(new com.squareup.okhttp.Callback() {
			
			@Override
			public void onResponse(Response response) throws IOException {
				if (response.isSuccessful()) {
					final String rawJson = response.body().string();
					if (!TextUtils.isEmpty(rawJson)) {
						// The parse is posted before message 0 is sent. Both go to the same queue,
						// so the names are in contentList before the indicator redraws.
						mhandler.post(new Runnable() {
							
							@Override
							public void run() {
								parserLiveUrls.parseLiveListInfo(rawJson);
								contentList.clear();
								// Parsing must come first, because getLiveInfoLists reads what
								// parseLiveListInfo stored.
								for(int i=0; i<parserLiveUrls.getLiveInfoLists().size(); i++) {
									contentList.add(parserLiveUrls.getLiveInfoLists().get(i).tagName);
								}
								adapter.notifyDataSetChanged();
							}
						});
						mhandler.sendEmptyMessage(0);
					}
				} else {
					// A failed status only closes the body. Nothing is shown, so the note keeps
					// its earlier text.
					response.body().close();
				}
			}
			
			@Override
			public void onFailure(Request request, IOException e) {
				mhandler.post(new Runnable() {

					@Override
					public void run() {
						noteInfo.setText("获取直播列表失败");
					}
				});
			}
		});
	}
	
}
