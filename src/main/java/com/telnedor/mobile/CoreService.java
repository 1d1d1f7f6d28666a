/*
 * Keeps the list of discovered TV devices and drives the connection to one of them, reporting each
 * result to a UI handler that a bound activity registers through setuiHandler. Scans and connect
 * requests go out through AdbPortScaner, AdbUtils and MessageConfiguration, which are given the
 * service's DeviceCallbackHandler. Messages arriving there call addDevices, setCurrentDevice,
 * connectFailed and the other methods on the main thread's queue. pendingDevice is the target
 * being connected and currentDevice the one accepted. A UDP attempt falls back to the adb port
 * after CONNECT_TIME_OUT unless success or failure cancels it first.
 */
package com.telnedor.mobile;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import com.telnedor.adb.AdbPortScaner;
import com.telnedor.adb.AdbUtils;
import com.telnedor.data.Command;
import com.telnedor.data.RemoteDevice;
import com.telnedor.mobile.Beans.AppStoreItemInfo;
import com.telnedor.mobile.Beans.UpdateBean;
import com.telnedor.mobile.utils.Utils;
import com.telnedor.service.MessageConfiguration;
import com.telnedor.service.http.Network;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.TextHttpResponseHandler;

import java.lang.ref.WeakReference;
import java.lang.reflect.Type;
import java.util.ArrayList;

import org.apache.http.Header;

public class CoreService extends Service {
    public static enum AdbStatus {
        SCANING, CONNECTING, NOWIFI, NONE
    }

    /**
     * Name of the preferences file where setCurrentDevice saves the connected device's address,
     * keyed by the router MAC read in scan().
     */
    public static String PREFERENCE_NAME = "adb_preference";
    public static String CONNECT_SUCESS_ACTION = "connect sucess";
    public static String SEARCH_DONE_ACTION = "search done";

    /**
     * Handed out by getDeviceList as the live list, so callers see each add, remove and clear made
     * here.
     */
    private ArrayList<RemoteDevice> devicesList = new ArrayList<RemoteDevice>();
    private RemoteDevice currentDevice;
    /**
     * Target of the connect in progress. connectFirstUdp and connectByUdp compare it by reference,
     * so a call for an older device does nothing, while setCurrentDevice compares it by address.
     */
    private RemoteDevice pendingDevice;
    private AdbStatus status = AdbStatus.SCANING;
    /**
     * 8 s wait before DEVICE_SCAN_TIMEOUT is sent to the UI after a UDP scan.
     */
    private final long SCAN_TIME_OUT = 1000 * 8;
    /**
     * 10 s, used both as the delay before the adb fallback runs and as the UI connect timeout.
     */
    private final long CONNECT_TIME_OUT = 1000 * 10;
    private MessageConfiguration msgConfig;
    private DeviceCallbackHandler handler;
    /**
     * Held weakly so the service does not keep the activity's handler alive; each use reads it and
     * skips the UI notice when it is null or collected.
     */
    private WeakReference<Handler> uiHandler;
    private AdbUtils adb;
    private AdbPortScaner mAdbScaner;
    /**
     * Set only in scan(), so it is null until the first scan.
     */
    private String routerMac;

    /**
     * Device the adbConnect runnable retries; set just before that runnable is posted.
     */
    RemoteDevice adbReConectdevice;

    private MyBinder myBinder = new MyBinder();

    /**
     * Returns the service object itself, so a client bound in the same process can call its
     * methods directly.
     */
    public class MyBinder extends Binder {
        public CoreService getService() {
            return CoreService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return myBinder;
    }

    /**
     * Replaces any handler set earlier; only the latest one gets UI messages.
     */
    public void setuiHandler(Handler handler) {
        uiHandler = new WeakReference<Handler>(handler);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Built on the main thread in onCreate, so every DeviceCallbackHandler message runs on the
        // main looper.
        handler = new DeviceCallbackHandler(this);
        mAdbScaner = new AdbPortScaner();
        adb = new AdbUtils();
        msgConfig = new MessageConfiguration();
        msgConfig.setUpdateHandler(handler);
    }

    /**
     * Gson turns the public fields of the Command into JSON, leaving out null fields by default,
     * and the text goes to currentDevice.
     */
    public void sendMsg(Command cmd) {
        if (cmd != null) {
            Gson gson = new Gson();
            msgConfig.sendNormalMsg(gson.toJson(cmd), currentDevice);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A pending adb fallback would otherwise connect after the service has ended.
        handler.removeCallbacksAndMessages(null);
        if (msgConfig != null) {
            msgConfig.shutDown();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // A JPush registration ID is uploaded to the server; textHandler handles the reply. A
            // missing ID is sent as an empty string.
            if (JPushInterface.ACTION_REGISTRATION_ID.equals(action)) {
                String registedId = intent
                        .getStringExtra(JPushInterface.EXTRA_REGISTRATION_ID);
                if (registedId == null)
                    registedId = "";
                Network.sendIdToServer(registedId, textHandler);
            }
        }
        // If the process is killed, Android restarts the service and delivers the last intent
        // again.
        return START_REDELIVER_INTENT;
    }

    public AdbStatus getStatus() {
        return status;
    }

    public void connect(RemoteDevice device) {
        if (device != null) {
            status = AdbStatus.CONNECTING;
            pendingDevice = device;
            // currentDevice stays null until setCurrentDevice accepts the reply for pendingDevice.
            currentDevice = null;
            if (uiHandler != null) {
                Handler tmpHandler = uiHandler.get();
                if (tmpHandler != null) {
                    // Cancels any queued connect timeout from an earlier connect attempt.
                    tmpHandler.removeMessages(MainActivity.UIHandler.DEVICE_CONNECT_TIMEOUT);
                }
            }
            // A device on ADB_PORT goes straight to adb.
            if (device.getPort() == AdbPortScaner.ADB_PORT) {
                adb.connect(device, handler);
            } else
            {
                //先走udp，超时再走adb
                connectFirstUdp(device);
            }

        }
    }

    /**
     * Messages are dropped once the service has been collected.
     */
    public class DeviceCallbackHandler extends Handler {
        private final WeakReference<CoreService> mService;
        public static final int SEARCH_IP_DONE = 0;
        public static final int CONNECT_SUCCESS = 1;
        public static final int CONNECT_FAILED = 2;
        public static final int UPDATE_INFO = 3;
        public static final int DEL_DEVICE = 5;
        public static final int CONNECT_BY_UDP = 6;
        public static final int SEND_UPDATE_STATUS = 7;
        public static final int NOTIFY_ONLINE = 8;
        public static final int CONNECT_TIMEOUT = 9;
        public static final int INIT_DEVICE = 10;
        public static final int DEVICE_SCAN_TIMEOUT = 11;
        public static final int SCAN_BY_UDP = 12;
        public static final int FIRST_UDP_TIMEOUT = 13;

        /**
         * Posted 3 s after CONNECT_TIMEOUT; a NOTIFY_ONLINE from the current device's IP within
         * that window removes it, so the failure toast is not shown.
         */
        Runnable disconnectNotice = new Runnable() {

            @Override
            public void run() {
                CoreService service = mService.get();
                if (service != null) {
                    Toast.makeText(service, "连接失败", Toast.LENGTH_SHORT).show();
                }
            }
        };

        public DeviceCallbackHandler(CoreService service) {
            mService = new WeakReference<CoreService>(service);
        }

        @Override
        public void handleMessage(Message msg) {
            RemoteDevice device;
            CoreService service = mService.get();
            if (service != null) {
                switch (msg.what) {
                    case SEARCH_IP_DONE:
                        device = (RemoteDevice) msg.obj;
                        service.addDevices(device);
                        break;
                    case CONNECT_SUCCESS:
                        // Stops the pending UDP-to-adb fallback, so it cannot start a second
                        // connect after success.
                        removeCallbacks(adbConnect);
                        device = (RemoteDevice) msg.obj;
                        service.setCurrentDevice(device);
                        break;
                    case CONNECT_FAILED:
                        device = (RemoteDevice) msg.obj;
                        service.connectFailed(device);
                        break;
                    case CONNECT_BY_UDP:
                        device = (RemoteDevice) msg.obj;
                        service.connectByUdp(device);
                        break;
                    case SEND_UPDATE_STATUS:
                        Command cmd = (Command) msg.obj;
                        service.sendUpdateStatusBrocadCast(cmd);
                        break;
                    case NOTIFY_ONLINE:
                        device = service.getCurrentDevice();
                        if (device != null) {
                            String ip = (String) msg.obj;
                            // Only an online notice from the current device's own IP cancels the
                            // toast; one from any other IP leaves it queued.
                            if (device.ip.equals(ip)) {
                                removeCallbacks(disconnectNotice);
                            }
                        }
                        break;
                    case CONNECT_TIMEOUT:
                        // Each CONNECT_TIMEOUT posts another copy; removeCallbacks later removes
                        // all copies at once.
                        postDelayed(disconnectNotice, 3000);
                        break;

                    case SCAN_BY_UDP:
                        service.scanByUdp();
                        break;
                    case DEL_DEVICE:
                        service.delDevice((String) msg.obj);
                        break;
                    // Any other code, such as UPDATE_INFO or INIT_DEVICE, is ignored here.
                    default:
                        break;
                }
            }

        }
    }

    /**
     * Only resets the targets and the list; status is left to the caller, as scan() sets it right
     * after.
     */
    public void disconnect() {
        currentDevice = null;
        pendingDevice = null;
        devicesList.clear();
    }

    /**
     * Handles the server reply to the push ID upload, whose body is parsed as a JSON array of
     * AppStoreItemInfo.
     */
    TextHttpResponseHandler textHandler = new TextHttpResponseHandler() {

        @Override
        public void onSuccess(int statusCode, Header[] headers, String responseBody) {
            Log.d("push server", "Network.sendIdToServer");
            Gson gson = new Gson();
            Type type = new TypeToken<ArrayList<AppStoreItemInfo>>() {
            }.getType();
            // The parsed list is stored globally. An unparsable body throws here, before
            // REFLASH_MY_APPS is sent.
            Utils.updateApps = gson.fromJson(responseBody, type);
            if (uiHandler != null) {
                Handler tmpHandler = uiHandler.get();
                if (tmpHandler != null) {
                    // Remove then send, so only one REFLASH_MY_APPS is queued.
                    tmpHandler.removeMessages(MainActivity.UIHandler.REFLASH_MY_APPS);
                    tmpHandler.sendEmptyMessage(MainActivity.UIHandler.REFLASH_MY_APPS);
                }
            }
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, String responseBody, Throwable error) {

        }
    };

    public AdbStatus scan() {
        // Clearing first makes the list start empty before the scanner's SEARCH_IP_DONE results
        // add to it.
        disconnect();
        status = AdbStatus.SCANING;
        routerMac = Utils.getWifiMac();
        mAdbScaner.scan(handler);
        msgConfig.sendOnlineNotify();
        return AdbStatus.SCANING;
    }

    /**
     * Unlike scan(), keeps the current list and targets and only sends the online notice again,
     * with a UI timeout 8 s later.
     */
    public void scanByUdp() {
        msgConfig.sendOnlineNotify();
        if (uiHandler != null) {
            Handler tmpHandler = uiHandler.get();
            if (tmpHandler != null) {
                tmpHandler.sendEmptyMessageDelayed(MainActivity.UIHandler.DEVICE_SCAN_TIMEOUT, SCAN_TIME_OUT);
            }
        }
    }

    /**
     * Ends the scan state and tells the UI to redraw its device list.
     */
    public void searchDone() {
        status = AdbStatus.NONE;
        if (uiHandler != null) {
            Handler tmpHandler = uiHandler.get();
            if (tmpHandler != null) {
                tmpHandler.sendEmptyMessage(MainActivity.UIHandler.SEARCH_IP_DONE);
            }
        }
    }

    /**
     * Forwards the UpdateBean to the UI as NOTIFY_UPDATE.
     */
    public void notifyUpdate(UpdateBean updateInfo) {
        if (uiHandler != null) {
            Handler tmpHandler = uiHandler.get();
            if (tmpHandler != null) {
                tmpHandler.sendMessage(tmpHandler.obtainMessage(
                        MainActivity.UIHandler.NOTIFY_UPDATE, updateInfo));
            }
        }
    }

    public ArrayList<RemoteDevice> getDeviceList() {
        return devicesList;
    }

    /**
     * Matching is by address suffix, and the first match wins. A name is copied only when the new
     * one is non-empty. A port is copied unless it is ADB_PORT, so a UDP-reported port overrides
     * the adb default.
     */
    public void addDevices(RemoteDevice device) {
        boolean isChanged = false;
        boolean isFound = false;
        int count = devicesList.size();
        for (int index = 0; index < count; index++) {
            RemoteDevice localDevice = devicesList.get(index);
            if (localDevice.getAddress().endsWith(device.getAddress())) {
                if (!TextUtils.isEmpty(device.getName())) {
                    localDevice.setName(device.getName());
                    isChanged = true;
                }
                if (device.port != AdbPortScaner.ADB_PORT) {
                    localDevice.port = device.port;
                    isChanged = true;
                }
                isFound = true;
                break;
            }
        }
        if (!isFound) {
            // Marked found so the refresh check below also fires for a new device, which gets
            // CONNECT_DEVICE and then SEARCH_IP_DONE.
            isFound = true;
            devicesList.add(device);
            if (uiHandler != null) {
                Handler tmpHandler = uiHandler.get();
                if (tmpHandler != null) {
                    tmpHandler.sendMessage(tmpHandler.obtainMessage(
                            MainActivity.UIHandler.CONNECT_DEVICE, device));
                }
            }
        }
        // isFound is true on both paths, so SEARCH_IP_DONE is sent on each call while a UI handler
        // exists.
        if (uiHandler != null && (isFound || isChanged)) {
            Handler tmpHandler = uiHandler.get();
            if (tmpHandler != null) {
                tmpHandler.sendEmptyMessage(MainActivity.UIHandler.SEARCH_IP_DONE);
            }
        }
    }

    // udp 连接超时后改用 adb 端口重连
    Runnable adbConnect = new Runnable() {
        @Override
        public void run() {
            if (adbReConectdevice != null) {
                // Changes the shared device object itself, so the same entry in devicesList also
                // takes ADB_PORT. This sends connect() down the adb path.
                adbReConectdevice.port = AdbPortScaner.ADB_PORT;
                connect(adbReConectdevice);
            }
        }
    };

    public void connectFirstUdp(RemoteDevice device) {
        if (device != null) {
            // Same-reference check: if connect() has since moved to another device, this older
            // request is dropped.
            if (pendingDevice == device) {
                if (handler != null) {
                    // Removing first keeps at most one adb fallback queued.
                    handler.removeCallbacks(adbConnect);
                }
                msgConfig.sendConnectReq(device.getAddress());
                if (handler != null) {
                    adbReConectdevice = device;
                    // Example: a connect at 0 s with no CONNECT_SUCCESS or failure by 10 s runs
                    // adbConnect, which sets ADB_PORT, and connect() then calls adb.connect.
                    handler.postDelayed(adbConnect, CONNECT_TIME_OUT);
                }
            }
        }
    }

    /**
     * Sends a UDP connect request and queues DEVICE_CONNECT_TIMEOUT on the UI handler after 10 s.
     * The previous one is removed first, so at most one is queued.
     */
    public void connectByUdp(RemoteDevice device) {
        if (device != null) {
            // Same reference check as connectFirstUdp, so a stale device sends no request.
            if (pendingDevice == device) {
                if (uiHandler != null) {
                    Handler tmpHandler = uiHandler.get();
                    if (tmpHandler != null) {
                        tmpHandler.removeMessages(MainActivity.UIHandler.DEVICE_CONNECT_TIMEOUT);
                    }
                }
                msgConfig.sendConnectReq(device.getAddress());
                if (uiHandler != null) {
                    Handler tmpHandler = uiHandler.get();
                    if (tmpHandler != null) {
                        tmpHandler
                                .sendEmptyMessageDelayed(MainActivity.UIHandler.DEVICE_CONNECT_TIMEOUT, CONNECT_TIME_OUT);
                    }
                }
            }
        }
    }

    public void setCurrentDevice(RemoteDevice device) {
        if (uiHandler != null) {
            Handler tmpHandler = uiHandler.get();
            if (tmpHandler != null) {
                tmpHandler.removeMessages(MainActivity.UIHandler.DEVICE_CONNECT_TIMEOUT);
            }
        }
        // A reported version of 1 or 2 (above 0, below REMOTE_VERCODE 3) starts an adb connect
        // with the extra true flag and shows an upgrade toast instead of accepting the device;
        // version 0 or 3 and up takes the normal path.
        if (device.getVersion() > 0 && device.getVersion() < Define.REMOTE_VERCODE) {
            adb.connect(device, handler, true);
            Toast.makeText(getApplicationContext(), "正在升级TV客户端", Toast.LENGTH_SHORT)
                    .show();
        } else {
            // A success for any address other than pendingDevice is ignored, so a late reply from
            // an older target is not accepted.
            if (pendingDevice != null
                    && pendingDevice.getAddress().equals(device.getAddress())) {
                currentDevice = device;
                // Merges the connected device's name and port into the list and refreshes the UI.
                addDevices(currentDevice);
                status = AdbStatus.NONE;
                Handler tmpHandler = uiHandler != null ? uiHandler.get() : null;
                if (tmpHandler != null) {
                    tmpHandler.sendMessage(tmpHandler.obtainMessage(
                            MainActivity.UIHandler.CONNECT_SUCCESS, currentDevice));
                    // Vibrates only when a UI handler is present.
                    Utils.Vibrate(getApplicationContext(), 150L);
                }
                // commit() writes synchronously, so the saved address is on disk before this
                // method returns.
                getSharedPreferences(PREFERENCE_NAME, MODE_PRIVATE)
                        .edit().putString(routerMac, currentDevice.getAddress())
                        .commit();
            }
        }
    }

    public RemoteDevice getCurrentDevice() {
        return currentDevice;
    }

    public RemoteDevice getPendingDevice() {
        return pendingDevice;
    }

    /**
     * Clears both targets, stops any running adb task and drops a pending adb fallback before the
     * UI is told.
     */
    public void connectFailed(RemoteDevice info) {
        pendingDevice = null;
        currentDevice = null;
        adb.stopTask();
        handler.removeCallbacks(adbConnect);
        status = AdbStatus.NONE;
        Handler tmpHandler = uiHandler != null ? uiHandler.get() : null;
        if (tmpHandler != null) {
            tmpHandler.sendMessage(tmpHandler.obtainMessage(
                    MainActivity.UIHandler.CONNECT_FAILED, info));
        }
    }

    /**
     * Relays the command to the UI under UPDATE_APP_STATUS.
     */
    public void sendUpdateStatusBrocadCast(Command cmd) {
        Handler tmpHandler = uiHandler != null ? uiHandler.get() : null;
        if (tmpHandler != null) {
            tmpHandler.sendMessage(
                    tmpHandler.obtainMessage(MainActivity.UIHandler.UPDATE_APP_STATUS, cmd));
        }
    }

    /**
     * Drops the device that broadcast its exit and refreshes the UI's list.
     */
    public void delDevice(String ip) {
        for (int index = 0; index < devicesList.size(); index++) {
            if (devicesList.get(index).getAddress().equals(ip)) {
                devicesList.remove(index);
                break;
            }
        }
        Handler tmpHandler = uiHandler != null ? uiHandler.get() : null;
        if (tmpHandler != null) {
            tmpHandler.sendEmptyMessage(MainActivity.UIHandler.SEARCH_IP_DONE);
        }
    }
}
