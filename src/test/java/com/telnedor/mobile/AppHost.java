package com.telnedor.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.widget.ListView;
import android.widget.TextView;

import com.telnedor.service.IpMessageConst;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

/**
 * Plays Android's part for the app under Robolectric: the phone's Wi-Fi, CoreService created,
 * bound and handed the intents it is started with, and the main looper run as time goes by.
 */
public class AppHost {

    public final ServiceController<CoreService> service;
    public final ActivityController<MainActivity> activity;
    private int startId;

    /**
     * Wi-Fi up with the given DHCP address and mask, or down (still with that DHCP info).
     */
    public static void setWifi(boolean connected, String ip, String mask, String bssid, String ssid) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setBSSID(bssid);
        shadowOf(info).setSSID(ssid);
        shadowOf(wifi).setConnectionInfo(info);
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.ipAddress = dhcpInt(ip);
        dhcp.netmask = dhcpInt(mask);
        shadowOf(wifi).setDhcpInfo(dhcp);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true,
                connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
    }

    /** DhcpInfo keeps the first octet in the lowest byte. */
    private static int dhcpInt(String address) throws Exception {
        return ByteBuffer.wrap(InetAddress.getByName(address).getAddress()).order(ByteOrder.LITTLE_ENDIAN).getInt();
    }

    public AppHost() throws Exception {
        awaitUdpPortFree();
        Application app = RuntimeEnvironment.getApplication();
        // As on Android, unbinding does not call onServiceDisconnected.
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
        // The phone's device id, which the app posts with its push registration.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("860000000000001");
        service = Robolectric.buildService(CoreService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, CoreService.class), service.get().onBind(null));
        activity = Robolectric.buildActivity(MainActivity.class).setup();
        run(200);
    }

    public MainActivity get() {
        return activity.get();
    }

    public String title() {
        return ((TextView) get().findViewById(R.id.action_bar_text)).getText().toString();
    }

    public ListView devices() {
        return (ListView) get().findViewById(R.id.device_scan_list);
    }

    /** Connects to the TV as a user would: its answer lists it, a tap on connect, its accept. */
    public void connect(FakeTv tv) throws Exception {
        tv.send("3", "MiBox", 3, "");
        assertTrue(runUntil(() -> devices().getChildCount() == 1));
        devices().getChildAt(0).findViewById(R.id.device_item_status).performClick();
        run(100);
        assertEquals("正在连接小米盒子", title());
        tv.send("3", "MiBox", 0x31, "");
        assertTrue(runUntil(() -> title().equals("已连接小米盒子")));
    }

    /** Hands the service the intents that the app started it with. */
    private void relayServiceStarts() {
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            service.get().onStartCommand(intent, 0, ++startId);
        }
    }

    /** Runs the app for about this many milliseconds of real time. */
    public void run(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        do {
            relayServiceStarts();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        } while (System.currentTimeMillis() < end);
        relayServiceStarts();
    }

    /** Runs the app until the condition holds, for at most ten seconds. */
    public boolean runUntil(java.util.function.BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            run(20);
        }
        return true;
    }

    public void destroy() throws Exception {
        activity.pause().stop().destroy();
        service.destroy();
        run(100);
        awaitUdpPortFree();
    }

    private static void awaitUdpPortFree() throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            try (DatagramSocket socket = new DatagramSocket(IpMessageConst.PORT)) {
                return;
            } catch (java.net.SocketException busy) {
                Thread.sleep(20);
            }
        }
    }
}
