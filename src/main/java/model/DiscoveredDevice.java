package model;

/**
 * A PC that answered the cast-screen search broadcast.
 */
public class DiscoveredDevice {
    private final boolean vip;
    private final String name;
    private final String ipAddress;
    /** How the PC is reached: 1 Wi-Fi / AP, 2 USB sharing. */
    private final int from;

    public DiscoveredDevice(boolean vip, String name, String ipAddress, int from) {
        this.vip = vip;
        this.name = name;
        this.ipAddress = ipAddress;
        this.from = from;
    }

    public boolean isVip() {
        return vip;
    }

    public String getName() {
        return name;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public int getFrom() {
        return from;
    }
}
