/*
 * Robolectric tests of the two serial links: a bonded Bluetooth device reached over an RFCOMM
 * socket for BluetoothService.SPP_UUID, and a USB CDC device read through the USB serial driver.
 * Each test picks the device in the device dialog and feeds UBX_FRAME from the peer side. It then
 * uses waitFor, which advances the main looper in steps, until the link is accepted. A disconnect
 * comes either from the peer ending the stream or from the Disconnect button, and
 * bluetoothService.connectionLost is expected to be true only for the first.
 */
package com.example.rawx;

import static com.example.rawx.TestSupport.UBX_FRAME;
import static com.example.rawx.TestSupport.status;
import static com.example.rawx.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import app.device.BluetoothService;

import java.io.PipedOutputStream;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Bluetooth (SPP) and USB serial links, driven through the device dialog. */
@RunWith(RobolectricTestRunner.class)
public class SerialLinksTest {
    /**
     * JUnit creates a new test instance for each test method, so every test gets its own fully
     * set-up activity.
     */
    private final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

    /** Picks the paired device "Rover" and has its UBX data accepted; returns the peer's end. */
    private PipedOutputStream acceptedBluetoothPeer() throws Exception {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // The adapter is enabled and the named device is bonded, so "Rover" is offered in the
        // dialog's list.
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(device).setName("Rover");
        shadowOf(adapter).setBondedDevices(Collections.singleton(device));
        // Bytes written to this stream come out of the socket's input stream that the app reads.
        PipedOutputStream peer =
                shadowOf(device.createRfcommSocketToServiceRecord(BluetoothService.SPP_UUID)).getInputStreamFeeder();
        TestSupport.pick(TestSupport.openDeviceDialog(activity), "Rover");
        peer.write(UBX_FRAME);
        peer.flush();
        waitFor(() -> activity.connectionManager.accepted);
        assertTrue(status(activity), status(activity).contains("Rover"));
        return peer;
    }

    @Test
    public void bluetoothPeerEndingTheStreamShowsDisconnected() throws Exception {
        // Closing the peer's end gives the app's reader end of stream, which must show
        // "Disconnected" and set connectionLost.
        acceptedBluetoothPeer().close();
        waitFor(() -> status(activity).equals("Disconnected"));
        assertTrue(activity.connectionManager.bluetoothService.connectionLost.get());
    }

    @Test
    public void disconnectButtonEndsTheBluetoothReadingThread() throws Exception {
        acceptedBluetoothPeer();
        // The thread is taken before the click, so it can still be joined once the disconnect has
        // run.
        Thread reader = activity.connectionManager.bluetoothService.connectThread;
        activity.findViewById(R.id.disconnect_button).performClick();
        reader.join(5000);
        assertFalse(reader.isAlive());
        assertEquals("Disconnected", status(activity));
        // A disconnect the user asked for must leave connectionLost false.
        assertFalse(activity.connectionManager.bluetoothService.connectionLost.get());
    }

    @Test
    public void usbDeviceIsAcceptedOnUbxDataAndDisconnectClosesIt() throws Exception {
        int bulk = UsbConstants.USB_ENDPOINT_XFER_BULK;
        // One CDC data interface with bulk OUT 0x01 and bulk IN 0x81 endpoints of 64-byte packets;
        // the driver picks this interface by its class and reads from the IN endpoint.
        UsbInterface data = new UsbInterface(0, 0, "data", UsbConstants.USB_CLASS_CDC_DATA, 0, 0);
        data.setEndpoints(new UsbEndpoint[] {new UsbEndpoint(0x01, bulk, 64, 0), new UsbEndpoint(0x81, bulk, 64, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, "config", 0x80, 50);
        configuration.setInterfaces(new UsbInterface[] {data});
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x1546, 0x01a9, 2, 0, 0, "GNSS",
                "Receiver", "1.0", new UsbConfiguration[] {configuration}, null, false, false, false, false, false)
                .build(new IUsbSerialReader.Default());
        // true grants permission for the device, so opening it needs no permission dialog.
        shadowOf(activity.getSystemService(UsbManager.class)).addOrUpdateUsbDevice(device, true);
        TestSupport.pick(TestSupport.openDeviceDialog(activity), "Receiver");
        waitFor(() -> activity.connectionManager.usbActive);
        // The 12-byte frame is padded with 52 zero bytes up to the 64-byte max packet size.
        shadowOf(activity.connectionManager.connection).writeIncomingData(Arrays.copyOf(UBX_FRAME, 64)); // one packet
        waitFor(() -> activity.connectionManager.accepted);
        assertTrue(status(activity), status(activity).contains("Receiver"));

        activity.findViewById(R.id.disconnect_button).performClick();
        // After disconnect the connection and the port must both be cleared.
        waitFor(() -> activity.connectionManager.connection == null);
        assertNull(activity.connectionManager.port);
        assertEquals("Disconnected", status(activity));
    }
}
