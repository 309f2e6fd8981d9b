package app.device;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.util.concurrent.atomic.AtomicBoolean;

import util.LogHelper;

/**
 * The TCP side of ConnectionManager. What readThread receives, and the loss of the link, are posted
 * to the main thread, so that a disconnect can drop what has not yet run.
 */
public final class TcpService {
    public final ConnectionCallback callback;
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final AtomicBoolean disconnecting = new AtomicBoolean(false);
    public volatile ConnectThread connectThread;
    public volatile Socket socket;
    public volatile InputStream inputStream;
    public volatile Thread readThread;

    public TcpService(ConnectionCallback callback) {
        this.callback = callback;
    }

    public void connect(TcpDeviceInfo device) {
        connectThread = new ConnectThread(this, device);
        connectThread.start();
    }

    void readLoop() {
        try {
            ConnectThread.pump(inputStream, chunk -> handler.post(() -> callback.onDataReceived(chunk)));
        } catch (IOException e) {
            LogHelper.logException(e, new StringBuilder("TCP read ended: "), "TcpService");
        }
        reportLost();
    }

    /** Reports the loss of the link once, unless the service is being disconnected. */
    void reportLost() {
        if (!disconnecting.get()) {
            handler.post(() -> {
                if (!disconnecting.get()) callback.onConnectionLost();
            });
        }
    }

    public void cancelPendingTasks() {
        handler.removeCallbacksAndMessages(null);
    }

    public void closeStreams() {
        ConnectThread.close(inputStream, "TcpService");
        inputStream = null;
    }

    public void closeSocket() {
        ConnectThread.close(socket, "TcpService");
        socket = null;
    }

    /** Tears down as ConnectionManager.disconnect() does for TCP, never waiting on its own thread. */
    public void cleanup() {
        if (disconnecting.getAndSet(true)) return;
        cancelPendingTasks();
        closeStreams();
        closeSocket();
        ConnectThread connect = connectThread;
        if (connect != null) connect.cancelled.set(true);
        for (Thread thread : new Thread[] {connect, readThread}) {
            if (thread != null && thread != Thread.currentThread()) {
                thread.interrupt();
                try {
                    thread.join(3000);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        }
        connectThread = null;
        readThread = null;
    }
}
