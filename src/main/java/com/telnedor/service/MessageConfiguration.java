/*
 * Owns the UDP socket and executor shared with HandMsgThread, and turns outgoing commands into
 * IpMessageProtocol strings sent from pool threads. The constructor starts this thread, whose run
 * binds port 2425, wakes waiting senders and then starts the receiver; send tasks queued earlier
 * block on this object's monitor until the socket exists. Incoming events return through the add,
 * delete, connect and notify methods, which post them to the Handler from setUpdateHandler.
 * shutDown queues an exit broadcast, stops the executor and closes the socket once queued tasks
 * have run.
 */
package com.telnedor.service;

import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.telnedor.data.Command;
import com.telnedor.data.RemoteDevice;
import com.telnedor.mobile.CoreService.DeviceCallbackHandler;
import com.telnedor.mobile.utils.Utils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.LinkedList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;

public class MessageConfiguration extends Thread {

    Handler mHandler;
    private static final String TAG = "MessageConfiguration";

    public interface UpdateDevicesListener {

        public void addDevice(RemoteDevice rdevice);

        public void delDeviceByIp(String ip);
    }

    /**
     * A cached pool may run each send on its own thread, so packets are not guaranteed to leave in
     * the order they were queued.
     */
    ExecutorService taskExecutor = Executors.newCachedThreadPool();
    DatagramSocket udpSocket;
    int packetNumber = 0;
    private LinkedBlockingQueue<UdpResponseHandler> msgQueue = new LinkedBlockingQueue<UdpResponseHandler>();
    private LinkedList<WarpUdpResponseHandler> msgList = new LinkedList<WarpUdpResponseHandler>();


    public MessageConfiguration() {
        // Binding happens on this thread, so it may finish after the constructor returns.
        setPriority(Thread.MAX_PRIORITY);
        start();

    }

    @Override
    public void run() {
        super.run();
        try {
            if (udpSocket == null) {
                synchronized (this) {
                    // Assigned and announced under the same lock the send tasks wait on, so the
                    // notifyAll cannot be missed. If binding throws, no receiver is started.
                    udpSocket = new DatagramSocket(IpMessageConst.PORT);
                    notifyAll();
                }
                Log.i(TAG, "connectSocket()....绑定UDP端口" + IpMessageConst.PORT + "成功");
                // Started only after binding, since the receiver loop exits at once while the
                // socket is null.
                new HandMsgThread(this).start();
            }
        } catch (SocketException e) {
            e.printStackTrace();
            Log.e(TAG, "connectSocket()....绑定UDP端口" + IpMessageConst.PORT + "失败");

        }
    }

    /**
     * Messages are posted to it from the receiver and pool threads, so its Looper decides on which
     * thread callbacks run.
     */
    public void setUpdateHandler(Handler handler) {
        mHandler = handler;
    }

    public void sendDeviceOnlineNofity(String ip) {
        // Without a Handler every notification is dropped.
        if (mHandler != null) {
            mHandler.sendMessage(mHandler.obtainMessage(DeviceCallbackHandler.NOTIFY_ONLINE, ip));
        }
    }

    public void addDevice(RemoteDevice rdevice) {
        if (mHandler != null) {
            mHandler.sendMessage(mHandler.obtainMessage(DeviceCallbackHandler.SEARCH_IP_DONE, rdevice));
        }
    }

    public void delDeviceByIp(String ip) {
        if (mHandler != null) {
            mHandler.sendMessage(mHandler.obtainMessage(DeviceCallbackHandler.DEL_DEVICE, ip));
        }
    }

    public void notifyConnectSucess(RemoteDevice rdevice) {
        if (mHandler != null) {
            mHandler.sendMessage(mHandler.obtainMessage(DeviceCallbackHandler.CONNECT_SUCCESS, rdevice));
        }
    }

    public void updateApplistStatus(Command cmd) {
        if (mHandler != null) {
            mHandler.sendMessage(mHandler.obtainMessage(DeviceCallbackHandler.SEND_UPDATE_STATUS, cmd));
        }
    }


    public void sendOnlineNotify() {
        sendBroadCast(IpMessageConst.IPMSG_BR_ENTRY);
    }

    public void sendOfflineNotify() {
        sendBroadCast(IpMessageConst.IPMSG_BR_EXIT);
    }

    public void sendConnectReq(String ip) {
        try {
            // A port of -1 makes sendMsg fall back to port 2425.
            sendCommandWithoutMsg(IpMessageConst.IPMSG_REQ_CONNECT, InetAddress.getByName(ip), -1);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void sendNormalMsg(String msgPlayload, RemoteDevice rdevice) {
        sendMsg(IpMessageConst.IPMSG_SENDMSG, msgPlayload, rdevice.getAddress(), rdevice.getPort(), null);
    }

    public void sendBroadCast(int cmd) {
        try {
            // Sent to the broadcast address from Utils; an IOException there skips the send.
            sendMsg(cmd, "", Utils.getBroadcastAddress(), -1, null);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void sendCommandWithoutMsg(int cmd, InetAddress sendto, int sendPort) {
        sendMsg(cmd, "", sendto, sendPort, null);
    }

    public void sendMsg(int cmd, String msgPayload, String sendto, int sendPort, UdpResponseHandler responceHandler) {
        try {
            sendMsg(cmd, msgPayload, InetAddress.getByName(sendto), sendPort, responceHandler);
        } catch (UnknownHostException e) {
            e.printStackTrace();
        }
    }

    /**
     * An empty or null payload leaves the additional section unset. Ports not above zero become
     * 2425: -1 gives 2425, 5000 stays 5000.
     */
    public void sendMsg(int cmd, String msgPayload, InetAddress sendto, int sendPort, UdpResponseHandler responceHandler) {
        IpMessageProtocol ipmsgSend = new IpMessageProtocol();
        ipmsgSend.setCommandNo(cmd);
        if (!TextUtils.isEmpty(msgPayload)) {
            ipmsgSend.setAdditionalSection(msgPayload);
        }
        int port = IpMessageConst.PORT;
        if (sendPort > 0) {
            port = sendPort;
        }
        sendUdpData(ipmsgSend.getProtocolString(), sendto, port);

    }

    private void sendUdpData(String sendStr, InetAddress sendto, int sendPort) {
        // After shutDown new sends are dropped here, as execute on a shut-down executor would
        // throw RejectedExecutionException.
        if (!taskExecutor.isShutdown()) {
            taskExecutor.execute(new sendUdpRunable(sendStr, sendto, sendPort));
        }
    }

    /**
     * Only its creation time is filled in; one is appended to msgList after each successful send.
     */
    public static class WarpUdpResponseHandler {

        long time;

        UdpResponseHandler responceHandler;

        int pkgNumber;

        public WarpUdpResponseHandler() {
            time = System.currentTimeMillis();
        }
    }

    private class sendUdpRunable implements Runnable {

        private String mSendStr;
        private InetAddress mSendto;
        private int mSendPort;

        public sendUdpRunable(String sendStr, String sendto, int sendPort) throws UnknownHostException {
            this(sendStr, InetAddress.getByName(sendto), sendPort);
        }

        public sendUdpRunable(String sendStr, InetAddress sendto, int sendPort) {
            this.mSendStr = sendStr;
            this.mSendto = sendto;
            this.mSendPort = sendPort;
        }

        @Override
        public void run() {

            try {
                // UTF-8, the same encoding the receiver decodes with.
                byte[] sendBuffer = mSendStr.getBytes("UTF-8");

                DatagramPacket udpSendPacket = new DatagramPacket(
                        sendBuffer, sendBuffer.length, mSendto, mSendPort);

                // Wait until the socket has been bound in run()
                synchronized (MessageConfiguration.this) {
                    // A loop rather than one check, since wait can return spuriously; interrupts
                    // are swallowed and waiting resumes.
                    while (udpSocket == null) {
                        try {
                            MessageConfiguration.this.wait();
                        } catch (InterruptedException e) {

                        }
                    }
                }
                udpSocket.send(udpSendPacket);

                Log.i("sendUdpData", "成功向IP为" + mSendto + ":" + mSendPort + "发送UDP数据：" + mSendStr);

                msgList.add(new WarpUdpResponseHandler());

            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
                Log.e("sendUdpData", "sendUdpData(String sendStr, int port)....send failed");
            }
        }
    }

    /**
     * The exit broadcast is queued before shutdown, which still lets queued tasks run. A separate
     * thread polls every 50 ms until the pool terminates and only then closes the socket, ending
     * the receiver's loop without blocking the caller.
     */
    public void shutDown() {
        sendOfflineNotify();
        taskExecutor.shutdown();

        new Thread() {
            public void run() {
                while (!taskExecutor.isTerminated()) {
                    try {
                        Thread.sleep(50);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                if (udpSocket != null) {
                    udpSocket.close();
                    udpSocket = null;
                }
            }
        }.start();

    }

}
