/*
 * Holds one protocol packet and converts it to and from the text form
 * version:packetNo:senderName:senderType:commandNo:additionalSection. Received datagrams go
 * through the parsing constructor; senders use the no-argument constructor, set command and
 * payload, then call getProtocolString.
 */
package com.telnedor.service;

import android.os.Build;

public class IpMessageProtocol {

    private String version = "";
    private long packetNo = 0;
    private String senderName = Build.MODEL;
    private String senderType = "mobile";
    private int commandNo;
    private String additionalSection;

    public IpMessageProtocol() {
    }

    /**
     * Fewer than five fields throws ArrayIndexOutOfBoundsException and a non-numeric packet or
     * command number throws NumberFormatException, both caught by the receiver. Fields from the
     * sixth on are rejoined with colons, so "1:5:n:tv:32:a:b" gives "a:b"; split drops trailing
     * empty fields, so "1:5:n:tv:32:" gives "".
     */
    public IpMessageProtocol(String protocolString) {
        String[] args = protocolString.split(":");
        version = args[0];
        packetNo = Long.parseLong(args[1]);
        senderName = args[2];
        senderType = args[3];
        commandNo = Integer.parseInt(args[4]);
        if (args.length >= 6) {
            additionalSection = args[5];
        } else {
            additionalSection = "";
        }
        for (int i = 6; i < args.length; ++i) {
            additionalSection += (":" + args[i]);
        }
    }

    public IpMessageProtocol(String senderName, String senderType, int commandNo, String additionalSection) {
        this.senderName = senderName;
        this.senderType = senderType;
        this.commandNo = commandNo;
        this.additionalSection = additionalSection;
    }

    public String getVersion() {
        return version;
    }

    public long getPacketNo() {
        return packetNo;
    }

    public void setPacketNo(long packetNo) {
        this.packetNo = packetNo;
    }

    public String getSenderName() {
        return senderName;
    }

    public String getSenderType() {
        return senderType;
    }

    public int getCommandNo() {
        return commandNo;
    }

    public void setCommandNo(int commandNo) {
        this.commandNo = commandNo;
    }

    public String getAdditionalSection() {
        return additionalSection;
    }

    public void setAdditionalSection(String additionalSection) {
        this.additionalSection = additionalSection;
    }

    /**
     * Nothing is escaped, so only the last field may contain a colon without shifting the others;
     * an additional section never set is appended as the text null.
     */
    public String getProtocolString() {
        StringBuffer sbuf = new StringBuffer();
        sbuf.append(version);
        sbuf.append(":");
        sbuf.append(packetNo);
        sbuf.append(":");
        sbuf.append(senderName);
        sbuf.append(":");
        sbuf.append(senderType);
        sbuf.append(":");
        sbuf.append(commandNo);
        sbuf.append(":");
        sbuf.append(additionalSection);

        return sbuf.toString();
    }

    public void setPacketNumber() {
        packetNo = System.currentTimeMillis();
    }

}
