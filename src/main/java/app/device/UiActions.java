/*
 * Runs connection and housekeeping steps off the caller's thread by packing a target, a mode
 * number and one argument into a Runnable whose run switches on the mode. The USB path opens the
 * device, builds a CDC-ACM driver, opens its first port at 115200 baud 8N1 and then submits the
 * read task to the manager's executor. A failure at any step goes to handleDisconnection instead.
 */
package app.device;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;

import com.hoho.android.usbserial.driver.CdcAcmSerialDriver;
import com.hoho.android.usbserial.driver.UsbSerialPort;

import java.io.IOException;

import util.LogHelper;

/** Work that the device classes hand to a thread or a handler. */
public final class UiActions {
    /**
     * Mode 4: USB connect (ConnectionManager, UsbDevice), run on the manager's executor. Mode 5: TCP
     * connect (ConnectionManager, TcpDeviceInfo). Mode 10: removeFromAllPreferences (DeviceCleaner,
     * search term).
     */
    public static final class ActionRunnable implements Runnable {
        public final Object target;
        public final int mode;
        public final Object argument;

        public ActionRunnable(Object target, int mode, Object argument) {
            this.target = target;
            this.mode = mode;
            this.argument = argument;
        }

        @Override
        public void run() {
            // A mode other than 4, 5 or 10 matches no case and does nothing.
            switch (mode) {
                case 4 -> connectUsb((ConnectionManager) target, (UsbDevice) argument);
                case 5 -> ((ConnectionManager) target).tcpService.connect((TcpDeviceInfo) argument);
                case 10 -> ((DeviceCleaner) target).removeFromAllPreferences((String) argument);
            }
        }

        private static void connectUsb(ConnectionManager manager, UsbDevice device) {
            UsbDeviceConnection connection = manager.usbManager.openDevice(device);
            // A null connection means the device could not be opened, so the attempt is reported
            // as a lost link rather than left half set up.
            if (connection == null) {
                manager.handleDisconnection();
                return;
            }
            manager.connection = connection;
            manager.driver = new CdcAcmSerialDriver(device);
            // Only the first port the driver offers is used.
            manager.port = manager.driver.getPorts().get(0);
            try {
                manager.port.open(connection);
                manager.port.setParameters(115200, UsbSerialPort.DATABITS_8, UsbSerialPort.STOPBITS_1,
                        UsbSerialPort.PARITY_NONE);
            } catch (IOException e) {
                LogHelper.logException(e, new StringBuilder("USB setup failed: "), "ConnectionManager");
                manager.handleDisconnection();
                return;
            }
            // usbActive must be true before the task is submitted, because the read loop exits at
            // once while it is false.
            manager.usbActive = true;
            manager.usbReadTask = manager.executor.submit(new UsbReadTask(manager, 1));
        }
    }
}
