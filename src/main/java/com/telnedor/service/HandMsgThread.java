/*
 * Receives UDP datagrams on the socket owned by a MessageConfiguration, parses each as an
 * IpMessageProtocol string and acts on its command. run loops on the shared socket until it is
 * closed, nulled or a receive fails. handleResponsePacket drops empty, malformed and same-type
 * packets, then reports peers joining, leaving, answering or accepting through
 * MessageConfiguration's Handler callbacks. Message payloads go to a WorkTask on the shared
 * executor, so the loop returns to receive at once.
 */
package com.telnedor.service;

import android.util.Log;

import com.telnedor.data.RemoteDevice;
import com.telnedor.mobile.utils.DeviceNameBrand;
import com.telnedor.mobile.utils.Utils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.DatagramPacket;

public class HandMsgThread extends Thread {

    private static final int BUFFERLENGTH = 1024;
    public static final String TAG = "NetThreadHelper";
    private MessageConfiguration msgConfig;

    public HandMsgThread(MessageConfiguration msgConfig) {
        super();
        this.msgConfig = msgConfig;
    }

    @Override
    public void run() {
        // Ends when shutDown closes the socket: the blocked receive throws and the catch breaks
        // out, or the next check sees it closed or null.
        while (msgConfig.udpSocket != null && !msgConfig.udpSocket.isClosed()) {
            // A datagram longer than 1024 bytes is cut to this length by receive.
            byte[] buffer = new byte[BUFFERLENGTH];
            DatagramPacket udpResPacket = new DatagramPacket(buffer, buffer.length);

            try {
                msgConfig.udpSocket.receive(udpResPacket);
                handleResponsePacket(udpResPacket);

            } catch (IOException e) {
                e.printStackTrace();
                Log.e(TAG, "UDP receiver failed");
                break;
            }
        }

    }

    private void handleResponsePacket(DatagramPacket udpResPacket) {
        if (udpResPacket.getLength() == 0) {
            Log.i(TAG, "接收到的UDP数据为空");

        } else {
            String ipmsgStr = "";
            try {
                // If UTF-8 were unsupported the string would stay empty, and "" splits to one
                // element, so the parser's ArrayIndexOutOfBoundsException drops the packet.
                ipmsgStr = new String(udpResPacket.getData(), 0, udpResPacket.getLength(), "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            Log.i(TAG, "接收到的UDP数据内容为:" + ipmsgStr);

            String ip = udpResPacket.getAddress().getHostAddress();
            IpMessageProtocol ipmsgRecv;
            try {
                ipmsgRecv = new IpMessageProtocol(ipmsgStr);
            } catch (ArrayIndexOutOfBoundsException e) {
                Log.w(TAG, "Ignoring malformed UDP data from " + ip);
                return;
            } catch (NumberFormatException e) {
                Log.w(TAG, "Ignoring malformed UDP data from " + ip);
                return;
            }
            // Ignores any sender type equal to "mobile" in any case, which is the type this side
            // writes into its own packets.
            if (!ipmsgRecv.getSenderType().equalsIgnoreCase(IpMessageConst.DEVICE_TYPE)) {
                // Only the low byte selects the case: 0x120 & 0xff gives 0x20, handled as
                // IPMSG_SENDMSG.
                int commandNo = ipmsgRecv.getCommandNo() & 0xff;
                final RemoteDevice rdevice = new RemoteDevice(DeviceNameBrand.getModel(ipmsgRecv.getSenderName()), ip, udpResPacket.getPort(), ipmsgRecv.getVersion());
                switch (commandNo) {
                    case IpMessageConst.IPMSG_BR_ENTRY: {
                        // Skips a packet whose source matches the local Wi-Fi IP from Utils;
                        // otherwise records the peer and answers it at its source address and
                        // port.
                        if (!Utils.getWifiIp().equals(ip)) {
                            msgConfig.addDevice(rdevice);
                            Log.i(TAG, "1-ip " + ip + "发上线广播回应");
                            msgConfig.sendCommandWithoutMsg(IpMessageConst.IPMSG_ANSENTRY, udpResPacket.getAddress(), udpResPacket.getPort());
                        }
                        break;
                    }
                    case IpMessageConst.IPMSG_BR_EXIT: {
                        if (!Utils.getWifiIp().equals(ip)) {
                            msgConfig.delDeviceByIp(ip);

                        }
                        Log.i(TAG, "收到下线ip为" + ip + "的用户");
                        break;
                    }
                    case IpMessageConst.IPMSG_ANSENTRY: {
                        if (!Utils.getWifiIp().equals(ip)) {
                            msgConfig.addDevice(rdevice);
                        }
                        Log.i(TAG, "收到 ip " + ip + "应答");
                        break;
                    }
                    case IpMessageConst.IPMSG_REQ_CONNECT: {
                        break;
                    }
                    case IpMessageConst.IPMSG_ACPT_CONNECT: {
                        Log.i(TAG, "连接" + ip + "成功");
                        msgConfig.notifyConnectSucess(rdevice);

                        break;
                    }
                    case IpMessageConst.IPMSG_SENDMSG: {
                        // Keeps the text before the first NUL; with limit -1 split returns at
                        // least one element, so "abc\0x" gives "abc" and a payload without NUL is
                        // kept whole.
                        String msgStr = ipmsgRecv.getAdditionalSection().split("\0", -1)[0];
                        msgConfig.taskExecutor.execute(new WorkTask(ip, msgStr, msgConfig));
                        msgConfig.sendDeviceOnlineNofity(ip);
                        break;
                    }
                }
            }
        }
    }
}
