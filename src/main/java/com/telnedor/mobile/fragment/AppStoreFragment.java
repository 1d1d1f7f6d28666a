/*
 * A fragment that downloads the app store catalogue as JSON, shows it in a list, and keeps each
 * entry's status in step with the apps installed on the TV and with install progress reports.
 * getStoreData runs the request on OkHttp's background thread and marks the parsed entries against
 * the last installed list. Only then does it hand them to the UI thread, which refills mStoreList
 * and rebinds the adapter. updateInstalledList and updateAppListStatus change the same mStoreList
 * entries in place and refresh the adapter. Loading starts once the activity exists and again on
 * each pull-to-refresh.
 */
package com.telnedor.mobile.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.telnedor.data.Command;
import com.telnedor.mobile.Beans.AppStoreItemInfo;
import com.telnedor.mobile.Beans.LunchAppItem;
import com.telnedor.mobile.R;
import com.telnedor.mobile.adapter.AppStoreAdapter;
import com.telnedor.mobile.network.AsyncHttp;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.Headers;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;

public class AppStoreFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {

    private static final String url = "http://app.store-host.example/app/list.php?position=mobile1";

    public static AppStoreFragment getInstance() {
        return new AppStoreFragment();
    }

    private ArrayList<AppStoreItemInfo> mStoreList = new ArrayList<>();
    /**
     * Holds the last installed list given to updateInstalledList. It is null until then, which
     * makes a fresh catalogue show every entry as not installed.
     */
    private ArrayList<LunchAppItem> mInstalledList;

    private ListView mainListView;
    private AppStoreAdapter appAdapter;
    private SwipeRefreshLayout swipeLayout;
    private TextView textInfo;

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.applist_layout, container, false);

        mainListView = (ListView) view.findViewById(R.id.appstore_list);
        textInfo = (TextView) view.findViewById(R.id.applist_info);

        swipeLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_container);
        swipeLayout.setOnRefreshListener(this);
        swipeLayout.setColorSchemeResources(android.R.color.holo_blue_light,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);


        appAdapter = new AppStoreAdapter(getActivity());
        mainListView.setAdapter(appAdapter);

        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getStoreData();
    }

    @Override
    public void onRefresh() {
        getStoreData();
    }

    @Override
    public void onPause() {
        super.onPause();
    }


    private void getStoreData() {
        Request request = new Request.Builder()
                .url(url)
                .build();

        AsyncHttp.client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                // The callback runs off the UI thread and may arrive after the fragment is
                // detached, so UI work is posted to the activity only while one is attached.
                if(getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            swipeLayout.setRefreshing(false);
                            textInfo.setText("获取应用列表失败");
                        }
                    });
                }
            }

            @Override
            public void onResponse(Response response) {
                try {
                    Headers responseHeaders = response.headers();
                    // Every response header is printed to standard output before parsing.
                    for (int i = 0; i < responseHeaders.size(); i++) {
                        System.out.println(responseHeaders.name(i) + ": " + responseHeaders.value(i));
                    }

                    Gson gson = new Gson();
                    Type collectionType = new TypeToken<ArrayList<AppStoreItemInfo>>() {}.getType();
                    // Gson needs the TypeToken to know the list's element type. A body that is not
                    // a JSON array throws, and an empty body gives null, whose size() call below
                    // throws; both end in onFailure.
                    final ArrayList<AppStoreItemInfo> storeList = gson.fromJson(response.body().string(), collectionType);

                    // Statuses are set on the freshly parsed objects here on the background
                    // thread, before any of them reaches the UI.
                    updateStoreList(storeList, mInstalledList);
                    Log.d("getStoreData", "onSuccess " + storeList.size());

                    if(getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                // mStoreList is refilled rather than replaced, so later status
                                // updates act on the same object passed to the adapter.
                                mStoreList.clear();
                                mStoreList.addAll(storeList);
                                appAdapter.setData(mStoreList);
                                mainListView.setAdapter(appAdapter);
                                textInfo.setVisibility(View.GONE);
                                swipeLayout.setRefreshing(false);
                            }
                        });
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // Any failure while reading or parsing is reported through the same path as a
                    // network failure, which shows the error text.
                    onFailure(response.request(), new IOException(e));
                }
            }
        });
    }

    public void updateAppListStatus(Command cmd) {
        // Only the first entry whose package matches and whose state word is known is changed. An
        // unknown state leaves that entry alone, and the search goes on.
        if (mStoreList != null && mStoreList.size() > 0) {
            int count = mStoreList.size();
            for (int i = 0; i < count; i++) {
                if (mStoreList.get(i).pkg.equals(cmd.pkg)) {
                    if ("downloading".equals(cmd.appState)) {
                        mStoreList.get(i).status = AppStoreItemInfo.STATUS_DOWNLOADING;
                        break;
                    } else if ("uninstalled".equals(cmd.appState)) {
                        mStoreList.get(i).status = AppStoreItemInfo.STATUS_NORMAL;
                        break;
                    } else if ("installing".equals(cmd.appState)) {
                        mStoreList.get(i).status = AppStoreItemInfo.STATUS_INSTALLING;
                        break;
                    } else if ("installed".equals(cmd.appState)) {
                        mStoreList.get(i).status = AppStoreItemInfo.STATUS_OPEN;
                        break;
                    } else if ("downloadfail".equals(cmd.appState)) {
                        mStoreList.get(i).status = AppStoreItemInfo.STATUS_DOWNLOAD_FAILED;
                        break;
                    }
                }
            }

            // The adapter is refreshed whenever the list is non-empty, even when no entry matched.
            if (appAdapter != null) {
                appAdapter.notifyDataSetChanged();
            }
        }
    }

    public void updateInstalledList(ArrayList<LunchAppItem> installedList) {
        this.mInstalledList = installedList;
        // The adapter is refreshed only when updateStoreList reports a change.
        if (updateStoreList(mStoreList, mInstalledList)) {
            if (appAdapter != null) {
                appAdapter.notifyDataSetChanged();
            }
        }
    }


    /**
     * Returns true when any entry matched an installed app or was reset to normal. A match counts
     * as a change even if the status was already the same.
     */
    public boolean updateStoreList(ArrayList<AppStoreItemInfo> storeList, ArrayList<LunchAppItem> installedList) {
        boolean hasChanged = false;
        if (storeList != null) {
            int storeListCount = storeList.size();
            int installedCount = -1;
            if (installedList != null) {
                installedCount = installedList.size();
            }

            for (int j = 0; j < storeListCount; j++) {
                AppStoreItemInfo storeItem = storeList.get(j);
                boolean isInstalled = false;
                for (int i = 0; i < installedCount; i++) {
                    if (installedList.get(i).pkg.equals(storeItem.pkg)) {
                        // Example: installed version code 3 against store version code 5 gives
                        // NEED_UPDATE, while 5 against 5, or 6 against 5, gives OPEN.
                        if (installedList.get(i).vercode < storeItem.vercode) {
                            storeItem.status = AppStoreItemInfo.STATUS_NEED_UPDATE;
                        } else {
                            storeItem.status = AppStoreItemInfo.STATUS_OPEN;
                        }

                        isInstalled = true;
                        hasChanged = true;
                        break;
                    }
                }

                // An app that has left the installed list loses its installed or upgrade mark.
                if (installedCount < 0 || (!isInstalled && (storeItem.status == AppStoreItemInfo.STATUS_OPEN
                        || storeItem.status == AppStoreItemInfo.STATUS_NEED_UPDATE))) {
                    // A null installed list leaves installedCount at -1, which skips the search
                    // and resets every entry to normal, even one marked as downloading or
                    // installing. With a list, only open or upgrade marks are reset.
                    if (storeItem.status != AppStoreItemInfo.STATUS_NORMAL) {
                        storeItem.status = AppStoreItemInfo.STATUS_NORMAL;
                        hasChanged = true;
                    }
                }
            }
        }

        return hasChanged;
    }

}
