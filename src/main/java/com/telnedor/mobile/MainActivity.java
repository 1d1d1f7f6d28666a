/*
 * Main screen of the app: a four-page pager with a dropdown device list, driving a CoreService
 * that scans for and connects to devices on the current Wi-Fi network. The service is started in
 * onCreate, bound in onStart, unbound in onStop and stopped in onDestroy. While it is bound it
 * posts results to UIHandler, which routes them to setStatus, NotifyDataChanged, notifyUpdate,
 * updateAppStatus, checkNeedAutoConnect and reflashMyAppsView. After a successful connect,
 * getApplistData fetches the device's installed apps over HTTP and feeds them to the app store and
 * app list pages. Methods that use coreService without a null check assume the bind has already
 * completed.
 */
package com.telnedor.mobile;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import com.telnedor.data.Command;
import com.telnedor.data.RemoteDevice;
import com.telnedor.mobile.Beans.AppStoreItemInfo;
import com.telnedor.mobile.Beans.LunchAppItem;
import com.telnedor.mobile.Beans.UpdateBean;
import com.telnedor.mobile.adapter.DeviceListAdapter;
import com.telnedor.mobile.fragment.AppListFragment;
import com.telnedor.mobile.fragment.AppStoreFragment;
import com.telnedor.mobile.fragment.LivePushFragment;
import com.telnedor.mobile.fragment.RemoteControllerFragment;
import com.telnedor.mobile.network.AsyncHttp;
import com.telnedor.mobile.network.Uptate;
import com.telnedor.mobile.ui.DropDownView;
import com.telnedor.mobile.ui.MyViewPager;
import com.telnedor.mobile.utils.PackageList;
import com.telnedor.mobile.utils.Utils;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.umeng.analytics.MobclickAgent;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.lang.reflect.Type;
import java.util.ArrayList;

public class MainActivity extends FragmentActivity implements View.OnClickListener, DeviceListAdapter.DeviceConnector {

    public static String CONNECT_SUCESS_ACTION = "connect sucess";

    private MyViewPager mainPage;
    private DropDownView dropDownView;
    private ListView deviceListView;
    private DeviceListAdapter deviceListAdapter;
    private TextView appStoreListText, myAppListText, remoteControllerText, livePushText;
    private TextView actionBarText;
    /**
     * Matches connectivity-change broadcasts; the receiver is registered in onStart and
     * unregistered in onStop, so it only reacts while the activity is visible.
     */
    private IntentFilter wifiFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);

    /**
     * Set by conn when the bind completes and cleared when the service disconnects; setStatus,
     * isConnected, scan and NotifyDataChanged dereference it directly, so they must only run after
     * onServiceConnected.
     */
    private CoreService coreService;

    private ArrayList<String> devicesIpList;

    private ImageView refreshBtn;

    /**
     * Makes the update check in onStart run at most once per activity instance; it becomes true
     * only when Wi-Fi was up, so a start without Wi-Fi leaves the check for a later onStart.
     */
    private boolean hasCheckUpdate = false;
    /**
     * Time of the last back press that did not close the dropdown, used by onBackPressed for the
     * double-press exit window.
     */
    private long appExitTime;
    /**
     * Reloaded from preferences keyed by the current Wi-Fi MAC, so each network keeps its own
     * remembered device address for checkNeedAutoConnect.
     */
    private String lastIp = "";//记住上次有效IP，因为上次的IP又搜索回来不能弹出让用户选择

    private UIHandler handler;

    /**
     * Main-thread handler passed to CoreService through setuiHandler, turning service and
     * update-check messages into calls on the activity; it holds the activity weakly and drops
     * messages once the activity has been collected.
     */
    public static class UIHandler extends Handler {

        public final static int SEARCH_IP_DONE = 0;
        public final static int SEARCH_IP_FAILED = -1;
        public final static int CONNECT_SUCCESS = 1;
        public final static int CONNECT_FAILED = 2;
        public final static int NOTIFY_UPDATE = 3;
        public final static int UPDATE_APP_STATUS = 4;
        public final static int DEVICE_SCAN_TIMEOUT = 5;
        public final static int DEVICE_CONNECT_TIMEOUT = 6;
        public static final int DEVICE_CONNECT_FIRST_UDP_TIMEOUT = 7;
        public static final int CONNECT_DEVICE = 7;
        public static final int REFLASH_MY_APPS = 8;

        private final WeakReference<MainActivity> mActivity;

        public UIHandler(MainActivity activity) {
            mActivity = new WeakReference<MainActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            MainActivity activity = mActivity.get();
            if (activity != null) {
                switch (msg.what) {
                    case CONNECT_SUCCESS:
                        // Cancels any pending DEVICE_CONNECT_TIMEOUT so a late timeout cannot mark
                        // this successful connection as failed.
                        removeMessages(DEVICE_CONNECT_TIMEOUT);
                        // For this message msg.obj must be a RemoteDevice; the toast falls back to
                        // its IP when the name is empty.
                        RemoteDevice device = (RemoteDevice) msg.obj;
                        String deviceName = device.name;
                        Toast.makeText(activity, "成功连接到" + (TextUtils.isEmpty(deviceName) ? device.ip : deviceName), Toast.LENGTH_SHORT)
                                .show();
                        activity.setStatus(CONNECT_SUCCESS);
                        break;
                    // Timeout and explicit failure share one path, which marks the adapter's
                    // connection as failed only if nothing is connected.
                    case DEVICE_CONNECT_TIMEOUT:
                    case CONNECT_FAILED:
                        activity.setStatus(DEVICE_CONNECT_TIMEOUT);
                        break;
                    // A finished scan only refreshes the device list from the service; the title
                    // text is updated separately by DEVICE_SCAN_TIMEOUT.
                    case SEARCH_IP_DONE:
                        activity.NotifyDataChanged();
                        break;
                    case NOTIFY_UPDATE:
                        UpdateBean updateInfo = (UpdateBean) msg.obj;
                        if (updateInfo != null) {
                            activity.notifyUpdate(updateInfo);
                        }
                        break;
                    case UPDATE_APP_STATUS:
                        Command cmd = (Command) msg.obj;
                        if (cmd != null) {
                            activity.updateAppStatus(cmd);
                        }
                        break;
                    case DEVICE_SCAN_TIMEOUT:
                        activity.setStatus(DEVICE_SCAN_TIMEOUT);
                        break;
                    // Each reported device is offered to checkNeedAutoConnect, which connects only
                    // when its address equals lastIp.
                    case CONNECT_DEVICE:
                        RemoteDevice devices = (RemoteDevice) msg.obj;
                        activity.checkNeedAutoConnect(devices);
                        break;
                    case REFLASH_MY_APPS:
                        activity.reflashMyAppsView();
                        break;
                    default:
                        break;
                }
            }
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created before the service can be bound, so onServiceConnected has a handler to hand to
        // CoreService.
        handler = new UIHandler(this);
        setContentView(R.layout.activity_main);

        actionBarText = (TextView) this.findViewById(R.id.action_bar_text);

        refreshBtn = (ImageView) this.findViewById(R.id.action_refresh);
        refreshBtn.setOnClickListener(this);

        View titleBg = findViewById(R.id.bar_frame);
        titleBg.setOnClickListener(this);

        dropDownView = (DropDownView) this.findViewById(R.id.main_dropdown_frame);
        deviceListAdapter = new DeviceListAdapter(this.getApplicationContext(), this);

        appStoreListText = (TextView) this.findViewById(R.id.app_recommend_frame);
        myAppListText = (TextView) this.findViewById(R.id.my_app_frame);
        remoteControllerText = (TextView) this.findViewById(R.id.remote_controller_frame);
        livePushText = (TextView) this.findViewById(R.id.live_push_frame);

        appStoreListText.setOnClickListener(this);
        myAppListText.setOnClickListener(this);
        remoteControllerText.setOnClickListener(this);
        livePushText.setOnClickListener(this);

        mainPage = (MyViewPager) this.findViewById(R.id.main_page);
        // With four pages and a limit of four, all pages stay attached once created, so the
        // "android:switcher:" tag lookups elsewhere can find the app store and app list pages
        // while they are off screen.
        mainPage.setOffscreenPageLimit(4);
        mainPage.setDropView(dropDownView);
        mainPage.setAdapter(new AppPagerAdapter(getSupportFragmentManager()));

        mainPage.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            // Highlights the tab for the selected page and resets the other three; indices follow
            // AppPagerAdapter: 0 remote controller, 1 app store, 2 my apps, 3 live push.
            @Override
            public void onPageSelected(int index) {
                switch (index) {
                    case 0:
                        remoteControllerText.setTextColor(getResources().getColor(R.color.text_tab_select));
                        remoteControllerText.setBackgroundResource(R.color.tab_bg_select);
                        appStoreListText.setTextColor(getResources().getColor(R.color.text_tab_normal));
                        appStoreListText.setBackgroundResource(R.color.tab_bg_normal);
                        myAppListText.setTextColor(getResources().getColor(R.color.text_tab_normal));
                        myAppListText.setBackgroundResource(R.color.tab_bg_normal);
                        livePushText.setTextColor(getResources().getColor(R.color.text_tab_normal));
                        livePushText.setBackgroundResource(R.color.tab_bg_normal);
                        break;
                    case 1:
                        appStoreListText.setTextColor(getResources().getColor(R.color.text_tab_select));
                        appStoreListText.setBackgroundResource(R.color.tab_bg_select);
                        myAppListText.setTextColor(getResources().getColor(R.color.text_tab_normal));
                        myAppListText.setBackgroundResource(R.color.tab_bg_normal);
                        remoteControllerText.setTextColor(getResources().getColor(R.color.text_tab_normal));
                        remoteControllerText.setBackgroundResource(R.color.tab_bg_normal);
                        livePushText.setTextColor(getResources().getColor(R.color.text_tab_normal));
                        livePushText.setBackgroundResource(R.color.tab_bg_normal);

                        break;
                    case 2:
                        appStoreListText.setTextColor(getResources().getColor(R.color.text_tab_normal));
                        appStoreListText.setBackgroundResource(R.color.tab_bg_normal);
                        myAppListText.setTextColor(getResources().getColor(R.color.text_tab_select));
                        myAppListText.setBackgroundResource(R.color.tab_bg_select);
                        remoteControllerText.setTextColor(getResources().getColor(R.color.text_tab_normal));
                        remoteControllerText.setBackgroundResource(R.color.tab_bg_normal);
                        livePushText.setTextColor(getResources().getColor(R.color.text_tab_normal));
                        livePushText.setBackgroundResource(R.color.tab_bg_normal);
                        break;
                    case 3:
                        appStoreListText.setTextColor(getResources().getColor(R.color.text_tab_normal));
                        appStoreListText.setBackgroundResource(R.color.tab_bg_normal);
                        myAppListText.setTextColor(getResources().getColor(R.color.text_tab_normal));
                        myAppListText.setBackgroundResource(R.color.tab_bg_normal);
                        remoteControllerText.setTextColor(getResources().getColor(R.color.text_tab_normal));
                        remoteControllerText.setBackgroundResource(R.color.tab_bg_normal);
                        livePushText.setTextColor(getResources().getColor(R.color.text_tab_select));
                        livePushText.setBackgroundResource(R.color.tab_bg_select);
                        break;
                }
            }
        });
        if (Utils.isWifiConnected()) {
            Utils.getWifiMac();
        }

        // Starting the service as well as binding it keeps it alive across the unbind in onStop
        // until onDestroy stops it.
        Intent service = new Intent(this, CoreService.class);
        this.startService(service);

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Analytics session tracking is paired with the onPause call below; JPush only receives
        // the resume notification.
        MobclickAgent.onResume(this);
        JPushInterface.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    /**
     * Fixed four-page adapter returning each page's getInstance(); position 3 and any higher
     * position fall through to LivePushFragment.
     */
    public static class AppPagerAdapter extends FragmentPagerAdapter {

        public AppPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return 4;
        }

        @Override
        public Fragment getItem(int position) {
            return position == 0 ? RemoteControllerFragment.getInstance() : position == 1 ? AppStoreFragment.getInstance() :
                    position == 2 ? AppListFragment.getInstance() : LivePushFragment.getInstance();
        }
    }

    /**
     * Commands reach the device through the bound service only when a current device exists;
     * otherwise the user is told nothing is connected and the device dropdown opens for a choice.
     */
    public void sendCommand(Command cmd) {
        if (isConnected()) {
            coreService.sendMsg(cmd);
        } else {
            Toast.makeText(this.getApplicationContext(), "未连接设备！", Toast.LENGTH_SHORT).show();
            dropDownView.show();
        }
    }

    @SuppressLint("NewApi")
    @Override
    public void onClick(View v) {
        // Refresh opens the dropdown and rescans only on Wi-Fi; the title bar toggles the
        // dropdown; each tab label scrolls the pager to its page.
        switch (v.getId()) {
            case R.id.action_refresh:
                dropDownView.show();
                if (Utils.isWifiConnected()) {
                    scan();
                }
                break;
            case R.id.bar_frame:
                dropDownView.toggle();
                break;
            case R.id.remote_controller_frame:
                mainPage.setCurrentItem(0, true);
                break;
            case R.id.app_recommend_frame:
                mainPage.setCurrentItem(1, true);
                break;
            case R.id.my_app_frame:
                mainPage.setCurrentItem(2, true);
                break;
            case R.id.live_push_frame:
                mainPage.setCurrentItem(3, true);
                break;

            default:
                break;
        }
    }

    /**
     * Reuses the scan-finished status to present the devices the service already knows without
     * starting a new scan.
     */
    private void showDeviceList() {
        setStatus(UIHandler.DEVICE_SCAN_TIMEOUT);
    }

    @Override
    protected void onStart() {
        super.onStart();
        Intent service = new Intent(this, CoreService.class);
        // Binding leads to onServiceConnected, which attaches the handler and reruns
        // checkAdbServiceStatus each time the activity becomes visible.
        this.bindService(service, conn, BIND_AUTO_CREATE);
        this.registerReceiver(wifiStatusReceiver, wifiFilter);
        if (Utils.isWifiConnected() && !hasCheckUpdate) {
            hasCheckUpdate = true;
            // The UI handler is passed in; a NOTIFY_UPDATE message carrying an UpdateBean then
            // opens notifyUpdate.
            Uptate.checkUpdateOkhttp(handler);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The service's handler is cleared before unbinding so it stops posting to this activity
        // while it is not visible.
        if (coreService != null) {
            coreService.setuiHandler(null);
        }
        this.unbindService(conn);
        this.unregisterReceiver(wifiStatusReceiver);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Intent service = new Intent(this, CoreService.class);
        // Together with the unbind in onStop, this lets the service end when the activity is
        // destroyed.
        this.stopService(service);
    }

    private ServiceConnection conn = new ServiceConnection() {

        @Override
        public void onServiceDisconnected(ComponentName name) {
            coreService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cast assumes CoreService returns its own MyBinder, i.e. a same-process binding.
            CoreService.MyBinder binder = (CoreService.MyBinder) service;
            coreService = binder.getService();
            coreService.setuiHandler(handler);
            // Runs the Wi-Fi and connection check as soon as the service reference is usable.
            checkAdbServiceStatus();
        }
    };

    /**
     * Without Wi-Fi it hides refresh, shows a Wi-Fi prompt and disconnects; with Wi-Fi it reloads
     * lastIp, reconnects to the service's current device if one exists, otherwise shows the known
     * device list, or scans when that list is empty. Example: returning with no current device and
     * three devices already found shows the device-count summary without rescanning.
     */
    private void checkAdbServiceStatus() {
        if (!Utils.isWifiConnected()) {
            refreshBtn.setVisibility(View.GONE);
            dropDownView.show();
            actionBarText.setText("请确保手机连上Wi-Fi");
            dropDownView.setStatus(DropDownView.SHOW_WIFI_NOTIFY);
            if (coreService != null) {
                coreService.disconnect();
            }
        } else {
            // Refreshes lastIp for the current network so devices from the next scan can be
            // matched for auto-connect.
            lastIp = getSharedPreferences(CoreService.PREFERENCE_NAME, Context.MODE_PRIVATE).getString(
                    Utils.getWifiMac(), "");
            if (coreService != null) {
                RemoteDevice device = coreService.getCurrentDevice();
                if (device != null) {
                    // Re-issues connect for the service's current device, for example when the
                    // activity returns to the foreground.
                    coreService.connect(device);
                    actionBarText.setText(getString(R.string.connecting_device, device.getName()));
                } else {
                    if (coreService.getDeviceList().size() > 0) {
                        if (device == null) {
                            showDeviceList();
                        }
                    } else {
                        scan();
                    }
                }
            }
        }
    }

    /**
     * Starts a scan in the service and puts the dropdown in scanning state with a reset adapter;
     * refresh stays hidden until setStatus receives DEVICE_SCAN_TIMEOUT.
     */
    private void scan() {
        refreshBtn.setVisibility(View.GONE);
        actionBarText.setText("正在扫描");
        coreService.scan();
        // Page 0 is found by the tag FragmentPagerAdapter gives it; the result is null until the
        // pager has created that page.
        RemoteControllerFragment remoteFragment =
                (RemoteControllerFragment) getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.main_page + ":" + 0);
        if (remoteFragment != null) {
            remoteFragment.getMiStatus();
        }
        dropDownView.setStatus(DropDownView.SHOW_SCAN);
        dropDownView.show();
        deviceListView = (ListView) dropDownView.findViewById(R.id.device_scan_list);
        deviceListAdapter.resetStatus();
        deviceListView.setAdapter(deviceListAdapter);
        // Shows the service's current list at once; later SEARCH_IP_DONE messages refresh it
        // again.
        this.NotifyDataChanged();
    }

    /**
     * Handles three states: scan finished, connect failed or timed out, and connect succeeded; any
     * other value changes nothing.
     */
    public void setStatus(int status) {
        if (status == UIHandler.DEVICE_SCAN_TIMEOUT) {
            // The found-device summary is shown only while nothing is connected and no
            // connection is pending. This keeps an ongoing connection's title from being
            // overwritten.
            if (!isConnected() && coreService.getPendingDevice() == null) {
                actionBarText.setText(getString(R.string.found_device_number, coreService.getDeviceList().size()));
                dropDownView.setStatus(DropDownView.SHOW_DEVICE_RESULT);
                ((TextView) dropDownView.findViewById(R.id.device_scan_wifi)).setText(getString(R.string.current_wifi,
                        Utils.getWifiName()));
            }
            // Restores the refresh button whenever a scan result arrives, undoing the hiding done
            // by scan and checkAdbServiceStatus.
            refreshBtn.setVisibility(View.VISIBLE);
        } else if (status == UIHandler.DEVICE_CONNECT_TIMEOUT) {
            // A failure arriving after some connection has succeeded is ignored, so the connected
            // title stays.
            if (!isConnected()) {
                if (deviceListAdapter != null) {
                    deviceListAdapter.setConnectFail();
                }
                actionBarText.setText(getString(R.string.found_device_number, coreService.getDeviceList().size()));
            }
        } else if (status == UIHandler.CONNECT_SUCCESS) {
            // Reads the service's current device rather than a message object; if it is null
            // nothing is updated.
            RemoteDevice info = coreService.getCurrentDevice();
            if (info != null) {
                actionBarText.setText(getString(R.string.device_connected, info.getName()));
                if (deviceListAdapter != null) {
                    // 在设备列表中标记为已连接
                    deviceListAdapter.setConnectStatus(info, DeviceListAdapter.STATUS_CONNECTED);
                }
                // Loads the newly connected device's installed apps, then closes the dropdown.
                this.getApplistData();
                if (dropDownView != null) {
                    dropDownView.dismiss();
                }
            }
        }
    }

    public RemoteDevice getCurrentDevice() {
        return coreService.getCurrentDevice();
    }

    /**
     * Connected means the service holds a current device; like getCurrentDevice this needs
     * coreService bound.
     */
    public boolean isConnected() {
        return coreService.getCurrentDevice() != null;
    }

    /**
     * Shows the update's comment in a dialog; the positive button opens info.download through an
     * ACTION_VIEW intent, the negative one just closes it.
     */
    public void notifyUpdate(final UpdateBean info) {
        if (info != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle("检测到新版本").setPositiveButton("升级", new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    //启动网页下载
                    Intent it = new Intent(Intent.ACTION_VIEW, Uri.parse(info.download));
                    startActivity(it);
                }
            }).setNegativeButton("取消", null).setMessage(info.comment);
            builder.create().show();
        }
    }

    /**
     * DeviceConnector callback, also used by checkNeedAutoConnect; it does nothing while the
     * service is unbound, and the outcome arrives later as CONNECT_SUCCESS, CONNECT_FAILED or
     * DEVICE_CONNECT_TIMEOUT.
     */
    @Override
    public void connect(RemoteDevice device) {
        if (coreService != null) {
            String deviceName = device.getName();
            String address = device.getAddress();
            // The title falls back to the device address when the name is empty.
            actionBarText.setText(getString(R.string.device_connecting, (!TextUtils.isEmpty(deviceName)) ? deviceName : address));
            dropDownView.setStatus(DropDownView.SHOW_DEVICE_RESULT);
            ((TextView) dropDownView.findViewById(R.id.device_scan_wifi)).setText(getString(R.string.current_wifi,
                    Utils.getWifiName()));
            coreService.connect(device);
        }
    }

    /**
     * When a scanned device's address equals the remembered lastIp, connect starts and its list
     * row is marked connecting; any other device is left for the user to pick.
     */
    public void checkNeedAutoConnect(RemoteDevice device) {
        if (lastIp.equals(device.getAddress())) {
            connect(device);
            if (deviceListAdapter != null) {
                deviceListAdapter.setConnectStatus(device, DeviceListAdapter.STATUS_CONNECTING);
            }
        }
    }

    /**
     * Issues a GET to port 9900 /getapplist on the connected device's IP and parses the JSON array
     * into LunchAppItem objects; nothing happens when not connected.
     */
    public void getApplistData() {
        if (isConnected()) {
            String downloadUrl = "http://" + getCurrentDevice().ip + ":9900/getapplist";
            // The my-apps page (position 2) is captured once and reused by both callbacks below.
            final AppListFragment appListfragement =
                    (AppListFragment) getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.main_page + ":" + 2);
            appListfragement.setStartStatus();

            Request request = new Request.Builder().url(downloadUrl).build();
            AsyncHttp.client.newCall(request).enqueue(new com.squareup.okhttp.Callback() {

                @Override
                public void onResponse(Response response) throws IOException {
                    // OkHttp runs these callbacks on a background thread, so each fragment update
                    // is posted with runOnUiThread.
                    if (response.isSuccessful()) {
                        Gson gson = new Gson();
                        Type collectionType = new TypeToken<ArrayList<LunchAppItem>>() {
                        }.getType();

                        // Reading the body as a string consumes and closes it, so only the
                        // successful branch needs no explicit close.
                        String installList = response.body().string();
                        final ArrayList<LunchAppItem> list =
                                gson.fromJson(installList, collectionType);
                        runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                AppStoreFragment appStorefragement =
                                        (AppStoreFragment) getSupportFragmentManager().findFragmentByTag(
                                                "android:switcher:" + R.id.main_page + ":" + 1);
                                if (appStorefragement != null) {
                                    appStorefragement.updateInstalledList(list);
                                }

                                if (appListfragement != null) {
                                    appListfragement.updateAppList(list);
                                    // The list is also stored in the PackageList singleton, and
                                    // CoreService is started with the JPush registration-ID action
                                    // and extra after each successful load.
                                    PackageList.getinstance().setAppListInfo(list);

                                    Intent service = new Intent(MainActivity.this, CoreService.class);
                                    service.setAction(JPushInterface.ACTION_REGISTRATION_ID);
                                    service.putExtra(JPushInterface.EXTRA_REGISTRATION_ID,
                                            JPushInterface.getRegistrationID(MainActivity.this));
                                    startService(service);
                                }
                            }
                        });
                    } else {
                        // A non-success response closes its body and reuses the failure path, so
                        // the app list page shows its error state either way; the null exception
                        // is not read there.
                        response.body().close();
                        onFailure(response.request(), null);
                    }
                }

                @Override
                public void onFailure(Request request, IOException e) {
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            appListfragement.setErrorInfo();
                        }
                    });
                }
            });
        }
    }

    /**
     * Copies the my-apps page data and flags hasUpgrade where Utils.updateApps has the same
     * package, ignoring case, with a higher vercode. Example: installed vercode 5 against store
     * vercode 7 is flagged; equal codes leave the item unchanged.
     */
    public void reflashMyAppsView() {
        final AppListFragment appListfragement =
                (AppListFragment) getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.main_page + ":" + 2);
        ArrayList<LunchAppItem> list = new ArrayList<LunchAppItem>();
        if (appListfragement != null) {
            list.addAll(appListfragement.getCurrentDatas());
            if (Utils.updateApps != null && Utils.updateApps.size() > 0) {
                // Compares every listed app with every update entry; flags are only set here,
                // never cleared.
                for (int i = 0; i < list.size(); i++) {
                    for (AppStoreItemInfo item : Utils.updateApps) {
                        if (item.pkg.equalsIgnoreCase(list.get(i).pkg) && item.vercode > list.get(i).vercode) {
                            list.get(i).hasUpgrade = true;
                        }
                    }
                }
            }
            appListfragement.updateAppList(list);
        }
    }

    /**
     * Replaces the adapter's data with the service's device list; needs coreService bound.
     */
    public void NotifyDataChanged() {
        deviceListAdapter.setData(coreService.getDeviceList());
        deviceListAdapter.notifyDataSetChanged();
    }

    /**
     * On each connectivity change reloads lastIp and reruns checkAdbServiceStatus, which shows the
     * Wi-Fi prompt, reconnects or rescans as the new state requires.
     */
    BroadcastReceiver wifiStatusReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            lastIp = getSharedPreferences(CoreService.PREFERENCE_NAME, Context.MODE_PRIVATE).getString(
                    Utils.getWifiMac(), "");
            checkAdbServiceStatus();
        }
    };

    /**
     * Forwards the command to the app store page to update that app's row; installed and
     * uninstalled states also reload the device's app list so both pages catch up.
     */
    public void updateAppStatus(Command cmd) {
        AppStoreFragment Appfragement =
                (AppStoreFragment) getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.main_page + ":" + 1);
        Appfragement.updateAppListStatus(cmd);
        if ("installed".equals(cmd.appState) || "uninstalled".equals(cmd.appState)) {
            getApplistData();
        }
    }

    /**
     * A back press first closes an open dropdown; otherwise two presses within 3000 ms exit.
     * Example: a press at time t shows the toast, another at t+2 s finishes, but one at t+4 s
     * shows the toast again and restarts the window.
     */
    @Override
    public void onBackPressed() {
        if (dropDownView != null) {
            if (dropDownView.dismiss()) {
                return;
            }
        }
        if (System.currentTimeMillis() - appExitTime > 3000) {
            Toast.makeText(this, "再按一次返回键退出小鹰助手", Toast.LENGTH_SHORT).show();
            appExitTime = System.currentTimeMillis();
        } else {
            this.finish();
        }

    }
}
