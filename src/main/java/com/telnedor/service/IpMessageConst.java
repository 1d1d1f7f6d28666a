/*
 * Shared constants for the UDP protocol: the port, command numbers carried in the colon-separated
 * packet header, and the command, state and device-type strings exchanged with peers.
 */
package com.telnedor.service;

public class IpMessageConst {


    /**
     * Both the local bind port and the destination used when a send gives no positive port.
     */
    public static final int PORT = 2425;

    public static final int VERSION = 1;

    /**
     * Command numbers; the receiver compares only their low byte.
     */
    public static final int IPMSG_BR_ENTRY = 0x00000001;
    public static final int IPMSG_BR_EXIT = 0x00000002;
    public static final int IPMSG_ANSENTRY = 0x00000003;
    public static final int IPMSG_SENDMSG = 0x00000020;
    public static final int IPMSG_RECVMSG = 0x00000021;
    public static final int IPMSG_REQ_CONNECT = 0x00000030;
    public static final int IPMSG_ACPT_CONNECT = 0x00000031;


    public static final String CMD_PREV_LIVE_CHANNEL = "prevlive";
    public static final String CMD_NEXT_LIVE_CHANNEL = "nextlive";
    public static final String CMD_PUSH_LIVE_CHANNEL = "pushlive";
    public static final String CMD_INSTALL = "install";
    public static final String CMD_UNINSTALL = "uninstall";
    public static final String CMD_OPEN = "open";
    public static final String STATE_INSTALLING = "installing";
    public static final String STATE_INSTALLED = "installed";
    public static final String STATE_DOWNLOADING = "downloading";
    public static final String STATE_UNINSTALLING = "uninstalling";
    public static final String STATE_UNINSTALLED = "uninstalled";
    public static final String STATE_DOWNLOAD_FAIL = "downloadfail";
    public static final String CMD_UPDATE_STATE = "updatestate";
    /**
     * Matches the default sender type of IpMessageProtocol, and packets carrying it are ignored by
     * the receiver.
     */
    public static final String DEVICE_TYPE = "mobile";

    public static final String CMD_CONTROLER_KEYEVENT = "keyevent";
}
