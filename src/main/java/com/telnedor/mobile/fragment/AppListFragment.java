/*
 * A grid fragment that shows the apps installed on the TV side and turns taps into remote commands
 * sent through MainActivity. A long press marks one cell for deletion in the adapter. A tap on
 * that marked cell sends an uninstall command, and any other tap clears the mark and either opens
 * the app or, when it has an upgrade, sends an install command built from the shared update list.
 * MainActivity drives loading by calling setStartStatus, then updateAppList or setErrorInfo, and
 * pull-to-refresh asks it to fetch again. These calls touch views created in onCreateView, so they
 * must come after it.
 */
package com.telnedor.mobile.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.telnedor.data.Command;
import com.telnedor.mobile.Beans.AppStoreItemInfo;
import com.telnedor.mobile.Beans.LunchAppItem;
import com.telnedor.mobile.MainActivity;
import com.telnedor.mobile.R;
import com.telnedor.mobile.adapter.AppListAdapter;
import com.telnedor.mobile.utils.Utils;

import java.util.ArrayList;

/**
 * 应用列表
 *
 */
public class AppListFragment extends Fragment implements AdapterView.OnItemClickListener ,AdapterView.OnItemLongClickListener, SwipeRefreshLayout.OnRefreshListener {

    public static Fragment getInstance() {
        return new AppListFragment();
    }

    private GridView mainGridView;
    private AppListAdapter appAdapter;
    private SwipeRefreshLayout swipeLayout;
    private TextView textInfo;

    /**
     * Holds a copy of the last list handed to updateAppList, returned by getCurrentDatas.
     */
    private ArrayList<LunchAppItem> tempList = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.applist_grid_layout, container, false);

        mainGridView = (GridView) view.findViewById(R.id.applist_grid);
        textInfo = (TextView) view.findViewById(R.id.applist_info);

        swipeLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_container);
        swipeLayout.setOnRefreshListener(this);
        swipeLayout.setColorScheme(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);


        appAdapter = new AppListAdapter(getActivity());
        mainGridView.setAdapter(appAdapter);
        mainGridView.setOnItemClickListener(this);
        mainGridView.setOnItemLongClickListener(this);

        return view;
    }

    @Override
    public void onRefresh() {
        // If the refresh request throws, the spinner is stopped and any deletion mark is cleared,
        // the same steps setErrorInfo takes.
        try {
            ((MainActivity) getActivity()).getApplistData();
        }catch (Exception e){
            swipeLayout.setRefreshing(false);
            if(appAdapter != null){
                appAdapter.setDeleteItem(-1);
                appAdapter.notifyDataSetChanged();
            }
        }
    }

    public void setStartStatus() {
        textInfo.setText("正在获取应用列表");
    }

    public void updateAppList(ArrayList<LunchAppItem> list) {
        if(tempList != null) {
            tempList.clear();
            tempList.addAll(list);
        }

        // The adapter is given the caller's list, not tempList.
        appAdapter.setData(list);
        appAdapter.notifyDataSetInvalidated();

        textInfo.setVisibility(View.GONE);
        swipeLayout.setRefreshing(false);
    }

    public ArrayList<LunchAppItem> getCurrentDatas(){
        return tempList;
    }

    public void setErrorInfo() {
        textInfo.setText("获取应用列表失败");
        swipeLayout.setRefreshing(false);
        if(appAdapter != null){
            appAdapter.setDeleteItem(-1);
            appAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Example: after a long press on cell 3, a tap on cell 3 uninstalls that app, while a tap
        // on cell 5 clears the mark and handles cell 5 as a normal tap.
        if(appAdapter.getDeleteItem() != -1 && appAdapter.getDeleteItem() == position) {
            LunchAppItem data = (LunchAppItem) parent.getAdapter()
                    .getItem(appAdapter.getDeleteItem());
            // This one package, compared ignoring case, gets a toast instead of an uninstall
            // command.
            if("com.telnedor.tv".equalsIgnoreCase(data.pkg)){
                Toast.makeText(getActivity(), "系统应用无法删除", Toast.LENGTH_SHORT).show();
            }else {
                Command cmd = new Command();
                cmd.command = "uninstall";
                cmd.name = data.name;
                cmd.pkg = data.pkg;
                cmd.vercode = String.valueOf(data.vercode);
                ((MainActivity) getActivity()).sendCommand(cmd);
            }

            // The mark is cleared after either outcome, so the next tap is handled as a normal
            // one.
            appAdapter.setDeleteItem(-1);
            appAdapter.notifyDataSetChanged();
        } else {
            appAdapter.setDeleteItem(-1);
            appAdapter.notifyDataSetChanged();

            LunchAppItem data = (LunchAppItem) parent.getAdapter().getItem(position);
            if (data.hasUpgrade) {
                String url = null;
                String md5 = null;
                String vercode = null;
                // Searches the shared update list by package name ignoring case. With several
                // matches the last one wins, and with none the URL, MD5 and version code are sent
                // as null.
                for (int i = 0; i < Utils.updateApps.size(); i++) {
                    if (Utils.updateApps.get(i).pkg.equalsIgnoreCase(data.pkg)) {
                        url = Utils.updateApps.get(i).download;
                        md5 = Utils.updateApps.get(i).md5;
                        vercode = "" + Utils.updateApps.get(i).vercode;
                    }
                }

                Command cmd = new Command();
                cmd.command = "install";
                cmd.name = data.name;
                cmd.content = url;
                cmd.pkg = data.pkg;
                cmd.md5 = md5;
                cmd.vercode = vercode;
                ((MainActivity) getActivity()).sendCommand(cmd);

                Toast.makeText(getActivity(), "开始升级您电视端的" + data.name, Toast.LENGTH_SHORT).show();
            } else {
                // Without an upgrade, the app is launched by its package and activity name.
                Command cmd = new Command();
                cmd.command = "open";
                cmd.content = data.activityName;
                cmd.pkg = data.pkg;
                ((MainActivity) getActivity()).sendCommand(cmd);
            }
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        appAdapter.setDeleteItem(position);
        appAdapter.notifyDataSetChanged();
        // Returning true consumes the long press, so no item click follows it.
        return true;
    }
}
