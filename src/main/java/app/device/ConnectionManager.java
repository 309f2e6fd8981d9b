/*
 * Starts and tears down a connection to one device at a time over Bluetooth, USB serial or TCP,
 * and vets the first bytes a newly chosen device sends before the device dialog accepts it.
 * connect() records the device as activeDevice and dispatches by transport: Bluetooth gets a fresh
 * ConnectThread, USB work is queued on a single-thread executor, and TCP gets a new TcpService
 * plus a delayed main-thread action. Incoming data reaches checkUbxData(), which forwards it to
 * the activity and, while the dialog waits, classifies the packet and posts acceptance on the main
 * thread. disconnect() and handleDisconnection() stop whichever transport activeDevice names and
 * reset the shared flags. cleanup() also shuts the executor down, so it must be the last call.
 */
package app.device;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.example.rawx.MainActivity;
import com.example.rawx.UnifiedDeviceDialogFragment;
import com.hoho.android.usbserial.driver.UsbSerialDriver;
import com.hoho.android.usbserial.driver.UsbSerialPort;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import util.LogHelper;

// Orchestrates the three transport-specific services and filters incoming
// traffic as a UBX "fingerprint": a peer is only accepted once we see data
// that looks like UBX.
public final class ConnectionManager {
    /**
     * Holds the activity: checkUbxData reads the activity and its dialog through it, and
     * handleDisconnection reports the loss through it.
     */
    public final DeviceCleaner listener;
    public final Handler mainHandler;
    /**
     * A single thread runs USB tasks one at a time in submission order, so a UsbReadTask queued by
     * a disconnect finishes before a connect action queued after it starts.
     */
    public final ExecutorService executor;

    public final BluetoothService bluetoothService;
    /**
     * Handle of the running USB read; every USB teardown cancels it with interruption and sets it
     * to null.
     */
    public Future<?> usbReadTask;

    public final UsbManager usbManager;
    public UsbDeviceConnection connection;
    public UsbSerialPort port;
    public UsbSerialDriver driver;
    /**
     * Not final because a TCP connect replaces it with a fresh instance, so other code must read
     * this field each time rather than keep an old reference.
     */
    public TcpService tcpService;

    /**
     * The volatile flags may be read from connect and reader threads; each teardown path resets
     * usbActive and accepted to false.
     */
    public volatile boolean usbActive = false;
    public volatile boolean connecting = false;
    /**
     * Chooses which transport disconnect() and handleDisconnection() stop; null means there is
     * nothing to stop, and both methods clear it at the end.
     */
    public ConnectedDevice activeDevice;
    public volatile boolean accepted = false;

    public ConnectionManager(MainActivity activity, DeviceCleaner listener) {
        this.listener = listener;
        mainHandler = new Handler(Looper.getMainLooper());
        executor = Executors.newSingleThreadExecutor();
        // Each service gets its own callback into this manager, tagged 0 for Bluetooth and 1 for
        // TCP.
        bluetoothService = new BluetoothService(new ConnectionCallback(this, 0));
        usbManager = (UsbManager) activity.getSystemService(Context.USB_SERVICE);
        tcpService = new TcpService(new ConnectionCallback(this, 1));
    }

    /**
     * Marks the device active, sets connecting and clears accepted before any transport work, so
     * data from the new peer is judged afresh. A device that is none of the three types only
     * updates these fields.
     */
    public final void connect(ConnectedDevice device) {
        Log.d("ConnectionManager", "Starting connection to: " + device.toString());
        activeDevice = device;
        connecting = true;
        accepted = false;
        if (device.isBluetooth()) {
            BluetoothDevice btDevice = device.bluetoothDevice;
            Log.d("ConnectionManager", "Connecting to Bluetooth device: " + btDevice.getName());
            // Reset the Bluetooth service before starting a fresh connect thread
            Log.d("BluetoothService", "connect() called for device: " + BluetoothService.describeDevice(btDevice));
            // Stop first, then pause 100 ms on the calling thread so an earlier connect thread can
            // let go before a new one starts; an interrupt during the pause is logged and the
            // connect carries on.
            bluetoothService.stop();
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                Log.d("BluetoothService", "Interrupted during pre-connect cleanup");
            }
            // Both flags are cleared after stop() so the new ConnectThread does not start in a
            // cancelled or lost state.
            bluetoothService.cancelRequested.set(false);
            bluetoothService.connectionLost.set(false);
            bluetoothService.connectThread = new ConnectThread(bluetoothService, btDevice);
            bluetoothService.connectThread.start();
        } else if (device.isUsb()) {
            UsbDevice usbDevice = device.usbDevice;
            Log.d("ConnectionManager", "Connecting to USB device: " + usbDevice.getProductName());
            // Queued behind any earlier USB task on the executor thread rather than run on the
            // calling thread.
            executor.submit(new UiActions.ActionRunnable(this, 4, usbDevice));
        } else if (device.isTcp()) {
            TcpDeviceInfo tcpDevice = device.tcpDevice;
            Log.d("ConnectionManager", "Connecting to TCP device: " + tcpDevice.name);
            accepted = false;
            usbActive = false;
            // The old service is cleaned up and replaced, and the action coded 5 runs on the main
            // thread 300 ms later, with the new service already in place.
            if (tcpService != null) {
                tcpService.cleanup();
            }
            tcpService = new TcpService(new ConnectionCallback(this, 1));
            mainHandler.postDelayed(new UiActions.ActionRunnable(this, 5, tcpDevice), 300);
        }
    }

    // checking non-UBX data

    public final void checkUbxData(byte[] data) {
        // Every packet goes to the activity first whenever it allows that; the sniffing below runs
        // only while the device dialog exists and is waiting for data.
        MainActivity mainActivity = listener.activity;
        if (MainActivity.shouldHandleData(mainActivity)) MainActivity.handleData(mainActivity, data);
        if (MainActivity.getDeviceDialog(mainActivity) != null) {
            UnifiedDeviceDialogFragment dialog = MainActivity.getDeviceDialog(mainActivity);
            if (dialog.waitingForData) {
                ConnectedDevice device = dialog.selectedDevice;
                String deviceType = device != null ? 
                    (device.isBluetooth() ? "Bluetooth" : device.isUsb() ? "USB" : "TCP") : "Unknown";
                
                if (!dialog.firstPacketLogged) {
                    Log.i("UnifiedDeviceDialog", "First " + deviceType + " data packet received");
                    dialog.firstPacketLogged = true;
                }
                
                // An empty packet still marks the first packet as logged but can never lead to
                // acceptance.
                if (data.length == 0) {
                    return;
                }
                
                int totalBytes = data.length;
                int ubxHeaders = 0;
                int binaryBytes = 0;
                int nmeaChars = 0;
                int asciiChars = 0;
                boolean hasUbxMessage = false;
                
                for (int i = 0; i < data.length; i++) {
                    // Each byte counts once: printable ASCII plus tab, LF and CR counts as text,
                    // anything else as binary, and '$' counts as an NMEA sentence start. The
                    // header test needs two bytes, hence i < length - 1.
                    int b = data[i] & 0xFF;
                    
                    if (i < data.length - 1 && Protocols.UbxFrames.isUbxHeader(data, i)) ubxHeaders++;
                    if (b == '$') nmeaChars++;
                    if ((b >= 32 && b <= 126) || b == 9 || b == 10 || b == 13) {
                        asciiChars++;
                    } else {
                        binaryBytes++;
                    }
                }
                
                // Look for a UBX frame whose declared payload fits in the buffer
                if (data.length >= 8) {
                    for (int i = 0; i <= data.length - 8; i++) {
                        if (Protocols.UbxFrames.isUbxHeader(data, i)) {
                            if (i + 6 < data.length) {
                                int messageSize = (data[i + 4] & 0xFF) | ((data[i + 5] & 0xFF) << 8);
                                if (messageSize >= 0 && messageSize <= 1024) {
                                    if (i + 6 + messageSize + 2 <= data.length) {
                                        hasUbxMessage = true;
                                        Log.d("DataSniffer", "Found complete UBX message: class=" + 
                                              String.format("0x%02X", data[i + 2]) + ", id=" + 
                                              String.format("0x%02X", data[i + 3]) + ", length=" + messageSize);
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }
                
                // The packet is accepted on the first of three tests that passes: any UBX header;
                // at least 8 bytes with more than 40% binary (20 bytes with 9 binary gives 0.45);
                // or no '$' and more than 2 binary bytes. Plain NMEA text such as "$GPGGA,..."
                // fails all three and returns without accepting.
                if (ubxHeaders > 0) {
                    Log.d("DataSniffer", "UBX compatible: found " + ubxHeaders + " UBX headers");
                } else if (totalBytes >= 8 && (float) binaryBytes / totalBytes > 0.4f) {
                    Log.d("DataSniffer", "UBX compatible: binary data ratio " + (float) binaryBytes / totalBytes);
                } else if (nmeaChars == 0 && binaryBytes > 2) {
                    Log.d("DataSniffer", "UBX compatible: no NMEA, has binary data");
                } else {
                    Log.d("DataSniffer", "Not UBX compatible: " + String.format(
                            "total=%d, ubxHeaders=%d, nmeaStarts=%d, binary=%d, ascii=%d, completeUbx=%s",
                            totalBytes, ubxHeaders, nmeaChars, binaryBytes, asciiChars, hasUbxMessage));
                    return;
                }
                Log.i("UnifiedDeviceDialog", "UBX-compatible data found - ACCEPTING connection");
                if (dialog.waitingForData) {
                    // Resetting firstPacketLogged lets the next wait log its first packet again.
                    // The runnable goes to the main looper so that it runs on the UI thread
                    // whatever thread delivered the data.
                    dialog.firstPacketLogged = false;
                    new Handler(Looper.getMainLooper()).post(new ConnectionAcceptedRunnable(dialog, 1));
                }
            }
        }
    }
    
    /**
     * Reacts to a lost link. TCP is cleaned up, and USB has its read task cancelled and a
     * UsbReadTask queued; Bluetooth gets no transport call here. The flags are then reset and the
     * listener is notified on the UI thread, which disconnect() does not do.
     */
    public final void handleDisconnection() {
        Log.d("ConnectionManager", "ConnectionManager.handleDisconnection() called");
        if (activeDevice != null && activeDevice.isTcp() && tcpService != null) {
            Log.d("ConnectionManager", "Forcing TCP cleanup on disconnection");
            tcpService.cleanup();
        } else if (activeDevice != null && activeDevice.isUsb()) {
            usbActive = false;
            if (usbReadTask != null) {
                usbReadTask.cancel(true);
                usbReadTask = null;
            }
            executor.submit(new UsbReadTask(this, 0));
        }
        accepted = false;
        usbActive = false;
        connecting = false;
        activeDevice = null;
        Log.d("ConnectionManager", "Calling listener.onDisconnected()");
        listener.activity.runOnUiThread(new DisconnectedNotifier(listener, 0));
    }

    /**
     * User-driven teardown of the active transport. The TCP branch stops the service inline on the
     * calling thread and can block for about six seconds, up to three for each thread join.
     */
    public final void disconnect() {
        Log.d("ConnectionManager", "ConnectionManager.disconnect() called");
        connecting = false;
        if (activeDevice != null) {
            if (activeDevice.isBluetooth()) {
                Log.d("ConnectionManager", "Disconnecting Bluetooth");
                bluetoothService.stop();
            } else if (activeDevice.isUsb()) {
                Log.d("ConnectionManager", "Disconnecting USB");
                usbActive = false;
                if (usbReadTask != null) {
                    usbReadTask.cancel(true);
                    usbReadTask = null;
                }
                executor.submit(new UsbReadTask(this, 0));
            } else if (activeDevice.isTcp()) {
                Log.d("ConnectionManager", "Disconnecting TCP");
                TcpService service = tcpService;
                Log.d("TcpService", "TcpService.disconnect() called");
                // getAndSet lets only the first caller run the teardown; a later call just logs
                // and falls through to the common reset.
                if (service.disconnecting.getAndSet(true)) {
                    Log.d("TcpService", "Disconnect already in progress");
                } else {
                    service.cancelPendingTasks();
                    service.closeStreams();
                    if (service.connectThread != null) {
                        Log.d("TcpService", "Stopping connect thread");
                        ConnectThread connectThread = service.connectThread;
                        Log.d("TcpService", "ConnectThread.cancel() called");
                        // An interrupt alone may not free a thread blocked in a socket call, so
                        // the owner's socket is closed as well. ConnectThread serves both
                        // transports, which is why its owner is cast back to TcpService.
                        connectThread.cancelled.set(true);
                        connectThread.interrupt();
                        if (((TcpService) connectThread.owner).socket != null) {
                            try {
                                ((TcpService) connectThread.owner).socket.close();
                            } catch (IOException e) {
                                LogHelper.logException(e, new StringBuilder("Error closing socket during cancel: "), "TcpService");
                            }
                        }
                        try {
                            service.connectThread.join(3000);
                        } catch (InterruptedException e) {
                            Log.d("TcpService", "Interrupted waiting for connect thread");
                            service.connectThread.interrupt();
                        }
                        service.connectThread = null;
                    }
                    if (service.readThread != null) {
                        Log.d("TcpService", "Stopping read thread");
                        service.readThread.interrupt();
                        try {
                            service.readThread.join(3000);
                        } catch (InterruptedException e) {
                            Log.d("TcpService", "Interrupted waiting for read thread");
                        }
                        service.readThread = null;
                    }
                    // The socket is closed last, after both threads have stopped or their joins
                    // have timed out.
                    service.closeSocket();
                }
            }
        }
        // The reset also runs when no device was active, so a second call finds activeDevice null
        // and only clears the flags.
        activeDevice = null;
        accepted = false;
        usbActive = false;
    }
    
    ////////////////////////////////// CLEANUP ////////////////////////////////////////////////

    public final void cleanup() {
        // Final shutdown: disconnect, a 100 ms pause, then the executor is shut down with 3 s of
        // grace before shutdownNow. After this a USB connect would fail, because submit on a
        // shut-down executor throws RejectedExecutionException.
        Log.d("ConnectionManager", "ConnectionManager.cleanup() called");
        disconnect();
        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
            Log.d("ConnectionManager", "Interrupted during cleanup");
        }
        if (executor != null && !executor.isShutdown()) {
            executor.shutdown();
            try {
                if (!executor.awaitTermination(3, TimeUnit.SECONDS)) {
                    Log.w("ConnectionManager", "Executor did not terminate gracefully, forcing shutdown");
                    executor.shutdownNow();
                }
            } catch (InterruptedException e) {
                executor.shutdownNow();
            }
        }
        // Both services are stopped whatever device was active, so a service not named by
        // activeDevice is stopped too.
        if (bluetoothService != null) {
            Log.d("BluetoothService", "cleanup() called");
            bluetoothService.stop();
        }
        if (tcpService != null) {
            tcpService.cleanup();
        }
        Log.d("ConnectionManager", "ConnectionManager cleanup completed");
    }
}
