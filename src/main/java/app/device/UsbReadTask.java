/*
 * Runs the two USB steps that are queued on ConnectionManager's executor. The read step loops
 * while usbActive, copies each non-empty chunk from the port and passes it to checkUbxData. The
 * close step releases the port and the connection and clears the manager's USB fields, so a later
 * connect starts from nulls.
 */
package app.device;

import java.io.IOException;
import java.util.Arrays;

import util.LogHelper;

/** USB work on ConnectionManager's executor: mode 0 closes the port, mode 1 reads it while usbActive. */
public final class UsbReadTask implements Runnable {
    public static final int READ_TIMEOUT_MS = 1000;

    public final ConnectionManager manager;
    public final int mode;

    public UsbReadTask(ConnectionManager manager, int mode) {
        this.manager = manager;
        this.mode = mode;
    }

    @Override
    public void run() {
        if (mode == 0) {
            close();
        } else if (mode == 1) {
            read();
        }
    }

    private void read() {
        byte[] buffer = new byte[1024];
        try {
            while (manager.usbActive) {
                // The read waits at most READ_TIMEOUT_MS, so a cleared usbActive is seen within
                // about a second even without data; a count of zero is skipped.
                int count = manager.port.read(buffer, READ_TIMEOUT_MS);
                if (count > 0) manager.checkUbxData(Arrays.copyOf(buffer, count));
            }
        } catch (IOException e) {
            // An exception thrown after usbActive was cleared belongs to a deliberate shutdown, so
            // it is neither logged nor reported as a loss.
            if (manager.usbActive) {
                LogHelper.logException(e, new StringBuilder("USB read failed: "), "ConnectionManager");
                manager.handleDisconnection();
            }
        }
    }

    private void close() {
        ConnectThread.close(manager.port, "ConnectionManager");
        if (manager.connection != null) manager.connection.close();
        manager.port = null;
        manager.driver = null;
        manager.connection = null;
    }
}
