package app.device;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

/** The Bluetooth (SPP) side of ConnectionManager. Its ConnectThread connects and reads. */
public final class BluetoothService {
    /** The Serial Port Profile service of a Bluetooth receiver. */
    public static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    public final ConnectionCallback callback;
    public final AtomicBoolean cancelRequested = new AtomicBoolean(false);
    public final AtomicBoolean connectionLost = new AtomicBoolean(false);
    public volatile ConnectThread connectThread;
    public volatile BluetoothSocket socket;

    public BluetoothService(ConnectionCallback callback) {
        this.callback = callback;
    }

    public static String describeDevice(BluetoothDevice device) {
        return device.getName() + " [" + device.getAddress() + "]";
    }

    /** Ends the session without a loss report; the interrupt is what ends a blocked read. */
    public void stop() {
        cancelRequested.set(true);
        ConnectThread.close(socket, "BluetoothService");
        socket = null;
        ConnectThread thread = connectThread;
        connectThread = null;
        if (thread != null) {
            thread.cancelled.set(true);
            thread.interrupt();
        }
    }
}
