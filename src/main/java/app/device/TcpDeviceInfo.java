package app.device;

/** A receiver reached over TCP at host:port. */
public final class TcpDeviceInfo {
    public final String name;
    public final String host;
    public final int port;

    public TcpDeviceInfo(String name, String host, int port) {
        this.name = name;
        this.host = host;
        this.port = port;
    }

    /** Reads "host:port"; returns null when the host is missing or the port is not 1..65535. */
    public static TcpDeviceInfo parse(String name, String address) {
        int colon = address.lastIndexOf(':');
        if (colon <= 0) return null;
        try {
            int port = Integer.parseInt(address.substring(colon + 1));
            if (port < 1 || port > 65535) return null;
            return new TcpDeviceInfo(name, address.substring(0, colon), port);
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
