package com.telnedor.adb;

import android.os.Handler;

import com.telnedor.data.RemoteDevice;
import com.telnedor.mobile.CoreService;
import com.telnedor.mobile.utils.Utils;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Finds TV boxes by their network adb port. Every host of the Wi-Fi subnet, within the /24 around
 * the phone and leaving the phone out, is tried in parallel. Each open port is reported as
 * SEARCH_IP_DONE; SCAN_BY_UDP follows once every host is done.
 */
public class AdbPortScaner {

    public static final int ADB_PORT = 5555;
    private static final int CONNECT_TIMEOUT = 500;
    private static final int THREADS = 64;

    public void scan(final Handler handler) {
        new Thread("AdbPortScaner") {
            @Override
            public void run() {
                int ip = toInt(Utils.getWifiIp());
                int mask = toInt(Utils.getWifiMask());
                // Host numbers inside both the subnet and the phone's /24.
                int first = Math.max(ip & mask, ip & 0xffffff00) + 1;
                int last = Math.min(ip | ~mask, ip | 0xff) - 1;
                ExecutorService pool = Executors.newFixedThreadPool(THREADS);
                for (int host = first; host <= last; host++) {
                    if (host != ip) {
                        final String address = Utils.long2ip(Integer.reverseBytes(host) & 0xffffffffL);
                        pool.execute(new Runnable() {
                            @Override
                            public void run() {
                                if (isAdbOpen(address)) {
                                    handler.sendMessage(handler.obtainMessage(
                                            CoreService.DeviceCallbackHandler.SEARCH_IP_DONE,
                                            new RemoteDevice("", address, ADB_PORT, "0")));
                                }
                            }
                        });
                    }
                }
                pool.shutdown();
                try {
                    pool.awaitTermination(1, TimeUnit.MINUTES);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                handler.sendEmptyMessage(CoreService.DeviceCallbackHandler.SCAN_BY_UDP);
            }
        }.start();
    }

    private static boolean isAdbOpen(String address) {
        Socket socket = new Socket();
        try {
            socket.connect(new InetSocketAddress(address, ADB_PORT), CONNECT_TIMEOUT);
            return true;
        } catch (IOException e) {
            return false;
        } finally {
            try {
                socket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * "a.b.c.d" to an int with a in the highest byte.
     */
    private static int toInt(String address) {
        try {
            return ByteBuffer.wrap(InetAddress.getByName(address).getAddress()).getInt();
        } catch (IOException e) {
            return 0;
        }
    }
}
