package com.telnedor.data;

/**
 * A TV or box found on the Wi-Fi, by UDP (its answer's source port) or by the adb port scan
 * (port 5555). version is the TV client's version as the TV sent it.
 */
public class RemoteDevice {
    public String name;
    public String ip;
    public int port;
    public String version;

    public RemoteDevice(String name, String ip, int port, String version) {
        this.name = name;
        this.ip = ip;
        this.port = port;
        this.version = version;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAddress() {
        return ip;
    }

    public int getPort() {
        return port;
    }

    /**
     * A version text that is no number counts as 0.
     */
    public int getVersion() {
        try {
            return Integer.parseInt(version);
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
