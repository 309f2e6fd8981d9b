/*
 * Wraps a receiver picked in the device dialog so that one list can hold Bluetooth, USB and TCP
 * entries. Each public constructor fills one field and passes null for the other two, the
 * is-methods test which field is set, and toString builds the label that the list and the status
 * line show.
 */
package app.device;

import android.bluetooth.BluetoothDevice;
import android.hardware.usb.UsbDevice;

/** One receiver of the device dialog: exactly one of the three transports' devices is held. */
public final class ConnectedDevice {
    public final BluetoothDevice bluetoothDevice;
    public final UsbDevice usbDevice;
    public final TcpDeviceInfo tcpDevice;

    /**
     * All three public constructors delegate here, so a new transport needs a field, a constructor
     * and a matching test.
     */
    private ConnectedDevice(BluetoothDevice bluetoothDevice, UsbDevice usbDevice, TcpDeviceInfo tcpDevice) {
        this.bluetoothDevice = bluetoothDevice;
        this.usbDevice = usbDevice;
        this.tcpDevice = tcpDevice;
    }

    public ConnectedDevice(BluetoothDevice device) {
        this(device, null, null);
    }

    public ConnectedDevice(UsbDevice device) {
        this(null, device, null);
    }

    public ConnectedDevice(TcpDeviceInfo device) {
        this(null, null, device);
    }

    public boolean isBluetooth() {
        return bluetoothDevice != null;
    }

    public boolean isUsb() {
        return usbDevice != null;
    }

    public boolean isTcp() {
        return tcpDevice != null;
    }

    @Override
    public String toString() {
        // The checks run Bluetooth, then USB, and anything else is printed as TCP, e.g. "TCP: name
        // (host:port)".
        if (isBluetooth()) return "Bluetooth: " + BluetoothService.describeDevice(bluetoothDevice);
        if (isUsb()) return "USB: " + usbDevice.getProductName();
        return "TCP: " + tcpDevice.name + " (" + tcpDevice.host + ":" + tcpDevice.port + ")";
    }
}
