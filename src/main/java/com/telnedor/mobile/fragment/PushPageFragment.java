/*
 * Shows one tab of a live-channel list inside a pull-to-refresh list view. getInstance stores the
 * tab index in the arguments, onCreate reads it back, onCreateView builds the views and adapter,
 * and onActivityCreated starts the first load once those views exist. Data comes either from lists
 * already held by the ParserLiveUrlsHelper singleton or from an async HTTP fetch that parses into
 * that singleton. Both paths end with message 0 on mHandler, which picks this page's entry by
 * index and hands it to the adapter. A pull gesture repeats the load and forces a fresh fetch.
 */
package com.telnedor.mobile.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.telnedor.mobile.Define;
import com.telnedor.mobile.R;
import com.telnedor.mobile.adapter.PushPageAdapter;
import com.telnedor.mobile.network.AsyncHttp;
import com.telnedor.mobile.utils.ParserLiveUrlsHelper;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;

public class PushPageFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {

    /**
     * Tab position read in onCreate; used both to pick this page's data from the helper and to
     * tell the adapter which page it serves.
     */
    private int pageIndex;
    private ListView mainListView;
    private TextView textInfo;
    private PushPageAdapter appAdapter;
    private SwipeRefreshLayout swipeLayout;
    private Define.INFO_TAGLIVE infoTagLive;

    private final String live_url = "http://live.tvapp.example/live/apilist.php?id=tvapp";

    /**
     * The index travels in the arguments bundle under "Index", which the framework keeps when it
     * re-creates the fragment; onCreate reads it back with the same key.
     */
    public static PushPageFragment getInstance(int index) {
        PushPageFragment pushFragment = new PushPageFragment();

        Bundle bundle = new Bundle();
        bundle.putInt("Index", index);
        pushFragment.setArguments(bundle);

        return pushFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Relies on creation through getInstance, since only that path sets the arguments.
        pageIndex = getArguments().getInt("Index");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.push_fragment_layout, container, false);

        mainListView = (ListView)view.findViewById(R.id.push_list);
        textInfo = (TextView)view.findViewById(R.id.push_info);

        swipeLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_container);
        swipeLayout.setOnRefreshListener(this);
        swipeLayout.setColorSchemeResources(android.R.color.holo_blue_light,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);

        appAdapter = new PushPageAdapter(getActivity());
        mainListView.setAdapter(appAdapter);
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Runs after onCreateView, so swipeLayout and textInfo, which getLiveUrls and the handler
        // touch, are already assigned.
        getLiveUrls();
    }

    /**
     * Shows the list already parsed, unless the user pulled to refresh: then it is fetched again.
     */
    private void getLiveUrls() {
        // isRefreshing is true only after a pull, which reaches here through onRefresh. On the
        // first load it is false, so cached non-empty lists are shown without any network call,
        // while null or empty lists still force a fetch.
        if(!swipeLayout.isRefreshing() && ParserLiveUrlsHelper.getInstance().getLiveInfoLists() != null &&
                ParserLiveUrlsHelper.getInstance().getLiveInfoLists().size() > 0) {
            mHandler.sendEmptyMessage(0);
        } else {
            Request request = new Request.Builder()
                    .url(live_url)
                    .build();

            // OkHttp runs these callbacks off the main thread, so every view change below is
            // posted to mHandler instead of being made here.
            AsyncHttp.client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Request request, IOException e) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            textInfo.setText("获取直播列表失败");
                            swipeLayout.setRefreshing(false);
                        }
                    });
                }

                @Override
                public void onResponse(Response response) throws IOException {
                    if(response.isSuccessful()) {
                        final String rawJson = response.body().string();
                        // An empty body posts nothing, so the list already shown stays as it was.
                        if(!TextUtils.isEmpty(rawJson)) {
                            // Parsed on the main thread, where the pages read the lists.
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    ParserLiveUrlsHelper.getInstance().parseLiveListInfo(rawJson);
                                    mHandler.sendEmptyMessage(0);
                                }
                            });
                        }
                    }
                }
            });
        }
    }

    /**
     * Built as a field initializer on the main thread, so it handles messages on that thread.
     * Message 0 is the single "data ready" signal from both branches of getLiveUrls.
     */
    Handler mHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    // The parsed data is shared by all pages; pageIndex selects this tab's group
                    // from it.
                    setPageData(ParserLiveUrlsHelper.getInstance().getTagLiveInfo(pageIndex));
                    textInfo.setVisibility(View.GONE);
                    swipeLayout.setRefreshing(false);
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    public void onRefresh() {
        getLiveUrls();
    }

    /**
     * Keeps the tab data and pushes it into the adapter, but only once the adapter and list view
     * exist.
     */
    private void setPageData(Define.INFO_TAGLIVE tagLive) {
        infoTagLive = tagLive;
        if(appAdapter != null && mainListView != null) {
            appAdapter.setData(tagLive);
            appAdapter.notifyDataSetChanged();
            appAdapter.setIndex(pageIndex);
            textInfo.setVisibility(View.GONE);
            swipeLayout.setRefreshing(false);
        }
    }
}
