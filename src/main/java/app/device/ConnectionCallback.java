package app.device;

import android.util.Log;

/**
 * Hands what a transport reads, or the loss of its link, to the ConnectionManager. Mode 0 serves
 * the Bluetooth service and mode 1 the TCP service.
 */
public final class ConnectionCallback {
    public final ConnectionManager manager;
    public final int mode;

    public ConnectionCallback(ConnectionManager manager, int mode) {
        this.manager = manager;
        this.mode = mode;
    }

    public void onDataReceived(byte[] data) {
        manager.checkUbxData(data);
    }

    public void onConnectionLost() {
        Log.d(mode == 0 ? "BluetoothService" : "TcpService", "Connection lost");
        manager.handleDisconnection();
    }
}
