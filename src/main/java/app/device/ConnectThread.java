package app.device;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Arrays;
import java.util.function.Consumer;
import java.util.concurrent.atomic.AtomicBoolean;

import util.LogHelper;

/**
 * Connects one link. With a BluetoothService owner it opens an RFCOMM socket to the device and
 * reads it itself; with a TcpService owner it opens the TCP socket and leaves reading to the
 * service's read thread. A cancelled thread reports no loss.
 */
public final class ConnectThread extends Thread {
    public final Object owner;
    public final Object device;
    public final AtomicBoolean cancelled = new AtomicBoolean(false);

    public ConnectThread(BluetoothService owner, BluetoothDevice device) {
        super("BluetoothConnectThread");
        this.owner = owner;
        this.device = device;
    }

    public ConnectThread(TcpService owner, TcpDeviceInfo device) {
        super("TcpConnectThread");
        this.owner = owner;
        this.device = device;
    }

    @Override
    public void run() {
        if (owner instanceof TcpService) {
            connectTcp((TcpService) owner, (TcpDeviceInfo) device);
        } else {
            connectBluetooth((BluetoothService) owner, (BluetoothDevice) device);
        }
    }

    private void connectBluetooth(BluetoothService service, BluetoothDevice btDevice) {
        BluetoothSocket socket = null;
        try {
            socket = btDevice.createRfcommSocketToServiceRecord(BluetoothService.SPP_UUID);
            service.socket = socket;
            socket.connect();
            pump(socket.getInputStream(), service.callback::onDataReceived);
        } catch (IOException e) {
            LogHelper.logException(e, new StringBuilder("Bluetooth link ended: "), "BluetoothService");
        }
        close(socket, "BluetoothService");
        if (!cancelled.get() && !service.cancelRequested.get() && service.connectionLost.compareAndSet(false, true)) {
            service.callback.onConnectionLost();
        }
    }

    private void connectTcp(TcpService service, TcpDeviceInfo info) {
        try {
            Socket socket = new Socket();
            service.socket = socket;
            socket.connect(new InetSocketAddress(info.host, info.port), 5000);
            service.inputStream = socket.getInputStream();
            service.readThread = new Thread(service::readLoop, "TcpReadThread");
            service.readThread.start();
        } catch (IOException e) {
            LogHelper.logException(e, new StringBuilder("TCP connect failed: "), "TcpService");
            if (!cancelled.get()) service.reportLost();
        }
    }

    /** Closes what is given, if anything, and logs a failure. */
    static void close(Closeable closeable, String tag) {
        if (closeable == null) return;
        try {
            closeable.close();
        } catch (IOException e) {
            LogHelper.logException(e, new StringBuilder("Error closing: "), tag);
        }
    }

    /** Hands each chunk read, as a copy of just those bytes, to the sink until the stream ends. */
    static void pump(InputStream in, Consumer<byte[]> sink) throws IOException {
        byte[] buffer = new byte[1024];
        int count;
        while ((count = in.read(buffer)) != -1) {
            if (count > 0) sink.accept(Arrays.copyOf(buffer, count));
        }
    }
}
